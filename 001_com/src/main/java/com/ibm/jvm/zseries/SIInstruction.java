package com.ibm.jvm.zseries;

/**
 * SI format: op(8) i2(8) b1(4) d1(12).
 */
public abstract class SIInstruction extends Instruction
{
	SIInstruction(Engine e, int w)
	{
		super(e,w);
	}

	String
	operands()
	{
		return address(w&0xFFF,0,(w>>12)&0xF)+",x'"+hx((w>>16)&0xFF)+"'";
	}
}
