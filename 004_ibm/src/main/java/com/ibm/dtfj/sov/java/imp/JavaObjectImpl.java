/*
 * Presents one Java object of a dump and decodes its header, lock word and heap chunk on demand.
 * getInstance builds the object and can read the header at once. Every other query calls header()
 * first, which reads methods, locknflags and the data address once and, for a non-array, follows
 * the method table to the class block. Classes are looked up through the address space's
 * JavaRuntimeImpl cache and kept in javaClass, which getFields resolves before FieldIterator walks
 * the class block. Flag and lock queries answer false or zero when their word cannot be read,
 * while structural queries raise CorruptDataException.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.java.ArrayAccessor;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Vector;

/**
 * A Java object at its handle address, read through its Hjava_lang_Object header: "methods" (the
 * method table, whose classdescriptor is the class; for an array the element count), "locknflags"
 * and the data at the offset of "obj". The chunk's olink word lies one word before the handle: its
 * top bit marks a hashed chunk, the next a contended lock, and its low bits a swapped (1), dosed
 * (2) and pinned (4) object. In locknflags bit 0 marks a hashed object, bit 1 an array, bit 2 a
 * hashed and moved object, bits 3-7 the type code (2 an array of references, 4-11 the primitive
 * element types) and the lock word as HeapChunk decodes it. The element class of an array of
 * references is the word after its elements.
 */
public class JavaObjectImpl implements JavaObjectProxy {

	/** Element signatures of the type codes 4 to 11. */
	private static final String PRIMITIVE_CODES = "ZCFDBSIJ";
	/**
	 * Byte sizes in the same order as PRIMITIVE_CODES, so 'D' at index 3 takes 8 bytes.
	 */
	private static final int[] PRIMITIVE_SIZES = {1, 2, 4, 8, 1, 2, 4, 8};
	/**
	 * The type code of an array whose elements are references.
	 */
	private static final int TYPE_REFERENCE = 2;

	private final long address;
	private final AddressSpaceProxy context;
	/**
	 * Guards the single header read; methods, locknflags and dataAddress hold meaningful values
	 * only once this is true.
	 */
	private boolean headerRead = false;
	/**
	 * For an array, this slot holds the element count rather than a method table pointer.
	 */
	private long methods;
	private int locknflags;
	private long dataAddress;

	/** The Hjava_lang_Class of a non-array object's class; FieldIterator walks its fields. */
	DataObject classBlockDO = null;
	/** The shared class id of the object's class, 0 when it is not shared. */
	int sharedClassId = 0;

	private JavaClassProxy javaClass = null;

	/**
	 * Private, so objects are made only through getInstance.
	 */
	private JavaObjectImpl(long address, AddressSpaceProxy context) {
		this.address = address;
		this.context = context;
	}

	public static JavaObjectImpl getInstance(long address, AddressSpaceProxy context)
			throws CorruptDataException, MemoryAccessException {
		return getInstance(address, context, true);
	}

	/**
	 * @param readHeader true reads the header now, so that an unreadable object fails here; false
	 *            defers the read to the first query.
	 */
	public static JavaObjectImpl getInstance(long address, AddressSpaceProxy context, boolean readHeader)
			throws CorruptDataException, MemoryAccessException {
		JavaObjectImpl object = new JavaObjectImpl(address, context);
		if (readHeader) {
			object.readHeader();
		}
		return object;
	}

	private void readHeader() throws CorruptDataException, MemoryAccessException {
		// A read that failed part way leaves headerRead false, so the next query retries the whole
		// header.
		if (headerRead) return;
		// The DataObject here serves only to supply the member offsets of the header layout.
		DataObject header = new DataObject(null, "Hjava_lang_Object", context);
		header.setAddress(address);
		methods = context.readPointer(address + header.getDescriptor().getMember("methods").getByteOffset());
		locknflags = (int) context.readInt(address + header.getDescriptor().getMember("locknflags").getByteOffset());
		dataAddress = address + header.getDescriptor().getMember("obj").getByteOffset();
		// An array's methods slot is a count, so only non-arrays follow it to the class block.
		if (!isArrayFlag()) {
			DataObject methodTable = new DataObject(null, "methodtable", context);
			methodTable.setAddress(methods);
			long classAddress = context.readPointer(methods
					+ methodTable.getDescriptor().getMember("classdescriptor").getByteOffset());
			classBlockDO = new DataObject(null, "Hjava_lang_Class", context);
			classBlockDO.setAddress(classAddress);
		}
		// Set last so that an exception in any read above leaves the header marked unread.
		headerRead = true;
	}

