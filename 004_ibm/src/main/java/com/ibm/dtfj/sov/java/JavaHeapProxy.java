/*
 * Extends JavaHeap with base and limit addresses, a GC type and locked objects.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.java.JavaHeap;

import java.util.Iterator;

/* does not extend com.ibm.dtfj.sov.image.Heap */
public interface JavaHeapProxy extends JavaHeap {
	long getBase();

	long getLimit();
	
	String getGCType();
	
	Iterator getLockedObjects();
}
