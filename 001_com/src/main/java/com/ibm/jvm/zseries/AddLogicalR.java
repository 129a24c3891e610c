/*
 * Gives RR opcode ALR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * ALR: add logical.
 */
public class AddLogicalR extends RRInstruction
{
	AddLogicalR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "ALR";
	}
}
