/*
 * Visitor whose compare and continueSearch accept every pair by returning true.
 */
package com.ibm.jvm.findroots;

public abstract class CompareVisitor extends Visitor {
    public boolean compare(int v1, int v2) {
        return true;
    }

    public boolean continueSearch(int v1, int v2) {
        return true;
    }
}
