package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;

import java.io.IOException;
import java.util.Vector;

/**
 * Static helpers for the command console that format, search and compare addresses in the dump
 * returned by DumpConsole.getTheDump(). Addresses are treated as unsigned 64-bit values held in
 * longs.
 */
public class DumpUtils {
	private static final String	s16Zeros = "0000000000000000";
	private static final String s16blanks = "                ";
	private static final String s32blanks = "                                ";
	
	/**
	 * Lookup table with two characters per byte value, read at offset byte*2, so it must hold
	 * exactly 512 characters.
	 */
	public  static 		  		 String	 byteToHex = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
	/**
	 * Lookup table with one character per byte value, read at offset byte, so it needs 256
	 * entries.
	 */
	public  static 		  		 String	 byteToAscii = "................................ !\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~.................................................................................................................................";
	public  static 		  		 String	 byteToEbcdic = "..........................................................................\ufffd.<(+|&.........!$*);\ufffd-/.........,%_>?..........:#@\'=\".abcdefghi.......jklmnopqr........stuvwxyz...............`.......ABCDEFGHI.......JKLMNOPQR........STUVWXYZ......0123456789......";
	public	static final int		 ADDRESSES_EQUAL = 0;
	public	static final int		 ADDRESS_GT = 1;
	/**
	 * Results of addressCompare, matched with == by callers.
	 */
	public  static final int		 ADDRESS_LT = -1;

	/**
	 * Number of hex digits in a padded address. Zero means not yet known; it is set from the first
	 * dump seen and never reset.
	 */
	private static int				 ptrSize = 0;
	
	/* Returns a Vector containing formatted memory, with each entry being a line
	 * bytes = array of bytes to be formatted, in the appropriate endian order
	 * ptr = the base address for this memory block
	 * bytesPerLine = the number of bytes to include on each line
	 * ASCII = true means to format using ASCII, otherwise EBCDIC */
	public static Vector formatMemory(byte[] bytes, long ptr, int bytesPerLine, boolean ASCII)
	{
		long		currentAddress = ptr;
		
		if(0 == ptrSize)
			initPtrSize();

		// The text column starts with "| " (two characters), which the final padding subtracts
		// out.
		String charRepresentation = "| ";
		Vector formattedDump = new Vector();

		// System type 3 dumps carry ASID information for each memory range
		if(DumpConsole.getTheDump().getSystemType() == 3) {
			Dump theDump = DumpConsole.getTheDump();
			/* Find which range this address falls into 
			 **/
			int asidIndex = theDump.findWhichMemoryRange(ptr);
			/* Get the ASID, if we're not given an index of -1 
			 **/
			if(-1 == asidIndex){
				// -1 means the address lies in none of the dump's memory ranges.
				formattedDump.add("\n  Asid: ???");
			} else {
				MemoryRange[] mRanges = theDump.getMemoryRanges();
				formattedDump.add("\n  Asid: 0x"
						+ Integer.toHexString(mRanges[asidIndex].getAsid()));
			}
		}

		// A negative address already gives 16 digits, so only positive ones get padded. For
		// example, 0x1000 with ptrSize 8 becomes "00001000".
		String byteText1 = Long.toHexString(currentAddress);
		
		if(byteText1.length() < ptrSize )
			byteText1 = s16Zeros.substring(0, ptrSize - byteText1.length()) + byteText1;

		// Only the first line carries a leading newline; later lines start directly with the
		// address.
		StringBuffer hexRepresentation = 
			new StringBuffer("\n" + byteText1 + ": ");
		int	lastNumberCounted = 0;
		int lineCount = 0;
		
		int byte1 = 0;
		// Counts 1..bytesPerLine within the current line and is reset to 0 at the end of a line,
		// then incremented.
		int numCount = 1;
		
		for(int count=0;count<bytes.length;count++)
		{
			lastNumberCounted = 1;
			
			// Data for the numeric representation
			byte1 = bytes[count]; 
	
			// need + 256 because bytes converted from negative
			if(byte1 < 0)
			{
				// Maps the signed byte into 0..255 so it can index the tables, e.g. -1 becomes
				// 255.
				byte1 += 256;
			}
	
			//add the byte text
			hexRepresentation.append(byteToHex.substring(byte1*2,(byte1*2)+2));
	
			// add the text representation of the numbers
			if(ASCII)
				charRepresentation += 
					byteToAscii.substring(byte1,byte1+1);
			else
				charRepresentation += 
					byteToEbcdic.substring(byte1,byte1+1);
	
			// add a space after each 4 bytes
			if(0 == numCount % 4)
				hexRepresentation.append( " " );
	
			if(bytesPerLine == numCount)
			{
				// A full line was just emitted; the flag returns to 1 only if more bytes follow.
				lastNumberCounted = 0;
				hexRepresentation.append(charRepresentation);
				charRepresentation = "| ";
				numCount = 0;
				formattedDump.add(hexRepresentation.toString()+" |");
				lineCount++;
	
				currentAddress += bytesPerLine;
				byteText1 = Long.toHexString(currentAddress);
				if(byteText1.length() < ptrSize)
				{
					byteText1 = s16Zeros.substring(0, ptrSize-byteText1.length()) 
						+ byteText1;
				}
		
				// start a new string buffer..
				hexRepresentation.setLength(0);
				hexRepresentation.append(byteText1 + ": ");
			}
			numCount++;
		}
		
		// Emits a trailing partial line. Empty input produces no address line at all.
		if(lastNumberCounted == 1)
		{
			// pad the incomplete line, then add the text representation
			hexRepresentation.append(s32blanks.substring(
					(charRepresentation.length() - 2) * 2 - 1) + charRepresentation);
			
			formattedDump.add(hexRepresentation.toString());
		}
	
		return formattedDump;
	}
	
