/*
 * A Vector of stack frames whose getNumFrames reports the element count as a long.
 */
package com.ibm.dtfj.sov.java;

import java.util.Vector;

public class JavaStackProxy extends Vector {

	public JavaStackProxy() {
		super();
	}

	public JavaStackProxy(int size) {
		super(size);
	}
	
	public long getNumFrames() {
		return this.size();
	}

}
