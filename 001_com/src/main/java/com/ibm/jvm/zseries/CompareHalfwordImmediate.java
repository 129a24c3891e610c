/*
 * Gives RI opcode CHI its mnemonic; operands print as $r1 and the signed 16-bit immediate.
 */
package com.ibm.jvm.zseries;

/**
 * CHI: compare halfword immediate.
 */
public class CompareHalfwordImmediate extends RIInstruction
{
	CompareHalfwordImmediate(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CHI";
	}
}
