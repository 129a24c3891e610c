package com.ibm.jvm.dump.sdff;

/**
 * An implementation of WordType for handling little endian words.
 */
public class LittleEnd implements WordType, com.ibm.jvm.dump.format.WordType
{
	public long toLong(byte[] bytes)
	{
		return toLong(bytes, bytes.length);
	}

	/**
	 * Reads the first nbytes bytes of the array as one little endian value: the last of them is
	 * the most significant.
	 */
	public long toLong(byte[] bytes, int nbytes)
	{
		long retval = 0;
		for (int i = nbytes-1; i >= 0; i--) {
			retval <<= 8;
			retval += bytes[i] & 0xff;
		}
		return retval;
	}
}
