package com.ibm.jvm.zseries;

/**
 * STD: store, long floating point.
 */
public class StoreLong extends RXInstruction
{
	StoreLong(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "STD";
	}

	String
	reg()
	{
		return "$f";
	}
}
