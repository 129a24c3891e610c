package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.Iterator;

/**
 * An iterator to step through a collection of fields belonging to a 
 * JavaObjectImpl (including its superclass fields and those of its
 * superclasses.
 *
 */
 class FieldIterator implements Iterator {
	private final JavaObjectImpl impl;
	private int currentFieldNo = 0;
	private long maxFields;
	private long fieldBlockAddress;
	private DataObject superClassBlockDO = null;
	private DataObject currentClassBlockDO = null;
	private boolean staticsOnly = false;
	private AddressSpaceProxy context;
	
	/**
	 * Shared by all instances and read once from the fieldblock descriptor; it is the stride
	 * between consecutive field blocks.
	 */
	private static int fieldBlockSize = -1;

	/**
	 * Initializes a FieldIterator and JavaObjectImpl is given by impl
	 */
	FieldIterator(JavaObjectImpl impl) throws CorruptDataException{
		this.impl = impl;
		context = impl.getContext();
		try {
		  if(superClassBlockDO == null) {
		  	// One DataObject is reused for every superclass; getSuperClass only moves its address.
		  	superClassBlockDO = new DataObject(null, "Hjava_lang_Class", context);
		  }
		  if(fieldBlockSize == -1) {
		  	fieldBlockSize = context.getDescriptor("fieldblock").getByteSize();
		  	
		  }
		  // fields_count bounds currentFieldNo for whichever class is being walked.
		  maxFields =
		  (this.impl.classBlockDO.getReader().getShort("obj.fields_count")).shortValue();
		  fieldBlockAddress =
		  this.impl.classBlockDO.getMemberAddress("obj.fields");


		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		} 
		// Walking starts at the object's own class and climbs through its superclasses.
		currentClassBlockDO = this.impl.classBlockDO;
	} //constructor
	
	/**
	 * Statics-only walk starting at the given class; impl stays null, so next never reads instance
	 * data.
	 */
	public FieldIterator(JavaClassImpl javaClassImpl) throws CorruptDataException {
		impl = null;
		// set it so that we are looking at the relevant class.
		currentClassBlockDO = javaClassImpl.myDataObject;
		context = javaClassImpl.context;
		
		try {
			  if(superClassBlockDO == null) {
			  	superClassBlockDO = new DataObject(null, "Hjava_lang_Class", context);
			  }
			  if(fieldBlockSize == -1) {
			  	fieldBlockSize = context.getDescriptor("fieldblock").getByteSize();
			  	
			  }
			  maxFields =
			  (currentClassBlockDO.getReader().getShort("obj.fields_count")).shortValue();
			  fieldBlockAddress =
			  currentClassBlockDO.getMemberAddress("obj.fields");
			  staticsOnly = true;
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			} 
	}
/**
	 * @return true if moved on to the superclass, false if no more superclasses
	 */
	private boolean getSuperClass() {
		// Any read failure ends the walk, as if no superclass were left.
		long superClassBlockAddress = 0;
		try {
			superClassBlockAddress =
				(currentClassBlockDO.getReader().getLong("obj.(Long)superclass")).longValue();
		} catch (CorruptDataException e) {
			return false;
		} catch (MemoryAccessException e) {
			return false;
		}
		// A zero superclass address marks the top of the hierarchy.
		if(superClassBlockAddress == 0) return false;
		superClassBlockDO.setAddress(superClassBlockAddress);
		currentClassBlockDO = superClassBlockDO;
		try {
			maxFields =
				(superClassBlockDO.getReader().getShort("obj.fields_count")).shortValue();
			fieldBlockAddress =
				superClassBlockDO.getMemberAddress("obj.fields");
			currentFieldNo = 0;
			return true;
		} catch (MemoryAccessException e) {
			return false;
		} catch (CorruptDataException e) {
			return false;
		}
		
	}
	
	/**
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		/*  Look for the next field of the correct class in the current class,
            otherwise test to see if there is a super class, otherwise return
            false
		 */
		while(true) {
		    // In statics-only mode this loop advances past non-static fields, moving
		    // fieldBlockAddress as it goes.
		    if (currentFieldNo < maxFields) {
		    	if (!staticsOnly) return true;
		    	// we're doing statics only - check the current pointer
		    	try {
					if (ObjectFieldImpl.isStatic(fieldBlockAddress,context)) return true;
				} catch (MemoryAccessException e) {
					// A failed read ends iteration instead of throwing.
					return false;
				} catch (CorruptDataException e) {
					return false;
				}
				// no - we won't be returning this field
				// skip to the next
				fieldBlockAddress += fieldBlockSize;
				currentFieldNo += 1;
		    } else {
			    if (!getSuperClass()) return false;
		    }
		}
		
	}
/**
 * @see java.util.Iterator#next()
 * Note: the results of this method can be one of these types:
 * ObjectFieldImpl - all good
 * CorruptData - bad memory access or corrupt memory
 * null - no more fields
 */
	public Object next() {
		try {
			// hasNext may skip fields or move to a superclass, so it must run before the current
			// address is taken.
			if (!hasNext()) return null;
			long currentFieldBlockAddress = fieldBlockAddress;
			fieldBlockAddress += fieldBlockSize;
			currentFieldNo += 1;
			if (staticsOnly) {
				// Statics have no instance, so the data address and shared class id are zero.
				return new ObjectFieldImpl(
						currentFieldBlockAddress,
						0,
						0,
						context
				);
			}
			return new ObjectFieldImpl(
					currentFieldBlockAddress,
					impl.getDataAddress(),
					impl.sharedClassId,
					context
				);
		} catch (MemoryAccessException e) {
			// Errors come back as CorruptData elements rather than being thrown.
			return
				new CorruptDataImpl(e.getPointer(), e.toString()
				);
		} catch (CorruptDataException e) {
			return e.getCorruptData();
		}
	}
	
	/**
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
