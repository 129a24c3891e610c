/*
 * Names TMH and prints the low 16 bits of w as unsigned hex instead of RI's signed decimal.
 */
package com.ibm.jvm.zseries;

/**
 * TMH: test under mask high.
 */
public class TestUnderMaskHigh extends RIInstruction
{
	TestUnderMaskHigh(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "TMH";
	}

	String
	operands()
	{
		return "$r"+r1()+",x'"+hx(w&0xFFFF)+"'";
	}
}
