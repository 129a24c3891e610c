package com.ibm.jvm.zseries;

/**
 * RI format: op(8) r1(4) op2(4) i2(16); i2 is signed.
 */
public abstract class RIInstruction extends Instruction
{
	RIInstruction(Engine e, int w)
	{
		super(e,w);
	}

	int r1() { return (w>>20)&0xF; }
	int i2() { return (short)w; }

	String
	operands()
	{
		return "$r"+r1()+","+i2();
	}
}
