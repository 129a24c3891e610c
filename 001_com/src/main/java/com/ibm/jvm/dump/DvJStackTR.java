/*
 * Holds a single int field that the constructor sets to 1.
 */
package com.ibm.jvm.dump;

public class DvJStackTR {
	int i;
	
	public DvJStackTR () {
		i = 1;
	}
}
