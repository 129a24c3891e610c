/*
 * Describes one loaded module by address, name, size and type, and formats it for the DvLoaded
 * report.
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

  public DvModule(DvAddress a, String name, long size, int type) {
    moduleAddress = a;
    // The name is cut at its first NUL character, so "lib\0xyz" becomes "lib". A NUL at index 0
    // keeps the whole name, and a null name throws NullPointerException.
    int idx = name.indexOf((char)0);
    if (idx > 0) {
    	moduleName = name.substring(0,idx);
    } else {
    	moduleName = name;
    }
    moduleSize = size;
    moduleType = type;
    // The trace line logs the untrimmed name.
    DvUtils.writetoTrace("\tNew DvModule created.. " + name + ": @0x" + Long.toHexString(moduleAddress.getAddressAsLong())+":"+size);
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
   * Produces two lines, for example "\tlib" and "\t\t at 0x1000 \tlength=4096(0x1000)".
   */
  public String toString() {

    String retString =  "";
    
    retString = retString + "\t";
    retString = retString + name();
    retString = retString + "\n";
    retString = retString + "\t\t at 0x";
    retString =
          retString
                + Long.toHexString(address().getAddressAsLong())
                + " " + "\tlength=";
    retString = retString + size()
          + "(0x" + Long.toHexString(size()) + ")";
    
    return retString;
  }  

}
