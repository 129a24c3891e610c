package com.ibm.jvm.zseries;

/**
 * LARL: load address relative long (RIL format); prints the address loaded.
 */
public class LoadAddressRelativeLong extends Instruction
{
	int		from;
	int		r1;
	int		imm;

	LoadAddressRelativeLong(Engine e, int from, int r1, int imm)
	{
		// Opcode 0xC0 in w gives the six-byte length.
		super(e,0xC0000000|(r1<<20));
		this.from = from;
		this.r1 = r1;
		this.imm = imm;
	}

	public String
	mnemonic()
	{
		return "LARL";
	}

	String
	operands()
	{
		// imm counts halfwords from the instruction's own address.
		return "$r"+r1+",x'"+hx(from+2*imm)+"'";
	}
}
