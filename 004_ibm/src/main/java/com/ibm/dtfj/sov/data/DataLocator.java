package com.ibm.dtfj.sov.data;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Resolves a mapto spec of dot-separated entries. Each entry is a member name, optionally preceded
 * by a cast such as "(Foo)" or "(Foo**)". After a cast it may instead be a no-argument method
 * "name()". Results are kept in fields, so one instance serves one parse at a time.
 */
public class DataLocator implements StructuredDataLocator {
	/**
	 * These values must match the numeric states used in the switch in parseMapto.
	 */
	static final int STATE_BEGIN = 0; // Pointer to beginning of parse
	static final int STATE_CAST = 1; // Parse a cast (class name among other things)
	static final int STATE_NAME = 2; // Pointing to a member name
	static final int STATE_METHOD = 3; // Pointing to a () of a method
	static final int STATE_POINTER = 4;
	static final int STATE_END = 5; // Seeking "."
	
	// Data passed to the reader to help it find the item
	String type = null;
	StructuredObjectDescriptor descriptor = null;
	long Address = 0;
	DescriptorMember member = null;
	AddressSpaceProxy context = null;

	// This is the target of the mapto
	Object owner = null;
	
	String mapto = null;
	boolean atPrimitive = false;
	boolean atConstant = false;
	long constantLong = 0;
	String constantString = null;
	
	StringBuffer parseTrace = null;

	/**
	 * 1-based index of the entry being processed. Entry 1 may name a descriptor type instead of a
	 * member.
	 */
	int entryNum = 0;

	/**
	 * @param owner the owner of the data you are trying to locate. 
	 * 		If this is an object with getField() methods such as a PackageProxy or a DataObject, that 
	 * 		can be called to provide the address of some member field it will help in the parsing of a mapto spec.  
	 * 		If it is a DataObject and a member is not found otherwise, the parse continues on the
	 * 		owner's descriptor and address. The owner can be replaced later by calling setOwner().
	 * @param context the address space to read from; must not be null
	 *************************************************************************************************/
	public DataLocator(Object iowner, AddressSpaceProxy icontext) {
		owner = iowner;
		context = icontext;
		if (context == null) {
			throw new NullPointerException("DataLocator Constructor: AddressSpace context is null.");
		}
	}

	public void setOwner (Object iowner) {
		owner = iowner;
	}


