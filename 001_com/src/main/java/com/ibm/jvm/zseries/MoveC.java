/*
 * Gives SS opcode MVC its mnemonic; both storage operands print as SSInstruction formats them.
 */
package com.ibm.jvm.zseries;

/**
 * MVC: move characters.
 */
public class MoveC extends SSInstruction
{
	MoveC(Engine e, int w, int w2)
	{
		super(e,w,w2);
	}

	public String
	mnemonic()
	{
		return "MVC";
	}
}