	/** Swap endianness of a short. 
	 **/
	public static final short convertEndian(short n)
	{
		// The int promotion sign-extends n, so the mask keeps only the high byte: 0x1234 gives
		// 0x3412, and 0x80FF gives 0xFF80.
		return (short)((n << 8) | ((n >>> 8) & 0xFF));
	}

	/** Swap endianness of an int. 
	 **/
	public static final int convertEndian(int i)
	{
		// The shifted terms are masked, so sign extension from >> cannot leak: 0x12345678 gives
		// 0x78563412.
		return (i >>> 24) | (i << 24) | ((i << 8) & 0x00FF0000) | ((i >> 8) & 0x0000FF00);
	}

	/** Swap endianness of a long. 
	 **/
	public static final long convertEndian(long l)
	{
		long l1 = l & 0xffffffff00000000L;
		long l2 = l & 0x00000000ffffffffL;
		int i1 = (int)(l1 >>> 32);
		int i2 = (int)l2;
		// Masking after the int-to-long cast removes sign extension, so the two halves occupy
		// disjoint bits and adding them acts as OR. For example, 0x0102030405060708 gives
		// 0x0807060504030201.
		long l3 = ((long)convertEndian(i1)) & 0x00000000ffffffffL;
		long l4 = ((long)convertEndian(i2) << 32) & 0xffffffff00000000L;
		return l3 + l4;
	}

	
	/* Takes an optionally '0x'-prepended hex address, and parses it
	 * into a long. */
	public static final long parseLongHex(String addr) throws NumberFormatException
	{
		long result = 0;
		int topDigit = 0;
		
		// Simple problems first!
		if(null == addr)
			return result;
		
		// We may have a '0x' at the beginning
		addr = stripOff0x(addr);
		
		/* Long.parseLong cannot parse 16 character hex values with the top bit set,
		 * so those are handled separately. */
		try{
			// First, see if we can do it the easy way.
			result = Long.parseLong(addr, 16);
		}
		catch(NumberFormatException nfe){
			// Only exactly 16 characters can be a negative value
			if(addr.length() < 16)
				throw nfe;
			
			if(addr.length() > 16)
				throw nfe;

			// Take the high digit
			String topDigitS = addr.substring(0, 1);
			// Throws a new NumberFormatException if the first character is not a hex digit.
			topDigit = Integer.parseInt(topDigitS, 16);
			
			// Don't continue at this point unless we're dealing with a negative value
			if(topDigit <= 7)
				throw nfe;
			
			/* We must be dealing with a negative number.
			 * Subtract 8 from the first digit, as we'll have to set the sign bit. */
			topDigit = topDigit - 8;
			
			// Re-assemble the string without the sign bit.
			topDigitS = Integer.toString(topDigit, 16);
			String addressWORemainderSigned = topDigitS; // reminder - 1 char!
			addressWORemainderSigned += addr.substring(1);
			
			/* Now we can parse as a positive, the remainder */
			long result_ = Long.parseLong(addressWORemainderSigned, 16);
			
			/* Now set the sign bit, as we've stripped it off */
			result_ = result_ | Long.MIN_VALUE;
			
			result = result_;
		}
			
		
		return result;
	}

