package com.ibm.jvm.zseries;

/**
 * BRC: branch relative on condition; prints the mask and the target address.
 */
public class BranchRelativeOnCondition extends RIInstruction
{
	int		from;

	BranchRelativeOnCondition(Engine e, int from, int w)
	{
		super(e,w);
		this.from = from;
	}

	public String
	mnemonic()
	{
		return "BRC";
	}

	String
	operands()
	{
		// i2 counts halfwords from the instruction's own address.
		return r1()+",x'"+hx(from+2*i2())+"'";
	}
}
