/*
 * Hooks for a heap depth-first search; defaults never stop it and yield null.
 */
package com.ibm.jvm.svcdump;

public abstract class HeapVisitor
{
        public void init() {}

        public void enterNode(HeapObject object, int depth) {} 

        public boolean continueSearch(int depth) {return true;}
    
        public Object result() {return null; }
}
