package com.ibm.dtfj.sov.sdffReader;

import java.io.IOException;

/**
 * Converts between dump addresses and file offsets and finds the MemRange that holds an address;
 * Cache treats a null MemRange as an unmapped address.
 */
public interface Mapper {
	public long getOffset(long address) throws IOException ;
	public long getAddress(long offset) throws IOException ;
	public MemRange getMemRange (long address);
}
