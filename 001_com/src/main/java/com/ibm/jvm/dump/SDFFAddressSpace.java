package com.ibm.jvm.dump;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Address space backed by an SDFF file; all reads seek the shared RandomAccessFile, and memory
 * ranges stay unloaded until getMemRanges is called.
 */
public class SDFFAddressSpace extends DvAddressSpace {

	private SDFFMemRanges[] theMemRanges = null;
	private RandomAccessFile theRAF = null;
	/**
	 * Maintain a vector of processes in this address space
	 */
	private Vector processes = new Vector();
	/**
	 * Maintain a vector of offsets to the process structures for this
	 * address space
	 */
	private Vector process_offsets = new Vector();
	/**
	 * Address space id of this one 
	 */
	private long id;
	/**
	 * The number of processes
	 */
	private long processCount;
	/**
	 * The direct file offset to the memory mapping
	 */
	private long mmapOffset;
	/**
	 *	The length the memory mapping 
	 */
	private long mmapLength;
	/**
	 * The dump this addressing space belongs to
	 */
	private SDFFDump owningDump;

	/**
	 *	Constructor for an address space at the memory range level
	 */
	public SDFFAddressSpace(long theId, long count, long mm_offset, long mm_length, RandomAccessFile raf) {
		id = theId;
		processCount = count;
		mmapOffset = mm_offset;
		mmapLength = mm_length;
		theRAF = raf;
	}
	/**
	 * Read an array of bytes from the address space 
	 */
	public byte[] readBytes(DvAddress startAddress, long length) {
		// Returns null when getMemRanges has not loaded any ranges, when no range holds the start
		// address, or on an IOException.
		byte[] theData = null;
		long address = startAddress.getAddressAsLong();
		if (null != theMemRanges) {
			int theIndex = findAddressRangeIndex(startAddress);
			if (-1 != theIndex) {
				// found a matching memory range
				long diff = (address - theMemRanges[theIndex].addressStart().getAddressAsLong());
				try {
					// File position is the range's file offset plus the distance into the range,
					// e.g. range start 0x1000 stored at file offset 0x5000, address 0x1010 gives
					// seek 0x5010.
					long seekOffset = theMemRanges[theIndex].getOffset() + diff;
					int l = (int) length;
					// Limit the amount read to what is there to read
					long readLimit = theMemRanges[theIndex].length() - diff;
					// Reads stop at the end of the containing range, e.g. a range of length 0x100
					// read at offset 0xF0 for 0x20 bytes yields 0x10 bytes.
					if (length > readLimit) {
						l = (int) readLimit;
					}
					theData = new byte[l];
					theRAF.seek(seekOffset);
					theRAF.read(theData,0,l);
				}catch (IOException ioe) {
					theData = null;
					System.out.println("\nSDFFAddressSpace:readBytes got IOException!!!");
				}
			}
		}
		return theData;
	}

	/**
	 * Method to return the memory ranges within this address space
	 */
	public DvMemRanges[] getMemRanges() {
		int theCount = 0; // Count of memory ranges
		// Ranges are loaded once and cached; with no mmap segment (offset -1) the array stays null
		// and each call checks again.
		if (null == theMemRanges) {
			if (mmapOffset != -1) {
				theCount = SDFFMemRanges.countThem(mmapOffset, mmapLength, theRAF);
				theMemRanges = new SDFFMemRanges[theCount];
				// Now load the data for the memory ranges
				for (int i = 0; i < theCount; i++) {
					theMemRanges[i] = new SDFFMemRanges();
					theMemRanges[i].loadFromFile(mmapOffset,mmapLength,theRAF,i);
				}
			}
		}
		return theMemRanges;
	}

	/**
	 *	Create and return an address set from the 64-bit value passed in as
	 *	an argument
	 */
	public DvAddress createAddress(long theAddr) {
		SDFFAddress theAddress = new SDFFAddress();
		theAddress.setAddress(theAddr);
		return(theAddress);
	}

