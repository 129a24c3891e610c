package com.ibm.jvm.zseries;

/**
 * SRL: shift right single logical.
 */
public class ShiftRightSingleLogical extends RSInstruction
{
	ShiftRightSingleLogical(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SRL";
	}

	String
	operands()
	{
		// Shifts have no r3; the shift amount is the second operand's address.
		return "$r"+r1()+","+address(d2(),0,b2());
	}
}
