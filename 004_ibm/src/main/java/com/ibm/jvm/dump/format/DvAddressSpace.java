package com.ibm.jvm.dump.format;

/**
 * A class representing a byte addressable memory layout.  An implementation class represents a 
 * particular type of address space.  In general objects of this type should have access to
 * some underlying store of address data (e.g., a file or memory), but the methods
 * herein should permit such access without regard to the underlying store.
 * DvAddressSpace objects are read through the ReaderProxy class.
 */

public abstract class DvAddressSpace {

	/**
	 *  The word type (endianness) of this address space.
	 */
	public WordType endian;
	/**
	 * Number of bytes in a pointer, set by subclasses and returned unchanged by pointerSize(). A
	 * value of 4 makes CTypeObject print addresses as 32-bit hex.
	 */
	public int pointerSize; 
	
	/**
	 * Get a list of the memory ranges represented in this object.  Often there is only one, with
	 * the beginning at 0 and the end at 2^xx, where xx is 32 or 64.
	 * 
	 * @return A list of memory ranges, or null if they have not been set.
	 */
	public abstract DvMemRanges [] getMemRanges();
	
	/**
	 * Get a list of the processes represented in this object.  There may be only one.
	 * 
	 * @return the list of processes or null if the processes have not been initialized.
	 */
	public abstract DvProcess [] getProcesses();
	
	/**
	 * Some address spaces represent information collected on a process-by-process basis.<br>
	 * This method is used to query what the 'current' process is.  If empty,
	 * then no initialization for processes has been done.  If this should be ambiguous 
	 * then the implementation class is required to choose a 'default' process for the
	 * current process and remember which it returned.  Otherwise the same method
	 * must always return the same value.
	 * 
	 * @return the current process, or null if there isn't one.
	 */
	public abstract DvProcess getCurrentProcess();

    /** 
     * It's useful to be able to do address calculations and pass the
     * result back to the object in subsequent calls for readBytes, etc.
     * For this reason, implementation classes are required to have a
     * factory method createAddress which supplies a concrete instance 
     * of DvAddress.
     * 
     * @param address
     *            - a long representation of this address
     * @return the address as a DvAddress
     */
    public abstract DvAddress createAddress(long address);
    
	/**
	 * Get meta data associated with this address space.  Some objects may not 
	 * need this information, so as a convenience, returning null is allowed.
	 * 
	 * @return a byte array containing the serialized data.  The representation is
	 * 	implementation defined (e.g., XML, Property list).  
	 */
	public byte [] getMetaData(){
		// Default for spaces with no meta data; subclasses that have some override this.
		return null;
	}
	
	/**
	 * Read len bytes from the given address in this address space
	 *  
	 * @param addr
	 *            The address to read from
	 * @param len
	 *            The number of bytes to read
	 * @return byte array containing the data
	 * 
	 * @throws DvAddressException
	 *             Bad Address
	 */
	public abstract byte[] readBytes(DvAddress addr, long len) throws DvAddressException;

	/**
	 * Converts through the subclass's createAddress, so the abstract readBytes gets its own
	 * concrete DvAddress type.
	 */
	public byte[] readBytes(long address, long len) throws DvAddressException {
		DvAddress addr = createAddress(address); 
		return readBytes(addr, len);
    }
	   
	/**
	 * Read a byte from this address space
	 * 
	 * @param addr
	 *            The address to read from
	 * @return A byte
	 * 
	 * @throws DvAddressException
	 */
	public abstract byte readByte(DvAddress addr) throws DvAddressException; 
	/**
	 * Read 4 bytes from this address
	 * 
	 * @param addr
	 *            The address to read from
	 * @return A 4 byte integer
	 * @throws DvAddressException
	 *             Bad address
	 */
	public abstract int readInt(DvAddress addr) throws DvAddressException;

	/**
	 * Read a long value from this address
	 * 
	 * @param addr
	 *            The address to read from
	 * @return An 8 byte long value
	 * 
	 * @throws DvAddressException
	 *             Bad address or short read
	 */
	public abstract long readLong(DvAddress addr) throws DvAddressException;

	/**
	 * Read a short value from this address
	 * 
	 * @param addr
	 *            The address to read from
	 * @return A 2 byte value
	 * @throws DvAddressException
	 *             Bad address
	 */
	public abstract short readShort(DvAddress addr) throws DvAddressException; 
	/**
	 * Read a value from address addr and return it as a DvAddress
	 * 
	 * @param addr
	 *            The address to read
	 * @return A DvAddress corresponding to the value found at addr.
	 * @throws DvAddressException
	 *             Bad address or bad pointer size for this address space.
	 */
	public abstract DvAddress readPointer(DvAddress addr) throws DvAddressException;

	/**
	 * Read the data from address addr,  Return it as a long.
	 * 
	 * @param addr
	 *            The address to read
	 * @param size
	 *            the size of the data
	 * 
	 * @return the long value found at 'addr'.
	 * @throws DvAddressException
	 *             Bad address or bad pointer size for this address space.
	 */
	public abstract long readNumeric(DvAddress addr, int size) throws DvAddressException;
	
	/**
	 * Check that an address is valid in this address space.
	 * 
	 * @param addr - an address
	 * @return false if address is out of range.
	 */
	public abstract boolean isValid(DvAddress addr);

	/**
	 * Retrieve the size of a pointer in this address space.  This should represent
	 * the number of bytes.
	 * 
	 * @return bytes
	 */
	public int pointerSize() {	return pointerSize; }
	
	/**
	 * An address space may have an associated WordType
	 */
	public WordType wordType() {return endian; }
	
	/**
	 * Return a name that is unique to the set of address spaces created by this session.
	 * 
	 * @return the string identifying the address space, or null if this is an implementation detail.
	 */
	public abstract String id();
}
