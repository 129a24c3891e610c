/*
 * Builds a native stack by handing the native frame array to DvNativeStack.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvNativeStack;

public class NativeStack extends DvNativeStack {
public NativeStack(DvNativeFrame[] nativeFrames) {
	super(nativeFrames);
}
}
