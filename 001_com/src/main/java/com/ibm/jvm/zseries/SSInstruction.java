package com.ibm.jvm.zseries;

/**
 * SS format: op(8) l(8) b1(4) d1(12) in w, b2(4) d2(12) in the top half of w2; l is the length less one.
 */
public abstract class SSInstruction extends Instruction
{
	int		w2;

	SSInstruction(Engine e, int w, int w2)
	{
		super(e,w);
		this.w2 = w2;
	}

	String
	operands()
	{
		return "x'"+hx(w&0xFFF)+"'("+(((w>>16)&0xFF)+1)+",$r"+((w>>12)&0xF)+"),"
			+address((w2>>16)&0xFFF,0,(w2>>28)&0xF);
	}
}
