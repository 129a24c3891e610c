package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImagePointer;

/**
 * Data that could not be read: a description, and the address where that was found if known.
 */
public class CorruptDataImpl implements CorruptData {
	private ImagePointer address;
	private String description;

	public CorruptDataImpl(String description) {
		this.description = description;
	}

	public CorruptDataImpl(ImagePointer address, String description) {
		this.address = address;
		this.description = description;
	}

	public ImagePointer getAddress() {
		return address;
	}

	public String toString() {
		return address == null ? description : description + " at 0x" + Long.toHexString(address.getAddress());
	}
}
