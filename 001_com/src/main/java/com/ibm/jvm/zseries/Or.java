/*
 * Gives RX opcode O its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * O: or.
 */
public class Or extends RXInstruction
{
	Or(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "O";
	}
}
