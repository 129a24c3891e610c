package com.ibm.jvm.zseries;

/**
 * LE: load, short floating point.
 */
public class LoadShort extends RXInstruction
{
	LoadShort(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LE";
	}

	String
	reg()
	{
		return "$f";
	}
}
