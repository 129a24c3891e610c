package com.ibm.dtfj.sov.data;

/**
 * A structure at an address of the dump, with its layout and a reader of its members.
 */
public interface StructuredObject {
	StructuredObjectDescriptor getDescriptor();

	long getAddress();

	StructuredDataLocator getReader();
}
