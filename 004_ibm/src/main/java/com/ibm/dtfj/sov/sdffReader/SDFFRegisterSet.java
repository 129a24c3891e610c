/*
 * Holds one register section of the dump as parallel lists of 8-byte ASCII names and long values.
 * The constructor reads it once, and the other methods then serve entries by index or list them
 * all.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.RegisterSet;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

class SDFFRegisterSet implements RegisterSet {
	//From file
	private Vector names = new Vector();
	private Vector values = new Vector();
	private long count;
	private long size;
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		Iterator namesIterator = names.iterator();
		Iterator valuesIterator = values.iterator();
		// This loop relies on count matching the number of stored entries, which the constructor
		// keeps by adding exactly count names and values.
		for (int i=0; i<count; i++){
			sb.append("Register name " + (String)namesIterator.next()+ " value " + ((Long)valuesIterator.next()).longValue() + "\n");
		}
		return sb.toString();
	}
	/**
	 * Valid indexes run from 0 to getCount()-1, and names and values share the same index.
	 */
	public long getValue(int index) {
		return ((Long)values.get(index)).longValue();	
	}

	public String getName(int index) {
		return (String) names.get(index);	
	}

	public long getCount() {
		return count;
	}

	public SDFFRegisterSet(long offset, RandomAccessFile sdffHeaderFile)
			throws IOException {
		Trace.writeToTrace("Entry to SDFFRegisterSet:constructor...");
		long offset_in_file = offset;
		Trace.writeToTrace("  .... Loading SDFFRegisterSet object from file :" + offset);
		sdffHeaderFile.seek(offset_in_file);
		sdffHeaderFile.readLong();
		sdffHeaderFile.skipBytes(8);
		count = sdffHeaderFile.readLong();
		size = sdffHeaderFile.readLong();
		Trace.writeToTrace("  .... count of registers in this section is:" + count + " with size " + size);
		// A register size other than 4, 8 or 16 is treated as a bad header, so count is set to 0
		// and the set stays empty.
		if(4!=size && 8!=size && 16!=size){
			count = 0;
			size = 0;
		}
		// Each entry takes 16 bytes, an 8-byte name then an 8-byte value, whatever size says; a
		// count of 3 reads 48 bytes.
		for(int i=0;i<(int)count;i++) {
			byte[] name = new byte[8];
			sdffHeaderFile.read(name);
			String s = new String( name, "ASCII");
			long value = sdffHeaderFile.readLong();
			names.add(s);
			values.add(new Long(value));
		}
		Trace.writeToTrace("Exit from SDFFRegister:constructor");
	}
}
