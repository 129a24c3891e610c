package com.ibm.jvm.dump.sdff;

import com.ibm.dtfj.sov.sdffReader.SdffConstants;
import com.ibm.dtfj.sov.sdffReader.SdffStd;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SDFFAddressSpace is a subclass of abstract DvAddressSpace for use with
 * Systems Dump Format dumps
 */
public class SDFFAddressSpace extends DvAddressSpace {

    private long mmapOffset;     // Offset to MMAP residue
    private long mmapLength;     // Length of MMAP residue
    private SDFFMemRanges[] theMemRanges = null;
                                 // memory range(s) for this address space
    private RandomAccessFile theRAF;
                                 // Random access file reference
    private RandomAccessFile memRAF;
                                 // File that the memory ranges' offsets point into
    private Vector processes = new Vector(); // Child processes for this address space
    private Vector process_offsets = new Vector(); // Offsets for processes
    private long id;
    private long processCount;   // Number of child processes in this address space
    private SDFFDump owningDump; // Reference to the SDFFDump object that "owns" this address space
                                 // need something like this to get to the process identifier

    /**
     * SDFFAddressSpace constructor method
     * @param id long ID of this address space
     * @param tmpProcessCount long Number of child processes in this address space
     * @param mmapOffset offset to residue info for memory ranges
     * @param mmapLength length of residue info
     * @param tmpRAF RandomAccessFile open SDFF dump
     */
    public SDFFAddressSpace(long id
                           ,long tmpProcessCount
                           ,long mmapOffset
                           ,long mmapLength
                           ,RandomAccessFile tmpRAF){

        this.id = id;
        this.processCount = tmpProcessCount;
        this.mmapOffset = mmapOffset;
        this.mmapLength = mmapLength;
        theRAF = tmpRAF;
        // The word type that wordType() hands to readers (ReaderProxy) follows the dump header.
        endian = DvUtils.isBigEndian(SDFFDump.architecture) ? new BigEnd() : new LittleEnd();
    }

    /**
     * Read bytes from an address space
     * @param start DvAddress
     * @param numBytes Number of bytes to read
     * @return Requested number of bytes as byte[]
     */
    public byte[] readBytes(DvAddress start, long numBytes) {
        // Returns null when the ranges have not been loaded by getMemRanges or when no range holds
        // the address.
        byte[] rtnValue = null;
        long tmpAddress = start.getAddressAsLong();

        // need to make sure that a memory range is returned
        // we don't own the memory so we can't allocate it
        // So return null byte array
        if (null != getMemRanges()) {
            int index = this.findAddressRangeIndex(start);
            if (-1 != index) {
                long offsetAdjustment = tmpAddress - theMemRanges[index].addressStart().getAddressAsLong();
                try {
                   long offset = theMemRanges[index].getOffset() + offsetAdjustment;
                   int rtnNumBytes = (int) numBytes;
                   // A read is cut off at the end of its range. For example, 1024 bytes asked for
                   // at start+0xF0 of a 0x100-byte range gives 16 bytes.
                   if (numBytes > theMemRanges[index].length() - offsetAdjustment) {
                       rtnNumBytes = (int) (theMemRanges[index].length() - offsetAdjustment);
                   }
                   rtnValue = new byte[rtnNumBytes];
                   memRAF.seek(offset);
                   memRAF.read(rtnValue, 0, rtnNumBytes);
                } catch (IOException e) {
                    // On an IOException null is returned, as for an address outside every range.
                    rtnValue = null;
                    System.out.println("\nSDFFAddressSpace:readBytes got IOException!!!");
                }
            }
        }
        return rtnValue;
    }

    /**
     * Array of DvMemRanges objects associated with this address space
     * @return DvMemRanges array
     */
    public DvMemRanges[] getMemRanges() {
        // Ranges are loaded only once. An mmapOffset of -1 means there is no residue, and the
        // result stays null.
        if ((null == theMemRanges) && (mmapOffset != -1)) {
            // Need to load the mem ranges
            // First, find out how many there are
            int actualRanges = SDFFMemRanges.countThem(mmapOffset, mmapLength, theRAF);
            theMemRanges = new SDFFMemRanges[actualRanges];
            for (int i = 0; i < actualRanges; i++) {
                theMemRanges[i] = new SDFFMemRanges();
                theMemRanges[i].loadFromFile(mmapOffset, mmapLength, theRAF, i);
            }
        }
        return theMemRanges;
    }

