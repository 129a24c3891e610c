/*
 * Counts java/lang/ref/Finalizer objects in a heap dump by the class of each one's referent. It
 * keeps a second per-class count of finalizers whose queue field's text contains "Null", then
 * prints both counts beside each class.
 */
package com.ibm.jvm.svcdump.examples;

import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Heap;
import com.ibm.jvm.svcdump.HeapClass;
import com.ibm.jvm.svcdump.HeapField;
import com.ibm.jvm.svcdump.HeapObject;

import java.util.Enumeration;
import java.util.Hashtable;

public class Finalizers {

    public static void main(String[] args) {

	try {
	    Dump d = new Dump(args[0]);
	    Heap heap = d.getDefaultJvm().getHeap();

	    HeapClass cl = heap.getClass("java/lang/ref/Finalizer");
	    HeapField referent = cl.getField("referent");
	    HeapField queue = cl.getField("queue");

	    Hashtable classtotals = new Hashtable();
	    Hashtable classtotals_null = new Hashtable();

	    Enumeration objects = heap.getObjects();
	    while(objects.hasMoreElements()) {
		HeapObject finalizer = (HeapObject) objects.nextElement();
		if(finalizer.getHeapClass().equals(cl)) {

		    HeapObject obj = (HeapObject) finalizer.getField(referent);
		    HeapObject queueRef = (HeapObject) finalizer.getField(queue);
		    // A finalizer whose referent cannot be resolved is skipped uncounted; for example, a
		    // null referent makes getHeapClass throw.
		    try {
			HeapClass target = obj.getHeapClass();
			Integer tot = (Integer) classtotals.get(target);
			if(tot == null)
			    tot = new Integer(1);
			else
			    tot = new Integer(tot.intValue()+1);
			classtotals.put(target, tot);
			if(finalizer.getField(queue).toString().indexOf("Null") != -1) {
			    Integer tot2 = (Integer) classtotals_null.get(target);
			    if(tot2 == null)
				tot2 = new Integer(1);
			    else
				tot2 = new Integer(tot2.intValue()+1);
			    classtotals_null.put(target, tot2);
			}
		    }catch(Throwable t) {}
		}
	    }

	    System.out.println("Finalizer stats");
	    System.out.println("Number of finalizers, Number on finalizer Q, class");
	    Enumeration e = classtotals.keys();
	    while(e.hasMoreElements()) {
		HeapClass textra = (HeapClass) e.nextElement();
		Integer tnum = (Integer) classtotals.get(textra);
		Integer tnum_null =(Integer) classtotals_null.get(textra);
		// The second column prints "null" for classes none of whose finalizers matched.
		System.out.println(" "+tnum+"    "+tnum_null+"   "+textra);
	    }
	}catch(Exception e) {
	    System.out.println("Oops: "+e);
	}
    }

    static String hex(int i) {
	return Integer.toHexString(i);
    }
}
