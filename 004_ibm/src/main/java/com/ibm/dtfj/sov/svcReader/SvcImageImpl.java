/*
 * Opens a z/OS SVC dump through Dump and presents it as an image proxy. Any failure to open is
 * rethrown as UnsupportedFormatException, with the original exception as its cause.
 * getAddressSpaces filters the dump's address spaces to those where at least one TCB reports Java
 * and wraps each one in a new SvcAddressSpaceImpl. Word size and byte order are fixed at 32-bit
 * big-endian. getHpiReader picks the first Java address space as the inherited context when none
 * is set, then reads an hpi_ras_t structure at the address taken from the dump's Ras.
 */
package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.jvm.dump.format.BigEnd;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.image.WordLength;
import com.ibm.dtfj.sov.image.WordType;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Tcb;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.Properties;

public class SvcImageImpl extends ImageProxyImpl {
    
    Dump svcDump = null;
    
    WordLength wordLength = new WordLength(32);
    WordType wordType = new BigEnd();
    
    /**
     * The path string is what Dump receives; every exception, not only I/O errors, is reported as
     * an unsupported format.
     */
    public SvcImageImpl(File sourceFile) throws UnsupportedFormatException {
        String filename = sourceFile.getPath();
        try {
            svcDump = new Dump(filename);
        } catch (Exception e) {
            UnsupportedFormatException usfe = new UnsupportedFormatException(filename + " does not appear to be an svcdump");
            usfe.initCause(e);
            throw usfe;
        }
    }
    
    public Iterator getAddressSpaces() {
        final AddressSpace[] spaces = svcDump.getAddressSpaces();
        return new Iterator() {
            int index;
            public boolean hasNext() {
                // hasNext skips ahead past spaces without Java and leaves index on the next Java
                // space, so repeated calls do not advance further. For example, spaces [no Java,
                // Java, no Java] yield exactly one element.
                while( index < spaces.length && !isJavaInAddressSpace(spaces[index])) {
                    index++;
                }
                if ( index < spaces.length) {
                    return true;
                } else {
                    return false;
                }
            }
            // Returns null instead of throwing once exhausted; each call builds a new
            // SvcAddressSpaceImpl, which also builds a new process and its threads.
            public Object next() {
                Object obj = null;
                if ( hasNext()) {
                    obj = new SvcAddressSpaceImpl(SvcImageImpl.this, spaces[index++]);
                }
                return obj;
            }
            public void remove() {
                throw new Error("operation not supported");
            }
        };
    }
        
    public String getArchitecture() {
        return "32-bit big-endian";
    }

    public String getSystemType() {
        return "zos";
    }

    public String getProcessorSubType() {
        return "unknown subtype";
    }

    public int getCurrentProcessor() {
        return -1;
    }

    public int getProcessorCount() {
        return svcDump.getProcessorCount();
    }
    
    public byte[] getMetaData() {
        return null;
    }

    public byte[] getCTypedefs() {
        return svcDump.getCTypedefs();
    }

    /**
     * Builds a new SvcRas on every call, copying the dump's Ras fields.
     */
    public Ras getRas() {
        DvRas svcRas = svcDump.getRas();
        return new SvcRas(this, svcRas);
    }

    public WordType getWordType() {
        return wordType;
    }

    public WordLength getWordLength() {
        return wordLength;
    }

    public int getImageType() {
        return 1;
    }

    public String getImageDescription() {
		String returnString = "";
		return "Z/OS svcDump file [version " + returnString + "]";
    }

    public String getSystemSubType() {
        return "zos";
    }

    public String getProcessorType() {
        return "390 processor";
    }

    public long getInstalledMemory() throws DataUnavailable {
        return svcDump.getInstalledMemory();
    }
    
    public long getCreationTime() throws DataUnavailable{
        return svcDump.getCreationTime();
    }

    /**
     * Returns false when the space has no TCB array; otherwise it scans every TCB and returns true
     * if any one reports Java.
     */
    public boolean isJavaInAddressSpace(AddressSpace space){
        boolean theReturn = false;
        Tcb[] theTcb = space.tcbs();
        if(theTcb == null) return theReturn;
        
        for(int i=0;i<theTcb.length;i++){
            if(theTcb[i].isJava()) theReturn = true;
        }
        return theReturn;
    }
    
    /**
     * Once a context is chosen it is reused on later calls. The hpi_ras_t object is placed at the
     * hpiRas address from getRas(), and its reader is returned.
     */
    protected DataLocator getHpiReader() throws CorruptDataException {
        DataLocator hpiReader = null;
        if ( context == null ) {
            // Need an address space - get first Java one
            Iterator iter = getAddressSpaces();
            if ( iter.hasNext() ) {
                context = (AddressSpaceProxy)iter.next();
            }
        }
        if ( context == null ) {
            // Returns null when the dump has no address space with a Java TCB.
            return null; // no address spaces with Java in it!
        }
        DataObject hpiras = new DataObject(null, "hpi_ras_t", context);
        hpiras.setAddress(getRas().hpiRas);
        hpiReader = (DataLocator)hpiras.getReader();
        return hpiReader;
    }

    public Properties getProperties() {
        return null;
    }

    public URI getSource() {
        return null;
    }

    public void close() {

    }
}
