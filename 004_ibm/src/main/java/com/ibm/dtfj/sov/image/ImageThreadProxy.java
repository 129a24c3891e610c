/*
 * Adds the Java view of a native thread to ImageThread: Java stack and frame access tied to a
 * runtime set afterwards, and heap-root reporting to a ReferenceVisitor that can fail on
 * unreadable memory.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.java.imp.ReferenceVisitor;

import java.util.Iterator;

public interface ImageThreadProxy  extends ImageThread
{
	public boolean getIsJava();
	
	public long getEEAddress();
	
	public JavaStackProxy getJavaStack();

	public Iterator getJavaFrames();
	
	public void setRuntime(JavaRuntimeImpl runtime);

	public void getHeaproots(ReferenceVisitor visitor) throws MemoryAccessException, CorruptDataException;

}
