/*
 * Gives RX opcode STC its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * STC: store character.
 */
public class StoreCharacter extends RXInstruction
{
	StoreCharacter(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "STC";
	}
}
