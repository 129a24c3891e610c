package com.ibm.dtfj.sov.data;

/**
 * One element of a structure definition: a member's name, type, byte offset and size, and for a
 * pointer member the number of pointers to follow to reach a value of its type.
 */
public class DescriptorMember {
	String name;
	String type;
	private int byteOffset;
	private int byteSize;
	private int indirection;

	public DescriptorMember() {
	}

	public DescriptorMember(String iname, String itype) {
		name = iname;
		type = itype;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	public int getByteOffset() { return byteOffset; }
	public void setByteOffset(int offset) { byteOffset = offset; }
	public int getByteSize() { return byteSize; }
	public void setByteSize(int size) { byteSize = size; }
	public int getIndirection() { return indirection; }
	public void setIndirection(int count) { indirection = count; }

	public String toString() {
		return name + ":" + type;
	}
}
