package com.ibm.dtfj.sov.utils;

import java.util.Iterator;
import java.util.Vector;

/**
 * Collects iterators, to be walked in the order they were added as one joined iterator.
 */
public class IteratorCollector {
	private final Vector iterators = new Vector();

	public void add(Iterator iterator) {
		iterators.add(iterator);
	}

	public Iterator getJoinedIterator() {
		return new JoinedIterator((Iterator[]) iterators.toArray(new Iterator[0]), iterators.size());
	}
}
