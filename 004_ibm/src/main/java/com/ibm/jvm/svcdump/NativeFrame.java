/*
 * Presents a native save area as a stack frame, named by its function plus a hexadecimal offset.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvNativeFrame;

public class NativeFrame extends DvNativeFrame {
	LEDataSaveArea dsa;
	public NativeFrame(LEDataSaveArea dsa) {
		this.dsa = dsa;
	}
	
	public long getPc() {
		// The mask clears the top bit of the entry point, so the returned long is never negative.
		return dsa.entryPoint() & 0x7fffffff;
	}
	
	public String toString() {
		return dsa.function() + "+0x" + hex(dsa.offset());
	}
	
	public byte[] getName() {
		return (dsa.function() + "+0x" + hex(dsa.offset())).getBytes();
	}

    static String hex(int i) {
		return Integer.toHexString(i);
	}
}
