package com.ibm.dtfj.sov.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the structure descriptions of a dump by name, read from the XML that
 * com.ibm.dtfj.sov.nativeXML.Generator writes: a Map of DataObject elements, each with Member
 * elements (name, offset, type, size). A ReferenceTo member takes its ReferencedType as type and
 * its indirectionCount as indirection; an Array member becomes an ArrayDescriptor; a Member holding
 * a DataObject (an unnamed structure or union in place) becomes a StructUnionDescriptor typed by its
 * elementType. Other elements (enumerations, primitives, references) add nothing. An empty file
 * holds no descriptions.
 */
public class DescriptorManager {

	private Hashtable<String, DataObjectDescriptor> descriptors = new Hashtable<String, DataObjectDescriptor>();

	public void loadConfiguration(File file) {
		try (InputStream in = new FileInputStream(file)) {
			loadConfiguration(in);
		} catch (IOException e) {
			System.err.println("Unable to read structure descriptions from " + file + ": " + e);
		}
	}

	public void loadConfiguration(InputStream in) {
		try {
			byte[] xml = in.readAllBytes();
			if (new String(xml, "UTF-8").trim().length() == 0) {
				return;
			}
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), new Handler());
		} catch (Exception e) {
			System.err.println("Unable to read structure descriptions: " + e);
		}
	}

	/**
	 * Returns null when no structure has this name.
	 */
	public DataObjectDescriptor getDescriptor(String name) {
		return descriptors.get(name);
	}

	/** A Member element being read, with the structure it belongs to. */
	private static class MemberEntry {
		Object container;
		DescriptorMember member;
		String elementType;

		MemberEntry(Object container, DescriptorMember member, String elementType) {
			this.container = container;
			this.member = member;
			this.elementType = elementType;
		}
	}

	private class Handler extends DefaultHandler {
		/** One entry per open element: a descriptor, a MemberEntry, or the name of an element that adds nothing. */
		private Deque<Object> open = new ArrayDeque<Object>();

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			Object top = open.peek();
			if (qName.equals("DataObject")) {
				if (top instanceof MemberEntry) {
					MemberEntry entry = (MemberEntry) top;
					StructUnionDescriptor inPlace = new StructUnionDescriptor(entry.member.getName(),
							entry.elementType != null ? entry.elementType : entry.member.getType());
					inPlace.setByteOffset(entry.member.getByteOffset());
					inPlace.setByteSize(number(atts, "size"));
					add(entry.container, inPlace);
					entry.member = inPlace;
					open.push(inPlace);
				} else {
					DataObjectDescriptor descriptor = new DataObjectDescriptor(atts.getValue("name"), atts.getValue("type"), number(atts, "size"));
					descriptors.put(descriptor.getName(), descriptor);
					open.push(descriptor);
				}
			} else if (qName.equals("Member")
					&& (top instanceof DataObjectDescriptor || top instanceof StructUnionDescriptor)) {
				String type = atts.getValue("type");
				DescriptorMember member;
				if ("Array".equals(type)) {
					ArrayDescriptor array = new ArrayDescriptor();
					array.setDimensions(number(atts, "dimensions"));
					array.setIndexFirst(number(atts, "indexFirst"));
					array.setIndexLast(number(atts, "indexLast"));
					member = array;
				} else {
					member = new DescriptorMember();
				}
				member.name = atts.getValue("name");
				member.type = type;
				if ("ReferenceTo".equals(type)) {
					member.type = atts.getValue("ReferencedType");
					member.setIndirection(number(atts, "indirectionCount"));
				}
				member.setByteOffset(number(atts, "offset"));
				member.setByteSize(number(atts, "size"));
				add(top, member);
				open.push(new MemberEntry(top, member, atts.getValue("elementType")));
			} else {
				open.push(qName);
			}
		}

		public void endElement(String uri, String localName, String qName) {
			open.pop();
		}

		private void add(Object container, DescriptorMember member) {
			if (container instanceof DataObjectDescriptor) {
				((DataObjectDescriptor) container).add(member);
			} else {
				((StructUnionDescriptor) container).add(member);
			}
		}

		private int number(Attributes atts, String name) {
			String value = atts.getValue(name);
			return value == null ? 0 : Integer.parseInt(value.trim());
		}
	}
}
