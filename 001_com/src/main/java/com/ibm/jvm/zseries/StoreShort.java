package com.ibm.jvm.zseries;

/**
 * STE: store, short floating point.
 */
public class StoreShort extends RXInstruction
{
	StoreShort(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "STE";
	}

	String
	reg()
	{
		return "$f";
	}
}
