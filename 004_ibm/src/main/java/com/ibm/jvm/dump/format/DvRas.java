package com.ibm.jvm.dump.format;

/**
 * this class is for storing the address of hpiras and jvmras data structures
 */
public class DvRas {
    /**
     * the address of jvmras
     */
	public long jvmRas;
    /**
     * the address of hpiras
     */
	public long hpiRas;
 
    
    /**
     * Neither constructor sets these; they must be assigned directly before dump.
     */
    public long typedefs;
    public long typedefsLen;

	public DvRas() {
		super();
	}

	public DvRas(long hpiRas, long jvmRas, long jvmdcf) {
		super();
		this.hpiRas = hpiRas;
		this.jvmRas = jvmRas;
	}

	public void dump() {
		DvUtils.trace("DvRas: jvmRas   is " + " at address 0x" + Long.toHexString(jvmRas), 2, false);
		DvUtils.trace("DvRas: hpiRas   is " + " at address 0x" + Long.toHexString(hpiRas), 2, false);
		// The length is printed in both decimal and hex; all lines go out at trace level 2.
		DvUtils.trace("DvRas: typedefs are" + " at address 0x" + Long.toHexString(typedefs) + " length " + typedefsLen + "(0x" + Long.toHexString(typedefsLen) + ")", 2, false);

	}
}
