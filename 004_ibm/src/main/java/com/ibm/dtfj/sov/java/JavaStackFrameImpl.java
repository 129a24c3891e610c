/*
 * Holds one Java stack frame read from an address space. Setters fill in the method block, pc,
 * stack pointer, args, vars and name, and most of these are forwarded into a JavaLocationImpl.
 * That location is created in the constructor, so it exists before any setter runs. The stack
 * pointer serves as both frame id and base pointer, while equals and hashCode combine the
 * construction-time base with the location.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.StackFrame;
import com.ibm.dtfj.sov.java.imp.JavaLocationImpl;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;

import java.util.Iterator;
import java.util.Vector;

public class JavaStackFrameImpl extends StackFrame implements JavaStackFrame {

	private long mb;
	private long pc;
	private long sp;
	private long args;
	private long vars;
	private int nameLen;
	private String name;
	private AddressSpaceProxy context;
	private JavaLocationImpl location = null;
	private long base;
	private JavaRuntimeImpl jvm = null;
	
	public long frameid() {
		return sp;
	}

	public JavaStackFrameImpl(long base, AddressSpaceProxy context) {
		super();
		this.base = base;
		this.context = context;
		this.location = new JavaLocationImpl(context);
	}

	/**
	 * A frame counts as pseudo while no method block has been set, since mb defaults to zero.
	 */
	public boolean isPseudo() {
		if(mb == 0) {
			return true;
		} else {
			return false;
		}
	}

	public byte[] getMetadata() {
		return null;
	}

	public void setMb(long mb) {
		this.mb = mb;
		this.location.setMb(mb);
	}

	public void setPc(long pc) {
		this.pc = pc;
		this.location.setPc(this.pc);
	}

	public void setSp(long sp) {
		this.sp = sp;
	}

	public void setArgs(long args) {
		this.location.setArgs(args);
	}

	public void setVars(long vars) {
		this.location.setVars(vars);
	}
	
	public void setName(String name) {
		this.location.setName(name);
	}

	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}

	public ImagePointer getBasePointer() {
		return new ImagePointerImpl(this.sp,this.context);
	}

	public JavaLocation getLocation() throws CorruptDataException {
		return this.location;
	}
	
	public int hashCode()
	{
		// Mixes the same two values that equals compares, so equal frames hash alike.
		return (int) base ^ location.hashCode();
	}
	
	public boolean equals(Object obj)
	{
		JavaStackFrameImpl objProxy = null;
		
		if(obj instanceof JavaStackFrameImpl) {
			objProxy = (JavaStackFrameImpl) obj;
		
			if(objProxy.location.equals(this.location) &&
			   objProxy.base == this.base) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * No heap roots are reported; the iterator comes from an empty vector.
	 */
	public Iterator getHeapRoots() {
		Vector v = new Vector();
		return v.iterator();	
	}

}
