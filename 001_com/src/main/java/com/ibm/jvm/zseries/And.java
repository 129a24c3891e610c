/*
 * Gives RX opcode N its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * N: and.
 */
public class And extends RXInstruction
{
	And(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "N";
	}
}
