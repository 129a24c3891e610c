package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

/**
 * Implementation of a StructuredObject
 * <p>
 *
 */
public class DataObject implements StructuredObject {
	/**
	 * Derived from the address only. Equal objects share an address, so they also share a hash
	 * code.
	 */
	protected int myHashCode;

	StructuredObjectDescriptor descriptor = null;
	long address = 0;
	AddressSpaceProxy context = null;
	DataLocator reader = null;

	/**
	 * @param iowner The owner the mapto is applied to; may be null. After the parse the reader's
	 *			owner is set to this object.
	 * @param imapto The mapto to apply to the owner object and build a sub object from. The mapto must resolve to this object for 
	 *			the construction to succeed.
	 *************************************************************************************************/
	public DataObject(Object iowner, String imapto, AddressSpaceProxy icontext) throws CorruptDataException {
	
		context = icontext;
		// The spec must resolve to a descriptor. A result that is only an address, from a
		// primitive or a pointer, is rejected.
		reader = new DataLocator(iowner,context);
		
		reader.parse(imapto);
		descriptor = reader.getDescriptor();
		address = reader.getAddress();
		generateHashCode(address);
		
		if (descriptor == null) {
			// In this case, a pointer address resulted. Cannot construct an object from this. Use the member instead!
			throw new CorruptDataException(new CorruptDataImpl("Mapto locator must resolve to a DataObject reference: '" + imapto +"'"));
		}
		// Later specs on the reader resolve against this object's own members.
		reader.setOwner(this);
	}

	public StructuredObjectDescriptor getDescriptor() {
		return descriptor;
	}

	public long getAddress() {
		return address;
	}

	/**
	 * Uses the shared reader, so it overwrites the reader's previous parse results.
	 */
	public long getMemberAddress(String iMapto) throws CorruptDataException {
		reader.parse(iMapto);
		return reader.getAddress();
	}

	/**
	 * Changing the address changes equality and the hash code. Do not call this while the object
	 * is held in a hashed collection.
	 */
	public void setAddress(long iAddr) {
		address = iAddr;
		generateHashCode(iAddr);
	}

	public StructuredDataLocator getReader() {
		return reader;
	}

	public String toString() {
		return "D: `" + descriptor + "', A: `" + address + "', C:`" + context + "', R:`" + reader + "'";
	}
	public int hashCode() {
		return myHashCode;
	}
	private void generateHashCode( long iAddr ) {
		// The high and low 32-bit words are added: address 0x100000010 gives 1 + 0x10 = 17.
		myHashCode = (int) (iAddr>>32) + (int) iAddr;
	}
	public boolean equals( Object other ) {
		if (other instanceof DataObject) {
			if (((DataObject) other).getAddress() == address ) {
				return true;
			}
		}
		return false;
	}


}