    /**
     * createAddress(long addressValue) method
     * @param long addressValue with which the returned object will be constructed
     * @return Inital DvAddress specific to this address space
     */
    public DvAddress createAddress(long addressValue) {
        SDFFAddress rtnValue;

        rtnValue = new SDFFAddress();
        rtnValue.setAddress(addressValue);

        return rtnValue;
    }

    /**
     * Create (maybe) multiple address spaces for a dump
     * @param long offset within SDFF dump
     * @param long length of address space segment
     * @param long offset to residue (MMAP) in SDFF file
     * @param long length of residue in SDFF dump
     * @param RandomAccessFile reference
     * @param RandomAccessFile that memory is read from (the SDFF itself, or the archive's dump)
     * @return SDDFAddressSpace array
     */
    public static SDFFAddressSpace[] loadFromFile( long offset, long length
                                                  ,long tmpMmapOffset, long tmpMmapLength
                                                  ,RandomAccessFile tmpRaf, RandomAccessFile memRaf){
        // The address space count comes right after the standard header.
        long filePointer = offset + SdffStd.getSize();
        boolean errorFlag = false;        // Flag to indicate an error has occured
        long evc = 0L;
        long id = 0L;
        long processLength = 0L;
        byte[] eyeCatcher = new byte[8];  // Storage for eye catcher of segment
        byte[] stringBuffer8 = new byte[8];  // Storage for id of segment
        byte[] stringBuffer256 = new byte[256];  // Storage for id of segment
        byte[] xBuf = null;
        SDFFAddressSpace[] rtnSpaces = null;
        long longHold = 0L;
        long countTheProcesses = 0L;
        int currentProcessIndex = 0;
        byte[] reserved60 = new byte[60];

        try {
            tmpRaf.seek(filePointer);   // Position for address spaces count
            evc = tmpRaf.readLong();    // Get the count
            filePointer = tmpRaf.getFilePointer();   // Start of the first address space
            DvUtils.trace("Count of address spaces is: " + evc, 0, false);
            // A count that cannot fit in the rest of the file is treated as zero, which gives an
            // empty array.
            if (!fitsInFile(evc, tmpRaf)) {
                DvUtils.errorMsg("ADDRSPC count invalid", 0);
                evc = 0L;
            }
            rtnSpaces = new SDFFAddressSpace[(int) evc]; // Allocate return array
            for (int i = 0; i < evc; i++) {
                tmpRaf.seek(filePointer);
                // Start by reading in address space length
                processLength = tmpRaf.readLong();
                DvUtils.trace("Length of address space (index " + i + ") is: " + processLength, 0, false);
                DvUtils.trace("Checking ADDRSPC eyecatcher @ offset " + tmpRaf.getFilePointer(), 0, false);
                tmpRaf.readFully(eyeCatcher);
                if (true == new String(eyeCatcher).equals(SdffConstants.SEGMENT_Eye_SdffAs)) {
                   DvUtils.trace("ADDRSPC eyecatcher appears valid", 0, false);
                } else {
                   DvUtils.errorMsg("ADDRSPC eyecatcher invalid\nFurther failures expected", 0);
                   // Nothing ever clears this flag, so once it is set every later slot in
                   // rtnSpaces stays null.
                   errorFlag = true;
                }
                if (false == errorFlag) {
                    id = tmpRaf.readLong();
                    DvUtils.trace("ADDRSPC id is: " + id, 0, false);
                    countTheProcesses = tmpRaf.readLong();
                    /*
                       Two layouts are handled here: either an int current
                       process index followed by 60 reserved bytes, or no
                       such field at all.
                    */
                    longHold = tmpRaf.getFilePointer();
                    /* Skip a long, then read the byte that follows it */
                    tmpRaf.readLong();
                    // Without the index field, the process records start at longHold. Each record
                    // has a length long before its eyecatcher, so this byte is the first
                    // eyecatcher byte.
                    byte anotherEye = tmpRaf.readByte();

                    if (anotherEye != 80) { // 80 is 'P'
                        // Both branches seek back to longHold before the process data is read.
                        tmpRaf.seek(longHold);
                        currentProcessIndex = tmpRaf.readInt();
                        DvUtils.trace("There appear to be " + countTheProcesses
                                     + " processes and current process index is " + currentProcessIndex, 0, false);
                        // Skip over the 60 bytes of Reserved
                        tmpRaf.read(reserved60);
                    } else {
                        DvUtils.trace("There appear to be " + countTheProcesses + " processes ", 0, false);
                        tmpRaf.seek(longHold);
                    }
                    // Create a new Address Space instance
                    rtnSpaces[i] = new SDFFAddressSpace(id
                                                       ,countTheProcesses
                                                       ,tmpMmapOffset
                                                       ,tmpMmapLength
                                                       ,tmpRaf);
                    rtnSpaces[i].memRAF = memRaf;
                    longHold = tmpRaf.getFilePointer();
                    // loadProcesses clears this space's process list first, so a failed attempt
                    // leaves no partial entries before the retry.
                    errorFlag = loadProcesses(longHold, tmpRaf, countTheProcesses, rtnSpaces, i);
                    // On failure, retry with the process data 64 bytes further on
                    if (true == errorFlag) {
                        // 64 bytes are the 4-byte current process index plus the 60 reserved
                        // bytes, in case the layout check chose wrongly.
                        errorFlag = loadProcesses(longHold+64, tmpRaf, countTheProcesses, rtnSpaces, i);
                        if (true == errorFlag) {
                             DvUtils.errorMsg("PROCESSS eyecatcher invalid\nFurther failures expected", 0);
                        }
                    }
                    filePointer = filePointer + processLength;
                } // End if (false == errorFlag)
            }

        } catch ( IOException e ) {
             System.out.println("\nIOException caught in SDFFAddressSpace:loadFromFile");
        }
        // May contain null slots. It is null only if an IOException happens before the array is
        // allocated.
        return rtnSpaces;
    }

