package com.ibm.dtfj.sov.image;

/**
 * An interface representing a group of registers on a system.
 */

public interface RegisterSet 
{
	/**
	 * Returns the number of registers in the register set.
	 * @return The number of registers
	 */
	
	public long getCount();
	
	/**
	 * Returns the name of a register
	 * @param index The number of the register
	 * @return The register's name
	 */
	
	public String getName (int index);
	
	/**
	 * Returns the value of a register
	 * @param index The number of the register
	 * @return The register's value
	 */
	
	public long getValue (int index);
}
