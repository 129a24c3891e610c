/*
 * Gives RS opcode LM its mnemonic; operands print as $r1,$r3 and a D(B) address.
 */
package com.ibm.jvm.zseries;

/**
 * LM: load multiple.
 */
public class LoadMultiple extends RSInstruction
{
	LoadMultiple(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LM";
	}
}