	/** Search through a dump's memory ranges for addresses, aligned
	 *  at multiples of searchJump, at which the supplied byte array is found.
	 *  
	 * @param dump The Dump object to search through
	 * @param pattern The byte array to match
	 * @param beggining Start address for the search
	 * @param end End address for the search - the search will stop
	 * 				work after this address is exceeded.
	 * @param searchJump the alignment of the addresses at which matches are looked for
	 * 
	 * @param maxMatchesToFind The search will break out after this many matches are found
	 * 
	 * @param ASCII True means ASCII encoding
	 * @return Vector of Longs, one for each discovered address,
	 * 		if no matches are found, an empty Vector will be returned.
	 */
	public static Vector findInMemory(Dump dump, byte [] pattern, long beggining, 
			long end, int searchJump, int maxMatchesToFind, boolean ASCII)
	{
		long		bytesRead = 0;
		Vector		memMatchesVector = new Vector();

		// We'll be using these as effective beginning and end addresses, which
		// might be different if we adjust to search along searchJump boundaries.
		long		effectiveBeggining = beggining;
		long		effectiveEnd = end;
		
		// Memory is read in chunks; consecutive chunks overlap so that matches
		// straddling a chunk boundary are not missed.
		int			bytesPerRead = 16384;
		// Advancing by 16000 while reading 16384 overlaps chunks by 384 bytes, so a pattern of up
		// to 385 bytes that starts before offset 16000 fits in one chunk. Offsets stay aligned
		// across chunks only when searchJump divides 16000.
		int			bytesPerIteration = 16000;
		
		// Round the bounds up to the next multiple of searchJump
		if(0 != (effectiveBeggining % searchJump))
		{
			long canon_beggining = ((effectiveBeggining + (searchJump -  effectiveBeggining % searchJump)));
			effectiveBeggining = canon_beggining - (canon_beggining % searchJump);
		}
		if(0 != (effectiveEnd % searchJump))
		{
			long canon_end = ((effectiveEnd + (searchJump -  effectiveEnd % searchJump)));
			effectiveEnd = canon_end - (canon_end % searchJump);
			// in case it wraps
			if(effectiveEnd <= searchJump) effectiveEnd = -effectiveEnd;
		}

		// Nothing is searched unless the rounded beginning is below the rounded end, taken as
		// unsigned.
		if(ADDRESS_LT == addressCompare(effectiveBeggining, effectiveEnd))
		{
			MemoryRange	memRanges[]= dump.getMemoryRanges();
			for(int count=0 ; count < memRanges.length && memMatchesVector.size() < maxMatchesToFind ; count++)
			{
				long currRangeBottomAddr = memRanges[count].getVaddr();
				long currRangeMaxAddr = currRangeBottomAddr + memRanges[count].getSize();
	
				if(0 != (currRangeBottomAddr % searchJump))
				{
					currRangeBottomAddr += (searchJump - (currRangeBottomAddr % searchJump));
				}
	
				if(0 != (currRangeMaxAddr % searchJump))
				{
					currRangeMaxAddr += (searchJump - (currRangeMaxAddr % searchJump));
				}
	
				// only search ranges which overlap the requested bounds
				if(		(ADDRESS_GT == addressCompare(end, beggining))
						&&	(ADDRESS_LT == addressCompare(beggining, currRangeMaxAddr))
						&& (ADDRESS_LT == addressCompare(currRangeBottomAddr, end))
						&&	(0 != memRanges[count].getSize())
				)
				{				
					boolean theFind =  false;
					
					long currentBottomRead = currRangeBottomAddr;
					
					// Don't start before the requested beginning
					if(ADDRESS_LT == addressCompare(currentBottomRead, beggining))
					{
						currentBottomRead = effectiveBeggining;
					}
					while(!theFind)
					{
						long oldBottomRead = currentBottomRead;
						int searchLimit = bytesPerIteration;
						// A null or short read ends this range after the data already returned is
						// checked.
						byte memData[] = dump.getMemoryBytes(currentBottomRead, bytesPerRead);
						int memDataLength = 0;
						if(null != memData)
						{
							bytesRead += memData.length;
							memDataLength = memData.length;
							if(bytesPerRead == memData.length)
							{
								currentBottomRead += bytesPerIteration;
								// stop once past the end of the range or of the search
								if(ADDRESS_LT == addressCompare(currRangeMaxAddr, currentBottomRead)
										|| ADDRESS_LT == addressCompare(end, currentBottomRead))
								{
									theFind = true;
								}
							}
							else
							{
								// short read - this is the last chunk
								theFind = true;
								searchLimit = memDataLength;
							}
						}
						else
						{
							theFind = true;
						}
	
						// only check for matches if we have enough data to work with.
						if(memDataLength > 0 && memDataLength >= pattern.length)
						{
							for(int count2 = 0;count2 < searchLimit;count2 += searchJump)
							{
								// m - all the bytes match what we are searching for
								boolean m = true;
								int numBytesMatchFound = 0;
	
								// Stops at the end of the chunk, so a pattern cut off there is
								// left with fewer matched bytes.
								for(int count4 = 0 ; count4 < pattern.length && m && count4 + count2 < memDataLength ; count4++)
								{
									if(pattern[count4] != memData[count4 + count2]) 
									{
										m = false;
									}
									else
									{
										numBytesMatchFound++;
									}
								}
	
								// A partial match at the chunk end is rejected; with the overlap,
								// a later chunk can still contain the full pattern.
								if(m == true && numBytesMatchFound != pattern.length) m = false;
	
								if(m == true)
								{
									// The match is accepted only if its start is at or before end.
									// The first match past end stops this range.
									if(ADDRESS_GT != addressCompare(oldBottomRead + count2, end))
									{
										memMatchesVector.add(new Long(oldBottomRead + count2));
	
										if(maxMatchesToFind == memMatchesVector.size())
										{
											// Forces the offset loop to exit once the match limit
											// is reached.
											count2 = searchLimit;
											theFind = true;
										}
									}
									else
									{
										// past the end of the search
										theFind = true;
									}
								}
							}
						}
					}
				}
			}
		}

		return memMatchesVector;
	}

