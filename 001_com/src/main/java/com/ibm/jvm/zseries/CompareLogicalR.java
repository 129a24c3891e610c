/*
 * Gives RR opcode CLR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * CLR: compare logical.
 */
public class CompareLogicalR extends RRInstruction
{
	CompareLogicalR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CLR";
	}
}
