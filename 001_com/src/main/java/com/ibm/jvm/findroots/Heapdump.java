/*
 * Reads and writes the binary .phd heap dump. The file is a UTF header "binary heap dump" followed
 * by tagged records, each either a UTF string or an object record with id, size, class index and
 * reference list. createOutputStream writes the header and must come before the write methods. The
 * four public dump methods all funnel into instanceDump, which picks the smallest encoding. parse
 * decodes the same layout and replays each record to a HeapdumpListener. Both directions use
 * lastId because compact records store their id as an offset from the previous one, so records
 * must be read in the order written.
 */
package com.ibm.jvm.findroots;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Heapdump extends Base implements HeapdumpListener {
    DataInputStream dis;
    DataOutputStream dos;
    /**
     * Holds the strings seen by parse in file order, so position n is the name for class index n.
     */
    Vector strings = new Vector();
    /**
     * Starts at 0, so the first record's offset is taken from 0.
     */
    int lastId;

    String className() { return "Heapdump"; }

    public void close() {
	try {
	    dos.close();
	} catch (Exception e) {
	    throw new Error("unexpected error while closing file" + e);
	}
    }

    public void parse(InputStream stream, HeapdumpListener listener) {
	try {
	    BufferedInputStream in = new BufferedInputStream(stream);
	    dis = new DataInputStream(in);
	    try {
		String s = dis.readUTF();
		if (!s.equals("binary heap dump")) {
		    throw new Error("invalid header - are you sure this is a .phd file?");
		}
	    } catch (Exception e) {
		throw new Error("invalid header - are you sure this is a .phd file?");
	    }

	    // The loop has no exit test. readByte throwing EOFException at end of file ends parsing
	    // normally through the empty catch below.
	    while (true) {
		int b = dis.readByte();
		// The low four bits give the record kind: 1 string, 2 object, 3 class, 4 object array, 5
		// primitive array. The upper bits are the flags instanceDump sets, checked in the same
		// priority it writes them.
		switch (b&15) {
		case 1: {
		    String s = dis.readUTF();
		    strings.addElement(s);
		    listener.stringDump(s);
		    break;
		}
		case 2:
		case 3:
		case 4:
		case 5: {
		    int address;
		    int length;
		    int n = 0;
		    if ((b & 128) != 0) {
			byte off = dis.readByte();
			length = dis.readByte() & 0xFF;
			if ((b&16) == 0) {
			    n = dis.readByte() & 0xFF;
			}
			// The offset byte is signed, so ids below the previous one also decode.
			address = lastId + off;
		    } else if ((b & 64) != 0) {
			short off = dis.readShort();
			length =  dis.readShort() & 0xFFFF;
			if ((b&16) == 0) {
			    n =  dis.readShort() & 0xFFFF;
			}
			address = lastId + off;
		    } else {
			address = dis.readInt();
			length = dis.readInt();
			if ((b&16) == 0) {
			    n = dis.readInt();
			}
		    }
		    lastId = address;

		    int nameIndex;
		    // Primitive arrays store their index in one byte; all other kinds use a short.
		    if ((b&15) == 5) {
			nameIndex = dis.readByte();
		    } else {
			nameIndex = dis.readShort();
		    }
					
		    int a[] = new int[n];
		    for (int i = 0; i < n; i++) {
			if ((b&32) == 0) {
			    a[i] =  dis.readInt();
			} else {
			    // Short references are signed offsets from this object's own id.
			    a[i] = dis.readShort() + address;
			}
		    }

		    switch (b&15) {
		    case 2:
			listener.objectDump(address, nameIndex, 0, length, a);
			break;

		    case 3:
			listener.classDump(address, nameIndex, 0, length, a);
			break;
	    
		    case 4:
			listener.objectArrayDump(address, nameIndex, 0, length, a);
			break;
	    
		    case 5:
			listener.primitiveArrayDump(address, nameIndex, 0, length);
			break;
			
		    default:
			assert_(false);
		    }
		    break;
		}
		default:
		    throw new Error("unknown type " + b);
		}
	    }
	} catch (EOFException e) {
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new Error("unexpected error: " + e);
	}
    }

    /**
     * Opens the named file, always closes it, and rethrows any failure as an Error.
     */
    public void parse(String s, HeapdumpListener listener) {
	try {
	    FileInputStream in = new FileInputStream(s);
	    try {
		parse(in, listener);
	    } finally {
		in.close();
	    }
	} catch (Exception e) {
	    throw new Error("unexpected error: " + e);
	}
    }

    public void createOutputStream(OutputStream o) {
	try {
	    BufferedOutputStream out = new BufferedOutputStream(o);
	    dos = new DataOutputStream(out);
	    dos.writeUTF("binary heap dump");
	} catch (Exception e) {
	    throw new Error("unexpected error: " + e);
	}
    }

    public void stringDump(String s) {
	try {
	    dos.writeByte(1);
	    dos.writeUTF(s);
	} catch (IOException e) {
	    throw new Error("unexpected error " + e);
	}
    }

    /**
     * Flag bits are OR-ed into a record's tag. Byte sizes take precedence over short sizes, and a
     * leaf record carries no reference count.
     */
    static final int USE_BYTE_SIZES =  0x80;
    static final int USE_SHORT_SIZES = 0x40;
    static final int USE_SHORT_REFS =  0x20;
    static final int IS_LEAF =         0x10;
    static final int TAG_MASK =        0x0F;


    /**
     * Example: lastId is 1000, and an object at 1040 has length 24 and references 1100 and 1200.
     * Both references lie within 32767, so USE_SHORT_REFS is set. Offset 40, length 24 and count 2
     * all fit in bytes, so USE_BYTE_SIZES is also set and tag 2 becomes 0xA2. The bytes written
     * are 0xA2, 40, 24, 2, the class index as a short, then the shorts 60 and 160.
     */
    void instanceDump(int objectId, int tag, int constantPoolIndex, int length, int[] addrs) {
	try {
	    int n = addrs == null ? 0 : addrs.length;
	    int address = objectId & 0xFFFFFFFF;
	
	    if (n != 0) {
		boolean shortRefs = true;
		for (int i = 0; i < n; i++) {
		    // A single reference out of range makes every reference in the record a full int.
		    if (Math.abs((long) (addrs[i] - address)) > 32767) {
			shortRefs = false;
		    }
		}
		if (shortRefs) {
		    tag |= USE_SHORT_REFS;
		}
	    } else {
		tag |= IS_LEAF;
	    }
	
	    int off = address - lastId;

	    // Chooses the smallest width that fits offset, length and count together. Otherwise the
	    // absolute id and full ints are written.
	    if (Math.abs((long) off) < 128 && length < 256 && n < 256) {
		tag |= USE_BYTE_SIZES;
		dos.writeByte(tag);
		dos.writeByte(off);
		dos.writeByte(length);
		if ((tag&IS_LEAF) == 0) {
		    dos.writeByte(n);
		}
	    } else if (Math.abs((long) off) < 32768 && length < 65536 && n < 65536) {
		tag |= USE_SHORT_SIZES;
		dos.writeByte(tag);
		dos.writeShort(off);
		dos.writeShort(length);
		if ((tag&IS_LEAF) == 0) {
		    dos.writeShort(n);
		}
	    } else {
		dos.writeByte(tag);
		dos.writeInt(address);
		dos.writeInt(length);
		if ((tag&IS_LEAF) == 0) {
		    dos.writeInt(n);
		}
	    }

	    if ((tag&15) == 5) {
		dos.writeByte(constantPoolIndex);
	    } else {
		dos.writeShort(constantPoolIndex);
	    }
		
	    for (int i = 0; i < n; i++) {
		if ((tag & USE_SHORT_REFS) == 0) {
		    dos.writeInt(addrs[i]);
		} else {
		    int offset = addrs[i] - address;
		    dos.writeShort(offset);
		}
	    }
		
	    // Must be updated after every record so the next offset matches what parse reconstructs.
	    lastId = address;
		
	} catch (IOException e) {
	    throw new Error("unexpected error " + e);
	}
    }

    public void objectDump(int objectId, int constantPoolIndex, int thread, int length, int[] addrs) {
        instanceDump(objectId, 2, constantPoolIndex, length, addrs);
    }

    public void classDump(int objectId, int constantPoolIndex, int thread, int length, int[] addrs) {
        instanceDump(objectId, 3, constantPoolIndex, length, addrs);
    }

    public void objectArrayDump(int objectId, int constantPoolIndex, int thread, int length, int[] values) {
        instanceDump(objectId, 4, constantPoolIndex, length, values);
    }

    public void primitiveArrayDump(int objectId, int constantPoolIndex, int thread, int length) {
        instanceDump(objectId, 5, constantPoolIndex, length, null);
    }
}
