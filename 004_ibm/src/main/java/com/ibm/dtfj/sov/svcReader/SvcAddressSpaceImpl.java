/*
 * Wraps one address space from the dump as an AddressSpaceProxy. Reads by address go straight to
 * the underlying AddressSpace, and any failure is rethrown as a MemoryAccessException that carries
 * an ImagePointer for the failing address. The constructor builds the single SvcProcessImpl that
 * getProcesses and getCurrentProcess hand out, passing this object as its context. Word length,
 * word type, Ras and type descriptors all come from the owning SvcImageImpl. The private
 * no-argument readers read from the space's current position, so a seek must come before them, as
 * readCharArray does.
 */
package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.jvm.svcdump.AddressSpace;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SvcAddressSpaceImpl implements AddressSpaceProxy {
    
    SvcImageImpl image;
    AddressSpace space;
    ImageProcess process;
    private JavaRuntimeImpl jvmImpl;
    long currentOffset = 0;
    
    /**
     * The process is built last, after image and space are set, because SvcProcessImpl reads the
     * space's TCBs and uses this object as its context while it is being built.
     */
    SvcAddressSpaceImpl(SvcImageImpl image, AddressSpace space) {
        this.image = image;
        this.space = space;
        getCopy();
        process = new SvcProcessImpl(image, space, this);
    }
    
    /**
     * Renders the space id in hex with a 0x prefix, for example id 26 gives "0x1a".
     */
    public String toString() {
        return (new StringBuffer("0x").append(Long.toHexString(space.getId()))).toString() ;
    }
    
    public Iterator getProcesses() {
        // Yields the one process built in the constructor: the first next() clears the flag, so
        // hasNext() is false afterwards.
        return new Iterator() {
            boolean more = true;
            public boolean hasNext() {
                return more;
            }
            public Object next() {
                more = false;
                return process;
            }
            public void remove() {
                throw new Error("operation not supported");
            }
        };
    }
    public ImageProcess getCurrentProcess() {
        return process;
    }
    
    public byte [] getMetaData() {
        return null;
    }

    /**
     * Each public read wraps any exception from the space, not only I/O errors, so callers see
     * only MemoryAccessException; the message names the cause and the address in hex.
     */
    public long readByte(long address) throws MemoryAccessException {
        try {
            return space.readByte(address);
        } catch (Exception e) {
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    public long readInt(long address) throws MemoryAccessException {
        try {
            long l = space.readInt(address);
            // Masks the signed 32-bit value to unsigned, for example -1 becomes 0xffffffff
            // (4294967295), so high addresses and counts do not turn negative.
            return l & 0xffffffffL;
        } catch (Exception e) {
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    public long readLong(long address) throws MemoryAccessException {
        try {
            return space.readLong((int)address);
        } catch (Exception e) {
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    public long readShort(long address) throws MemoryAccessException {
        try {
            long l = space.readShort((int)address);
            // Masks to 16 bits unsigned, for example a stored 0xFFFF read as -1 becomes 65535.
            return l & 0xffffL;
        } catch (Exception e) {
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    public String readString(long address) throws MemoryAccessException {
        try {
            return space.readString((int)address);
        } catch (Exception e) {
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    /**
     * Seeks first so the sequential readers below start at the array header; a seek failure is
     * logged and rethrown with the address.
     */
    public char[] readCharArray(long address) throws MemoryAccessException {
        try {
            space.seek(address);
        } catch (IOException e) {
            System.err.println("SvcAddressSpaceImpl.readCharArray(0x"+hex(address)+") Exception");
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
        return readCharArray();
    }
    
    /**
     * Expects two 32-bit header words, the first being the element count, followed by that many
     * 16-bit values. For example, count 3 reads 8 header bytes and then 6 bytes of chars.
     */
    private char[] readCharArray() throws MemoryAccessException {
        int arraySize = (int)readInt();
        readInt(); // skip the second header word
        char [] result = new char[arraySize];
        for (int i=0; i<arraySize; i++) {
            result[i] = (char)(int)readShort();
        }
        return result;
    }
    
    /**
     * Reads from the position left by the last seek and advances it; the exception carries a null
     * pointer because the address is not tracked here.
     */
    private long readInt() throws MemoryAccessException {
        try{
            return space.readInt();
        } catch (IOException e){
            System.err.println("SvcAddressSpaceImpl.readInt() Exception");
            throw new MemoryAccessException(null, "Exception "+e+", could not read address 0x");
        }
        
    }
    
    private long readLong() throws MemoryAccessException {
        try{
            return space.readLong();
        } catch (IOException e){
            System.err.println("SvcAddressSpaceImpl.readInt() Exception");
            throw new MemoryAccessException(null, "Exception "+e+", could not read address 0x");
        }
    }
    
    private long readShort() throws MemoryAccessException {
        try{
            return space.readShort();
        } catch (IOException e){
            System.err.println("SvcAddressSpaceImpl.readInt() Exception");
            throw new MemoryAccessException(null, "Exception "+e+", could not read address 0x");
        }
    }
    
    /**
     * Pointers are taken as 32-bit words, read through readInt(long) and therefore unsigned.
     */
    public long readPointer(long address) throws MemoryAccessException {
        try {
            return readInt(address) & 0xffffffffL;
        } catch (Exception e) {
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    public byte [] readBytes(long address, long len) throws MemoryAccessException {
        try {
            return space.readBytes(address, len);
        } catch (Exception e) {
            System.err.println("SvcAddressSpaceImpl.readCharArray(0x"+hex(address)+") Exception");
            throw new MemoryAccessException(getImagePointer(address), "Exception "+e+", could not read address 0x"+hex(address));
        }
    }
    
    /**
     * Builds the pointer used in exception messages; it costs nothing unless a read fails.
     */
    private ImagePointer getImagePointer(long address) {
        return getPointer(address);
    }
    
    public Ras getRas() {
        return image.getRas();
    }
    
    public WordLength getWordLength() {
        return image.getWordLength();
    }
    
    public WordType getWordType() {
        return image.getWordType();
    }
    
    public String id() {
        return space.toString();
    }
    
    private static String hex(long i) {
        return Long.toHexString(i);
    }

    public String getPlatformName() {
        return "zos";
    }

    public void setJavaRuntimeImpl(JavaRuntimeImpl jvmProxy) {
        jvmImpl = jvmProxy;
    }
    
    public JavaRuntimeImpl getJavaRuntimeImpl() {
        return jvmImpl;
    }

    public ImagePointer getPointer(long address) {
        return new ImagePointerImpl(address, this);
    }

    public DataObjectDescriptor getDescriptor(String name) {
        return image.getDescriptor(name);
    }

    public Iterator getImageSections() {
        Vector theVector = new Vector();
        return theVector.iterator();
    }

    public ImageProcessProxy getCurrentProcessProxy() {
        return (ImageProcessProxy)process;
    }

    public AddressSpaceProxy getCopy() {
        try{
            return (AddressSpaceProxy) this.clone();
        } catch (CloneNotSupportedException e) {
            System.err.println("SvcAddressSpaceImpl.getCopy() couldn't clone oneself.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes by space id while equals is identity, so equal objects always share a hash code.
     */
    public int hashCode(){
        return space.getId();
    }
    public boolean equals(Object obj){
        if (obj instanceof SvcAddressSpaceImpl){
            if (this==obj){
                return true;
            }
            return false;
        }
        return false;
    }

    public String getID() throws DataUnavailable, CorruptDataException {
        return null;
    }

    public Properties getProperties() {
        return null;
    }

}
