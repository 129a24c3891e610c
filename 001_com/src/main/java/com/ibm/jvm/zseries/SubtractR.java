/*
 * Gives RR opcode SR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * SR: subtract.
 */
public class SubtractR extends RRInstruction
{
	SubtractR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SR";
	}
}
