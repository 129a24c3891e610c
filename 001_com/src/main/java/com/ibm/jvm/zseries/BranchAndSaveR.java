package com.ibm.jvm.zseries;

/**
 * BASR: branch and save.
 */
public class BranchAndSaveR extends RRInstruction
{
	BranchAndSaveR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "BASR";
	}
}
