package com.ibm.jvm.dump.format;

import java.io.UnsupportedEncodingException;

/**
 * A CTypeObject represents an object that has been cast by a CType. This is similar to a
 * memory view.  toString() has been implemented to try and print the object in 
 * a reasonable way.
 */
public class CTypeObject {
	
	public static final int spacesPerTab = 2;
	
	/**
	 * Fields are package-visible. Every read goes through reader at targetAddr; the (CType, long)
	 * constructor leaves both null.
	 */
	ReaderProxy reader;
	CType type;
	DvAddress targetAddr;
	/**
	 * value holds the last number read. getValue() returns it without rereading only once
	 * valueRead is true.
	 */
	long value;
	boolean valueRead;
	/**
	 * Raw bytes of the whole object, read on the first toString(int) call and kept for later
	 * calls.
	 */
	byte[] data;
	
	public CType getType() { return type; }
	public long getAddr() { return targetAddr.getAddressAsLong(); }
	
	/**
	 * Get the value an object points to, read with the size given 
	 */
	public long getValue(int size) throws DvAddressException {
		value = readValue(targetAddr, size);
		return value;
	}

	/**
	 * Get the value an object points to 
	 */
	public long getValue() throws DvAddressException {
		
        // A value wider than 8 bytes cannot fit in a long, so it is refused here instead of read
        // as 0.
        if(type.getSize() > 8) throw new NumberFormatException();
		
		// After the first read, later calls return the stored value and do not read memory again.
		if(valueRead) return value;
		
		value = readValue(targetAddr, type.getSize());
		valueRead = true;
		return value ;
	}

	/**
	 * Gets the object as a string
	 * @param encoding The Type of encoding to be used in the conversion UTF_8 for example
	 * @param size    The number of bytes to be read
	 * @throws DvAddressException
	 * @throws UnsupportedEncodingException
	 */
	public String getString(String encoding, int size) throws DvAddressException, UnsupportedEncodingException {
		byte[] buffer = new byte[size];
		buffer = reader.readBytes(targetAddr,size);
		return new String(buffer,encoding);
	}
	
	/**
	 * Reads a the value at a given address and returns a signed value upcast
	 * to a long.
	 * @param addr 	The address to read
	 * @param size 	The size of the object
	 * @throws DvAddressException
	 */
	private long readValue(DvAddress addr, int size) throws DvAddressException {
		// Only sizes 1, 2, 4 and 8 are read; any other size quietly yields 0 rather than an
		// exception.
		long val;
		if(size==1)
			val = reader.readByte(addr) ;
		else if(size==2)
			val = reader.readShort(addr);
		else if(size ==4)
			val = reader.readInt(addr);
		else if(size == 8)
			val = reader.readLong(addr);
		else
			val =  0 ;
		return val; 
	}

	/**
	 * All constructors with an address chain down to the (CType, DvAddress, ReaderProxy) one.
	 * Those given a DvAddressSpace wrap it in a new ReaderProxy.
	 */
	public CTypeObject(CType thisType, DvAddress address, DvAddressSpace as){
		this(thisType, address, new ReaderProxy(as));
	}
	
	/**
	 * The name is looked up with CType.find, and its getType() becomes this object's type.
	 */
	public CTypeObject(String typeName, DvAddress address, ReaderProxy reader){
		this(CType.find(typeName).getType(), address, reader);
	}
	
	public CTypeObject(String typeName, DvAddress address, DvAddressSpace as){
		this(typeName, address, new ReaderProxy(as));
	}
	
	public CTypeObject(CType thisType, long address, DvAddressSpace as){
		this(thisType, address, new ReaderProxy(as));
	}

	public CTypeObject(CType thisType, long address, ReaderProxy reader){
		this(thisType, new DvAddress(address), reader);
	}
	
	public CTypeObject(String typeName, long address, DvAddressSpace as){
		this(typeName, address, new ReaderProxy(as));
	}

	public CTypeObject(String typeName, long address, ReaderProxy reader){
		this(typeName, new DvAddress(address), reader);
	}


