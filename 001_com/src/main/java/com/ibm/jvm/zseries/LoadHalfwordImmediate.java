/*
 * Gives RI opcode LHI its mnemonic; operands print as $r1 and the signed 16-bit immediate.
 */
package com.ibm.jvm.zseries;

/**
 * LHI: load halfword immediate.
 */
public class LoadHalfwordImmediate extends RIInstruction
{
	LoadHalfwordImmediate(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LHI";
	}
}
