package com.ibm.dtfj.sov.data;

import java.util.Hashtable;

/**
 * A member whose type is an unnamed structure or union written in place: its type is "Structure"
 * or "Union", and its own members are found by name, with offsets from the start of the member.
 */
public class StructUnionDescriptor extends DescriptorMember {
	private Hashtable<String, DescriptorMember> members = new Hashtable<String, DescriptorMember>();

	public StructUnionDescriptor(String iname, String itype) {
		super(iname, itype);
	}

	public void add(DescriptorMember imember) {
		members.put(imember.getName(), imember);
	}

	/**
	 * Returns null when no member has this name.
	 */
	public DescriptorMember getMember(String iname) {
		return members.get(iname);
	}
}
