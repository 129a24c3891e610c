/*
 * Wraps a dump address as a long for the DvAddress interface; it is built from a 32-bit int, moved
 * in place by offsetBy, compared by value and printed as hex.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;

public class Address extends DvAddress  {
    long address;

    /**
     * Only the low 32 bits are printed, left-padded to eight digits, so 0x1a2b becomes "00001a2b".
     */
    public String convertToHex() {
	int addr = (int)address;
	String s = Integer.toHexString(addr);
	for (int i = s.length(); i < 8; i++) {
	    s = "0" + s;
	}
	return s;
    }

    public long getAddressAsLong() {
	return address;
    }

    public void offsetBy(long offset) throws DvAddressException {
	address += offset;
    }

    public boolean equals(DvAddress x) {
	Address addr = (Address)x;
	if (addr.address == this.address) {
	    return true;
	}
	return false;
    }

    Address(int address) {
	this.address = (long)address;
    }
}
