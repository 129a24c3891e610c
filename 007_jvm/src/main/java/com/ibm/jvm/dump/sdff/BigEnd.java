package com.ibm.jvm.dump.sdff;

/**
 * An implementation of WordType for handling big endian words.
 */
public class BigEnd implements WordType, com.ibm.jvm.dump.format.WordType
{
	/**
	 * Reads every byte of the array as one big endian value.
	 */
	public long toLong(byte pattern[])
	{
		return toLong(pattern, pattern.length);
	}

	/**
	 * Reads the first nbytes bytes of the array as one big endian value.
	 */
	public long toLong(byte pattern[], int nbytes)
	{
		long retval = 0;
		for(int off=0; off < nbytes; off++)
		{
			retval <<= 8;
			retval += ((long)pattern[off]) & 0xffL;
		}
		return retval;
	}
}