	private void header() throws CorruptDataException {
		try {
			readHeader();
		} catch (MemoryAccessException e) {
			// Keeps the failing pointer and turns the memory error into the one exception that the
			// public queries declare.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}

	private boolean isArrayFlag() {
		return (locknflags & 2) != 0;
	}

	private int typeCode() {
		// Bits 3-7 give the type code. For example, locknflags 0x2A (binary 101010) has the array
		// bit set and type code 5, which is a char array.
		return (locknflags >> 3) & 0x1F;
	}

	private long olink() throws CorruptDataException {
		try {
			// The olink word is the chunk's first word, one word (4 or 8 bytes) below the handle.
			return context.readPointer(address - context.getWordLength().size);
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
	}

	private boolean olinkBit(long bit) {
		try {
			// An unreadable olink makes every bit read as clear, so the flag queries return false
			// instead of throwing.
			return (olink() & bit) != 0;
		} catch (CorruptDataException e) {
			return false;
		}
	}

	private int lockWord() {
		try {
			header();
		} catch (CorruptDataException e) {
			// An unreadable header gives lock word 0, which every lock and hash query reads as
			// unlocked and unhashed.
			return 0;
		}
		return locknflags;
	}

	public long getAddress() {
		return address;
	}

	public AddressSpaceProxy getContext() {
		return context;
	}

	/** Address of the object's data, the field values or the array elements. */
	public long getDataAddress() throws CorruptDataException {
		header();
		return dataAddress;
	}

	/** The thread id of a flat lock's owner, 0 if the object is not flat locked. */
	public long getFlatThread() {
		int word = lockWord();
		// A negative word has its top bit set, which marks an inflated lock that has no flat
		// owner.
		if (word < 0) return 0;
		// The thread id sits in bits 16-30; word 0x00050300 gives thread 5.
		return (word & 0x7FFF0000) >> 16;
	}

	public long getClassAddress() {
		try {
			header();
			// A non-array takes its class block from the header, while an array goes through its
			// resolved class.
			if (classBlockDO != null) return classBlockDO.getAddress();
			return ((JavaClassImpl) getJavaClass()).getCBAddress();
		} catch (Exception e) {
			// Any failure, including an unresolvable element class, yields 0.
			return 0;
		}
	}

	public JavaClass getJavaClass() throws CorruptDataException {
		// Later calls reuse the resolved class without reading memory again.
		if (javaClass != null) return javaClass;
		header();
		JavaRuntimeImpl runtime = context.getJavaRuntimeImpl();
		try {
			if (!isArrayFlag()) {
				javaClass = runtime.getCachedClass(classBlockDO.getAddress());
				// Also records the shared class id as a side effect of resolving the class.
				sharedClassId = ((JavaClassImpl) javaClass).getSharedClassID();
			} else if (typeCode() == TYPE_REFERENCE) {
				// The element class pointer follows the last element, so 3 elements with 8-byte
				// words put it at dataAddress+24.
				long elementClassAddress = context.readPointer(dataAddress + getArraySize() * (long) context.getWordLength().size);
				JavaClassProxy element = runtime.getCachedClass(elementClassAddress);
				String name = element.getName();
				// "java/lang/String" becomes "[Ljava/lang/String;", and an array element "[I"
				// becomes "[[I".
				name = name.startsWith("[") ? "[" + name : "[L" + name + ";";
				javaClass = new SyntheticArrayClassImpl(name, element, context);
			} else {
				// The runtime maps the element signature to the address of that primitive array
				// class.
				javaClass = runtime.getCachedClass(runtime.getPrimitiveArray(elementSignature()));
			}
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return javaClass;
	}

	private char elementSignature() throws CorruptDataException {
		int code = typeCode();
		if (code == TYPE_REFERENCE) return 'L';
		// Any code other than 2 or 4-11 is reported as corrupt data at the object's handle.
		if (code < 4 || code > 11) {
			throw new CorruptDataException(new CorruptDataImpl(new ImagePointerImpl(address, context),
					"Unknown array type code " + code));
		}
		// Code 4 maps to 'Z' and code 11 maps to 'J'.
		return PRIMITIVE_CODES.charAt(code - 4);
	}

	private int elementSize() throws CorruptDataException {
		char signature = elementSignature();
		// A reference element takes one word of the address space.
		if (signature == 'L') return context.getWordLength().size;
		return PRIMITIVE_SIZES[PRIMITIVE_CODES.indexOf(signature)];
	}

	public String getClassName() throws CorruptDataException {
		return getJavaClass().getName();
	}

	public boolean isClass() {
		try {
			// Checking isArray first means arrays never need a class name, and any corrupt data
			// answers false.
			return !isArray() && "java/lang/Class".equals(getClassName());
		} catch (CorruptDataException e) {
			return false;
		}
	}

	public boolean isArray() throws CorruptDataException {
		header();
		return isArrayFlag();
	}

	public int getArraySize() throws CorruptDataException {
		if (!isArray()) throw new IllegalArgumentException("Not an array");
		// The methods slot holds the count for arrays and is truncated to an int here.
		return (int) methods;
	}

	public ArrayAccessor getArrayAccessor() throws CorruptDataException {
		if (!isArray()) throw new IllegalArgumentException("Not an array");
		// Signature, size and length are fixed when the accessor is built, so an unknown type code
		// fails here before any element is read.
		final char signature = elementSignature();
		final int size = elementSize();
		final int length = getArraySize();
		return new ArrayAccessor() {
			public Object getElement(int idx) throws MemoryAccessException {
				if (idx < 0 || idx >= length) throw new ArrayIndexOutOfBoundsException(idx);
				long at = dataAddress + (long) idx * size;
				switch (signature) {
				case 'Z': return Boolean.valueOf(context.readByte(at) != 0);
				case 'B': return Byte.valueOf((byte) context.readByte(at));
				// A char is read as an unsigned 16-bit value and a short as a signed one from the
				// same read.
				case 'C': return Character.valueOf((char) context.readShort(at));
				case 'S': return Short.valueOf((short) context.readShort(at));
				case 'I': return Integer.valueOf((int) context.readInt(at));
				case 'J': return Long.valueOf(context.readLong(at));
				// Reinterprets the raw bits without converting them; D does the same with 64 bits.
				case 'F': return Float.valueOf(Float.intBitsToFloat((int) context.readInt(at)));
				case 'D': return Double.valueOf(Double.longBitsToDouble(context.readLong(at)));
				default:
					long reference = context.readPointer(at);
					// A zero reference is a Java null.
					if (reference == 0) return null;
					try {
						return getInstance(reference, context);
					} catch (CorruptDataException e) {
						// An unreadable target is returned as its CorruptData in the element's
						// place, so one bad element does not fail the walk.
						return e.getCorruptData();
					}
				}
			}
		};
	}

	/**
	 * Copies elements into dst, an array of the element's Java type (JavaObject elements for an
	 * array of references).
	 */
	public void arraycopy(int srcStart, Object dst, int dstStart, int length)
			throws CorruptDataException, MemoryAccessException {
		if (dst == null) throw new NullPointerException();
		// Checks only the source range; the dst range is left to Array.set.
		if (srcStart < 0 || length < 0 || srcStart + length > getArraySize()) {
			throw new IndexOutOfBoundsException();
		}
		ArrayAccessor accessor = getArrayAccessor();
		for (int i = 0; i < length; i++) {
			// Array.set unwraps the boxed element into a primitive dst and throws
			// IllegalArgumentException when the types do not match.
			Array.set(dst, dstStart + i, accessor.getElement(srcStart + i));
		}
	}

	public long getSize() throws CorruptDataException {
		// The size is the chunk length that HeapChunk decodes from the olink word at the chunk
		// start.
		return HeapChunk.olinkLen(address - context.getWordLength().size, context);
	}

	public long getHashcode() throws DataUnavailable, CorruptDataException {
		JavaRuntimeImpl runtime = context.getJavaRuntimeImpl();
		// Derives the hash from the handle address, so it holds only while the object stays where
		// it was hashed.
		return runtime.MANGLE(runtime.Handle2Hash(address));
	}

	/** Only an object hashed at this address keeps the hash its address gives. */
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException {
		// The lock word must have bit 0 or 2 set without bit 2. Word 1 passes, while word 5
		// (hashed then moved) raises DataUnavailable.
		if (!isHashed() || isMoved()) throw new DataUnavailable("Object was not hashed at its address");
		return getHashcode();
	}

	public JavaHeap getHeap() throws CorruptDataException, DataUnavailable {
		Iterator heaps = context.getJavaRuntimeImpl().getHeaps();
		JavaHeap systemHeap = null;
		while (heaps.hasNext()) {
			JavaHeapProxy heap = (JavaHeapProxy) heaps.next();
			// A base of -1 marks the system heap, kept as the fallback when no heap's range holds
			// the address.
			if (heap.getBase() == -1L) {
				systemHeap = heap;
			} else if (address >= heap.getBase() && address < heap.getLimit()) {
				return heap;
			}
		}
		// Null when no heap contains the address and there is no system heap.
		return systemHeap;
	}

	public Iterator getSections() {
		Vector sections = new Vector();
		try {
			// The section starts at the chunk, one word below the handle, and spans the chunk's
			// size.
			long chunk = address - context.getWordLength().size;
			sections.add(new ImageSectionImpl(new ImagePointerImpl(chunk, context), getSize(),
					"Object section", false, false, false, false));
		} catch (CorruptDataException e) {
			// When the size cannot be read, the CorruptData takes the section's place.
			sections.add(e.getCorruptData());
		}
		return sections.iterator();
	}

	/**
	 * The class, then each non-null reference field, or each non-null element of an array of
	 * references.
	 */
	public Iterator getReferences() {
		Vector references = new Vector();
		try {
			// The class reference always comes first.
			references.add(new JavaReferenceImpl("Class", 1, 1, 0, this, getJavaClass(), context));
			if (isArray()) {
				if (elementSignature() == 'L') {
					ArrayAccessor accessor = getArrayAccessor();
					// Primitive arrays add nothing beyond the class, and every non-null reference
					// element is added.
					for (int i = 0; i < getArraySize(); i++) {
						Object element = accessor.getElement(i);
						if (element != null) {
							references.add(new JavaReferenceImpl("Array element", 1, 3, 0, this, element, context));
						}
					}
				}
			} else {
				Iterator fields = getFields();
				while (fields.hasNext()) {
					Object next = fields.next();
					// Anything other than a field that is not null is passed through as it is.
					if (!(next instanceof ObjectFieldImpl)) {
						if (next != null) references.add(next);
						continue;
					}
					ObjectFieldImpl field = (ObjectFieldImpl) next;
					// Only instance fields holding references are kept; their value is the
					// target's address as a Long.
					if (!Boolean.TRUE.equals(field.getAttributes().get("Reference"))
							|| Boolean.TRUE.equals(field.getAttributes().get("Static"))) continue;
					long target = ((Long) field.getValue()).longValue();
					if (target != 0) {
						references.add(new JavaReferenceImpl("Field " + field.getName(), 1, 2, 0, this,
								getInstance(target, context), context));
					}
				}
			}
		} catch (CorruptDataException e) {
			// A failure ends the walk, leaving the references gathered so far followed by the
			// corrupt data.
			references.add(e.getCorruptData());
		} catch (MemoryAccessException e) {
			references.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}
		return references.iterator();
	}

	public Iterator getFields() throws CorruptDataException {
		// Arrays have no fields.
		if (isArray()) return NullIterator.iterator();
		// Resolves the class first so that sharedClassId is set before FieldIterator reads it.
		getJavaClass();
		return new FieldIterator(this);
	}

	public ImagePointer getID() {
		return new ImagePointerImpl(address, context);
	}

	public String getHeapAttributes() throws CorruptDataException {
		// Produces text such as "length 0x20 pinned unmarked".
		StringBuffer attributes = new StringBuffer("length 0x").append(Long.toHexString(getSize()));
		if (isPinned()) attributes.append(" pinned");
		if (isDosed()) attributes.append(" dosed");
		if (isSwapped()) attributes.append(" swapped");
		if (isContendedFor()) attributes.append(" contended");
		if (!isMarked()) attributes.append(" unmarked");
		return attributes.toString();
	}

	public String getLockAttributes() {
		// Lock word 0x00050300 gives "flat lock, thread 5, count 3".
		if (isFlatLocked()) return "flat lock, thread " + getFlatThread() + ", count " + ((lockWord() >> 8) & 0xFF);
		// The monitor number is in bits 8-30.
		if (isInflatedLocked()) return "inflated lock, monitor " + ((lockWord() & 0x7FFFFF00) >> 8);
		return "unlocked";
	}

	public boolean isPinned() {
		return olinkBit(4);
	}

	public boolean isDosed() {
		return olinkBit(2);
	}

	public boolean isSwapped() {
		return olinkBit(1);
	}

	public boolean isContendedFor() {
		// Selects the second-highest bit of the word, which is 1<<30 for 4-byte words and 1<<62
		// for 8-byte words.
		return olinkBit(1L << (context.getWordLength().size * 8 - 2));
	}

	public boolean isMarked() throws CorruptDataException {
		// The runtime's mark is queried by the chunk address, one word below the handle.
		return context.getJavaRuntimeImpl().isMarkedChunk(address - context.getWordLength().size);
	}

	public boolean isHashed() {
		// Bit 0 or bit 2 counts, so a moved object is also hashed.
		return (lockWord() & 5) != 0;
	}

	public boolean isMoved() {
		return (lockWord() & 4) != 0;
	}

	public boolean isFlatLocked() {
		return getFlatThread() != 0;
	}

	public boolean isInflatedLocked() {
		int word = lockWord();
		if (word >= 0) return false;
		int monitor = (word & 0x7FFFFF00) >> 8;
		// Word 0x80000A00 is inflated on monitor 10; a monitor of 0 or all ones in bits 8-30 does
		// not count.
		return monitor != 0 && monitor != 0x7FFFFF;
	}

	public boolean equals(Object other) {
		// Compares only the address and ignores the address space.
		return other instanceof JavaObjectImpl && ((JavaObjectImpl) other).address == address;
	}

	public int hashCode() {
		return (int) (address >> 32) + (int) address;
	}

	public String toString() {
		return "JavaObject@0x" + Long.toHexString(address);
	}
}
