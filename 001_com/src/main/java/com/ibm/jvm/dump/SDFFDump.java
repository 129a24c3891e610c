/*
 * Recognises an SDFF dump file, finds its segments and serves its address spaces. The open file
 * and the segment offsets live in static fields shared by every instance. isSupportedSource opens
 * the named file and checks its head segment. It reads the system words at byte 32, then walks the
 * segment headers by their lengths to record where the first prth, mmap and mem segments start.
 * getAddressSpaces later builds address spaces from those static offsets, so it relies on a
 * successful isSupportedSource call first. printSdff writes the head segment back out from the
 * same static fields.
 */
package com.ibm.jvm.dump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Models a dump in SDFF format.
 */
public class SDFFDump extends DvDump {
	protected static RandomAccessFile theRAF = null;
	/**
	 * Each offset and length pair stays -1 until the segment scan finds that segment, and reset
	 * puts it back to -1.
	 */
	protected static long prthOffset = -1;
	protected static long prthLength = -1;
	protected static long mmapOffset = -1;
	protected static long mmapLength = -1;
	protected static long memOffset = -1;
	protected static long memLength = -1;
	protected static long sizeOfFile = -1;
	protected static String nameOfFile;
	protected Vector as_offsets = new Vector();
	protected SDFFAddressSpace[] theASArray = null;
	
		/**
		 * This class reads system, architecture, subsystem and processor from the file but never
		 * assigns the other three fields, so they keep -1 here.
		 */
		protected static int system = -1;
		protected static int architecture = -1;
		protected static int subsystem = -1;
		protected static int processor = -1;
		protected static int processorSubtype = -1;
		protected static int numProcessors = -1;
		protected static int currentProcessor= -1;

	/**
	 * Method to return the list of address spaces
	 */
	public DvAddressSpace[] getAddressSpaces() {
		int theCount = 0; // Count of address spaces
		// The array is built once and cached; later calls return it without touching the file.
		if (null == theASArray) {
			if (prthOffset == -1) {
				return(null);
			}
			// Now go and load up the address spaces
			theCount = SDFFAddressSpace.countThem(prthOffset, theRAF);
			if (0 == theCount) {
				return(null);
			}
			theASArray = new SDFFAddressSpace[theCount];
			// Now load the data for the address spaces
			int i;
			// Each loadFromFile call reads the address space count from the file itself and
			// returns a complete array, which replaces theASArray.
			for (i = 0; i < theCount; i++) {
				theASArray = SDFFAddressSpace.loadFromFile(prthOffset, prthLength, mmapOffset, mmapLength, theRAF);
			}
		}
		return (theASArray);
	}
	public int getArchitecture() {
		return architecture;
	}
			/**
			 * Word length adds 1 for 4 bytes, 2 for 8 bytes and 0 otherwise; LittleEnd adds 8 and
			 * any other type adds 4. An 8-byte little-endian word gives 2+8=10, and a 4-byte other
			 * type gives 1+4=5.
			 */
			public void setArchitecture(WordLength a,WordType b) {
				int sum=0;
				architecture=0;
				if (a.size==4) sum=1;
				else if (a.size==8) sum=2;
				architecture=architecture+sum;
				sum=0;
				if (b instanceof  LittleEnd) sum=8;
				else sum=4;
				architecture=architecture+sum;
			}

