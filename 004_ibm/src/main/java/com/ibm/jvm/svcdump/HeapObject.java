/*
 * Wraps one object address in a dump's heap and reads its size, fields, class and references
 * through the heap's address space, turning read failures into Errors so callers need not handle
 * checked exceptions. Reachability counts and depth-first search are handed to the owning heap
 * with this address as the start. getChildren has the JVM parse the object and collects the
 * reference addresses its handler reports. Equality and hashing depend only on the address.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.findroots.HeapdumpContentHandler;

import java.util.BitSet;

public class HeapObject extends Base {
    Heap        heap;
    HeapClass   cl;
    int         address;

    public HeapObject (Heap heap, int address) {
        this.heap = heap;
        this.address = address;
    }

    public int getChunkSize() {
        try {
            // The word 4 bytes below the address holds the length; the mask keeps bits 3 to 29, so
            // a link of 0x40000023 gives 0x20, always a multiple of 8.
            int link = heap.space.readInt(address - 4);
            int length = link & 0x3FFFFFF8;
            return length;
        } catch (Exception ex) {
            throw new Error("Problem reading object: " + ex);
        }
    }

    public int getAddress() {return address;}


    public Object getField(String fieldName) {
        return getField(getHeapClass().getField(fieldName));
    }
    

    public int getIntField(HeapField field) {
        try {
            // Fields start 8 bytes past the object address, so a field at offset 4 is read at
            // address+12.
            return heap.space.readInt(address+8+field.offset);
        } catch (Exception ex) {
            throw new Error("Problem reading object: " + ex);
        }
    }
    
    public long getLongField(HeapField field) {
        try {
            return heap.space.readLong(address+8+field.offset);
        } catch (Exception ex) {
            throw new Error("Problem reading object: " + ex);
        }
    }
    
    public Object getField(HeapField field) {
        switch(field.type) {
        case 'L':
        case '[':
            // References are stored as 32-bit addresses; 0 becomes null and any other value a new
            // wrapper, not a shared one.
            int o = getIntField(field);
            return o != 0 ? new HeapObject(heap, o) : null;

        case 'I':
            return new Integer(getIntField(field));

        // Narrow types are read as a full 4-byte word and cast, keeping only the low bits; Z is
        // true for any nonzero word.
        case 'S':
            return new Short((short)getIntField(field));

        case 'Z':
            return new Boolean(getIntField(field) != 0);

        case 'B':
            return new Byte((byte)getIntField(field));

        case 'C':
            return new Character((char)getIntField(field));

        case 'F':
            return new Float(Float.intBitsToFloat(getIntField(field)));

        case 'D':
            return new Double(Double.longBitsToDouble(getLongField(field)));

        case 'J':
            return new Long(getLongField(field));

        default:
            throw new Error("Cannot yet handle type: " + field.type);
        }
    }
    
    
    public HeapClass getHeapClass() {
        // The class is resolved once and cached; a failure throws an Error and leaves the cache
        // empty, so a later call retries.
        if (cl == null) {
            try {
                cl = heap.jvm.getObjectClass(address);
            } catch (Exception ex) {
                throw new Error("Uh oh: " + ex);
            }
        }
        return cl;
    }

    public int numberOfReachableObjects() {
        return heap.numberOfReachableObjects(address);
    }
    
    public int numberOfReachableObjects(BitSet visited) {
        return heap.numberOfReachableObjects(address, visited);
    }
    
    public Object depthFirstSearch(HeapVisitor visitor) {
        return heap.depthFirstSearch(address, visitor);
    }


    public HeapObject[] getChildren() {
        // The anonymous handler cannot assign a local variable, so it stores its result in this
        // holder's field.
        class Holder {
            HeapObject[] refs;
        };
        final Holder holder = new Holder();
        try {
            heap.jvm.processObject(address, getChunkSize() - 4, new HeapdumpContentHandler() {
                    HeapObject[] getChildren(int[] references) {
                        HeapObject[] children = new HeapObject[references.length];
                        for (int i=0; i<references.length; i++) {
                            children[i] = new HeapObject(HeapObject.this.heap, references[i]);
                        }
                        return children;
                    }

                    // Only the id-based dump callbacks record children; the address-based
                    // overloads, edges and log messages are ignored.
                    public void instanceDump(int id, String className, int[] references, int size) {
                        holder.refs = getChildren(references);
                    }

                    public void instanceDump(int address, int classAddress, int[] references) {}
                    
                    public void classDump(int id, String className, int[] references, int size)  {
                        holder.refs = getChildren(references);
                    }

                    public void classDump(int address, int superAddress, String name, int instanceSize, int[] refs) {}
                    public void objectArrayDump(int id, String className, int[] references, int size) {
                        holder.refs = getChildren(references);
                    }

                    public void objectArrayDump(int address, int classAddress, int[] references) {}
                    public void primitiveArrayDump(int id, int type, int size) {
                        // A primitive array yields an empty array rather than null.
                        holder.refs = new HeapObject[0];
                    }
                    public void error(String msg) {
                        // The Error passes through the catch below, which only handles Exception,
                        // so it reaches the caller unchanged.
                        throw new Error(msg);
                    }
                    
                    public void log(String msg) {}

                    public void addEdge(int fromId, int toId) {}
                }, true);
        } catch (Exception ex) {
            throw new Error("unexpected error: " + ex);
        }
        // Stays null if the JVM invoked none of the recording callbacks.
        return holder.refs;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HeapObject)) {
            return false;
        }
        HeapObject hobj = (HeapObject)obj;
        if (hobj.address == address) {
            return true;
        }
        return false;
    }
    
    public int hashCode() {
        return address;
    }

    public boolean isString() {
        return getHeapClass().isJavaLangString();
    }
    
    public String toString() {
        try {
            if (isString()) {
                return heap.space.readStringObject(address);
            }
            return getHeapClass().toString() + "@" + hex(address);
        } catch (Throwable ex) {
            // Any failure, including an Error from class lookup, falls back to the superclass's
            // string instead of being rethrown.
            return super.toString();
        }
    }
}
