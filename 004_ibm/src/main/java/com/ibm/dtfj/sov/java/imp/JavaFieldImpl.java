/*
 * Reads one field of a Java class out of a process memory image, taking its name, signature,
 * modifiers, flags and storage location from a field block record. Both constructors hand that
 * record to fixup, which decodes everything once and keeps it in fields, so later calls only read
 * the field's value. Value reads go through get, which checks the object against the declaring
 * class, and then getValue, which works out where the value lives and boxes the raw bits by the
 * signature. Most typed getters call get and accept only the boxed types that widen to their own
 * type.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaField;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaClassProxy;

/**
 * Provide access to the fields of a Java class
 * @see JavaField
 */
public class JavaFieldImpl implements JavaField {
	/** The instance data for this object */
	private DataObject myDataObject;
	/** The address space that this object lives in */
	private AddressSpaceProxy context;
	
	/** A reader object cached for the object instance data */
	private StructuredDataLocator myReader;
	/** The JavaClass in which this field was defined */
	private JavaClassImpl myDeclaringClass;
	
	private static final short MBF_MB_IsTrusted           = (short)0x0001;
	private static final short MBF_MB_MethodTraceOn       = (short)0x0002;
	private static final short MBF_MB_MethodTraceArgsOn   = (short)0x0004;
	private static final short MBF_MB_IsOverride          = (short)0x0008;
	private static final short MBF_MB_IsUnnecessary       = (short)0x0010;
	private static final short MBF_MB_IsNecessary         = (short)0x0020;
	private static final short MBF_MB_HasRun              = (short)0x0040;
	private static final short MBF_MB_IsTriggerMethodTraceOn = (short)0x0080;
	private static final short MBF_MB_JVMTagged           = (short)0x0100;
	
	private static final short MBF_FB_IsTwoWordValue = (short)1;
	private static final short MBF_FB_IsReferenceValue = (short)2;
	private static final short MBF_FB_IsMarkExcluded = (short)4;
	
	/**
	 * Set by fixup from the flag word. getValue uses isReferenceValue to choose a pointer read,
	 * and uses isTwoWordValue to choose a long read over an int read.
	 */
	private boolean isTwoWordValue = false;
	private boolean isReferenceValue = false;
	private boolean isMarkExcluded = false;
	/**
	 * Taken from bit 0x0008 of the access word. It decides both whether get checks the object's
	 * class and how getValue finds the value's address.
	 */
	private boolean isStatic = false;
	private String mySignature = null;
	/**
	 * Raw access word from the record; getModifiers returns it widened to int.
	 */
	short myModifiers;
	private String myName = null;
	
	/**
	 * Used in report output only, to prevent infinite recursion
	 * when a class indirectly references itself
	 */
	private String myClassName;
	
	/**
	 * Filled by fixup. offset is added to an object's data address for instance fields,
	 * staticAddress is the non-shared static slot, and shared_static_offset with sharedClassId
	 * locate shared static storage; a sharedClassId of zero means the value is not shared.
	 */
	long offset;
	long staticAddress;
	long shared_static_offset;
	int sharedClassId;

	/**
	 * Builds a "fieldblock" view at the given address so the reader decodes that record. context
	 * and myReader must be set before fixup runs, because fixup reads through both.
	 */
	public JavaFieldImpl(long address, JavaClassImpl declaringClass, AddressSpaceProxy context) throws MemoryAccessException, CorruptDataException {
		myDataObject = new DataObject(null, "fieldblock", context);
		myDataObject.setAddress(address);
		this.context = context;
		myReader = myDataObject.getReader();
		fixup(declaringClass);
	}
	
