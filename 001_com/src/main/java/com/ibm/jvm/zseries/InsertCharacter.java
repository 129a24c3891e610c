/*
 * Gives RX opcode IC its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * IC: insert character.
 */
public class InsertCharacter extends RXInstruction
{
	InsertCharacter(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "IC";
	}
}
