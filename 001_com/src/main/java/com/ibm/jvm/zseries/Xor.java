/*
 * Gives RX opcode X its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * X: exclusive or.
 */
public class Xor extends RXInstruction
{
	Xor(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "X";
	}
}
