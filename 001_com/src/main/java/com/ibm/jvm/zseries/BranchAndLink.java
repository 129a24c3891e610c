package com.ibm.jvm.zseries;

/**
 * BALR: branch and link.
 */
public class BranchAndLink extends RRInstruction
{
	BranchAndLink(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "BALR";
	}
}
