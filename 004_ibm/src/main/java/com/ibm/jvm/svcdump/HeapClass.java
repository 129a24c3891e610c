/*
 * Models one class from a JVM memory dump, and reads the class block, field blocks, method blocks
 * and shared-class mirror tables out of the dump's AddressSpace. A class comes in one of three
 * kinds: a loaded class with a non-zero address, an array class built from an element class, or a
 * name-only class whose null jvm makes it primitive. Most cb* readers find a member of
 * "Classjava_lang_Class" at address + 8 plus an offset looked up through CType, and fb* readers
 * read fixed offsets in 24-byte field blocks. When a class is shared, its mirrored data and static
 * slots are found through the jvm.mirrored_data_map tables. The superclass, reference status,
 * static references, object offsets and methods are each worked out once and cached on the
 * instance.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.util.IntegerArray;

public class HeapClass extends Base {
    Jvm jvm;
    int address;
    String type;
    String name;
    int[] staticReferences;

    AddressSpace space;

    static HeapClass javaLangClass;
    static HeapClass javaLangString;

    boolean doneReferenceCheck;		// true once isInstanceOfReference has been worked out
    boolean isInstanceOfReference;	// if this class is java/lang/ref/Reference or a subclass of it
    
    boolean doneSuperClassCheck;	// if true then have checked out the get superclass status of this class
    HeapClass superClass;		// its nearest ancestor

    Heap heap;
    HeapClass arrayClass;

    boolean isArray;
    int objectOffsets;			// table of fields offsets corresponding to java object references

    {
        // -1 marks the object offsets as not yet read, so cbObjectOffsets reads the dump only on
        // first use.
        this.objectOffsets = -1;
    }

    /**
     * Interning the name is needed because equals compares names by identity.
     */
    HeapClass(Jvm jvm, int address, String name) {
		this.jvm = jvm;
		this.address = address;
		this.name = name.intern();
		this.space = jvm.space;
		this.heap = jvm.getHeap();
		Assert(address != 0);
    }

    /**
     * An array class has no address of its own, so getAddress returns 0 for it, and check and
     * equalsOrSubclassOf treat it specially.
     */
    HeapClass(Jvm jvm, HeapClass cl) {
		this.isArray = true;
		this.name = new StringBuffer("array of ").append(cl.getName()).toString();
		this.name = this.name.intern();
		this.jvm = jvm;
		this.space = jvm.space;
		this.heap = jvm.getHeap();
    }

    /**
     * jvm stays null, so isPrimitive returns true and getAddress returns 0.
     */
    HeapClass(String name) {
    	this.name = name.intern();
    }

    public boolean isArray() {
    	return this.isArray;
    }

    static HeapClass[] primitiveArrayClasses;
    static {
    	primitiveArrayClasses = new HeapClass[16];
    }

    /**
     * Creates and caches one shared instance per type code, with its name taken from arrayName;
     * for example, type 10 gives "array of int". The code must lie in 0..15, or the array access
     * throws.
     */
    static HeapClass getPrimitiveArrayClass(int type) {
		if (primitiveArrayClasses[type] == null) {
		    primitiveArrayClasses[type] = new HeapClass(arrayName[type]);
		}
		return primitiveArrayClasses[type];
    }

    public boolean isPrimitive() {
		if (this.jvm == null) return true; // e.g. for boolean, int, unknown array type
		return false;
    }

    /**
     * Searches this class's instance fields first, then recurses up the superclasses. Any failure
     * above, including the Error thrown by a superclass level, is swallowed, so the final Error
     * names the class where the search started.
     */
    public HeapField getField(String fieldName) {
		try {
		    return new HeapField(this, getFieldPointer(fieldName));
		} catch (Exception e) {
		    try {
			if (cbSuperclass() != null) {
			    return cbSuperclass().getField(fieldName);
			}
		    } catch (Throwable t) {
			// fall through
		    }
		    throw new Error(new StringBuffer("field ").append(fieldName).append(" not found in class ").append(this.name).toString());
		}
    }

    void check() throws Exception {
		if (this.jvm == null || this.isArray) return; // primitive or array
		// Primitive and array classes have no chunk to validate; for other classes any exception
		// from isLiveChunk passes to the caller.
		this.jvm.isLiveChunk(this.address - 4);
    }

    /**
     * The array class is built once per element class and reused, so repeated calls return the
     * same instance.
     */
    HeapClass getArrayClass() {
		if (this.arrayClass == null) {
		    this.arrayClass = new HeapClass(this.jvm, this);
		}
		return this.arrayClass;
    }

    public int getAddress() {
		if (this.jvm == null) return 0;  // e.g. for primitive types
		Assert(this.address != 0);
		return this.address;
    }

    /**
     * The first instance named "java/lang/Class" is stored in a static field shared by all
     * instances. After that, only that exact object matches, so another instance with the same
     * name returns false.
     */
    boolean isJavaLangClass() {
		if (javaLangClass != null) {
		    if (this == javaLangClass) {
			return true;
		    } else {
			return false;
		    }
		}
		if (this.name.equals("java/lang/Class")) {
		    javaLangClass = this;
		    return true;
		}
		return false;
    }

    /**
     * Works the same way as isJavaLangClass, with a static cache filled by the first instance
     * named "java/lang/String".
     */
    boolean isJavaLangString() {
		if (javaLangString != null) {
		    if (this == javaLangString) {
			return true;
		    } else {
			return false;
		    }
		}
		if (this.name.equals("java/lang/String")) {
		    javaLangString = this;
		    return true;
		}
		return false;
    }

    static final int CCMS_IsInitialized = 0x04;	/* set if class initializer has been run */

	/**
	 * Turns any read failure into an Error, so callers need not handle checked exceptions.
	 */
	public boolean cbIsInitialized() {
        try {
            return cbMirroredStateIs(CCMS_IsInitialized);
        } catch (Exception e) {
            throw new Error("unexpected exception: " + e);
        }
	}

    /**
     * Reads mirrored_state through cbMirroredData, so shared classes are checked in their mirror
     * rather than in this class block.
     */
    public boolean cbMirroredStateIs(int flag) throws Exception {
        if ((mirrored_state() & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A non-zero shared_class_id marks the class as shared.
     */
    public boolean cbIsShared() throws Exception {
        if (shared_class_id() != 0) {
            return true;
        }
        return false;
    }

	public int mirrored_state() throws Exception {
		return this.space.readInt(this.cbMirroredData() + CType.offsetof("MirroredClassData", "mirrored_state", -1));
	}

	public int initial_static_variable_values() throws Exception {
		return this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "initial_static_variable_values", 208));
	}

	public int shared_class_id() throws Exception {
		return this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "shared_class_id", 48));
	}

	public int attribute_flags() throws Exception {
		return this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "attribute_flags", 156));
	}

	/**
	 * Returns -1 on any failure, so callers must check for -1 before using the value as a size.
	 */
	public int instance_size() {
		try {
			return this.space.readUnsignedShort(this.address + 8 + CType.offsetof("Classjava_lang_Class", "instance_size", -1));
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Reads the class_mirrors table from jvm.mirrored_data_map, which holds one 4-byte pointer per
	 * shared id; for example, id 3 reads class_mirrors + 12.
	 */
	int cbGetClassMirror(int sharedClassId) throws Exception {
		Assert(this.jvm.mirrored_data_map != 0);
		int class_mirrors = this.space.readInt(this.jvm.mirrored_data_map + CType.offsetof("mirrored_data_map", "class_mirrors", 0));
		Assert(class_mirrors != 0);
		return this.space.readInt(class_mirrors + (4 * sharedClassId));
	}

	/**
	 * Indexes the static_variable_mirrors table the same way, with 4 bytes per index.
	 */
	int eeClStaticMirrorForClass(int static_variable_mirror_index) throws Exception {
		Assert(this.jvm.mirrored_data_map != 0);
		int static_variable_mirrors = this.space.readInt(this.jvm.mirrored_data_map + CType.offsetof("mirrored_data_map", "static_variable_mirrors", 4));
		Assert(static_variable_mirrors != 0);
		return this.space.readInt(static_variable_mirrors + (4 * static_variable_mirror_index));
	}

	int eeClStaticMirrorsSlot(int static_variable_mirror_index, int static_slot) throws Exception {
		return eeClStaticMirrorForClass(static_variable_mirror_index) + static_slot;
	}

	/**
	 * A shared class keeps its mirrored data in the mirror block found through cbGetClassMirror,
	 * while an unshared class keeps it inline in its own class block.
	 */
	int cbMirroredData() throws Exception {
		if (this.cbIsShared()) {
			return this.cbGetClassMirror(this.shared_class_id()) + 8 + CType.offsetof("Classjava_lang_Class", "mirrored_data", 0);
		} else {
			return this.address + 8 + CType.offsetof("Classjava_lang_Class", "mirrored_data", 0);
		}
	}

	/**
	 * A zero pointer returns null; any other value is resolved through jvm.getClass.
	 */
	public HeapClass cbGetNextLoadedClass() throws Exception {
		int cb = this.space.readInt(this.cbMirroredData() + CType.offsetof("MirroredClassData", "memory_table", 24));
		if (cb == 0) return null;
		return this.jvm.getClass(cb);
	}

    /**
     * Cached after the first call. An empty result is stored as a zero-length array rather than
     * null, so the scan is never repeated.
     */
    int[] staticReferences() throws Exception {
		if (this.staticReferences != null) {
			return this.staticReferences;
		}

		int fields = cbDeclaredFields();
		int fields_count = cbFieldsCount();
		IntegerArray refs = null;
		if (fields != 0 && fields_count > 0) {
			for (int i = 0; i != fields_count; i++) {
				// Field blocks are laid out back to back; for example, with fields at 0x1000, i =
				// 2 gives fb = 0x1030.
				int fb = fields + (i * 24 /* field block size */);
				if (fbIsStatic(fb) && fbIsReference(fb)) {
					int refp = fbStaticValueAddress(fb);
					try {
						int ref = this.space.readInt(refp);
						if (ref != 0) {
							// Only values accepted by stIsValidHandle are kept. Bad values, and
							// slots that cannot be read, are reported through jvm.handler when one
							// is set and are otherwise skipped.
							if (this.jvm.stIsValidHandle(ref)) {
								if (refs == null) {
									refs = new IntegerArray();
								}
								refs.add(ref);
							} else if (this.jvm.handler != null) {
								this.jvm.handler.error(new StringBuffer("found bad reference ").append(hex(ref)).append(" in class ").append(hex(this.address)).toString());
							}
						}
					} catch (Exception e) {
						if (this.jvm.handler != null) this.jvm.handler.error(new StringBuffer("found bad static reference pointer ").append(hex(refp)).append(" in class ").append(hex(this.address)).toString());
					}
				}
			}
		}
		this.staticReferences = (refs == null) ? new int[0] : refs.toArray();
		return this.staticReferences;
    }

    int fbSharedClassID(int fb) throws Exception {
		return this.space.readInt(fb + CType.offsetof("fieldblock", "shared_class_id", 16));
    }

    boolean fbIsShared(int fb) throws Exception {
		if (fbSharedClassID(fb) != 0) {
		    return true;
		}
		return false;
    }

    /**
     * Returns the value of the first static reference field with this name, or -1. The result is
     * -1 when there is no such field, when the value is invalid (a warning is printed), or when
     * every match holds 0, because a zero value lets the loop go on.
     */
    public int getStaticField(String fieldName) throws Exception {
		int fields = cbDeclaredFields();
		int fields_count = cbFieldsCount();
		if (fields != 0 && fields_count > 0) {
		    for (int i = 0; i != fields_count; i++) {
			int fb = fields + (i * 24 /* field block size */);
			if (fbIsStatic(fb) && fbIsReference(fb)) {
			    if (fbName(fb).equals(fieldName)) {
				int refp = fbStaticValueAddress(fb);
				int ref = this.space.readInt(refp);
				if (ref != 0) {
				    if (this.jvm.stIsValidHandle(ref)) {
					return ref;
				    } else {
					System.out.println(new StringBuffer("Warning: field ").append(fieldName).append(" has strange value ").append(hex(ref)).toString());
					return -1;
				    }
				}
			    }
			}
		    }
		}
		return -1;
    }

    /**
     * Only instance fields declared in this class are searched; superclasses are not. For such
     * fields fbStaticValueAddress returns the word stored at fb + 20 unless the block is marked
     * shared.
     */
    int getFieldOffset(String fieldName) throws Exception {
		int fields = cbDeclaredFields();
		int fields_count = cbFieldsCount();
		if (fields != 0 && fields_count > 0) {
		    for (int i = 0; i != fields_count; i++) {
			int fb = fields + (i * 24 /* field block size */);
			if (!fbIsStatic(fb)) {
			    if (fbName(fb).equals(fieldName)) {
				return fbStaticValueAddress(fb);
			    }
			}
		    }
		}
		throw new Exception(new StringBuffer("Field not found: ").append(fieldName).toString());
    }

    /**
     * Returns the first character of the field's signature.
     */
    char getFieldType(String fieldName) throws Exception {
		int fields = cbDeclaredFields();
		int fields_count = cbFieldsCount();
		if (fields != 0 && fields_count > 0) {
		    for (int i = 0; i != fields_count; i++) {
			int fb = fields + (i * 24 /* field block size */);
			if (!fbIsStatic(fb)) {
			    if (fbName(fb).equals(fieldName)) {
				return fbFieldType(fb);
			    }
			}
		    }
		}
		throw new Exception(new StringBuffer("Field not found: ").append(fieldName).toString());
    }

    /**
     * Returns the field block address itself, which getField wraps in a HeapField.
     */
    int getFieldPointer(String fieldName) throws Exception {
		int fields = cbDeclaredFields();
		int fields_count = cbFieldsCount();
		if (fields != 0 && fields_count > 0) {
		    for (int i = 0; i != fields_count; i++) {
			int fb = fields + (i * 24 /* field block size */);
			if (!fbIsStatic(fb)) {
			    if (fbName(fb).equals(fieldName)) {
				return fb;
			    }
			}
		    }
		}
		throw new Exception(new StringBuffer("Field not found: ").append(fieldName).toString());
    }

    /**
     * If the word read is itself -1, it is read again on every call, because -1 is the "not read"
     * marker.
     */
    int cbObjectOffsets() throws Exception {
		if (this.objectOffsets == -1) {
		    this.objectOffsets = this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "object_offsets", 176));
		}
		return this.objectOffsets;
    }

    int cbMainSpace() throws Exception {
	    return this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "main", 180));
    }

    int cbDeclaredMethods() throws Exception {
    	return this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "methods", 92));
    }

    int cbDeclaredFields() throws Exception {
	return this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "fields", 96));
    }

    int cbMethodsCount() throws Exception {
	return this.space.readUnsignedShort(this.address + 8 + CType.offsetof("Classjava_lang_Class", "methods_count", 138));
    }

    int cbFieldsCount() throws Exception {
	return this.space.readUnsignedShort(this.address + 8 + CType.offsetof("Classjava_lang_Class", "fields_count", 140));
    }

	int cbNativeMethodTable() throws Exception {
    	return this.space.readInt(cbMirroredData() + CType.offsetof("MirroredClassData", "native_methods", 24));
    }

    /**
     * The done flag is set before the read, so if the read or getClass fails once, later calls
     * return null instead of trying again.
     */
    public HeapClass cbSuperclass() throws Exception {
        int supercb;

        if (this.doneSuperClassCheck) {
            return this.superClass;
        }
        this.doneSuperClassCheck = true;
        supercb = this.space.readInt(this.address + 8 + CType.offsetof("Classjava_lang_Class", "superclass", 68));
        if (supercb != 0) {
			try {
	    		this.superClass = this.jvm.getClass(supercb);
			} catch (Exception e) {
	    		System.out.println(new StringBuffer("problem with superclass for ").append(this.name).append(" at address ").append(hex(this.address)).append(" supercb = ").append(hex(supercb)).toString());
	    		throw e;
			}
        }
        return this.superClass;
    }

    /**
     * Memoized for each class; the check walks superclasses recursively and stops at
     * java/lang/ref/Reference or at a class without a superclass.
     */
    boolean isInstanceOfReference() throws Exception {
		if (this.doneReferenceCheck) {
		    return this.isInstanceOfReference;
		}
		this.doneReferenceCheck = true;
		if (this.name.equals("java/lang/ref/Reference")) {
	    	if (verbose()) System.out.println(new StringBuffer("found reference subclass: ").append(this.name).toString());
	    	this.isInstanceOfReference = true;
		} else if ((cbSuperclass() != null) && (cbSuperclass().isInstanceOfReference())) {
	    	if (verbose()) System.out.println(new StringBuffer("found reference subclass: ").append(this.name).toString());
	    	this.isInstanceOfReference = true;
		}
		return this.isInstanceOfReference;
    }

    public boolean equalsOrSubclassOf(HeapClass cl) throws Exception {
		// Array and name-only classes have address 0, so they are never equal to or a subclass of
		// anything here.
		if (this.space == null || this.address == 0) return false;
		if (this.equals(cl)) {
		    return true;
		}
		if (cbSuperclass() != null && cbSuperclass().equalsOrSubclassOf(cl)) {
		    return true;
		}
		return false;
    }

	boolean isInstanceOfString() throws Exception {
		return this.name.equals("java/lang/String");
	}

    static final int CCFB_Static = 0x8; // static field

    /**
     * The flags word is at fb + 12, and bit CCFB_Static marks a static field.
     */
    boolean fbIsStatic(int fb) throws Exception {
	if ((this.space.readUnsignedShort(fb + 12) & CCFB_Static) != 0) {
	    return true;
	}
	return false;
    }

    static final int CCFB_IsReference = 0x0002; // If this field is a reference we want to mark on the GC
    /**
     * The second flags word is at fb + 14, tested against CCFB_IsReference.
     */
    boolean fbIsReference(int fb) throws Exception {
		if ((this.space.readUnsignedShort(fb + 14) & CCFB_IsReference) != 0) {
		    return true;
		}
		return false;
    }

    int fbStaticValueOffset(int fb) throws Exception {
		return this.space.readInt(fb + 20);
    }

    /**
     * For a shared field, the address is the slot in the static mirror for its shared id plus its
     * offset. If that lookup fails in any way, the code falls back to the word at fb + 20, the
     * same word it returns for unshared fields.
     */
    int fbStaticValueAddress(int fb) throws Exception {
		if (fbIsShared(fb)) {
			try {
		    	return eeClStaticMirrorsSlot(fbSharedClassID(fb), fbStaticValueOffset(fb));
			} catch (Throwable t) {
		    	// fall through
			}
		}
		return this.space.readInt(fb + 20);
    }

    /**
     * A failure to read the pointer propagates, but an unreadable string yields "".
     */
    String cbSourceName() throws Exception {
		int offset = CType.offsetof("Classjava_lang_Class", "source_name", 64);
		int ptr = this.space.readInt(this.address + 8 + offset);
		try {
			return this.space.readString(ptr);
		} catch (Exception e) {
			return "";
		}
    }

    String fbSignature(int fb) throws Exception {
      	int ptr = this.space.readInt(fb + 4);
		return this.space.readString(ptr);
    }

    char fbFieldType(int fb) throws Exception {
    	return fbSignature(fb).charAt(0);
    }

    /**
     * The name pointer sits at +8 in both method and field blocks, so fbName reuses this method.
     */
    String mbName(int mb) throws Exception {
		int ptr = this.space.readInt(mb + 8);
		return this.space.readString(ptr);
    }

    String fbName(int fb) throws Exception {
    	return mbName(fb);
    }

	public String toString() {
		return getName();
	}

	public String getName() {
		return name;
	}


	HeapMethod[] methods;

	/**
	 * Cached after the first call; a count of zero gives an empty array, which is also cached.
	 */
	public HeapMethod[] getMethods() throws Exception {
		if (this.methods != null) return this.methods;

		int count = cbMethodsCount();
		HeapMethod[] methods = new HeapMethod[count];
		int cbMethods = cbDeclaredMethods();
		// default methodblock size, used when the type information is not available
		int size = 100;
		CType mbtype = CType.find("methodblock");
		if (mbtype != null) {
			size = mbtype.getSize();
		}
		for (int i = 0; i < count; i++) {
			int mb = cbMethods + (i * size);
			methods[i] = new HeapMethod(this, mb);
		}
		return this.methods = methods;
	}

	/**
	 * Not cached: each call builds new HeapField objects, and each constructor reads its block
	 * eagerly, so an unreadable block raises an Error.
	 */
	public HeapField[] getFields() throws Exception {
		int count = cbFieldsCount();
		HeapField f[] = new HeapField[count];
		int fields = cbDeclaredFields();
		for (int i = 0; i < count; i++) {
			int fb = fields + (i * 24 /* field block size */);
			f[i] = new HeapField(this, fb);
		}
		return f;
	}

	/**
	 * Compares by name identity only, which is valid because every constructor interns the name.
	 * Two instances with the same name are equal, and hashCode agrees with this.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof HeapClass)) return false;
		HeapClass cl = (HeapClass)obj;
		if (cl.name == this.name) return true;
		return false;
	}

	public int hashCode() {
		return this.name.hashCode();
	}

	/**
	 * Indexed by the type code passed to getPrimitiveArrayClass; its 16 entries match the 16 cache
	 * slots.
	 */
	static String arrayName[] = {
	    "unknown array type",
	    "unknown array type",
	    "array of references",

	    "unknown array type",
	    "array of boolean",
	    "array of char",
	    "array of float",
	    "array of double",

	    "array of byte",			// 8
	    "array of short",			// 9
	    "array of int",			// 10
	    "array of long",			// 11
	    "array of unsigned byte",		// 12
	    "array of unsigned char",		// 13
	    "array of unsigned int",		// 14
	    "array of unsigned long",		// 15
    };
}