	/**
	 *	Method to load the address spaces from the second segment of the core
	 *	file.  This is accessed via the direct offsets (and lengths) passed in.
	 */
	public static SDFFAddressSpace[] loadFromFile(long prthOffset, long prthLength, long mm_offset, long mm_length,
												  RandomAccessFile theRAF) {
		// Layout after the prth standard header is an 8-byte count, then per address space an
		// 8-byte length, an 8-byte eyecatcher, an 8-byte id and an 8-byte process count.
		SDFFAddressSpace [] theAddrSpaces = null;				// Assume there are none
		int theCount = 0;
		boolean errorsSeen = false;
		byte[] asEyecatcher = new byte[8];
		byte[] processEyecatcher = new byte[8];
		byte[] dummyArea = new byte[256];
		long processId = 0;						 	// PID of process
		long fileOffset = prthOffset + SdffStd.getSize();
		SDFFAddressSpace theAS = null;

		try {
			theRAF.seek(fileOffset);				// Skip root standard header
			long asCount = theRAF.readLong();		// Number of address spaces
			fileOffset = theRAF.getFilePointer();	// Start of the first address space
			DvUtils.trace("Count of address spaces is: "+asCount,0,false); 
			// Slots for address spaces that are not loaded stay null, so callers may see a partly
			// filled array.
			theAddrSpaces = new SDFFAddressSpace[(int) asCount];

			// Read in the address spaces
			for (int j = 0; j < asCount; j++) {
				theRAF.seek(fileOffset);
				// Read the length of the address space
				long longer= 0;
				longer = theRAF.readLong();
				DvUtils.trace("Length of address space (index "+j+") is: "+longer,0,false); 
				DvUtils.trace("Checking ADDRSPC eyecatcher @ offset "+theRAF.getFilePointer(),0,false);
				theRAF.readFully(asEyecatcher);
				if (true == (new String(asEyecatcher).equals(SdffConstants.SEGMENT_Eye_SdffAs))) {
					DvUtils.trace("ADDRSPC eyecatcher appears valid",0,false);
				} else {
					DvUtils.errorMsg("ADDRSPC eyecatcher invalid\nFurther failures expected",0);
					errorsSeen = true;
				}

				// errorsSeen is never reset before the next eyecatcher check, so after one failure
				// every later address space is left null.
				if (false == errorsSeen) {
					// Read the unique identifier for the address space
					long asId = theRAF.readLong();
					DvUtils.trace("ADDRSPC id is: "+asId,0,false); 

					// Number of processes this address space
					long processCount = theRAF.readLong();

					// Peek ahead to decide if we have at least one PROCESS or
					// at least a CPU activity section
					long seekLocation = theRAF.getFilePointer();
					theRAF.readLong();
					if (theRAF.readByte() != 'P') {
						// Rewind so the block is consumed from its start; 4 + 60 bytes matches the
						// 64 skipped on retry below.
						theRAF.seek(seekLocation);
						int curProcess = theRAF.readInt();
						DvUtils.trace("There appear to be "+processCount+
										   " processes and current process index is "+curProcess,0,false); 
						byte[] c_a_dummy = new byte[60];
						theRAF.read(c_a_dummy);
					} else {
						DvUtils.trace("There appear to be "+processCount+
										   " processes ",0,false); 
						theRAF.seek(seekLocation);
					}

					// With the addressSpace we pass the offsets to the memory maps
					theAS= new SDFFAddressSpace(asId, processCount, mm_offset, mm_length, theRAF); 
					theAddrSpaces[j] = theAS;

					// Record the file location of the process equivalent of
					// this address space
					long processOffset = theRAF.getFilePointer();
		
					// Now go and load up all the process details
					errorsSeen = loadProcesses(processOffset, theRAF, processCount, theAddrSpaces, j);

					// On failure retry past the extra fields that may precede
					// the processes
					if (true == errorsSeen) {
						// If the peek guessed wrong, retry 64 bytes further on, the size of that
						// optional block.
						processOffset = processOffset + 64;	// Ignore the extra stuff
						errorsSeen = loadProcesses(processOffset, theRAF, processCount, theAddrSpaces,j);
						if (true ==  errorsSeen) {
							DvUtils.errorMsg("PROCESSS eyecatcher invalid\nFurther failures expected",0);
						}
					}
					fileOffset = fileOffset + longer;
				}
			}
		}catch (IOException ioe) {
			System.out.println("\nIOException caught in SDFFAddressSpace:loadFromFile");
		}

		return(theAddrSpaces);

	}

