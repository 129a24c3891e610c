/*
 * Splits environment variable text into a name and a value.
 */
package com.ibm.dtfj.sov.image;

/**
 * One environment variable, made from its "NAME=value" text.
 */
public class EnvVarProxy {
	private String name;
	private String value;

	public EnvVarProxy(String nameAndValue) {
		// Splits at the first '=', so "A=b=c" gives name A and value "b=c". Text without '='
		// becomes the whole name with an empty value.
		int eq = nameAndValue.indexOf('=');
		name = eq < 0 ? nameAndValue : nameAndValue.substring(0, eq);
		value = eq < 0 ? "" : nameAndValue.substring(eq + 1);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
