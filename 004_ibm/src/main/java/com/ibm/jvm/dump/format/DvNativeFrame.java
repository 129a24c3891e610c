/*
 * Holds one native stack frame's mb, pc and sp values, its frame type and its name bytes, filled
 * from a NativeFrame or through the setters. The address accessors wrap the raw values in
 * DvAddress, the type tests compare frameType with NativeFrame's constants, and toString decodes
 * the name.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.NativeFrame;

import java.io.UnsupportedEncodingException;

/**
 * General native frame class. <br>
 * A frame can be of type jit, native, mmi
 */
public class DvNativeFrame {

	long mb;
	long pc;
	long sp;

	int frameType;

	int nameLen;
	byte name[];


	/**
	 * sp serves as the frame's identity.
	 */
	public long frameid() {
		return sp;
	}


	public DvAddress spAddress() {
		return new DvAddress(sp);
	}


	public DvAddress mbAddress() {
		return new DvAddress(mb);
	}


	public DvAddress pcAddress() {
		return new DvAddress(pc);
	}


	public DvNativeFrame(NativeFrame nf){
		mb=nf.getMb();
		pc=nf.getPc();
		sp=nf.getSp();
		frameType=nf.getFrameType();
		name=nf.getName();
		// nameLen is set only here, to 0 when the source frame has no name.
		nameLen = (nf.getName()==null)?0:nf.getName().length;
	}


	public DvNativeFrame(){	}


	public boolean isJit() {
		// frame type 2: jit frame
		if (frameType == NativeFrame.FRAME_TYPE_JIT)
			return true;
		else
			return false;
	}


	public boolean isNative() {
		// frame type 3: native frame
		if (frameType == NativeFrame.FRAME_TYPE_NATIVE)
			return true;
		else
			return false;
	}


	public boolean isMmi() {
		// frame type 0: mmi frame
		if (frameType == NativeFrame.FRAME_TYPE_MMI)
			return true;
		else
			return false;
	}

	public byte[] getMetadata(){
	 return null;
	}


	public void setMb(long mb) {
		this.mb = mb;
	}


	public void setPc(long pc) {
		this.pc = pc;
	}


	public void setSp(long sp) {
		this.sp = sp;
	}


	public void setName(byte[] name) {
		this.name = name;
	}


	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}


	public long getMb() {
		return mb;
	}


	public long getPc() {
		return pc;
	}


	public long getSp() {
		return sp;
	}


	public byte[] getName() {
		return name;
	}


	public int getFrameType() {
		return frameType;
	}

	public String toString() {
		// A frame without name bytes prints as a pseudo frame; otherwise the bytes are decoded as
		// ASCII, falling back to the default charset if ASCII is unsupported.
		if (this.name == null) return "pseudo frame";
		String s = "";
		try {
			s=new String(this.name,"ASCII");
		}
		catch (UnsupportedEncodingException e) {
				DvUtils.writetoTrace(" DvNativeFrame:toString() - ASCII encoding not found");
			s = new String(this.name);
		}
		return s;	
	}


}
