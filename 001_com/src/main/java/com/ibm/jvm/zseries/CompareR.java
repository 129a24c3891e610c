/*
 * Gives RR opcode CR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * CR: compare.
 */
public class CompareR extends RRInstruction
{
	CompareR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CR";
	}
}