	/**
	 *  Method to count how many address spaces there are within the
	 *  second segment of the archive
	 */
	public static int countThem(long prthOffset, RandomAccessFile theRAF) {
		byte[] asEyecatcher = new byte[8];
		int theCount = 0;								
		long seek_ahead = prthOffset + SdffStd.getSize();	   	// Length of prtheader

		try {
			theRAF.seek(seek_ahead);
			// Read the first 8 bytes to get the address space count
			theCount = (int) theRAF.readLong();	
			// Read the next 8 bytes to get the length to skip
			// over it
			theRAF.readLong();
			// Now hopefully we have at least one address space
			theRAF.readFully(asEyecatcher);
			if (true != (new String(asEyecatcher).equals(SdffConstants.SEGMENT_Eye_SdffAs))) {
				DvUtils.errorMsg("ADDRSPC eyecatcher invalid", 0);
				theCount = 0;
			}
		}catch (IOException ioe) {
			System.out.println("\nIOException caught in SDFFAddressSpace:countThem");
			theCount = 0;
		}
		return(theCount);
	}
	
	/**
	 * The implementation of the method to get the processes
	 */
	public DvProcess[] getProcesses() {

		// Check we have processes
		DvProcess[] selected_processes = null;
		if (processes.size() != 0) {
			selected_processes = new DvProcess[processes.size()];
			for (int i = 0; i < processes.size(); i++) {
				selected_processes[i] = (DvProcess) processes.elementAt(i);
			}
			return (selected_processes);
		}
		return (selected_processes);
	}
	
	/**
	 * Return the unique identifier assigned to this address space.
	 * For SDFF dumps it is converted from a long value to a String
	 */
	public String id() {
		String rc;			// Long as a string
		rc = Long.toString(id);
		return(rc);
	}

	/**
	 * Attempt to read a single byte from the requested address
	 */
	public byte readByte(DvAddress theAddr) 
		throws DvAddressException{
		byte[] theData;
		theData = readBytes(theAddr, 1);
		// readBytes returns null both for an unmapped address and after an IOException.
		if (null == theData) {
			throw new DvAddressException("No range containing this address");
		}
		return(theData[0]);
	}
	/**
	 * Attempt to read a single int from the requested address
	 */
	public int readInt(DvAddress theAddr)
			throws DvAddressException {
		int rc = 0;
		int mask = 0xff;
		byte tempByte;

		int theIndex;
		long address, diff, seekOffset;
		try {
			address = theAddr.getAddressAsLong();
			theIndex = findAddressRangeIndex(theAddr);
			if (-1 != theIndex) {
				// found a matching memory range
				diff = (address - theMemRanges[theIndex].addressStart().getAddressAsLong());
				seekOffset = theMemRanges[theIndex].getOffset() + diff;
				theRAF.seek(seekOffset);
				DvDump pickedDump = DvConsole.getCurrentDump();
				// Byte order comes from the console's current dump, not from this address space.
				if (false == DvUtils.isBigEndian(pickedDump.getArchitecture())) {
					int i = 0;
					int j;
					while (i < 32) {
						tempByte = theRAF.readByte();
						// The 0xff mask stops sign extension; without it a byte 0x80 would become
						// 0xFFFFFF80 and set every upper bit.
						j = tempByte & mask;
						j = j << i;
						// Little-endian assembly, e.g. bytes 78 56 34 12 give 0x12345678.
						rc = rc | j;

						i += 8;
					}
				}
				else {
					// RandomAccessFile.readInt is always big-endian.
					rc = theRAF.readInt();
				}
			} else {
				throw(new DvAddressException("No range containing this address"));
			}
		} catch (IOException ioe) {
			throw(new DvAddressException("IOException behind this"));
		}
		return(rc);
	}

