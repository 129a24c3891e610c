package com.ibm.jvm.zseries;

/**
 * CLM: compare logical characters under mask.
 */
public class CompareCharactersUnderMask extends RSInstruction
{
	CompareCharactersUnderMask(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CLM";
	}

	String
	operands()
	{
		// The middle operand is the byte mask.
		return "$r"+r1()+","+r3()+","+address(d2(),0,b2());
	}
}