	/**
	 * Wraps a record the caller already has. Passing null to fixup makes it resolve the declaring
	 * class from the record itself.
	 */
	public JavaFieldImpl(DataObject dataObject, AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException {
		myDataObject = dataObject;
		this.context = context;
		myReader = myDataObject.getReader();
		fixup(null);
	}
	
	private void fixup(JavaClassImpl declaringClass) throws CorruptDataException, MemoryAccessException {
		//address of the class if it's being added to a JavaClass, in which
		//case we don't need to look it up here.
		if (declaringClass != null) {	
			myDeclaringClass = declaringClass;
		} else {
			// The class address stored in the record is looked up in the runtime's class cache
			// instead of being built anew.
			long classAddress = myDataObject.getReader().getLong("member.(Long)clazz");
			myDeclaringClass = context.getJavaRuntimeImpl().getCachedClass(classAddress);
		}
		
		short flags = myReader.getshort("member.flags");
		mySignature = myReader.getUTF8String("member.signature");
		myName = myReader.getUTF8String("member.name"); 	// Trace: #define FIELDBLOCK_FIELDNAME(fb) ((fb)->member.name)
		
		// Flag bits 1, 2 and 4 each set one boolean; the booleans stay false when their bits are
		// clear.
		if (((flags) & MBF_FB_IsTwoWordValue) != 0) {
			isTwoWordValue = true;
		}
        if (((flags) & MBF_FB_IsReferenceValue) != 0) {
            isReferenceValue = true;
        }
        if (((flags) & MBF_FB_IsMarkExcluded) != 0) {
            isMarkExcluded = true;
        }
		
		// Ascertain whether value is static 
		
		// Trace: #define FIELDBLOCK_MODIFIERS(fb) ((fb)->member.access)
		myModifiers = myReader.getshort("member.access");
		isStatic = ((myModifiers & 0x0008) != 0);

		// obtain static address or offset
		staticAddress = myDataObject.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");
		shared_static_offset = myReader.getint("value.shared_static_offset");
		offset = myReader.getint("value.instance_offset");
		sharedClassId = myReader.getint("shared_class_id");
	    // This must come after the declaring class is resolved above, because toString and the
	    // error messages in get use this cached name.
	    myClassName = myDeclaringClass.getName();
	}
	
	/** Get the name of this field */
	public String getName() {
		return myName;
	}
	
	public String getSignature() {
		return mySignature;
	}

	public int getModifiers() {
		return myModifiers;
	}
	
	public Object get(JavaObject object) throws CorruptDataException, MemoryAccessException {
		// Static fields skip the class check, so the object may be null or of any type. Instance
		// fields need the object's class, or one of its superclasses, to equal the declaring
		// class.
		if (isStatic || isCompatible(object)) {
			return getValue(checkObj(object));
		} else {
			throw new IllegalArgumentException("Can't get field " + myName + " as object of type "
					+ object.getJavaClass().getName()
					+ " is incompatible with the class " + myClassName);				
		}
	}

    /**
     * Same check as the JavaObject overload, but the object goes straight to getValue without
     * passing through checkObj.
     */
    public Object get(JavaObjectImpl object) throws CorruptDataException, MemoryAccessException {
        if (isStatic || isCompatible(object)) {
            return getValue(object);
        } else {
            throw new IllegalArgumentException("Can't get field " + myName + " as object of type "
                    + object.getJavaClass().getName()
                    + " is incompatible with the class " + myClassName);
        }
    }
	
	public boolean getBoolean(JavaObject object)
			throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		if (!(myObj instanceof Boolean)) {
			throw new IllegalArgumentException();
		} else {
			return ((Boolean)myObj).booleanValue();
		}
	}

	public byte getByte(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		if (!(myObj instanceof Byte)) {
			throw new IllegalArgumentException();
		} else {
			return ((Byte)myObj).byteValue();
		}
	}

	public double getDouble(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		// Accepts every numeric box and Character, which are the types that widen to double; a
		// Character is converted through its char value.
		if ( !(myObj instanceof Byte) && !(myObj instanceof Short) && !(myObj instanceof Character) && !(myObj instanceof Integer) && !(myObj instanceof Long) && !(myObj instanceof Float) && !(myObj instanceof Double) ) {
			throw new IllegalArgumentException();
		} else {
			if (myObj instanceof Character) {
				return (double)(((Character)myObj).charValue());
			} else {
				return ((Number)myObj).doubleValue();
			}
		}
	}

	public float getFloat(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		// Same as getDouble, except that Double is rejected because it does not widen to float.
		if ( !(myObj instanceof Byte) && !(myObj instanceof Short) && !(myObj instanceof Character) && !(myObj instanceof Integer) && !(myObj instanceof Long) && !(myObj instanceof Float) ) {
			throw new IllegalArgumentException();
		} else {
			if (myObj instanceof Character) {
				return (float)(((Character)myObj).charValue());
			} else {
				return ((Number)myObj).floatValue();
			}
		}
	}

