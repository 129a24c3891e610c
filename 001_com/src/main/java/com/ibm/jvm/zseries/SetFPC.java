package com.ibm.jvm.zseries;

/**
 * SFPC: set floating-point control (RRE format: op(16) unused(8) r1(4) r2(4)).
 */
public class SetFPC extends Instruction
{
	SetFPC(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SFPC";
	}

	String
	operands()
	{
		return "$r"+((w>>4)&0xF);
	}
}
