package com.ibm.jvm.zseries;

/**
 * A halfword that is not decoded; printed as a constant.
 */
public class Unknown extends Instruction
{
	Unknown(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "DC";
	}

	String
	operands()
	{
		return "x'"+hx(w>>>16)+"'";
	}
}
