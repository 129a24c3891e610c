/*
 * Describes one memory range by its start address, held as an Address, and its length.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvMemRanges;

public class MemRange extends DvMemRanges{
	DvAddress addressStart;
	int length;
	public DvAddress addressStart() {return addressStart;}
	/**
	 * The int length widens to long with its value unchanged.
	 */
	public long length() {return length;}
	MemRange(int startAddress,int length) {
		addressStart = new Address(startAddress);
		this.length = length;
	}
}
