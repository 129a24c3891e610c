package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>Sdff</code> class represents a dump in the SDFF format.
 * The Sdff class provides a set of extensions to the RandomAccessFile
 * to support SDFF.
 */
public class Sdff extends RandomAccessFile {
    /* A map of the long fixups that will need to be made */
    public Vector fixup = new Vector(20);

    /**
     * align writes from this array, so its length may be at most 9.
     */
    private static byte [] pad = new byte [] {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Constructor that calls the RandomAccessFile constructor.
     */
    public Sdff(String name) throws FileNotFoundException {
	super(name, "rw");
    }

    /** 
     * Common code to printout the Big Endian long section length 
     */
    public void printLength(long start) throws IOException {
	// The length includes the 8-byte field itself: start 100, pos 164 writes 64.
	long pos = super.getFilePointer();
	super.seek(start);
	super.writeLong(pos - start);
	super.seek(pos);
    }

    /**
     * Write a number of pad bytes to align the file.
     */
    public void align(int length) throws IOException {
	long pos = this.getFilePointer();
	// Rounds up to a multiple of length: pos 13, length 8 pads 3. length must be positive.
	int toPad = (int)((pos + length-1)/length*length - pos);
	if (toPad > 0) {
	    this.write(pad, 0, toPad);
	}
    }

    /**
     * Fix up the elements in the map with a final file offset
     */
    public void fixupMap() throws IOException {
	// Fixup values are relative to this position; the map is emptied so a second call cannot add
	// them again.
	long filePointer = super.getFilePointer();
	for (Enumeration e = fixup.elements(); e.hasMoreElements();) {
	    Fixup f = (Fixup)e.nextElement();
	    //Fixup the listed offset to the next value
	    super.seek(f.offset);
	    super.writeLong(f.value + filePointer);
	    DvUtils.trace("Fixup offset " + Long.toHexString(f.offset) +
			  " from " + Long.toHexString(f.value) +
			  " to " + Long.toHexString(f.value+filePointer),
			  2, false);
	}
	super.seek(filePointer);
	fixup.removeAllElements();
    }

}
