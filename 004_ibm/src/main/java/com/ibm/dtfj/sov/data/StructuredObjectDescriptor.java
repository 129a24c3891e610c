package com.ibm.dtfj.sov.data;

/**
 * The layout of a named structure: its size and its members by name.
 */
public interface StructuredObjectDescriptor {
	String getName();

	int getByteSize();

	DescriptorMember getMember(String iname);
}
