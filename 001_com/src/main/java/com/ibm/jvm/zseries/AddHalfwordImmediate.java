/*
 * Gives RI opcode AHI its mnemonic; operands print as $r1 and the signed 16-bit immediate.
 */
package com.ibm.jvm.zseries;

/**
 * AHI: add halfword immediate.
 */
public class AddHalfwordImmediate extends RIInstruction
{
	AddHalfwordImmediate(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "AHI";
	}
}
