/*
 * Gathers the references found at a series of addresses. Each visitAddress call resolves the
 * address to an object through the runtime and appends a JavaReferenceImpl whose source is the
 * object given to the constructor. When a read fails, the corrupt data is appended instead and the
 * stack trace is printed to standard output. getReferences returns the list itself, so entries
 * build up across calls and stay in visit order.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.LinkedList;
import java.util.List;

public class ReferenceVisitor {
	private JavaRuntimeImpl runtime;
	private JavaThreadImpl thread;
	private AddressSpaceProxy context;
	private List refs;
	private Object source;
	
	public ReferenceVisitor(AddressSpaceProxy context, JavaRuntimeImpl runtime, Object source) {
		refs = new LinkedList();
		this.runtime = runtime;
		this.source = source;
		this.context = context;
	}
	
	public void visitAddress(String description, long address) {
		Object obj;
		JavaReferenceImpl ref;
		try {
			obj = runtime.getObjectAtAddress(address);
			// When nothing is found at the address, no entry is added.
			if (obj != null) {
				ref = new JavaReferenceImpl(description, 1, 0, 6, source, obj, context);
				refs.add(ref);
			}
		} catch (MemoryAccessException e) {
			// The failing pointer and the message are kept so the entry records where the read
			// went wrong.
			refs.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			e.printStackTrace(System.out);
		} catch (CorruptDataException e) {
			e.printStackTrace(System.out);
			refs.add(e.getCorruptData());
			
		}
		
	}
	
	public List getReferences() {
		return refs; 
	}
	
}
