/*
 * Gives RX opcode A its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * A: add.
 */
public class Add extends RXInstruction
{
	Add(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "A";
	}
}