	/**
	 * valueRead starts false, so the first getValue() reads from memory.
	 */
	public CTypeObject ( CType thisType , DvAddress address , 
		  ReaderProxy reader )
	{
		type = thisType ;
		targetAddr = address ;
		this.reader = reader;
		valueRead = false; 

	}
	
	/**
	 * Builds a detached value with no address or reader, so only getType() and getValue() can be
	 * used. Any baseType other than 1 is refused.
	 */
	public CTypeObject(CType thisType, long val) {
		type = thisType.getType(); 
		// only integer base types can hold a direct value
		if( type.baseType != 1 ) {
			throw new NumberFormatException();
		}
		valueRead = true; 
		value = val; 
	}
	
	/**
	 * Changes the type in place and returns this, so every holder of this object sees the new
	 * type.
	 */
	public CTypeObject cast(CType c) {
		type = c.getType(); 
		return this ;
	}


	/**
	 * Return a CTypeObject for the next level of the data using the field types
	 */
	public CTypeObject getField(int index) {
		try {
			// An index at or past numFields gives null rather than an exception.
			if( index >= type.numFields ) return null ; 
			CType fieldType = type.getFieldType(index).getType();
			// A fresh DvAddress is made so that offsetting it leaves this object's own address
			// unchanged.
			DvAddress fieldAddr = new DvAddress(targetAddr.getAddressAsLong());
			fieldAddr.offsetBy(type.getFieldOffset(index));
			CTypeObject field = new CTypeObject(fieldType, fieldAddr, reader);
			return field ;
		} catch (DvAddressException e) {
			return null; 
		}
	}
	
	/**
	 * Gives null when the name is not a field (offset -1) or when the offset cannot be applied.
	 */
	private DvAddress getFieldAddr(String fieldName){
		try {
			DvAddress fieldAddr = new DvAddress(targetAddr.getAddressAsLong());
			int offset = type.getFieldOffset(fieldName); 
			if (offset == -1 ) return null; 
			fieldAddr.offsetBy(offset);
			return fieldAddr;
		} catch (DvAddressException e) {
			return null;
		}
	}

	/**
	 * Return a CTypeObject for the next level of the data using the field name 
	 */
	public CTypeObject getField(String fieldName) {

		// Paths are walked recursively: "a.b" steps into an embedded field, "a->b" goes through a
		// pointer field. A leading "->" dereferences this object first, and a leading "." is
		// dropped.
		CType t = type.getType();

		// only structs (2) and unions (3) have fields
		if(!(t.baseType == CType.TYPE_STRUCT || t.baseType == CType.TYPE_UNION)) return null;
		
		int dotIndex = fieldName.indexOf('.');
		// Only '-' is searched; the following '>' is skipped by the +2. For "p->q", arrowIndex is
		// 1, giving "p" and "q".
		int arrowIndex = fieldName.indexOf('-');
		
		if(arrowIndex==0) {
			CTypeObject target = deReference();
			if (target == null) return null;
			return target.getField(fieldName.substring(2, fieldName.length()));
		}
			else if(dotIndex==0) return getField(fieldName.substring(1, fieldName.length()));
		else if(arrowIndex > 0 && (dotIndex>0 ? arrowIndex < dotIndex : true )){
			String field1Name = fieldName.substring(0, arrowIndex);
			String field2Name = fieldName.substring(arrowIndex+2);

			long address;
			try {
				DvAddress ptrAddr = getFieldAddr(field1Name);
				if (ptrAddr == null) return null;
				address = reader.readPointer(ptrAddr);
				CType derefType = t.getFieldType(field1Name).derefType;
				if (address == 0 || derefType == null) return null;
				DvAddress fieldAddr = new DvAddress(address);
				CTypeObject field1 = new CTypeObject(derefType, fieldAddr, reader);
				return field1.getField(field2Name);
			} catch (DvAddressException e) {
				return null;
			}
			
		}
		else if(dotIndex > 0){
			String field1Name = fieldName.substring(0, dotIndex);
			String field2Name = fieldName.substring(dotIndex+1);
			DvAddress fieldAddr = getFieldAddr(field1Name);
			if (fieldAddr == null) return null;
			CTypeObject field1 = new CTypeObject(t.getFieldType(field1Name), fieldAddr, reader);
			return field1.getField(field2Name);
		}else{
			DvAddress fieldAddr = getFieldAddr(fieldName);
			if (fieldAddr == null) return null;
			return new CTypeObject(t.getFieldType(fieldName), fieldAddr, reader);
		}
	}
	
