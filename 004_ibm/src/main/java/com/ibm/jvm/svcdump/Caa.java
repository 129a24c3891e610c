/*
 * Reads a control block out of an AddressSpace. create checks two eyecatchers and returns null,
 * not an exception, when they differ or the read fails. The constructor copies fields at fixed
 * offsets, and currentSignal lazily follows cib to a signal number.
 */
package com.ibm.jvm.svcdump;

public class Caa extends Base {
    AddressSpace space;
    int caa;
    int dummyDsa;
    int bottomDsa;
    int cib;
    int level;
    int edb;
    boolean downstack;
    int currentSignal = -1;
    boolean foundCurrentSignal;
    /**
     * Static, so all instances share it, and it stays true once any down stack has been seen.
     */
    static boolean foundXplink; // a globalish variable

    public static Caa create(AddressSpace space, int caa) {
	try {
	    int eye1 = space.readInt(caa - 24);
	    // Only the high halfword is compared, so the low two bytes at caa-20 may hold anything.
	    int eye2 = space.readInt(caa - 20) & 0xffff0000;
	    if (eye1 == 0xc3c5c5c3 && eye2 == 0xc1c10000) {
		if (Dump.debug) {
		    System.out.println("found valid caa " + hex(caa));
		}
		return new Caa(space, caa);
	    }
	    else {
		if (Dump.debug) {
		    System.out.println("invalid caa " + hex(caa) + ": " + hex(eye1) + ", " + hex(eye2));
		}
	    }
	}
	catch (Exception e) {
	    if (Dump.debug) {
		e.printStackTrace(System.out);
	    }
	}
	return null;
    }

    Caa(AddressSpace space, int caa) throws Exception {
	this.space = space;
	this.caa = caa;
	level = space.readByte(caa + 0x2b0);
	cib = space.readInt(caa + 728);
	edb = space.readInt(caa + 752);
	dummyDsa = space.readInt(caa + 736);
	try {
	    // If dummyDsa cannot be read, bottomDsa stays 0 and construction continues.
	    bottomDsa = space.readInt(dummyDsa + 76);
	}
	catch (Exception e) {
	}
	// Below level 13 the direction byte is not read, so downstack stays false.
	if (level >= 13) {
	    int stackDirection = space.readByte(caa + 0x39d);
	    if (stackDirection == 1) {
		if (Dump.verbose) {
		    System.out.println("found a down stack!!! caa = " + hex(caa));
		}
		downstack = true;
		if (!foundXplink) {
		    foundXplink = true;
		}
	    }
	}
    }

    public int caa() {
	return caa;
    }

    public int edb() {
	return edb;
    }

    public int dummyDsa() {
	return dummyDsa;
    }

    public int bottomDsa() {
	return bottomDsa;
    }

    public int cib() {
	return cib;
    }

    public int level() {
	return level;
    }

    public boolean downstack() {
	return downstack;
    }

    /**
     * Computed at most once: foundCurrentSignal is set even when cib is 0 or a read fails, and -1
     * is then returned on every call.
     */
    int currentSignal() {
	if (!foundCurrentSignal) {
	    if (cib != 0) {
		try {
		    int ppsd = space.readInt(cib + 260);
		    if (ppsd != 0) {
			int eye = space.readInt(ppsd);
			if (eye == 0xd7d7e2c4) {
			    currentSignal = space.readInt(ppsd + 16);
			}
		    }
		}
		catch (Exception e) {
		}
	    }
	    foundCurrentSignal = true;
	}
	return currentSignal;
    }
}
