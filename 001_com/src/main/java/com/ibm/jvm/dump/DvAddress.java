/*
 * Wraps a 64-bit dump address as a mutable long, with hex formatting, bounded offsetting and an
 * ordering that treats the value as unsigned.
 */
package com.ibm.jvm.dump;

public class DvAddress
{
  long address;

  public DvAddress()
  { }

  public DvAddress(long address)
  {
    this.address = address;
  }

  public String convertToHex()
  {
    return Long.toHexString( address );
  }

  public long getAddressAsLong()
  {
    return address;
  }

  public void offsetBy(long newpos)
          throws DvAddressException
  {
    if (address >= 0)
    {
      if ( newpos <= 0 )
     {
       // Moving a non-negative address down must not pass zero, so 16 offset by -32 throws
       // DvAddressException.
       if ( (address + newpos) < 0 )
         throw new DvAddressException("New DvAddress would be below 0");
       address += newpos;
     }
      else
      {
        if ( (Long.MAX_VALUE - address) < newpos )
        {
          address += newpos;
        }
        else
        {
          address = Long.MIN_VALUE + (newpos - (Long.MAX_VALUE - address)) - 1;
        }
      }
    }
    else
    {
      //---- address is <  0
      if ( newpos <= 0 )
      {
        if ( (Long.MIN_VALUE - address - newpos) <= 0 )
          address += newpos;
        else
          address = Long.MAX_VALUE - (Long.MIN_VALUE - address - newpos) + 1;
      }
      else
      {
        // A negative address moved up must stay at or below -1, so -8 plus 7 gives -1 but -8 plus
        // 8 throws.
        if ( (-1L - address) >= newpos )
          address += newpos;
        else
          throw new DvAddressException("New DvAddress would exceed 64bit boundary");
      }

    }
  }

  public boolean equals(DvAddress add)
  {
    if (this.address == add.getAddressAsLong())
      return true;
    else
      return false;
  }

  /**
   * Returns +1 when target is larger in unsigned order, so this 0x10 against target -1 gives +1.
   * Values of the same sign compare as ordinary longs.
   */
  public int compare(DvAddress target)
  {
    long a, b;

    a=target.getAddressAsLong();
    b=this.getAddressAsLong();
    if ( a == b ) return 0;
    if ((a<0) && (b>=0)) return +1;     // negative addresses rank above non-negative ones
    if ((b<0) && (a>=0)) return -1;
                                        // both +ve or -ve
    if (a>b) return +1;
    else return -1;                     //note equal has already been checked

  }

}
