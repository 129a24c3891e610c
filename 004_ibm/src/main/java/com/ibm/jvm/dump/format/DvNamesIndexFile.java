/*
 * Builds and reads a disk index in a .jfod file that maps each class name to the heap addresses of
 * its instances, with an instance count and total byte size. Each write appends a 16-byte instance
 * record linked to the class's previous newest record. Commit appends the class table and stores
 * its offset in the header. Reopening a file whose checksum matches loads that table instead.
 * Queries walk a class's chain from its newest record through InstanceIterator.
 */
package com.ibm.jvm.dump.format;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class DvNamesIndexFile {
	/**
	 * Set once the class table is loaded from disk or written by commit; commit returns at once
	 * when it is set.
	 */
	public boolean isComplete = false;
	/**
	 * File offset of the long holding the class table's offset: 16, just past the 4-byte
	 * identifier, the int version and the long checksum.
	 */
	private long NamesOffset;
	/**
	 * Class table offset read from the header; 0 means no table was ever committed.
	 */
	private long ClassNameData;
	public final static int SORT_BY_NAME =0;
	public final static int SORT_BY_COUNT = 1;
	public final static int SORT_BY_TOTAL_SIZE = 2;

	/**
	 * Keys are interned class names and values the matching JClass, so iteration runs in name
	 * order.
	 */
	private TreeMap objectIndex;


	private static final int VERSION = 1;
	private static String dataFileIdentifier = "JFOD";
	private static String classNameDataIdentifier = "JFNI";

	private RandomAccessFile dataFile;


	private class InstanceIterator implements Iterator {
		JInstance instance;

		InstanceIterator(long offset) {
			try {
				instance = new JInstance(offset);
			} catch (IOException e) {
				System.err.println("JVMDF002: Unable to read index data file. " + e);
				instance = null;
			}
		}
		public boolean hasNext() {
			if (instance != null)
				return true;
			return false;
		}

		public Object next() {
			JInstance savedInstance = instance;
			// A nextRecord of 0 ends the chain, which works because offset 0 holds the header,
			// never a record.
			if (instance.nextRecord == 0)
				instance = null;
			else {
				try {
					instance = new JInstance(instance.nextRecord);
				} catch (IOException e) {
					System.err.println("JVMDF003: Unable to read index data file. " + e);
					instance = null;
				}
			}
			return savedInstance;
		}
		public void remove() {
			throw new RuntimeException("JVMDF004: No DvNamesIndex$InstanceIterator.remove method.");
		}
	}

	private class CompareByCount implements Comparator {
		public int compare(Object o1, Object o2) {
			JClass jclass1=(JClass)o1;
			JClass jclass2=(JClass)o2;
			int diff = jclass1.count - jclass2.count;
			if (diff != 0)
				return diff;
			// Equal counts fall back to name order so the TreeSet keeps each class instead of
			// dropping one as a duplicate.
			return jclass1.name.compareTo(jclass2.name);

		}

		public boolean equals(Object o) {
			JClass jclass = (JClass)o;
			if (this.compare(this,o) == 0)
				return true;
			else return false;
		}

	}

	private class CompareByTotalSize implements Comparator {
		public int compare(Object o1, Object o2) {
			JClass jclass1=(JClass)o1;
			JClass jclass2=(JClass)o2;

			long diff = jclass1.totalSize - jclass2.totalSize;
			if (diff != 0)
				return diff > 0 ? 1 : -1;
			// Tie-break on name so classes with equal sizes are not merged by the TreeSet
			return jclass1.name.compareTo(jclass2.name);

		}

		public boolean equals(Object o) {
			JClass jclass = (JClass)o;
			if (this.compare(this,o) == 0)
				return true;
			else return false;
		}

	}


	/**
	 * jinstance is the file offset of this class's newest instance record, or 0 while it has none.
	 */
	private class JClass {
		String name;
		long jinstance;
		long totalSize;
		int count=0;

		JClass(String name) {
			this.name = name.intern();
		}

		Iterator getIterator() {
			return new InstanceIterator(jinstance);
		}

		/**
		 * Layout: int byte length, name bytes in the default charset, long chain head, long total
		 * size, int count; the constructor below reads the same order.
		 */
		void write(DataOutput stream) throws IOException {
			byte[] nameBytes = name.getBytes();
			stream.writeInt(nameBytes.length);
			stream.write(nameBytes);
			stream.writeLong(jinstance);
			stream.writeLong(totalSize);
			stream.writeInt(count);
		}

		JClass(DataInput stream) throws IOException {
			int strlen = stream.readInt();
			byte[] nameBuffer = new byte[strlen];
			stream.readFully(nameBuffer);
			name = new String(nameBuffer).intern();
			jinstance = stream.readLong();
			totalSize = stream.readLong();
			count = stream.readInt();
		}
	}

	/**
	 * One 16-byte record: the object address, then the offset of the class's next older record.
	 */
	private class JInstance {
		long address;
		long nextRecord;

		JInstance(long address, long nextRecord) {
			this.address = address;
			this.nextRecord=nextRecord;
		}


		JInstance(long offset) throws IOException {
			dataFile.seek(offset);
			address = dataFile.readLong();
			nextRecord=dataFile.readLong();
		}

		private void write() throws IOException {
			dataFile.writeLong(address);
			dataFile.writeLong(nextRecord);
		}
	}


	/**
	 * Loads and returns marked complete only when identifier, version and checksum match and a
	 * class table with its JFNI tag is present.
	 */
	public DvNamesIndexFile(String fileName, long checkSum) throws IOException {
		try {
			dataFile = new RandomAccessFile(fileName + ".jfod","r");
			if (checkHeader(dataFile,checkSum) && ClassNameData != 0) {
				dataFile.seek(ClassNameData);
				byte[] eyeCatcher = new byte[4];
				dataFile.readFully(eyeCatcher);
				if (new String(eyeCatcher).equals(classNameDataIdentifier)) {
					objectIndex = new TreeMap();
					int numEntries = dataFile.readInt();
					for (int i=0; i< numEntries; i++) {
						JClass jclass = new JClass(dataFile);
						objectIndex.put(jclass.name, jclass);
					}
					isComplete = true;
					return;
				}

			}
		} catch (Exception e){}
		// Any failure above, including a missing file, reaches here and the file is rebuilt.
		if (dataFile != null)
			dataFile.close();
		// Can't reopen it, so we must be creating it
		dataFile = new RandomAccessFile(fileName + ".jfod","rw");
		writeHeader(dataFile, checkSum);
		NamesOffset = dataFile.getFilePointer();
		// The first zero sits at NamesOffset and marks the class table as not yet written; the
		// header is now 32 bytes.
		dataFile.writeLong(0);
		dataFile.writeLong(0);
		objectIndex = new TreeMap();
	}

	private boolean checkHeader(DataInput stream, long checkSum) throws IOException {
		byte[] identifier = new byte[4];
		stream.readFully(identifier);
		int version = stream.readInt();
		long sum = stream.readLong();
		NamesOffset = dataFile.getFilePointer();
		ClassNameData = stream.readLong();
		if (    (new String(identifier).equals(dataFileIdentifier))
			&& (version == VERSION)
			&& (checkSum == sum)
			&& (ClassNameData != 0)
			)
			return true;
		return false;
	}

	private void writeHeader(DataOutput stream,long checkSum) throws IOException {
		stream.write(dataFileIdentifier.getBytes());
		stream.writeInt(VERSION);
		stream.writeLong(checkSum);
	}

	public void commit()  {
		if (isComplete) return;
		try {
			dataFile.seek(NamesOffset);
			// The current length is where the table will start, so it is stored first and the
			// table is then appended there.
			dataFile.writeLong(dataFile.length());
			dataFile.seek(dataFile.length());
			dataFile.write(classNameDataIdentifier.getBytes());
			dataFile.writeInt(objectIndex.size());
			Iterator ind = objectIndex.keySet().iterator();
			while (ind.hasNext()) {
				Object className = ind.next();
				JClass jclass = (JClass)objectIndex.get(className);
				jclass.write(dataFile);
			}
		} catch (Exception e) {System.err.println("JVMDF0001: Unable to write the NamesIndex file " + e);}
		isComplete = true;
	}

	public int getInstanceCountForClass(String className) {
		int count=0;
		JClass jclass = getClass(className);
		if (jclass != null)
			count = jclass.count;
		return count;
	}

	public long getInstanceSizeForClass(String className) {
		long size=0;
		JClass jclass = getClass(className);
		if (jclass != null)
			size = jclass.totalSize/jclass.count;
		return size;

	}
	private JClass getClass(String className) {
		return (JClass)objectIndex.get(className.intern());
	}
	/**
	 * Addresses come out newest first because the chain runs from the latest write back; null for
	 * an unknown class.
	 */
	public long[] getInstancesForClass(String className) {
		JClass jclass = getClass(className);
		if (jclass == null) return null;
		int count = jclass.count;
		int index = 0;
		long[] list = new long[count];
		Iterator instanceIterator = jclass.getIterator();
		while (instanceIterator.hasNext()) {
			JInstance instance = (JInstance)instanceIterator.next();
			list[index++] = instance.address;
		}
		return list;
	}

	/**
	 * Fills rLongArray in write order with a window that skips the oldest startpoint instances;
	 * unused slots stay 0. With 10 instances and a 4-slot array, startpoint 0 gives tooMany 6, so
	 * the six newest are skipped and slots 0 to 3 get writes 1 to 4; startpoint 8 gives tooMany
	 * -2, so filling starts at slot 1 and slots 0 and 1 get writes 9 and 10.
	 */
	public long getInstancesForClass(String className,int startpoint, long ongoingmemory, long []rLongArray) {
		Arrays.fill(rLongArray,0) ;
		JClass jclass = getClass(className);
		if (jclass == null) return 0;
		int capacity=rLongArray.length ;
		int tooMany= jclass.count - startpoint - capacity;
		Iterator keyIterator = jclass.getIterator();
		while (tooMany > 0) {keyIterator.next(); tooMany--;}
		int index =rLongArray.length-1+tooMany ;
		while (keyIterator.hasNext() && index >= 0) {
			rLongArray[index--]=((JInstance)keyIterator.next()).address;
		}
		// Returns the slot filled first, which is the newest address in the window.
		return rLongArray[rLongArray.length -1+tooMany ];
	}

	public Vector getAllClassNames() {
		return new Vector(objectIndex.keySet());
	}

	/**
	 * SORT_BY_NAME uses the map's name order; the other two criteria go through a TreeSet with the
	 * matching comparator, and any other value throws IllegalArgumentException.
	 */
	public Vector summary(int sortCriterion, boolean ascendingOrder) {

		Vector output = new Vector(objectIndex.size());
		int index;
		int incr;
		if (ascendingOrder) {
			index = 0;
			incr = 1;
		} else {
			// each line goes in before the ones already there
			index = 0;
			incr = 0;
		}

		long totalBytes = 0;
		long totalObjects = 0;
		if (sortCriterion == SORT_BY_NAME) {
			Iterator ind = objectIndex.keySet().iterator();
			while (ind.hasNext()) {
				Object className = ind.next();
				JClass jclass = (JClass) objectIndex.get(className);

				output.add(index, new String(jclass.name + " : "
								+ jclass.count + "   " + jclass.totalSize + " bytes"));
				index += incr;
				totalObjects += jclass.count;
				totalBytes += jclass.totalSize;
			}
		} else {

			TreeSet list=null;
			switch (sortCriterion) {
				case SORT_BY_COUNT :
					list = new TreeSet(new CompareByCount());
					break;
				case SORT_BY_TOTAL_SIZE :
					list = new TreeSet(new CompareByTotalSize());
					break;
				default :
					throw new IllegalArgumentException(
						"JVMDF005: Invalid sort criterion " + sortCriterion);
			}
			Iterator ind = objectIndex.values().iterator();

			while (ind.hasNext()) {
				JClass jclass = (JClass) ind.next();
				list.add(jclass);
				totalObjects += jclass.count;
				totalBytes += jclass.totalSize;
			}

			Iterator ind2 = list.iterator();
			while (ind2.hasNext()) {
				JClass jclass = (JClass) ind2.next();
				output.add(index, new String(jclass.name + " : "
								+ jclass.count + "   " + jclass.totalSize + " bytes"));
				index += incr;
			}

		}
		// The blank line and totals are added after the loops, so they stay at the end in either
		// order.
		output.add("");
		output.add(
			new String(
				"Total number of objects = "
					+ totalObjects
					+ " Total byte count = "
					+ totalBytes));

		return output;
	}

	/**
	 * Records an object instance of the given class in the index file.
	 * 
	 * @param className is the name of the class for this object
	 * @param objectAddress is the heap address of the object being written
	 * @param heapId is the DvHeap heap identifier
	 * @param objLen is the size of the object in bytes
	 * @return true if the write was successful, else false
	 */

	public boolean write(
		String className,
		long objectAddress,
		short heapId,
		long objLen) {

		JClass jclass = getClass(className);
		if (jclass == null) {
			jclass = new JClass(className);
			objectIndex.put(jclass.name, jclass);
		}

		jclass.count++;
		jclass.totalSize += objLen;
		// The new record points at the current head, so it becomes the newest link.
		JInstance jinstance = new JInstance(objectAddress, jclass.jinstance);

		try {
			// The record goes at the end of the file; reading instances before commit seeks
			// elsewhere, so the pointer is moved back to the end first.
			dataFile.seek(dataFile.length());
			// The head moves to the offset where this record is about to be written.
			jclass.jinstance = dataFile.getFilePointer();
			jinstance.write();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
