/* Stand-in for the native-memory command layer's process type (not served): the memory of a process. */
package com.ibm.j9ddr.corereaders.memory;

public interface IProcess {
	/**
	 * The address of the first copy of pattern at or after start, at a multiple of alignment (0 or
	 * 1: anywhere), or -1 when there is none.
	 */
	long findPattern(byte[] pattern, int alignment, long start);
}
