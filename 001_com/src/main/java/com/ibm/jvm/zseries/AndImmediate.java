/*
 * Gives SI opcode NI its mnemonic; operands print as the D(B) address, then the hex byte.
 */
package com.ibm.jvm.zseries;

/**
 * NI: and immediate.
 */
public class AndImmediate extends SIInstruction
{
	AndImmediate(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "NI";
	}
}
