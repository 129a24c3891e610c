/*
 * Builds a dump file from a minidump, using native methods that load the core with doExtract and
 * then report its threads, registers, modules, memory ranges and environment. The constructor
 * opens the output as a RandomAccessFile shared by every writer, then writes four sections in a
 * fixed order: system info, RAS data, the process and thread tree, and memory. Each section starts
 * with a length field. Nested section objects gather their data and add up their byte sizes when
 * they are constructed, and their dump methods later write the bytes in the same layout. The
 * memory section instead writes a placeholder length, streams the range data, and then seeks back
 * to overwrite that length.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.dump.sdff.SDFFRas;
import com.ibm.jvm.dump.sdff.SdffConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Extract {
	/**
	 * Static so that the nested section classes can read it. A value of 2 or more prints section
	 * lengths to stderr, and exactly 3 adds per-range, per-thread and per-module detail.
	 */
	private static int trace = 0;
	RandomAccessFile file = null;
	/**
	 * File offset of the memory section header, which is also where its length field sits. Set in
	 * dumpMemory and read by writeLength.
	 */
	private long currFileLengthPtr = 0;

	/**
	 * One memory map entry of eight longs (64 bytes). Only start_address, memory_length and offset
	 * are filled in. The other fields are written as zero.
	 */
	class SDFFMemRanges
	{
		private long memory_id = 0;
		private long spare  = 0;
		private long start_address;
		private long memory_length;
		private long offset;
		private long flags1 = 0;
		private long flags2 = 0;
		private long flags3 = 0;
	}

	private static String sdffName;
	private static String coreName;

	/**
	 * When true, dumpMemory writes an empty memory section and an empty map in place of the range
	 * data.
	 */
	private static boolean headerOnly = false;

	/**
	 * Standard 32-byte segment header: length, type, eyecatcher and version.
	 */
	class SDFFSTD
	{
		private long length;
		private long type;
		private byte eyecatcher[] = new byte[8];
		private long version = SdffConstants.VERSION1_0_0;

		private String[] eyecatchers = {
							    SdffConstants.SEGMENT_Eye_SdffHead,
							    SdffConstants.SEGMENT_Eye_SdffPrth,
							    SdffConstants.SEGMENT_Eye_SdffMmem,
							    SdffConstants.SEGMENT_Eye_SdffMem 
							        };

		/**
		 * The type is used as an index into eyecatchers, so it must be 0 to 3 or an
		 * ArrayIndexOutOfBoundsException is thrown. The starting length of 32 is 8+8+8+8, which
		 * holds only if the eyecatcher encodes to 8 bytes.
		 */
		SDFFSTD(long i)
		{
			type = i;
			eyecatcher = eyecatchers[(int)i].getBytes();
			length = 32;
		}

		SDFFSTD(long i, long v)
		{
			this(i);
			version = v;
		}

		protected void incLength(long len)
		{
			length += len;
		}

		protected void setLength(long len)
		{
			length = len;
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("SDFFSTD: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		/**
		 * Write failures are printed and swallowed, so any following writes continue at whatever
		 * position the file reached.
		 */
		protected void dump(RandomAccessFile f)
		{	
			try {
				f.writeLong(length);
				f.writeLong(type);
				f.write(eyecatcher);
				f.writeLong(version);
			} catch (Exception exc) {
				System.err.println("Error dumping SDFFSTD section");
			}
		}
	}

	/**
	 * Returns -1 when the position can't be read, and callers store that value without checking
	 * it.
	 */
	private long getFilePointer()
	{
		long jf_fptr = -1;
		try {
			jf_fptr = file.getFilePointer();
		} catch (Exception e) {
		}
		return jf_fptr;
	}

	/**
	 * Patches the length field at currFileLengthPtr and then restores the write position.
	 * Appending continues where it left off, so this can run after the section body has been
	 * written.
	 */
	private void writeLength(long len)
	{
		long	newLen = -1;
		try {
			long saveFptr = file.getFilePointer();
			file.seek(currFileLengthPtr);
			file.writeLong(len);
			file.seek(saveFptr);
		} catch (Exception e) {
		}
	}

	/**
	 * Any existing file at sdffName is deleted first, so each run starts from an empty file.
	 * Returns false if the file can't be created or opened, and the constructor then writes
	 * nothing.
	 */
	private boolean createSDFFfile()
	{
		File fil = new File(sdffName);
	
		if (fil.exists()) fil.delete();
		try {
			fil.createNewFile();
		} catch (Exception exc) {
			System.err.println("Can't make new SDFF");
			return false;
		}

		// Create the data file
		try {
			file = new RandomAccessFile(fil, "rw");
		} catch (Exception exc) {
			System.err.println("Can't make new SDFF");
			return false;
		}
		return true;
	}

	private void closeFile()
	{
		try {
			file.close();
		} catch (IOException e) {
		}
	}

	private native int doExtract(int trace, String coreName);

	private native int getSubsystem();
	private native int getArchitecture();

	/**
	 * All work happens here. The section writers must run in this order because each one appends
	 * at the current file position. On success the file is closed before returning.
	 */
	Extract(int traceIn, String coreNameIn, String sdffNameIn, String mapName, boolean useHeaderOnly)
	{
		trace = traceIn;
		coreName = coreNameIn;
		sdffName = sdffNameIn;
		headerOnly = useHeaderOnly;
		if (!createSDFFfile()) {
			System.err.println("Can't create dump file !");
			return;
		}

		// A negative result means the core could not be read. The empty file is closed and left in
		// place.
		if (doExtract(trace, coreName) < 0) {
			System.err.println("The minidump file is missing or corrupt !");
			closeFile();
			return;
		}

		dumpSysInfo();
		dumpRas();
		dumpProcessThread();
		dumpMemory();
		closeFile();
	}

	private native void setTraceLevel(int n);
	private native int getMemoryRangeCount();

	/**
	 * A long of -1 closes a section and marks it as carrying no metadata.
	 */
	private void writeNullMetaData()
	{
		try {
			file.writeLong((long)-1);
		} catch (Exception exc) {
			System.err.println("Error writing meta data");
		}
	}

	private native long getMemRangeStart(int range);
	private native long getMemRangeLength(int range);
	private native long getNextMem(int range, byte[] buffer);

	/**
	 * Section length: 32 (the header's starting length) + 32 + 128 + 8 = 200. This matches what is
	 * written: a 32-byte header, eight ints (32 bytes), 128 reserved bytes and an 8-byte metadata
	 * long.
	 */
	private void dumpSysInfo()
	{
		SDFFSTD sdifHead = new SDFFSTD(SdffConstants.SEGMENT_SdffHead);
		byte reserved[] = new byte[128];
		
		sdifHead.setLength(	sdifHead.length +	// Length of this section
					32 +		// Length of standard header
					128 +		// Length of reserved
					8);		// Meta data
		sdifHead.dump(file);

		for (int i = 0; i < reserved.length; i++) {
			reserved[i] = (byte)0x7F;
		}
		
		try {
			file.writeInt(1);
			file.writeInt(getSubsystem());
			file.writeInt(getArchitecture());
			file.writeInt(1);		// Little endian
			file.writeInt(-1);		// Unknown CPU
			file.writeInt(1);
			file.writeInt(0);
			file.writeInt(0);		// Processor
			file.write(reserved);	
		} catch (Exception exc) {
			System.err.println("Error writing sys info");
		}

		writeNullMetaData();
	}

	private native void getRas(DvRas ras);

	/**
	 * The native getRas fills the SDFFRas object, which then serializes itself at the current
	 * position.
	 */
	private void dumpRas()
	{
		SDFFRas ras = new SDFFRas();
		
		getRas(ras);
		ras.printSdff(file);
	}

	private SDFFMemRanges[] ranges = null;
	private int nRanges = 0;

	/**
	 * The map has to come after the data because each entry records the file offset where its
	 * range was written. The section length is only known after every range has been copied.
	 */
	private void dumpMemory()
	{
		long totalFileLength = 0;
		long oldFileLength = 0;
		// In header-only mode no ranges are requested from native code, so the ranges array is
		// empty.
		nRanges = headerOnly ? 0 : getMemoryRangeCount();

		ranges = new SDFFMemRanges[nRanges];

		if (trace >= 2) System.err.println("No of mem ranges = " + getMemoryRangeCount());

		SDFFSTD sdifMmem = new SDFFSTD(SdffConstants.SEGMENT_Sdffmem);

		// Recorded before the header is dumped, so it points at the header's leading length field.
		currFileLengthPtr = getFilePointer();

		sdifMmem.dump(file);

		if (!headerOnly) {
			for (int i = 0; i < nRanges; i++) {
				ranges[i] = new SDFFMemRanges();
				long length = getMemRangeLength(i);
				long base = getMemRangeStart(i);

				if (trace == 3) System.err.println("Mem range " + i + ", start = " + Long.toHexString(base) + ", length = " + Long.toHexString(length));
				ranges[i].start_address = base;
				ranges[i].memory_length = length;
				// Taken before the write, so the map entry points at the first byte of this
				// range's data.
				ranges[i].offset = getFilePointer();
				byte[] sdffmem = new byte[(int)length];
				long returned;
				
				// A short read stops the loop and sets nRanges to the ranges already written, so
				// the map below lists only complete ranges.
				if ( (returned = getNextMem(i, sdffmem)) != length ) {
					System.err.println(" ** err * data returned length = " + returned);
					nRanges = i;
					break;
				}
				try {
					oldFileLength = getFilePointer();
					file.write(sdffmem);
				} catch (Exception exc) {
					System.err.println("Error writing memory range " + i);
					try {
						// Truncates the file back to where this range began, dropping any partial
						// data. The count is then cut to i, as for a short read.
						file.setLength(ranges[i].offset);
					} catch (Exception e) {
					}
					nRanges = i;
					break;
				}
				sdifMmem.incLength(length);
				if (trace == 3) System.err.println(" mem range "+i+" written at offset " + Long.toHexString(oldFileLength));
			}
		}

		// Final length is 32 + the sum of the written range lengths + 8 for the metadata long. For
		// example, two ranges of 0x1000 bytes give 32+8192+8 = 8232. With no ranges it is 40.
		writeLength(sdifMmem.getLength() + 8); // 8 => meta data 
		writeNullMetaData();

		SDFFSTD sdifMmap = new SDFFSTD(SdffConstants.SEGMENT_Sdffmmap);
		// For example, 3 ranges give 32 + 192 + 32 + 8 = 264 bytes. That covers the header, three
		// 64-byte entries, 32 spare bytes and the metadata long.
		sdifMmap.setLength(sdifMmap.getLength() +
				64*nRanges +	// # of mem ranges * length of each one
				32 +	// Length of spare
				8);		// Meta data

		sdifMmap.dump(file);

		// Eight longs per entry, matching the 64 bytes per range counted above. A failed write is
		// skipped silently.
		for (int i = 0; i < nRanges; i++) {
			try {
				file.writeLong(ranges[i].memory_id);
				file.writeLong(ranges[i].spare);
				file.writeLong(ranges[i].start_address);
				file.writeLong(ranges[i].memory_length);
				file.writeLong(ranges[i].offset);
				file.writeLong(ranges[i].flags1);
				file.writeLong(ranges[i].flags2);
				file.writeLong(ranges[i].flags3);
			} catch (Exception exc) {
			}
		}

		byte spare[] = new byte[32];

		for (int i = 0; i < spare.length; i++) {
			spare[i] = 0x7F;
		}
		
		try {
			file.write(spare);
		} catch (Exception exc) {
		}
		writeNullMetaData();
	}

	private native long getStackTrace(int thread, long info[]);
	private native long getThreadCount();
	private native long getThreadData(int thread, long data[]);
	private native long getCurrThread();

	/**
	 * Building SDFFPRTH gathers the whole address space, process and thread tree through native
	 * calls and sizes it. Only then does dump write it.
	 */
	private void dumpProcessThread()
	{
		SDFFPRTH sdifPrth = new SDFFPRTH();
		
		sdifPrth.dump(file);
	}

	public native void setupFrameTraverser(String mapName);
	public native int getFrameContext(int thread, ThreadContext context);

	private boolean frameSetup = false;
	private static FrameTraverser ft;

	static {
		System.loadLibrary("java");
		ft = new FrameTraverser();
	}

	/**
	 * Reads the file named by getMapName as a zip archive and copies the entries whose names start
	 * with "jvmmap" into a new temp file. If several entries match, their contents are joined one
	 * after another. If none match, the temp file is returned empty. Returns null when there is no
	 * map name or an IOException occurs, and the caller must delete the returned file.
	 */
	private File getJvmMapFile()
	{
		String mapName = getMapName();
		// See if there is a map file - if not, just create the mini
		// dump without symbolic frames
		File mapFile = null;

		if (mapFile == null && mapName != null) {
			FileInputStream map = null;
			FileOutputStream tmp = null;
			try {
				map = new FileInputStream(mapName);
				mapFile = File.createTempFile("tmp", ".map");
				tmp = new FileOutputStream(mapFile);

				ZipInputStream zis = new ZipInputStream(map);

				// Locate the map file within the jar file
				ZipEntry ze = null;

				while ((ze = zis.getNextEntry()) != null) {
					if (ze.getName().startsWith("jvmmap")) {
						// Copy the map data
						byte[] buf = new byte[1024];
						int n;
						
						while ((n = zis.read(buf, 0, 1024)) != -1) {
							tmp.write(buf, 0, n);
						}
					}
				}
				tmp.close();
				return mapFile;
			} catch (IOException io) {
				System.err.println("Not using map file");
				if (tmp != null) {
					try {
						tmp.close();
					} catch (IOException e) {
					}
				}
				if (mapFile != null) {
					mapFile.delete();
					mapFile = null;
				}
			} finally {
				if (map != null) {
					try {
						map.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Java stack of one thread. The thread's context is fetched natively and walked by the shared
	 * FrameTraverser, so setupFrameTraverser must already have run.
	 */
	class SDFFJSTACK
	{
		private SDFFJavaStack javaStack;

		SDFFJSTACK(int thread)
		{
			ThreadContext ctx = new ThreadContext();

			getFrameContext(thread, ctx);
			DvJavaFrame jFrames[] = ft.getJavaFrames(ctx);
			// Construct the persistence layer elements
			javaStack = new SDFFJavaStack(jFrames);
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("JSTACK: length = " + javaStack.getLength() + "(0x" + Long.toHexString(javaStack.getLength()) + ")");
			return javaStack.getLength();
		}

		protected void dump(RandomAccessFile f)
		{
			javaStack.printSdff(f);
		}
	}

	/**
	 * Native-frame counterpart of SDFFJSTACK, with the same need for the traverser to be set up
	 * first.
	 */
	class SDFFNSTACK
	{
		private SDFFNativeStack nativeStack;

		SDFFNSTACK(int thread)
		{
			ThreadContext ctx = new ThreadContext();

			getFrameContext(thread, ctx);
			// Locate the native frames
			DvNativeFrame nFrames[] = ft.getNativeFrames(ctx);
			// Construct the persistence layer elements
			nativeStack = new SDFFNativeStack(nFrames);
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("NSTACK: length = " + nativeStack.getLength() + "(0x" + Long.toHexString(nativeStack.getLength()) + ")");
			return nativeStack.getLength();
		}

		protected void dump(RandomAccessFile f)
		{
			nativeStack.printSdff(f);
		}
	}

	private native long getModuleCount();
	private native long getModuleData(int module, long info[]);
	private native long getModuleName(int module, char[] buf);

	class SDFFLOADED
	{
		/**
		 * One module record: start address, size and name length (24 bytes), then the name bytes
		 * and zero filler up to an 8-byte boundary.
		 */
		class MODDATA
		{
			private long startAddress;
			private long moduleSize;
			private long nameLength;
			private char[] name;
			private long length = 24;
			private transient long diff3;
			private transient long Clen = 0;
		
			MODDATA(int module)
			{
				long[] info = new long[2];
				nameLength = getModuleData(module, info);
				if (trace >= 2) System.err.println("SDFFLOADED: module " + module + ", returned length " + nameLength);
				if (trace >= 2) System.err.println("            start Address = " + " " + Long.toHexString(info[0]) + ", size = " + Long.toHexString(info[1]));
				startAddress = info[0];
				moduleSize = info[1];
				// The native call returns the size used for the char buffer. Only half that many
				// characters, Clen, are counted and written.
				name = new char[(int)nameLength];
				Clen = nameLength/2;
			
				length+=Clen;
				// Filler that reaches the next multiple of 8. For example, nameLength 26 gives
				// Clen 13, and 13 mod 8 is 5, so diff3 is 3. The record length is then 24+13+3 =
				// 40.
				diff3=8-(Clen-(Clen/8)*8);
			
				// No filler needed when the name is already 8-byte aligned
				if (diff3 == 8) { diff3 = 0; }
			
				if (trace >= 2) System.err.println("  module " + module + ", str len added " + Clen + ", filler = " + diff3);
			
				length+=diff3;
				getModuleName(module, name);
				if (trace == 3) System.err.println("SDFFLOADED: module " + module + ", name = " + new String(name));
			}

			private long getLength()
			{
				if (trace >= 2) System.err.println("MODDATA: length = " + length + "(0x" + Long.toHexString(length) + ")");

				return length;
			}

			/**
			 * Each of the first name.length/2 chars is written as its low byte only. The 7-byte
			 * zero array covers the largest possible filler.
			 */
			protected void dump(RandomAccessFile f)
			{
				byte[] zero = { 0, 0, 0, 0, 0, 0, 0 };
				int len = name.length/2;

				try {
					f.writeLong(startAddress);
					f.writeLong(moduleSize);
					f.writeLong(name.length/2);
					for (int i = 0; i < len; i++) {
						f.write((byte)name[i]);
					}
					long offset = getFilePointer();
					if (diff3 != 0) {
						f.write(zero, 0, (int)diff3);
					}
	
				} catch (Exception exc) {
					System.err.println("Error dumping LOADED:MODDATA section");
				}
			}
		}

		/**
		 * 24 bytes cover the section length, the eyecatcher and the trailing metadata long. Each
		 * module record's size is added on top.
		 */
		private long length = 24;
		private byte eyecatcher[] = {'L', 'O', 'A', 'D', 'E', 'D', ' ', ' '};
		private MODDATA[] modData;
		private long nullMetaData = -1;
		private long count = 0;

		/**
		 * Module records are fetched and sized here, so getLength is final once construction ends.
		 */
		SDFFLOADED()
		{
			count = getModuleCount();
			if (trace == 3) System.err.println("SDFFLOADED: module count = " + count);

			modData = new MODDATA[(int)count];

			for (int i = 0; i < (int)count; i++) {
				modData[i] = new MODDATA(i);
				length += modData[i].getLength();
			}
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("LOADED: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				f.writeLong(length);
				f.write(eyecatcher);
				for (int i = 0; i < (int)count; i++) {
					modData[i].dump(f);
				}
				f.writeLong((long)nullMetaData);
			} catch (Exception exc) {
				System.err.println("Error dumping LOADED section");
			}
		}
	}

	private native String getVersion();
	private native String getHomeName();
	private native String getLibName();
	private native int getEnvVarLength();
	private native long getEnvVars(byte[] vars);
	private native String getClasspath();
	private native String getCommandLine();
	private native String getMapName();

	class SDFFENVDATA
	{
		/**
		 * 64 bytes cover the length, eyecatcher, the 32-byte version field and four int size
		 * fields. Each padded string is added on top.
		 */
		private long length = 64;
		private byte eyecatcher[] = {'E', 'N', 'V', 'D', 'A', 'T', 'A', ' '};
		private byte version[] = new byte[32];
		private int homeDirLen = 0;
		private byte homeDir[];
		private int libDirSize = 0;
		private byte libDir[];
		private int envSize = 0;
		private byte env[];
		private int classSize = 0;
		private byte classPath[];
		private long nullMetaData = (long)-1;
		private byte[] metaData;
		private long metaDataLength = 0;

		SDFFENVDATA()
		{
			String notAvailable = new String("Not available");

			String jverStr = getVersion();
			if (jverStr == null) {
				jverStr = notAvailable;
			}
			byte[] b = jverStr.getBytes();
			// A version longer than the 32-byte field is cut to fit it.
			int len = Math.min(b.length, version.length);
			System.arraycopy(b, 0, version, 0, len);

			String homeName = getHomeName();
			if (homeName == null) {
				homeName = notAvailable;
			}
			len = homeName.length();
			// Rounds up to a multiple of 4. "Not available" has 13 chars, so dlen goes 12 then 16,
			// and the unused tail bytes stay zero.
			int dlen = (len / 4) << 2;
			
			if (len - dlen != 0) dlen += 4;
			homeDir = new byte[dlen];
			System.arraycopy(homeName.getBytes(), 0, homeDir, 0, homeName.length());
			homeDirLen = dlen;
			length += dlen;

			String clPath = getClasspath();
			if (clPath == null) {
				clPath = notAvailable;
			}
			len = clPath.length();
			dlen = (len / 4) << 2;
			
			if (len - dlen != 0) dlen +=4;
			classPath = new byte[dlen];
			System.arraycopy(clPath.getBytes(), 0, classPath, 0, clPath.length());
			classSize = dlen;
			length += dlen;

			String libName = getLibName();
			if (libName == null) {
				libName = notAvailable;
			}
			len = libName.length();
			dlen = (len/4) << 2;
			if (len - dlen != 0) dlen += 4;
			
			libDir = new byte[dlen];
			System.arraycopy(libName.getBytes(), 0, libDir, 0, libName.length());
			
			libDirSize = dlen;
			length += dlen;
			
			// The native side reports the raw size, the buffer is rounded up to 4 bytes, and
			// getEnvVars fills it.
			int envLength = getEnvVarLength();
			if (envLength != 0) {
				len = envLength;
				dlen = (len/4) << 2;
				if (len - dlen != 0) dlen += 4;

				envSize = dlen;
				length += dlen;

				env = new byte[dlen];
				getEnvVars(env);
			} else {
				String noEnv = notAvailable;
				// Same rounding written as (len+3)/4*4, giving 16 for the 13-char fallback text.
				dlen = ((noEnv.length()+3) /4) << 2;
				env = new byte[dlen];
				System.arraycopy(noEnv.getBytes(), 0, env, 0, noEnv.length());
				envSize = dlen;
				length += dlen;
			}

			String cmdLine = getCommandLine();
			if (cmdLine==null) {
				cmdLine = notAvailable;
			}

			// The command line is stored as metadata after the class path, prefixed with a fixed
			// label.
			String cline = "Command line = " + cmdLine;
			len = cline.length();
			dlen = (len/4) << 2;
			if (len - dlen != 0) dlen += 4;
			metaData = new byte[dlen];
			System.arraycopy(cline.getBytes(), 0, metaData, 0, cline.length());
			length += dlen;
			metaDataLength += dlen;

			// 8 more for the long that follows the metadata bytes in dump.
			length += 8;
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("ENV: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				f.writeLong(length);
				f.write(eyecatcher);
				f.write(version);
				f.writeInt(homeDirLen);
				f.write(homeDir);
				f.writeInt(libDirSize);
				f.write(libDir);
				f.writeInt(envSize);
				f.write(env);
				f.writeInt(classSize);
				f.write(classPath);
				if (metaDataLength == 0) {
					f.writeLong(nullMetaData);
				} else {
					f.write(metaData);
					f.writeLong(metaDataLength);
				}
			} catch (Exception exc) {
				System.err.println("Error dumping ENVDATA section");
			}
		}
	}

	private native SDFFREGISTER[] getRegisters(int thread, Class cl);

	private native long getExecEnv(int thread);

	/**
	 * Instances are created and filled by the native getRegisters, which receives this class. The
	 * size is the name's byte count plus an 8-byte value.
	 */
	class SDFFREGISTER
	{
		private byte[] name;
		private long value = 0;

		protected long getLength()
		{
			return name.length + 8;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				f.write(name);
				f.writeLong(value);
			} catch (Exception exc) {
				System.err.println("Error dumping REGISTER section");
			}
		}
	}
	
	class SDFFREGS
	{
		/**
		 * 40 bytes cover the length, eyecatcher, count, the constant long written after it, and
		 * the trailing metadata long.
		 */
		private long length = 40;
		private byte eyecatcher[] = {'R', 'E', 'G', 'I', 'S', 'T', 'E', 'R'};
		private long count = 0;
		private SDFFREGISTER[] regs;
		private long nullMetaData = -1;
		
		SDFFREGS(int thread)
		{
			regs = getRegisters(thread, Extract.SDFFREGISTER.class);
			count = regs.length;

			for (int i = 0; i < regs.length; i++) {
				length += regs[i].getLength();
				if (trace > 2) System.err.println("  " + regs[i].name + " = " + Long.toHexString(regs[i].value));
			}
		}
		
		protected long getLength()
		{
			if (trace >= 2) System.err.println("REGS: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				f.writeLong(length); 
				f.write(eyecatcher);
				f.writeLong(count);
				f.writeLong((long)8);
				for (int i = 0; i < count; i++) {
					regs[i].dump(f);
				}
				
				f.writeLong(nullMetaData);
			} catch (Exception exc) {
					System.err.println("Error dumping REGS section");
			}
		}
	}
	
	class SDFFTHREAD
	{
		/**
		 * 104 bytes cover the fixed fields (8+8+8+4+4+8+8+8+4+4), 32 spare bytes and the metadata
		 * long. The stacks and registers are added on top.
		 */
		private long length = 104;
		private byte eyecatcher[] = {'T', 'H', 'R', 'E', 'A', 'D', ' ', ' '};
		private long tid;
		private int type = -1;
		private int state = -1;
		private long pStack;
		private long ip;
		private long ee;
		private int processor = -1;
		private int spare1;
		private SDFFJSTACK jstack;
		private SDFFNSTACK nstack;
		private SDFFREGS registers;
		private byte spare2[] = new byte[32];
		private long nullMetaData = -1;

		SDFFTHREAD(int thread)
		{
			long info[] = new long[2];
			long rc = getStackTrace(thread, info);
			if (trace == 3) System.err.println("SDFFTHREAD: rc = " + rc + ", stack base = " + Long.toHexString(info[0]) + ". stack size = " + Long.toHexString(info[1]));
            // SDFFPROCESS overwrites this value with the one returned by getThreadData straight
            // after construction.
            ee = getExecEnv(thread);

			// Initialize frametraverser with map file if not done already
			if (!frameSetup) {
				File mapFile = getJvmMapFile();
				String mapFileName = (mapFile == null) ? null : mapFile.getPath();

				System.loadLibrary("frame");
				setupFrameTraverser(mapFileName);

				// Delete the temp jvm map file
				if (mapFile != null) mapFile.delete();
				frameSetup = true;
			}

			jstack = new SDFFJSTACK(thread);
			nstack = new SDFFNSTACK(thread);
			registers = new SDFFREGS(thread);
			// The nested sizes are added here. This is only correct because dump writes the stacks
			// and registers inside the thread record.
			length += jstack.getLength();
			length += nstack.getLength();
			length += registers.getLength();

			spare1 = 0x7f7f;

			for (int i = 0; i < spare2.length; i++) {
				spare2[i] = 0x7F;
			}
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("THREAD: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				f.writeLong(length);
				f.write(eyecatcher);
				f.writeLong(tid);
				f.writeInt(type);
				f.writeInt(state);
				f.writeLong(pStack);
				f.writeLong(ip);
				f.writeLong(ee);
				f.writeInt(processor);
				f.writeInt(spare1);
				jstack.dump(f);
				nstack.dump(f);
				registers.dump(f);
				f.write(spare2);
				f.writeLong(nullMetaData);
			} catch (Exception exc) {
				System.err.println("Error dumping THREAD section");
			}
		}
	}

	class SDFFPROCESS
	{
		/**
		 * 328 bytes cover eight 8-byte fields, the 8-byte signal name and the 256-byte command
		 * line. Threads, environment and modules are added on top.
		 */
		private long length = 328;
		private byte eyecatcher[] = {'P', 'R', 'O', 'C', 'E', 'S', 'S', ' '};
		private long pid;
		private long nThreads;
		private long currThread;
		private long signal = 0;
		private byte signalName[] = {'0','0','0','0','0','0','0','0'};
		private byte commandLine[] = new byte[256];
		private long threadOffset;
		private SDFFENVDATA env;
		private SDFFLOADED loaded;
		private SDFFTHREAD[] thread;
		private long nullMetaData = -1;

		SDFFPROCESS()
		{
			long info[] = new long[4];
			nThreads = getThreadCount();
			if (trace >= 2) System.err.println("SDFFPROCESS - threads = " + nThreads);
			thread = new SDFFTHREAD[(int)nThreads];

			// Threads are indexed 0 to nThreads-1. The tid, ip and ee come from slots 0, 2 and 3
			// of getThreadData, and slot 1 is only traced.
			for (int i = 0; i < (int)nThreads; i++) {
				thread[i] = new SDFFTHREAD(i);
				getThreadData(i, info);
				thread[i].tid = info[0];
				thread[i].ip = info[2];
				thread[i].ee = info[3];

				if (trace == 3) {
					System.err.println("SDFFPROCESS:thread " + i);
					System.err.println("  tid = " + info[0] + "(0x" + Long.toHexString(info[0]) + ")");
					System.err.println("  esp = " + Long.toHexString(info[1]));
					System.err.println("  eip = " + Long.toHexString(info[2]));
					System.err.println("  ee  = " + Long.toHexString(info[3]));
					System.err.println("  len = " + thread[i].getLength());
				}

				length += thread[i].getLength();
			}

			currThread = getCurrThread();
			if (trace == 3) System.err.println("SDFFPROCESS: curr thread = " + currThread + "(0x" + Long.toHexString(currThread) + ")");

			env = new SDFFENVDATA();
			length += env.getLength();
			
			loaded = new SDFFLOADED();

			length += loaded.getLength();
		}

		protected long getLength()
		{
			if (trace >= 2) System.err.println("PROCESS: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}
		
		protected void dump(RandomAccessFile f)
		{
			try {
				f.writeLong(length);
				f.write(eyecatcher);
				f.writeLong(pid);
				f.writeLong(nThreads);
				f.writeLong(currThread);
				f.writeLong(signal);
				f.write(signalName);
				f.write(commandLine);
				f.writeLong(threadOffset);
				// Written in the order environment, modules, threads, which differs from the order
				// they were built. Each part's size is already included in length.
				if (env != null) env.dump(f);
				loaded.dump(f);
				for (int i = 0; i < (int)nThreads; i++) {
					thread[i].dump(f);
				}
				f.writeLong(nullMetaData);
			} catch (Exception exc) {
				System.err.println("Error dumping PROCESS section");
			}
		}
	}

	class SDFFADDRESSSPACE
	{
		/**
		 * 104 bytes cover the length, eyecatcher, id, process count, the int index, 60 spare bytes
		 * and the metadata long.
		 */
		private long length = 104;
		private byte eyecatcher[] = {'A', 'D', 'D', 'R', 'S', 'P', 'C', ' '};
		private long id = 0;
		private long nProcesses = 1;
		private int index = 0;
		private byte spare[] = new byte[60];
		private SDFFPROCESS process;
		private long nullMetaData = -1;

		SDFFADDRESSSPACE()
		{
			process = new SDFFPROCESS();
			length += process.getLength();

			for (int i = 0; i < spare.length; i++) {
				spare[i] = 0x7F;
			}
		}

		protected long getLength() {
			if (trace >= 2) System.err.println("ADDSPC: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				f.writeLong(length);
				f.write(eyecatcher);
				f.writeLong(id);
				f.writeLong(nProcesses);
				f.writeInt(index);
				f.write(spare);
				process.dump(f);
				f.writeLong(nullMetaData);
			} catch (Exception exc) {
				System.err.println("Error dumping ADDRESS SPACE section");
			}
		}
	}

	class SDFFPRTH
	{
		private SDFFSTD header = null;
		private long nAddressSpaces = 1;
		private SDFFADDRESSSPACE addressSpace = null;
		private byte spare[] = new byte[32];
		private long nullMetaData = -1;
		private transient long length;

		SDFFPRTH()
		{
			header = new SDFFSTD(SdffConstants.SEGMENT_Sdffprth, 1);
			addressSpace = new SDFFADDRESSSPACE();
			// The header is set to the total size of the whole section. Because getLength adds
			// header.getLength(), calling it again after this would count the header's new value
			// instead of 32.
			header.setLength(getLength());

			for (int i = 0; i < spare.length; i++) {
				spare[i] = 0x7F;
			}
		}
		
		protected long getLength()
		{
			// Written bytes are the 32-byte header, the 8-byte count, the address space, 32 spare
			// bytes and the 8-byte metadata long. The 16 here together with the 0 cover the count
			// and the metadata long.
			length =header.getLength() + // Length of SDFFSTD header
				16 +		// nAddressSpaces + padding
				addressSpace.getLength() + // Length of SDFFADSP
				32 + // Spare 
				0; // null meta data

			if (trace >= 2) System.err.println("PRTH: length = " + length + "(0x" + Long.toHexString(length) + ")");
			return length;
		}

		protected void dump(RandomAccessFile f)
		{
			try {
				header.dump(f);
				f.writeLong(nAddressSpaces);
				addressSpace.dump(f);
				f.write(spare);
				f.writeLong(nullMetaData);
			} catch (Exception exc) {
				System.err.println("Error dumping PRTH section");
			}
		}
	}
}
