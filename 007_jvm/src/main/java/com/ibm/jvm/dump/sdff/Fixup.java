/*
 * Holds an offset and a value, both set by its constructor.
 */
package com.ibm.jvm.dump.sdff;

class Fixup
{
	long offset;
	long value;
	
	Fixup(long offset, long value)
	{
		this.offset = offset;
		this.value  = value;
	}
}
