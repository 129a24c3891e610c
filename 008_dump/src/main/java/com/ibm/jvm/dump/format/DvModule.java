/*
 * Holds one module record from a dump: its start address, name, size in bytes and a type code of
 * undetermined, text or data. The four-argument constructor traces each creation, and toString
 * prints the name, then the hex address and length on a second line.
 */
package com.ibm.jvm.dump.format;

public class DvModule {
	public static final int MODULE_IS_UNDETERMINED = 0;
	public static final int MODULE_IS_TEXT = 1;
	public static final int MODULE_IS_DATA = 2;

	public DvAddress moduleAddress;
	public String moduleName;
	public long moduleSize;
	public int moduleType = MODULE_IS_UNDETERMINED;

	/** Constructor for objects of this class */
	public DvModule(DvAddress addr, String name, long size, int type) {
		moduleAddress = addr;
		moduleName = name;
		moduleSize = size;
		moduleType = type;
		DvUtils.trace("\tNew DvModule created.. " + name + ": @0x"
				+ Long.toHexString(moduleAddress.getAddressAsLong()) + ":"
				+ size, 0, false);
	}

	public DvModule() {

	}

	/** Access methods */
	public DvAddress address() {
		return moduleAddress;
	}

	public String name() {
		return moduleName;
	}

	public long size() {
		return moduleSize;
	}

	/**
	 * Example: a module named m at 0x400 with size 64 gives a tab-indented "m" line, then "at
	 * 0x400" and "length=64".
	 */
	public String toString() {
		String result = "";
		result += "\t" + name() + "\n";
		result += "\t\t at 0x"
				+ Long.toHexString(address().getAddressAsLong()) + " \t"
				+ "length=" + size() + "";
		return result;
	}
}
