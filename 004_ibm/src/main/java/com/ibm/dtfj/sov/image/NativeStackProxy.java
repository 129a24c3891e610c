/*
 * Vector of native stack frames; getFrame returns the frame at an index, or null once the index
 * reaches size.
 */
package com.ibm.dtfj.sov.image;

import java.util.Vector;

public class NativeStackProxy extends Vector 
{
	public NativeStackProxy() {
		super();
	}
	
	public NativeStackProxy(int count) {
		super(count);
	}

	public long getNumFrames() {
		return size();
	}
	
	public ImageStackFrameImpl getFrame( int index)
	{  
	 if (index < size())
	   return (ImageStackFrameImpl)elementAt(index);
	 return null;
	}
}
