package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.EnvVarProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.java.imp.JavaThreadImpl;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A process read from an SDFF dump. Threads and loaded libraries are parsed from the file when it
 * is built. Environment variables, runtimes and Java threads are read from process memory only
 * when first asked for.
 */
public class SDFFProcess implements ImageProcessProxy {
	
	/**
	 * Every process ever constructed is registered here under its address space. Nothing shown
	 * removes entries, so a later process for the same address space replaces the earlier one.
	 */
	private static HashMap processByAddressSpace = new HashMap();
	
	private AddressSpaceProxy context;
	//From File
	long id;
	long numThreads;
	long currentThread;
	private long signalNumber;
	String signalName;
	// If things go wrong
	String signalNameException = null;
	String commandLine = null;
	String envMetaData;
	boolean hasJavaThreads;
	boolean populatedJavaThreads = false;
	private long jvm = -1;
		
	Vector threads = new Vector();
	Vector javaThreads = new Vector();
	Vector libraries = new Vector(); //vector of ImageModuleProxy
	
	HashMap execenv_and_threads = new HashMap(); /* Map of EE address to JavaThreadProxy. */
	
	JavaRuntimeImpl javaVM = null;
	Properties envVars = null;
	Iterator envVarsIterator = null;
		
	private int java_version_size;
	private byte[] java_version;
	private int jhd_size;
	private byte[] java_home_dir;
	private int jdd_size;
	private byte[] java_dll_dir;
	private int classpath_size;
	private byte[] classpath;

