/*
 * Immutable register name and value pair; toString renders name "eax" with value 255 as "Register
 * eax 0xff", and getValue boxes the value as a Long.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageRegister;

public class ImageRegisterImpl implements ImageRegister 
{
	private String name;
	private long value;
	
	public ImageRegisterImpl(String name, long value){
		this.name = name;
		this.value = value;
	}

	public String toString() { 
		return "Register " + name + " 0x" + Long.toHexString(value);
	}
	
	public String getName() {
		return name;
	}

	public Number getValue() {
		return new Long(value);
	}
}
