package com.ibm.jvm.svcdump;

/**
 * An exported function of a Dll: its name, entry point and the module that holds it.
 */
final class DllFunction {
    String name;
    int address;
    String module;

    DllFunction(String name, int address, String module) {
	this.name = name;
	this.address = address;
	this.module = module;
    }
}
