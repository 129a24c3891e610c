/*
 * Holds index/count pairs, reorders them with counts.reverseSort carrying indexes along, then
 * hands back the indexes in that order. sort must follow all add calls and come before
 * enumerating; reset rewinds to the first index.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;

class SortedIntEnumeration implements IntEnumeration {

    IntegerArray indexes = new IntegerArray();
    IntegerArray counts = new IntegerArray();
    int index = 0;

    void add(int index, int count) {
        indexes.add(index);
        counts.add(count);
    }

    void sort() {
        counts.reverseSort(indexes);
    }

    public boolean hasMoreElements() { return index < counts.size(); }
    public Object nextElement() { return new Integer(nextInt()); }
    public int nextInt() { return indexes.get(index++); }

    public void reset() { index = 0; }

}