	/**
	 * Parse the specified mapto string, which may hold several alternatives separated by "|".
	 * After a successful parse the results (for example the address of the parsed object)
	 * may be queried by calls to getDescriptor() and getAddress().
	 * 
	 * @param iMapto		mapto spec to use to find object
	 * @throws CorruptDataException	if none of the alternatives can be parsed
	 *************************************************************************************************/
	public void parse (String iMapto) throws CorruptDataException {
		// Alternatives are tried from left to right and the first success wins. For an empty spec
		// nothing is tried, and the message shows parseTrace from the previous parse, or null on a
		// fresh instance.
		StringTokenizer maptoSplitter = new StringTokenizer(iMapto,"|");
		while (maptoSplitter.hasMoreTokens()) {
			try {
				if (parseMapto(maptoSplitter.nextToken())) {
					return;
				}
			} catch (CorruptDataException cde) {
				//not fatal, keep trying other mapto
			}
		}
		// parse of all mapto failed
		throw new CorruptDataException(new CorruptDataImpl("can't parse \"" + iMapto + "\"" + parseTrace));
	}

		
	/**
	 * Parse a single mapto alternative. 
	 * The parse results (for example the address of the parsed object)
	 * may be queried by calls to getDescriptor() and getAddress().
	 * 
	 * @param iMapto		mapto spec to use to find object
	 * @return				true if the parse succeeded
	 * @throws CorruptDataException	if there is enough information in the parse to determine that there is a
	 * 		data corruption due to a parse problem or failure to find an address.
	 *************************************************************************************************/
	private boolean parseMapto (String iMapto) throws CorruptDataException {
		char thisChar = '\0';
		int state = 0;
		int start = 0;
		String name = null;
		String cast = null;
		boolean isMethod = false;
		int indirection = 0;

		// Every result field is reset so that a failed earlier alternative leaves nothing behind.
		this.mapto = iMapto;
		type = null;
		descriptor = null;
		Address = 0L;
		member = null;
		atPrimitive = false;
		atConstant = false;
		constantLong = 0;
		constantString = null;
		parseTrace = new StringBuffer();

		// Handle constant strings
		if (iMapto.endsWith("\"") && iMapto.startsWith("\"")) {
			atConstant = true;
			constantString = iMapto.substring(1,iMapto.length()-1);
			try {
				constantLong = Long.parseLong(constantString);
			} catch (NumberFormatException n) {
				constantLong = 0;
			}
			return true;
		}
		
		// Force a terminating "."
		iMapto = iMapto + ".";
		
		int maplen = iMapto.length();
		entryNum = 1;
		for (int ix = 0; ix < maplen; ix++) {
			thisChar = iMapto.charAt(ix);
			switch (state) {
			
			case 0:
				start = ix;
				if (thisChar == '(') {
					state = 1;
					start = start + 1;
				}
				else if (thisChar == '.') {
					return false;
				} else {
					state = 2;
				}
				break;
				
			case 1: 
				if (thisChar == ')') {
					cast = iMapto.substring(start, ix);
					state = 2;
					start = ix + 1;
				} else if (thisChar == '*') {
					cast = iMapto.substring(start, ix);
					state = 4;
					indirection++;
				} else if (thisChar == '.') {
					return false;
				}
				break;
				
			case 2:
				if (thisChar == '(') {
					// A method is only allowed after a cast, because the cast supplies the
					// descriptor for the address the method returns.
					if (cast == null) return false;
					name = iMapto.substring(start, ix);
					state = 3;
				} else if (thisChar == '.') {
					name = iMapto.substring(start,ix);
					// An entry with a cast but no name, as in "(Foo).", fails.
					if (name.length() == 0) return false;
					
					try {
						processMemberEntry (name, cast, indirection);
					} catch (IllegalArgumentException e) {
						return false;
					}
					state = 0;
					name = null;
					cast = null;
					indirection = 0;
					entryNum++;
				}
				break;

			case 3:
				// Only an empty argument list "()" is accepted.
				if (thisChar == ')') {
					isMethod = true;
					state = 5;
				} else {
					return false;
				}
				break;
					
			case 4:
				if (thisChar == ')') {
					state = 2;
					start = ix + 1;
				} else if (thisChar == '*') {
					indirection++;
				} else if (thisChar == '.' ) {
					return false;
				}
				break;

			case 5:
				// We are sitting on a method or a member name, next character must be a "."
				if (thisChar == '.') { 
					if (isMethod) {
						// Do something with the method name
						try {
							processMethodEntry (name, cast, indirection);
						} catch (CorruptDataException cde) {
							return false;
						}
					} else {
						// Process the member entry
						try {
							processMemberEntry (name, cast, indirection);
						} catch (CorruptDataException cde) {
							return false;
						}
					}
					state = 0;  // Process next member entry
					name = null;
					cast = null;
					isMethod = false;
					indirection = 0;
					entryNum++;
				} else {
					return false;
				}
				break;
			}

		}
		// An entry left open at the end of the spec fails the parse.
		if (state != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Calls the owner's public no-argument method by reflection. It must return a Long, which
	 * becomes the address. The cast names its descriptor, and one pointer is then dereferenced per
	 * '*'.
	 */
	private void processMethodEntry(String iname, String icast, int iindirection) throws CorruptDataException {
		Method mthd = null;

		parseTrace = parseTrace.append("(" + (icast==null?"":icast) + ")" + (iname==null?"":iname) + " ");
		// A primitive ends the chain, so no later entry can follow it.
		if (atPrimitive) throw new CorruptDataException(new CorruptDataImpl("Cannot reference a member when previous is a primitive type"));
		
		// Find the method
		try {
			mthd = owner.getClass().getMethod(iname);
		} catch (Exception e) {
			throw new CorruptDataException(new CorruptDataImpl("Method \"" + iname + "\" is not a valid method for the recieved owner proxy:"+owner.getClass().getName()));
		}
		
		// Execute it
		try {
			Address = ((Long)mthd.invoke(owner, (Object[])null)).longValue();
		} catch (Exception e) {
			throw new CorruptDataException(new CorruptDataImpl("Method \"" + iname + "\" is not a valid method for the recieved owner proxy:"+owner.getClass().getName()));
		}
		type = icast;
		descriptor = context.getDescriptor(type);
		if (descriptor == null) {
			throw new CorruptDataException(new CorruptDataImpl("Could not find descriptor matching cast"));
		}
		parseTrace = parseTrace.append("[0x"+Long.toHexString(Address)+"], ");
		while (iindirection > 0) {
			try {
				Address = context.readPointer(Address);
				parseTrace = parseTrace.append("[" + Long.toHexString(Address)+"], ");
				iindirection--;
			} catch (MemoryAccessException ae) {
				throw new CorruptDataException(new CorruptDataImpl("Unable to access address, trace: "+parseTrace));
			}
		}
	}

	
	private void processMemberEntry(String iname, String icast, int iindirection) throws CorruptDataException {
		parseTrace = parseTrace.append("(" + (icast==null?"":icast) + ")" + (iname==null?"":iname) + " ");
		if (atPrimitive) throw new CorruptDataException(new CorruptDataImpl("Cannot reference a member when previous is a primitive type"));
	
		// Determine the type of entry
		if (entryNum == 1) {
			// In the first entry, a known type name counts as a cast unless the owner is a
			// DataObject that also has a member of that name. In that case the member wins.
			descriptor = context.getDescriptor(iname);
			
			if (descriptor != null) {
				type = iname;
				if ((owner == null) || ( ! (owner instanceof DataObject))) {
					// There is no DataObject owner specified
					return;
				}
				// Make a check to see if there is a member field of the same name as this
				// name. If there is not, assume the first entry is a cast
				if (((DataObject)owner).getDescriptor().getMember(iname) == null) {
					return;
				}
				descriptor = null;		
			}
			
			if (owner == null) {
				throw new CorruptDataException(new CorruptDataImpl("Could not find descriptor matching entry"));
			}
		}

	
	
		// Find the member
		if ((member != null) && (member instanceof StructUnionDescriptor)) {
			member = ((StructUnionDescriptor)member).getMember(iname);
		}

		if ((member == null) && (descriptor != null)) {
			member = descriptor.getMember(iname);
		}
		if ((member == null) && (owner != null)) {
			if (owner instanceof DataObject) {
				descriptor = ((DataObject)owner).getDescriptor();
				Address = ((DataObject)owner).getAddress();
				member = descriptor.getMember(iname);
			}
		}
		if (member == null) {
			throw new CorruptDataException(new CorruptDataImpl("Unable to find matching member named '"+ iname + "'. Check spelling (this is case-sensitive)."));
		} else {
			// Add to the address
			descriptor = null;
			type = member.getType();

			int ptrLevel = member.getIndirection();
			if (icast != null) {
				type = icast;
				ptrLevel = iindirection;
			}
			Address = Address + member.getByteOffset();
			parseTrace = parseTrace.append("[0x"+Long.toHexString(Address)+"], ");
			while (ptrLevel > 0) {
				try {
					Address = context.readPointer(Address);
					parseTrace = parseTrace.append("[" + Long.toHexString(Address)+"], ");
					ptrLevel--;
				} catch (MemoryAccessException ae) {
					throw new CorruptDataException(new CorruptDataImpl(ae.getPointer(),  "Unable to access address 0x" + Long.toHexString(Address) + " for member '" + member.getName()));
				}
			}
		}
		
		// union/struct members keep the current member for nested lookups
		if (	type.equals("Union") ||
				type.equals("Structure")
			) {
			return;
		}

		
		// A type with no descriptor is primitive. Otherwise member is cleared so the next entry
		// starts from the new descriptor.
		descriptor = context.getDescriptor(type);
		if (descriptor == null) {
			atPrimitive = true;
		} else {
			member = null;
		}

	}
	
	// Reads the pointer at the given address, 0 if it cannot be read
	public Long getPointerAt(long iPtr){
		try {
			return new Long(context.readPointer(iPtr));
		} catch (MemoryAccessException e) {
			return new Long(0);
		}
	}
	
	public StructuredObjectDescriptor getDescriptor() {
		return descriptor;
	}

	public long getAddress() {
		return Address;
	}

	public DescriptorMember getMember() {
		return member;
	}

	/**
	 * A constant is returned as written. An HArrayOfChar is read as a char array, and anything
	 * else as bytes up to a 0.
	 */
	public String getString(String iMapto) throws CorruptDataException, MemoryAccessException {
		parse(iMapto);
		if (atConstant) return constantString;
		char[] c = null;
		if (type.equals("HArrayOfChar")) {
			c = context.readCharArray(Address);
			return new String(c);
		}
		return getCString();
	}
	
	public Long getLong(String iMapto) throws CorruptDataException {
		parse(iMapto);
		if (atConstant) return new Long(constantLong);
		int size = member.getByteSize();
		// A uint member with byte size 0 is read as 4 bytes.
		size = (size == 0 && "uint".equals(member.getType()))? 4 : size;
		return readPrimitiveValue(Address, size);
	}

	public Integer getInteger(String iMapto) throws CorruptDataException {
		return new Integer(getLong(iMapto).intValue());
	}

	public Character getChar(String iMapto) throws CorruptDataException {
		return new Character((char)getLong(iMapto).byteValue());
	}

	public Byte getByte(String iMapto) throws CorruptDataException {
		return new Byte(getLong(iMapto).byteValue());
	}

	/**
	 * Reads size bytes one at a time starting at the parsed address. Size 0 still parses and
	 * returns an empty array.
	 */
	public Byte[] getBytes(String iMapto, int size) throws CorruptDataException {
		parse(iMapto);
		Byte[] b = new Byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = new Byte(readPrimitiveValue(Address + i, 1).byteValue());
		}
		return b;
	}

	public Short getShort(String iMapto) throws CorruptDataException {
		return new Short(getLong(iMapto).shortValue());
	}

	public Float getFloat(String iMapto) throws CorruptDataException {
		// Reinterprets the low 32 bits as an IEEE float; the value is not converted.
		return new Float(Float.intBitsToFloat(getLong(iMapto).intValue()));
	}

	public Double getDouble(String iMapto) throws CorruptDataException {
		return new Double(Double.longBitsToDouble(getLong(iMapto).longValue()));
	}

	public Boolean getBoolean(String iMapto) throws CorruptDataException {
		return new Boolean(getLong(iMapto).longValue() != 0);
	}

	
	/**
	 * Each byte becomes one char, with no length limit. Reading stops at a 0 byte or an empty
	 * read.
	 */
	private String getCString () throws CorruptDataException {
		
		if (Address == 0) {
			throw new CorruptDataException(new CorruptDataImpl("Null address encountered accessing structure member " + member.getName() + ", parseTrace="+parseTrace));
		}
		
		// Assemble the C String
		StringBuffer txt = new StringBuffer();
		byte[] b = null;
		long addr = Address;
		
		try {
			do {
				b = context.readBytes(addr, 1);
				if ((b != null) && (b.length != 0) && (b[0] != 0)) { 
					txt.append((char)(b[0] & 0xFF));
				}
				addr++;
			} while ((b != null) && (b.length != 0) && (b[0] != 0));
		} catch (MemoryAccessException ae) {
			throw new CorruptDataException(new CorruptDataImpl(ae.getPointer(), ae.getMessage()));
		}
		
		return txt.toString();
	}

	/**
	 * Return a Java string from utf8 encoded bytes in memory.
	 * @param iMapto actually pointing to a char* (char array in java)
	 * @return a String read from memory using the UTF8 encoding
	 * @throws CorruptDataException if mapto is unparseable
	 * @throws MemoryAccessException if memory access fails
	 */
	public String getUTF8String(String iMapto) throws CorruptDataException, MemoryAccessException  {
		parse(iMapto);
		if (Address == 0) { //throw an exception instead of crashing
			throw new CorruptDataException(new CorruptDataImpl("Null address encountered accessing structure member " + member.getName() + ", parseTrace="+parseTrace));
		}
		// Assemble the byte[] stream
		int len=0;
		byte[] bytes = null;
		try {
			byte b;
			do {
				b = (byte)context.readByte(Address+len);
				if (b != 0) len++;
			} while (b != 0);
			if (len == 0) return "";
			bytes = context.readBytes(Address, len);
		}
		catch ( MemoryAccessException e) {
			// The pointer of the original failure is kept, and the message adds the mapto.
			MemoryAccessException mae = new MemoryAccessException(e.getPointer(),"Memory access problem accessing " + iMapto + "\"" + e.toString() + "\"");
			mae.initCause(e);
			throw mae;
		}

		try {
			return new String(bytes,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.toString()));
			cde.initCause(e);
			throw cde;
		}
	}

