/*
 * Holds a 64-bit address in the inherited address field, set at construction or through
 * setAddress, and gives it back as a long or a hex string.
 */
package com.ibm.jvm.dump;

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
	  super();
	  address = addressIn;
  }
  
  public SDFFAddress(String addressIn)
  {
	  super();
  }
  
  public void setAddress(long value)
  {
	  address = value;
  }
  
  /**
   * Returns the address as a hexadecimal string.
   */
  public String convertToHex()
  {
	  // Long.toHexString treats the value as unsigned, so -1 prints as ffffffffffffffff.
	  return Long.toHexString(address);
  }
  
  public long getAddressAsLong()
  {
	  return address;
  }
  
  public void offsetBy(long amIn) throws DvAddressException
  {
  	if(address >= 0)
  	{
  		if(amIn <= 0)
  		{
  			// From a non-negative address, a move below zero throws instead of wrapping, e.g.
  			// address 5 with amIn -10 is rejected.
  			if(address + amIn < 0)
  			{
  				throw new DvAddressException("New DvAddress would be below 0");
  			}
  			else
  			{
  				address += amIn;
  			}
  		}
  		else
  		{
  			if(Long.MAX_VALUE - address < amIn)
  			{
  				address += amIn;
  			}
  			else
  			{
  				address = Long.MIN_VALUE + (amIn - (Long.MAX_VALUE - address)) - 1;
  			}
  		}
  	}
  	else
  	{
  		if(amIn <= 0)
  		{
  			if(Long.MIN_VALUE - address - amIn <= 0)
  			{
  				address = address + amIn;
  			}
  			else
  			{
  				address = Long.MAX_VALUE - (Long.MIN_VALUE - address - amIn) + 1;
  			}				
  		}
  		else
  		{
  			if(address - Long.MIN_VALUE >= amIn)
  			{
  				throw new DvAddressException("New DvAddress would exceed 64bit boundary");
  			}
  			else
  			{
  				address = address - amIn;
  			}
  		}
  	}
  }
  public boolean equals(DvAddress address)
  {
  	// Only the raw long values are compared, so two different DvAddress subclasses holding the
  	// same number count as equal.
  	if(this.address == address.getAddressAsLong())
  	{
  		return true;
  	}
  	return false;
  }
}
