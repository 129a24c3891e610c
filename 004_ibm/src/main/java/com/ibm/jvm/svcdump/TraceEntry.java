package com.ibm.jvm.svcdump;

/**
 * One system trace entry of an address space, as AddressSpace.printFullTrace lists it.
 */
final class TraceEntry {
    String functionName;
    String typeString;
    int psw;
    int tcb;
    long tod;
    int offset;

    TraceEntry(String functionName, String typeString, int psw, int tcb, long tod, int offset) {
	this.functionName = functionName;
	this.typeString = typeString;
	this.psw = psw;
	this.tcb = tcb;
	this.tod = tod;
	this.offset = offset;
    }
}
