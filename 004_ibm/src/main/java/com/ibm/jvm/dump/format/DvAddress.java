package com.ibm.jvm.dump.format;

/**  
 * 
 *  <code>DvAddress</code> represents an address in a 
 *  an address space.
 *  
 *  
 */  
public class DvAddress implements Comparable, Cloneable{
	
   /**
    * Public and mutable. compare() treats it as unsigned, while equals() and hashCode() use the
    * raw bits.
    */
   public long address;
  
  public DvAddress(){}
  
  public DvAddress(long addr)
  { address = addr; }
  
  /**
   * Copies the number, so offsetBy on the copy leaves the source untouched.
   */
  public DvAddress(DvAddress addr) {
	  address = addr.getAddressAsLong();
  }
  
  public String convertToHex()
  { return Long.toHexString(address);}

  public String toHexString()
  {  return Long.toHexString(address); }

  public long getAddressAsLong()
  { return address; }

  /**
   * Offsets the 'address' held in this class. Can be a positive
   * or negative value.
   * 
   * @param offset The value to offset the address by
   * @throws DvAddressException if the new address would fall below 0
   *         or beyond the 64 bit boundary
   */
  
  public void offsetBy(long offset) throws DvAddressException{
	  // A non-negative address may not cross below 0: a negative offset that would make it
	  // negative throws.
	  if(address >= 0){
		  if(offset <= 0){
			  if(!((address + offset) < 0)){
				  address += offset;
			  }else{
				  // New address would drop us below 0x00 and wrap the address
				  DvAddressException ex = new DvAddressException("New DvAddress would be below 0");
				  throw ex;
			  }
		  }else{
			  if((Long.MAX_VALUE - address) < offset){
				  address += offset;
			  }else{
				  long newaddress = (Long.MAX_VALUE - address);
				  offset -= newaddress;
				  address = Long.MIN_VALUE + offset - 1;
			  }
		  }
	  }else{
		  if(offset <= 0){
			  if((Long.MIN_VALUE - address - offset) <= 0){
				  address = offset + address;
			  }else{
				  address = Long.MAX_VALUE - (Long.MIN_VALUE - address - offset) + 1;
			  }
		  }else{
			  if(offset <= (-1L - address)){
				  address += offset;
			  }else{
				  // New address would exceed the 64 bit boundary and wrap the address
				  DvAddressException ex = new DvAddressException("New DvAddress would exceed 64bit boundary");
				  throw ex;
			  }
		  }
	  }
  }

  /**
   * Chosen at compile time when the argument's static type is DvAddress; it matches equals(Object)
   * on the raw value.
   */
  public boolean equals(DvAddress x)
  {
    if (address == x.getAddressAsLong()) return true;
    else return false;
  }

  /**
   * Compares the addresses as unsigned values.
   * 
   * @param x
   * @return 0 if equal, 1 if x is the higher address, -1 otherwise
   */
  public int compare(DvAddress x)
  { long xAsLong = x.getAddressAsLong();
    // Negative longs are the upper half of the unsigned range, so 0x8000000000000000 ranks above
    // 0x7fffffffffffffff.
    long thisAsLong = getAddressAsLong();

    if (xAsLong == thisAsLong) return 0;
    else if ((xAsLong < 0) && (thisAsLong >= 0)) return 1;
    else if ((thisAsLong < 0) && (xAsLong >= 0)) return -1;
    else if (xAsLong > thisAsLong) return 1;
    else return -1;
  }

  /**
   * The int cast keeps only the low 32 bits, so addresses 2^32 apart share a hash.
   */
  public int hashCode()
  {  return (int)address & 0xffffffff;
  }

  /**
   * Null or any other type than DvAddress is not equal.
   */
  public boolean equals(Object o)
  { if (!(o instanceof DvAddress)) return false;
    if (((DvAddress)o).address == address) return true;
    else return false;
  }

  public int compareTo(Object o)
  { return compare((DvAddress)o);
  }
  
}
