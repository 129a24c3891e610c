/*
 * Builds a Java stack by handing the frame array to DvJavaStack.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvJavaStack;

public class JavaStack extends DvJavaStack{
public JavaStack(DvJavaFrame[] jf) {
	super(jf);
}
}
