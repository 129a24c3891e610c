/*
 * Gives SI opcode MVI its mnemonic; operands print as the D(B) address, then the hex byte.
 */
package com.ibm.jvm.zseries;

/**
 * MVI: move immediate.
 */
public class Move extends SIInstruction
{
	Move(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "MVI";
	}
}
