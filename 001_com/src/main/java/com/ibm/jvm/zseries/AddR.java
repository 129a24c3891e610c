/*
 * Gives RR opcode AR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * AR: add.
 */
public class AddR extends RRInstruction
{
	AddR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "AR";
	}
}
