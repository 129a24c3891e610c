/*
 * Gives RX opcode CH its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * CH: compare halfword.
 */
public class CompareHalfword extends RXInstruction
{
	CompareHalfword(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CH";
	}
}