	private Long readPrimitiveValue (long address, int byteSize) throws CorruptDataException {

		if (address == 0) {
			throw new CorruptDataException(new CorruptDataImpl("Null address encountered accessing structure member " + member.getName() + ", parseTrace="+parseTrace));
		}
	
		// Read the value
		long value = 0;
		try {
			// Sizes other than 1, 2, 4 and 8 return 0 without reading memory.
			switch (byteSize) {
				case 1:
					value = (long)context.readByte(address);
					break;
				case 2:
					value = (long)context.readShort(address);
					break;
				case 4:
					value = (long)context.readInt(address);
					break;
				case 8:
					value = context.readLong(address);
					break;
			}
		} catch (MemoryAccessException ae) {
			throw new CorruptDataException(new CorruptDataImpl(ae.getPointer(), ae.toString() + ", trace: " + parseTrace));
		}
		return new Long(value);
	}
	
	
//  The following methods duplicate a portion of functionality offered by the above
//	methods, returning primitive values and declaring MemoryAccessException as well.
public long getlong(String iMapto) throws CorruptDataException, MemoryAccessException { return getLong(iMapto); }
public int getint(String iMapto) throws MemoryAccessException, CorruptDataException { return getInteger(iMapto); }
public char getchar(String iMapto) throws MemoryAccessException, CorruptDataException { return getChar(iMapto); }
public byte getbyte(String iMapto) throws MemoryAccessException, CorruptDataException { return getByte(iMapto); }
/**
 * Same as getBytes, but returns a primitive array.
 */
public byte[] getbytes(String iMapto, int size) throws CorruptDataException { 
	parse(iMapto);
	byte[] b = new byte[size];
	for (int i = 0; i < size; i++) {
		b[i] = readPrimitiveValue(Address + i, 1).byteValue();
	}
	return b;
}

public short getshort(String iMapto) throws MemoryAccessException, CorruptDataException { return getShort(iMapto); }
public float getfloat(String iMapto) throws MemoryAccessException, CorruptDataException { return getFloat(iMapto); }
public double getdouble(String iMapto) throws MemoryAccessException, CorruptDataException { return getDouble(iMapto); }
public boolean getboolean(String iMapto) throws MemoryAccessException, CorruptDataException { return getBoolean(iMapto); }

	
}