	public String getString(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = this.get(object);
		if (myObj == null) {
			return null;
		}
		if (!(myObj instanceof JavaObjectImpl)) {
			throw new IllegalArgumentException("Trying to convert object of type "
					+ myObj.getClass().getName()
					+ " into a String");
		}
		JavaObjectImpl myJavaObj = (JavaObjectImpl)myObj;
		
		if (!myJavaObj.getJavaClass().getName().equals("java/lang/String")) {
			throw new IllegalArgumentException("Field to be retrieved must be a java/lang/String object.");
		}

		DataObject stringDO = new DataObject(null, "Hjava_lang_String", context);
		stringDO.setAddress(myJavaObj.getAddress());

		// Rebuilds the string from the String object's value, count and offset fields. For
		// example, offset 2 and count 3 over "abcdefg" give "cde".
		StringBuffer arrayValue = new StringBuffer(stringDO.getReader().getString("obj.value"));
		
		int count = stringDO.getReader().getint("obj.count");
		int offset = stringDO.getReader().getint("obj.offset");
		try {
			return arrayValue.substring(offset, offset + count); 
		}
		catch (StringIndexOutOfBoundsException e) {
			CorruptDataException cde = new CorruptDataException(new CorruptDataImpl("Error extracting at offset "+offset+
					", count "+count+" from string \""+arrayValue.toString()+ "\""));
			cde.initCause(e);
			throw cde;
		}
	}

	public JavaClass getDeclaringClass() {
		return myDeclaringClass;
	}
	
	public long getLong(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		// Only Byte, Short, Character, Integer and Long are accepted; Float and Double are
		// rejected.
		if ( !(myObj instanceof Byte) && !(myObj instanceof Short) && !(myObj instanceof Character) && !(myObj instanceof Integer) && !(myObj instanceof Long) ) {
			throw new IllegalArgumentException();
		} else {
			if (myObj instanceof Character) {
				return (long)(((Character)myObj).charValue());
			} else {
				return ((Number)myObj).longValue();
			}
		}
	}

    /**
     * Same as getLong(JavaObject), but it uses the get overload that takes a JavaObjectImpl
     * directly.
     */
    public long getLong(JavaObjectImpl object) throws CorruptDataException, MemoryAccessException {
        Object myObj = get(object);
        if ( !(myObj instanceof Byte) && !(myObj instanceof Short) && !(myObj instanceof Character) && !(myObj instanceof Integer) && !(myObj instanceof Long) ) {
            throw new IllegalArgumentException();
        } else {
            if (myObj instanceof Character) {
                return (long)(((Character)myObj).charValue());
            } else {
                return ((Number)myObj).longValue();
            }
        }
    }

	public short getShort(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		// Character is not accepted here, since char does not widen to short.
		if ( !(myObj instanceof Byte) && !(myObj instanceof Short) ) {
			throw new IllegalArgumentException();
		} else {
			return ((Number)myObj).shortValue();
		}
	}

	public char getChar(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		if (!(myObj instanceof Character)) {
			throw new IllegalArgumentException();
		} else {
			return ((Character)myObj).charValue();
		}
	}

	public int getInt(JavaObject object) throws CorruptDataException, MemoryAccessException {
		Object myObj = get(object);
		// Long, Float and Double are rejected; Character is converted through its char value.
		if ( !(myObj instanceof Integer) && !(myObj instanceof Character) && !(myObj instanceof Short) && !(myObj instanceof Byte) ) {
			throw new IllegalArgumentException();
		} else {
			if (myObj instanceof Character) {
				return (int)(((Character)myObj).charValue());
			} else {
				return ((Number)myObj).intValue();
			}
		}
	}

	public JavaObjectImpl checkObj(JavaObject obj) {
		// A null object is passed through only for static fields. An instance field with a null
		// object raises NullPointerException; otherwise the object is cast to the implementation
		// type.
		if ((obj == null) && isStatic) {
			return null;
		} else if ((obj == null) && !isStatic) {
				throw new NullPointerException("Static fields must be past non-null objects.");
		} else {
			return (JavaObjectImpl) obj;
		}
	}
	
