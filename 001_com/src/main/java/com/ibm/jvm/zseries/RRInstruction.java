package com.ibm.jvm.zseries;

/**
 * RR format: op(8) r1(4) r2(4), in the top half of w.
 */
public abstract class RRInstruction extends Instruction
{
	RRInstruction(Engine e, int w)
	{
		super(e,w);
	}

	int r1() { return (w>>20)&0xF; }
	int r2() { return (w>>16)&0xF; }

	String
	operands()
	{
		return "$r"+r1()+",$r"+r2();
	}
}
