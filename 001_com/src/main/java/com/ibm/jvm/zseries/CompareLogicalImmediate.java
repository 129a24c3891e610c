/*
 * Gives SI opcode CLI its mnemonic; operands print as the D(B) address, then the immediate byte in
 * hex.
 */
package com.ibm.jvm.zseries;

/**
 * CLI: compare logical immediate.
 */
public class CompareLogicalImmediate extends SIInstruction
{
	CompareLogicalImmediate(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "CLI";
	}
}
