/*
 * Describes a structure type. It is a named, typed DescriptorMember with a byte size that holds
 * its members in a hash table keyed by member name, so a lookup by name finds a member's
 * descriptor directly.
 */
package com.ibm.dtfj.sov.data;

import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.SAXException;

/** Elements of a structure definition *******************************************************<p>
 *************************************************************************************************/
public class DataObjectDescriptor extends DescriptorMember implements StructuredObjectDescriptor {

	public final static int FIND_NONE = 0;
	public final static int FIND_PROGRAM = 1;
	public final static int FIND_REFERENCE = 2;

	Hashtable<String, DescriptorMember> members = new Hashtable<String, DescriptorMember>();

	public DataObjectDescriptor(String iname, String itype, int dosize) throws SAXException{
		super(iname, itype);
		setByteSize(dosize);
	}

	/** Add this member to the members list
	 *************************************************************************************************/
	public void add(DescriptorMember imember) {
		// A member with an already registered name replaces the earlier one, and a null name makes
		// Hashtable throw NullPointerException.
		members.put(imember.getName(), imember);
	}
	
	public Iterator getMemberNames() {
		return members.keySet().iterator();
	}

	/**
	 * Unknown names give null, which DataLocator treats as no such member before trying other
	 * descriptors.
	 */
	public DescriptorMember getMember(String iname) {
		return (DescriptorMember) members.get(iname);
	}

}
