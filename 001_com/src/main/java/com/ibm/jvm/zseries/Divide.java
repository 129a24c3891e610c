/*
 * Gives RX opcode D its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * D: divide.
 */
public class Divide extends RXInstruction
{
	Divide(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "D";
	}
}
