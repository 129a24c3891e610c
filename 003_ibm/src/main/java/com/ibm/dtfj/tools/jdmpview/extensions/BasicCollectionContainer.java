/*
 * Holds a name and its details; ordering, the plain toString and split all use only the name, and
 * the details are shown only by toString(true), on a line after the name.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

/**
 * 
 * Used to store a String and some details about the String
 *
 */
public class BasicCollectionContainer implements Comparable {
	private String name;
	private String details;

	public BasicCollectionContainer(String name, String details) {
		this.name = name;
		this.details = details;
	}

	public String getname() {
		return name;
	}

	@Override
	public int compareTo(Object o) {
		// The cast means comparing with anything other than a container throws ClassCastException.
		BasicCollectionContainer arg = (BasicCollectionContainer)o;
		return this.name.compareTo(arg.getname());
	}

	public String toString() {
		return name;
	}

	public String toString(boolean displayDetails) {
		if (displayDetails) {
			StringBuffer sb = new StringBuffer(name);
			sb.append("\n");
			sb.append(details);
			return sb.toString();
		} else {
			return name;
		}
	}

	public String[] split(String regex) {
		return name.split(regex);
	}
}
