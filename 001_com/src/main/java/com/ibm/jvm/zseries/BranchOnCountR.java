package com.ibm.jvm.zseries;

/**
 * BCTR: branch on count.
 */
public class BranchOnCountR extends RRInstruction
{
	BranchOnCountR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "BCTR";
	}
}
