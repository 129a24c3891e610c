package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;

import java.util.BitSet;

/**
 * A plain adjacency-set digraph that NewGraph's random demo fills beside itself: vertex ids are
 * added, sorted into indexes, then edges are added from an index to an id.
 */
final class BruteGraph extends Base {
    /** Vertices reaching fewer than this many others are left out of a print. */
    int prune = 100;
    IntegerArray ids = new IntegerArray();
    BitSet[] edges = new BitSet[0];

    BruteGraph() {
    }

    void addVertex(int id) {
	ids.add(id);
    }

    /** Orders the vertices by id; their indexes follow that order. */
    void sort() {
	ids.sort(new SortListener() {
	    public void swap(int a, int b) {
	    }
	});
	edges = new BitSet[ids.size()];
    }

    /** Adds an edge from the vertex at index parent to the vertex with id child. */
    void addEdgeByIndex(int parent, int child, boolean byId) {
	int c = byId ? ids.indexOf(child) : child;
	if (edges[parent] == null) edges[parent] = new BitSet();
	edges[parent].set(c);
    }
}
