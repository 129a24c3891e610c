/*
 * Base for image proxies that turns a dump into native structure descriptors and reads host
 * details from it. initStructures extracts the dump's structure descriptions to an XML file and
 * loads them into the DescriptorManager. When either of two class-loader descriptors is missing,
 * it also loads a bundled definition file. getDescriptor then answers lookups from that manager.
 * getIPAddresses and getHostName read through the reader from getHpiReader, check the recorded
 * version first, and turn memory faults into corrupt-data results. AddressIterator uses the word
 * length of the address space held in context, so context has to be set before entries are read.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataLocator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.nativeXML.Generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

public abstract class ImageProxyImpl implements ImageProxy {

    /**
     * Holds every descriptor loaded by initStructures and loadExternalStructures; getDescriptor
     * reads from it.
     */
    DescriptorManager myDescriptorManager;
    /**
     * Destination of the extracted XML, which is then the source it is reloaded from.
     */
    File nativeStructureFile = null;
    protected AddressSpaceProxy context=null; /* AddressSpaceProxy which represents this Image */
    
    public ImageProxyImpl() {
        myDescriptorManager = new DescriptorManager();
    }

    /**
     * The file passed in is overwritten with the XML and is not read as the dump; the dump itself
     * is reached through this proxy.
     */
    public void initStructures(File dump) throws FileNotFoundException, IOException {
        OutputStream stream=null;
        Writer writer=null;
        nativeStructureFile = dump;

        stream=new FileOutputStream(nativeStructureFile);
		writer = new OutputStreamWriter(stream, "UTF-8");
        try{
			Generator.extractFromDump(this, writer);
		} catch (DataUnavailable du) {
			throw new IOException("Unable to extract native structure"+
									"descriptions the image. reason:"+du.getMessage());
		} finally {
			// Closing here flushes the UTF-8 writer and its stream, so the file is complete before
			// loadConfiguration reads it below; it also runs when extraction throws.
			writer.close();
		}
        
        myDescriptorManager.loadConfiguration(nativeStructureFile);
        // Fall back to the default ClassLoader structure definitions in the jar when the dump lacks them
        if (myDescriptorManager.getDescriptor("ClassCacheEntry")==null || myDescriptorManager.getDescriptor("ClData")==null) {
            InputStream clDataIS = getClass().getResourceAsStream("/clData.xml");
            // A missing resource is not an error: a warning goes to standard error and setup still
            // completes.
            if (clDataIS!=null) {
               getClass().getResource("/clData.xml");
               myDescriptorManager.loadConfiguration(clDataIS);
               clDataIS.close();
            } else {
                System.err.println("WARNING: No ClassLoader structure definitions found in dump."+
                                   "\n         No default definitions found in jar file."+
                                   "\n         ClassLoader data will not be reported");
            }
        }
    }

    /**
     * Loads descriptors from a file into the same manager that initStructures fills.
     */
    public void loadExternalStructures(File nativeStructures) {
        myDescriptorManager.loadConfiguration(nativeStructures);
    }

    
    public DataObjectDescriptor getDescriptor( String name ) {
        return myDescriptorManager.getDescriptor(name);
    }
    
    /*
    *GetContext returns the AddressSpaceProxy associated with this ImageProxy
    */
    protected AddressSpaceProxy getContext() throws CorruptDataException { return context; }

    /**
     * Yields no reader at this level; getIPAddresses and getHostName both read the version and
     * sysInfo fields through whatever reader this returns.
     */
    protected DataLocator getHpiReader() throws CorruptDataException {
        return null;
    }

    /**
     * Iterator over the list of IP addresses used by the source node
     * @return Iterator over IP addresses
     * @throws DataUnavailable if the addresses are not stored in the version of the JVM that created this dump
     */
    public Iterator getIPAddresses() throws DataUnavailable {
        try {
            DataLocator reader = getHpiReader(); 
            long hpiRasVersion = reader.getLong("ras.data.(Long)version");
    
            // The version check comes first, so older dumps report DataUnavailable instead of
            // reading sysInfo fields they do not store.
            if (hpiRasVersion < 0x10002L) {
                throw new DataUnavailable("The IP addresses are not stored in the version of the JVM which created the dumpfile."); 
            }

            // all versions below 65538 will not have the ipAddresses array
            int numIPAddresses = reader.getint("ras.data.(HPI_SysInfo*)sysInfo.numIPAddresses");

            // A zero count is treated the same as an old version: DataUnavailable rather than an
            // empty iterator.
            if (numIPAddresses == 0) {
                throw new DataUnavailable("The IP addresses are not stored in the version of the JVM which created the dumpfile."); 
            }

            return new AddressIterator(reader, numIPAddresses);
        } catch (MemoryAccessException e) {
            return new CorruptDataIterator(e);
        } catch (CorruptDataException e) {
            return new CorruptDataIterator(e);
        }
    }

    /**
     * hasNext is true exactly once, so a loop sees one CorruptDataImpl; next itself does not check
     * and returns a fresh one on every call.
     */
    class CorruptDataIterator implements Iterator {
        Exception exception;
        boolean hasNext = true;
        
        CorruptDataIterator(Exception exception) {
            this.exception = exception;
        }
        
        public boolean hasNext() {
            boolean ret = hasNext; 
            hasNext = false;
            return ret;
        }

        public Object next() {
            return new CorruptDataImpl (exception.getMessage());    
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Walks an array of numEntries pointers starting at the sysInfo ipAddresses address, one
     * hpiIPAddress structure per element.
     */
    class AddressIterator implements Iterator {
        DataLocator reader;
        int index = 0;
        int numEntries = 0;
        long arrayPointer = 0;

        AddressIterator(DataLocator reader, int numEntries) throws MemoryAccessException, CorruptDataException {
            this.reader = reader;
            this.numEntries = numEntries;
            int i=0;
            arrayPointer = reader.getlong("ras.data.(HPI_SysInfo*)sysInfo.(long)ipAddresses");
        }

        public boolean hasNext() {
            if (index < numEntries) {
                return true;
            } else {
                return false;
            }
        }

        public Object next() {
            DataObject inet = null;
            InetAddress inetAddress = null;
            try {
                long elPointerAddress = arrayPointer;
                // The cursor advances before the reads, so a failed entry is skipped rather than
                // retried; WordLength stores bytes, so on a 64-bit space each step is 8.
                arrayPointer += getContext().getWordLength().size;
                long elPointer = reader.getPointerAt(elPointerAddress);
                inet = new DataObject(null, "hpiIPAddress", getContext());
                inet.setAddress(elPointer);
                int len = inet.getReader().getint("len");
                // InetAddress.getByAddress accepts only 4 or 16 bytes; any other len ends in
                // UnknownHostException and a CorruptDataImpl for that entry.
                byte address[] = inet.getReader().getbytes("bytes", len);
                inetAddress = InetAddress.getByAddress (address);
            } catch (MemoryAccessException m) {
                // A memory fault counts this entry and lets iteration continue with the next
                // pointer.
                index += 1;
                return new CorruptDataImpl (m.getMessage());
            } catch (CorruptDataException c) {
                // A corrupt-data fault zeroes the count, so hasNext is false afterwards and
                // iteration stops after this CorruptDataImpl.
                numEntries = 0;
                index = 0;
                return new CorruptDataImpl (c.getMessage());
            } catch (UnknownHostException h) {
                index += 1;
                return new CorruptDataImpl (h.getMessage());
            }

            index += 1;
            return inetAddress;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * @return String containing the host name of the source node
     * @throws DataUnavailable if the hostname is not stored in the version of the JVM that created this dump
     * @throws CorruptDataException if the hostname is not readable 
     */
    public String getHostName() throws DataUnavailable, CorruptDataException {
        try {
            DataLocator reader = getHpiReader(); 
            // Same version gate as getIPAddresses; below it the hostname is reported as
            // unavailable.
            long hpiRasVersion = reader.getLong("ras.data.(Long)version");
    
            if (hpiRasVersion < 0x10002L) {
                throw new DataUnavailable("The hostname is not stored in the version of the JVM which created the dumpfile."); 
            }
                String hostName = reader.getString("ras.data.(HPI_SysInfo*)sysInfo.hostname");
            return hostName;
        } catch (MemoryAccessException e) {
            // A memory fault becomes a CorruptDataException carrying the faulting pointer, so
            // callers see a single failure type for unreadable data.
            throw new CorruptDataException (new CorruptDataImpl (e.getPointer(), e.getMessage()));
        }
    }
}
