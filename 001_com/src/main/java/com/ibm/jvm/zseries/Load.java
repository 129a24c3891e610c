/*
 * Gives RX opcode L its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * L: load.
 */
public class Load extends RXInstruction
{
	Load(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "L";
	}
}