	public String javaHomeDir() {
		String retString = null;
		
		if (null != java_home_dir) {
			try {
				retString = new String(java_home_dir,"ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		
		return retString;
	} // javaHomeDir()
	
	public String javaDllDir() {
		String retString = null;
		
		if (null != java_dll_dir) {
			try {
				retString = new String(java_dll_dir,"ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		
		return retString;
	} // javaDllDir()
	
	public String javaVersion() {
		String retString = null;
		
		if (null != java_version) {
			try {
				retString = new String(java_version,"ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		
		return retString;
	} // javaVersion()

	public String classPath() {
		String retString = null;
		
		if (null != classpath) {
			try {
				retString = new String(classpath,"ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		
		return retString;
	} // classpath()
	
	
	public String toString(){
		// the command line may be missing, so fall back to "Not Available"
		String theCommandLine = "Not Available";
		StringBuffer sb = new StringBuffer();
		sb.append("Process id " + id+"\n");
		
		try {
			theCommandLine = getCommandLine();
		} catch (DataUnavailable e) {
		}
		
		sb.append("commandLine " + theCommandLine +"\n");
		sb.append("Signal "+signalName+"("+signalNumber+")"+"\n");
		sb.append("ThreadCount " + numThreads+"\n");
		sb.append("CurrentThread " + currentThread+"("+Long.toHexString(currentThread)+")"+"\n");
		Iterator threadIterator = threads.iterator();
		while (threadIterator.hasNext()){
			sb.append(threadIterator.next().toString());
		}
		
		sb.append("Environment\n");

		sb.append("MetaData: " +envMetaData + "\n");
		sb.append("Java version: " + javaVersion() + "\n");
		sb.append("Java Home: " + javaHomeDir() + "\n");
		sb.append("Java DLL dir: " + javaDllDir() + "\n");
		sb.append("ClassPath : " + classPath() + "\n");

		sb.append("Environment variables :" + "\n");
		
		Iterator envVarIterator = this.getEnvVarsIterator();
		while (envVarIterator.hasNext()){
			sb.append("\t" + (EnvVarProxy)envVarIterator.next() + "\n");
		}
		
		sb.append("Loaded Libraries\n");
		Iterator libraryIterator = libraries.iterator();
		while (libraryIterator.hasNext()){
			sb.append("\t" + ((ImageModuleProxy)libraryIterator.next()).toString() + "\n");
		}
		return sb.toString();
	} // toString()
	
	/**
	 * Represents the SDFFProcess structure from the dump.
	 * 
	 */
	public SDFFProcess(long offset, long length, RandomAccessFile sdffRaf, AddressSpaceProxy context,SDFFDump theDump) throws IOException{
		// Registration happens before any read, so a process whose constructor then throws an
		// IOException stays in the map.
		processByAddressSpace.put(context,this); // Collection of all SDFFProcesses created.
		byte[] signal_Name = new byte[8];
		byte[] command_line = new byte[256];
		this.context = context;
		// The fixed header is four 8-byte words, an 8-byte signal name, a 256-byte command line
		// and one unused word: 304 bytes in all.
		id = sdffRaf.readLong();
		numThreads = sdffRaf.readLong();
		currentThread = sdffRaf.readLong();
		signalNumber = sdffRaf.readLong();
		sdffRaf.readFully(signal_Name);
		// All 8 bytes become the name, so any padding bytes stay in the string.
		try { signalName = new String(signal_Name,"ASCII");} catch (UnsupportedEncodingException e1) {signalNameException=e1.toString();}
		// These bytes only advance the file pointer; getCommandLine takes the command line from
		// the environment instead.
		sdffRaf.readFully(command_line);
		sdffRaf.readLong(); // unused field
		
		long theNearbyFeatureStart = offset;
		long nearbyFeatureLength = length;
		hasJavaThreads = false;
		
		// step through individual items in the SDFFProcess structure that are marked by "eyecatchers".
		byte[] envEye = SdffConstants.SEGMENT_Eye_SdffEnvData.getBytes();
		long whereToEndSearch = theNearbyFeatureStart + nearbyFeatureLength; //i.e. the high bound of the file offset value.
		long envOffset = theNearbyFeatureStart;
		Trace.writeToTrace("Looking for EnvData eyecatcher...");
		envOffset = FileSearcher.findNextInFile(sdffRaf, envEye, envOffset, whereToEndSearch, 1);
		Trace.writeToTrace("... returned offset is x" + Long.toHexString( envOffset));
		
		byte[] envLoaded = SdffConstants.SEGMENT_Eye_SdffLoaded.getBytes();
		whereToEndSearch = theNearbyFeatureStart + nearbyFeatureLength; //i.e. the high bound of the file offset value.
		long loadedOffset = theNearbyFeatureStart;
		Trace.writeToTrace("Looking for Loaded eyecatcher...");
		loadedOffset = FileSearcher.findNextInFile(sdffRaf, envLoaded, loadedOffset, whereToEndSearch, 1);
		Trace.writeToTrace("... returned offset is x" + Long.toHexString( loadedOffset));
		// -1 means the eyecatcher was not found. The section itself starts 8 bytes earlier, at its
		// length word.
		if(-1!=loadedOffset){
			loadLibraries(loadedOffset - 8, sdffRaf);
		}

		whereToEndSearch = theNearbyFeatureStart + nearbyFeatureLength; //i.e. the high bound of the file offset value.
		int threadCount = 0;
		byte[] eyeCatcher = SdffConstants.SEGMENT_Eye_SdffThread.getBytes();
		long x = theNearbyFeatureStart;
		try {
			// Each pass searches from x onwards. A hit adds that thread and moves x on by the
			// thread's stored length. Example: eyecatcher at 0x1008 with length 0x200 means the
			// thread spans 0x1000 to 0x1200, and the next search starts at 0x1208, where the next
			// thread's eyecatcher would sit.
			while(-1!=x){
				Trace.writeToTrace("  Looking for Thread eyecatcher...");
				x = FileSearcher.findNextInFile(sdffRaf, eyeCatcher, x, whereToEndSearch, 1);
				Trace.writeToTrace("  ... returned offset is x" + Long.toHexString( x));
				if(-1!=x){
					threadCount++;
					// the thread section starts with its 8 byte length, followed by the eyecatcher
					SDFFThread t = new SDFFThread( x - 8, sdffRaf, context,theDump);
					threads.add(t);
					
					// One Java thread is enough to mark the whole process as Java.
					if((t.getIsJava() == true) && (hasJavaThreads != true)) {
						hasJavaThreads = true;
					}
					// move the eyeCatcher search start past the thread just found,
					// using the section length stored before the eyecatcher
					sdffRaf.seek(x - 8); // back to the start of the thread structure
					x += sdffRaf.readLong(); // move beyond the size of the thread structure
				}
			}
		} catch (IOException e) {
			// An IOException ends the scan. Threads already read are kept, and this entry follows
			// them, so getThreads can yield CorruptData as well as SDFFThread items.
			threads.add(new CorruptDataImpl(("IOException while reading SDFFThreads: ")+e));
		}
		
	} // SDFFProcess()

	/**
	 * Reads the loaded modules (address, size, name) from the Loaded section.
	 */
	private void loadLibraries(long offset_in_file,RandomAccessFile raf){
		// Section layout: 8-byte length, 8-byte eyecatcher, module entries, then an 8-byte
		// metadata size in the last word. Each entry is an address, a size, a name length and the
		// name padded to 8 bytes.
		try {
			raf.seek(offset_in_file);
			long length = raf.readLong();
			Trace.writeToTrace("\tOffest of loaded subsection is "+offset_in_file + " :  length="+length);
			
			// the last word of the section holds the metadata size; the metadata is read and discarded
			raf.seek(offset_in_file + length - 8);
			long metadata_offset = raf.readLong();
			// The metadata is only read when its size fits inside the section and in an int, so a
			// corrupt size cannot cause a huge or negative allocation.
			if(-1!=metadata_offset && metadata_offset >= 0 && metadata_offset <= length - 8 && metadata_offset <= Integer.MAX_VALUE){
				byte[] dummy = new byte[(int) metadata_offset];
				raf.seek(offset_in_file + length - 8 - metadata_offset);
				raf.read(dummy);
			}
			
			// section data follows the 16 byte header (8 byte length, 8 byte eyecatcher);
			// the trailing 8 byte metadata size is not part of it
			long real_data_length = length - 24 ;
			if(real_data_length>0){
				raf.seek(offset_in_file+16);
				boolean bDone = false;	// flags when we've read everything in the section (if we are reading corrupt data, this will create problems)
				boolean bFormatError = false;
				while(!bDone && !bFormatError) {
					try {
						long modAddr;
						long modSize;
						modAddr = raf.readLong();
						modSize = raf.readLong();
						// A zero or negative name length leaves the module name empty.
						int modnameSize = (int) raf.readLong();
						String modName = "";
						if(modnameSize > 0) {
							// The name must fit in the bytes left in the section; otherwise the
							// IOException below ends parsing as a format error.
							if(modnameSize > offset_in_file + real_data_length + 16 - raf.getFilePointer()) {
								throw new IOException("Module name size " + modnameSize + " exceeds the Loaded section");
							}
							byte[] baName = new byte[modnameSize];
							raf.read(baName);
							modName = new String( baName, "ASCII");
						}
						
						Vector sectionVec = new Vector();
						// Each module gets one section covering [modAddr, modAddr+modSize), with
						// the name "unknown" and every flag false.
						sectionVec.add(new ImageSectionImpl(context, modAddr, modSize, "unknown", false, false, false, false));
						libraries.add(new ImageModuleProxy(modName, sectionVec));
						// names are padded to a multiple of 8 bytes
						int nameRemainder=modnameSize%8;
						if (nameRemainder>0){
							byte[] baPadding=new byte[8-nameRemainder];
							raf.read(baPadding);						
						}
						// Check we haven't done the last one
						if(raf.getFilePointer() >= offset_in_file+real_data_length+16)
							bDone = true;
					} catch(Exception except1) {
						ErrorLog.output("Exception in SDFFProcess.loadLibraries() (format error whilst loading module names/addresses)");
						String msg = except1.getMessage();
						if(msg != null) {
							System.out.println(msg);
						}
						except1.printStackTrace(System.out);				
						bDone = true;	// done with this loop
						bFormatError = true;	// loop failed due to an exception
					} catch(Error silly) {
						ErrorLog.output("Error in SDFFProcess.loadLibraries() (format error whilst loading module names/addresses)");
						String msg = silly.getMessage();
						if(msg != null) {
							System.out.println(msg);
						}
						silly.printStackTrace(System.out);				
						bDone = true;	// done with this loop
						bFormatError = true;	// loop failed due to an error 
					}
				} // while !done
			}
		} catch (IOException e) {
			ErrorLog.output("IOException in SDFFProcess.loadLibraries()");
			String msg = e.getMessage();
			if(msg != null) {
				System.out.println(msg);
			}
			e.printStackTrace(System.out);
		}
	} // loadLibraries()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getID()
	 */
	public String getID() {
		return Long.toString(id);
	} // getID()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getThreads()
	 */
	public Iterator getThreads() {
		return threads.iterator();
	} // getThreads()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getPointerSize()
	 */
	public int getPointerSize() {
		// The word length is in bytes, so 8 gives 64.
		return context.getWordLength().size*8;
	}

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#isJava()
	 */
	public boolean isJava() {
		return hasJavaThreads;
	} // isJava()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getMetaData()
	 */
	public byte[] getMetaData() {
		return null;
	} // getMetaData()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getSignalName()
	 */
	public String getSignalName() throws DataUnavailable {
		if (null != signalNameException)
			throw new DataUnavailable(signalNameException);
		else
			return signalName;
	}// getSignalName()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getCurrentThread()
	 */
	public ImageThread getCurrentThread() throws CorruptDataException {
		// -1 means the dump recorded no current thread.
		if (-1 == currentThread) return null;
		String currentThreadId = Long.toString(currentThread);
		// Matches thread IDs against the decimal string form of currentThread.
		for (int i= 0; i <threads.size(); i++) {
			if (!(threads.get(i) instanceof ImageThreadProxy)) continue;
			ImageThreadProxy retThread = (ImageThreadProxy) threads.get(i);
			if(retThread.getID().equals( currentThreadId)) return retThread;
		}
		return null;
	} // getCurrentThread()

        Vector envVarsVector=null;
        
        /**
         * Rebuilt on every call. Failures become CorruptData entries instead of exceptions, so
         * callers must check each element's type.
         */
        private java.util.Iterator getEnvVarsIterator() {
			envVarsVector = new Vector(); // no toString -- either we're in a Corrupt or we overrode toString
			
			{
				try {
					Iterator iterator = getEnvironment().entrySet().iterator();
					while (iterator.hasNext()) {
						envVarsVector.addElement(new EnvVarProxy(iterator.next().toString()));
					}
				} catch (CorruptDataException e) {
					envVarsVector.add(e.getCorruptData());
				} catch (DataUnavailable e) {
					envVarsVector.add(new CorruptDataImpl("DataUnavailable Exception: "+e));
				}
			}
			
                return envVarsVector.iterator();
        }

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getEnvironment()
	 */
	public Properties getEnvironment() throws DataUnavailable, CorruptDataException {
		// loadEnvVars assigns envVars before reading memory. After a MemoryAccessException the
		// partial or empty set is cleared, so later calls retry.
		if (null == envVars)
			try
			{
				// read the environment vars from memory
				loadEnvVars();
			}
			catch (MemoryAccessException e) 
			{
				envVars = null;
				CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Error getting envVars " + e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
			
		return envVars;
	} // getEnvironment();
	
	/**
         * Attempt to read the environment from memory in the process.
         *
         * @throws MemoryAccessException If no environment variable could be read.
         */	
        private void loadEnvVars() throws MemoryAccessException
        {
		envVars = new Properties();
		long envPtr = -1;
		// The RAS block comes from the address space; its jvmRas field is the start of the JVM RAS
		// structure in memory.
		long jvmRasAddress = context.getRas().jvmRas;
		// the fourth pointer after offset 24 of the RAS block is the environment; the first three are read but not used
		jvmRasAddress += 24;
		context.readPointer(jvmRasAddress);
		context.readPointer(jvmRasAddress + context.getWordLength().size);
		context.readPointer(jvmRasAddress + (2 * context.getWordLength().size));
		// Example: with 8-byte words the environment pointer is read from jvmRas+24+24 =
		// jvmRas+48.
		envPtr = context.readPointer(jvmRasAddress + (3 * context.getWordLength().size));
		Trace.writeToTrace("SDFFProcess.loadEnvVars(): envPtr is 0x" + Long.toHexString(envPtr));
		int varRead = 0;	// varRead++ indicates a successful read
		while (true) {
			// envPtr walks a null-terminated array of string pointers. Failing to read the array
			// itself always propagates, even after some variables were read.
			long envStringPtr = context.readPointer(envPtr);
			if(envStringPtr == 0) {
				return;
			}
			try {
				String envString = context.readString(envStringPtr);
				int equalsPos = envString.indexOf('=');
				if( equalsPos < 0) {
					// An entry with no '=' is stored with an empty value. A repeated name keeps
					// the last value read.
					envVars.setProperty(envString,"");
				} else {
					envVars.setProperty(envString.substring(0,equalsPos), envString.substring(equalsPos+1));
				}
				varRead++;	// indicate a read was successful
			} catch(MemoryAccessException e) {
				// Once one variable has been read, unreadable strings are skipped rather than
				// failing the whole load.
				if(varRead <= 0) {
					// did not get any good vars, pass the exception out of this function
					throw e;
				}
			}
			envPtr += context.getWordLength().size;
		}
        }
	
	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getLocks()
	 */
	public Iterator getLocks() {
		Vector locks = new Vector();
		return locks.iterator();
	} // getLocks()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#isJava()
	 */
	public boolean getIsJava() {
		return hasJavaThreads;
	} // getIsJava()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getCommandLine()
	 */
	public String getCommandLine() throws DataUnavailable {

		// The command line is cached only once found, so when it is absent the environment is
		// searched again on every call.
		if(commandLine == null) {
	                Iterator envVarIterator = this.getEnvVarsIterator();
	                // search the environment variables for the one called IBM_JAVA_COMMAND_LINE
	                while (envVarIterator.hasNext()){
	                    Object obj = envVarIterator.next();
        	            if (obj instanceof CorruptData) {
		                    continue;
			        }
				EnvVarProxy envVar =(EnvVarProxy)obj; 
				if(envVar.getName().equals("IBM_JAVA_COMMAND_LINE")){
				    commandLine = envVar.getValue();
				    break;
		               }
	                }
		}
                if(commandLine == null) {
			throw new DataUnavailable("commandLine is not available");
		}
		return commandLine;

	} // getCommandLine()

	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getLibraries()
	 */
	public Iterator getLibraries() {
		return libraries.iterator();
	} // getLibraries()

	Vector runtimes = null;
	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getRuntimes()
	 */
	public Iterator getRuntimes() {
		// Runtimes are computed once and cached, including any CorruptData entries.
		if (null == runtimes) {
			runtimes = new Vector();
	
			// find the jvm through the execution environment of the Java threads
			Iterator threadsIterator = this.getThreads();
			SDFFThread t = null;
			while(threadsIterator.hasNext()){
				Object threadObj = threadsIterator.next();
				if (!(threadObj instanceof SDFFThread)) continue;
				t = (SDFFThread) threadObj;
				// The first Java thread whose execenv has a non-zero jvmP ends the search. Errors
				// record CorruptData and move on to the next thread.
				if(false == t.getIsJava()) continue;
				
				try {
					DataObject execEnvDO = new DataObject(null, "execenv", context);	// execenv is a type name
					execEnvDO.setAddress(t.getEEAddress());
					jvm  = execEnvDO.getReader().getLong("(Long)jvmP");

					if(0 == jvm) continue; /* Don't add this one into runtimes */
					DataObject jvmDO = new DataObject(null, "Jvm", context);
					jvmDO.setAddress(jvm);
					javaVM = new JavaRuntimeImpl(jvmDO, context);				
					javaVM.setProcessAndJVM(this,jvm);
					runtimes.add(javaVM);
				} catch (CorruptDataException e) {
					runtimes.add(e.getCorruptData());
					continue;
				} catch (MemoryAccessException e) {
					runtimes.add(new CorruptDataImpl( e.getPointer(), "Error getting Runtimes: "+e.getMessage()));
					continue;
				}
				break;
			}
			
			// If no execution environment gave a jvm, scan the image sections
			// for the "MAIN" and "LOCK" eyecatchers of a jvm structure.
			if (0 == runtimes.size()) {
				Iterator sections = context.getImageSections();
				long wordsize = context.getWordLength().size;
				byte[] mainEyeCatcher = new byte[] { 'M', 'A', 'I', 'N' };
				byte[] lockEyeCatcher = new byte[] { 'L', 'O', 'C', 'K' };
				sectionLoop:
				while (sections.hasNext()) {
					ImageSectionImpl section = (ImageSectionImpl) sections.next();
					ImagePointer pointer = section.getBaseAddress();
					offsetLoop:
					for (long offset = 0; offset < section.getSize(); offset += wordsize) {
						try {
							for (long matches = 0; matches < 4; matches++)
								if (pointer.getByteAt(offset + matches) != mainEyeCatcher[(int)matches])
									continue offsetLoop;
							long address = offset + pointer.getAddress();
							DataObject jvmDO = new DataObject(null, "Jvm", context);
							jvmDO.setAddress(address);
							// The LOCK eyecatcher offset is made relative to the section base so
							// that getByteAt can read it.
							long lockOffset = jvmDO.getMemberAddress("facade.lk.header.eyecatcher") - pointer.getAddress();
							for (long matches = 0; matches < 4; matches++)
								if (pointer.getByteAt(lockOffset + matches) != lockEyeCatcher[(int)matches])
									continue offsetLoop;
							javaVM = new JavaRuntimeImpl(jvmDO, context);
							javaVM.setProcessAndJVM(this,address);
							runtimes.add(javaVM);
							break sectionLoop;
						} catch (MemoryAccessException e) {
							// Any failure abandons the rest of this section and continues with the
							// next section.
							break;
						} catch (CorruptDataException e) {
							break;
						} catch (RuntimeException e) {
							break;
						}
					}
				}
			}
		}
		return runtimes.iterator();	
	} // getRuntimes()
	
	public Ras getRas() {
		return context.getRas();
	} // getRas()
	
	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getSignalNumber()
	 */
	public int getSignalNumber() {
		// The cast keeps only the low 32 bits of the stored signal number.
		return (int) signalNumber;
	} // getSignalNumber()
	
	/**
	 * @see com.ibm.dtfj.image.ImageProcess#getExecutable()
	 */
	public ImageModule getExecutable() throws DataUnavailable, CorruptDataException {
		throw new DataUnavailable("SDFFProcess.getExecutable() missing executable information.");
	} // getExecutable()
	
	/**
	 * This function returns an iterator to a list of JavaThreadProxys
	 * If this is not initially set when the iteration of the SDFFThreads is
	 * performed, we do it on demand here.
         * @see com.ibm.dtfj.image.ImageProcess#getJavaThreads()
         */
        public Iterator getJavaThreads() {
		// With no Java threads an empty iterator is returned and populatedJavaThreads stays false.
		if(true != populatedJavaThreads) {
                        if(true != hasJavaThreads) {
                        	return (new Vector()).iterator();
                        }
                	populateVectorOfJavaThreads();
		}
                return javaThreads.iterator();
	}

	/**
	 * Return the JavaThreadProxy for an execution environment address.
	 * 
	 * @param eeAddress
	 * @return the Java thread, or null if there is none
	 */
	public JavaThreadProxy getJavaThread(Long eeAddress) {
		if(true != populatedJavaThreads) {
			if(true != hasJavaThreads) {
				return null;
			}
			populateVectorOfJavaThreads();
		}
		// Keys are Long objects compared by value, so any Long with the same EE address finds the
		// thread.
		return ((JavaThreadProxy )execenv_and_threads.get(eeAddress));
	}
	
	
	/**
	 * Build a Vector of JavaThreadProxys so they can be returned to the user.
	 */
	public void populateVectorOfJavaThreads(){
		Iterator thrs = threads.iterator();
		SDFFThread t;
		
		javaThreads = new Vector();		
		// javaVM is set only by getRuntimes, so it is run first if it has not run yet.
		if (null == javaVM) getRuntimes();
		JavaRuntimeImpl javaRuntimeImpl = javaVM;
		
		for(;thrs.hasNext();){
			Object threadObj = thrs.next();
			if (!(threadObj instanceof SDFFThread)) continue;
			t = (SDFFThread) threadObj;
			if(t.getIsJava()){
				try {
					JavaThreadImpl jt = new JavaThreadImpl(t,context,javaRuntimeImpl);
					javaThreads.add(jt);
					execenv_and_threads.put(new Long(t.getEEAddress()),jt); /* keep an indexed list of these for getJavaThread(Long eeAddress).*/
				
				} catch (CorruptDataException e) {
					// A failed thread appears here as CorruptData but gets no map entry, so
					// getJavaThread returns null for its address.
					javaThreads.add(e.getCorruptData());	// failure replaced by corrupt data item
				}
			}
		}
		populatedJavaThreads = true;
	} // populateVectorOfJavaThreads()

	public Properties getProperties() {		
		return null;
	}
} // SDFFProcess class
