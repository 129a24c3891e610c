/*
 * Chains several iterators into one.
 */
package com.ibm.dtfj.sov.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the first count iterators of an array, one after another.
 */
public class JoinedIterator implements Iterator {
	private final Iterator[] iterators;
	private final int count;
	private int current = 0;

	public JoinedIterator(Iterator[] iterators, int count) {
		this.iterators = iterators;
		this.count = count;
	}

	public boolean hasNext() {
		// Moves current past null and exhausted iterators, so empty ones are skipped and current
		// is left on one that has an element.
		while (current < count) {
			if (iterators[current] != null && iterators[current].hasNext()) {
				return true;
			}
			current++;
		}
		return false;
	}

	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Relies on hasNext having positioned current on a non-empty iterator.
		return iterators[current].next();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
