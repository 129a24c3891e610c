/*
 * Names SVC and replaces the RR register pair with one hex value: the whole byte after the opcode.
 */
package com.ibm.jvm.zseries;

/**
 * SVC: supervisor call.
 */
public class SupervisorCall extends RRInstruction
{
	SupervisorCall(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "SVC";
	}

	String
	operands()
	{
		return "x'"+hx((w>>16)&0xFF)+"'";
	}
}
