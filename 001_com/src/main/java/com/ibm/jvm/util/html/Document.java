/*
 * Collects elements in insertion order and renders them as either one HTML page or plain text,
 * chosen by the plain-text flag when toString is called. Each added element is told its owning
 * document before it is stored. The print helpers wrap strings in Text elements. Output is the
 * concatenation of each element's own rendering. The static pad helper builds runs of one
 * character, which rows use to align plain-text tables.
 */
package com.ibm.jvm.util.html;

import java.util.ArrayList;
import java.util.Iterator;

public class Document extends Base {
	protected ArrayList elements = new ArrayList();
	protected String title;
	protected boolean usePlainText;
	protected static final String lineSeparator = System.getProperty("line.separator");
	
	/**
	 * A value of -1 means unset, and toHtmlString then leaves out the matching body attribute;
	 * only the three-argument constructor sets these margins.
	 */
	protected int marginwidth  = -1;
	protected int marginheight = -1;
	
	public Document(String title) {
		this.title = title;
	}
	public Document(String title, int marginwidth, int marginheight) {
		this.title = title;
		this.marginwidth  = marginwidth;
		this.marginheight = marginheight;
	}
	public Document() {
		this.title = "";
	}
	public void addElement(Element element) {
		element.setDocument(this);
		elements.add(element);
	}
	public void add(Element element) {
		addElement(element);
	}
	public void setPlainText(boolean b) {
		usePlainText = b;
	}
	public void print(String s) {
		addElement(new Text(s));
	}
	public void println(String s) {
		addElement(new Text(s, true));
	}
	public void printHeader(String s) {
		printHeader(s, 2);
	}
	public void printHeader(String s, int depth) {
		addElement(new Text(s, depth));
	}
	protected String toHtmlString() {
		String s = "<html><head><title>"+title+"</title></head>";
		String body = "<body";

		if ( marginwidth != -1 ) {
			body += " marginwidth=\"" + marginwidth + "\"";
		}
		if ( marginheight != -1 ) {
			body += " marginheight=\"" + marginheight + "\"";
		}

		body += ">";

		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			body += element.toHtmlString();
		}

		body += "</body></html>";
		
		return s + body;
	}
	/**
	 * Returns n copies of c, so pad(3, '-') gives "---" and pad(0, c) gives an empty string. A
	 * negative n fails the check with an Error.
	 */
	protected static String pad(int n, char c) {
		assert_(n >= 0);
		String s = "";
		for (int i=0; i<n;i++) {
			s += c;
		}
		return s;
	}
	protected String toTextString() {
		String s = "";
		Iterator iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			s += element.toTextString();
		}
		return s;
	}
	public String toString() {
		if (usePlainText) {
			return toTextString();
		} else {
			return toHtmlString();
		}
	}
}
