/*
 * Gives RS opcode STM its mnemonic; operands print as $r1,$r3 and a D(B) address.
 */
package com.ibm.jvm.zseries;

/**
 * STM: store multiple.
 */
public class StoreMultiple extends RSInstruction
{
	StoreMultiple(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "STM";
	}
}