	/**
	 * Elements are spaced by the element type's size: index 3 of 4-byte elements is at base + 12.
	 * The index is not checked against any array length.
	 */
	public CTypeObject getElement(int index) throws DvAddressException {
	        DvAddress elementAddr = new DvAddress(targetAddr.getAddressAsLong());
	        elementAddr.offsetBy(type.arrayInfo.type.getSize() * index);
		return new CTypeObject(type.arrayInfo.type, elementAddr, reader);
	}
	
	/**
	 * Gives null for a type with no derefType, a null pointer, or an unreadable address. The
	 * result takes derefType.
	 */
	public CTypeObject deReference() {
	        
		if(type.derefType != null) {
		    try {
				long address = reader.readPointer(targetAddr);
				if (address == 0) return null;
				DvAddress derefAddr = new DvAddress(address);
				return new CTypeObject(type.derefType, derefAddr, reader);
			} catch (DvAddressException e) {
				return null ;
			}
		}
		return null ; 
	}
	
	/**
	 * Same checks as deReference(), but the target is viewed as c instead of derefType.
	 */
	public CTypeObject deReference(CType c) {
        
		if(type.derefType != null) {
		    try {
				long address = reader.readPointer(targetAddr);
				if (address == 0) return null;
				DvAddress derefAddr = new DvAddress(address);
				return new CTypeObject(c, derefAddr,  reader);
			} catch (DvAddressException e) {
				return null ;
			}
		}
		return null ; 
	}
	
	/**
	 * Also gives null when typeName is not found.
	 */
	public CTypeObject deReference(String typeName) {
        
		if(type.derefType != null) {
		    try {
				long address = reader.readPointer(targetAddr);
				if (address == 0) return null;
				DvAddress derefAddr = new DvAddress(address);
				CType c = CType.find(typeName);
				if (c == null) return null;
				return new CTypeObject(c, derefAddr,  reader);
			} catch (DvAddressException e) {
				return null ;
			}
		}
		return null ; 
	}

	
	/**
	 * Any exception while formatting gives fixed text instead of propagating out of toString().
	 */
	public String toString(){
		try{
			return toString(0);
		} catch(Exception e){
			return "Cannot print object";
		}
	}

	/**
	 * Adds spacesPerTab spaces per level: tabLen 3 adds 6 spaces.
	 */
	private String addTabs(String str, int tabLen){

		for(int i = 0; i < tabLen; i++){
			for(int j = 0; j<spacesPerTab; j++){
				str = new StringBuffer(str).append(" ").toString();
			}
		}

		return str;
	}
	
	/**
	 * Follows the pointer stored at address and copies bytes up to a NUL or a null read. Each byte
	 * is cast straight to char, with no charset decoding.
	 */
	private String cstring(DvAddress address) throws DvAddressException {
		StringBuffer str = new StringBuffer();
		long addr = reader.readPointer(address);
		DvAddress ptr = new DvAddress(addr);
		while(true) {
			byte[] c = reader.readBytes(ptr, 1);
			if(c == null || c[0] == 0) break;
			str.append((char)c[0]);
			ptr.offsetBy(1);
		}
		return new String(str);
	}
	
	/**
	 * On 4-byte pointer spaces only the low 32 bits are shown: 0x1000000ff prints as ff.
	 */
	private String addressString(DvAddress addr){
		if(reader.getSpace().pointerSize() == 4){
			return Integer.toHexString((int)addr.getAddressAsLong());
		}else{
			return Long.toHexString(addr.getAddressAsLong());
		}
	}