	public static int addressCompare(long addr1, long addr2)
	{
		int result = ADDRESSES_EQUAL;
		 
		// Compares as unsigned, so -1 (all bits set) ranks above every non-negative value:
		// addressCompare(-1, 1) is ADDRESS_GT.
		if(addr1 == addr2) return ADDRESSES_EQUAL;
		
		// Addresses are compared as unsigned values.
		// If both have the same sign, compare them directly
		if((addr1 >= 0 && addr2 >= 0) || (addr1 < 0 && addr2 < 0))
		{
			if(addr1 > addr2) result = ADDRESS_GT;
			else result = ADDRESS_LT;
		}
		// a negative value is a higher unsigned address
		else if(addr2 >= 0 && addr1 < 0)
		{
			result = ADDRESS_GT;
		}
		else if(addr1 >= 0 && addr2 < 0)
		{
			result = ADDRESS_LT;
		}
		
		return result;
	}
	
	/* Skip the first character of the parameter, parse the rest as an address
	 * and return the pointer stored there as a hex string, or null. */
	public static String chainViaPtr(String newParameter, boolean createCommandVarieties)
	{
		String		 result = null;
		// Expects at least one leading character to skip; an empty string throws.
		String		 addressStripped = stripOff0x(newParameter.substring(1));
		long		 addr = parseLongHex(addressStripped);
		
		// An address of 0 is never dereferenced and yields null, as does a failed read.
		if(0 != addr){
			Dump theDump = DumpConsole.getTheDump();
			long ptr = 0;
			
			try{
				ptr = theDump.readPtr(addr);
				result = Long.toHexString(ptr);
			}
			catch(IOException ioe){
				// Oops! Trouble reading address
			}
		}
		
		return result;
	}


	/** Strip off "0x" if need be
	 * @param withOut0x_1		A String, with or without "0x" at the start of it.
	 * @return					The stripped String, in upper case
	 */
	public static String stripOff0x(String withOut0x_1)
	{
		// Upper-casing first lets one check cover both "0x" and "0X". A null argument throws
		// NullPointerException.
		withOut0x_1 = withOut0x_1.toUpperCase();
		
		if(withOut0x_1.startsWith("0X"))
		{
			withOut0x_1 = withOut0x_1.substring(2);
		}
		
		return withOut0x_1;
	}
	
	public static String	padToPtrSize(String addr2Pad)
	{
		String paddedString = addr2Pad;
			
		if(0 == ptrSize)
			initPtrSize();
	
		// Strings already at or over ptrSize are returned unchanged. For example, "1000" becomes
		// "00001000" with ptrSize 8.
		if(addr2Pad.length() < ptrSize)
		{	
			paddedString = s16Zeros.substring(0, ptrSize - addr2Pad.length()) 
				+ paddedString;
		}

		return paddedString;
	}

	/* Add spaces to a string to make it appropriate length for display. */
	public static String padWithSpaces(String bytes, int desiredperLine){
		String paddedString = bytes;
		// Capped at 16 because s16blanks holds only 16 spaces. The padding goes on the left, so
		// "1A" with width 4 gives "  1A".
		if(desiredperLine > 16) desiredperLine = 16;
		int len = bytes.length();
		
		if(len < desiredperLine)
			paddedString = s16blanks.substring(0, 
					desiredperLine - len) + bytes;

		return paddedString;
	}
	
	/* Determine how many hex digits a pointer has in this dump. */
	private static void initPtrSize(){		
		Dump theDump = DumpConsole.getTheDump();

		// 8 hex digits for 32-bit dumps and 16 for 64-bit ones.
		if(theDump.is32bit())
			ptrSize = 8;
		else
			ptrSize = 16;
	}	

	
}
