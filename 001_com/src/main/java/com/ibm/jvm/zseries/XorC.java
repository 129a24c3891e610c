package com.ibm.jvm.zseries;

/**
 * XC: exclusive or characters.
 */
public class XorC extends SSInstruction
{
	XorC(Engine e, int w, int w2)
	{
		super(e,w,w2);
	}

	public String
	mnemonic()
	{
		return "XC";
	}
}
