/*
 * Wraps an array of native frames, keeping its length in numFrames so lookups past the end return
 * null.
 */
package com.ibm.jvm.dump.format;

/**
 * General native stack collection class.
 */
public class DvNativeStack  {
	protected DvNativeFrame[] nativeFrames;
	private int numFrames;


	public DvNativeStack() {}

	public DvNativeStack(DvNativeFrame[] nativeFrames) {
		this.nativeFrames = nativeFrames;
		if (nativeFrames != null) numFrames = nativeFrames.length;
	}

	public long getNumFrames() {
		return numFrames;
	}

	/**
	 * With a null array numFrames is 0, so every non-negative index returns null.
	 */
	public DvNativeFrame getFrame(int index) {
		if (index < numFrames) {
			return nativeFrames[index];
		}
		return null;
	}

	public void setFrames(DvNativeFrame[] nativeFrames) {
		this.nativeFrames = nativeFrames;
		numFrames = (nativeFrames != null) ? nativeFrames.length : 0;
	}


}
