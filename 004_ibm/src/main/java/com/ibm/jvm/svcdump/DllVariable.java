package com.ibm.jvm.svcdump;

/**
 * An exported variable of a Dll: its name, address and the word found there.
 */
final class DllVariable {
    String name;
    int address;
    int value;

    DllVariable(String name, int address, int value) {
	this.name = name;
	this.address = address;
	this.value = value;
    }
}