    /**
     * Returns the count of address spaces present in the segment
     * @param long offset to Address Space segment
     * @param RandomAccessFile the open dump file
     * @return int the number of address spaces in the dump
     */
    public static int countThem(long offset, RandomAccessFile tmpRaf){
        // Only the first address space's eyecatcher is checked. A count of 0 still goes on to read
        // that first entry.
        int actualNum = 0;
        long filePointer = offset + SdffStd.getSize();
        byte[] eyeCatcher = new byte[8];
        try {
            tmpRaf.seek(filePointer);
            long count = tmpRaf.readLong();
            if (!fitsInFile(count, tmpRaf)) {
                DvUtils.errorMsg("ADDRSPC count invalid", 0);
                return 0;
            }
            actualNum = (int) count;
            tmpRaf.readLong();
            tmpRaf.readFully(eyeCatcher);
            if (true != new String(eyeCatcher).equals(SdffConstants.SEGMENT_Eye_SdffAs)) {
                DvUtils.errorMsg("ADDRSPC eyecatcher invalid", 0);
                actualNum = 0;
            }
        } catch (IOException e) {
             System.out.println("\nIOException caught in SDFFAddressSpace:countThem");
             actualNum = 0;
        }
        return actualNum;
    }

    /**
     * Checks that a count of address spaces can be held by the rest of the file,
     * each address space taking at least a length and an eyecatcher
     */
    private static boolean fitsInFile(long count, RandomAccessFile tmpRaf) throws IOException {
        long remaining = tmpRaf.length() - tmpRaf.getFilePointer();
        // Every address space needs at least an 8-byte length and an 8-byte eyecatcher. For
        // example, 1000 bytes left allow at most 62. A negative count is rejected.
        return count >= 0 && count <= remaining / 16;
    }

    /**
     * Return an array containing all processes in the address space
     * @return DvProcess[]
     */
    public DvProcess[] getProcesses() {
        // Returns null, not an empty array, when there are no processes.
        DvProcess tmpProcess;
        DvProcess[] rtnValue = null;

        // Check if there is anything in the Vector first; if so return, else nothing to do
        if (processes.size() != 0) {
            rtnValue = new DvProcess[processes.size()];
            for (int i = 0; i < processes.size(); i++) {
                tmpProcess = (DvProcess) processes.elementAt(i);
                rtnValue[i] = tmpProcess;
            }
            return rtnValue;
        } else {
            return rtnValue;
        }
    }

