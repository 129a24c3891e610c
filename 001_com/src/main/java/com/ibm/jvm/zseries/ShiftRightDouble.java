package com.ibm.jvm.zseries;

/**
 * SRDA: shift right double.
 */
public class ShiftRightDouble extends RSInstruction
{
	ShiftRightDouble(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SRDA";
	}

	String
	operands()
	{
		// Shifts have no r3; the shift amount is the second operand's address.
		return "$r"+r1()+","+address(d2(),0,b2());
	}
}
