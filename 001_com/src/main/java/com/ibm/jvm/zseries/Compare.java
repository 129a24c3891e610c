/*
 * Gives RX opcode C its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * C: compare.
 */
public class Compare extends RXInstruction
{
	Compare(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "C";
	}
}