    /**
     * ID of the address space (RAS, system, kernal, &c)
     * @return String name
     */
    public String id() {
        return Long.toString(id);
    }

    /**
     * Read a byte from the address space
     * @param start DvAddress to read
     * @return Requested byte
     * @exception DvAddressException on failure
     */
    public byte readByte(DvAddress start) throws DvAddressException {
        byte rtnValue = 0;
        byte[] workBuf = this.readBytes(start,1);
        if (null == workBuf) {
            throw new DvAddressException("No range containing this address");
        } else {
            rtnValue = workBuf[0];
        }
        return rtnValue;
    }

    /**
     * Read an int from the address space
     * @param address DvAddress to read
     * @return Requested int
     * @exception DvAddressException on failure
     */
    public int readInt(DvAddress address) throws DvAddressException {
        int rtnValue = 0;
        int tmpInt = 0;

        try {
            long tmpAddress = address.getAddressAsLong();
            int index = findAddressRangeIndex(address);
            if (-1 == index) {
                throw new DvAddressException("No range containing this address");
            }
            long offsetAdjustment = tmpAddress - theMemRanges[index].addressStart().getAddressAsLong();
            long offset = theMemRanges[index].getOffset() + offsetAdjustment;
            memRAF.seek(offset);

            // The byte order comes from the current DvConsole dump, not from this address space.
            if (false == DvUtils.isBigEndian(DvConsole.getCurrentDump().getArchitecture())) {
                // In little-endian order, byte n fills bits 8n to 8n+7, so bytes 78 56 34 12 give
                // 0x12345678.
                for (int i = 0; i < 32; i = i + 8) {
                    // The mask stops sign extension, so byte 0x80 adds 0x80 instead of 0xFFFFFF80.
                    tmpInt = (memRAF.readByte() & 0x000000FF);
                    rtnValue = rtnValue | (tmpInt << i);
                }
            } else {
                tmpInt = memRAF.readInt();
                rtnValue = tmpInt;
            }
        } catch (IOException e) {
            throw new DvAddressException("IOException behind this");
        }
        return rtnValue;
    }

    /**
     * Read an short from the address space
     * @param address DvAddress to read
     * @return Requested short
     * @exception DvAddressException on failure
     */
    public short readShort(DvAddress address) throws DvAddressException {
        short rtnValue = 0;
        int tmpInt = 0;

        try{
            long tmpAddress = address.getAddressAsLong();
            int index = findAddressRangeIndex(address);
            if (-1 == index) {
                throw new DvAddressException("No range containing this address");
            }
            long offsetAdjustment = tmpAddress - theMemRanges[index].addressStart().getAddressAsLong();
            long offset = theMemRanges[index].getOffset() + offsetAdjustment;
            memRAF.seek(offset);
            if (false == DvUtils.isBigEndian(DvConsole.getCurrentDump().getArchitecture())) {
                for (int i = 0; i < 16; i = i + 8) {
                    tmpInt = (memRAF.readByte() & 0x000000FF);
                    rtnValue = (short) (rtnValue | (tmpInt << i));
                }
            } else {
                tmpInt = memRAF.readShort();
                rtnValue = (short) tmpInt;
            }
        } catch (IOException  e) {
            throw new DvAddressException("IOException behind this");
        }
        return rtnValue;
    }

    /**
     * Read an pointer from a dump
     * @param start DvAddress to read (type of DvAddress determines size and endian)
     * @return Requested pointer - contained in object of appropriate type, or null on failure
     */
    public DvAddress readPointer(DvAddress start){
        // Returns null on failure instead of throwing.
        DvAddress rtnValue=null;
        long tmpValue;
        DvDump theDump = DvConsole.getCurrentDump();
        try{
            if (true == DvUtils.is64BitSystem(theDump.getArchitecture())){
               tmpValue = this.readLong(start);
            } else {
               // A 32-bit pointer is zero-extended, so 0xFFFFFFFF becomes 4294967295, not -1.
               tmpValue = this.readInt(start) & 0x00000000FFFFFFFFL;
            }
            rtnValue = createAddress(tmpValue);
        } catch (DvAddressException e){
        }
        return rtnValue;
    }