	private String toString(int tabLen) throws DvAddressException {
		if(data == null) data = reader.readBytes(targetAddr, type.getSize());
		CType t = type; 
		String str = "";

		t = t.getType();
		str = addTabs(str, tabLen);

		// Only the top level prints the type name. Nested structs are already preceded by "name :
		// ".
		if(tabLen == 0){
			str = new StringBuffer(str).append(t.getName()).toString();
		}
			
		str = new StringBuffer(str).append(" @ 0x").append(addressString(targetAddr)).append("\n").toString();
		tabLen ++;

		if(t.baseType < 0){
			str = addTabs(str, tabLen);

			getValue();

			str = new StringBuffer(str).append("value = ").append(value).toString();

			return str;
		}

		if(t.baseType == CType.TYPE_FUNCTION){
			return str;
		}

		if(t.baseType == CType.TYPE_POINTER || t.baseType == CType.TYPE_ARRAY){
			// We do not actually want to print a pointer or an array
			return str;
		}

		// struct or union: print each field
		if(t.baseType == CType.TYPE_STRUCT || t.baseType == CType.TYPE_UNION){
			for(int i = 0; i < t.numFields; i++){

				long val = 0;

				// Nested structs and unions recurse one level deeper. Arrays print only their
				// address. Fields over 8 bytes go to stdout and are left out of the result.
				CType f = t.getFieldType(i).getType();
				DvAddress fieldAddr = getFieldAddr(t.getFieldName(i));

				if(f.baseType == CType.TYPE_STRUCT || f.baseType == CType.TYPE_UNION){
					CTypeObject fieldObj = new CTypeObject(t.getFieldType(i), fieldAddr, reader);
					str = addTabs(str, tabLen);
					str = new StringBuffer(str).append(t.getFieldName(i)).append(" : ").toString();
					str = new StringBuffer(str).append(fieldObj.toString(tabLen)).toString();
				}else if(f.baseType == CType.TYPE_ARRAY){
					str = addTabs(str, tabLen);
					str = new StringBuffer(str).append(t.getFieldName(i)).append(" @ ").toString();
					str = new StringBuffer(str).append("0x").append(addressString(fieldAddr)).toString();
					str = new StringBuffer(str).append(" (array)\n").toString();
				}else if(t.getFieldSize(i) > 8){
					System.out.println("not printing "+t.getFieldName(i)+
						" type "+f.baseType+" index "+t.getFieldType(i).typeNum);
				}else{
					CType ftype = t.getFieldType(i).getType();

					str = addTabs(str, tabLen);
					str = new StringBuffer(str).append(t.getFieldName(i)).append(" = ").toString();

					try{
						// char pointers are printed as C strings
						if(ftype.baseType == CType.TYPE_POINTER && f.derefType.name != null &&
							ftype.derefType.name.equals("char")){ 
							str = new StringBuffer(str).append(cstring(fieldAddr)).toString();
						}else{
							t.getFieldOffset(i);
							val = readValue(fieldAddr, t.getFieldSize(i));
							if (t.getFieldSize(i) < 8) val &= (1L << (t.getFieldSize(i) * 8)) - 1;
							// 8-byte fields print all 64 bits. Smaller ones go through
							// addressString, so on 4-byte pointer spaces they show at most 32
							// bits.
							if (( 8 == t.getFieldSize(i))){
								str = new StringBuffer(str).append("0x").append(Long.toHexString(val)).toString();
							}else{
								str = new StringBuffer(str).append("0x").append(addressString(new DvAddress(val))).toString();
							}
						}
					}catch (Exception e){
						// A failed read marks only this field; printing goes on with the next
						// field.
						str = new StringBuffer(str).append("Invalid address ").append(addressString(fieldAddr)).toString();
					}

					str = new StringBuffer(str).append("\n").toString();
				}
			}
			return str;
		}

		return str;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashes the address only, matching equals, which requires equal addresses.
		return targetAddr.hashCode();	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		// obj must be a CTypeObject; null or any other type is not equal.
		if (!(obj instanceof CTypeObject)) return false;
		CTypeObject cTypeObj = (CTypeObject)obj;
		// A CTypeObject is equal when two things are the same address and the same type.
		// If they are cast by a different type and are pointing to the same address than they are
		// different object.
		if(targetAddr.equals(cTypeObj.targetAddr))
			return type.equals(cTypeObj.type);
		return false;
	}
}
