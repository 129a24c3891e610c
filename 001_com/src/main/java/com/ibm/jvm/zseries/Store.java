/*
 * Gives RX opcode ST its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * ST: store.
 */
public class Store extends RXInstruction
{
	Store(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "ST";
	}
}