	public int getSystemType(){
		return(system);
	}
	public int getSubSystemType(){
		return(subsystem);
	}
	public int getProcessor(){
				// Returns -1 whatever processor value was read from the file.
				return(-1);
	}
	public static Boolean isSupportedSource(String theName){
		DvUtils.trace("Entry to SDFFDump:isSupportedSource("+theName+")",0,false);
		File f = null;

		Boolean rc = new Boolean(false);
		long systemInfoOffset = 0;
		SdffStd firstSegment = null;
		// The open dump still reads the earlier file, which is closed only once this one is
		// recognised.
		RandomAccessFile earlier = theRAF;
	
		try {
			f = new File(theName);
			// The new file replaces theRAF before any check, so every rejection path calls
			// restoreRAF to close it and reinstate the earlier one.
			theRAF = new RandomAccessFile(f, "r");
			
			byte[] i_am = new byte[32];
			theRAF.read(i_am,0,32);
			firstSegment = new SdffStd(i_am);
			if (!new String(firstSegment.sectionEye).equals (SdffConstants.SEGMENT_Eye_SdffHead)) {
				restoreRAF(earlier);
				DvUtils.trace("Exit from SDFFDump:isSupportedSource(false)",0,false);
				return(rc);
			}
			// The system words start right after the 32-byte standard header read above.
			systemInfoOffset = 32;
			theRAF.seek(systemInfoOffset);
			system = theRAF.readInt();	
			architecture = theRAF.readInt();	
			subsystem = theRAF.readInt();	
			processor = theRAF.readInt();	
			if (!firstSegment.checkMatch()) {
				DvUtils.output("Looks like SDFF format Error");
				restoreRAF(earlier);
				DvUtils.trace("Exit from SDFFDump:isSupportedSource(false)",3,false);
				return(rc);
			}

		} catch (IOException ioe) {
			DvUtils.output("\nIOException captured in SDFFDump for "+f);
			DvUtils.output("This may be fine if dump is not a file "+f);
			restoreRAF(earlier);
			DvUtils.trace("Exit from SDFFDump:isSupportedSource(false)",1,false);
			return (new Boolean(false));
		}

		// If we get this far then we have an SDFF file
		DvUtils.output("Dump recognised as SDFF dump");
		// Only a recognised file closes the earlier one and clears the offsets, so a rejected
		// probe leaves the current dump's segment state as it was.
		closeRAF(earlier);
		// Clearing the offsets to -1 lets the scan below record only the first segment of each
		// type.
		reset();
		sizeOfFile = (f.length());
		nameOfFile = theName;
	
	
		// Now go and gather offsets to the various segments
		boolean leaveLoop = false;
	
	
		long seek_ahead = 0;   // Length of first section
		// Skip standard header
		seek_ahead = firstSegment.sectionLen;

		// The scan stops on a header that fails checkMatch, a second head, a duplicate prth, mmap
		// or mem segment, or an IOException. A head of length 64 followed by a prth of length 200
		// puts the next header at 264.
		while (leaveLoop == false) {
			try {
				theRAF.seek(seek_ahead);
				byte[] i_am2 = new byte[32];
				theRAF.read(i_am2,0,32);
				SdffStd checkSeg = new SdffStd(i_am2);
				if (!checkSeg.checkMatch()) {
					leaveLoop = true;
					DvUtils.output(" checkMatch came back false");
					continue;
				}
				if (checkSeg.sectionType == SdffConstants.SEGMENT_SdffHead) {
					leaveLoop = true;
					DvUtils.output ("Two Sdffheads - not nice");
				} else if (checkSeg.sectionType == SdffConstants.SEGMENT_Sdffprth) {
					if (prthOffset == -1) {
						prthOffset = seek_ahead;
						prthLength = checkSeg.sectionLen;
					} else {
						leaveLoop = true;
						DvUtils.output ("Two Sdffprths - not nice");
					}
				} else if (checkSeg.sectionType == SdffConstants.SEGMENT_Sdffmmap) {
					if (mmapOffset == -1) {
						mmapOffset = seek_ahead;
						mmapLength = checkSeg.sectionLen;
					} else {
						leaveLoop = true;
						DvUtils.output ("Two Sdffmmaps - not nice");
					}
				} else if (checkSeg.sectionType == SdffConstants.SEGMENT_Sdffmem) {
					if (memOffset == -1) {
						memOffset = seek_ahead;
						memLength = checkSeg.sectionLen;
					} else {
						leaveLoop = true;
						DvUtils.output ("Two Sdffmems - not nice");
					}
				}
				seek_ahead = seek_ahead + (checkSeg.sectionLen);
			}catch (IOException ioe) {
				leaveLoop = true;
			}
		}
		// Missing segments are only traced and the file is still accepted; getAddressSpaces then
		// returns null when prthOffset is -1.
		if (-1 == prthOffset) {
			DvUtils.trace("\n*** Error in dump format\nPrth offset/length is "+prthOffset+":"+prthLength,2,true);
		}
		if (-1 == mmapOffset) {
			DvUtils.trace("\n*** Error in dump format\nMmap offset/length is "+mmapOffset+":"+mmapLength,2,true);
		}
		if (-1 == memOffset) {
			DvUtils.trace("\n*** Error in dump format\nMem  offset/length is "+memOffset+":"+memLength,2,true);
		}
		Boolean returnValue = new Boolean(true);
		DvUtils.trace("Exit from SDFFDump:isSupportedSource(true)",2,false);
		return(returnValue);
	}
	/**
	 * Get the processor subtype
	 */
	public int getProcessorSubType() {
				return(processorSubtype);
	}

	/**
	 * Return the id of the current processor.
	 */
	public int getCurrentProcessor() {
				return(currentProcessor);
	}
	/**
	 * Return the number of processors.
	 */
	public int getProcessorCount() {
		return(numProcessors);
	}
	/**
	 * Method to return the current address space
	 */
	public DvAddressSpace getCurrentAddressSpace() {
		// Relies on getAddressSpaces having filled theASArray and on the console index falling
		// inside it.
		int curAsIndex = DvConsole.getCurrentAsIndex();
		return(theASArray[curAsIndex]);
	}
	private static void closeRAF(RandomAccessFile raf) {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
		}
	}
	// Closes the file just opened, if any, and puts the earlier one back.
	private static void restoreRAF(RandomAccessFile earlier) {
		// If opening the new file threw, theRAF still equals the earlier file, so nothing gets
		// closed.
		if (theRAF != earlier) {
			closeRAF(theRAF);
			theRAF = earlier;
		}
	}
	/**
	 * Only offsets, lengths and the size are reset; the file handle, name and system words keep
	 * their values.
	 */
	public static void reset() {
		prthOffset = -1;
		prthLength = -1;
		mmapOffset = -1;
		mmapLength = -1;
		memOffset = -1;
		memLength = -1;
		sizeOfFile = -1;
	}
	/**
	 * Prints the SDFF Dump file in SDFF format.
	 */
	void printSdff(Sdff sdff) throws IOException {
		// The start position lets printLength sort out the segment length once everything has been
		// written.
		long offset = sdff.getFilePointer();
		SdffStd header = new SdffStd(SdffConstants.SEGMENT_SdffHead, SdffConstants.VERSION1_0_0);
		header.printSdff(sdff);
		sdff.writeInt(system);
		sdff.writeInt(architecture);
		sdff.writeInt(subsystem);
		sdff.writeInt(processor);
		sdff.writeInt(processorSubtype);
		sdff.writeInt(numProcessors);
		sdff.writeInt(currentProcessor);
		// A -1 long marks the end of the entries, as the address space writer also does.
		sdff.writeLong(-1);						   // end of entries
		sdff.printLength(offset);
	}
}
