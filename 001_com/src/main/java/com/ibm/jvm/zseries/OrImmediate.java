/*
 * Gives SI opcode OI its mnemonic; operands print as the D(B) address, then the hex byte.
 */
package com.ibm.jvm.zseries;

/**
 * OI: or immediate.
 */
public class OrImmediate extends SIInstruction
{
	OrImmediate(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "OI";
	}
}
