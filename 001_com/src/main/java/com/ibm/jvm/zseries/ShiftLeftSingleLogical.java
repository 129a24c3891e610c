package com.ibm.jvm.zseries;

/**
 * SLL: shift left single logical.
 */
public class ShiftLeftSingleLogical extends RSInstruction
{
	ShiftLeftSingleLogical(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SLL";
	}

	String
	operands()
	{
		// Shifts have no r3; the shift amount is the second operand's address.
		return "$r"+r1()+","+address(d2(),0,b2());
	}
}
