/*
 * Walks a chain of loaded classes that starts at a class address and follows each class's
 * nextMemoryTable link. Each class is returned wrapped in a JavaReferenceImpl built from the
 * description and root type given to the constructor. When a class or link cannot be read, the
 * corrupt-data object itself is returned as the element and ends the walk. The next field always
 * holds the element that will be returned next, so hasNext only tests it for null.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.Iterator;
import java.util.NoSuchElementException;

class LoadedClassIterator implements Iterator {
	private AddressSpaceProxy context;
	private DataObject classDO;
	private StructuredDataLocator classReader;
	private Object next = null;
	private int rootType;
	private String description;
	
	public LoadedClassIterator(String description, int rootType, long address, AddressSpaceProxy context) {
		this.context = context;
		this.description = description;
		this.rootType = rootType;
		// A zero start address gives an empty iterator, and a corrupt first class becomes the only
		// element.
		if (address != 0l)
			try {
				next = context.getJavaRuntimeImpl().getCachedClass(address);
			} catch (CorruptDataException e) {
				next = e.getCorruptData();
			}
		else
			next = null;
	}
	
	public boolean hasNext() {
		if (next != null)
			return true;
		else
			return false;
	}

	public Object next() {
		Object ret = next; 
		if (ret == null) {
			throw new NoSuchElementException("No more classes");
		}
			
		// The iterator advances before ret is wrapped. If the link is corrupt or cannot be read,
		// ret is still returned and the corrupt data becomes the last element.
		try {
			// Only a real class has a successor, so after a corrupt-data element next becomes null
			// and the walk stops.
			if (next instanceof JavaClassImpl)
					next = ((JavaClassImpl)next).nextMemoryTable();
			else
				next = null;
		} catch (CorruptDataException e) {
			next = e.getCorruptData();
		} catch (MemoryAccessException e) {
			next = new CorruptDataImpl(e.getPointer(), e.toString());
		}
		// Only classes are wrapped; corrupt data is returned unwrapped, so callers must check the
		// type of each element.
		if (ret instanceof JavaClassImpl)
			ret = new JavaReferenceImpl(description, 1, 0, rootType, null, ret, context);
		return ret;
	}

	public void remove() {
		// Removal is refused because the iterator only reads the chain held in the image.
		throw new java.lang.UnsupportedOperationException("Cannot remove JavaClasses");
		
	}

}