	/**
	 * Attempt to read a single short from the requested address
	 */
	public short readShort(DvAddress theAddr)
			throws DvAddressException {
		short rc = 0;
		int mask = 0xff;
		byte tempByte;

		int theIndex;
		long address, diff, seekOffset;
		try {
			address = theAddr.getAddressAsLong();
			theIndex = findAddressRangeIndex(theAddr);
			if (-1 != theIndex) {
				// found a matching memory range
				diff = (address - theMemRanges[theIndex].addressStart().getAddressAsLong());
				seekOffset = theMemRanges[theIndex].getOffset() + diff;
				theRAF.seek(seekOffset);
				DvDump pickedDump = DvConsole.getCurrentDump();
				if (false == DvUtils.isBigEndian(pickedDump.getArchitecture())) {
					int i = 0;
					int j;
					while (i < 16) {
						tempByte = theRAF.readByte();
						j = tempByte & mask;
						j = j << i;
						// The cast keeps the result 16 bits, e.g. bytes 34 12 give 0x1234.
						rc = (short) (rc | j);
						i += 8;
					}
				}
				else {
					rc = theRAF.readShort();
				}
			} else {
				throw(new DvAddressException("No range containing this address"));
			}
		} catch (IOException ioe) {
			throw(new DvAddressException("IOException behind this"));
		}
		return(rc);
	}

