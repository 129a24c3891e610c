/*
 * Subclasses supply toLong, which builds a long from the given bytes.
 */
package com.ibm.jvm.dump;

abstract class Endian
	{
	  abstract long toLong(byte[] b);
	}
