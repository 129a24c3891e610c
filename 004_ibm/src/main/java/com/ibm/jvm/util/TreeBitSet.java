package com.ibm.jvm.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.NoSuchElementException;

/**
 * Sets of non-negative ints kept in one shared store and named by int handles, so that graphs can
 * hold one set per vertex in an int array. Handle 0 is the empty set. Live handles carry the tag
 * bit 0x40000000, so a plain vertex number is never taken for one.
 */
public final class TreeBitSet {
    static final int TAG = 0x40000000;
    static final ArrayList sets = new ArrayList();
    static final IntegerArray freeSlots = new IntegerArray();

    static BitSet get(int handle) {
	int slot = handle & ~TAG;
	if ((handle & TAG) == 0 || handle < 0 || slot >= sets.size()) return null;
	return (BitSet)sets.get(slot);
    }

    static int allocate(BitSet b) {
	if (freeSlots.size() > 0) {
	    int slot = freeSlots.get(freeSlots.size() - 1);
	    freeSlots.put(freeSlots.size() - 1, 0);
	    freeSlots.size--;
	    sets.set(slot, b);
	    return slot | TAG;
	}
	sets.add(b);
	return (sets.size() - 1) | TAG;
    }

    /** Adds bit to the set; returns the set's handle (a new one when root is 0). */
    public static int set(int root, int bit) {
	BitSet b = get(root);
	if (b == null) {
	    b = new BitSet();
	    root = allocate(b);
	}
	b.set(bit);
	return root;
    }

    /** Adds the elements of other to root; a root of 0 becomes a copy of other. */
    public static int or(int root, int other) {
	BitSet o = get(other);
	if (o == null) return root;
	BitSet b = get(root);
	if (b == null) return allocate((BitSet)o.clone());
	b.or(o);
	return root;
    }

    /** Ends the growth of a set: its storage is trimmed to what it holds. */
    public static int close(int root) {
	BitSet b = get(root);
	if (b != null) sets.set(root & ~TAG, b.clone());
	return root;
    }

    /** Gives the set's storage back; anything that is not a live handle is ignored. */
    public static void free(int root) {
	if (get(root) == null) return;
	sets.set(root & ~TAG, null);
	freeSlots.add(root & ~TAG);
    }

    public static int numberOfElements(int root) {
	BitSet b = get(root);
	return b == null ? 0 : b.cardinality();
    }

    /** The elements in ascending order. */
    public static IntEnumeration elements(int root) {
	final BitSet b = get(root) == null ? new BitSet() : get(root);
	return new IntEnumeration() {
	    int next = b.nextSetBit(0);
	    public boolean hasMoreElements() { return next >= 0; }
	    public Object nextElement() { return new Integer(nextInt()); }
	    public int nextInt() {
		if (next < 0) throw new NoSuchElementException();
		int n = next;
		next = b.nextSetBit(n + 1);
		return n;
	    }
	    public void reset() { next = b.nextSetBit(0); }
	};
    }

    /** Bytes held by live sets. */
    public static long usage() {
	long n = 0;
	for (int i = 0; i < sets.size(); i++) {
	    BitSet b = (BitSet)sets.get(i);
	    if (b != null) n += b.size() / 8;
	}
	return n;
    }

    public static long freeMemory() {
	return Runtime.getRuntime().freeMemory();
    }

    public static void writeRoot(ObjectOutputStream s, int root) throws IOException {
	BitSet b = get(root);
	s.writeObject(b == null ? null : b.toByteArray());
    }

    public static int readRoot(ObjectInputStream s) throws IOException, ClassNotFoundException {
	byte[] bytes = (byte[])s.readObject();
	return bytes == null ? 0 : allocate(BitSet.valueOf(bytes));
    }
}