	public DvAddress readPointer(DvAddress address) {
		long rcLong;
		// Returns null when the address cannot be read; the exception is swallowed.
		DvAddress rcAddress = null;
		DvDump theDump = DvConsole.getCurrentDump();

		try {
			if (true == DvUtils.is64BitSystem(theDump.getArchitecture())) {
				rcLong = readLong(address);
			} else {
				// Masking keeps a 32-bit pointer unsigned, e.g. 0x80000000 stays 0x80000000L
				// instead of 0xFFFFFFFF80000000.
				rcLong = (((long) readInt(address))) &0xFFFFFFFFL;
			}
			rcAddress = createAddress(rcLong);
		} catch (DvAddressException dve) {
		} 
		return(rcAddress);
	}
	/**
	 * Attempt to read a single long from the requested address
	 */
	public long readLong(DvAddress theAddr)
			throws DvAddressException {
		long rc = 0;
		long j;
		int mask = 0xff;
		byte tempByte;

		int theIndex;
		long address, diff, seekOffset;
		try {
			address = theAddr.getAddressAsLong();

			theIndex = findAddressRangeIndex(theAddr);
			if (-1 != theIndex) {
				// found a matching memory range
				diff = (address - theMemRanges[theIndex].addressStart().getAddressAsLong());
				seekOffset = theMemRanges[theIndex].getOffset() + diff;
				theRAF.seek(seekOffset);
				DvDump pickedDump = DvConsole.getCurrentDump();
				if (false == DvUtils.isBigEndian(pickedDump.getArchitecture())) {
					int i = 0;
					while (i < 64) {
						tempByte = theRAF.readByte();
						// j is a long, so the shifts up to 56 keep all eight bytes, e.g. bytes 01
						// 00 00 00 00 00 00 00 give 1.
						j = tempByte & mask;
						j = j << i;
						rc = rc | j;
						i += 8;
					}
				}
				else {
					rc = theRAF.readLong();
				}
			} else {
				throw(new DvAddressException("Address not found in an address range"));
			}
		} catch (IOException ioe) {
			throw(new DvAddressException("IOException behind this"));
		}
		return(rc);
	}
	/**
	 * Get the current process for this dump
	 */
	public DvProcess getCurrentProcess() {
		// The console index is used as is; an index past the process list throws
		// ArrayIndexOutOfBoundsException.
		int curPid = DvConsole.getCurrentProcessIndex();
		return ((DvProcess) processes.get(curPid));
	}
	/**
	 * Returns the first range with start <= address < start + length, or -1 when none matches or
	 * ranges are not loaded.
	 */
	private int findAddressRangeIndex(DvAddress theAddr) {
		long addrStart = 0;			// start of range
		int theIndex = -1;				//	return index value
		long address = 0;

		address = theAddr.getAddressAsLong();

		// Check we have ranges
		if (null != theMemRanges) {
			for (int i = 0; i < theMemRanges.length && theIndex == -1; i++) {
				addrStart = theMemRanges[i].addressStart().getAddressAsLong();
				if ((address >= addrStart) 
						&& (address < (addrStart + theMemRanges[i].length()))) {
					theIndex = i;
				}
			}
		}
		return(theIndex);
	}
	/**
	 * private method to load up all the processes
	 */
	private static boolean loadProcesses(long processOffset,
										 RandomAccessFile theRAF,
										 long processCount,
										 SDFFAddressSpace[] theAddrSpaces,
										 int j) {
		// Returns true on a bad eyecatcher or IOException so the caller can retry from another
		// offset.
		boolean errorsSeen = false;
		long seekPid = 0;					// pid as a long
		long theProcessOffset = processOffset;
		long seekLength = 0;				// long value of length to skip
		byte[] processEyecatcher = new byte[8];
		byte[] processName = new byte [8];
		byte[] command = new byte [256];
		SDFFProcess theProcess = null;

		try {
			// Clearing first keeps a retry from adding the same processes twice.
			theAddrSpaces[j].processes.clear();
			for (int i = 0; i < processCount; i++) {
				theRAF.seek(theProcessOffset);
				DvUtils.trace("Checking PROCESS with index "+i,0,false); 
				seekLength = theRAF.readLong();
				DvUtils.trace("Process length is "+seekLength,0,false); 

				// Confirm that we have the PROCESSS eyecatcher next
				DvUtils.trace("Checking PROCESS eyecatcher @ offset "+theRAF.getFilePointer(),0,false);
				theRAF.readFully(processEyecatcher);
				if (true == (new String(processEyecatcher).equals(SdffConstants.SEGMENT_Eye_SdffProc))) {
					DvUtils.trace("PROCESS eyecatcher is valid",0,false);
				} else {
					errorsSeen = true;
					// Forces the loop to end at the first bad eyecatcher.
					i = (int) processCount;
				}
			
				if (false == errorsSeen) {
					// Read the process ID.
					seekPid = theRAF.readLong();
					long ppid = theRAF.readLong();
					long real_uid = theRAF.readLong();
					long eff_uid = theRAF.readLong();
					theRAF.readFully(processName);
					String pName = new String(processName);
					theRAF.readFully(command);
					long timeStamp = theRAF.readLong();
					// The offset passed is the start of this record, at its length field.
					theProcess = new SDFFProcess(seekPid,ppid, real_uid, eff_uid, pName, new String(command), theProcessOffset, seekLength,theRAF, theAddrSpaces[j]);
					theAddrSpaces[j].processes.add(theProcess);
		
					// Calculate the offset of the next process
					theProcessOffset = theProcessOffset + seekLength;
				}
			}
		} catch (IOException ioe) {
			errorsSeen = true;
			System.err.println("\nIOException caught in SDFFAddressSpace:loadProcesses");
		}
		return (errorsSeen);
	}
	/**
	 *	Method to write out the addressSpace in SDFF format.
	 */
	void printSdff(Sdff sdff, MemoryMap map) throws IOException {
		long startOfAddrSpace = sdff.getFilePointer();		// ASPACES start
        // Placeholder length, patched by printLength once the whole address space is written.
        sdff.writeLong(0);								// header.len
        // The trailing space pads the eyecatcher to the 8 bytes the loader reads.
        sdff.writeBytes("ADDRSPC ");
        sdff.writeLong(id);
        sdff.writeLong(processes.size());
		// Write out the processes;
		Enumeration elements = processes.elements();
        while (elements.hasMoreElements()) {
            SDFFProcess process = (SDFFProcess) elements.nextElement();
            process.printSdff(sdff, map);
         }
        // -1 marks the end of the process list.
        sdff.writeLong((long) -1);			// last entry

		// Sort out the length
		sdff.printLength(startOfAddrSpace);
	}

	/**
	 *	Method to return the size of a pointer on this dump in bytes.
	 */
	public int pointerSize() {
		DvDump theDump = DvConsole.getCurrentDump();
		// Falls back to 4 bytes when there is no current dump.
		if ((theDump != null) && (DvUtils.is64BitSystem(theDump.getArchitecture()))){
			return 8;
		}
		else {
			return 4;
		}
	}
}
