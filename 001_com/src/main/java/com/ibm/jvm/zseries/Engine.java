/*
 * Disassembles a run of instructions from a byte stream. Each step reads a 32-bit word at the
 * current address, dispatches on its top byte (and for some opcodes a sub-opcode nibble) to build
 * an instruction object, prints it, and asks that object for the next address. Register values and
 * validity flags live here for those objects to read, so r12 is seeded by the four-argument
 * overload and r15 is set to the start address before decoding. Unrecognised words throw an
 * exception naming the word and its address.
 */
package com.ibm.jvm.zseries;

import com.ibm.jvm.util.RandomAccessStream;
import com.ibm.jvm.util.html.Document;

import java.util.Vector;

public class Engine
{
	RandomAccessStream	ras;
	
	/**
	 * Read by BranchOnCondition to decide whether r15-based forward branches may be followed.
	 */
	boolean 			r15PointsToEntry = true;
	
	int[]				reg = new int[16];
	
	public
	Engine(RandomAccessStream ras)
	{
		this.ras = ras;
	}
	
	int
	getRegister(int r)
	{
		return reg[r];
	}
	public void
	putRegister(int r, int value)
	{
		reg[r] = value;
		regValid[r] = true;
	}
	
	/**
	 * Parallel to reg: set by putRegister, cleared by killRegister; getRegister does not consult
	 * it.
	 */
	boolean[]			regValid = new boolean[16];
	
