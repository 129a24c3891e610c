package com.ibm.jvm.zseries;

/**
 * CS: compare and swap.
 */
public class CompareAndSwap extends RSInstruction
{
	CompareAndSwap(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CS";
	}
}
