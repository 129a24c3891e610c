package com.ibm.jvm.zseries;

/**
 * SRA: shift right single.
 */
public class ShiftRightSingle extends RSInstruction
{
	ShiftRightSingle(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SRA";
	}

	String
	operands()
	{
		// Shifts have no r3; the shift amount is the second operand's address.
		return "$r"+r1()+","+address(d2(),0,b2());
	}
}
