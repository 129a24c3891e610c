package com.ibm.dtfj.sov.java.imp;

import java.util.Collections;
import java.util.Iterator;

/**
 * The iterator of things a class or method has none of.
 */
public class NullIterator {
	public static Iterator iterator() {
		return Collections.emptyList().iterator();
	}
}
