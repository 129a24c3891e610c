package com.ibm.jvm.zseries;

/**
 * One decoded instruction: w holds the first four bytes at its address, opcode in the top byte.
 */
public abstract class Instruction
{
	Engine	engine;
	int		w;

	Instruction(Engine e, int w)
	{
		this.engine = e;
		this.w = w;
	}

	public int
	length()
	{
		// The top two bits of the opcode give the length: 00 two bytes, 01 and 10 four, 11 six.
		int k = w>>>30;
		return k==0 ? 2 : k==3 ? 6 : 4;
	}

	public int
	nextAddress(int a)
	{
		return a+length();
	}

	public abstract String
	mnemonic();

	String
	operands()
	{
		return "";
	}

	public String
	toString()
	{
		// Mnemonics are padded to seven characters so the operands line up.
		String s = mnemonic();
		while (s.length()<7)
			s += " ";
		return s+operands();
	}

	static String
	hx(int x)
	{
		return Engine.hx(x);
	}

	static String
	address(int d, int x, int b)
	{
		// D(X,B) as BranchOnCondition prints it; a zero index is left out.
		return "x'"+hx(d)+"'("+(x==0 ? "" : "$r"+x+",")+"$r"+b+")";
	}
}
