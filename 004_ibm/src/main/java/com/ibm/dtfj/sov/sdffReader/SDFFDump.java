/*
 * Opens an SDFF-format dump and exposes its header facts, RAS data and address spaces through the
 * ImageProxyImpl interface. The constructor calls isSupportedSource. That method reads the archive
 * through SdffArchiveInputStream. It reuses a dump and header already extracted beside the source,
 * or else extracts them to the temporary directory, and then hands the header file to
 * extractSdffHeader. extractSdffHeader reads the fixed header fields, walks the chain of sections
 * to record where the PRTH, MMAP, MEM and RAS sections start, builds an SDFFRas, and has
 * loadAddressSpaces create one SDFFAddressSpace per entry in the PRTH section. The open files
 * sdffRaf and dumpRaf are shared with the address spaces and released by close; the RAS pointers
 * can be filled in later by findRasStructures when getCTypedefs needs them.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.jvm.dump.format.BigEnd;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.LittleEnd;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.TempRandomAccessFile;
import com.ibm.dtfj.sov.utils.TempResource;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A constructed instance has always passed a header parse and loaded an address space as element
 * 0, because the constructor throws otherwise; the section offsets below can still be -1 when a
 * section other than PRTH was absent.
 */
public class SDFFDump extends ImageProxyImpl {

	/** System property that disables checking of an already extracted header */
	private static final String DISABLE_CHECKSUM_PROPERTY = "com.ibm.dtfj.sov.sdff.disable.checksum"; //$NON-NLS-1$

	/** The file handle of the VA file */
	private RandomAccessFile sdffRaf;
	
	/** The file handle of the dump file */
	private RandomAccessFile dumpRaf;
	
	/** The creator */
	public SDFFDump(File sourceFile) 
		throws UnsupportedFormatException, CorruptDataException {
		super();
		
		try {
			// isSupportedSource does all of the parsing as a side effect; a false result means the
			// archive could not be extracted or the extracted dump could not be opened.
			if (!isSupportedSource(sourceFile)) {
				throw new UnsupportedFormatException(sourceFile.getName() + " cannot be processed as an SDFF-format dump"); //$NON-NLS-1$
			}
		} catch (CorruptDataException e) {
			// Closing before rethrowing releases whichever of sdffRaf and dumpRaf had been opened
			// before the failure.
			close();
			throw e;
		} catch (IOException e) {
			close();
			// An IOException is reported as an unsupported format, with the original exception
			// kept as the cause.
			UnsupportedFormatException ufe = new UnsupportedFormatException(sourceFile.getName() + " cannot be processed as an SDFF-format dump"); //$NON-NLS-1$
			ufe.initCause(e);
			throw ufe;
		}
		
	}
	
	/** offset within the file of the PRTH */
	private long prthOffset = -1;

	/** length on disk of the PRTH */
	private long prthLength = -1;
	
	/** offset within the file of the MMAP */
	private long mmapOffset = -1;

	/** length on disk of the MMAP */
	private long mmapLength = -1;

	/** offset within the file of the MEM */
	private long memOffset = -1;

	/** length on disk of the MEM */
	private long memLength = -1;
	
	/** offset within the file of the RAS */
	private long rasOffset = -1;

	/** length on disk of the RAS */
	private long rasLength = -1;
	
	/** The address spaces of the dump */
	Vector addressSpaces;

	/** The SDFFRas object */
	SDFFRas ras;
	
	/** The wordType of the registers in the dump */
	private WordType wordType;

	/** The wordLength of the registers in the dump */
	private WordLength wordLength;

	/** The system (Operating System) that generated the dump */
	private int system = -1;
	
	/** The architecture from the SDFF file */
	private int architecture = -1;

	/** The subsystem  from the SDFF file */
	private int subsystem = -1;

	
	/** The processor  from the SDFF file */
	private int processor = -1;

	/** The processor subtype  from the SDFF file */
	private int processorSubtype = -1;

	/** The number of processors in the system */
	private int numProcessors = -1;

	/** The current processor */
	private int currentProcessor = -1;

	
	/** The sdff provider  from the SDFF header file */
	private long provider = -1;
	
