/*
 * Models one Java class found in a memory image, reading its class block at a fixed address
 * through a typed DataObject and its structured reader. Both address-taking constructors read the
 * constant pool header at once. The other accessors (name, modifiers, superclass, interfaces,
 * fields, heap object, mirrored data) read on first use and cache the result in fields.
 * Iterator-returning methods put read failures into the iterator as corrupt-data entries, while
 * scalar getters turn MemoryAccessException into CorruptDataException. Other classes are found by
 * address through the runtime's class cache on the shared AddressSpaceProxy, and getReferences
 * gathers everything this class points at as JavaReferenceImpl entries.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.java.JavaClassProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

public class JavaClassImpl implements JavaClassProxy {

	/**
	 * Interface bit of the access flags returned by getModifiers; getSuperclass tests it to return
	 * null for interfaces.
	 */
	public static final int ACC_INTERFACE = 0x200;
	/**
	 * Typed view of the class block, read as "Hjava_lang_Class"; equality, hashing and most member
	 * reads go through it.
	 */
	DataObject myDataObject;
	/**
	 * Class block address, -1 until a constructor sets it; the constant pool scan compares pool
	 * pointers against it to drop self references.
	 */
	long address = -1;
	AddressSpaceProxy context;
	/**
	 * Set only by the two constructors that take a context; the no-argument constructor leaves it
	 * null.
	 */
	ConstantPool constantPool;

	/**
	 * myDataObject is set before the ConstantPool is built because the pool constructor reads the
	 * count and pointers through it and through context.
	 */
	public JavaClassImpl(long address, AddressSpaceProxy context) throws CorruptDataException {
		this.address = address;
		myDataObject = new DataObject(null, "Hjava_lang_Class", context);
		myDataObject.setAddress(address);
		this.context = context;
		
		// get our ConstantPool now
		try {
			constantPool = new ConstantPool();
		} catch (MemoryAccessException e) {
			// Memory read failures are rewrapped so callers handle only CorruptDataException, and
			// the failing pointer is kept.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}

	/**
	 * Same as the other constructor, but adopts an existing DataObject and takes the class block
	 * address from it.
	 */
	public JavaClassImpl(DataObject dataObject, AddressSpaceProxy context) throws CorruptDataException {
		this.myDataObject = dataObject;
		this.address = myDataObject.getAddress();
		this.context = context;

		// get our ConstantPool now
		try {
			constantPool = new ConstantPool();
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}

	/**
	 * Leaves every field at its default (address -1, no data object, context or pool), so only
	 * methods that touch none of them can run.
	 */
	public JavaClassImpl()  {
		
	}
	public long getCBAddress() {
		return address;
	}

	/**
	 * If the java/lang/Class is of type array then the name is encoded differently.
	 * eg. [[I => Array of Array of int
	 * [[Ljava/lang/ref/Finalizer; => Array of Array of java/lang/ref/Finalizer
	 * 
	 * @param className the encoded class name
	 * @return the readable name, or the input if it is not a known array encoding
	 */
	private String decode(String className) {
		// Names not starting with '[' pass through unchanged; this test runs outside the try, so
		// an empty name throws StringIndexOutOfBoundsException.
		if (className.charAt(0) != '[') {
			return className;
		}

		StringBuffer result = new StringBuffer(className.length() + 20);

		int i;
		// Each leading '[' adds one "Array of "; for "[[I" the loop ends with i at 2 and the
		// switch appends "int", giving "Array of Array of int".
		for (i = 0; className.charAt(i) == '['; i++) {
			result.append("Array of ");
		}

		try {
			// For 'L', i moves past the letter and the trailing ';' is cut off:
			// "[Ljava/lang/String;" gives "Array of java/lang/String". An unknown letter returns
			// the input as it came in.
			switch (className.charAt(i)) {
			case 'Z':
				result.append("boolean");
				break;
			case 'B':
				result.append("byte");
				break;
			case 'C':
				result.append("char");
				break;
			case 'S':
				result.append("short");
				break;
			case 'I':
				result.append("int");
				break;
			case 'J':
				result.append("long");
				break;
			case 'F':
				result.append("float");
				break;
			case 'D':
				result.append("double");
				break;
			case 'L':
				i++;
				result.append(className.substring(i, className.length() - 1));
				break;
			default:
				return className;
			}
		} catch (Exception e) {
			// A read past the end, such as "[L" where substring(2, 1) throws, yields the exception
			// text followed by the raw name instead of propagating.
			return e.toString() + className;
		}
		return result.toString();
	}

	/**
	 * Takes the second character of the encoded name to pick where the element class comes from.
	 * "[[I" gives '[' and "[LFoo;" gives 'L', so both are read from the array class's own constant
	 * pool, while "[I" gives 'I' and is read from the runtime's primitive class table. Any other
	 * letter is reported as corrupt data.
	 */
	public JavaClass getComponentType() throws IllegalArgumentException, CorruptDataException {
		if (!isArray()) {
			throw new IllegalArgumentException("JavaClass is not an Array");
		}
		try {

			JavaClassImpl result;
			char typeChar = getName().charAt(1);

			switch (typeChar) {
			case '[':
			case 'L':
				ConstantPool constantPool = this.constantPool;

				// Slot 3 of an array class's pool must decode to a JavaClassImpl; a name String or
				// a null entry is reported as corrupt, with the name minus its leading '['.
				Object type = constantPool.getConstantPoolEntry(constantPool.CONSTANT_POOL_ARRAY_CLASS_INDEX);
				if (type instanceof JavaClassImpl) {
					result = (JavaClassImpl) type;
				} else {
					throw new CorruptDataException(new CorruptDataImpl("Unable to find class with name "
							+ getName().substring(1)));
				}
				break;
			case 'Z':
			case 'B':
			case 'C':
			case 'S':
			case 'I':
			case 'J':
			case 'F':
			case 'D':
			case 'V':
				// The primitive class is found by its descriptor letter as a class block address,
				// then turned into a JavaClassImpl through the runtime's class cache.
				long classBlockAddress = context.getJavaRuntimeImpl().getPrimitiveClass(typeChar);
				result = context.getJavaRuntimeImpl().getCachedClass(classBlockAddress);
				break;
			default:
				throw new CorruptDataException(new CorruptDataImpl("Unable to find class with name " + typeChar));
			}

			return result;

		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}

	}

	/**
	 * Reads the class's constant pool as two parallel arrays: one tag byte per entry starting at
	 * poolTypeAddress, and fixed-size cp_item_type records starting at poolItemAddress. The first
	 * record is read as the address of the tag array, and the scans below start at index 1.
	 */
	class ConstantPool {
		private long poolItemAddress;
		private long poolTypeAddress;
		private int cpLength;

		public ConstantPool() throws CorruptDataException, MemoryAccessException {
			// With a count of zero or less, neither address is read and both scan loops run zero
			// times.
			cpLength = myDataObject.getReader().getshort("obj.(short)constantpool_count");
			if (cpLength > 0) {
				poolItemAddress = myDataObject.getReader().getlong("obj.(long)constantpool");
				if (poolItemAddress != 0) {
					DataObject myTypeDO = new DataObject(null, "cp_item_type", context);
					myTypeDO.setAddress(poolItemAddress);
					poolTypeAddress = myTypeDO.getReader().getlong("(long)type");
				}
			}
		}

		public final byte CONSTANT_Utf8 = 1;
		public final byte CONSTANT_Unicode = 2;
		public final byte CONSTANT_Integer = 3;
		public final byte CONSTANT_Float = 4;
		public final byte CONSTANT_Long = 5;
		public final byte CONSTANT_Double = 6;
		public final byte CONSTANT_Class = 7;
		public final byte CONSTANT_String = 8;
		public final byte CONSTANT_Fieldref = 9;
		public final byte CONSTANT_Methodref = 10;
		public final byte CONSTANT_InterfaceMethodref = 11;
		public final byte CONSTANT_NameAndType = 12;

		/**
		 * High bit of a tag marks an entry as resolved, and the low bits give its kind; a resolved
		 * class tag is 0x80 | 7 = 0x87, which is -121 as a signed byte.
		 */
		public final byte CONSTANT_POOL_ENTRY_RESOLVED = (byte) 0x80;
		/**
		 * ~(byte)0x80 is ~(-128) = 127, so the mask is 0x7F, which keeps the kind bits of a tag.
		 */
		public final byte CONSTANT_POOL_ENTRY_TYPEMASK = ~CONSTANT_POOL_ENTRY_RESOLVED;

		/**
		 * Fixed slot numbers inside an array class's pool; getComponentType reads the element
		 * class from slot 3.
		 */
		public final byte CONSTANT_POOL_ARRAY_DEPTH_INDEX = 1;
		public final byte CONSTANT_POOL_ARRAY_TYPE_INDEX = 2;
		public final byte CONSTANT_POOL_ARRAY_CLASS_INDEX = 3;
		public final byte CONSTANT_POOL_ARRAY_CLASSNAME_INDEX = 4;
		public final byte CONSTANT_POOL_ARRAY_SUPERNAME_INDEX = 5;
		public final byte CONSTANT_POOL_ARRAY_LENGTH = 6;

		/**
		 * No bounds check against cpLength is made, so callers must keep index within
		 * 1..cpLength-1.
		 */
		public byte getConstantPoolType(int index) throws MemoryAccessException {
			return (byte) context.readByte(poolTypeAddress + index);
		}

		/**
		 * Finds the record at poolItemAddress + index * record size and decodes it by tag.
		 * Resolved UTF8 gives a String, resolved class gives a cached JavaClassImpl, and resolved
		 * string gives a JavaObjectImpl. Unresolved class and string entries hold another pool
		 * index in member "i" and recurse to it: an unresolved class at 5 whose i is 12, with 12 a
		 * resolved UTF8 entry, returns that name String. Any other tag, including a UTF8 tag
		 * without the resolved bit, returns null.
		 */
		Object getConstantPoolEntry(int index) throws MemoryAccessException, CorruptDataException {
			byte type = getConstantPoolType(index);

			DataObject cpItemDO = new DataObject(null, "cp_item_type", context);
			cpItemDO.setAddress(poolItemAddress + index * cpItemDO.getDescriptor().getByteSize());
			// Now get member based on type
			if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Utf8)) {
				return cpItemDO.getReader().getUTF8String("utf8String");
			} else if (type == CONSTANT_Class) {
				return getConstantPoolEntry(cpItemDO.getReader().getint("i"));
			} else if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class)) {
				JavaClassImpl clazz = context.getJavaRuntimeImpl().getCachedClass(
						cpItemDO.getReader().getlong("(long)clazz"));
				return clazz;
			} else if (type == CONSTANT_String) {
				return getConstantPoolEntry(cpItemDO.getReader().getint("i"));
			} else if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String)) {
				JavaObjectImpl jobj = JavaObjectImpl.getInstance(cpItemDO.getReader().getlong("(long)str"), context);
				return jobj;
			} else {
				return null;
			}
		}
		
		/**
		 * Appends one entry to references for each class or string pool entry whose pointer is not
		 * this class block. Indexes listed in the implements table become interface references
		 * (kind 7, "Interface"), and the rest become constant pool references (kind 9). A lookup
		 * failure appends corrupt data and moves on to the next index.
		 */
		void getConstantPoolHeapReferences(Vector references) throws CorruptDataException, MemoryAccessException
		{
			// Read once before the loop, so each entry's interface test is only a scan of this
			// small array.
			int[] interfaceEntries = getInterfaceCPEntries();

			DataObject cpItemDO = new DataObject(null, "cp_item_type", context);
			for (int index = 1; index < cpLength; index++) {
				byte type = getConstantPoolType(index);
				switch(type)
				{
				case CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class:
				case CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String:
				case CONSTANT_Class:
				case CONSTANT_String:
						
					// The record address is recomputed per entry while the one DataObject is
					// reused for all of them.
					cpItemDO.setAddress(poolItemAddress + index * cpItemDO.getDescriptor().getByteSize());
					long p = cpItemDO.getReader().getlong("(Long)p");
					
					if (p == address) {
						//Ignore self references
						break;
					}
					// Resolved class and string entries are looked up directly;
					// unresolved entries go through getObjectAtAddress.
					Object reference;
					try {
						
						// ~0x7F as an int is 0xFFFFFF80; the tag byte sign-extends, so the result
						// is zero for unresolved tags such as 7 and nonzero for resolved ones such
						// as 0x87 (-121).
						if((type & ~CONSTANT_POOL_ENTRY_TYPEMASK) == 0)
						{
							reference = context.getJavaRuntimeImpl().getObjectAtAddress(p);
						}
						else
						{
							if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class)) {
								reference = context.getJavaRuntimeImpl().getCachedClass(p);
							}
							else
							{							
								reference = JavaObjectImpl.getInstance(p,context);
							}
						}
					} catch (CorruptDataException e) {
						// A failed lookup is stored as corrupt data in place of the reference, and
						// continue skips the interface test for that index.
						references.add(e.getCorruptData());
						continue;
					}
					catch (MemoryAccessException e) {
						references.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
						continue;
					}
					boolean isInterface = false;

					for (int cnt = 0; cnt < interfaceEntries.length; cnt++) {
						if (index == interfaceEntries[cnt]) {
							isInterface = true;
							break;
						}
					}

					// A lookup that yields null adds nothing, while the description stays null
					// when the target is neither a class nor an object.
					if (reference != null) {
						String description = null;
						int reference_type;

						if (isInterface) {
							description = "Interface"; // Should really extract this
														// name
							reference_type = 7;
						} else {
							reference_type = 9;
							if (reference instanceof JavaClassImpl) {
								description = "Constant Pool Class";
							} else if (reference instanceof JavaObjectImpl) {
								description = "Constant Pool Object";
							}
						}
						references.add(new JavaReferenceImpl(description, 1, reference_type, 0, JavaClassImpl.this, reference, context));
					}
					// This break leaves only the switch; tags other than the four listed fall
					// through the switch with no work.
					break;
				}
			}		
		}

		

		public int length() {
			return cpLength;
		}

		/**
		 * Unlike the heap scan, only resolved class and string entries are reported, and a class
		 * is given as its heap object through getObject. A read failure at one index adds a
		 * corrupt entry and scanning continues with the next.
		 */
		Iterator getConstantPoolReferences() {
			// TODO what about non java entries?
			Vector refVec = new Vector(cpLength);
			for (int index = 1; index < cpLength; index++) {
				try {
					int type = getConstantPoolType(index);

					if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class)) {
						Object clazz = getConstantPoolEntry(index);
						if (clazz instanceof JavaClassImpl) {
							refVec.add(((JavaClassImpl) clazz).getObject());
						} else {
							refVec.add(clazz);
						}
					}
					if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String)) {
						Object obj = getConstantPoolEntry(index);
						if (obj instanceof JavaObjectImpl) {
							refVec.add(obj);
						} else {
							refVec.add(obj);
						}
					}
				} catch (CorruptDataException e) {
					refVec.add(e.getCorruptData());
				} catch (MemoryAccessException e) {
					refVec.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
				}
			}
			return refVec.iterator();
		}
	}

	
	
	/**
	 * Filled on the first call, corrupt entries included, so later calls return the same contents
	 * without reading memory again.
	 */
	private Vector interfaceNames = null;// null means not initialised
	public Iterator getInterfaces() {
		if (interfaceNames == null) {
			short interfaceCount = 0;
			try {
				interfaceCount = myDataObject.getReader().getshort("obj.implements_count");
				if (interfaceCount != 0) {
					interfaceNames = new Vector(interfaceCount);
					long implementsAddress = myDataObject.getReader().getlong("obj.(long)implements");
					for (int intface = 0; intface < interfaceCount; intface++) {
						try {
							// Each implements entry is a 2-byte pool index, so the third
							// interface's index sits at implementsAddress + 4; the short cast
							// sign-extends it.
							long indexAddress = implementsAddress + intface * 2;
							int index = (short) context.readShort(indexAddress);
							// Expecting index to either be a String or a
							// JavaClassImpl
							Object cpEntry = constantPool.getConstantPoolEntry(index);
							// A String entry is already a name and a class entry gives its name;
							// anything else, including null from an unhandled tag, becomes a
							// corrupt entry, so a positive count yields exactly that many
							// elements.
							if (cpEntry instanceof String) {
								interfaceNames.add(cpEntry);
							} else if (cpEntry instanceof JavaClassImpl) {
								interfaceNames.add(((JavaClassImpl) cpEntry).getName());
							} else {
								interfaceNames.add(new CorruptDataImpl("Encountered invalid constant pool entry"));
							}
						} catch (CorruptDataException e) {
							// record the corruption in the list rather than
							// throw a CorruptDataException
							interfaceNames.add(e.getCorruptData());
						} catch (MemoryAccessException e) {
							interfaceNames.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
						}
					}
				} else {
					interfaceNames = new Vector();
				}
			} catch (CorruptDataException e) {
				// record the corruption in the list rather than throw a
				// CorruptDataException
				interfaceNames = new Vector();
				interfaceNames.add(e.getCorruptData());
			} catch (MemoryAccessException e) {
				interfaceNames = new Vector();
				interfaceNames.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			}
		}
		return interfaceNames.iterator();
	}

	/**
	 * Built on first call to getID and then returned as the same instance.
	 */
	ImagePointerImpl myID = null;

	public ImagePointer getID() {
		if (myID == null) {
			myID = new ImagePointerImpl(myDataObject.getAddress(), context);
		}
		return myID;
	}

	String myName = null;

	/**
	 * The name is read once and cached; a failed read caches nothing, so the next call tries
	 * again. Array names stay encoded, such as "[[I", which isArray and getComponentType depend
	 * on.
	 */
	public String getName() throws CorruptDataException {
		if (myName == null) {
			try {
				myName = myDataObject.getReader().getUTF8String("obj.name");
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.toString()));
			}
		}
		return myName;
	}

	/**
	 * Errors are cached as well: after a failed read, later calls return the same list holding the
	 * corrupt entry and do not re-read.
	 */
	private Vector cachedFields = null;

	public Iterator getDeclaredFields() {

		try {
			if (cachedFields == null) {
				int numFields = (int) myDataObject.getReader().getshort("obj.fields_count");
				cachedFields = new Vector(numFields);
				Iterator fieldIterator = new FieldIterator(myDataObject.getMemberAddress("obj.fields"), numFields,
						context);
				while (fieldIterator.hasNext()) {
					cachedFields.add(fieldIterator.next());
				}

			}
			return cachedFields.iterator();
		} catch (CorruptDataException e) {
			if (cachedFields == null) {
				cachedFields = new Vector(1);
			}
			cachedFields.add(e.getCorruptData());
			return cachedFields.iterator();
		} catch (MemoryAccessException e) {
			if (cachedFields == null) {
				cachedFields = new Vector(1);
			}
			cachedFields.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			return cachedFields.iterator();
		}
	}

	/**
	 * Walks count consecutive fieldblock records from fbBlock, advancing by the fieldblock
	 * descriptor's byte size each step. Each next() builds a JavaFieldImpl for the current record,
	 * or returns corrupt data when that fails.
	 */
	public class FieldIterator implements Iterator {
		private AddressSpaceProxy context;
		private int fieldsCount;
		private long address;

		public FieldIterator(long fbBlock, int count, AddressSpaceProxy context) {
			this.context = context;
			this.fieldsCount = count;
			this.address = fbBlock;
		}

		public boolean hasNext() {
			// hasNext is false for zero or a negative count.
			if (fieldsCount > 0) {
				return true;
			}
			return false;
		}

		public Object next() {
			if (fieldsCount == 0) {
				throw new NoSuchElementException();
			}
			try {
				long fbAddress = address;
				// The count drops before anything else is read, so every call uses up one element
				// even when it returns corrupt data.
				fieldsCount--;
				address = address + context.getDescriptor("fieldblock").getByteSize();
				return new JavaFieldImpl(fbAddress, JavaClassImpl.this, context);
			} catch (CorruptDataException e) {
				return e.getCorruptData();
			} catch (MemoryAccessException e) {
				return new CorruptDataImpl(e.getPointer(),"Error retrieving field");
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Not cached: each call builds a new MethodIterator from the methods pointer and count, and a
	 * failure reading either gives a one-element iterator with the corrupt data.
	 */
	public Iterator getDeclaredMethods() {
		try {
			MethodIterator methodIterator = new MethodIterator(myDataObject.getMemberAddress("obj.methods"),
					(int) myDataObject.getReader().getshort("obj.methods_count"), context);
			return methodIterator;
		}  catch (CorruptDataException e) {
			Vector methods = new Vector();
			methods.add(e.getCorruptData());
			return methods.iterator();
		} catch (MemoryAccessException e) {
			Vector methods = new Vector();
			methods.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			return methods.iterator();
		}
	}

	public Iterator getConstantPoolReferences() {
		return constantPool.getConstantPoolReferences();
	}

	public boolean isArray() throws CorruptDataException {
		// True when the encoded name begins with '[', for example "[I"; getName can throw, so this
		// can too.
		return getName().startsWith("[");
	}

	/**
	 * Heap object view made on first use from the class block address itself, then reused.
	 */
	public JavaObjectImpl myJavaObjectProxtImpl = null;

	public JavaObject getObject() throws CorruptDataException {
		if (myJavaObjectProxtImpl == null) {
			try {
				myJavaObjectProxtImpl = JavaObjectImpl.getInstance(myDataObject.getAddress(), context);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			}
		}
		return myJavaObjectProxtImpl;
	}

	private JavaClassProxy mySuperclass = null;

	/**
	 * Only a non-null superclass is cached, so interfaces, primitive names and a zero superclass
	 * pointer are worked out again on each call. Modifiers are checked before the name, and the
	 * name test uses plain names such as "int", not descriptor letters.
	 */
	public JavaClass getSuperclass() throws CorruptDataException {
		if (mySuperclass != null) {
			return mySuperclass;
		}

		// Per the spec, if the current class is an interface or one of the primitive types, return null
		if ((getModifiers() & ACC_INTERFACE) != 0) {
			return null;
		}

		try { 
			String className = getName();
			if (className.equals("void") 
			 || className.equals("boolean")
			 || className.equals("byte")
			 || className.equals("char")
			 || className.equals("short")
			 || className.equals("int")
			 || className.equals("long")
			 || className.equals("float")
			 || className.equals("double")) {
				return null;
			}
			
		} catch (CorruptDataException e) {
			throw e;
		}
		 // Member view of the class block's superclass pointer; address 0 means there is none and
		 // null is returned.
		 DataObject superclassDO = new DataObject(myDataObject, "obj.superclass",context) ;

		if (superclassDO.getAddress() == 0) {
			mySuperclass = null;
		} else {
			mySuperclass = context.getJavaRuntimeImpl().getCachedClass(superclassDO.getAddress());
		}
		return mySuperclass;

	}

	/**
	 * Separate flag so a legitimate modifier value of 0 still counts as already read.
	 */
	private boolean myModifiersSet = false;
	private int myModifiers = 0;

	public int getModifiers() throws CorruptDataException {
		if (myModifiersSet) {
			return myModifiers;
		}
		try {
			myModifiers = (int) myDataObject.getReader().getshort("obj.access");
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),"Corruption found when getting modifiers for " + getName()));
		}
		myModifiersSet = true;
		return myModifiers;
	}

	/**
	 * Both hashCode and equals rest on the DataObject, so two instances over equal data objects
	 * compare equal and share a hash.
	 */
	public int hashCode() {
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof JavaClassImpl) {
			result = ((JavaClassImpl) obj).myDataObject.equals(myDataObject);
		}
		return result;
	}
	
	/**
	 * Takes the loader pointer from the mirrored data. Zero means the system loader, whose shadow
	 * address is read from the VM structure; otherwise the shadow address comes from the loader
	 * object's loaderCachePointer. The shadow address is then resolved by the runtime.
	 */
	public JavaClassLoader getClassLoader() throws CorruptDataException {
		long classLoaderShadowAddress;
		long classLoaderAddress;
		try {
			classLoaderAddress = getMirroredDataReader().getlong("(long)loader");
			if(classLoaderAddress == 0)
			{
				//Its the system loader
				long jvmAddress = context.getJavaRuntimeImpl().getJavaVM().getAddress();
				DataObject jvmDO = new DataObject(null, "Jvm", context);
				jvmDO.setAddress(jvmAddress);
				classLoaderShadowAddress = jvmDO.getReader().getlong("facade.cl.(ClData*)dataP.(long)system_loader_shadow"); 
			}
			else
			{
				DataObject cloDO = new DataObject(null, "Hjava_lang_ClassLoader", context);
				cloDO.setAddress(classLoaderAddress);
				classLoaderShadowAddress = cloDO.getReader().getlong("obj.(long)loaderCachePointer");
			}
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		}
		// On 4-byte word images the upper half is cleared, so a sign-extended 0xFFFFFFFF80001000
		// becomes 0x80001000 before the lookup.
		if(context.getWordLength().size == 4)
		{
			classLoaderShadowAddress &= 0x00000000ffffffffl;
		}
		
		return context.getJavaRuntimeImpl().findClassLoader(classLoaderShadowAddress);
	}

	/**
	 * Steps through methodblock records the same way FieldIterator steps through fields. A method
	 * present in the runtime's JIT map is returned as the shared instance; the map is keyed by the
	 * decimal string of the block address, so block 0x1000 is looked up as "4096".
	 */
	public class MethodIterator implements Iterator {
		private AddressSpaceProxy context;
		private int methodsCount;
		private long address;
		TreeMap compiledMethods = null;

		public MethodIterator(long methodBlock, int count, AddressSpaceProxy context) {
			this.context = context;
			this.methodsCount = count;
			this.address = methodBlock;
			// The JIT map is fetched once per iterator, not once per element.
			compiledMethods = context.getJavaRuntimeImpl().getJITCompiledMethods();
		}

		public boolean hasNext() {
			if (methodsCount > 0) {
				return true;
			}
			return false;
		}

		public Object next() {
			if (methodsCount == 0) {
				throw new NoSuchElementException();
			}
			try {
				long methodBlockAddress = address;

				// As with fields, the count drops before the reads, so each call consumes one
				// element.
				methodsCount--;
				address = address + context.getDescriptor("methodblock").getByteSize();

				JavaMethodImpl method = (JavaMethodImpl) compiledMethods.get(String.valueOf(methodBlockAddress));
				if(method != null)
				{
					return method;
				}
				
				// Methods that are not JIT compiled are created anew each time.
				return new JavaMethodImpl(methodBlockAddress, context);
			} catch (CorruptDataException e) {
				return e.getCorruptData();
			} catch (MemoryAccessException e) {
				return new CorruptDataImpl(e.getPointer(),"Error retrieving method");
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Instance size is never given by this class; the call always throws DataUnavailable.
	 */
	public long getInstanceSize() throws DataUnavailable, CorruptDataException {
		throw new DataUnavailable();
	}

	/**
	 * Fixed answers with no memory reads: packed size 0, and below, no protection domain and not
	 * packed.
	 */
	public long getPackedDataSize() throws DataUnavailable, CorruptDataException {
		return 0;
	}

	public JavaObject getProtectionDomain() throws DataUnavailable, CorruptDataException {
		return null;
	}

	public boolean isPacked() throws DataUnavailable, CorruptDataException {
		return false;
	}
	

	/**
	 * Follows the memory_table pointer in the mirrored data to another cached class; 0 returns
	 * null.
	 */
	public JavaClassImpl nextMemoryTable() throws CorruptDataException, MemoryAccessException
	{
		long address = getMirroredDataReader().getlong("(Long)memory_table");
		if(address == 0)
		{
			return null;
		}
		return context.getJavaRuntimeImpl().getCachedClass(address);
	}
	
	/**
	 * The mirrored data type name comes from the Classjava_lang_Class descriptor once per
	 * instance, and the reader built from it is kept too.
	 */
	private String mirroredDataTypeName = null;
	private StructuredDataLocator  mirroredReader = null;
	/**
	 * Get a reader for the class's mirrored data
	 * @return the cached reader for the mirrored data
	 * @throws MemoryAccessException
	 * @throws CorruptDataException if a shared class cannot be resolved
	 */
	StructuredDataLocator getMirroredDataReader() throws MemoryAccessException, CorruptDataException
	{
		// The reader is cached only after a full build; an exception leaves it null so the next
		// call starts over.
		if(mirroredReader == null)
		{
			int sharedId = getSharedClassID();
			long mirroredAddress;

			// On platform "zos" with a nonzero shared id, the mirrored data is read from the
			// shared class's block; otherwise, or with id 0, from this block's own member.
			if (sharedId != 0 && context.getPlatformName().equals("zos")) {

				// need to chase the shared class
				JavaClassImpl clazz = context.getJavaRuntimeImpl().getSharedClass(sharedId);
				if (clazz == null) {
					// The id is shown in hex, so id 26 reads "0x1a".
					throw new CorruptDataException(new CorruptDataImpl("Unable to resolve shared class with Id 0x" + Long.toHexString(sharedId)));
				}
				mirroredAddress = clazz.myDataObject.getMemberAddress("obj.mirrored_data");
			} else {
				mirroredAddress = myDataObject.getMemberAddress("obj.mirrored_data");
			}
			
			if(mirroredDataTypeName == null)
			{
				DataObject mirroredDO = new DataObject(null, "Classjava_lang_Class", context);
				mirroredDataTypeName = mirroredDO.getDescriptor().getMember("mirrored_data").getType();
			}
			
			DataObject dobj = new DataObject(null, mirroredDataTypeName, context);
			dobj.setAddress(mirroredAddress);
			mirroredReader = dobj.getReader();
		}
		return mirroredReader;
	}

	public int getSharedClassID() throws MemoryAccessException, CorruptDataException
	{
		// Zero is taken as "not shared" by getMirroredDataReader and by the static field scan in
		// getReferences.
		return myDataObject.getReader().getint("obj.(Integer)shared_class_id");
	}
	/**
	 * When this attribute flag is set, getReferences returns an empty iterator at once.
	 */
	private static final int CCA_IsUnreferenced = 0x0080_0000;
	/**
	 * Fieldblock flag bit that, together with a nonzero signature, marks a static field as holding
	 * an object reference.
	 */
	private static final short MBF_FB_IsReferenceValue = 0x0002;

	/**
	 * Builds the outgoing references in a fixed order: constant pool, static reference fields,
	 * superclass, class name, loader, signers, protection domain, package owner, then ten
	 * reflection caches. Any read failure ends collection at that point, keeping what was gathered
	 * and appending one corrupt entry. The reference kind numbers used are 8 static field, 10
	 * superclass, 0 class name and package owner, 4 loader, 5 signers, 6 protection domain and 2
	 * reflection.
	 */
	public Iterator getReferences() {
		Vector references = new Vector();

		StructuredDataLocator reader = myDataObject.getReader();
		try {

			long attribute_flags = reader.getint("obj.(Integer)attribute_flags");
			if ((attribute_flags & CCA_IsUnreferenced) != 0) {
				// java.lang.Class is unreferenced
				return (new Vector().iterator());
			}
		}
		catch(MemoryAccessException e)
		{
			references.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
			return references.iterator();
		}
		catch(CorruptDataException e)
		{
			references.add(e.getCorruptData());
			return references.iterator();			
		}
		
		int sharedClassId = 0;
		try {
			sharedClassId = getSharedClassID();

			// get references from the constant pool
			ConstantPool cp = new ConstantPool();
			cp.getConstantPoolHeapReferences(references);
			
			
			/* get references from class fields */
			if(reader.getlong("obj.(Long)fields") != 0  && reader.getshort("obj.(Long)fields_count") > 0) {
				short fieldCount = reader.getshort("obj.(Integer)fields_count");
	
				long fields = reader.getlong("obj.(Long)fields");
				DataObject fieldBlock = new DataObject(null, "fieldblock", context);
				int wordSize = context.getWordLength().size;
				long fieldBlockSize = context.getDescriptor("fieldblock").getByteSize();
				
				// Fields are scanned in reverse order.
				for(int fieldIndex = fieldCount - 1 ; fieldIndex >= 0 ; fieldIndex--)
				{
					// Fields are indexed from the block start, so field 2 with 40-byte records
					// sits at fields + 80.
					long fieldAddress = fields + (fieldIndex * fieldBlockSize);
					fieldBlock.setAddress(fieldAddress);
					
					long access = fieldBlock.getReader().getint("member.(Integer)access");
					// 0x08 is the static bit of Java access flags; instance fields are skipped.
					if((access & 0x08) != 0) // Static Field
					{
						long signature = fieldBlock.getReader().getlong("member.(Long)signature");
						short flags = fieldBlock.getReader().getshort("member.(Short)flags");
						if(signature != 0 && (flags & MBF_FB_IsReferenceValue) != 0)
						{						
							// get the value of the static and add as reference
							long objectAddress = 0;
							// A non-shared static stores the address of its slot, which is
							// dereferenced to get the object.
							if(sharedClassId == 0)
							{
								// Non shared static
								long refAddress = fieldBlock.getReader().getlong("value.(Long)nonshared_static");
								if(refAddress != 0)
								{
									objectAddress = context.readPointer(refAddress);
								}
							}
							else
							{
								long static_variable_mirrors =		context.getJavaRuntimeImpl().getStaticVariableMirrors();
								
								long sharedStaticOffset = fieldBlock.getReader().getlong("value.(Long)shared_static_offset");
								// A shared static is found through the mirror table: with 8-byte
								// words and id 3, the pointer at table + 24 plus the field's
								// offset gives the slot, which is read again for the object.
								long pointer = context.readPointer(static_variable_mirrors + (context.getWordLength().size * sharedClassId)) + sharedStaticOffset;
								objectAddress = context.readPointer(pointer) ;
							}
							if(objectAddress != 0) {
								Object target = null;
								// Addresses the runtime cannot resolve to an object give null and
								// add nothing.
								target = context.getJavaRuntimeImpl().getObjectAtAddress(objectAddress);
								if(target != null)
								{
									String fieldName;
									// A null name pointer yields an empty name, giving "Static
									// field [field name:]".
									if(fieldBlock.getReader().getlong("member.(Long)name") != 0)
									{
										fieldName = fieldBlock.getReader().getString("member.name");
									}
									else
									{
										fieldName = "";									
									}
									references.add(new JavaReferenceImpl("Static field [field name:" + fieldName + "]", 1, 8, 0, this, target, context));
								}
							}
						}
					}
				}
			}

			long superclassAddr = myDataObject.getReader().getlong("obj.(Long)superclass");
			if(superclassAddr != 0)
			{
				JavaClassImpl superclass = context.getJavaRuntimeImpl().getCachedClass(superclassAddr);
				references.add(new JavaReferenceImpl("Superclass", 1, 10, 0,this, superclass, context));
			}
			
			long classnameAddr = myDataObject.getReader().getlong("obj.(Long)classname"); 
			if (classnameAddr != 0)
			{
				references.add(new JavaReferenceImpl("Class name", 1, 0, 0,this, JavaObjectImpl.getInstance(classnameAddr, context), context));
			}
						
			// get the reflection objects
			StructuredDataLocator mirroredDataReader = getMirroredDataReader();
			JavaObjectImpl classLoaderObj = null;
			// A failure here also ends collection, after the earlier references were added.
			JavaClassLoader classLoader = getClassLoader(); 
			if(classLoader != null)
			{
				classLoaderObj = (JavaObjectImpl)classLoader.getObject();
			}
			if (classLoaderObj != null)
			{
				references.add(new JavaReferenceImpl("Classloader", 1, 4, 0, this, classLoaderObj, context));
			}
			long signersAddress = mirroredDataReader.getlong("(long)signers");
			if(signersAddress != 0)
			{
				references.add(new JavaReferenceImpl("Signers", 1, 5, 0, this, JavaObjectImpl.getInstance(signersAddress, context), context));
			}
			long pdAddress = mirroredDataReader.getlong("(long)protection_domain");
			
			if(pdAddress != 0)
			{	
				references.add(new JavaReferenceImpl("ProtectionDomain", 1, 6, 0, this, JavaObjectImpl.getInstance(pdAddress, context), context));
			}
			long packageOwnerAddress = myDataObject.getReader().getlong("obj.(Long)package_owner"); 
			if(packageOwnerAddress != 0) 
			{
				references.add(new JavaReferenceImpl("PackageOwner", 1, 0, 0, this, JavaObjectImpl.getInstance(packageOwnerAddress, context), context));
			}
			
			JavaReferenceImpl reflectRef;
			
			reflectRef = getClassReflectionReference("cachedConstructor","Object Reference [field name:cachedConstructor]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			
			reflectRef = getClassReflectionReference("newInstanceCallerCache","Object Reference [field name:newInstanceCallerCache]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			
			reflectRef = getClassReflectionReference("declaredFields","Object Reference [field name:declaredFields]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			reflectRef = getClassReflectionReference("publicFields","Object Reference [field name:publicFields]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}

			reflectRef = getClassReflectionReference("declaredMethods","Object Reference [field name:declaredMethods]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			reflectRef = getClassReflectionReference("publicMethods","Object Reference [field name:publicMethods]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}

			reflectRef = getClassReflectionReference("declaredConstructors","Object Reference [field name:declaredConstructors]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			reflectRef = getClassReflectionReference("publicConstructors","Object Reference [field name:publicConstructors]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}

			reflectRef = getClassReflectionReference("declaredPublicFields","Object Reference [field name:declaredPublicFields]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			reflectRef = getClassReflectionReference("declaredPublicMethods","Object Reference [field name:declaredPublicMethods]", mirroredDataReader);
			if(reflectRef != null)
			{
				references.add(reflectRef);
			}
			
			
		} catch (MemoryAccessException e) {
			references.add(new CorruptDataImpl(e.getPointer(),e.getMessage()));
		} catch (CorruptDataException e) {
			references.add(e.getCorruptData());
		}

		return references.iterator();
	}

	/**
	 * Reads the named member under nonstatic_fields of the mirrored data; 0 returns null, which
	 * callers skip, and any other value becomes a kind-2 reference.
	 */
	JavaReferenceImpl getClassReflectionReference(String member,String description,StructuredDataLocator reader) throws CorruptDataException, MemoryAccessException
	{
		long address = reader.getlong("nonstatic_fields.(Long)" + member);
		if(address != 0)
		{
			return new JavaReferenceImpl(description, 1, 2, 0, this, JavaObjectImpl.getInstance(address, context), context);
		}
		return null;
	}

	
	
	
	// This returns int array of the entries in the constant pool for which the  entry is an intface entry rather than a value
	int[] getInterfaceCPEntries() throws MemoryAccessException, CorruptDataException {
		short interfaceCount = myDataObject.getReader().getshort("obj.implements_count");

		// A negative count is clamped so the array size is valid, and the result is then empty.
		if (interfaceCount < 0)
		// This needs to be unsigned short to go beyond 32K
		{
			interfaceCount = 0;
		}
		int[] interfaceEntries = new int[interfaceCount];

		if (interfaceCount > 0) {
			long implementsAddress = myDataObject.getReader().getlong("obj.(long)implements");
			for (int intface = 0; intface < interfaceCount; intface++) {
				// Entries are 2 bytes apart and sign-extended by the short cast, the same reading
				// getInterfaces uses.
				long indexAddress = implementsAddress + intface * 2;
				int index = (short) context.readShort(indexAddress);
				interfaceEntries[intface] = index;
			}
		}
		return interfaceEntries;
	}
}
