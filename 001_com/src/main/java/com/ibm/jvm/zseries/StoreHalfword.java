/*
 * Gives RX opcode STH its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * STH: store halfword.
 */
public class StoreHalfword extends RXInstruction
{
	StoreHalfword(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "STH";
	}
}
