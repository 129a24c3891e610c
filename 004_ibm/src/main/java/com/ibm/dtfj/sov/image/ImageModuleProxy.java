package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.ImageModule;

import java.util.Iterator;
import java.util.List;

/**
 * A loaded library: its name and the memory sections it occupies.
 */
public class ImageModuleProxy implements ImageModule {
	private String name;
	private List sections;

	public ImageModuleProxy(String name, List sections) {
		this.name = name;
		this.sections = sections;
	}

	public String getName() {
		return name;
	}

	public Iterator getSections() {
		return sections.iterator();
	}

	public String toString() {
		return name;
	}
}
