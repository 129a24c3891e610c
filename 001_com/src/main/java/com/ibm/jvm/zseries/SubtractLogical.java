/*
 * Gives RX opcode SL its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * SL: subtract logical.
 */
public class SubtractLogical extends RXInstruction
{
	SubtractLogical(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SL";
	}
}
