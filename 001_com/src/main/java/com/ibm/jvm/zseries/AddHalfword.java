/*
 * Gives RX opcode AH its mnemonic; the inherited operands print as register, then address.
 */
package com.ibm.jvm.zseries;

/**
 * AH: add halfword.
 */
public class AddHalfword extends RXInstruction
{
	AddHalfword(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "AH";
	}
}
