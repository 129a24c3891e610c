package com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel;

import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class PortableHeapDumpRecord {
	// Reference size
	public static final byte ONE_BYTE_REF = (byte)0;
	public static final byte TWO_BYTE_REF = (byte)1;
	public static final byte FOUR_BYTE_REF = (byte)2;
	public static final byte EIGHT_BYTE_REF = (byte)3;
  /**
   * Indexed by the size codes 0 to 3 above.
   */
  public static final String[] REF_SIZE_TO_STRING = 
    { "one byte (byte)", "two byte (short)", "four byte (int)", "eight byte (long)" };
	public static final byte WORD_SIZE_32BIT = (byte)4;
	public static final byte WORD_SIZE_64BIT = (byte)8;
	
  // For right shifting the pointers to reduce their size
	public static final int ADDRESS_SHIFT_SIZE = (byte)2;
	
	/**
	 * Tag to identify the object flags. The first byte is the tag. This byte contains:
	 * 
	 * <ul><li>The object format
	 * <li>Or the handler service to be called in of an array
	 * <li>The number of reference the object holds
	 * <li>The distance to previous object (for a short object)
	 * <li>The address increase from previous object
	 * <li>The size the reference in the object (except short objects)
	 * </ul>
	 * 
	 */
	protected byte tag;
	
	/**
	 * The length of the record
	 */
	protected long length;
	
	/**
	 * Array of the references contained in the object
	 */
	protected long[] References;
	
	/**
	 * Size code of the references contained in the object (one of the *_BYTE_REF values)
	 */
	protected byte referenceSize;
	
	/**
	 * The hashcode of the class of this object.
	 */
	 protected short hashCode;

	/**
	 * The default constructor.
	 */
	public PortableHeapDumpRecord() {}
	/** 
	 * Get status of a tag bit from the first byte of the record.
	 * @param position The position of the bit starting at zero from right to left
	 * @return True the bit is set, false the bit is cleared.
	 */
	public boolean getTagBit(int position) {
		return (tag & (1<<position)) > 0;
	}
	/**
	 * Get a value from the first byte of the record. The is what field given its begin and
	 * end position. The value returned is right justified.
	 * @param beginPos Begin position from right to left starting at position 0
	 * @param endPos End position from right to left
	 * @return The integer value of the selected field.
	 */
	public int getTagValue(int beginPos, int endPos) {
		if (beginPos < 0 || endPos > 8) {
			throw new IllegalArgumentException();
		}
		// beginPos is the high bit and endPos the low bit of the field. For beginPos 7 and endPos
		// 5 the mask is 0xFF & 0x1FE0, which keeps bits 5 to 7, and the shift below returns them
		// as a value from 0 to 7. The right-shifted 0xFF also drops the sign extension of the byte
		// tag.
		int value = tag & (0xff>>>(7-beginPos)) & (0xff<<endPos);
		value >>>= endPos;
		return value;
	}
	
	/**
	 * Returns the length of this record.
	 * 
	 * @return The length of this record.
	 */
	public long getLength() {
		return length;
	}
	
	/**
	 * return the no of bytes required to represent the given long
	 * @param value the long value
	 */
	protected static byte sizeofReference(long value) {
		
		byte       size;
		
		// Picks the smallest size code whose signed range holds the value: 100 gives ONE_BYTE_REF,
		// 200 gives TWO_BYTE_REF because a byte stops at 127, and -128 still fits one byte.
		if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
			if (value <= Short.MAX_VALUE && value >= Short.MIN_VALUE) {
				if (value <= Byte.MAX_VALUE && value >= Byte.MIN_VALUE) {
					size = PortableHeapDumpRecord.ONE_BYTE_REF;
				} else {
					size = PortableHeapDumpRecord.TWO_BYTE_REF;
				}
			} else {
				size = PortableHeapDumpRecord.FOUR_BYTE_REF;
			}
		} else {
			size = PortableHeapDumpRecord.EIGHT_BYTE_REF;
		}
		return size;
	}
	/**
	 * Load the object references of the object with this address
	 */
	protected void setReferences(J9Object object) {
		long[]         refs   = object.getObjectRefs();
		byte           size;
		// Null is replaced by an empty array so writeReferences can test the length without a null
		// check.
		if (refs == null) {
			this.References = new long[0];
			return;
		}
		this.References = new long[refs.length];

		
		for (int i=0; i<refs.length; i++) {
			// Each reference is stored as the reference minus the object address, shifted right
			// by ADDRESS_SHIFT_SIZE with its sign kept, as readReference rebuilds it. For object
			// 0x1000 and reference 0xF00 that is -256 >> 2 = -64, one byte.
			this.References[i] = refs[i] - object.getObjectAddress();  
			this.References[i] >>= ADDRESS_SHIFT_SIZE;  
			
			// Retrieves what's the maximum reference size in this object
			size = sizeofReference(this.References[i]);
			// referenceSize only ever grows, so it ends as the widest size any reference in this
			// object needs; writeReferences then uses that one size for all of them.
			if (size > this.referenceSize) {
			this.referenceSize = size;
			}
		}
	}
		/**
	 * Write a reference to the stream using the given number of bytes  
	 * @param out the data output
	 * @param refSize the size of reference
	 * @param value the value of reference
	 * @throws IOException
	 */
	protected void writeReference(DataOutput out, byte refSize, long value)
		throws IOException {
		// The casts keep only the low bytes; refSize must be large enough for value or the high
		// bits are lost.
		switch (refSize) {
			case ONE_BYTE_REF:
				out.writeByte((byte)value);
				break;
			case TWO_BYTE_REF:
				out.writeShort((short)value);
				break;
			case FOUR_BYTE_REF:
				out.writeInt((int)value);
				break;
			case EIGHT_BYTE_REF:
				out.writeLong(value);
				break;
			default:
				throw new IllegalArgumentException("Wrong size argument!");
		}
	}
	/**
	* Read a single reference from the heapdump
	*/
	protected static long readReference(DataInput in, byte signature, long base)
    														throws IOException {
		long          value = 0;

		switch (signature) {
			case ONE_BYTE_REF:
				// Read values are signed, then multiplied by 4 through the shift and added to
				// base: a byte of 16 with base 0x2000 gives 0x2040.
				value = in.readByte();
				value = value << ADDRESS_SHIFT_SIZE;
				value += base;
				break;
			case TWO_BYTE_REF:
				value = in.readShort();
				value = value << ADDRESS_SHIFT_SIZE;
				value += base;
				break;
			case FOUR_BYTE_REF:
				value = (long) in.readInt() << ADDRESS_SHIFT_SIZE;
				value += base;
				break;
			case EIGHT_BYTE_REF:
				value = in.readLong();
				value = value << ADDRESS_SHIFT_SIZE;
				value += base;
				break;
			default:
				throw new IllegalArgumentException("Wrong size argument!");
		}
		return value;
	}
	
	/**
	 * Read the array of references from the heap dump using the passed in base
	 * prefix 
	 * @param in the data input
	 * @param base the base prefix value to be used
	 * @param refsize the number of bytes to read for each reference 
	 * @param n the number of reference to read
	 * @throws IOException if an error is encountered actually reading from the in stream 
	 */
	protected static long[] readReferences(DataInput in, long base,
		byte refsize, int n)
	throws IOException {
			long[] refs;
			
			// Zero references yields null rather than an empty array, so callers must handle null.
			if ( n == 0 )
			 return null;
			
			refs = new long[n];
			
			switch (refsize) {
				case ONE_BYTE_REF:
					for (int i=0; i<refs.length; i++) {
						refs[i] = in.readByte();
						refs[i] = refs[i] << ADDRESS_SHIFT_SIZE;
						refs[i] += base;
					}
					break;
				case TWO_BYTE_REF:
					for (int i=0; i<refs.length; i++) {
						refs[i] = in.readShort();
						refs[i] = refs[i] << ADDRESS_SHIFT_SIZE;
						refs[i] += base;
					}
					break;
				case FOUR_BYTE_REF:
					for (int i=0; i<refs.length; i++) {
						refs[i] = (long) in.readInt() << ADDRESS_SHIFT_SIZE;
						refs[i] += base;
					}
					break;
				case EIGHT_BYTE_REF:
					for (int i=0; i<refs.length; i++) {
						refs[i] = in.readLong();
						refs[i] = refs[i] << ADDRESS_SHIFT_SIZE;
						refs[i] += base;
					}
					break;
				default:
					throw new IllegalArgumentException("Error size byte invalid");
			}
			return refs;
	}
	/**
	 * Write the references of the object
	 */
	protected void writeReferences(DataOutput out) throws IOException {
		if (this.References.length == 0) {
			// Nothing to write
			return;
		}

		switch (this.referenceSize) {
			case ONE_BYTE_REF:
				for (int i=0; i<this.References.length; i++) {
					out.writeByte((byte)this.References[i]);
				}
				break;
			case TWO_BYTE_REF:
				for (int i=0; i<this.References.length; i++) {
					out.writeShort((short)this.References[i]);
				}
				break;
			case FOUR_BYTE_REF:
				for (int i=0; i<this.References.length; i++) {
					out.writeInt((int)this.References[i]);
				}
				break;
			case EIGHT_BYTE_REF:
				for (int i=0; i<this.References.length; i++) {
					out.writeLong(this.References[i]);
				}
				break;
			default:
				throw new IllegalArgumentException("Error size byte invalid");
		}
	}
	/**
	 * Gets the address difference between
	 * the object addresses divide by word size. (if previous is null, it will return the current address (divided by
	 * the word size))
	 * @param object
	 * @param previous  
	 */
	protected static long getAddressDifference(J9Object object, J9Object previous) {
		if (previous == null) {
			// The signed shift divides by 4 and keeps backward steps negative: 0x1010 after 0x1000
			// gives 4. With no previous object the absolute address divided by 4 is returned.
			return (object.getObjectAddress() >> ADDRESS_SHIFT_SIZE);
		} else {
			return ((object.getObjectAddress() - previous.getObjectAddress()) >> ADDRESS_SHIFT_SIZE);
		}
	}

	/** Write an array record to the stream. 
	 * @param out is the stream to write the record in
	 * @param object is the array object
	 * @param previous 
	 * @throws IOException */
	protected static void writeArrayRecord(DataOutput out, J9Object object, J9Object previous) throws IOException {
		PortableHeapDumpRecord r;
		
		boolean isPrimitive = object.isPrimitiveArray();
		int arraySize = isPrimitive ? object.getArraySize() : 0;
    int componetSize = Math.max(sizeofReference(arraySize), sizeofReference(getAddressDifference(object, previous)));

		if (isPrimitive && componetSize <= TWO_BYTE_REF) {
      if (PortableHeapDump.DEBUG) {
        PortableHeapDump.DEBUG_STREAM.print("Primitive Array Object");
      }
			r = new PrimitiveArrayRecord(object, previous);
		} else if (isPrimitive) {
      if (PortableHeapDump.DEBUG) {
        PortableHeapDump.DEBUG_STREAM.print("Long Primitive Array Object");
      }
			r = new LongPrimitveArrayRecord(object, previous);
		} else {
      if (PortableHeapDump.DEBUG) {
        PortableHeapDump.DEBUG_STREAM.print("Object Array");
      }
			r = new ObjectArrayRecord(object, previous);
		}
		r.writeHeapDump(out);
    if (PortableHeapDump.DEBUG) {
      PortableHeapDump.DEBUG_STREAM.print(" class = " + object.getClassForObject().getName());
      PortableHeapDump.DEBUG_STREAM.print(" address difference=" + getAddressDifference(object, previous) + " double words");
      PortableHeapDump.DEBUG_STREAM.println();
    }
	}
	
	/**
	 * Write a class record to the output stream
	 * 
	 * @param out the output stream to write the record to
	 * @param current the current class to write out
	 * @param previous the previous class that was written to
	 * @throws IOException
	 */
	protected static void writeClassRecord(DataOutput out, J9Object current,
		J9Object previous) throws IOException {
	  if (PortableHeapDump.DEBUG) {
	    PortableHeapDump.DEBUG_STREAM.println("Class Record: Current = 0x" + Long.toHexString(current.getObjectAddress()) + 
        (previous == null ? " previous is null " : (" previous = 0x" + Long.toHexString(previous.getObjectAddress()) ) ) );
	  }
		ClassRecord temp = new ClassRecord(current, previous);
		temp.writeHeapDump(out);
	}
	
	protected static boolean isShortObjectEligible(J9Object current, J9Object previous) {
		boolean        isEligible = false;

		long           difference = getAddressDifference(current, previous);
		
		// Both bounds are strict, so only differences from -32767 to 32766 qualify.
		if (difference<Short.MAX_VALUE && difference>Short.MIN_VALUE) {
			isEligible = true;
		}
		return isEligible;
	}
	/**
	 * record to be written either long object record or of short object record 
	 * @param current   is the object being processed
	 * @param previous  is the object preceding the current one
	 * @param classHashCode is hashcode of the class of the object
	 * @throws IOException 
	 */
	protected static void writeObjectRecord(DataOutput out, J9Object current,
			J9Object previous, byte classHashCode) throws IOException {
		int numOfRefs =0;
		PortableHeapDumpRecord r = null;
		// A class not in the cache (-1) or a first object has no short form and always gets a long
		// record.
		if ( classHashCode == -1 || previous == null ) {
      if (PortableHeapDump.DEBUG) {
        PortableHeapDump.DEBUG_STREAM.print("Long Object, new class insert in cache");
      }
			r = new LongObjectRecord(current, previous);
		} else if (isShortObjectEligible(current, previous)) {
		  // Null references count as zero, so such objects qualify for a short record.
		  long[] references = current.getObjectRefs();
		  if ( references != null ) {
		    numOfRefs = references.length;
		  }
			// Up to 3 references gives a short record carrying the class hash, 4 to 8 a medium
			// record, more a long record.
			if (numOfRefs<=3) {
		    if (PortableHeapDump.DEBUG) {
		      PortableHeapDump.DEBUG_STREAM.print("Short Object, no of ref =" + numOfRefs);
		    }
				r = new ShortObjectRecord(current, previous, classHashCode);
			} else if (numOfRefs<=8) {
		    if (PortableHeapDump.DEBUG) {
		      PortableHeapDump.DEBUG_STREAM.print("Medium Object, no of ref =" + numOfRefs);
		    }
				r = new MediumObjectRecord(current, previous);
			} else {
		    if (PortableHeapDump.DEBUG) {
		      PortableHeapDump.DEBUG_STREAM.print("Long Object, no of ref=" + numOfRefs);
		    }
				r = new LongObjectRecord(current, previous);
			}
		} else {
      if (PortableHeapDump.DEBUG) {
        PortableHeapDump.DEBUG_STREAM.println("Long Object");
      }
			r = new LongObjectRecord(current, previous);
		}
		assert r != null;
    if (PortableHeapDump.DEBUG) {
      PortableHeapDump.DEBUG_STREAM.print(" class = " + current.getClassForObject().getName());
      PortableHeapDump.DEBUG_STREAM.print(" address difference=" + getAddressDifference(current, previous) + " double words");
      PortableHeapDump.DEBUG_STREAM.println();
    }
		r.writeHeapDump(out);
	}

	protected static void readObjectRecords(DataInput input, PortableHeapDumpHandler handler) {
    byte flag;
    // One class cache is shared by all records in this read, so short and medium records can
    // resolve class hashes seen earlier.
    PortableHeapDumpClassCache classCache = new  PortableHeapDumpClassCache();
    long previousObjectReference = 0;
    
    try {
      
      flag = input.readByte();
      // a flag byte of 3 ends the object records
      while (flag != 3) {
        // Fixed values 4 to 7 are matched first; they are below 32, so they never have bit 5, 6 or
        // 7 set and cannot be mistaken for the bit-coded types below.
        switch ( flag ) {
          case 4:
            // long object record
            previousObjectReference = LongObjectRecord.readHeapDump(input, flag, handler, previousObjectReference, classCache);
            break;
          case 5:
            // object array
            previousObjectReference = ObjectArrayRecord.readHeapDump(input, flag, handler, previousObjectReference,null);
            break;
          case 6:
            // class record
            ClassRecord.readHeapDump(input, flag, handler);
            break;
          case 7:
            // long primitive array
            previousObjectReference = LongPrimitveArrayRecord.readHeapDump(input, flag, handler, previousObjectReference);
            break;
          default:
            if ( (flag & (1<<7)) != 0 ) {
              // short object record
              previousObjectReference = ShortObjectRecord.readHeapDump(input, flag, handler, previousObjectReference, classCache);
            } else if ( (flag & (1<<6)) != 0 ) {
              // medium object
              previousObjectReference = MediumObjectRecord.readHeapDump(input, flag, handler, previousObjectReference, classCache);
            } else if ( (flag & (1<<5)) != 0 ) {
              // primitive array
              previousObjectReference = PrimitiveArrayRecord.readHeapDump(input, flag, handler, previousObjectReference);
            } else {
              // An unknown flag is reported but reading continues with the next byte.
              handler.exceptionDetected(new Exception("Unknown Record type, flag byte =" + flag));
            }
        }
        flag = input.readByte();
      }
      handler.endOfDump();
      
    } catch ( Exception e ) {
      // Any failure, including running out of input before flag 3, ends reading and is reported
      // instead of endOfDump.
      handler.exceptionDetected(e);
    }
  }
	public short getHashcode() { return this.hashCode; }

	public void setHashcode(short hashcode) { this.hashCode = hashcode; }

	protected abstract void writeHeapDump(DataOutput out)  throws IOException;
}
