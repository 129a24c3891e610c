/*
 * Gives RX opcode EX its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * EX: execute.
 */
public class Execute extends RXInstruction
{
	Execute(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "EX";
	}
}
