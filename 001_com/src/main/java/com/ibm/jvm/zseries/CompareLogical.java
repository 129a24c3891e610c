/*
 * Gives RX opcode CL its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * CL: compare logical.
 */
public class CompareLogical extends RXInstruction
{
	CompareLogical(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CL";
	}
}
