package com.ibm.jvm.zseries;

/**
 * BCR: branch on condition.
 */
public class BranchOnConditionR extends RRInstruction
{
	BranchOnConditionR(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "BCR";
	}

	String
	operands()
	{
		// The first operand is the condition mask.
		return r1()+",$r"+r2();
	}
}
