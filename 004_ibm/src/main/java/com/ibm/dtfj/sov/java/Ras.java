package com.ibm.dtfj.sov.java;

public class Ras {
	// address of jvmras struct
	public long jvmRas;
	// address of hpiras struct
	public long hpiRas;
	// address of typedefs char array buffer
	public long typedefs;
	/**
	 * Byte length of the typedefs buffer, shown by toString.
	 */
	public long typedefsLen;
	
	/**
	 * One line per structure address, in hex.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("jvmras at 0x" + Long.toHexString(jvmRas)+"\n");
		sb.append("hpiras at 0x" + Long.toHexString(hpiRas)+"\n");
		sb.append("typedefs at 0x"+Long.toHexString(typedefs)+" ("+typedefsLen+" bytes)\n");
		return sb.toString();
	}
}
