package com.ibm.jvm.zseries;

/**
 * ICM: insert characters under mask.
 */
public class InsertCharactersUnderMask extends RSInstruction
{
	InsertCharactersUnderMask(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "ICM";
	}

	String
	operands()
	{
		// The middle operand is the byte mask.
		return "$r"+r1()+","+r3()+","+address(d2(),0,b2());
	}
}
