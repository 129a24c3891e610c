/*
 * Holds a growable list of int handles and gives them custom serialization, writing and reading
 * each handle with TreeBitSet root calls. writeObject stores the count and then each root, and
 * readObject rebuilds the list in the same order. finalize hands every handle to TreeBitSet.free.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.TreeBitSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class Edges implements Serializable {
    IntegerArray edges = new IntegerArray();
    public int get(int i) {
	return edges.get(i);
    }
    public void put(int i, int n) {
	edges.put(i, n);
    }
    public void add(int n) {
	edges.add(n);
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
	s.writeInt(edges.size());	
	for (int i = 0; i < edges.size(); i++) {
	    TreeBitSet.writeRoot(s, edges.get(i));
	}
    }
    
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
	int len = s.readInt();
	edges = new IntegerArray();
	for (int i = 0; i < len; i++) {
	    edges.add(TreeBitSet.readRoot(s));
	}
    }
    
    protected void finalize() throws Throwable {
	for (int i = 0; i < edges.size(); i++) {
	    TreeBitSet.free(edges.get(i));
	}
    }

}
