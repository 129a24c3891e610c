package com.ibm.jvm.zseries;

/**
 * RX format: op(8) r1(4) x2(4) b2(4) d2(12).
 */
public abstract class RXInstruction extends Instruction
{
	RXInstruction(Engine e, int w)
	{
		super(e,w);
	}

	int r1() { return (w>>20)&0xF; }
	int x2() { return (w>>16)&0xF; }
	int b2() { return (w>>12)&0xF; }
	int d2() { return w&0xFFF; }

	/**
	 * The first operand's register kind: $f for the floating-point loads and stores.
	 */
	String
	reg()
	{
		return "$r";
	}

	String
	operands()
	{
		return reg()+r1()+","+address(d2(),x2(),b2());
	}
}
