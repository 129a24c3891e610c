import com.ibm.jvm.dump.SdffConstants;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Class to extract a Windows minidump file into the Short Detailed Flat
 * File (SDFF) format.  The thread call stacks are not filled in; the
 * JSTACK records are written with default values.
 */
public class WinExtract {

    /**
     * Level 2 and above prints record lengths; level 3 adds per-range, per-thread and per-module
     * detail.
     */
    private static int trace = 0; // Trace level (0 - 3)
    RandomAccessFile file  = null; // The Short Detailed Flat File (SDFF) to be dumped

    /**
     * The minidump named by -f; the native library reads it from here.
     */
    static String minidumpName = null;

    /**
     * Position of the length field that writeLength overwrites.
     */
    private long currFileLengthPtr = 0; // Current length pointer of current structure

    /**
     * Get the current file pointer within the SDFF file
     *
     * @return The current file pointer within the SDFF file
     */
    private long getFilePointer() {
        // Returns -1 when the position cannot be read.
        long ptr = -1;

        try {
            ptr = file.getFilePointer();
        } catch (Exception e) {
            ;
        }

        return(ptr);
    }

    /**
     * Write a length into the SDFF file at the position held in currFileLengthPtr
     *
     * @param length The length to write
     */
    private void writeLength(long length) {

        long currPtr = -1;

        try {
            currPtr = file.getFilePointer();
            // The memory header is written before its length is known. This seeks back to the
            // length field recorded in currFileLengthPtr and overwrites it. It then returns to the
            // saved position so that later writes continue after the data.
            file.seek(currFileLengthPtr);
            file.writeLong(length);
            file.seek(currPtr);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Create the empty SDFF file, replacing any existing one, and open it
     * for writing.
     *
     * @return true if the file was created and opened
     */
   private boolean createSDFFfile() {

        // A relative name, so SDFF is created in the current working directory. An existing file
        // is deleted first, because opening with "rw" keeps any old bytes past the new end.
        File dllFile = new File("SDFF");

        if (dllFile.exists()) {
            dllFile.delete();
        }

        try {
            dllFile.createNewFile();
        } catch (Exception e) {
            System.out.println("Can't make new SDFF");
            return(false);
        }

        try {
            file = new RandomAccessFile(dllFile,"rw");
        } catch (Exception e) {
            System.out.println("Can't make new SDFF");
            return(false);
        }

       return(true);
   }


    /**
     * The native methods
     */

    /**
     * Do the minidump extract
     */
    private native int doExtract(int trace);

    private native int getSubsystem();
    private native int getArchitecture();

    /**
     * Set the trace level of the native code
     */
    private native void setTraceLevel(int trace);

    /**
     * Return the number of memory ranges
     */
    private native int getMemoryRangeCount();

    private void writeNullMetaData() {
        try {
            file.writeLong(-1);
        } catch (Exception e) {
            System.out.println("Error writing meta data");
        }
    }

    /**
     * Return the start of a memory range
     * @param rangeNo The range to find the start of (0-n)
     * @return The start address of the range
     */
    private native long getMemRangeStart(int rangeNo);

    /**
     * Return the length of a memory range
     * @param rangeNo The range to find the length of (0-n)
     * @return The length of the memory range
     */
    private native long getMemRangeLength(int rangeNo);

    /**
     * Return the data for a memory range
     * @param rangeNo The range to find the start of (0-n)
     * @param mem     The array to place the memory dump in
     * @return The length of the memory returned
     */
    private native long getNextMem(int rangeNo, byte[] mem);

    private void dumpSysInfo() {

        SDFFSTD header = new SDFFSTD(SdffConstants.SEGMENT_SdffHead);
        byte[] spare1 = new byte[128];

        // The 32 bytes of SysInfo are the eight ints written below. Total: 32 + 32 + 128 + 8 =
        // 200.
        header.setLength(
            header.length + // STD
            32 +     // SysInfo
            128 +    // spare
            8 );     // null metadata

        header.dump(file);

        for (int i = 0; i < spare1.length; i++) {
            // Spare bytes are filled with 0x7F throughout the file, not left as zero.
            spare1[i] = 0x7F;
        }

        try {
            file.writeInt(1);      // os
            file.writeInt(getArchitecture());
            file.writeInt(getSubsystem());
            file.writeInt(1);      // ncpu
            file.writeInt(-1);     // not set
            file.writeInt(1);
            file.writeInt(0);
            file.writeInt(0);
            file.write(spare1);
        } catch (Exception e) {
            System.out.println("Error writing sys info");
        }

        // Every section ends with a null metadata long of -1.
        writeNullMetaData();
    }

    private void findMemRange32(int addr) {

        int len = 0, index = -1;

        // Keeps the range with the greatest start strictly below addr, that is the smallest
        // positive distance; a len of 0 means none found yet. Range lengths are not checked, so
        // addr may lie past the end of the chosen range.
        for (int i = 0; i < nRanges; i++) {

            if (ranges[i].start_address < addr) {

                int tlen = addr - (int) ranges[i].start_address;

                if (len == 0) {
                    len = tlen;
                    index = i;
                } else if (tlen < len) {
                    len = tlen;
                    index = i;
                }
            }
        }

        System.out.println("True address " + Integer.toHexString(addr) + " found in mem range " + index  +
            ", offset " +
            Integer.toHexString(len));

        // The position in the SDFF file is the range's data offset plus the distance of addr from
        // the range start.
        System.out.println(" Offset in file = " +
            Long.toHexString(ranges[index].offset +  len));
    }

    private SDFFMemRanges ranges[] = null;
    private int nRanges = 0;

    private void dumpMemory() {

        long offset = 0;
        nRanges = getMemoryRangeCount();
        ranges = new SDFFMemRanges[nRanges];

        if (trace >= 2) {
            System.out.println("No of mem ranges = " + getMemoryRangeCount());
        }

        // dump memory structure
        SDFFSTD header = new SDFFSTD(SdffConstants.SEGMENT_Sdffmem);
        // Taken before header.dump, so currFileLengthPtr points at the header's first long, its
        // length field. writeLength patches that field once all ranges are written.
        currFileLengthPtr = getFilePointer();
        header.dump(file);

        // dump ranges

        for (int i = 0; i < nRanges; i++) {

            ranges[i] = new SDFFMemRanges();

            long memLen = getMemRangeLength(i);
            long memStart = getMemRangeStart(i);

            if (trace == 3) {
                System.out.println("Mem range " + i + ", start = " + Long.toHexString(memStart) + ", length = " +
                Long.toHexString(memLen));
            }

            ranges[i].start_address = memStart;
            ranges[i].memory_length = memLen;
            // Taken before the write below, so it is the file offset where this range's bytes
            // start. The mmap table and findMemRange32 both use this offset.
            ranges[i].offset = getFilePointer();

            // The header grows by the range length once the data has been written.

            // Each range is read into a single array, so memLen must fit in an int. getNextMem
            // must return exactly memLen, otherwise the loop stops at this range.
            byte [] mem = new byte[(int) memLen];

            long rc = 0;
            if ((rc = getNextMem(i, mem)) != memLen) {
                System.out.println(" ** err * data returned length = " + rc);
                nRanges = i;
                break;
            }

            boolean written = false;
            try {
                offset = getFilePointer();
                file.write(mem);
                written = true;
            } catch (Exception e) {
                System.out.println("Error writing memory range " + i);
                try {
                    file.seek(offset);
                } catch (Exception e2) {
                    ;
                }
            }
            if (!written) {
                nRanges = i;
                break;
            }
            header.incLength(memLen);

            if (trace == 3) {
                System.out.println(" mem range " + i + " written at offset " + Long.toHexString(offset));
            }
        }

        // update structure length, dump null meta data

        writeLength(header.getLength() + 8);
        writeNullMetaData();

        //  dump mmap structure
        SDFFSTD mmapHeader = new SDFFSTD(SdffConstants.SEGMENT_Sdffmmap);
        // Each table entry is eight longs, 64 bytes. For 3 ranges: 32 + 3 * 64 + 8 = 232.
        mmapHeader.setLength(mmapHeader.getLength() +
            nRanges * 64 +
            8);     // null meta data

        mmapHeader.dump(file);

        // now dump the table, which readers expect right after the header

        for (int i = 0; i < nRanges; i++) {
            try {
                file.writeLong(ranges[i].memory_id);
                file.writeLong(ranges[i].spare);
                file.writeLong(ranges[i].start_address);
                file.writeLong(ranges[i].memory_length);
                file.writeLong(ranges[i].offset);
                file.writeLong(ranges[i].flags1);
                file.writeLong(ranges[i].flags2);
                file.writeLong(ranges[i].flags3);
            } catch (Exception e) {
                ;
            }
        }

        writeNullMetaData(); // mmap
    }

    class SDFFMemRanges {
        private long memory_id = 0;
        private long spare   = 0;
        private long start_address;
        private long memory_length;
        private long offset;
        private long flags1 = 0;
        private long flags2 = 0;
        private long flags3 = 0;
    }


    private native long getStackTrace(int thread, long[] stackInfo);

    /**
     * Methods of the native code
     */ 

    private native long  getThreadCount();
    private native long getThreadData(int i, long[] data);
    private native long  getCurrThread();

    /**
     * Write the PRTH section of the SDFF file
     */
    private void dumpProcessThread() {
        SDFFPRTH pth = new SDFFPRTH();
        pth.dump(file);
    }

    /**
     * Native methods to extract details about loaded modules
     */

    private native long getModuleCount();
    private native long getModuleData(int i, long[] data);
    private native long getModuleName(int i, char[] name);

    /**
     * The Native methods for a SDFFENVDATA structure
     */ 

    private native void getVersion(String str);
    private native long getHomeLength();
    private native long getHomeName(byte[] name);
    private native long getLibLength();
    private native long getLibName(byte[] name);
    private native long getEnvVarLength();
    private native long getEnvVars(byte[] name);
    private native long getClasspathLength();
    private native long getClasspath(byte[] name);


    private native void getRegisters(int thread, long regs[]);

    /**
     * Native method for SDFFTHREAD
     */
    private native long getExecEnv(int thread);


    class SDFFSTD {

            private long   length;                   // length of this IV
            private long   type;
            private byte[] eyecatcher = new byte[8]; // NOT null terminated
            private long   version    = SdffConstants.VERSION1_0_0;

            private String eyecatchers[] = { SdffConstants.SEGMENT_Eye_SdffHead,
                                             SdffConstants.SEGMENT_Eye_SdffPrth,
                                             SdffConstants.SEGMENT_Eye_SdffMmem,
                                             SdffConstants.SEGMENT_Eye_SdffMem };

            /**
             * Constructor
             */
            SDFFSTD(long type) {
                super();

                this.type = type;
                // The type doubles as an index into eyecatchers, so only types 0 to 3 work. The
                // 32-byte length set next holds only if the chosen eyecatcher string encodes to 8
                // bytes.
                this.eyecatcher = eyecatchers[(int) type].getBytes();
                this.length = 32; // of this structure
            }

            /**
             * Constructor
             */ 
            SDFFSTD(long type, long version) {
                this(type);
                this.version    = version;
            }

            /**
             * Method to add length of substructure to sdffstd structure's length datum
             */
            protected void incLength(long len) {
                this.length += len;
            }

            protected void setLength(long len) {
                this.length = len;
            }

            /**
             * Get the length of this section
             */

            protected  long getLength() {

                if (trace >= 2) {
                    System.out.println("SDFFSTD: length = " + length + "(0x" + Long.toHexString(length) + ")");
                }
                return(length);
            }

            /**
             * Write this section to the SDFF file
             */
            protected void dump(RandomAccessFile file) {

                try {
                    file.writeLong(length);
                    file.writeLong(type);
                    file.write(eyecatcher);
                    file.writeLong(version);
                } catch (Exception e) {
                    System.out.println("Error dumping SDFFSTD section");
                }
            }
    }

class SDFFJSTACK {

    /**
     * 104 = length 8 + eyecatcher 8 + five address longs 40 + isItJIT 8 + spare 32 + null metadata
     * 8, matching what dump writes.
     */
    private long  length         =  104; // Total length of this IV
    private byte[]eyecatcher     = { 'J', 'S', 'T', 'A', 'C', 'K', 'T', 'R' } ;

    private long  frameId        = -1; // The identifier of this stack frame
    private long  methodBlock    = -1; // Address of the method block for this stack element
    private long  lastPC         = -1; // Address of the last pc in the stack trace
    private long  argsPtr        = -1; // The arguments of the current frame
    private long  varsPtr        = -1; // Java local variables of the current frame
    private long  isItJIT        = 0; // True if this is a JIT frame
    private byte[]spare          = new byte[32];
    private long  nullMetaData   = -1;

    SDFFJSTACK() {

        for (int i = 0; i < spare.length; i++) {
            spare[i] = 0x7F;
        }
    }

    /**
     * Get the length of this section
     */

    protected  long getLength() {

        if (trace >= 2) {
            System.out.println("JSTACK: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        return(length);
    }


    protected void dump(RandomAccessFile file) {

        try {
            file.writeLong(length);
            file.write(eyecatcher);
            file.writeLong(frameId);
            file.writeLong(methodBlock);
            file.writeLong(lastPC);
            file.writeLong(argsPtr);
            file.writeLong(varsPtr);
            file.writeLong(isItJIT);
            file.write(spare);
            file.writeLong(nullMetaData);

        } catch (Exception e) {
            System.out.println("Error dumping JSTACKTR section");
        }
    }
}


/**
 * The structure describing information about loaded modules
 */
class SDFFLOADED {

    /**
     * Data about a particular module
     */
    class MODDATA {

        private long   startAddress; // Where the module is loaded in memory
        private long   moduleSize;   // The size of the module
        private long   nameLength;   // The length of the name
        private char[] name;         // The module name
        /**
         * 24 covers the three longs written first: start address, size and the length field.
         */
        private long   length = 24 ; // The length of the module record

        // Work variables 
        private transient long fillerLen; // Used to round up structure to a qword
        private transient long Clen = 0;  // Length of filename in 'C'

        /**
         * Constructor
         */
        MODDATA(int index) {
            super();
            long tmp[]   = new long[2]; // start and size

            nameLength = getModuleData(index, tmp);
            if (trace >= 2) {
                System.out.println("SDFFLOADED: module " + index + ", returned length " + nameLength);
                System.out.println("            start Address =  " + Long.toHexString(tmp[0]) + ", size = " +
                    Long.toHexString(tmp[1]));
            }

            startAddress = tmp[0];
            moduleSize   = tmp[1];
            name = new char[(int) nameLength];
            // dump writes only the first name.length/2 chars, one byte each, so Clen is the number
            // of name bytes the record holds.
            Clen = nameLength/2;
            length += Clen ;

            // calculate padding required to round up record to a QW (0-7 bytes)

            fillerLen = 8 - ((Clen  - ((Clen/8) * 8))) ;
            if (fillerLen == 8) {
                fillerLen = 0;
            }

            if (trace >= 2) {
                System.out.println("  module " + index + ", str len added " + Clen + ", filler = " + fillerLen);
            }

            length += fillerLen;
            getModuleName(index, name);

            if (trace == 3) {
                System.out.println("SDFFLOADED: module " + index + ", name = " + new String(name));
            }
        }

        /**
         * Return the length of the module record
         */
        private long getLength() {
            if (trace >= 2) {
                System.out.println("MODDATA: length = " + length + "(0x" + Long.toHexString(length) + ")");
            }
            return(length);
        }

        /**
         * Write this module record to SDFF
         */
        protected void dump(RandomAccessFile file) {

            long ptr = 0;
            // Seven zeros is the most padding a record can need.
            byte[] filler = {0, 0, 0, 0, 0, 0, 0};
            int j = name.length/2;
            try {
                file.writeLong(startAddress);
                file.writeLong(moduleSize );
                file.writeLong(Clen);

                for (int i = 0;  i < j; i++) {
                    // The cast keeps only the low 8 bits of each char.
                    file.write((byte) name[i]) ;
                }

                ptr = getFilePointer();
                if (fillerLen != 0) {
                    file.write(filler, 0, (int) fillerLen);
                }

            } catch (Exception e) {
                System.out.println("Error dumping LOADED:MODDATA section");
            }

        }
    }

    /**
     * 24 covers the length, eyecatcher and null metadata fields. Each module record's length is
     * added in the constructor.
     */
    private long  length         =  24; // Total length of this IV
    private byte[] eyecatcher    = { 'L', 'O', 'A', 'D', 'E', 'D', ' ', ' ' };
    private MODDATA modData[];
    private long  nullMetaData   = -1;
    private long count = 0;


    /**
     * Constructor
     */
    SDFFLOADED() {
        super();

        count = getModuleCount();

        if (trace == 3) {
            System.out.println("SDFFLOADED: module count = " + count);
        }

        modData = new MODDATA[(int) count];

        for (int i = 0; i < (int) count; i++) {

            modData[i] = new MODDATA(i);
            length += modData[i].getLength();
        }
    }

    /**
     * Get the length of this section
     */
    protected  long getLength() {

        if (trace >= 2) {
        System.out.println("LOADED: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        return(length);
    }

    /**
     * Write the section to the SDFF file
     */
    protected void dump(RandomAccessFile file) {
        try {
            file.writeLong(length);
            file.write(eyecatcher);

            for (int i = 0; i < (int) count; i++) {
                    modData[i].dump(file);
            }
            file.writeLong(nullMetaData);
        } catch (Exception e) {
            System.out.println("Error dumping LOADED section");
        }
    }
}


class SDFFENVDATA {

    private long   length        =  24; // Total length of this IV
    private byte[] eyecatcher    = { 'E', 'N', 'V', 'D', 'A', 'T', 'A', ' ' };
    private byte[] version       = new byte[32]; // System version string
    private int    homeDirLen    = 0;    // Length of java.home.dir string to follow
    private byte[] homeDir;
    private int    libDirSize    = 0;    // Length of java.lib.dir string to follow
    private byte[] libDir;
    private int    envSize       = 0;    // Length of enviroment string to follow
    private byte[] env;
    private int    classSize     = 0;    // Length of classpath string to follow     
    private byte[] classath;
    private long   nullMetaData  = -1;

    /**
     * Constructor
     */
    SDFFENVDATA() {
        super();
    }

    /**
     * Get the length of this record
     */
    protected  long getLength() {

        if (trace >= 2) {
            System.out.println("ENV: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        // Returns a fixed 24, matching the length, eyecatcher and null metadata that dump writes.
        return(24); 
    }

    /**
     * Dump the record to the SDFF file
     */
    protected void dump(RandomAccessFile file) {

        try {
            file.writeLong(length);
            file.write(eyecatcher);
            file.writeLong(nullMetaData);

        } catch (Exception e) {
            System.out.println("Error dumping ENVDATA section");
        }
    }
}

class SDFFREGS {

    private long  length         = 24;  // Total length of this IV
    private byte[] eyecatcher    = { 'R', 'E', 'G', 'I', 'S', 'T', 'E', 'R' };
    private long  nullMetaData   = -1;

    SDFFREGS(int thread) {

        long data[] = new long[16];
        getRegisters(thread, data);

    }

    /**
     * Get the length of the record
     */
    protected  long getLength() {

        if (trace >= 2) {
            System.out.println("REGS: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        // Returns a fixed 24, matching the three 8-byte fields that dump writes.
        return(24);
    }

    /**
     * Write the register block to the SDFF file
     */
    protected void dump(RandomAccessFile file) {

        try {

            file.writeLong(length);
            file.write(eyecatcher);
            file.writeLong(nullMetaData);

        } catch (Exception e) {
            System.out.println("Error dumping REGS section");
        }
    }
}


class SDFFTHREAD {

    /**
     * 104 is this record's own fields as dump writes them, with the ints counted as 4 bytes. The
     * constructor adds the 104-byte JSTACK and 24-byte REGS records, giving 232 per thread.
     */
    private long  length         = 104; // Total length of this IV
    private byte[] eyecatcher     = { 'T', 'H', 'R', 'E', 'A', 'D', ' ', ' ' };

    private long  tid ;             // thread id
    private int   type = -1;        // thread type
    private int   state = -1;       // state

    private long  pStack;           // Value of the stack pointer at the time of the dump
    private long  ip;
    private long  ee;               // Address of ExecEnv associated with thread
    private int   processor = -1;   // processor number thread was running on
    private int   spare1;           // spare, filled with 0x7F

    private SDFFJSTACK   stack;     // The JStack Dump block for this thread
    private SDFFREGS     registers; // The Registers block for thread 
    private byte[] spare2        = new byte[32];
    private long  nullMetaData   = -1;

    SDFFTHREAD(int thread) {

        super();

        stack = new SDFFJSTACK();
        registers = new SDFFREGS(thread) ;

        length += stack.getLength();
        length += registers.getLength();

        // 0x7F7F fills only the low two bytes of the int.
        spare1 = 0x7F7F;

        for (int i = 0; i < spare2.length; i++) {
            spare2[i] = 0x7F;
        }

        long stackInfo[] = new long[2];

        long rc = getStackTrace(thread, stackInfo);

        if (trace == 3) {

            System.out.println("SDFFTHREAD: rc = " + rc + ", stack base = " + Long.toHexString(stackInfo[0])
                + ". stack size = " + Long.toHexString(stackInfo[1]));
        }

        ee = getExecEnv(thread);
    }

    /**
     * Get length of the thread info
     */
    protected  long getLength() {

        if (trace >= 2) {
            System.out.println("THREAD: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        return(length);
    }

    /**
     * Write the thread info to the SDFF file
     */
    protected void dump(RandomAccessFile file) {

        try {
            file.writeLong(length);
            file.write(eyecatcher);
            file.writeLong(tid);
            file.writeInt(type);
            file.writeInt(state);
            file.writeLong(pStack);
            file.writeLong(ip);
            file.writeLong(ee);
            file.writeInt(processor);
            file.writeInt(spare1);
            stack.dump(file);
            registers.dump(file);
            file.write(spare2);
            file.writeLong(nullMetaData);
        } catch (Exception e) {
            System.out.println("Error dumping THREAD section");
        }
    }
}
class SDFFPROCESS {

    /**
     * 328 = nine 8-byte fields (72) plus the 256-byte command line. Env, loaded modules and
     * threads are added in the constructor. Two threads and no modules give 328 + 2 * 232 + 24 +
     * 24 = 840.
     */
    private long  length         = 328; // Total length of this IV

    private byte[]  eyecatcher    = { 'P', 'R', 'O', 'C', 'E', 'S', 'S', ' ' };
    private long  pid;                   // process id
    private long  nThreads;              // number threads
    private long  currThread;            // current thread
    private long  signal         = 0;      // No of signals received - not applicable on windows
    private byte[]  signalName = { '0', '0', '0', '0', '0', '0', '0', '0' };  // not applicable on windows
    private byte[]  commandLine  = new byte[256];
    private long  threadOffset;

    private SDFFENVDATA  env;
    private SDFFLOADED   loaded;
    private SDFFTHREAD   thread[];

    private long  nullMetaData   = -1;

    SDFFPROCESS() {

        super();

        long data[] = new long[4];

        nThreads = getThreadCount();
        if (trace >= 2) {
            System.out.println("SDFFPROCESS - threads = " + nThreads);
        }
        thread = new SDFFTHREAD[(int) nThreads];
        for (int i = 0; i < (int) nThreads; i++) {

            thread[i] = new SDFFTHREAD(i);
            // data[0] is the thread id and data[2] the instruction pointer; data[1] and data[3]
            // are only traced. The thread record is built first, so its length already includes
            // its JSTACK and REGS blocks when it is added below.
            getThreadData(i, data);
            thread[i].tid = data[0];
            thread[i].ip  = data[2];

            if (trace == 3) {
                System.out.println("SDFFPROCESS:thread " + i);
                System.out.println("  tid = " + data[0] + "(0x" + Long.toHexString(data[0]) + ")");
                System.out.println("  esp = " + Long.toHexString(data[1]))               ;
                System.out.println("  eip = " + Long.toHexString(data[2]));
                System.out.println("  ee  = " + Long.toHexString(data[3]));
                System.out.println("  len = " + thread[i].getLength());
            }
            length += thread[i].getLength();
        }

        currThread = getCurrThread();
        if (trace == 3) {
            System.out.println("SDFFPROCESS: curr thread = " + currThread + "(0x" +
                Long.toHexString(currThread) + ")");
        }

        env = new SDFFENVDATA();
        length += env.getLength();

        loaded = new SDFFLOADED();
        length += loaded.getLength();
    }

    /**
     * Get the length of this process
     */
    protected  long getLength() {

        if (trace >= 2) {
            System.out.println("PROCESS: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        return(length);
    }

    /**
     * Write the process + threads details
     */
    protected void dump(RandomAccessFile file) {

        try {
            file.writeLong(length);
            file.write(eyecatcher);
            file.writeLong(pid);
            file.writeLong(nThreads);
            file.writeLong(currThread);
            file.writeLong(signal);
            file.write(signalName);
            file.write(commandLine);
            file.writeLong(threadOffset);
            env.dump(file);
            loaded.dump(file);
            for (int i = 0; i < (int) nThreads; i++) {
                thread[i].dump(file);
            }
            file.writeLong(nullMetaData);

        } catch (Exception e) {
            System.out.println("Error dumping PROCESS section");
        }
    }
}

class SDFFADDRESSSPACE {

    /**
     * 104 = length, eyecatcher, id and nProcesses (32) + index 4 + spare 60 + null metadata 8. The
     * process length is added in the constructor.
     */
    private long   length  = 104; // of this iv {SDFFADDRESSSPACE};
    private byte[]   eyecatcher    = { 'A', 'D', 'D', 'R', 'S', 'P', 'C', ' ' };
    private long   id          = 0;   // Identifier of this address space - zero
    private long   nProcesses  = 1;   // Number of processes represented within this address space
    private int    index       = 0;   // index to current process
    private byte[]   spare = new byte[60];
    // single process

    private SDFFPROCESS  process;

    private long   nullMetaData = -1;

    SDFFADDRESSSPACE() {
        super();
        process = new SDFFPROCESS() ;
        length += process.getLength();

        for (int i = 0; i < spare.length; i++) {
            spare[i] = 0x7F;
        }
    }

    /**
     * Gives the length of the address space + underlying processes
     */
    protected  long getLength() {

        if (trace >= 2) {
        System.out.println("ADDSPC: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        return(length);
    }

    /**
     * Dumps the address space + underlying process / threads to the SDFF file
     */
    protected void dump(RandomAccessFile file) {
        try {
            file.writeLong(length);
            file.write(eyecatcher);
            file.writeLong(id);
            file.writeLong(nProcesses);
            file.writeInt(index);
            file.write(spare);
            process.dump(file);


            file.writeLong(nullMetaData);
        } catch (Exception e) {
            System.out.println("Error dumping ADDRESS SPACE section");
        }
    }
}

class SDFFPRTH {

    private  SDFFSTD     header          = null;
    private long     nAddressSpaces  = 1;  // Number of address spaces described
    private SDFFADDRESSSPACE  addressSpace = null;
    private byte[]  spare           = new byte[32];
    private long  nullMetaData    = -1;
    private transient long length = 0;


    SDFFPRTH() {
        super();

        header = new SDFFSTD(SdffConstants.SEGMENT_Sdffprth, 1);

        addressSpace = new SDFFADDRESSSPACE();

        // getLength adds header.getLength(), which here is still the 32 bytes of the header
        // itself. After this call the header holds the section total, so a later getLength would
        // count it again. With a 1000-byte address space: 32 + 16 + 1000 + 32 = 1080.
        header.setLength(getLength());

        for (int i = 0; i < spare.length; i++) {
            spare[i] = 0x7F;
        }
    }

    /**
     * Return total length of thread / process / addressspace structure
     */
    protected  long getLength() {

        // The 16 is nAddressSpaces plus the null metadata long; 32 is the spare block. All of
        // these are written by dump after the header.
        length = header.getLength() +
            16 + // nAddressSpaces + null metadata
            addressSpace.getLength() +
            32; // spare

        if (trace >= 2) {
        System.out.println("PRTH: length = " + length + "(0x" + Long.toHexString(length) + ")");
        }
        return(length);
    }

    /**
     * Write the SDFFPRTH structure to the SDFF file
     */

    protected void dump(RandomAccessFile file) {
        try {
            header.dump(file);
            file.writeLong(nAddressSpaces);
            addressSpace.dump(file);
            file.write(spare);
            file.writeLong(nullMetaData);

        } catch (Exception e) {
            System.out.println("Error dumping PRTH section");
        }
    }
}

    WinExtract(int tr) {
        super() ;

        try {
            System.loadLibrary("WinExtract");
        } catch (Throwable e) {
            System.out.println("Can't load the native extractor code");
            return;
        }

        // trace is static, so the level set here also controls tracing in the inner record
        // classes.
        trace = tr;

        if (!createSDFFfile()) {
            System.out.println("Can't create dump file !");
            return;
        }

        // The other native getters read what doExtract loaded, so it must succeed before any dump
        // step. A negative return means the minidump could not be read.
        int rc = doExtract(trace);
        if (rc < 0) {
            System.out.println("The minidump file is missing or cirrupt !");
            return;
        }

        // This order fixes the file layout: header and system info, then the process and thread
        // section, then memory and its map.
        dumpSysInfo();
        dumpProcessThread();
        dumpMemory();
    }

    private static void help() {
        System.out.println("blah blah");
    }

    public static void main(String jschar[]) {

        int tr = 0;
        String file = null;

        if (jschar.length > 0) {

            String s = jschar[0].toLowerCase();

            // Help is shown only when it is the sole argument; otherwise -h and -? are ignored.
            if (jschar.length == 1 &&
                (jschar[0].startsWith("-h") || jschar[0].startsWith("-?")) ) {

                help();
                System.exit(1);
            }

            // Arguments are scanned from last to first. When -t appears more than once, the
            // earliest one is applied last and wins.
            for (int i = jschar.length - 1; i >= 0; i--) {

                if (jschar[i].startsWith("-f")) {
                    minidumpName = jschar[i].substring(2);
                }

                if (jschar[i].startsWith("-t")) {

                    // the trace level is the last character of the option
                    s = jschar[i].substring(jschar[i].length() - 1);

                    try {
                        // "-t3" and "-t13" both give 3. A bare "-t" leaves the character t, which
                        // fails to parse and exits.
                        tr = Integer.parseInt(s.trim());
                    } catch (NumberFormatException e) {
                        System.out.println("Can't understand " + s);
                        System.exit(-1);
                    }

                    // Trace levels run from 0 to 3.
                    if (tr < 0 || tr > 3) {
                        System.out.println("Invalid trace level");
                        System.exit(-1);
                    }
                }
            }
        }
        WinExtract we = new WinExtract(tr);
    }
}
