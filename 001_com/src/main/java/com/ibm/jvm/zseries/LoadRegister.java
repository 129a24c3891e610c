/*
 * Gives RR opcode LR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * LR: load.
 */
public class LoadRegister extends RRInstruction
{
	LoadRegister(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LR";
	}
}
