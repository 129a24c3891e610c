/*
 * Gives RR opcode LCR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * LCR: load complement.
 */
public class LoadComplement extends RRInstruction
{
	LoadComplement(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LCR";
	}
}
