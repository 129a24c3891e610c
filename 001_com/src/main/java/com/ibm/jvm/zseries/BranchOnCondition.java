/*
 * Decodes a branch-on-condition word: the mask in r1 picks the mnemonic, the target prints as
 * displacement with optional index and base register, and nextAddress decides whether disassembly
 * follows the branch or falls through.
 */
package com.ibm.jvm.zseries;

public class BranchOnCondition extends RXInstruction
{
	BranchOnCondition(Engine e, int h)
	{
		super(e,h);
	}
	
	public int
	nextAddress(int a)
	// Follow a forward branch relative to the entry point in r15, otherwise fall through
	{
		int newAddr = engine.getRegister(15) + d2();
		// Follows the branch only when the base is r15 with no index and the target lies ahead;
		// e.g. r15=0x1000, d2=0x20 at a=0x1008 gives 0x1020.
		if (engine.r15PointsToEntry && b2()==15 && x2()==0 && d2()>1 && newAddr>a)
		{
			return newAddr;
		}
		return a+length();
	}
	
	public String
	mnemonic()
	{
		String s = null;
		switch (r1())
		{
		case 0x8: s= "BEQ"; break;
		case 0x7: s= "BNE"; break;
		case 0xB: s= "BGE"; break;
		case 0x2: s= "BGT"; break;
		case 0xD: s= "BLE"; break;
		case 0x4: s= "BLT"; break;
		case 0xF: s= "B  "; break;
		case 0x1: s= "BO "; break;
		case 0xE: s= "BNO"; break;
		case 0x3: s= "BC "; break;
		case 0xC: s= "BNC"; break;
		case 0xA: s= "BZ "; break;
		case 0x5: s= "BNZ"; break;
		default:
			throw new Error("Unknown branch mask "+r1());
		}
		return s+" ";
	}
	public String
	toString()
	{
		// A zero mask never branches.
		if (r1()==0)
			return "NOP";
		String index = x2()==0 ? "" : "$r"+x2()+",";
		return mnemonic()+"   x'"+hx(d2())+"'("+index+"$r"+b2()+")";
	}
};
