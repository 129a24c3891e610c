/*
 * Records pinned object addresses, each with a reason, in two parallel integer arrays.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.util.IntegerArray;

/**
 * 
 * Collection of pinned objects
 *
 */
class PinnedObjects {
    IntegerArray objects = new IntegerArray();
    IntegerArray reasons = new IntegerArray();
    
    /**
     * Adding to both arrays in one call keeps each object at the same index as its reason.
     */
    void add(int object,int reason ) {
        objects.add(object);
        reasons.add(reason);
    }
    void sort() {
		objects.sort(reasons);
	}
}