	public boolean
	validRegister(int r)
	{
		return regValid[r];
	}
	public void
	killRegister(int r)
	{
		regValid[r] = false;
	}

	
	///***********************************************************************
	//* Disassemble n instructions starting at the given address
	//*/
	public Instruction[]
	disassemble(Document doc, int from, int n, int r12)
	throws Exception
	{
		// The three-argument overload never touches r12, so this value persists into later calls.
		putRegister(12,r12);
		return disassemble(doc,from,n);
	}					
	public Instruction[]
	disassemble(Document doc, int from, int n)
	throws Exception
	{
		int first = from;	
		// r15 holds the start address, the base BranchOnCondition uses for forward branches.
		putRegister(15, from);
		Vector tree = new Vector();
		// Stays false while only entry branches and opcode 0 or 1 padding have been seen, which
		// changes how unknown opcodes are handled below.
		boolean hasPrinted=false;
		Instruction i = null;
		for(int j=0; j<n; j++)
		{
			// A full word is read even for shorter instructions; the top byte is the opcode and
			// each instruction object takes its own fields from the word.
			int w= ras.readInt(from);
			int op = w>>>24;
			boolean countsAsPrinted=true;
			switch(op)
			{
			case 0x48: i = new LoadHalfword(this,w); break;
			case 0x40: i = new StoreHalfword(this,w); break;
			case 0x58: i = new Load(this,w); break;
			case 0x41: i = new LoadAddress(this,w); break;
			case 0x47:
				i = new BranchOnCondition(this,w);
				// A leading branch at the entry point does not count as printed code
				if (j==0 && w==0x47F0F001)
					countsAsPrinted=false;
				break;
			case 0x46: i = new BranchOnCount(this,w); break;
			case 0x18: i = new LoadRegister(this,w); break;
			case 0x1A: i = new AddR(this,w); break;
			case 0x50: i = new Store(this,w); break;
			case 0xBF:
				i = new InsertCharactersUnderMask(this,w); 
				break;
			case 0xBD:
				i = new CompareCharactersUnderMask(this,w); 
				break;
			case 0x12: i = new LoadAndTest(this,w); break;
			case 0x07: i = new BranchOnConditionR(this,w); break;
			case 0x96:
				i = new OrImmediate(this,w);
				break;
			case 0x5A:
				i = new Add(this,w);
				break;
			case 0xB3:
			{
				if ((w&0xFFFF0000) == 0xB3840000)
					i = new SetFPC(this,w);
				else					
					throw new Exception("Unknown instruction 0x"+hex(w)+" at 0x"+hex(from));
				break;
			}
			case 0x98:
				i = new LoadMultiple(this,w);
				break;
			case 0x90:
				i = new StoreMultiple(this,w);
				break;
			case 0x95:
				i = new CompareLogicalImmediate(this,w);
				break;
			case 0x0D:
				i = new BranchAndSaveR(this,w);
				break;
			case 0x4D:
				i = new BranchAndSave(this,w);
				break;
			case 0xA7:
			{
				// Sub-opcode is the low nibble of the second byte; e.g. 0xA7F40010 gives 4, a
				// relative branch.
				int op2 = (w>>16)&0xF;
				if (op2 == 0)
					i = new TestUnderMaskHigh(this,w);
				else if(op2 == 1)
					i = new TestUnderMaskLow(this,w);
				else if(op2 == 4)
					i = new BranchRelativeOnCondition(this,from,w);
				else if (op2 == 8)
					i = new LoadHalfwordImmediate(this,w);
				else if (op2==0xE)
					i = new CompareHalfwordImmediate(this,w);
				else if (op2==0xA)
					i = new AddHalfwordImmediate(this,w);
				else
					throw new Exception("Unknown instruction 0x"+hex(w)+" at 0x"+hex(from));
				break;
			}
			case 0x91:
				i = new TestUnderMask(this,w);
				break;
			case 0x88:
				i = new ShiftRightSingleLogical(this,w);
				break;
			case 0x89:
				i = new ShiftLeftSingleLogical(this,w);
				break;
			case 0x8A:
				i = new ShiftRightSingle(this,w);
				break;
			case 0x8E:
				i = new ShiftRightDouble(this,w);
				break;
			case 0x1E:
				i = new AddLogicalR(this,w);
				break;
			case 0x1F:
				i = new SubtractLogicalR(this,w);
				break;
			case 0xBA:
				i = new CompareAndSwap(this,w);
				break;
			case 0x92: // MVI
				i = new Move(this,w);
				break;
			case 0x54:
				i = new And(this,w);
				break;
			case 0x15:
				i = new CompareLogicalR(this,w);
				break;
			case 0x5D:
				i = new Divide(this,w);
				break;
			case 0xC0:
				if (((w>>16)&0xF)!=0)
					throw new Exception("Unknown instruction 0x"+hex(w)+" at 0x"+hex(from));
				int r1 = (w>>20)&0xF;
				// The 32-bit immediate starts two bytes in, so a second word is read at from+2.
				i = new LoadAddressRelativeLong(this,from,r1,ras.readInt(from+2));
				break;
			case 0x4A:
				i = new AddHalfword(this,w);
				break;
			case 0x49:
				i = new CompareHalfword(this,w);
				break;
			case 0x55:
				i = new CompareLogical(this,w);
				break;
			case 0xD5:
				// Six-byte storage-to-storage forms take their second word from from+4.
				i = new CompareLogicalCharacter(this,w,ras.readInt(from+4));
				break;
			case 0x59:
				i = new Compare(this,w);
				break;
			case 0xDD: // TRT
				i = new TranslateAndTest(this,w,ras.readInt(from+4));
				break;
			case 0x1B:
				i = new SubtractR(this,w);
				break;
			case 0x05:
				i = new BranchAndLink(this,w);
				break;
			case 0x06:
				i = new BranchOnCountR(this,w);
				break;
			case 0x0A:
				i = new SupervisorCall(this,w);
				break;
			case 0xD7: // XC
				i = new XorC(this,w,ras.readInt(from+4));
				break;
			case 0xD2: // MVC
				i = new MoveC(this,w,ras.readInt(from+4));
				break;
			case 0x13:
				i = new LoadComplement(this,w);
				break;
			case 0x17:
				i = new XorR(this,w);
				break;
			case 0x19:
				i = new CompareR(this,w);
				break;
			case 0x57: // X
				i = new Xor(this,w);
				break;
			case 0x5B:
				i = new Subtract(this,w);
				break;
			case 0x42:
				i = new StoreCharacter(this,w);
				break;
			case 0x43:
				i = new InsertCharacter(this,w);
				break;
			case 0x44:
				i = new Execute(this,w);
				break;
			case 0x56:
				i = new Or(this,w);
				break;
			case 0x5E:
				i = new AddLogical(this,w);
				break;
			case 0x5F:
				i = new SubtractLogical(this,w);
				break;
			case 0x60:
				i = new StoreLong(this,w);
				break;
			case 0x68:
				i = new LoadLong(this,w);
				break;
			case 0x70:
				i = new StoreShort(this,w);
				break;
			case 0x78:
				i = new LoadShort(this,w);
				break;
			case 0x94:
				i = new AndImmediate(this,w);
				break;
			default:
				// Before anything counts as printed, opcode 0 or 1 becomes an uncounted Unknown;
				// afterwards only opcode 0 is accepted as a counted Unknown, and any other
				// unlisted opcode throws at any time.
				if (hasPrinted || (op!=0 && op!=1))
				{
					if (op==0)
					{
						i = new Unknown(this,w);
						break;
					}
					else
						throw new Exception("Unknown instruction 0x"+hex(w)+" at 0x"+hex(from));
				}
				i = new Unknown(this,w);
				countsAsPrinted=false;
				break;
			}
			if (countsAsPrinted)
				hasPrinted=true;
			// Prints the absolute address and the offset from the start, e.g. 0x00001008:
			// (0x00000008).
			System.out.println("0x"+hex(from)+": "+"(0x"+hex(from-first)+"): "+i);
			// The instruction chooses the next address, so a followed branch skips bytes and n
			// counts instructions, not bytes.
			from = i.nextAddress(from);
		}
		return (Instruction[])tree.toArray(new Instruction[0]);
	}

	static String
	hex(int x)
	{
		String s=Integer.toHexString(x);
		// Left-pads to eight digits, e.g. 0x1A gives 0000001a.
		for(int i=s.length(); i<8; i++)
			s="0"+s;
		return s;
	}
	static String
	hx(int x)
	{
		return Integer.toHexString(x);
	}
}
