/*
 * Extends JavaMethod with the method's address and a compilation level.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.java.JavaMethod;

public interface JavaMethodProxy
	extends JavaMethod
{
	public long getAddress();
	
	public int getCompilationLevel();
}
