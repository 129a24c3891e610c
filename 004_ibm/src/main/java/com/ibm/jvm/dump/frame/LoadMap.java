package com.ibm.jvm.dump.frame;

public class LoadMap
{

  /**
   * A null name throws here; the path is stored in the platform default charset.
   */
  public LoadMap(String theName, long theLoadAddress, long theSize){
    pathname    = theName.getBytes();
    loadAddress = theLoadAddress;
    size        = theSize;
  }

  /** contain the symbol information for each loadable module **/
  byte[] symbolMap;

  /** The load address for this loadable entity **/
  long loadAddress;

  /** The size of the loadable entity **/
  long size;

  public String getPathName()
  {
	// Decoded with the default charset, matching how the constructor encoded it.
	return new String(pathname);
  }

  /** The name of the loadable entity (either file or shared library) **/
  byte[] pathname;

}