	public Object getValue(JavaObjectImpl obj) throws MemoryAccessException, CorruptDataException {
		long returnValueAddress;
		// For a shared static, the slot index is the shared class id times the word size. For
		// example, with id 3 and 8-byte words, the slot is 24 bytes into the mirror array. That
		// slot holds a pointer to the static storage, and shared_static_offset is added to it.
		if (isStatic && (sharedClassId != 0) ) {
			long mirrorArray = context.getJavaRuntimeImpl().getMyObject().getMemberAddress("facade.cl.mirrored_data_map.(char*)static_variable_mirrors");
			long slotAddress = mirrorArray + sharedClassId * context.getWordLength().size;
			long staticStorage = context.readPointer(slotAddress);
			returnValueAddress = staticStorage + shared_static_offset; 
		} else if (isStatic) {
			returnValueAddress = staticAddress;
		} else {
			// Instance values sit at a fixed offset from the start of the object's data.
			returnValueAddress = obj.getDataAddress() + offset;
		}
		// For references, a stored zero pointer is returned as null, and any other value is
		// returned as a JavaObjectImpl.
		if (isReferenceValue) {
			long returnValue = context.readPointer(returnValueAddress);
			if (returnValue == 0L) {
				return null;
			} else {
				return JavaObjectImpl.getInstance(returnValue, context);
			}
		} else {
			long returnValue;
			// Two-word values are read as a long; all other values are read as an int and then
			// narrowed by the signature below.
			if (isTwoWordValue) {
				returnValue = context.readLong(returnValueAddress);
			} else {
				returnValue = context.readInt(returnValueAddress);
			}
            // The first character of the JVM type descriptor picks the box. Float and double
            // values reinterpret the raw bits rather than converting them numerically. A signature
            // starting with '[' or any other character that reaches this point is reported as
            // corrupt.
            switch(mySignature.charAt(0)) {
				case 'Z': return new Boolean(returnValue!=0);
				case 'B': return new Byte((byte)(int) returnValue);
				case 'C': return new Character((char)(int) returnValue);
				case 'S': return new Short((short)(int)returnValue);
				case 'I': return new Integer((int)returnValue);
				case 'J': return new Long(returnValue);
				case 'F': return new Float(Float.intBitsToFloat((int)returnValue));
				case 'D': return new Double(Double.longBitsToDouble(returnValue));
				case '[':
				default: throw new CorruptDataException(new CorruptDataImpl("Invalid field signature "+this));
			}
		}
	}

	public boolean isCompatible(JavaObject obj) throws CorruptDataException {
		return isCompatible((JavaObjectImpl)obj);
	}
	
    public boolean isCompatible(JavaObjectImpl obj) throws CorruptDataException {
		JavaClassProxy objClass = (JavaClassProxy) obj.getJavaClass();
		// Walks up the superclass chain from the object's class and stops at the first class equal
		// to the declaring class. It returns false once the chain ends with a null superclass.
		do {
			if (objClass.equals(myDeclaringClass)) {
				return true;
			}
			objClass = (JavaClassImpl)objClass.getSuperclass();
		} while (objClass != null);
		return false;
	}
	/**
	 * Equality and hash are both based on the underlying field record, so two instances read from
	 * the same record compare equal.
	 */
	public int hashCode() {
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof JavaFieldImpl)
		{
			return ((JavaFieldImpl)obj).myDataObject.equals(myDataObject);
		} else {
			return false;
		}
	}
	
	/**
	 * @return String indicating what this field is
	 */
	public String toString() {
		StringBuffer returnValue = new StringBuffer();
		returnValue.append("JavaField: ").append(myClassName).append(", ").append(mySignature).append(", ").append(myName);
		return returnValue.toString();
	}
	
	/**
	 * Packed-field queries give the same fixed answer for every field: length 0, and false for
	 * both nested checks.
	 */
	public int getPackedLengthAnnotationValue() throws CorruptDataException,
			MemoryAccessException {
		return 0;
	}

	public boolean isNestedPacked() throws CorruptDataException,
			MemoryAccessException {
		return false;
	}

	public boolean isNestedPackedArray() throws CorruptDataException,
			MemoryAccessException {
		return false;
	}

}
