/*
 * Names TML; its mask prints as unsigned hex, so 0x8000 never shows as -32768.
 */
package com.ibm.jvm.zseries;

/**
 * TML: test under mask low.
 */
public class TestUnderMaskLow extends RIInstruction
{
	TestUnderMaskLow(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "TML";
	}

	String
	operands()
	{
		return "$r"+r1()+",x'"+hx(w&0xFFFF)+"'";
	}
}
