/*
 * Gives RR opcode XR its mnemonic; operands print as two registers, $r1,$r2.
 */
package com.ibm.jvm.zseries;

/**
 * XR: exclusive or.
 */
public class XorR extends RRInstruction
{
	XorR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "XR";
	}
}
