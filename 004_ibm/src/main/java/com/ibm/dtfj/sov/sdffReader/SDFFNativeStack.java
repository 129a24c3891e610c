/*
 * Reads one native stack descriptor from a random-access file at a given offset and exposes its
 * frames through an iterator. The constructor reads the descriptor size, the optional trailing
 * metadata and the frame count. The iterator then reads frame records one after another, starting
 * just after that header. Each record is five longs followed by the name bytes. Both the
 * constructor and the iterator share the file and its position. If the constructor fails,
 * iteration yields a single corrupt-data entry instead of frames.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImageStackFrameImpl;
import com.ibm.dtfj.sov.image.NativeStackProxy;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class SDFFNativeStack extends NativeStackProxy
{
	/**
	 * A value of -1 in the descriptor's final 8 bytes means no metadata is stored.
	 */
	private long nullMetaData = -1;
	private byte[] metadata;

	private long offset_in_file;
	private RandomAccessFile sdffHeaderFile;
	private int  numFrames;
	private AddressSpaceProxy context;
	/**
	 * Stays null unless the constructor caught an IOException; iterator() then returns this
	 * one-entry list instead of frames.
	 */
	private Vector badNativeStack=null;

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator frameIterator = iterator();
		while (frameIterator.hasNext())
		{
			sb.append(frameIterator.next().toString() + "\n");
		}
		return(sb.toString());
	}

	//Create a NativeStack starting at the given offset
	public SDFFNativeStack(long offset, RandomAccessFile sdffHeaderFile, AddressSpaceProxy context)
	{
		super(0);
		Trace.writeToTrace("Entry to SDFFNativeStack:loadFromFile...");
		this.context = context;
		this.offset_in_file = offset;
		Trace.writeToTrace("  .... Loading SDFFNativeStack object from file :"+offset);
		this.sdffHeaderFile = sdffHeaderFile;
		try
		{
			// Read in number of stack frames for this native stack
			sdffHeaderFile.seek(offset_in_file);
			long nstackSize = sdffHeaderFile.readLong();		// nstackSize (long) - total size of native stack descriptor.
			sdffHeaderFile.skipBytes(8);						// SDFFTag
			// The metadata size is the last long of the descriptor, so it sits at offset +
			// nstackSize - 8.
			sdffHeaderFile.seek(offset_in_file + nstackSize - 8);
			long metadata_offset = sdffHeaderFile.readLong();		// size of the metadata stored before this trailing value
			if (metadata_offset != nullMetaData)
			{
				// The metadata must fit before the trailing long; with nstackSize 100, at most 92
				// bytes are accepted.
				if (metadata_offset < 0 || metadata_offset > Math.min(nstackSize - 8, sdffHeaderFile.length()))
				{
					throw new IOException("Invalid native stack metadata size: " + metadata_offset);
				}
				metadata = new byte[(int)metadata_offset];
				// Metadata ends where the trailing long begins: size 20 with nstackSize 100 spans
				// offset+72 up to offset+92.
				sdffHeaderFile.seek(offset_in_file + nstackSize - 8 - metadata_offset);
				sdffHeaderFile.read(metadata);
				String s = new String(metadata);
				System.out.println("nstackmd:" + s);
			}
			// The frame count follows the 8-byte size and the 8-byte tag.
			sdffHeaderFile.seek(offset_in_file+16);
			numFrames = (int)sdffHeaderFile.readLong();
		}
		catch(IOException e)
		{
			ErrorLog.output("IOException in SDFFNativeStack: loadFromFile");
			// numFrames keeps its default of 0 here, and getNumFrames reports that.
			badNativeStack = new Vector(1);
			badNativeStack.add(new CorruptDataImpl("Initialization of SDFFNative stack failed due to IOException: "+e));
		}
		Trace.writeToTrace("Exit from SDFFNativeStack:loadFromFile");
	}

	public Iterator iterator()
	{
		// Return the corrupt data entry if initialization failed
		if (badNativeStack!=null)
		{
			return(badNativeStack.iterator());
		}
		else
		{
			return(new Iterator() {
				private int currentFrame=0;
				// The first frame record begins after size, tag and frame count, 24 bytes past the
				// descriptor start.
				private long currentFrameOffset= offset_in_file + 16 + 8; //Account for nFrames
				public Object next() {
					// Past the end this returns null rather than throwing NoSuchElementException.
					if(!hasNext()) {
						return null;
					}
					ImageStackFrameImpl nframe = new ImageStackFrameImpl(context);
					try
					{
						sdffHeaderFile.seek(currentFrameOffset);
						nframe.setMb(sdffHeaderFile.readLong());
						nframe.setPc(sdffHeaderFile.readLong());                  // program counter
						nframe.setBp(sdffHeaderFile.readLong());                  // Base pointer
						nframe.setFrameType((int)sdffHeaderFile.readLong());          // This frame procedure's type.
						long rawNameLen = sdffHeaderFile.readLong();
						// Rejects a name length larger than the bytes left in the file before any
						// array is allocated.
						if (rawNameLen > sdffHeaderFile.length() - sdffHeaderFile.getFilePointer())
						{
							throw new IOException("Procedure name length exceeds file size: " + rawNameLen);
						}
						// A zero or negative length leaves the frame without a name.
						int nameLen = (rawNameLen > 0) ? (int)rawNameLen : 0;
						byte[] name;
						if (nameLen > 0)
						{
							name = new byte[nameLen];
							if (name!=null)
							{
								sdffHeaderFile.read(name);
								// For bytes "foo" followed by two zero bytes, nameLen drops from 5
								// to 3.
								while (nameLen>1)	//strip trailing zero bytes, keeping at least one byte
								{
									if (name[nameLen -1] == 0)
									{
										nameLen--;
									}
									else
									{
										break;
									}
								}
							}
							nframe.setName(transformProcedureName(new String(name, 0, nameLen, "ASCII")));
						}
						// Each call seeks to this saved position, so frames are read in order even
						// if other reads move the shared file pointer between calls.
						currentFrameOffset = sdffHeaderFile.getFilePointer();
					}
					catch(IOException e)
					{
						// Ending the iteration makes the corrupt-data entry the last element
						// returned.
						currentFrame = numFrames;
						return(new CorruptDataImpl("IOException while reading ImageStackFrameProxy: "+e));
					}
					currentFrame++;
					return (nframe);
				}

				public boolean hasNext() {
					if (currentFrame < numFrames)
					{
						return true;
					}
					else
					{
						return false;
					}
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			});
		}
	}

	public long getNumFrames()
	{
		return (numFrames);
	}

	/* convert the raw procedure name into a more readable form, depending on the platform */
	public String transformProcedureName(String procname)
	{
		String libname = null;
		String sourcefile = null;
		String entrypoint = null;
		StringBuffer returnValue;

		// Only linux, windows and aix names are parsed; for any other platform all three parts
		// stay null and the result is an empty string.
		if (context.getPlatformName().equals("linux") || context.getPlatformName().equals("windows"))
		{
			/* step one - see if there is a + sign in the procname */
			int plusInd = procname.indexOf('+');
			if (plusInd == -1){
				// Without '+', "run(Foo.java:12)" gives entrypoint "run" and sourcefile
				// "Foo.java+12", so the result is "(Foo.java+12)::run".
				int osquare = procname.indexOf('(');
				if (osquare!= -1){
					entrypoint = procname.substring(0, osquare);
					int csquare = procname.indexOf(')', osquare);
					sourcefile = procname.substring(osquare+1, (csquare != -1) ? csquare : procname.length());
					// "Foo.java:Compiled method" is cut back to "Foo.java".
					if (sourcefile.endsWith(":Compiled method"))
					{
						sourcefile = sourcefile.substring(0, sourcefile.indexOf(':'));
					}
					sourcefile = sourcefile.replace(':', '+');
					if (sourcefile.equals("Native method") || sourcefile.equals("")) {
						sourcefile = null;
					}
				} else {
					entrypoint = procname;
				}
			} else {
				/* we have a plus sign - the text up to the first space is the entrypoint and
				 * the contents of the ( ) is the libname
				 */
				int entrypointEnd = procname.indexOf(' ');
				// "foo+0x10 (libx.so)" gives entrypoint "foo+0x10" and libname "libx.so", so the
				// result is "libx.so::foo+0x10".
				if (entrypointEnd == -1) {
					entrypoint = null;
				} else {
					entrypoint = procname.substring(0, entrypointEnd);
				}

				int parenStart = procname.indexOf('(');
				int parenEnd = procname.indexOf(')', parenStart);
				// indexOf(')', -1) searches from the start, so both indexes are checked before
				// substring is called.
				if (parenStart == -1 || parenEnd == -1) {
					libname = null;
				} else {
					libname = procname.substring(parenStart+1, parenEnd);
				}
			}
		} else if (context.getPlatformName().equals("aix")) {
			/* the libname comes before the first brace and the entrypoint follows it */
			StringTokenizer st = new StringTokenizer(procname, "{}");
			// "libc.a{printf}" gives libname "libc.a" and entrypoint "printf", so the result is
			// "libc.a::printf"; a part equal to "???" is dropped.
			if (st.hasMoreElements()) {
				libname = st.nextToken();
			}
			if (st.hasMoreElements()) {
				entrypoint = st.nextToken();
			}
			if (entrypoint != null && entrypoint.equals("???")) {
				entrypoint = null;
			}
			if (libname != null && libname.equals("???")) {
				libname = null;
			}
		}

		/* have libname and entrypoint now */
		returnValue = new StringBuffer(procname.length());
		if (libname != null) {
			returnValue.append(libname);
		}
		if (sourcefile != null) {
			returnValue.append('(');
			returnValue.append(sourcefile);
			returnValue.append(')');
		}
		if (entrypoint != null) {
			returnValue.append("::");
			returnValue.append(entrypoint);
		}

      	return  returnValue.toString();
	}
}
