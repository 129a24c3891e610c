/*
 * Wraps a 64-bit address in DvAddress and lets setAddress overwrite the inherited address field
 * afterwards.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;

/**
 * Handles 64 bit addresses
 */
public class SDFFAddress extends DvAddress
{

  public SDFFAddress()
  {
	  super();
  }

  public SDFFAddress(long addressIn)
  {
	  super(addressIn);
  }

  public void setAddress(long value)
  {
	  address = value;
  }
}
