/*
 * Gives RX opcode LH its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * LH: load halfword.
 */
public class LoadHalfword extends RXInstruction
{
	LoadHalfword(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LH";
	}
}