	/**
	 * Version and timestamp come from the archive stream in isSupportedSource; getCreationTime
	 * treats a timestamp of -1 as not stored.
	 */
	private int dumpFormatVersion;
	private long dumpTimeStamp = -1;
	/**
	 * Read from the header and used by getProcessorSubType for its description lookup.
	 */
	private int processorSubType;
	private int currentAsIndex;
	/**
	 * isSupportedSource sets this to false before parsing; when it is true, extractSdffHeader uses
	 * the header file itself as dumpRaf and also reports a missing MEM section.
	 */
	private boolean oldFormat;

	
	/** dump self-description 
	 */
	public String toString() {
	
		// Needs addressSpaces and ras from a successful header parse; each address space is listed
		// under its index in the vector.
		StringBuffer sb = new StringBuffer();

		sb.append("Dump file: " + " has " +  addressSpaces.size() + " Address Spaces\n");
		sb.append("Architecture of dumping system :\n");
		sb.append("\t" + this.getProcessorType() + "(" + this.getProcessorSubType() + ")\n");
		sb.append("\t" + this.getSystemType() + "(" + this.getSystemSubType() + ")\n");
		sb.append(ras.toString());
		int i = 0;
		for (Iterator spacesIt = addressSpaces.iterator(); spacesIt.hasNext();) {
			sb.append("Address Space : " + i + "\n");
			sb.append("======================\n");
			sb.append(spacesIt.next().toString());
			i++;
		}
	
		return sb.toString();

	}

	
	
	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getAddressSpaces()
	 */
	public Iterator getAddressSpaces() {
		// The first element is always an address space on a constructed object, but later elements
		// can be CorruptData entries that loadAddressSpaces appended when loading stopped on an
		// error.
		return addressSpaces.iterator();
	}

	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getSystemType()
	 */
	public String getSystemType() {
		// Any out-of-range code, including the -1 default, gives a text that carries the raw
		// value, e.g. -1 gives "UNKNOWN SYSTEM TYPE (-1)"; a stored system code of 100 was already
		// mapped to 2 during parsing.
		if ((system < 0) || (system >= SYSTEM_DESCRIPTION.length)) {
			return "UNKNOWN SYSTEM TYPE (" + system + ")";
		} else {
			return SYSTEM_DESCRIPTION[system];
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getSystemSubType()
	 */
	public String getSystemSubType() {
		// Same rule as getSystemType, applied to the subsystem code and SUBSYSTEM_DESCRIPTION.
		if ((subsystem < 0) || (subsystem >= SUBSYSTEM_DESCRIPTION.length)) {
			return "UNKNOWN SUBSYSTEM TYPE (" + subsystem + ")";
		} else {
			return SUBSYSTEM_DESCRIPTION[subsystem];
		}
	}

	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getProcessorType()
	 */
	public String getProcessorType() {
		// Memory is consulted only when the header's processor code is outside
		// PROCESSOR_DESCRIPTION; for system 3 the three thread contexts are tried in a fixed order
		// and the first that yields a known machine type wins.
		if ((processor < 0) || (processor >= PROCESSOR_DESCRIPTION.length)) {
			// 3 is Linux: the processor type may be recorded in a thread context
			if (system == 3) {
				String procType = this.getLinuxProcType("first_signal_context");
				if (procType != null) {
					return procType;
				} else {
					procType = this.getLinuxProcType("nested_signal_context");
					if (procType != null) {
						return procType;
					} else {
						procType = this.getLinuxProcType("suspend_context");
						if (procType != null) {
							return procType;
						}
					}
				}
			}
			
			return "UNKNOWN PROCESSOR TYPE (" + processor + ")";
		}
		
		return PROCESSOR_DESCRIPTION[processor];
	}
	
	/**
	 * Reads fields through the HPI RAS structure returned by getHpiReader, so ras.hpiRas and the
	 * context address space must already be set. It returns null when is_set is outside 0..1, when
	 * machine_type is neither 2 nor 4, or when a read fails. For machine_type 4, a word length of
	 * size 4 gives "s390" and any other size gives "s390x".
	 */
	public String getLinuxProcType(String context) {
			int is_set = 0;
			int machine_type = -1;
			try {

				// work out if context is set
				is_set = getHpiReader().getint("ras.data.(sys_thread**)threadQueuePtr." + context +".(Integer)is_set");
				// any value other than 0 or 1 means the context is not usable
				if (is_set != 0 && is_set != 1) {
					return null;
				}
				// machine_type contains the processor type
				machine_type = getHpiReader().getint("ras.data.(sys_thread**)threadQueuePtr." + context +".(Integer)machine_type");
				// now we have a machine type
				if (machine_type == 2) {
					return "ia64";
				} else if (machine_type == 4) {
					if (getWordLength().size != 4) {
						return "s390x";
					} else {
						return "s390";
					}
				}
			} catch (MemoryAccessException e) {
			} catch (CorruptDataException e) {
			}

			// Reached on a read failure as well as on an unknown machine type, so getProcessorType
			// falls through to the next context.
			return null;
	}





	protected int getProcessor() {
		return this.processor;
	}



	
	
	
	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getProvider()
	 */
	public long getProvider() {
		return provider;
	}

	/**
	 * Maps the provider word from the header to an image type. The value -1, the fixed long value,
	 * 0 and 0xFFFFFFFF00000000 all give 1, the value 1 gives 2, and anything else gives -1.
	 * Because extractSdffHeader stores 0 for headers shorter than 60 bytes, those headers give 1.
	 */
	public int getImageType() {
		if (-1 == provider) {
			return 1;
		}
		if (9187201950435737471L == provider) {
			return 1;
		}
		if (0 == provider || -4294967296L == provider) { // 0xFFFFFFFF00000000
			return 1;
		}
		if (1 == provider) {
			return 2;
		}
		return -1;
	}

	
	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#isSupportedSource(URI)
	 */
	public boolean isSupportedSource(File theSource) throws CorruptDataException, IOException {
		
		// Besides answering the question, this opens dumpRaf and sdffRaf and fills every header
		// field, so it has to run before any getter; the constructor makes that call.
		Trace.writeToTrace("Entry to SDFFDump:isSupportedSource(" + theSource + ")");
		
		oldFormat = false;
		
        Trace.writeToTrace(
        		"SDFFDump:isSupportedSource opening NewSDFFInputStream("
        		+ theSource + ")");
        SdffArchiveInputStream nis;
		nis = new SdffArchiveInputStream(theSource);
        dumpFormatVersion = nis.getNewSdffFormatVersion();
        dumpTimeStamp = nis.getDumpTimestamp();
        
        boolean quickTest = true;
        
        // Previously extracted files are looked for in the directory of the source's canonical
        // path, under the names the archive reports.
        String localPath = generateLocalPath(theSource);
        File localDumpFile = new File(localPath + nis.getExtractOriginalDumpName());
        File localSdffHeaderFile = new File(localPath + nis.getExtractSdffHeaderName());

        // Both extracted files must be present for reuse; otherwise the header is extracted afresh
        // into TempResource.tempDirPath.
        if (localDumpFile.exists()  && localSdffHeaderFile.exists()) {
            Trace.writeToTrace(
            		"SDFFDump:isSupportedSource: opening existing dump ("
            		+ localPath + nis.getExtractOriginalDumpName()
            		+ ") and header file(" + localPath + nis.getExtractSdffHeaderName()
            		+ ")");

            try {
            	// Boolean.getBoolean is true only when the system property is set to "true".
            	// Unless it is, extractHeader(true, false, localPath) is run against the existing
            	// copy, and an IOException from that call rejects the source.
            	if (!Boolean.getBoolean(DISABLE_CHECKSUM_PROPERTY)) {
            		nis.extractHeader(true, false, localPath);
            	}
		    } catch (IOException e) {
                Trace.writeToTrace(
                		"SDFFDump:isSupportedSource Exception " + e
                		+ " extracting from NewSDFFInputStream(" + theSource
                		+ ")");
                return false;
		    }
	        // The reused copies are opened as plain RandomAccessFile, while the extract branch
	        // opens its copies in the temporary directory as TempRandomAccessFile.
	        dumpRaf = new RandomAccessFile(localDumpFile, "r");
			// extractSdffHeader throws CorruptDataException on a bad header, so such a header
			// leaves this method as an exception rather than as a false result.
			ras = extractSdffHeader(new RandomAccessFile(localSdffHeaderFile, "r"), oldFormat);		
        
        } else {
            try {
                // The paths of the extracted files are afterwards read back from the stream
                // through getExtractOriginalDumpPath and getExtractSdffHeaderPath.
                nis.extractHeader(quickTest, false, TempResource.tempDirPath);
		    } catch (IOException e) {
                Trace.writeToTrace(
                		"SDFFDump:isSupportedSource Exception " + e
                		+ " extracting from NewSDFFInputStream(" + theSource
                		+ ")");
                return false;
		    }

            try {
		        dumpRaf = new TempRandomAccessFile(nis.getExtractOriginalDumpPath(), "r");
		    } catch (FileNotFoundException e) {
                Trace.writeToTrace(
                		"SDFFDump:isSupportedSource Exception " + e
                		+ " opening NewSDFFInputStream(" + theSource
                		+ ")" + " original dump ("
                		+ nis.getExtractOriginalDumpPath() + ")");
                return false;
		    }
            ras = extractSdffHeader(new TempRandomAccessFile(nis.getExtractSdffHeaderPath(), "r"), oldFormat);
        }
		if (ras != null) {
			return true;
		} else {
			return false;
		}	
	
	}

	
	/**
	 * Keeps the canonical path up to and including its last separator, e.g. /dumps/core.sdff gives
	 * /dumps/.
	 */
	public static String generateLocalPath(File file) throws IOException {
		
		
        String path = file.getCanonicalPath();
        return path.substring(0, (path.lastIndexOf(File.separatorChar) + 1));
	}

	/**
	 * Reads only the first two bytes and compares them with the pair that getCTypedefs also treats
	 * as a jar header. A file shorter than two bytes makes readByte throw EOFException, which is
	 * an IOException, so the result is false. The stream is closed in the finally block before the
	 * comparison.
	 */
	public static boolean looksLikeAJarFile(File theSource) {
        try {
            Trace.writeToTrace(
            		"SDFFDump:looksLikeAJarFile"
            		+ " - opening DataInputStream for (" + theSource + ")"
            		);
			DataInputStream dis = new DataInputStream(new FileInputStream(theSource));
            Trace.writeToTrace(
            		"SDFFDump:looksLikeAJarFile reading 2 bytes from ("
            		+ theSource + ")");
            byte byte1;
            byte byte2;
            try {
                byte1 = dis.readByte();
                byte2 = dis.readByte();
            } finally {
                dis.close();
            }
			if ((byte1 != (byte) 0x50) || (byte2 != (byte) 0x4B)) {
				return false;
			}
		} catch (IOException e) {
            Trace.writeToTrace(
                    "SDFFDump:looksLikeAJarFile IOException " + e
                    + " accessing (" + theSource + ")");
            return false;
		}
		return true;
	}	

	/**
	 * 
	 * Initializes the appropriate values (o/l/#s, architecture etc)
	 * from the raf contents of the SDFF header file and loads the address spaces
	 * 
	 * @return the RAS data of the dump
	 * @throws CorruptDataException if the header is invalid or cannot be read
	 */
	private SDFFRas extractSdffHeader(RandomAccessFile file, boolean oldFormat) throws CorruptDataException {

		// sdffstd is reused, first for the header's 32-byte descriptor and then for each section
		// descriptor in the walk below.
		SdffStd sdffstd;

		Trace.writeToTrace(
				"Entry to SDFFDump:extractSdffHeader(" + file + ")");
		
		try {
			// From here on sdffRaf holds the header file, so close releases it even if parsing
			// fails later.
			sdffRaf = file;

			// In the flat-file layout the header file also holds the dump memory, so one handle
			// serves as both sdffRaf and dumpRaf.
			if (oldFormat) {
				dumpRaf = sdffRaf;
			}
						
			// Every section starts with a 32-byte descriptor parsed by SdffStd; for the first
			// section, the eyecatcher must equal SEGMENT_Eye_SdffHead.
			byte[] bytes = new byte[32];
			
			sdffRaf.read(bytes, 0, 32);
			
			sdffstd = new SdffStd(bytes);
			
			String y = new String(sdffstd.sectionEye);
			if(!y.equals(SdffConstants.SEGMENT_Eye_SdffHead)) {
				Trace.writeToTrace("  SDFFHEAD eyecatcher not detected");
				Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
				throw new CorruptDataException(new CorruptDataImpl("SDFFHEAD eyecatcher not detected"));
			} else {
				Trace.writeToTrace("  SDFFHEAD eyecatcher detected - its an SDFF dump");
			}		
			
			// The fixed fields follow the descriptor as big-endian ints, as
			// RandomAccessFile.readInt reads them: system, architecture, subsystem, processor,
			// processor subtype, processor count, current processor and current address-space
			// index.
			sdffRaf.seek(32);
			system = sdffRaf.readInt();
			// A stored system code of 100 is kept as 2, so the description tables treat it as
			// system 2.
			if (system == 100) {
				system = 2;		
			}
			// architecture is a bit set. Bit 0x1 selects 32-bit words and takes precedence over
			// 0x2 for 64-bit, and 0x8 selects little-endian and takes precedence over 0x4 for
			// big-endian. For example, 0x6 gives 64-bit big-endian, while 0x0 fails on the word
			// size.
			architecture = sdffRaf.readInt();
			
			//1 and 2 apply
			
			if ((architecture & 0x1) == 0x1) {
				this.wordLength = new WordLength(32);
			} else if ((architecture & 0x2) == 0x2) {
				this.wordLength = new WordLength(64);
			} else {
				throw new CorruptDataException(new CorruptDataImpl("Can't open dump - word size is undefined"));
			}
	
			//8 and 4 apply
			if ((architecture & 0x8) == 0x8) {
				this.wordType = new LittleEnd();
			} else if ((architecture & 0x4) == 0x4) {
				this.wordType = new BigEnd();
			} else {
				throw new CorruptDataException(new CorruptDataImpl("Can't open dump - endianness is undefined"));
			}
			
			subsystem = sdffRaf.readInt();
			processor = sdffRaf.readInt();
			processorSubType = sdffRaf.readInt();
			numProcessors = sdffRaf.readInt();
			currentProcessor = sdffRaf.readInt();
			currentAsIndex = sdffRaf.readInt();
			
			if (sdffstd.sectionLen < 60){ // shorter headers have no provider field
				provider = 0;
			} else {
				provider = sdffRaf.readLong();
			}
			// A descriptor that fails SdffStd.checkMatch rejects the header even though its
			// eyecatcher matched and its fields have already been stored.
			if(!sdffstd.checkMatch())	{
				ErrorLog.output("Looks like SDFF format Error");
				Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
				throw new CorruptDataException(new CorruptDataImpl("Can't open dump - word size is undefined"));
			}

		} catch (IOException e) {
			Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(false)");
			// Any read error here, such as EOFException from readInt, becomes a
			// CorruptDataException with the IOException as its cause.
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl("Can't open dump - word size is undefined"));
	 		cde.initCause(e);
	 		throw cde;
		}

		
		Trace.writeToTrace(
				"Dump recognised as "
				+ (oldFormat ? "an old " : "a new ")
				+ "format " + "SDFF dump");
		
		{

			// Sections are laid end to end, and each descriptor's sectionLen is added to the
			// offset to find the next one, starting right after the header. For example, a 60-byte
			// header followed by a 200-byte RAS section puts the next descriptor at 260.
			boolean done = false;
			long ongoing_offset = 0;
			ongoing_offset += sdffstd.sectionLen; //Goto length of first section
			
			while(!done){
				try {
					sdffRaf.seek(ongoing_offset);
					
					
					byte[] bytes = new byte[32];
					sdffRaf.read(bytes, 0, 32);
					sdffstd = new SdffStd(bytes);
					// The walk stops at the first descriptor that fails checkMatch, at a second
					// header, at a second copy of a recorded section type, or at an I/O error;
					// sections of any other type are stepped over.
					if(!sdffstd.checkMatch()) {
						done = true;
					} else {
							
						if(sdffstd.sectionType == SdffConstants.SEGMENT_SdffHead){
							ErrorLog.output("Two Sdffheads - not nice");
							done = true;
						}
						else if(sdffstd.sectionType == SdffConstants.SEGMENT_SdffRas)
							if(rasOffset == -1){
								rasOffset = ongoing_offset;
								rasLength = sdffstd.sectionLen;
							}
							else{
								ErrorLog.output("Two SdffRas sections - not nice");
								done = true;
							}
						else if(sdffstd.sectionType == SdffConstants.SEGMENT_Sdffprth){
							if(prthOffset == -1){
								prthOffset = ongoing_offset;
								prthLength = sdffstd.sectionLen;
							}
							else{
								ErrorLog.output("Two Sdffprths - not nice");
								done = true;
							}
						}
						else if(sdffstd.sectionType == SdffConstants.SEGMENT_Sdffmmap){
							if(mmapOffset == -1){
								mmapOffset = ongoing_offset;
								mmapLength = sdffstd.sectionLen;
							}
							else{
								ErrorLog.output("Two Sdffmmaps - not nice");
								done = true;
							}
						}
						else if(sdffstd.sectionType == SdffConstants.SEGMENT_Sdffmem){
							if(memOffset == -1){
								memOffset = ongoing_offset;
								memLength = sdffstd.sectionLen;
							}
							else{
								ErrorLog.output("Two Sdffmems - not nice");
								done = true;
							}
						}
						ongoing_offset += sdffstd.sectionLen;
					}
				} catch (IOException e) {
					// An I/O error ends the walk quietly, and the sections found so far are kept
					// and checked below.
					done = true;
				}
			}		
		}
		
		// A missing PRTH section ends parsing; other missing sections are only traced and parsing
		// still goes on.
		String spaceFailure = "\n ... Possibe cause: lack of space during SDFF file creation.";
		// The PRTH offset is required because loadAddressSpaces reads the address-space table from
		// it.
		if (-1 == prthOffset) {
			Trace.writeToTrace(
					"\n*** Error in dump format"
					+ "\nPrth offset/length is " + prthOffset
					+ ":" + prthLength
					+ spaceFailure);
			throw new CorruptDataException(new CorruptDataImpl("PRTH section not found in SDFF header"));
		}
		// A missing MMAP section leaves mmapOffset at -1, and that value is passed unchanged to
		// each SDFFAddressSpace.
		if (-1 == mmapOffset) {
			Trace.writeToTrace(
					"\n*** Error in dump format"
					+ "\nMmap offset/length is " + mmapOffset
					+ ":" + mmapLength
					+ spaceFailure);
		}
		if (oldFormat) {
			if (-1 == memOffset) {
				Trace.writeToTrace(
						"\n*** Error in dump format"
						+ "\nMem  offset/length is " + memOffset
						+ ":" + memLength
						+ spaceFailure);
			}
		}
		// A missing RAS section still reaches the SDFFRas constructor, with rasOffset still -1.
		if (-1 == rasOffset) {
			Trace.writeToTrace(
					"\n*** Error in dump format"
					+ "\nRas  offset/length is " + rasOffset
					+ ":" + rasLength
					+ spaceFailure);
		}
		
		try {
			// SDFFRas reads from sdffRaf at rasOffset; findRasStructures later updates its jvmRas,
			// hpiRas, typedefs and typedefsLen fields.
			ras = new SDFFRas(rasOffset, sdffRaf);
		} catch (IOException e1) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl("IOException in SDFFRas. " + e1));
	 		cde.initCause(e1);
	 		throw cde;
		}
	

