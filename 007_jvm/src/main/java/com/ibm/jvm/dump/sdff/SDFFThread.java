/*
 * Holds one thread from an SDFF thread section and writes it back in the same layout. loadFromFile
 * reads the section length, takes the metadata from the end of the section, and reads the fixed
 * fields near the start. It then searches inside the section for register, Java stack and native
 * stack subsections by their eyecatchers. The static length is shared by all instances and
 * overwritten by every load.
 */
package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvJavaStack;
import com.ibm.jvm.dump.format.DvNativeStack;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

class SDFFThread extends DvThread {

    private long    threadID;
    private int     threadType;
    private int     threadState;
    private long    stackptr;
    private long    implField1;
    private String  implField1Name;
    private long    pc;
    private byte[]  metadata;
    private long    metadata_offset;
    private DvProcess owner;
    private static long length;
    
    private SDFFJavaStack  javaStack;
    private SDFFNativeStack nativeStack;
    private Vector    registerSections;
    
    /**
     * The offset and length arguments are ignored and no Java stack is created, so printSdff must
     * not be called on such an object until a Java stack is set.
     */
    SDFFThread(long offset, long length, long process) {
        super();
        registerSections = new Vector();
        this.implField1 = process;
    }
    
	SDFFThread() {
		super();
		registerSections = new Vector();
        // An empty Java stack stands in for a thread section that has no JSTACKTR subsection, so
        // printSdff can always write one.
        javaStack = new SDFFJavaStack();
    }

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#getProcess()
	 */
	public DvProcess getProcess() {
		return owner;
	}

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#id()
	 */
	public String id() {
		return Long.toHexString(threadID);
	}

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#isJava()
	 */
	public boolean isJava() {
		// Only a strictly positive implField1 marks a Java thread; zero and negative values give
		// false.
		if (implField1 > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#eeAddress()
	 */
	public DvAddress eeAddress() {
		SDFFAddress result = new SDFFAddress();
		result.setAddress(implField1); //eeAddress is just an alias for the process.
		return result;
	}

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#getNativeStack()
	 */
	public DvNativeStack getNativeStack() {
        return nativeStack;
	}

	/**
	 * Java stack might not have been created
	 * @see com.ibm.jvm.dump.format.DvThread#getJavaStack()
	 */
	public DvJavaStack getJavaStack() {
		return javaStack;
	}
    /**
     * @see com.ibm.jvm.dump.format.DvThread#getPSW()
     */
    public DvAddress getPSW() {
        return null;
    }

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#getRegisters()
	 */
    public DvRegister[] getRegisters() {
        DvRegister[] result = null;
        // With no register sections the result is null, not an empty array.
        int count = registerSections.size(); 
		if (0 != count) {
            result = new DvRegister[count];
            for (int currentRegisterSection=0; currentRegisterSection < count; ++currentRegisterSection) {
                result[currentRegisterSection] = (DvRegister) registerSections.get(currentRegisterSection);
            }
        }
        return result;
    }

	/**
	 * @see com.ibm.jvm.dump.format.DvThread#getMetadata()
	 */
	public byte[] getMetadata() {
		return metadata;
	}

	/**
	 * @param offset
	 * @param raf
	 * @return SDFFThread
	 */
	public static SDFFThread loadFromFile(long offset, RandomAccessFile raf) {
		long threadOffset = offset;
		DvUtils.writetoTrace(" Loading SDFFThread object from file offset " + offset);
		SDFFThread result = new SDFFThread();
		try {
			raf.seek(threadOffset);
			// Layout: the length at the section start counts the whole section, and the last 8
			// bytes give the size of the metadata stored just before them. For example, a section
			// at 1000 with length 200 and metadata length 16 has its size at 1192 and its bytes at
			// 1176 to 1191.
			length = raf.readLong(); //first eight bytes hold the length

			raf.seek(threadOffset + length - 8); // goto just before the end of the SDFFThread section for metadata
			result.metadata_offset = raf.readLong();
			// A metadata size below 0, beyond the section, beyond the file, or above
			// Integer.MAX_VALUE is only traced, and metadata stays null.
			if (-1 != result.metadata_offset) { // if there is metadata
				if (result.metadata_offset < 0
						|| result.metadata_offset > length - 8
						|| result.metadata_offset > raf.length()
						|| result.metadata_offset > Integer.MAX_VALUE) {
					DvUtils.writetoTrace(" Invalid metadata length " + result.metadata_offset + " in SDFFThread at offset " + offset);
				} else {
					result.metadata = new byte[(int)result.metadata_offset];
					raf.seek(threadOffset + length - 8 - result.metadata_offset);
					raf.read(result.metadata);
				}
			}

			// The section layout is the length, 8 skipped bytes, the thread ID, the type and state
			// ints, then the stack pointer, pc and implField1 as longs.
			raf.seek(threadOffset + 8);
			//SDFFMisc
			raf.skipBytes(8);
			//Data
			result.threadID    = raf.readLong();
			result.threadType  = raf.readInt();
			result.threadState = raf.readInt();
			result.stackptr    = raf.readLong();
			result.pc    		= raf.readLong();
			result.implField1  = raf.readLong();
		} catch (IOException x) {
			// After an IOException the partly filled thread is returned at once, with no register
			// or stack subsections.
			DvUtils.errorMsg("IOException in SDFFThread: loadFromFile", 0);
			return result;
		}
		
		// 1) Get any REGISTER objects owned by this Thread (Zero or more).
		
		DvUtils.writetoTrace(" Looking for REGISTER sections " + offset);
		// Every subsection search is bounded by the end of this thread section. A found eyecatcher
		// lies 8 bytes after the start of its subsection, where the subsection's length is stored.
		long startPos = threadOffset;
		long endPos   = threadOffset + length;
		long nextSection = startPos;
		byte[] registerEyecatcher = SdffConstants.SEGMENT_Eye_SdffRegister.getBytes();
		while (nextSection != -1) {
		    DvUtils.writetoTrace("  Looking for Register eyecatcher...");
                    nextSection = DvUtils.findNextInFile(raf, registerEyecatcher, nextSection, endPos, 1);
		    DvUtils.writetoTrace("  ... returned offset is x" + Long.toHexString(nextSection));
		    if (nextSection != -1 && nextSection < endPos) {
			    SDFFRegister register = SDFFRegister.loadFromFile(nextSection - 8, raf);
			    result.registerSections.add(register);
			    try {
			    	raf.seek(nextSection - 8);
                    long thisSectionLength = raf.readLong();
                    // Skipping the whole register subsection resumes the search past it, so each
                    // register section is loaded once.
                    nextSection += thisSectionLength;
			    } catch (IOException x) {
			    	System.out.println("IOException in SDFFThread");
			    }
			}
		}

		// 2) The Thread may have an owned SDFFJavaStack.
		DvUtils.writetoTrace(" Looking for JSTACKTR subsections " + offset);
		startPos = threadOffset;
		endPos   = threadOffset + length;
		byte[] javaStackTraceEyecatcher = SdffConstants.SEGMENT_Eye_SdffJstackTr.getBytes();
        // Only the first JSTACKTR eyecatcher in the section is used; without one the empty stack
        // from the constructor remains.
        nextSection = DvUtils.findNextInFile(raf, javaStackTraceEyecatcher, startPos, endPos, 1);
		DvUtils.writetoTrace("  ... returned offset is x" + Long.toHexString(nextSection));
		if (nextSection != -1 && nextSection < endPos) {
			result.javaStack = SDFFJavaStack.loadFromFile(nextSection - 8, raf);
		}

		// 3) The Thread may have an owned SDFFNativeStack.
		DvUtils.writetoTrace(" Looking for NSTACKTR subsections " + offset);
		startPos = threadOffset;
		endPos   = threadOffset + length;
		byte[] nativeStackTraceEyecatcher = SdffConstants.SEGMENT_Eye_SdffNstackTr.getBytes();
        // Only the first NSTACKTR eyecatcher is used; without one nativeStack stays null.
        nextSection = DvUtils.findNextInFile(raf, nativeStackTraceEyecatcher, startPos, endPos, 1);
		DvUtils.writetoTrace("  ... returned offset is x" + Long.toHexString(nextSection));
		if (nextSection != -1 && nextSection < endPos) {
			result.nativeStack = SDFFNativeStack.loadFromFile(nextSection - 8, raf);
		}
		return result;
	}

    /**
     * @param f
     * @throws IOException
     */
    void printSdff(Sdff f) throws IOException {
        long sectionOffset = f.getFilePointer();

        // Placeholder for the section length; printLength is handed the section's start offset
        // once everything is written.
        f.writeLong(0);
        f.write(SdffConstants.SEGMENT_Eye_SdffThread.getBytes());
        
        //SDFFThread Section
        f.writeLong(threadID);
        // Type and state are written as the loaded values.
        f.writeInt(threadType);
        f.writeInt(threadState);

        f.writeLong(stackptr);
        f.writeLong(pc);
        f.writeLong(implField1);

        //Child sections
        javaStack.printSdff(f);

        if (nativeStack != null) {
            nativeStack.printSdff(f);
        }

        // Children are written before the metadata, because loadFromFile expects the metadata size
        // to be the last 8 bytes of the section.
        for (int i=0; i< registerSections.size(); ++i) {
            ((SDFFRegister)registerSections.get(i)).printSdff(f);
        }

        // The metadata, if any, then its length; a length of -1 is read by loadFromFile as "no
        // metadata". The Java stack must be non-null before this method is called.
        if (metadata != null) {
            f.write(metadata);
            f.writeLong(metadata.length);
        } else {
            f.writeLong(-1);
        }
        f.printLength(sectionOffset);
    }
}
