package com.ibm.jvm.zseries;

/**
 * LTR: load and test.
 */
public class LoadAndTest extends RRInstruction
{
	LoadAndTest(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LTR";
	}
}
