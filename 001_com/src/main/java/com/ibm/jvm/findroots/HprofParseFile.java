package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an HPROF binary heap dump ("JAVA PROFILE 1.0.x", 4- or 8-byte ids) and hands each class,
 * instance, object array and primitive array of its heap dump records to the handler. Strings
 * and class loads name the classes; roots and other records are skipped. Ids keep their low 32
 * bits. Class dumps must come before the instances of the class, as HPROF writers put them.
 */
public class HprofParseFile {
    HeapdumpContentHandler handler;
    DataInputStream in;
    int idSize;
    /** Bytes read of the current record. */
    long pos;

    HashMap strings = new HashMap();     // string id -> String
    HashMap classNames = new HashMap();  // class object id -> name
    HashMap classes = new HashMap();     // class object id -> ClassInfo

    /** What an instance needs of its class: its super class and its own instance fields. */
    static class ClassInfo {
	long superId;
	byte[] fieldTypes;
    }

    HprofParseFile(HeapdumpContentHandler handler, String file) throws Exception {
	this.handler = handler;
	in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
	try {
	    parse();
	} finally {
	    in.close();
	}
    }

    void parse() throws IOException {
	while (in.read() > 0) {
	    // "JAVA PROFILE 1.0.1" or "1.0.2", ended by a zero byte
	}
	idSize = in.readInt();
	in.readLong(); // time stamp
	while (true) {
	    int tag;
	    try {
		tag = in.readUnsignedByte();
	    } catch (EOFException e) {
		return;
	    }
	    in.readInt(); // time
	    long length = in.readInt() & 0xFFFFFFFFL;
	    pos = 0;
	    switch (tag) {
	    case 0x01: { // UTF8: id, then the text
		long id = id();
		byte[] b = new byte[(int) (length - idSize)];
		in.readFully(b);
		pos += b.length;
		strings.put(id, new String(b, "UTF-8"));
		break;
	    }
	    case 0x02: { // LOAD CLASS: serial, class id, stack serial, name id
		u4();
		long classId = id();
		u4();
		classNames.put(classId, strings.get(id()));
		break;
	    }
	    case 0x0C:   // HEAP DUMP
	    case 0x1C:   // HEAP DUMP SEGMENT
		while (pos < length) {
		    heapRecord();
		}
		break;
	    }
	    skip(length - pos);
	}
    }

    void heapRecord() throws IOException {
	int tag = u1();
	switch (tag) {
	case 0xFF: id(); break;                    // root unknown
	case 0x01: id(); id(); break;              // root JNI global
	case 0x02: case 0x03: case 0x08:           // root JNI local, Java frame, thread object
	    id(); u4(); u4(); break;
	case 0x04: case 0x06: id(); u4(); break;   // root native stack, thread block
	case 0x05: case 0x07: id(); break;         // root sticky class, monitor used
	case 0x20: classDump(); break;
	case 0x21: instanceDump(); break;
	case 0x22: { // object array: id, stack serial, count, array class id, elements
	    long id = id();
	    u4();
	    int n = u4();
	    String name = className(id());
	    // the array class "[Lx;" names the element class x
	    if (name.startsWith("[L") && name.endsWith(";")) {
		name = name.substring(2, name.length() - 1);
	    }
	    IntegerArray refs = new IntegerArray();
	    for (int i = 0; i < n; i++) {
		ref(refs, id());
	    }
	    handler.objectArrayDump((int) id, name, refs.toArray(), n * idSize);
	    break;
	}
	case 0x23: { // primitive array: id, stack serial, count, element type, elements
	    long id = id();
	    u4();
	    int n = u4();
	    int type = u1();
	    skip((long) n * size(type));
	    handler.primitiveArrayDump((int) id, type, n);
	    break;
	}
	default:
	    handler.error("unknown heap dump record 0x" + Integer.toHexString(tag));
	}
    }

    void classDump() throws IOException {
	long id = id();
	u4();
	ClassInfo c = new ClassInfo();
	IntegerArray refs = new IntegerArray();
	c.superId = id();
	ref(refs, c.superId);
	for (int i = 0; i < 5; i++) { // loader, signers, protection domain, 2 reserved
	    ref(refs, id());
	}
	u4(); // instance size
	int size = 0;
	for (int i = u2(); i > 0; i--) { // constant pool: index, type, value
	    u2();
	    size += value(refs, u1());
	}
	for (int i = u2(); i > 0; i--) { // statics: name, type, value
	    id();
	    size += value(refs, u1());
	}
	int n = u2();
	c.fieldTypes = new byte[n];
	for (int i = 0; i < n; i++) { // instance fields: name, type
	    id();
	    c.fieldTypes[i] = (byte) u1();
	}
	classes.put(id, c);
	handler.classDump((int) id, className(id), refs.toArray(), size);
    }

    /** The field values are those of the class, then of its super classes. */
    void instanceDump() throws IOException {
	long id = id();
	u4();
	long classId = id();
	int n = u4();
	long end = pos + n;
	IntegerArray refs = new IntegerArray();
	for (ClassInfo c = (ClassInfo) classes.get(classId); c != null && pos < end;
	     c = (ClassInfo) classes.get(c.superId)) {
	    for (int i = 0; i < c.fieldTypes.length; i++) {
		value(refs, c.fieldTypes[i]);
	    }
	}
	skip(end - pos);
	handler.instanceDump((int) id, className(classId), refs.toArray(), n);
    }

    String className(long classId) {
	String name = (String) classNames.get(classId);
	return name == null ? "unknown class 0x" + Long.toHexString(classId) : name;
    }

    /** Reads a value of the basic type; an object reference goes into refs. Returns its size. */
    int value(IntegerArray refs, int type) throws IOException {
	if (type == 2) {
	    ref(refs, id());
	} else {
	    skip(size(type));
	}
	return size(type);
    }

    /** Basic types: 2 object, 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long. */
    int size(int type) {
	switch (type) {
	case 2: return idSize;
	case 4: case 8: return 1;
	case 5: case 9: return 2;
	case 6: case 10: return 4;
	case 7: case 11: return 8;
	}
	handler.error("invalid basic type " + type);
	return 0;
    }

    void ref(IntegerArray refs, long id) {
	if (id != 0) {
	    refs.add((int) id);
	}
    }

    int u1() throws IOException { pos += 1; return in.readUnsignedByte(); }
    int u2() throws IOException { pos += 2; return in.readUnsignedShort(); }
    int u4() throws IOException { pos += 4; return in.readInt(); }

    long id() throws IOException {
	if (idSize == 4) {
	    return u4() & 0xFFFFFFFFL;
	}
	pos += 8;
	return in.readLong();
    }

    void skip(long n) throws IOException {
	pos += n;
	while (n > 0) {
	    int k = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
	    if (k <= 0) {
		throw new EOFException();
	    }
	    n -= k;
	}
    }
}
