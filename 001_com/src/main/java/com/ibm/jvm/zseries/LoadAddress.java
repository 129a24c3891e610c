/*
 * Gives RX opcode LA its mnemonic; operands print as $r1, then D(X,B).
 */
package com.ibm.jvm.zseries;

/**
 * LA: load address.
 */
public class LoadAddress extends RXInstruction
{
	LoadAddress(Engine e, int w)
	{
		super(e,w);
	}

	public String
	mnemonic()
	{
		return "LA";
	}
}
