/*
 * Gives RR opcode SLR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * SLR: subtract logical.
 */
public class SubtractLogicalR extends RRInstruction
{
	SubtractLogicalR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SLR";
	}
}
