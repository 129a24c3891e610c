package com.ibm.jvm.zseries;

/**
 * BAS: branch and save.
 */
public class BranchAndSave extends RXInstruction
{
	BranchAndSave(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "BAS";
	}
}
