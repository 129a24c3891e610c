/*
 * Reads a C structure out of a dump address space by pairing a CType with a base address. getField
 * resolves a field path step by step, using getFieldAddr to add field offsets to the base address.
 * A "->" step reads a pointer from the address space and continues from its target, while a "."
 * step continues inside the embedded field. Each step returns a new CTypeObject. toString walks
 * the fields recursively, reading scalars by their size and following char pointers to strings
 * that end in a zero byte.
 */
package com.ibm.jvm.dump;

import com.ibm.jvm.dump.format.CType;

/**
 * Memory of an address space viewed as a C type from the types file (see
 * com.ibm.jvm.dump.format.CType): fields by name and a printed form of the whole object.
 */
public class CTypeObject {

	/**
	 * Each indent level in the printed form is this many spaces, so level 2 gives 4 spaces.
	 */
	public static final int spacesPerTab = 2;

	DvAddressSpace as;
	CType type;
	DvAddress targetAddr;

	public CTypeObject(String typeName, DvAddress address, DvAddressSpace as) {
		this(CType.find(typeName).getType(), address, as);
	}

	public CTypeObject(String typeName, long address, DvAddressSpace as) {
		this(typeName, as.createAddress(address), as);
	}

	CTypeObject(CType thisType, DvAddress address, DvAddressSpace as) {
		type = thisType;
		targetAddr = address;
		this.as = as;
	}

	public long getAddr() { return targetAddr.getAddressAsLong(); }

	/**
	 * Gives null when the name is not a field (offset -1) or when the offset cannot be applied.
	 */
	private DvAddress getFieldAddr(String fieldName) {
		try {
			// The offset is added to a copy built from the base value, not to targetAddr itself.
			DvAddress fieldAddr = as.createAddress(targetAddr.getAddressAsLong());
			int offset = type.getFieldOffset(fieldName);
			if (offset == -1) return null;
			fieldAddr.offsetBy(offset);
			return fieldAddr;
		} catch (DvAddressException e) {
			return null;
		}
	}

	/**
	 * A field by name. "a.b" steps into an embedded field, "a->b" goes through a pointer field.
	 */
	public CTypeObject getField(String fieldName) {
		CType t = type.getType();
		if (!(t.baseType == CType.TYPE_STRUCT || t.baseType == CType.TYPE_UNION)) return null;

		int dotIndex = fieldName.indexOf('.');
		int arrowIndex = fieldName.indexOf("->");
		// The arrow branch is taken only when "->" comes after the first character and before any
		// dot. For example, "a->b.c" follows pointer a and then resolves "b.c", while "a.b->c"
		// takes the dot branch on a.
		if (arrowIndex > 0 && (dotIndex < 0 || arrowIndex < dotIndex)) {
			String field1Name = fieldName.substring(0, arrowIndex);
			DvAddress fieldAddr = getFieldAddr(field1Name);
			CType field1Type = t.getFieldType(field1Name);
			if (fieldAddr == null || field1Type.derefType == null) return null;
			try {
				DvAddress target = as.readPointer(fieldAddr);
				// A zero pointer ends the walk with null.
				if (target.getAddressAsLong() == 0) return null;
				return new CTypeObject(field1Type.derefType.getType(), target, as)
						.getField(fieldName.substring(arrowIndex + 2));
			} catch (DvAddressException e) {
				return null;
			}
		} else if (dotIndex > 0) {
			DvAddress fieldAddr = getFieldAddr(fieldName.substring(0, dotIndex));
			if (fieldAddr == null) return null;
			return new CTypeObject(t.getFieldType(fieldName.substring(0, dotIndex)), fieldAddr, as)
					.getField(fieldName.substring(dotIndex + 1));
		}
		DvAddress fieldAddr = getFieldAddr(fieldName);
		if (fieldAddr == null) return null;
		return new CTypeObject(t.getFieldType(fieldName), fieldAddr, as);
	}

