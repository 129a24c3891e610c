package com.ibm.jvm.zseries;

/**
 * LD: load, long floating point.
 */
public class LoadLong extends RXInstruction
{
	LoadLong(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LD";
	}

	String
	reg()
	{
		return "$f";
	}
}