    /**
     * Read a long from the address space
     * @param address DvAddress to read
     * @return Requested long
     * @exception DvAddressException on failure
     */
    public long readLong(DvAddress address) throws DvAddressException {
        long rtnValue = 0;
        long tmpLong = 0;

        try {
            long tmpAddress = address.getAddressAsLong();
            int index = findAddressRangeIndex(address);
            if (-1 == index) {
                throw new DvAddressException("Address not found in an address range");
            }

            long offsetAdjustment = tmpAddress - theMemRanges[index].addressStart().getAddressAsLong();
            long offset = theMemRanges[index].getOffset() + offsetAdjustment;

            memRAF.seek(offset);

            if (false == DvUtils.isBigEndian(DvConsole.getCurrentDump().getArchitecture())) {
                // tmpLong is a long, so shifts up to 56 stay in range. Int shift counts would wrap
                // modulo 32.
                for (int i = 0; i < 64; i = i + 8) {
                    tmpLong = (memRAF.readByte() & 0x000000FF);
                    rtnValue = rtnValue | (tmpLong << i);
                }
            } else {
                tmpLong = memRAF.readLong();
                rtnValue = tmpLong;
            }
        } catch (IOException e) {
            throw new DvAddressException("IOException behind this");
        }
        return rtnValue;
    }

    /**
     * Return the current process for this address space
     * @return DvProcess object
     */
    public DvProcess getCurrentProcess() {
        // The index is global to DvConsole, not kept per space. An index beyond the list throws
        // from Vector.get.
        int currentProcess = DvConsole.getCurrentProcessIndex();
        return (DvProcess) processes.get(currentProcess);
    }

    /**
     * Find associated AddressRange object associated with this DvAddress object
     * @param address DvAddress that indicates an address range
     * @return int indicating the index of the DvMemoryRange. If no
     * DvAddressRange is found for the specified address,
     * -1 is returned.
     */
    private int findAddressRangeIndex( DvAddress address ) {
        // The first matching range wins and the end is exclusive. A range starting at 0x1000 with
        // length 0x100 covers 0x1000 to 0x10FF.
        int rtnIndex = -1;
        long tmpStart = 0L;
        long tmpAddress = address.getAddressAsLong();

        if (null != getMemRanges()) {
            for (int i = 0; i < theMemRanges.length; i++) {
                if (-1 == rtnIndex) {
                    tmpStart = theMemRanges[i].addressStart().getAddressAsLong();
                    if ((tmpAddress >= tmpStart) && (tmpAddress < (tmpStart + theMemRanges[i].length()))) {
                        rtnIndex = i;
                    }
                }
            }
        }
        return rtnIndex;
    }

