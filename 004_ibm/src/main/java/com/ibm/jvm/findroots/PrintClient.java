package com.ibm.jvm.findroots;

/**
 * Names the objects of a graph when it is printed.
 */
public interface PrintClient {

    /** The name to print for the object with this id. */
    public String getName(int id);
}