		// loadAddressSpaces records a read failure as a CorruptData element instead of throwing,
		// so element 0 is tested here and the dump is rejected if it is not an address space.
		loadAddressSpaces();
		if (!(addressSpaces.elementAt(0) instanceof AddressSpaceProxy)) {
			throw new CorruptDataException(new CorruptDataImpl("First address space could not be read from SDFF header"));
		}
		Trace.writeToTrace("Exit from SDFFDump:isValidSdffHeader(true)");
		return ras;
	}

	/**
	 * After its descriptor, the PRTH section holds a long count followed by that many entries.
	 * Each entry starts with its own long length and then an 8-byte eyecatcher. For example, if
	 * prthOffset is 100 and SdffStd.getSize() is 32, the count is read at 132 and the first entry
	 * starts at 140.
	 */
	private void loadAddressSpaces() {
		
		final long asOffset_in_file = prthOffset + SdffStd.getSize();
		final byte[] asEyeCatcher = new byte[8];
		// The vector is created before the try block, so an error that happens before the count is
		// read still has a list to hold the CorruptData entry.
		addressSpaces = new Vector();
		
		try {
			sdffRaf.seek(asOffset_in_file);
			long asCount = sdffRaf.readLong();
			Trace.writeToTrace("Count of address spaces is: " + asCount);
			// The count is cast to int only for the initial capacity; the loop compares against
			// the long value.
			addressSpaces = new Vector((int)asCount);
			// populate the list of address spaces
			long this_as = sdffRaf.getFilePointer();
			for (int i = 0; i < asCount; i++) {
				// Each entry's start comes from this_as, which advances by the stored length, not
				// from wherever the previous entry's reads left the file pointer.
				sdffRaf.seek(this_as);
				long asLength = sdffRaf.readLong();
				Trace.writeToTrace("Length of address space (index " + i + ") is: " + asLength);
				// now check for the eye catcher
				Trace.writeToTrace("Checking ADDRSPC eyecatcher @ offset " + sdffRaf.getFilePointer());
				sdffRaf.readFully(asEyeCatcher);
				String y = new String(asEyeCatcher);
				if(!y.equals(SdffConstants.SEGMENT_Eye_SdffAs)) {
					throw new CorruptDataException(new CorruptDataImpl("ADDRSPC eyecatcher invalid"));
				}
			    // Each address space gets its index and shares both file handles, and it reads its
			    // memory map from the MMAP section.
			    addressSpaces.add(new SDFFAddressSpace(this, mmapOffset, mmapLength, sdffRaf, dumpRaf, i));				
				this_as += asLength;
			}
		} catch (IOException e) {
			// An error stops the loop; the address spaces already built stay in the vector, and
			// the error is appended after them.
			addressSpaces.add(new CorruptDataImpl("Corrupt SDFF reading address spaces: " + e.toString()));
		} catch (CorruptDataException e) {
			addressSpaces.add(e.getCorruptData());
		}
		// The first element, when it is an address space, becomes the context used for later
		// reads such as getHpiReader.
		if (this.addressSpaces.elementAt(0) instanceof AddressSpaceProxy) {
			context = (AddressSpaceProxy)this.addressSpaces.elementAt(0);
		}
	}






	public String getProcessorSubType() {
		if ((processorSubType < 0) || (processorSubType >= PROC_SUBTYPE_DESCRIPTION.length)) {
			return "UNKNOWN PROCESSOR SUBTYPE (" + processorSubType + ")";
		} else {
			return PROC_SUBTYPE_DESCRIPTION[processorSubType];
		}
	}

	public int getCurrentProcessor() {
		return currentProcessor;
	}

	/**
	 * The header's count is returned as stored; only the -1 field default is treated as
	 * unavailable.
	 */
	public int getProcessorCount() throws DataUnavailable {
		if (-1 == numProcessors) {
			throw new DataUnavailable();
		} else {
			return numProcessors;
		}
	}

	/** The type of VM that generated the dump, or null */
	public String getGeneratingJVMType() {
		// Uses the same provider tests as getImageType, so image type 1 pairs with "sov" and type
		// 2 with "j9", but an unknown provider gives null here instead of -1.
		String retString = null;
		if (-1 == provider) {
			retString = new String("sov");
		}
		if (9187201950435737471L == provider) {
			retString = new String("sov");
		}
		if (0 == provider || -4294967296L == provider) {
			retString = new String("sov");
		}
		if (1 == provider) {
			retString = new String("j9");
		}
		return retString;
	}

	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getRas()
	 */
	public Ras getRas() {
		return ras;
	}

	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getWordType()
	 */
	public WordType getWordType() {
		return wordType;
	}

	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getWordLength()
	 */
	public WordLength getWordLength() {
		return wordLength;
	}
	
	
	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getMetaData()
	 * 
	 * Always returns null in the sdff implementation.
	 */
	public byte[] getMetaData() {
		return null;
	}
	
	/**
	 * @see com.ibm.dtfj.sov.image.ImageProxyImpl#getCTypedefs()
	 * 
	 * returns the set of typedefs for C native types for this image.
	 * note that C++ and Java typedefs are provided elsewhere.
	 * If the original format provides no information, this is treated
	 * as a recoverable error and a DataUnavailable exception is thrown.
	 */
	public byte[] getCTypedefs() throws DataUnavailable {
		// The typedef data is read from the first address space at ras.typedefs, for
		// ras.typedefsLen bytes. A zero address first triggers findRasStructures, and if the
		// address is still zero afterwards the data is reported as unavailable.
		byte[] types = null;
		// The cast holds because construction fails unless element 0 is an address space.
		AddressSpaceProxy as = (AddressSpaceProxy)addressSpaces.elementAt(0);
		if (ras.typedefs == 0) {
			findRasStructures();
			if (ras.typedefs == 0) {
				throw new DataUnavailable ("No typedef data Found in SDFF Header");
			}
		}
		try {
			types = as.readBytes(ras.typedefs,ras.typedefsLen);
			if ((types[0] != 0x50) || (types[1] != 0x4B))  {
				// The typedef data does not start with a jar header: search the
				// preceding 512 bytes for the jvmdcf entry and the jar header
				// before it.
				System.err.println(
						"*** WARNING: Location for "
						+ "jvmdcf appears suspect -- searching "
						+ "backwards");
				int pos = -1;
				// The backward search works on the 512 bytes that end just before ras.typedefs.
				byte[] previous512 = as.readBytes(ras.typedefs-512,512);
				if (previous512 != null) {
					// Eight-byte windows starting at offsets 503 down to 256 are compared with
					// "jvmdcf.X", which keeps every window inside the buffer; the first match
					// found, the one nearest the end, is used.
					for (int i = 503; (i >= 256) && (-1 == pos); i-- ) {
						byte[] bytesEight = {previous512[i],previous512[i+1],previous512[i+2]
								,previous512[i+3],previous512[i+4],previous512[i+5],previous512[i+6],previous512[i+7]};
						String x = new String(bytesEight);
						if(x.equals("jvmdcf.X")) {
							pos = i;
						} 
					}
				}
				if (-1 != pos) {
					// From the name's offset the loop walks back to the nearest signature pair,
					// and setting i to 0 ends the loop after the decrement. For example, a pair at
					// 300 and the name at 330 give pos 300, so the typedefs are read from
					// ras.typedefs - 512 + 300.
					for (int i = pos; i >= 0; i-- ) {
						if ((previous512[i]==0x50) && (previous512[i+1]==0x4B)) {
							System.err.println("*** WARNING: Location for "	+ "jvmdcf found using backward search");
							pos = i;
							i = 0;
						} 
					}
				}
				if (-1 != pos) { // read the typedefs from the jar header that was found
					types = as.readBytes((ras.typedefs-512)+pos,ras.typedefsLen);
				} else {
					// When the name is not found in the window, the method returns null instead of
					// throwing DataUnavailable.
					return null;
				}
			}
		} catch (MemoryAccessException e) {
			System.err.println(
					"Unable to read typedef data from the dump for address 0x" + Long.toHexString(ras.typedefs));
			// A read failure prints the failing address to standard error and is reported as
			// DataUnavailable.
			throw new DataUnavailable("Unable to read typedef data from the dump");
		}
		
		return types;
	}



	/**
	 * It is possible that we have not discovered either or both of the RAS structures.
	 * No problem - we lets search the storage for them. Get down and dirty  
	 */
	private static byte[] JVMRAS = { 'J', 'V', 'M', 'R', 'A', 'S' };
	private static byte[] HPIRAS = { 'H', 'P', 'I', 'R', 'A', 'S' };
	/**
	 * The int eight bytes after a matched eyecatcher must equal this value for the match to be
	 * accepted.
	 */
	private static long bitpattern = 0xaa55aa55;
	/**
	 * Scans every byte of every section of each address space for the two six-byte eyecatchers,
	 * looking only for a structure whose RAS address is still zero. For a JVM match, the typedef
	 * pointer is read 24 bytes past the match and its length one word after that. For example, a
	 * match at offset 0x40 in a section based at 0x1000 sets jvmRas to 0x1040. The scan returns as
	 * soon as both addresses are set.
	 */
	public void findRasStructures() {
		for (int i = 0; i < addressSpaces.size(); i++) {
			if (!(this.addressSpaces.elementAt(i) instanceof AddressSpaceProxy)) {
				continue;
			}
			final AddressSpaceProxy space = (AddressSpaceProxy) this.addressSpaces.elementAt(i);
			Iterator sections = space.getImageSections();
			while (sections.hasNext()) {
				ImageSection section = (ImageSection) sections.next();
				long bottom = section.getBaseAddress().getAddress();
				long size = section.getSize();
				ImagePointer pointer = (ImagePointer) section.getBaseAddress();
				int matching = 0;
				byte[] matchCatch = null;
				long matchOffset = 0;
				
			    for (long offset = 0; offset < size; offset++) {
			        try {
			            byte character = pointer.getByteAt(offset);
			            // A null matchCatch means no match is in progress, and matching counts how
			            // many eyecatcher bytes have matched so far.
			            if (matchCatch == null) {
			                if ((character == JVMRAS[0]) && (ras.jvmRas == 0)) {
			                    matchCatch = JVMRAS;
			                    matching = 1;
			                    matchOffset = offset;
			                } else if ((character == HPIRAS[0]) && (ras.hpiRas == 0)) {
			                    matchCatch = HPIRAS;
			                    matching = 1;
			                    matchOffset = offset;
			                }
			            } else if (character != matchCatch[matching]) {
			                matchCatch = null;
			            } else {
			                matching += 1;
			                if (matching == matchCatch.length) {
			                    // Once all six bytes match, the candidate is checked and the match
			                    // state is cleared whether or not the candidate is accepted.
			                    if (matchCatch == HPIRAS) {
			                        if (pointer.getIntAt(matchOffset + 8) == bitpattern) {
			                            ras.hpiRas = matchOffset + bottom;
			                        }
			                        matchCatch = null;
			                    } else if (matchCatch == JVMRAS) {
			                        if (pointer.getIntAt(matchOffset + 8) == bitpattern) {
			                            ras.jvmRas = matchOffset + bottom;
			                            int offsetOfTypedefs = 8   // eyecatcher
			                                                 + 4   // add bit pattern
			                                                 + 4   // add gpmx
			                                                 + 4   // add process_id
			                                                 + 4; // add version string
			                            ras.typedefs = pointer.getPointerAt(matchOffset + offsetOfTypedefs).getAddress();
			                            ras.typedefsLen = pointer.getPointerAt(matchOffset + offsetOfTypedefs + wordLength.size).getAddress();
			                            
			                        }
			                        matchCatch = null;
			                        matching = 0;
			                    }
			                    if ((ras.jvmRas != 0) && (ras.hpiRas != 0)) {
			                        return;
			                    }
			                }
			            }
			        } catch (DTFJException e) {
			            // A read error stops the scan of this section only; later sections and
			            // address spaces are still scanned.
			            break;
			        }
			    }
			}
		}
	}








	public String getImageDescription() {
		if (oldFormat) {
			return "Old (flat-file) format SDFF file";
        } else {
        	// dumpFormatVersion is the version reported by the archive stream in
        	// isSupportedSource.
        	return "New (JAR archive) format [version " + dumpFormatVersion + "] SDFF file";
        }
	}





	public long getInstalledMemory() throws DataUnavailable {
		throw new DataUnavailable("Unimplemented method getInstalledMemory()");
	}





	public long getCreationTime() throws DataUnavailable {
		// -1 marks a dump whose archive supplied no timestamp.
		if (dumpTimeStamp == -1) {
			throw new DataUnavailable("Dump's file stamp was not stored in SDFF file.");    	
		} else {
			return dumpTimeStamp;
		}
	}

	/**
	 * Builds an hpi_ras_t data object at ras.hpiRas in context, the first address space set by
	 * loadAddressSpaces, and returns its reader; getLinuxProcType resolves field paths through
	 * this reader.
	 */
	protected DataLocator getHpiReader() throws CorruptDataException {
		DataLocator hpiReader = null;
        
		DataObject hpiras = new DataObject(null, "hpi_ras_t", context);
		hpiras.setAddress(getRas().hpiRas);
		hpiReader = (DataLocator) hpiras.getReader();
		return hpiReader;
	}
	
	
	/**
	 * Closes both handles and ignores errors from closing, so it can run from the constructor's
	 * error paths when either handle is still null.
	 */
	public void close() {
		if (sdffRaf != null) {
			try {sdffRaf.close();} catch (IOException e) {}
		}

		if (dumpRaf != null) {
			try {dumpRaf.close();} catch (IOException e) {}
		}
		
	}


	public Properties getProperties() {
		return null;
	}


	public URI getSource() {
		return null;
	}
	
}
