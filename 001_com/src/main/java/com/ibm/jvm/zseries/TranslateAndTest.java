/*
 * Gives SS opcode TRT its mnemonic; the first address prints with its length, the stored length
 * plus one.
 */
package com.ibm.jvm.zseries;

/**
 * TRT: translate and test.
 */
public class TranslateAndTest extends SSInstruction
{
	TranslateAndTest(Engine e, int w, int w2)
	{
		super(e,w,w2);
	}

	public String
	mnemonic()
	{
		return "TRT";
	}
}
