/*
 * Gives RX opcode S its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * S: subtract.
 */
public class Subtract extends RXInstruction
{
	Subtract(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "S";
	}
}