    /**
     * loadProcesses - Load the process children of an address space
     * @param offset within SDFF dump of the first process
     * @param tmpRaf pointer to open dump file
     * @param tmpNumProcesses the number of process children
     * @param theSpaces array of address spaces
     * @param whichSpace index of the address space that receives the processes
     * @return true if an error occurred
     */
    private static boolean loadProcesses( long offset
                                        ,RandomAccessFile tmpRaf
                                        ,long tmpNumProcesses
                                        ,SDFFAddressSpace[] theSpaces
                                        ,int whichSpace) {
        boolean errorFlag = false;        // Flag to indicate an error has occured
        long filePointer = offset;
        long processLength = 0L;
        byte[] eyeCatcher = new byte[8];  // Storage for eye catcher of segment
        byte[] stringBuffer8 = new byte[8];  // Storage for id of segment
        byte[] stringBuffer256 = new byte[256];  // Storage for command line buffer
        byte[] xBuf = null;

        try {
            tmpRaf.seek(filePointer);               // Position at the first process
            theSpaces[whichSpace].processes.clear();
            for (int i = 0; i < tmpNumProcesses; i++) {
                    DvUtils.trace("Checking PROCESS with index " + i, 0, false);
                // Each record is a length, an eyecatcher, then modified, uid, euid, gid, an 8-byte
                // pid, 256 bytes and a command line long.
                processLength = tmpRaf.readLong();  // End of this process
                DvUtils.trace("Process length is " + processLength, 0, false);
                DvUtils.trace("Checking PROCESS eyecatcher @ offset " + tmpRaf.getFilePointer(), 0, false);
                tmpRaf.readFully(eyeCatcher);
                if (true == new String(eyeCatcher).equals(SdffConstants.SEGMENT_Eye_SdffProc)) {
                     DvUtils.trace("PROCESS eyecatcher is valid", 0, false);
                } else {
                      errorFlag = true;
                      // Setting i past the count ends the loop after this pass, with the error
                      // reported.
                      i = (int) tmpNumProcesses;
                }
                if (false == errorFlag) {
                    long modified = tmpRaf.readLong();
                    String pidUnicode;
                    long uid = tmpRaf.readLong();
                    long euid = tmpRaf.readLong();
                    long gid = tmpRaf.readLong();
                    tmpRaf.readFully(stringBuffer8);
                    // The pid is decoded from its 8 bytes as ASCII.
                    pidUnicode = new String(stringBuffer8,"ASCII");
                    tmpRaf.readFully(stringBuffer256);
                    long commandLine = tmpRaf.readLong();
                    SDFFProcess sdffProcess = null;
                    // The process gets the file offset of its own length field.
                    sdffProcess = new SDFFProcess( modified
                                                  ,uid
                                                  ,euid
                                                  ,gid
                                                  ,pidUnicode
                                                  ,"command_line"
                                                  ,filePointer
                                                  ,processLength
                                                  ,tmpRaf
                                                  ,theSpaces[whichSpace]);
                    theSpaces[whichSpace].processes.add(sdffProcess);
                    filePointer = filePointer + processLength;
                    tmpRaf.seek(filePointer);
                }
            }
        } catch (IOException e) {
             System.err.println("\nIOException caught in SDFFAddressSpace:loadProcesses");
                 errorFlag = true;
        }
        return errorFlag;
    }

    /**
     * Print contents in Systems Dump Format
     * @param Sdff stream
     * @param SDFFMemoryMap
     * @exception IOException
     */
    public void printSdff( Sdff inFile
                          ,SDFFMemoryMap memoryMap) throws IOException {
        // The zero is a placeholder for the length, kept at lengthLocation and handed to
        // printLength once the body is written.
        long lengthLocation = inFile.getFilePointer();
        inFile.writeLong(0);
        // The written layout has no current process index or reserved bytes, which is the layout
        // loadFromFile detects by the 'P' check.
        inFile.writeBytes("ADDRSPC ");
        inFile.writeLong(this.id);
        inFile.writeLong(this.processes.size());
        Enumeration items;
        SDFFProcess tmpProcess;
        items = processes.elements();
        while (items.hasMoreElements()) {
            tmpProcess = (SDFFProcess) items.nextElement();
            tmpProcess.printSdff(inFile, memoryMap);
        }
        inFile.writeLong(-1);      // Write out invalid address space eyecatcher
        inFile.printLength(lengthLocation);

    }

    /**
     * Read a number of 1, 2, 4 or 8 bytes from the address space
     */
    public long readNumeric(DvAddress address, int size) throws DvAddressException {
        switch (size) {
        case 1:
            return readByte(address);
        case 2:
            return readShort(address);
        case 4:
            return readInt(address);
        case 8:
            return readLong(address);
        default:
            throw new DvAddressException("Illegal size of numeric item - " + size);
        }
    }

    /**
     * True when a memory range holds the address
     */
    public boolean isValid(DvAddress address) {
        return -1 != findAddressRangeIndex(address);
    }

    /**
     * Get the length of addresses for this address space
     * @return length (4 or 8)
     */
    public int pointerSize() {
        // Taken from the current DvConsole dump. With no dump the size is 4.
        DvDump theDump = DvConsole.getCurrentDump();
        if (theDump != null && DvUtils.is64BitSystem(theDump.getArchitecture())){
            return 8;
        } else{
            return 4;
        }
    }

}
