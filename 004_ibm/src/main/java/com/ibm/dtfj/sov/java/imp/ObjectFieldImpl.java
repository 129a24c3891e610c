/*
 * Decodes one field from its field block in the image and reads that field's value for one object.
 * The constructor reads the name, access bits, flags and instance offset once, and derives
 * isStatic, isReference and slotSize from them. It also records every flag as a Boolean in a
 * sorted attribute map. getValue and getValueAsString then use these fields to choose the address
 * and read width. Static fields of a class with a non-zero sharedClassId are never read; a fixed
 * message string is returned instead. The class and string readers are created on first use and
 * reused by rebinding their address.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;

import java.util.Map;
import java.util.TreeMap;

//Class holding info and getter functions for Java object's fields.
public class ObjectFieldImpl {
	
	// Access flag constants
	private static final int JVM_ACC_PUBLIC = 0x00000001;           
	private static final int JVM_ACC_PRIVATE = 0x00000002;              
	private static final int JVM_ACC_PROTECTED = 0x00000004;            
	private static final int JVM_ACC_STATIC = 0x00000008;               
	private static final int JVM_ACC_FINAL = 0x00000010;                
	private static final int JVM_ACC_SUPER = 0x00000020;    
	private static final int JVM_ACC_VOLATILE = 0x00000040;             
	private static final int JVM_ACC_TRANSIENT = 0x00000080;     
	
	// Fieldblock flags; used to determine length and kind of value in fieldblock.
	private static int MBF_FB_IsTwoWordValue = 1 << 0;  // Long or double
	private static int MBF_FB_IsReferenceValue = 1 << 1;  // A reference   
	/**
	 * MarkedExcluded is only recorded as an attribute; no value read depends on it.
	 */
	private static int MBF_FB_IsMarkedExcluded = 1 << 2;     
	
	private boolean isStatic = false;                    
	private boolean isReference = false; 
	/**
	 * The width of the value in words: 2 when the TwoWord flag is set (long or double), otherwise
	 * 1.
	 */
	private int slotSize = 1;
	private String name;
	private String signature;
	private int access;
	private int flags;
	/**
	 * Offset from objectDataAddress; it is used only for instance fields.
	 */
	private long offset;
	/**
	 * The location getMemberAddress gives for the nonshared_static member; static fields are read
	 * there instead of at objectDataAddress + offset.
	 */
	private long static_address;
	private long fieldBlockAddress;
	private long objectDataAddress;
	private TreeMap attributes;
	
	private DataObject fieldBlockDO = null;
	/**
	 * classBlockDO and stringDO stay null until getValueAsString first needs them.
	 */
	private DataObject classBlockDO = null;
	private DataObject stringDO = null;
	
	private AddressSpaceProxy context;
	/**
	 * A non-zero value stops static values from being read in getValue and getValueAsString.
	 */
	private int sharedClassId;

	// Constructor that sets up attributes of field in Java Object.
	public ObjectFieldImpl(long fieldBlockAddress, long objectDataAddress, int sharedClassId, AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException
	{
		this.fieldBlockAddress = fieldBlockAddress;
		this.objectDataAddress = objectDataAddress;
		this.context = context;
		this.sharedClassId = sharedClassId;
		// The address is set before the reader is taken, so the member reads that follow come from
		// this field block.
		fieldBlockDO = new DataObject(null, "fieldblock", context);
		fieldBlockDO.setAddress(fieldBlockAddress);
		StructuredDataLocator fieldBlockReader = fieldBlockDO.getReader();
		name = fieldBlockReader.getUTF8String("member.name");

		access = fieldBlockReader.getshort("member.access");	
		flags = fieldBlockReader.getshort("member.flags");     
		offset = fieldBlockReader.getint("value.instance_offset");  
		//value is stored in offset only if not static.
		static_address = fieldBlockDO.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");
		
		// Reference fields are read at pointer width, so their signature is never read and stays
		// null.
		if((flags & MBF_FB_IsReferenceValue) == MBF_FB_IsReferenceValue)
		{
			isReference = true;
		}
		else
		{       
			// Non-reference fields need the signature to decode their value.
			signature = fieldBlockReader.getUTF8String("member.signature");
		}
		
		
		
		/* Add all attributes to TreeMap */
		attributes = new TreeMap();
		// Each flag is stored as TRUE or FALSE, so every key is always present: eight access keys
		// plus three flag keys gives 11 entries, which the TreeMap keeps in alphabetical order.
		if ((access & JVM_ACC_PUBLIC) == JVM_ACC_PUBLIC)
			attributes.put("Public", Boolean.TRUE);
		else
			attributes.put("Public", Boolean.FALSE);
		if ((access & JVM_ACC_PRIVATE) == JVM_ACC_PRIVATE)
			attributes.put("Private", Boolean.TRUE);
		else
			attributes.put("Private", Boolean.FALSE);
		if ((access & JVM_ACC_PROTECTED) == JVM_ACC_PROTECTED)
			attributes.put("Protected", Boolean.TRUE);
		else
			attributes.put("Protected", Boolean.FALSE);
		// isStatic chooses between static_address and the object offset in getAddress, getValue
		// and getValueAsString.
		if ((access & JVM_ACC_STATIC) == JVM_ACC_STATIC) {
			attributes.put("Static", Boolean.TRUE);
			isStatic = true;
		} else {
			attributes.put("Static", Boolean.FALSE);
			isStatic = false;
		}
		if ((access & JVM_ACC_FINAL) == JVM_ACC_FINAL)
			attributes.put("Final", Boolean.TRUE);
		else
			attributes.put("Final", Boolean.FALSE);
		if ((access & JVM_ACC_SUPER) == JVM_ACC_SUPER)
			attributes.put("Super", Boolean.TRUE);
		else
			attributes.put("Super", Boolean.FALSE);
		if ((access & JVM_ACC_VOLATILE) == JVM_ACC_VOLATILE)
			attributes.put("Volatile", Boolean.TRUE);
		else
			attributes.put("Volatile", Boolean.FALSE);
		if ((access & JVM_ACC_TRANSIENT) == JVM_ACC_TRANSIENT)
			attributes.put("Transient", Boolean.TRUE);
		else
			attributes.put("Transient", Boolean.FALSE);

		// For example, flags = 3 sets both TwoWord and Reference, which gives slotSize 2 and
		// isReference true.
		if ((flags & MBF_FB_IsTwoWordValue) == MBF_FB_IsTwoWordValue) {
			attributes.put("TwoWord", Boolean.TRUE);
			slotSize = 2;
		} else {
			attributes.put("TwoWord", Boolean.FALSE);
			slotSize = 1;
		}
		if ((flags & MBF_FB_IsReferenceValue) == MBF_FB_IsReferenceValue)
			attributes.put("Reference", Boolean.TRUE);
		else
			attributes.put("Reference", Boolean.FALSE);
		if ((flags & MBF_FB_IsMarkedExcluded) == MBF_FB_IsMarkedExcluded)
			attributes.put("MarkedExcluded", Boolean.TRUE);
		else
			attributes.put("MarkedExcluded", Boolean.FALSE);

	}

	// Returns the address of the field. If the field is not static it will
	// be on the object_DataAddress otherwise it will be at the static_address.
	public long getAddress()
	{
		// For an instance field with objectDataAddress 0x1000 and offset 8, the result is 0x1008.
		if (isStatic)
			return static_address;
		else
			return objectDataAddress + offset;
	}

	public long getFieldDescriptorAddress()
	{
		return fieldBlockAddress;
	}

	public Map getAttributes() {
		return attributes;
	}

	public Object getValue() throws MemoryAccessException, CorruptDataException {
		// The shared-class check comes before any memory read, so no read is attempted for such
		// statics.
		if (isStatic && (sharedClassId != 0)) {
			return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
		}
		long returnValueAddress;
		//value is stored in offset only if not static.
		if(isStatic)
		{
			returnValueAddress = static_address;
		}
		else
		{
			returnValueAddress = objectDataAddress + offset;
		}

		if(isReference)
		{
			// A reference value is returned as its raw address boxed in a Long, whatever slotSize
			// says.
			long returnValue = context.readPointer(returnValueAddress);
			return new Long(returnValue);
		}
		else
		{
			long returnValue;
			// Two-word values are read with readLong and one-word values with readInt.
			if(slotSize==2)
			{                       
				returnValue = context.readLong(returnValueAddress);
			}
			else
			{
				returnValue = context.readInt(returnValueAddress);
			}
			// The first character of the type signature chooses the boxing. B, I, J and S all give
			// a Long; C keeps the low 16 bits; F reinterprets the low 32 bits as float bits and
			// boxes the result as a Double; Z is true for any non-zero value. The signature is set
			// here because only non-reference fields reach this branch.
			switch(signature.charAt(0))
			{
			case  'B':
			case  'I':
			case  'J':
			case  'S':
				return new Long(returnValue);
			case  'C':
				return new Character((char)returnValue);
			case  'D':
				return new Double(Double.longBitsToDouble(returnValue));
			case  'F':
				return new Double(Float.intBitsToFloat((int)returnValue));
			case  'Z':
				return new Boolean(returnValue!=0);
			default:
				// An unrecognised signature character is reported as corrupt data, and the message
				// includes this field's signature and name.
				throw new CorruptDataException(new CorruptDataImpl("Invalid field signature " + this));
			}
		}
	}

	public String getValueAsString() throws CorruptDataException, MemoryAccessException {
		long reference, referenceAddress;
		
		if (isStatic && (sharedClassId != 0)) {
			return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
		}
		if(!isReference) {
			// Primitive fields reuse getValue, so their string is the toString of the boxed value.
			return this.getValue().toString();
		} else {
			//value is stored in offset only if not static.
			if(isStatic)
			{
				referenceAddress = static_address;
			}
			else
			{
				referenceAddress = objectDataAddress + offset;
			}
			
			// A reference is read at the image pointer size unless slotSize is 2.
			if(slotSize == 2)
			{                       
				reference = context.readLong(referenceAddress);
			}
			else
			{
				reference = context.readPointer(referenceAddress);
			}
			// The object is looked up so that arrays can be told apart from plain objects.
			JavaObjectImpl hopi = JavaObjectImpl.getInstance(reference, context);
			if (hopi.isArray()) {
				// For example, an array at 0x2a40 gives "Array@0x2a40".
				return "Array@0x"+Long.toHexString(reference);
			} else {
				long classBlockAddress = hopi.getClassAddress();
				// The class reader is created once and then rebound to each new class address.
				if (classBlockDO == null) {
					classBlockDO = new DataObject(null, "Hjava_lang_Class", context);
				}
				classBlockDO.setAddress(classBlockAddress);
				String className = classBlockDO.getReader().getUTF8String("obj.name");
				if (!className.equals("java/lang/String")) {
					// Objects other than strings are shown as the class name read from the image,
					// for example "java/util/Vector@0x3f00".
					return className + "@0x"+Long.toHexString(reference);
				}
				if (stringDO == null) {
					stringDO = new DataObject(null, "Hjava_lang_String", context);
				}
				stringDO.setAddress(reference);
				// The characters come from obj.value: obj.count of them, from obj.offset.
				String resultString = stringDO.getReader().getString("obj.value");
				int stringOffset = stringDO.getReader().getint("obj.offset");
				// For example, value "hello world" with offset 6 and count 5 gives "world".
				return resultString.substring(stringOffset, stringOffset + stringDO.getReader().getLong("obj.count").intValue());
			}
		}
	}

	// Returns the field name.
	public String getName() {
		return name;
	}

	/*
	 * Returns whether static.
	 */
	boolean isStatic() {
		return isStatic;
	}
	
	/*
	 * Return whether field is static.
	 */
	static boolean isStatic(long fieldBlockAddress, AddressSpaceProxy context) throws MemoryAccessException, CorruptDataException {
		// Reads only the access bits from a new field block, so the static test can be made
		// without building a full ObjectFieldImpl.
		DataObject fieldBlockDO = new DataObject(null, "fieldblock", context);
		fieldBlockDO.setAddress(fieldBlockAddress);
		StructuredDataLocator fieldBlockReader = fieldBlockDO.getReader();
		short access = (short) (fieldBlockReader.getShort("member.access").intValue());
		if ((access & JVM_ACC_STATIC) == JVM_ACC_STATIC) {
			return true;
		} else {
			return false;
		}
	}
	
	public String toString()
	{
		// For a reference field the signature was never read, so the text shows null in its place.
		return "ObjectField: " + signature + ", " + name;
	}

}
