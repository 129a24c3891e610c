/*
 * Reads one VM option record from the image at a fixed address. The first word of the record
 * points to the option string, and the next word holds an extra-info pointer. The word size comes
 * from the address space: 4-byte images use readInt and all others use readLong. Memory read
 * failures are turned into a CorruptDataException that carries the failing pointer and keeps the
 * original exception as its cause.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaVMOption;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;

public class JavaVMOptionImpl implements JavaVMOption {

	private long address;
	private AddressSpaceProxy context;
	
	public JavaVMOptionImpl(long address, AddressSpaceProxy context) throws CorruptDataException {
		this.address = address;
		this.context = context;
	}
	
	public String getOptionString() throws DataUnavailable, CorruptDataException {
		String str = null;
		try {
			// The string pointer is one word wide, so its read width follows the image word size
			// before the string it points to is read.
			if ((context.getWordLength()).size==4) { 
				str = context.readString(context.readInt(address));
			} else {
				str = context.readString(context.readLong(address));
			}
		} catch (MemoryAccessException e) {
			// The failure is rethrown as corrupt data so callers only need to handle the DTFJ
			// exception types declared on the method.
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer() , e.toString()));
			cde.initCause(e);
			throw cde; 
		}
		return str;
	}
	
	public ImagePointer getExtraInfo() throws DataUnavailable, CorruptDataException {
		long extraAddress;
		try {
			if ((context.getWordLength()).size==4) {  
				// The extra info sits one word after the option pointer, for example at address +
				// 4 on a 4-byte image or address + 8 on an 8-byte image.
				extraAddress = (context.readInt(address + context.getWordLength().size));			
			} else {
				extraAddress = (context.readLong(address + context.getWordLength().size)); 							
			}
			return new ImagePointerImpl(extraAddress, context);
		} catch (MemoryAccessException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer() , e.toString()));
			cde.initCause(e);
			throw cde; 
		}
	}
}