	/**
	 * Any failure while printing collapses to a fixed message.
	 */
	public String toString() {
		try {
			return toString(0);
		} catch (Exception e) {
			return "Cannot print object";
		}
	}

	private String addTabs(StringBuffer str, int tabLen) {
		for (int i = 0; i < tabLen * spacesPerTab; i++) str.append(' ');
		return str.toString();
	}

	/**
	 * On 4-byte pointer spaces only the low 32 bits are shown.
	 */
	private String addressString(long addr) {
		// For example, 0xFFFFFFFF80000000 prints as "80000000".
		if (as.pointerSize() == 4) return Integer.toHexString((int) addr);
		return Long.toHexString(addr);
	}

	private long readValue(DvAddress addr, int size) throws DvAddressException {
		// Sizes other than 1, 2, 4 and 8 read as 0.
		if (size == 1) return as.readByte(addr);
		if (size == 2) return as.readShort(addr);
		if (size == 4) return as.readInt(addr);
		if (size == 8) return as.readLong(addr);
		return 0;
	}

	private String cstring(DvAddress address) throws DvAddressException {
		StringBuffer str = new StringBuffer();
		long addr = as.readPointer(address).getAddressAsLong();
		byte b;
		while ((b = as.readByte(as.createAddress(addr++))) != 0) str.append((char) b);
		return str.toString();
	}

	/**
	 * "Type @ 0x..." then one line per field; nested structs print as "name : Type @ 0x...".
	 */
	private String toString(int tabLen) throws DvAddressException {
		CType t = type.getType();
		StringBuffer str = new StringBuffer();
		str.append(t.getName()).append(" @ 0x").append(addressString(getAddr())).append("\n");
		// Nested structs and their fields print one level deeper than this header.
		tabLen++;
		// A negative base type prints only its value, and the header built above is dropped.
		if (t.baseType < 0) {
			return "value = " + readValue(targetAddr, t.getSize());
		}
		if (!(t.baseType == CType.TYPE_STRUCT || t.baseType == CType.TYPE_UNION)) {
			return str.toString();
		}
		for (int i = 0; i < t.getNumFields(); i++) {
			CType f = t.getFieldType(i);
			String name = t.getFieldName(i);
			DvAddress fieldAddr = getFieldAddr(name);
			addTabs(str, tabLen);
			if (f.baseType == CType.TYPE_STRUCT || f.baseType == CType.TYPE_UNION) {
				str.append(name).append(" : ").append(new CTypeObject(f, fieldAddr, as).toString(tabLen));
			} else if (f.baseType == CType.TYPE_ARRAY) {
				str.append(name).append(" @ 0x").append(addressString(fieldAddr.getAddressAsLong())).append(" (array)\n");
			} else if (t.getFieldSize(i) > 8) {
				str.append(name).append(" @ 0x").append(addressString(fieldAddr.getAddressAsLong())).append("\n");
			} else {
				str.append(name).append(" = ");
				try {
					if (f.baseType == CType.TYPE_POINTER && f.derefType.getName() != null
							&& f.derefType.getName().equals("char")) {
						str.append(cstring(fieldAddr));
					} else {
						long val = readValue(fieldAddr, t.getFieldSize(i));
						// The mask undoes sign extension from the smaller reads. For example, a
						// 2-byte 0xFFFF reads as -1 and is masked with (1<<16)-1 to 0xffff.
						if (t.getFieldSize(i) < 8) val &= (1L << (t.getFieldSize(i) * 8)) - 1;
						// Masked values below 8 bytes fit in 32 bits, so the truncation in
						// addressString loses nothing.
						str.append("0x").append(t.getFieldSize(i) == 8 ? Long.toHexString(val) : addressString(val));
					}
				} catch (Exception e) {
					// A failed read is reported inline so the remaining fields still print.
					str.append("Invalid address ").append(addressString(fieldAddr.getAddressAsLong()));
				}
				str.append("\n");
			}
		}
		return str.toString();
	}
}
