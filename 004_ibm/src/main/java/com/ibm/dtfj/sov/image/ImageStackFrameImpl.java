/*
 * Stack frame holding method-block, program-counter and base-pointer values plus a procedure name,
 * filled through setters after construction with an address space. The pointers it returns wrap pc
 * and bp with that address space.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageStackFrame;

public class ImageStackFrameImpl extends StackFrame implements ImageStackFrame {
	long mb;
	long pc;
	long bp;
	int nameLen;
	String name;
    AddressSpaceProxy context;
	
	/**
	 * The base pointer serves as the frame identifier.
	 */
	public long frameid() {
		return bp;
	}
	
	public ImageStackFrameImpl(ImageStackFrameImpl nf) {
		this.mb = nf.mb;
		this.pc = nf.pc;
		this.bp = nf.bp;
        this.context= nf.context;
        this.frameType = nf.frameType;
	    this.name = nf.name;
	    // nameLen is recomputed from the copied name, and is 0 when the name is null.
	    this.nameLen = nf.getProcedureName()==null?0:nf.getProcedureName().length();
	}
	
	public ImageStackFrameImpl (AddressSpaceProxy context) {
	    this.context = context;
	}
	public void setMb(long m) { mb = m; }

	public void setPc(long p) { pc = p; }

	public void setBp(long s) { bp = s; }

	public void setName(String n) { name = n; }
	
	public void setFrameType(int t) {frameType = t;}

	public long getMb() {
		return mb;
	}

	public long getPc() {
		return pc;
	}
	
	public ImagePointer getProcedureAddress(){
        return new ImagePointerImpl(pc, context);
	}
	
    public ImagePointer getBasePointer(){
        return new ImagePointerImpl(bp, context);
    }
	
	public String getProcedureName(){
		return name;
	}
	
	public String toString(){
		// A frame without a name prints "pseudo frame"; otherwise bp is shown under the label sp.
		if (name == null) {
			return "pseudo frame";
		} 
		return name + " mb 0x" + Long.toHexString( mb) + " pc 0x" + 
		Long.toHexString( pc) + " sp 0x" + Long.toHexString( bp);
	}
}
