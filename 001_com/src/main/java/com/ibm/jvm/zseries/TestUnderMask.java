package com.ibm.jvm.zseries;

/**
 * TM: test under mask.
 */
public class TestUnderMask extends SIInstruction
{
	TestUnderMask(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "TM";
	}
}
