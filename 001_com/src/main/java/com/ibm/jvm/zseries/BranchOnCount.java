package com.ibm.jvm.zseries;

/**
 * BCT: branch on count.
 */
public class BranchOnCount extends RXInstruction
{
	BranchOnCount(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "BCT";
	}
}
