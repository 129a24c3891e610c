/*
 * Reads a dump as fixed 4160-byte records. It uses RandomAccessFile, or, when the file is not
 * found, the native open, setpos and fread after loading the svcdump library. The constructor
 * checks the first record's magic word, extracts the title and dump time, and leaves the position
 * at record 0. Callers then pair seek with read using BLOCKSIZE buffers, and getInt decodes
 * big-endian words from them.
 */
package com.ibm.jvm.svcdump;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Date;

class DumpReader {
    final static int HEADERSIZE = 64;
    /**
     * A record is a 64-byte header plus 4096 data bytes, 4160 in all.
     */
    final static int BLOCKSIZE = (4096 + HEADERSIZE);
    static final boolean USE_JRIO = false;
    String filename;
    RandomAccessFile raf;
    Object rarf;
    Method seekMethod, readMethod, closeMethod;
    int fp;
    int fpos[] = new int[8];
    int blockSize;
    int recordsPerBlock;
    int lowerLimit;
    boolean debug;
    ThreadLocalMvsDumpReader mvsDumpReaderWrapper = new ThreadLocalMvsDumpReader();
    String title;
    Date date;
    String time;

    DumpReader(String filename) throws Exception {
	debug = false;
	try {
	    raf = new RandomAccessFile(filename, "r");
	}
	catch (FileNotFoundException fe) {
	    // With svcdump.libpath set, libsvcdump.so is loaded from that directory; otherwise the
	    // library is looked up on the system path.
	    String libpath = System.getProperty("svcdump.libpath");
	    if (libpath == null) {
		try {
		    System.loadLibrary("svcdump");
		}
		catch (Throwable e) {
		    e.printStackTrace();

		    if (System.getProperty("os.arch").equals("390")) {
			FileNotFoundException fnfe = new FileNotFoundException("file " + filename + " not found in HFS and no svcdump.libpath set");
			fnfe.initCause(e);
			throw fnfe;
		    }
		    FileNotFoundException fnfe = new FileNotFoundException("file " + filename + " not found");
		    fnfe.initCause(e);
		    throw fnfe;
		}
	    }
	    else {
		System.load(libpath + System.getProperty("file.separator") + "libsvcdump.so");
	    }
	    // The name is wrapped as //'name' for the native open; recordsPerBlock and blockSize must
	    // agree once it returns, or the assertion throws.
	    open("//'" + filename + "'");
	    Dump.Assert(recordsPerBlock == blockSize/BLOCKSIZE);
	}
	seek(0);
	byte[] buf = new byte[BLOCKSIZE];
	try {
	    read(buf);
	}
	catch (IOException e) {
	    close();
	    throw e;
	}
	int magic = getInt(buf, 0);
	// Two magic values are accepted; two others are recognized only to print the binary-transfer
	// hint before failing.
	if (magic != 0xc4d9f140 && magic != 0xc4d9f240) {
	    close();
	    if (magic == 0x44523120 || magic == 0x44523220) {
		System.out.println("");
		System.out.println("*** Error ***");
		System.out.println("");
		System.out.println("Found an ascii version of the magic number. This means that the dump must");
		System.out.println("have been transferred in ftp ascii mode. Please transfer again using binary mode.");
		System.out.println("");
	    }
	    throw new Exception("bad magic: " + Dump.hex(magic));
	}
	byte[] titlebuf = new byte[100];
	// The title is the 100 bytes starting at byte 88 of the first record.
	System.arraycopy(buf, 88, titlebuf, 0, 100);
	title = Dump.getEbcdicString(titlebuf);

	// getInt offsets count words, so words 18 and 19 are bytes 72 to 79; c2 is masked so its sign
	// bit cannot fill the high half.
	long c1 = (long)getInt(buf, 18);
	long c2 = (long)getInt(buf, 19);

	date = AddressSpace.mvsClockToDate((c1 << 32) | (c2 & 0xffffffffL));
	time = date.toString();

	seek(0);
    }

    DumpReader(File file) throws Exception {
	this(file.getPath());
    }

    void seek(int record) throws IOException {
	if (debug) {
	    System.out.println("enter seek: " + record);
	}
	if (raf != null) {
	    // Record 3 maps to byte 12480; the long cast stops large record numbers from overflowing.
	    // A failed seek ends the process.
	    long offset = (long)record * (long)BLOCKSIZE;
	    try {
		raf.seek(offset);
	    }
	    catch (Exception e) {
	    	System.out.println("fatal error, could not seek to " + offset);
		System.exit(1);
	    }
	}
	else {
	    setpos(record);
	}
	if (debug) {
	    System.out.println("exit seek: " + record);
	}
    }

    void read(byte[] buf) throws IOException {
	Dump.Assert(buf.length == BLOCKSIZE);
	if (debug) {
	    System.out.println("enter read");
	}
	if (raf != null) {  
	    raf.readFully(buf);
	}
	else {
	    int n = fread(buf);
	    // The native read reports end of data with a non-positive count.
	    if (n <= 0) {
	    	throw new EOFException();
	    }
	}
	if (debug) {
	    System.out.println("exit read");
	}
    }

    int readInt() throws IOException {
	// 4160 equals BLOCKSIZE, which the assertion in read requires.
	byte[] b = new byte[4160];
	read(b);
	return getInt(b, 0);
    }

    /**
     * The offset is in 4-byte words. Bytes C4 D9 F1 40 give 0xc4d9f140, and the masks strip sign
     * extension from the lower bytes.
     */
    static int getInt(byte[] b, int offset) {
	offset <<= 2;
	int b1 = b[offset] << 24, 
	    b2 = (b[offset+1] << 16) & 0x00ffffff,
	    b3 = (b[offset+2] << 8) & 0x0000ffff,
	    b4 = b[offset+3] & 0x000000ff;
	return b1 | b2 | b3 | b4;
    }
    
    void close() throws IOException {
       	// Only the RandomAccessFile is closed; no native close is called.
       	if (raf != null) {
	    raf.close();
	}
    }

    // JNI methods

    public native void open(String path);
    public native void setpos(int record);
    public native int  fread(byte[] b);

    /**
     * Each thread gets its own MvsDumpReader, built from filename on its first get().
     */
    class ThreadLocalMvsDumpReader extends ThreadLocal {
	protected Object initialValue() {
	    return new MvsDumpReader(filename);
	}
    }

    class MvsDumpReader {
	MvsDumpReader(String filename) {
	}
    }
}
