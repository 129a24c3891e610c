/*
 * Gives SS opcode CLC its mnemonic; the first address prints with its length (the stored length
 * plus one), followed by the second address.
 */
package com.ibm.jvm.zseries;

/**
 * CLC: compare logical characters.
 */
public class CompareLogicalCharacter extends SSInstruction
{
	CompareLogicalCharacter(Engine e, int w, int w2)
	{
		super(e,w,w2);
	}

	public String
	mnemonic()
	{
		return "CLC";
	}
}
