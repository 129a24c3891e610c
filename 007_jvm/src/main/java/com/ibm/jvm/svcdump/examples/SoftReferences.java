/*
 * Picks the instance of one cache class with the most reachable objects, walks depth-first from
 * it, and prints each distinct chain of classes leading to a java/lang/ref/SoftReference. It also
 * prints each SoftReference's timestamp field.
 */
package com.ibm.jvm.svcdump.examples;

import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Heap;
import com.ibm.jvm.svcdump.HeapClass;
import com.ibm.jvm.svcdump.HeapField;
import com.ibm.jvm.svcdump.HeapObject;
import com.ibm.jvm.svcdump.HeapVisitor;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

public class SoftReferences {

    static HeapClass cl;

    static Vector paths = new Vector();
    // paths is a list of unique reachability paths that result in soft references
    // getting hit.

    static void checkPath(Vector v) {
	for(int i=0; i<paths.size(); i++)
	    if(((Vector)paths.elementAt(i)).equals(v))
		return;
	paths.add(v);
    }

    public static void main(String[] args) {

	try {
	    Dump d = new Dump(args[0]);
	    Heap heap = d.getDefaultJvm().getHeap();
	    BitSet marked = new BitSet();
	    int max = 0;
	    HeapObject maxo = null;

	    // Look for a suitably-sized object to roots down from
	    cl = heap.getClass("com/farmers/eagent/frameworks/cachemgmt/LocalCache");

	    Enumeration objects = heap.getObjects();
	    while(objects.hasMoreElements()) {
		HeapObject obj = (HeapObject) objects.nextElement();
		if(obj.getHeapClass().equals(cl)) {
		    System.out.println("found LocalCache at "+hex(obj.getAddress()));
		    int count = obj.numberOfReachableObjects();
		    System.out.println("reachability = "+count);
		    // The strict comparison keeps the first instance found when counts tie.
		    if(count > max) {
			max = count;
			maxo = obj;
		    }
		}
	    }
	    cl = heap.getClass("java/lang/ref/SoftReference");

	    final HeapField timestamp = cl.getField("timestamp");

	    final Vector path = new Vector();

	    maxo.depthFirstSearch(new HeapVisitor() {
		    public void enterNode(HeapObject ho, int depth) {
			HeapClass hc = ho.getHeapClass();
			// Resizing to depth+1 drops entries left by deeper nodes of an earlier branch, so path
			// holds exactly the classes from the start object down to this node.
			path.setSize(depth+1);
			path.setElementAt(hc, depth);
			if(ho.getHeapClass().equals(cl)) {
			    System.out.println("found soft ref, timestamp = "+ho.getLongField(timestamp));
			    // A clone is stored because path keeps changing as the search continues.
			    checkPath((Vector) path.clone());
			}
		    }
		});

	    for(int i=0; i<paths.size(); i++) {
		Vector v = (Vector) paths.elementAt(i);
		System.out.println("unique path "+i+":");
		for(int j=0; j<v.size(); j++) {
		    HeapClass hc = (HeapClass) v.elementAt(j);
		    System.out.println("    "+hc);
		}
	    }
	}catch(Exception e) {
	    System.out.println("Oops: "+e);
	}
    }
	static String hex(int i) {
	    return Integer.toHexString(i);
	}
}
