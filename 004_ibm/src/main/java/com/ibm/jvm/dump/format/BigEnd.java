package com.ibm.jvm.dump.format;

/**
 * An implementation of WordType for handling big endian words.
 */

public class BigEnd implements WordType, com.ibm.dtfj.sov.image.WordType
{
	/**
	 * Reads every byte of the array as one big endian value.
	 */
	public long toLong(byte pattern[])
	{
		return toLong(pattern, pattern.length);
	}
	
	public long toLong(byte pattern[], int nbytes)
	{
		long retval = 0;
		for(int off=0; off < nbytes; off++)
		{
			retval <<= 8;
			// The mask stops sign extension, so byte 0xFF adds 255 rather than -1; bytes {0x01,
			// 0x02} give 0x0102 = 258. With more than 8 bytes the earliest ones are shifted out of
			// the long.
			retval += ((long)pattern[off]) & 0xffL;
		}
		return retval;
	}
}
