/*
 * Holds one module's start address, name, byte length and kind, all set by the four-argument
 * constructor, which also traces them with the address in hex.
 */
package com.ibm.jvm.dump;

// Module class
public class DvModule {
    /**
     * Kind codes for moduleType; the no-argument constructor keeps MODULE_IS_UNDETERMINED, while
     * the other stores any int it is given, unchecked.
     */
    static final int MODULE_IS_UNDETERMINED = 0;
    static final int MODULE_IS_TEXT = 1;
    static final int MODULE_IS_DATA = 2;

    protected DvAddress moduleAddress;
    protected String moduleName;
    protected long moduleSize;
    protected int  moduleType = MODULE_IS_UNDETERMINED;

    public DvModule(DvAddress startAddr, String theName, long length, int type) {
        moduleAddress = startAddr;
        moduleName = theName;
        moduleSize = length;
        moduleType = type;
        DvUtils.trace("\tNew DvModule created.. " + theName + ": @0x" + Long.toHexString(moduleAddress.getAddressAsLong()) + ":" + length, 0x0, false);
    }

    public DvModule() {
    }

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
     * Builds two tab-indented lines, e.g. name "lib" at 0x1000, length 64 gives "\tlib\n\t\t at
     * 0x1000 \tlength=64".
     */
    public String toString() {
        String result = "";
        result += "\t" + name() + "\n";
        result += "\t\t at 0x" + Long.toHexString(address().getAddressAsLong()) + " \tlength=" + size();
        return result;
    }
}
