package com.ibm.dtfj.sov.image;

public class StackFrame {

	/**
	 * These values index FRAME_TYPE_DESCRIPTION, so both must keep the same order.
	 */
	public static final int FRAME_TYPE_MMI = 0;
	public static final int FRAME_TYPE_JAVA = 1;
	public static final int FRAME_TYPE_JIT = 2;
	public static final int FRAME_TYPE_NATIVE = 3;

	static final String [] FRAME_TYPE_DESCRIPTION = 
	{
		"MMI",
		"JAVA",
		"JIT",
		"NATIVE"
	};

	/**
	 * Defaults to 0, which is FRAME_TYPE_MMI, until setFrameType is called.
	 */
	protected int frameType;

	/**
	 * Determines if this stack frame is a jit frame.
	 * @return true if this stack frame is a jit frame, false if not.
	 */
	public boolean isJit() {
		if (frameType == FRAME_TYPE_JIT) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if this stack frame is a native frame.
	 * @return true if this stack frame is a native frame, false if not.
	 */
	public boolean isNative() {
		if (frameType == FRAME_TYPE_NATIVE) {
			return true;
		} 
		return false;
	}

	/**
	 * Determines if this stack frame is a mmi frame.
	 * @return true if this stack frame is a mmi frame, false if not.
	 */
	public boolean isMmi() {
		if (frameType == FRAME_TYPE_MMI) {
			return true;
		} 
		return false;
	}

	/**
	 * Determines if this stack frame is a java frame.
	 * @return true if this stack frame is a java frame, false if not.
	 */
	public boolean isJava() {
		if (frameType == FRAME_TYPE_JAVA) {
			return true;
		} 
		return false;
	}

	/**
	 * Metadata is not available for stack frames.
	 * @return always null
	 */

	public byte[] getMetadata(){
		return null;
	}
	
	public void setFrameType(int t) { frameType = t;}
	
	public String getFrameType(){
		// Values outside the table return a text description instead of throwing.
		if (frameType<0 || frameType >= FRAME_TYPE_DESCRIPTION.length) {
			return "Unknown frame type "+frameType;
		}
		return FRAME_TYPE_DESCRIPTION[frameType];
	}

}
