/*
 * Gives RX opcode AL its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * AL: add logical.
 */
public class AddLogical extends RXInstruction
{
	AddLogical(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "AL";
	}
}
