/*
 * Pulls the RS fields out of w by shift and mask and prints them as $r1,$r3,D(B); the shift and
 * mask subclasses override operands() so that r3 is left out.
 */
package com.ibm.jvm.zseries;

/**
 * RS format: op(8) r1(4) r3(4) b2(4) d2(12).
 */
public abstract class RSInstruction extends Instruction
{
	RSInstruction(Engine e, int w)
	{
		super(e,w);
	}

	int r1() { return (w>>20)&0xF; }
	int r3() { return (w>>16)&0xF; }
	int b2() { return (w>>12)&0xF; }
	int d2() { return w&0xFFF; }

	String
	operands()
	{
		return "$r"+r1()+",$r"+r3()+","+address(d2(),0,b2());
	}
}
