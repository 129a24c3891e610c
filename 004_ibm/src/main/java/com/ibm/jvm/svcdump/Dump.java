/*
 * Opens a dump made of fixed 4160-byte records and files every record under an AddressSpace, so
 * storage can later be read by address. Each record has a 64-byte header carrying a record id, an
 * address-space id and a storage address. The constructor either loads that table from a side file
 * named after the dump plus ".cache" or scans the whole dump to build it, finding the JVM and HPI
 * RAS anchors on the way. main parses switches into static flags, runs one report against the
 * spaces and closes the output Document through flush. Most reports first resolve a default
 * address space and a default Jvm. The DvDump methods at the top expose the same data, the RAS
 * typedefs and a few system values to a caller that creates the dump through the no-argument
 * constructor.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CTypeFile;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvRas;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.findroots.NullHandler;
import com.ibm.jvm.util.ObjectMap;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Row;
import com.ibm.jvm.util.html.Table;
import com.ibm.jvm.zseries.Engine;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class Dump extends DvDump {

    /**
     * Reads records by record number. The constructor opens it, scanFile reads it front to back,
     * and seek followed by readBlock reads one record later on.
     */
    DumpReader dumpReader;
    /**
     * Every address space seen, in order of first appearance in the dump. It starts as an empty
     * array so getAddressSpace can grow it one element at a time during the scan.
     */
    AddressSpace[] spaces = new AddressSpace[0];
    /**
     * Cache for addressSpaces(), filled on its first call and then returned as is. A later change
     * to spaces or defaultAsid is not reflected in it.
     */
    AddressSpace[] validSpaces;
    /**
     * Bytes of record header before the storage data. 4160 minus 64 leaves 4096 data bytes, which
     * are the 1024 words readBlock returns.
     */
    static final int HEADERSIZE = 64;
    static final int BLOCKSIZE = 4160;
    /**
     * The only record ids validBlock accepts. DR1 sets old, which moves the header's address word
     * from word 6 to word 5.
     */
    static final int DR1 = 0xc4d9f140;
    static final int DR2 = 0xc4d9f240;
    /**
     * Set by validBlock for each record read, so it always describes the header currently being
     * decoded.
     */
    boolean old;
    /**
     * Extra console output. main turns it off again after parsing and moves the request into
     * dumpheapchk_verbose.
     */
    public static boolean verbose = false;
    public static boolean debug = false;
    static boolean printArgs = false;
    static boolean analyzeHeap = false;
    static boolean printAllocCache = false;
    static boolean printExceptionObject = false;
    /**
     * A non-zero disassembleLength is what makes main choose disassemble; the address alone
     * selects nothing.
     */
    static int disassembleAddress;
    static int disassembleLength;
    static boolean dumpstorage = false;
    static int dumpstorageAddress;
    static int dumpstorageLength;
    static boolean dumpclasses = false;
    static boolean dumpnative = false;
    static boolean tcbsummary = false;
    static boolean verifysubpools = false;
    static boolean verifyheap = false;
    static boolean printdosed = false;
    static boolean heapstats = false;
    static boolean printroots = false;
    static boolean printversion = false;
    static boolean printtitle = false;
    static boolean printtime = false;
    static boolean dumpverbosegc = false;
    /**
     * For dumpclass and dumpobject, zero means not requested, so main never runs these actions for
     * address 0.
     */
    static int dumpclass = 0;
    static int dumpobject = 0;
    static boolean dumpproperties = false;
    static boolean dumpallproperties = false;
    static boolean dumpapars = false;
    static boolean dumpmdata = false;
    static boolean dumpdll = false;
    static boolean dumpheapchk = false;
    static boolean dumpheapchk_verbose = false;
    static boolean dumpexceptions = false;
    static String dumpdll_name;
    static int mdata = 0;
    static boolean systrace = false;
    static boolean hpitrace = false;
    static boolean search = false;
    static int searchvalue;
    /**
     * Index into the default space's Jvm list. -1 means no choice, which getDefaultJvm accepts
     * only when the space has one Jvm or heapstats is on.
     */
    static int defaultJvm = -1;
    /**
     * Must be set by isSupportedSource before the no-argument constructor runs, since that
     * constructor takes no name of its own.
     */
    static String dvDumpName; // used to preserve name when using dump through dv component

    /**
     * Collects report output. The constructor makes it plain text unless svcdump.output.html is
     * true, and flush closes it.
     */
    Document doc = new Document();
    /**
     * Built lazily by getRas. It stays null while no usable RAS anchor exists, so getRas tries
     * again on every call.
     */
    Ras ras;

    /**
     * Hex asid read from svcdump.default.asid in the constructor. -1 means none; otherwise
     * addressSpaces sorts that space first and getDefaultAddressSpace returns it.
     */
    int defaultAsid = -1;
    /**
     * Memo of getDefaultAddressSpace, set on its first successful call.
     */
    AddressSpace defaultSpace;

    /**
     * Static, so setFromJFormat on any instance forces plain-text output for every instance. Each
     * report checks it again before writing.
     */
    static boolean fromJFormat = false;
    boolean svcdump = true;
    /**
     * Caa of the first non-dodgy TCB printed in the current space. It is reset to 0 for each space
     * and feeds the environment, library and runtime-option tables in printReport.
     */
    int samplecaa = 0;

    //
    // DV interface from here
    //
    public Dump() throws Exception {
        // Opens the dump named by the last isSupportedSource call. Without such a call the name is
        // null and Dump(String) fails when it builds a File from it.
        this(dvDumpName);
    }

    /**
     * Fixed suffix reported to the DvDump caller; nothing is read from the dump.
     */
    public String getSuffix() {
        String retString = "sov";

        return retString;
    }

    /**
     * Stores the name for the no-argument constructor before testing it, so the name is kept even
     * when the answer is false. The file counts as supported when validFile can open it with a
     * DumpReader.
     */
    public static Boolean isSupportedSource(String theDumpSource) {
        DvUtils.writetoTrace(new StringBuffer(" svcdump:isSupportedSource entry with ").append(theDumpSource).toString());

        // need to set this here, a static field so it is accessible within static method
        // dvDumpName in the constructor with no arguments is used to cater for the fact that the caller
        // does not pass us the name of the dump we wish to process
        dvDumpName = theDumpSource;

        Boolean b = new Boolean(validFile(new File(theDumpSource)));
        if (b)
            DvUtils.writetoTrace(" Dump recognised as svc dump");
        else
            DvUtils.writetoTrace(" Dump not recognised as svc dump");

        DvUtils.writetoTrace(" svcdump:isSupportedSource exit ");

        return b;
    }

    /**
     * Same list as addressSpaces(): only spaces whose tcbs() is non-null, with the default asid
     * first.
     */
    public AddressSpace[] getAddressSpaces() {
        return addressSpaces();
    }

    public DvAddressSpace getCurrentAddressSpace() {
        throw new Error("unimplemented method");
    }

    /**
     * getArchitecture, getSystemType and getSubSystemType return fixed values without reading the
     * dump.
     */
    public int getArchitecture() {
        return 5;
    }

    public int getSystemType() {
        return 4;
    }

    public int getSubSystemType() {
        return 11;
    }

    public int getProcessor() {
        throw new Error("unimplemented method");
    }

    public int getProcessorSubType() {
        throw new Error("unimplemented method");
    }

    public int getCurrentProcessor() {
        throw new Error("unimplemented method");
    }

    /**
     * Takes the pointer held at absolute 0x10, then the pointer at +0x294 from there, and returns
     * the unsigned halfword at +0xa of that second block. All reads go through the default address
     * space. A read failure is rethrown as Error, and getDefaultAddressSpace itself throws Error
     * when no Java space exists.
     */
    public int getProcessorCount() {
        try {
            AddressSpace space = getDefaultAddressSpace();
            int flccvt = space.readInt(0x10L);
            int cvtcsd = space.readInt(flccvt + 0x294);
            int csdcpuol = space.readUnsignedShort(cvtcsd + 0xa);

            return csdcpuol;
        } catch (Exception e) {
            throw new Error("oops: " + e);
        }
    }

    /**
     * Uses the same first hop as getProcessorCount, then multiplies the word at +0x358 by 1024 in
     * long arithmetic. A stored value of 4194304 gives 4294967296, which an int product could not
     * hold.
     */
    public long getInstalledMemory() {
        try {
            AddressSpace space = getDefaultAddressSpace();
            int flccvt = space.readInt(0x10L);
            long cvtrlstg = space.readInt(flccvt + 0x358);

            return cvtrlstg * 1024L;
        } catch (Exception e) {
            throw new Error("oops: " + e);
        }
    }

    /**
     * getRas is called for its side effect of filling ras. The result is null when no space has a
     * JVM RAS anchor or its address is zero.
     */
    public byte[] getCTypedefs() {

        getRas();

        if (ras == null)
            return null;

        return ras.getCTypedefs();
    }

    /**
     * Builds Ras from the first address space whose JVM RAS address was set by scanFile. The block
     * must start with the JVMR eyecatcher, holds the typedef pointer at +0x18 and its length at
     * +0x1c, and that length must be below 0x10000. Read exceptions are wrapped in Error, and the
     * eyecatcher check and Assert throw Error directly. A bad block therefore never leaves a
     * partial Ras behind.
     */
    public DvRas getRas() {

        if (ras == null) {

            AddressSpace space = getRasAddressSpace();
            if (space == null || space.jvmRasAddress == 0) {
                if (verbose)
                    System.out.println("Warning: ras address is zero!");
                return null;
            }

            if (verbose)
                System.out.println("getRas");
            try {
                int eye = space.readInt(space.jvmRasAddress);
                if (eye != 0x4a564d52) // JVMR
                    throw new Error("Unexpected jvm ras eyecatcher: " + hex(eye));
                int typedefs = space.readInt(space.jvmRasAddress + 0x18);
                // Prints the first 13 words of the block so the failing contents are visible
                // before the Assert below throws.
                if (typedefs == 0) {
                    System.out.println("Bad jvm_ras_t:");
                    for (int i = 0; i < 13; i++) {
                        System.out.println(hex(space.readInt(space.jvmRasAddress + i * 4)));
                    }
                }
                Assert(typedefs != 0);
                int typedefsLen = space.readInt(space.jvmRasAddress + 0x1c);
                Assert(typedefsLen < 0x10000);

                if (verbose)
                    System.out.println("Creating Ras");
                ras = new Ras(space, typedefs, typedefsLen);
            } catch (Exception e) {
                throw new Error("problem: " + e);
            }
        }

        return ras;
    }

    /**
     * Accepts only the two record ids and records which one was seen in old. scanFile calls it on
     * every record before decoding the header.
     */
    boolean validBlock(int id) {
        if (id == DR2)
            old = false;
        else if (id == DR1)
            old = true;
        else
            return false;
        return true;
    }

    /**
     * Any exception while opening, including a missing file, gives false. The reader is closed as
     * soon as it opens.
     */
    static boolean validFile(File file) {
        try {
            DumpReader dr = new DumpReader(file);
            dr.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Number of whole records in the file. A 10000-byte file gives 2, and the 1680 trailing bytes
     * are ignored.
     */
    static int maxBlocks(File file) {
        return ((int) file.length()) / BLOCKSIZE;
    }

    /**
     * Reads records from the current position until DumpReader throws EOFException, which ends the
     * scan normally. Each record is filed under its asid with its storage address and record
     * number. Any record with an unknown id stops the scan with an Error. The matcher flags for
     * the four-word RAS pattern live outside the record loop, so a pattern may run across two
     * consecutive records.
     */
    void scanFile() throws Exception {
        AddressSpace space = null;

        try {

            byte[] b = new byte[BLOCKSIZE];
            boolean raseye1 = false;
            boolean jvmras = false;
            boolean raseye2 = false;
            boolean raseye3 = false;

            for (int record = 0;; record++) {

                dumpReader.read(b);
                int id = getInt(b, 0);
                if (!validBlock(id))
                    throw new Error("No DR2 found at record " +
                                    record + " instead found " + hex(id));
                /**
                 * Header word 3 holds the asid. The storage address is in word 5 or 6, depending
                 * on the id validBlock just checked.
                 */
                int asid = getInt(b, 3);
                int address = getInt(b, old ? 5 : 6);

                /**
                 * Creates the space on its first record, which is why spaces ends up in dump
                 * order.
                 */
                space = getAddressSpace(asid);

                // add block to address space.

                space.add(address, record);

                // scan the block looking for the ras eyecatcher.
                // this is "JVMR" or "HPIR", then "AS", then two 0xaa55aa55 words.

                if (space.jvmRasAddress == 0 || space.hpiRasAddress == 0) {

                    // This search runs only while the space still lacks one of its two RAS
                    // addresses. It covers every word of the record, the 16 header words included,
                    // with i as a word index.
                    for (int i = 0; i < BLOCKSIZE / 4; i++) {

                        int eye = getInt(b, i);

                        // First state: wait for either first eyecatcher and note which kind it
                        // was, since the final address goes to the JVM or the HPI slot
                        // accordingly.
                        if (!raseye1) {
                            if (eye == 0x4a564d52 || eye == 0x48504952) { // JVMR HPIR
                                raseye1 = true;
                                jvmras = (eye == 0x4a564d52);
                                if (verbose)
                                    System.out.println("found " +
                                                       (jvmras ? "jvm" : "hpi") +
                                                       " ras eyecatcher 1 in block " +
                                                       record + " offset " + i);
                            }

                        } else if (!raseye2) {

                            if (eye == 0x41530000) { // AS
                                raseye2 = true;
                                if (verbose)
                                    System.out.println("found ras eyecatcher 2");
                            } else {
                                // A second word other than AS drops back to the first state. The
                                // word that broke the match is not itself tested as a new first
                                // eyecatcher.
                                raseye1 = false;
                            }

                        } else if (!raseye3) {

                            if (eye == 0xaa55aa55) {
                                raseye3 = true;
                                if (verbose)
                                    System.out.println("found ras eyecatcher 3");
                            } else {
                                raseye2 = raseye1 = false;
                            }

                        } else {

                            if (eye == 0xaa55aa55) {

                                if (verbose)
                                    System.out.println("found ras eyecatcher 4");

                                if (jvmras) {
                                    // i is the word index of the fourth pattern word within the
                                    // whole record, header included. Multiplying by 4, subtracting
                                    // the 64-byte header and backing up 12 more bytes gives the
                                    // first pattern word's offset from the record's storage
                                    // address. With i = 20: 80 - 64 - 12 = 4, so the anchor is
                                    // address + 4.
                                    space.setJvmRasAddress(address + ((i << 2) - HEADERSIZE - 12));
                                } else {
                                    space.setHpiRasAddress(address + ((i << 2) - HEADERSIZE - 12));
                                }

                            }

                            // Resets after the fourth word whether it matched or not, so the next
                            // word starts a new search.
                            raseye3 = raseye2 = raseye1 = false;
                        }

                    }

                }

            }
        } catch (EOFException e) {
            // that's ok!
        }
    }

    /**
     * Opens the dump for a reference graph: each JVM found is handed the graph to fill.
     */
    public Dump(String name, com.ibm.jvm.findroots.Graph graph) throws Exception {
        // Each Jvm gets the graph only after the base constructor has built the space table. The
        // Jvm list comes from jvms(), which walks the TCB stacks.
        this(name);
        Jvm[] jvms = jvms();
        for (int i = 0; i < jvms.length; i++)
            jvms[i].graph = graph;
    }

    /**
     * Runs in a fixed order. It opens the reader, loads or builds the space table, then links each
     * space to this dump and sorts its records. After that it reads the root space's anchor word,
     * takes the default asid and Jvm from properties, and finally parses the RAS typedefs. Every
     * step after the table reads storage through the spaces prepared before it.
     */
    public Dump(String name) throws Exception {

        doc.setPlainText(!SvcdumpProperties.getBooleanProperty("svcdump.output.html", false));

        // Only a warning; the scan still runs over whatever records the file holds.
        if (new File(name).length() % BLOCKSIZE != 0)
            System.out.println("Warning: length of file is not a multiple of " + BLOCKSIZE + ", it may be truncated!");

        dumpReader = new DumpReader(name);

        // A cache file next to the dump holds the address space table from an earlier scan. Any
        // failure to read or cast it, including a missing file, falls through to a fresh scan that
        // rewrites the cache when it can be written. Any cache that reads back is used without
        // rescanning the dump.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(name + ".cache");
            // openCache limits which classes the stream may resolve while reading the table back.
            ObjectInputStream ois = openCache(fis);
            spaces = (AddressSpace[]) ois.readObject();
            ois.close();

        } catch (Exception e) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }

            // scanned becomes true only when scanFile returns. The reader is therefore closed
            // exactly when the scan throws, and that exception then leaves the constructor.
            boolean scanned = false;
            try {
                scanFile();
                scanned = true;
            } finally {
                if (!scanned)
                    dumpReader.close();
            }

            // Written before the sort below, so the cache holds the record lists in scan order and
            // every load from the cache sorts them again.
            File cacheFile = new File(name + ".cache");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(spaces);
                oos.close();
            } catch (IOException ioe) {
                // A cache file whose write failed after it was opened is closed and deleted. No
                // write failure stops the constructor.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                    cacheFile.delete();
                }
            }
        }

        AddressSpace space = null;

        if (debug) {
            doc.println("finished scanning dump");
        }

        // create back references and sort pages
        for (int i = 0; i < spaces.length; i++) {
            // Done for both a cached and a freshly scanned table, before any storage read below.
            spaces[i].dump = this;
            spaces[i].sort();
        }

        for (int i = 0; i < spaces.length; i++) {
            space = spaces[i];
            try {
                // Reads the word at absolute 0x224 of every space and follows it to +0x6c. Only
                // for asid 1 is the result kept, in the static AddressSpace.ascbasxb, with that
                // space stored as AddressSpace.root. Read failures are reported only in debug
                // mode.
                int psaaold = space.readInt(0x224L);
                if (debug)
                    doc.println("asid = " + space + ", psaaold = " + hex(psaaold));
                try {
                    int ascbasxb = space.readInt(psaaold + 0x6c);
                    if (space.id == 1) {
                        if (debug)
                            doc.println("ascb = " + hex(ascbasxb));
                        AddressSpace.ascbasxb = ascbasxb;
                        AddressSpace.root = space;
                    }
                } catch (Exception e) {
                    // The message also reads 0x220. If that read fails, the exception escapes to
                    // the outer catch, which reports it in its own way.
                    if (debug) {
                        doc.println("inner failed for " + space.hexId() +
                                    " psaaold " + hex(psaaold) + " psaanew " + hex(space.readInt(0x220L)));
                    }
                }
            } catch (Exception e) {
                if (debug) {
                    doc.println("outer failed for " + space.hexId() + ": " + e);
                }
            }
        }

        // Read after the table is built. Because defaultJvm is static, each new Dump resets it
        // from the property, replacing any value given to setDefaultJvm before construction.
        defaultAsid = SvcdumpProperties.getIntProperty("svcdump.default.asid", -1, 0x10);
        defaultJvm = SvcdumpProperties.getIntProperty("svcdump.default.jvm", -1);

        try {
            // Typedef problems never fail the constructor, because every Throwable is caught here.
            // The CTypeFile built from the bytes is not kept in this class.
            byte[] types = getCTypedefs();
            if (types != null) {
                new CTypeFile(types, debug);
            }
        } catch (Throwable t) {
            if (debug) {
                System.out.println("Warning, problem getting typedefs!");
                t.printStackTrace(System.out);
            }
        }
    }

    private static ObjectInputStream openCache(FileInputStream fis) throws IOException {
        return new ObjectInputStream(fis) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String cls = desc.getName();
                if (cls.startsWith("[")) {
                    while (cls.startsWith("["))
                        cls = cls.substring(1);
                    if (cls.startsWith("L") && cls.endsWith(";"))
                        cls = cls.substring(1, cls.length() - 1);
                }
                if (cls.length() > 1 && !cls.startsWith("com.ibm.jvm.") && !cls.startsWith("java."))
                    throw new InvalidClassException(desc.getName(), "unexpected class in cache file");
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected class in cache file");
            }
        };
    }

    /**
     * offset is a word index, not a byte offset: it is multiplied by 4, so getInt(b, 3) reads
     * bytes 12 to 15 big-endian. The masks remove the sign extension of the lower three bytes;
     * byte 0xD9 shifted left by 16 is 0xFFD90000, and the mask leaves 0x00D90000. The top byte
     * needs no mask, since its extension bits are shifted out.
     */
    static int getInt(byte[] b, int offset) {
        offset <<= 2;

        int b1 = b[offset] << 24;
        int b2 = (b[offset + 1] << 16) & 0xffffff;
        int b3 = (b[offset + 2] << 8) & 0xffff;
        int b4 = b[offset + 3] & 0xff;

        return b1 | b2 | b3 | b4;
    }

    /**
     * Positions the reader at a record number, as stored through AddressSpace.add during the scan,
     * ready for the next readBlock.
     */
    void seek(int record) throws IOException {
        dumpReader.seek(record);
    }

    /**
     * Returns the existing space or appends a new one. The array grows by one element for each new
     * asid, so lookups stay linear and the order is order of first appearance.
     */
    AddressSpace getAddressSpace(int id) {

        // use a simple linear scan since spaces is not a hashtable
        for (int i = 0; i < spaces.length; i++) {
            AddressSpace space = spaces[i];
            if (space.id == id)
                return space;
        }

        AddressSpace[] newspaces = new AddressSpace[spaces.length + 1];
        System.arraycopy(spaces, 0, newspaces, 0, spaces.length);
        AddressSpace space = new AddressSpace(this, id);
        newspaces[spaces.length] = space;
        spaces = newspaces;

        return space;
    }

    /**
     * Reads the record at the reader's current position and returns its 4096 data bytes as 1024
     * big-endian words. Word i of the result is record word i + 16, which skips the 64-byte
     * header.
     */
    public int[] readBlock() throws IOException {

        int[] block = new int[(BLOCKSIZE - HEADERSIZE) >> 2];
        byte[] b = new byte[BLOCKSIZE];

        dumpReader.read(b);
        for (int i = 0; i < block.length; i++)
            block[i] = getInt(b, i + HEADERSIZE / 4);

        return block;
    }

    /**
     * Left-pads with zeros up to pad digits but never truncates. hex(0xab, 4) gives 00ab, and any
     * negative word gives 8 digits whatever pad is.
     */
    static String hex(int word, int pad) {
        String s = Integer.toHexString(word);
        for (int i = s.length(); i < pad; i++)
            s = "0" + s;
        return s;
    }

    public static String hex(int word) {
        return hex(word, 8);
    }

    /**
     * Only the low byte of word is looked at, so callers can pass a shifted word without masking
     * it first.
     */
    static byte fix(int word) {

        // bytes outside the accepted EBCDIC ranges become a blank (0x40)

        int w = word & 0xff;

        if (
            w < 0x40
            || (w > 0x40 && w < 0x4b)
            || (w > 0x50 && w < 0x5a)
            || (w > 0x61 && w < 0x6a)
            || (w > 0x6f && w < 0x79)
            || (w > 0xa9 && w < 0xbc)
            || (w > 0xf9)) {

            w = 0x40;
        }

        byte b = (byte) w;

        return b;
    }

    /**
     * Turns a word into four characters, most significant byte first. Each byte is passed through
     * fix before the bytes are decoded with getEbcdicString.
     */
    public static String ebcdic(int word) {

        byte b[] = new byte[4];

        b[0] = fix(word >> 24);
        b[1] = fix(word >> 16);
        b[2] = fix(word >> 8);
        b[3] = fix(word >> 0);

        return getEbcdicString(b);
    }

    /**
     * ORing in 0x40 also accepts a byte that differs from an accepted value only in that bit; for
     * example 0x81 is tested as 0xc1. b is a parameter copy, so the caller's value is unchanged.
     */
    public final boolean isEbcdic(short b) {
        b |= 0x40;
        if (
            (b >= 0xc1 && b <= 0xc9)
            || (b >= 0xd1 && b <= 0xd9)
            || (b >= 0xe2 && b <= 0xe9)
            || (b >= 0xf0 && b <= 0xf9)) {

            return true;
        }
        return false;
    }

    /**
     * True only when all four bytes pass the single-byte test; one byte outside the ranges makes
     * the word fail.
     */
    public final boolean isEbcdic(int word) {

        short s1 = (short) (word & 0xff);
        short s2 = (short) ((word >> 8) & 0xff);
        short s3 = (short) ((word >> 16) & 0xff);
        short s4 = (short) ((word >> 24) & 0xff);

        if (isEbcdic(s1) &&
            isEbcdic(s2) &&
            isEbcdic(s3) &&
            isEbcdic(s4)) {

            return true;
        }
        return false;
    }

    /**
     * Keeps the spaces whose tcbs() returns non-null, even an empty array. The default asid goes
     * first, and the rest follow by descending TCB count. So a default space with 3 TCBs comes
     * before one with 10, which comes before one with 2. The sorted array is cached in
     * validSpaces.
     */
    public AddressSpace[] addressSpaces() {

        if (validSpaces != null)
            return validSpaces;

        Vector v = new Vector();

        for (int i = 0; i < spaces.length; i++) {
            AddressSpace space = spaces[i];
            Tcb[] tcbs = space.tcbs();
            if (tcbs != null)
                v.add(space);
        }

        validSpaces = (AddressSpace[]) v.toArray(new AddressSpace[0]);
        Arrays.sort(validSpaces, new Comparator() {
            public int compare(Object o1, Object o2) {
                AddressSpace s1 = (AddressSpace) o1;
                AddressSpace s2 = (AddressSpace) o2;
                if (s1.id == defaultAsid)
                    return -1;
                if (s2.id == defaultAsid)
                    return 1;
                return s2.tcbs().length - s1.tcbs().length;
            }
        });
        return (validSpaces);
    }

    //
    // process MVS system trace
    //
    public void processTrace(AddressSpace space) throws Exception {

        if (debug)
            doc.println("found trace in asid 0x" + space.hexId());
        int ttch = space.addresses.get(0);
        int numProcessors = space.readUnsignedShort(ttch + 0x1c);
        int todtop = space.readInt(ttch + 0x20);

        // Only the top 16 bits of the header word are kept, moved into bits 63 to 48 of tod; each
        // entry later supplies the low 48 bits. With todtop 0xB1234567 the int shift gives
        // 0xFFFFB123, and the long shift leaves 0xB123000000000000 as the sign bits fall off the
        // top.
        long tod = todtop >> 16;
        tod <<= 48;

        long lastTod = tod;

        AddressSpace lastSpace = null;

        for (int proc = 0; proc < numProcessors; proc++) {

            if (debug)
                doc.println("*** processor " + proc + " trace table ***");

            // Per-processor slots are 8 bytes long and start at +56. Each holds a halfword buffer
            // count and a pointer to 40-byte buffer descriptors, which give start pointer, length
            // and flags at +0, +4 and +8.
            int procEntry = ttch + 56 + proc * 8;
            int ttchnumb = space.readUnsignedShort(procEntry);
            int ttchbptr = space.readInt(procEntry + 4);

            int tcb = 0;

            for (int buffer = 0; buffer < ttchnumb; buffer++) {

                int flags = space.readUnsignedShort(ttchbptr + buffer * 40 + 8);
                if (debug)
                    doc.println("*** doing buffer section " + buffer + " flags " + hex(flags));
                int ttchcptr = space.readInt(ttchbptr + (buffer * 40));
                int ttchclen = space.readInt(ttchbptr + (buffer * 40) + 4);

                int len = 0;
                // Every path sets len to at least 4 before the next step, the continue paths
                // included, so the walk over a buffer always moves forward.
                for (int entry = ttchcptr; entry < ttchcptr + ttchclen; entry += len) {

                    int id = space.readUnsignedByte(entry);

                    // Ids below 0x70 are stepped over using the lengths in this table. Id 0 and
                    // any other unlisted id take 4 bytes.
                    if (id < 0x70) {
                        switch (id) {
                        case 0x10:
                            len = 4;
                            break;

                        case 0x21:
                            len = 8;
                            break;

                        case 0x31:
                            len = 8;
                            break;

                        case 0x32:
                            len = 12;
                            break;

                        default:
                            if (id != 0) {
                                if (debug)
                                    doc.println("!!! unknown id " + hex(id));
                            }
                            len = 4;
                            break;

                        }
                        continue;
                    } else if (id >= 0x80) {
                        int branch = space.readInt(entry);
                        len = 4;

                        if (lastSpace != null) {

                            if (debug)
                                doc.println("found branch " + hex(branch) + " in asid " + lastSpace.hexId());

                            lastSpace.addTraceEntry(0, "BR", branch, tcb, ++lastTod);
                        }
                        continue;
                    }

                    int type = space.readUnsignedShort(entry + 10);
                    tcb = space.readInt(entry + 12);
                    int asid = space.readUnsignedShort(entry + 18);
                    int psw = space.readInt(entry + 28);

                    // Ids 0x70 to 0x7f carry an extra word count in the low nibble; id 0x73 gives
                    // 16 + 3 * 4 = 28 bytes.
                    len = 16 + (id & 0xf) * 4;

                    String typeString = "unknown";

                    // psw defaults to the word at +28 and is read from another offset for several
                    // types. WAIT and unlisted types are not handed to any space. For the unlisted
                    // ones, psw holds the type value by the time of the continue.
                    switch (type) {
                    case 0x1:
                        typeString = "SSCH";
                        psw = space.readInt(entry + 24);
                        break;

                    case 0x3:
                        typeString = "EXT";
                        break;

                    case 0x5:
                        typeString = "SVC";
                        psw = space.readInt(entry + 24);
                        break;

                    case 0x7:
                        typeString = "PGM";
                        psw = space.readInt(entry + 40);
                        break;

                    case 0xb:
                        typeString = "I/O";
                        break;

                    case 0xf:
                        typeString = "DSP";
                        break;

                    case 0x19:
                        typeString = "SUSP";
                        psw = space.readInt(entry + 20);
                        break;

                    case 0x7f:
                        typeString = "USR";
                        psw = space.readInt(entry + 24);
                        break;

                    case 0x103:
                        typeString = "EMS";
                        break;

                    case 0x105:
                        typeString = "SVCR";
                        psw = space.readInt(entry + 24);
                        break;

                    case 0x10f:
                        typeString = "SRB";
                        psw = space.readInt(entry + 24);
                        break;

                    case 0x205:
                        typeString = "SSRV";
                        psw = space.readInt(entry + 20);
                        break;

                    case 0x20f:
                        typeString = "SSRB";
                        break;

                    case 0x303:
                        typeString = "CALL";
                        break;

                    case 0x401:
                        typeString = "RSCH";
                        psw = space.readInt(entry + 24);
                        break;

                    case 0x403:
                        typeString = "CLKC";
                        break;

                    case 0xf0f:
                        typeString = "WAIT";
                        psw = space.readInt(entry + 20);
                        continue;

                    default:
                        if (debug) {
                            doc.println("unknown type " + hex(type) +
                                        " id " + hex(id));
                        }
                        typeString = "UNKNOWN";
                        psw = type;
                        continue;
                    }

                    // An odd psw value is only logged, and only in debug mode. The entry is still
                    // recorded below.
                    if (psw != 0 && (psw & 1) == 1) {

                        if (debug) {
                            doc.println("found dodgy " + typeString +
                                        ", tcb = " + hex(tcb) +
                                        " asid = " + hex(asid) +
                                        " psw = " + hex(psw));
                        }
                    }

                    // look for the space if necessary.

                    if (lastSpace == null || lastSpace.id != asid) {

                        int i;
                        for (i = 0; i < spaces.length; i++) {
                            AddressSpace thisSpace = spaces[i];
                            if (thisSpace.id == asid) {
                                lastSpace = thisSpace;
                                break;
                            }
                        }
                        // An asid with no space in the dump drops this entry and clears lastSpace.
                        // Branch entries that follow are then dropped too, until an entry names a
                        // known asid.
                        if (i == spaces.length) {
                            lastSpace = null;
                            if (debug)
                                doc.println("Warning: could not locate asid " + hex(asid));
                            continue;
                        }
                    }

                    // process clock
                    long t = 0;
                    // Bytes +2 to +7 are shifted in big-endian to form the low 48 bits of the
                    // clock, and tod supplies the top 16.
                    for (int i = 0; i < 6; i++) {
                        t <<= 8;
                        int b = space.readUnsignedByte(entry + 2 + i);
                        t |= b;
                    }

                    t |= tod;

                    lastSpace.addTraceEntry(type, typeString, psw, tcb, t);
                    lastTod = t;
                }
            }
        }
    }

    /**
     * One row per function with its entry count and name, in the order given.
     */
    private void printTrace(Function[] functions) {

        Table table = new Table(new String[] {"Count", "Function"});
        for (int j = 0; j < functions.length; j++) {
            Function function = functions[j];
            table.addRow(new String[] {"" + function.entryCount, function.name});
        }
        doc.addElement(table);
    }

    /**
     * The element size is 1 shifted left by bits 3 and 4 of flags; this is multiplied by methods
     * and 8 is added. flags 0x10 gives type 2 and a size of 4, so 5 methods give 5 * 4 + 8 = 28.
     */
    static final int arrayLength(int flags, int methods) {
        int type = flags >> 3;
        int length = 1 << (type & 3);
        length *= methods;
        length += 8;
        return length;
    }

    static int arrayLength = 0;
    static int arrayCount = 0;
    static int objectCount = 0;


    /**
     * Saved-register number for the extra column in stack tables, set by -r<n> or setReg. -1
     * leaves the column out.
     */
    static int reg = -1;

    /**
     * Set by -caa. A non-zero value selects the Engine.disassemble overload that takes it.
     */
    static int caa;
    /**
     * Memo of the Class object used to locate this class's resource for -version.
     */
    static Class dumpClass;

    /**
     * Prints the option table as plain text through its own Document, separate from any dump's
     * doc, and exits with status 1. main calls it for an empty command line and for any
     * unrecognized switch.
     */
    static void usage() {

        Document doc = new Document();
        doc.setPlainText(true);

        doc.println("");
        doc.println("Usage: java com.ibm.jvm.svcdump.Dump [options] <filename>");
        doc.println("");

        Table table = new Table("Option", "Description");

        table.addRow("-debug", "print internal debugging info");
        table.addRow("-verbose", "print extra info");
        table.addRow("-heap", "print a table showing which classes have the most objects allocated");
        table.addRow("-cache", "print alloc cache");
        table.addRow("-exception", "print old exception objects");
        table.addRow("-dis <addr> <n>", "disassemble <n> instructions starting at <addr> (hex)");
        table.addRow("-dump <addr> <n>", "dump <n> words of storage starting at <addr> (hex)");
        table.addRow("-dumpapars", "print the apars installed");
        table.addRow("-dumpclasses", "print info about all classes");
        table.addRow("-dumpclass <addr>", "print info about class at given address");
        table.addRow("-dumpdll <name>", "dump all the global symbols and their values for the given dll");
        table.addRow("-dumpheapchk", "dump HEAPCHK info (if present)");
        table.addRow("-dumpobject <addr>", "print info about object at given address");
        table.addRow("-dumpmdata <addr>", "print info about mdata at given address");
        table.addRow("-dumpprops", "print the system properties");
        table.addRow("-dumpallprops", "print all properties files");
        table.addRow("-dumpnative", "dump all the native methods");
        table.addRow("-dumpverbosegc", "dump the verbosegc");
        table.addRow("-heapstats", "print stats about heap usage");
        table.addRow("-tcbsummary", "print a summary of what the tcbs are doing");
        table.addRow("-systrace", "print the system trace");
        table.addRow("-hpitrace", "print the hpi trace");
        table.addRow("-caa <addr>", "specify the caa to use when disassembling");
        table.addRow("-r<n>", "include saved register <n> in stack trace");
        table.addRow("-args", "print first four function arguments");
        table.addRow("-verifysubpools", "verify subpools");
        table.addRow("-verifyheap", "verify heap");
        table.addRow("-printdosed", "print pinned and dosed objects");
        table.addRow("-printroots", "print GC roots");
        table.addRow("-version", "print the version and exit");
        table.addRow("-fullversion", "print the version of the jvm in the dump and exit");
        table.addRow("-title", "print title of the dump and exit");
        table.addRow("-time", "print time of the dump and exit");

        doc.addElement(table);

        doc.println("");
        doc.println("Visit http://svcdump-help.example for more info");
        doc.println("");

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        doc.close();

        System.exit(1);
    }

    /**
     * Parses every argument first, then runs one action. Switches that take values consume the
     * following arguments, so a missing value ends main with an ArrayIndexOutOfBoundsException. A
     * bad number after -r or -search throws NumberFormatException. The last argument not starting
     * with '-' becomes the file name. -version prints and exits at once, so later arguments are
     * never looked at.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 0)
            usage();

        String filename = null;

        for (int i = 0; i < args.length; i++) {

            String arg = args[i];

            if (arg.startsWith("-")) {

                if (arg.equals("-verbose")) {
                    verbose = true;
                } else if (arg.equals("-debug")) {
                    debug = true;
                    verbose = true;
                } else if (arg.equals("-dumpapars")) {
                    dumpapars = true;
                } else if (arg.equals("-dumpprops")) {
                    dumpproperties = true;
                } else if (arg.equals("-dumpexceptions")) {
                    dumpexceptions = true;
                } else if (arg.equals("-dumpallprops")) {
                    dumpallproperties = true;
                } else if (arg.equals("-dumpmdata")) {
                    dumpmdata = true;
                    mdata = SvcdumpProperties.parseInt(args[i + 1], 0x10);
                    i++;
                } else if (arg.equals("-search")) {
                    search = true;
                    // Parsed as a long so every value up to ffffffff fits, then narrowed to the
                    // same 32-bit pattern; ffffffff searches for -1. A leading 0x or 0X is removed
                    // first.
                    searchvalue = (int) Long.parseLong(args[i+1].replaceFirst("^0[xX]", ""), 0x10);   // any 32-bit word
                    i++;
                } else if (arg.equals("-systrace")) {
                    systrace = true;
                } else if (arg.equals("-hpitrace")) {
                    hpitrace = true;
                } else if (arg.equals("-version")) {

                    // print version info and exit!

                    try {
                        // Finds this class's own .class resource and reports its location and
                        // last-modified time. The exit with status 0 happens whether or not that
                        // lookup succeeded.
                        Class c = dumpClass;
                        if (c == null) {
                            try {
                                c = Class.forName("com.ibm.jvm.svcdump.Dump");
                            } catch (ClassNotFoundException e) {
                                throw new NoClassDefFoundError(e.getMessage());
                            }
                            dumpClass = c;
                        }

                        URL url = c.getResource("Dump.class");
                        URLConnection conn = url.openConnection();
                        Date date = new Date(conn.getLastModified());

                        System.out.println("");
                        System.out.println("You are using");
                        System.out.println("");
                        System.out.println(url);
                        System.out.println("");
                        System.out.println("which was last modified on");
                        System.out.println("");
                        System.out.println(date);
                        System.out.println("");

                    } catch (Exception e) {
                        System.out.println("Unexpected exception: " + e);
                    }

                    System.exit(0);

                } else if (arg.equals("-dumpverbosegc")) {
                    dumpverbosegc = true;

                } else if (arg.equals("-time")) {
                    printtime = true;

                } else if (arg.equals("-title")) {
                    printtitle = true;

                } else if (arg.equals("-fullversion")) {
                    printversion = true;

                } else if (arg.equals("-verifysubpools")) {
                    verifysubpools = true;
                } else if (arg.equals("-verifyheap")) {
                    verifyheap = true;

                } else if (arg.equals("-printdosed")) {
                    printdosed = true;

                } else if (arg.equals("-heapstats")) {
                    heapstats = true;
                } else if (arg.equals("-printroots")) {
                    printroots = true;

                } else if (arg.equals("-dumpclasses")) {
                    dumpclasses = true;

                } else if (arg.equals("-dumpnative")) {
                    dumpnative = true;

                } else if (arg.equals("-tcbsummary")) {
                    tcbsummary = true;

                } else if (arg.equals("-dumpclass")) {
                    dumpclass = SvcdumpProperties.parseInt(args[i + 1], 0x10);
                    i++;
                } else if (arg.equals("-dumpobject")) {
                    dumpobject = SvcdumpProperties.parseInt(args[i + 1], 0x10);
                    i++;
                } else if (arg.equals("-dumpdll")) {
                    dumpdll = true;
                    dumpdll_name = args[i + 1];
                    i++;
                } else if (arg.equals("-dumpheapchk")) {
                    dumpheapchk = true;
                } else if (arg.equals("-heap")) {
                    analyzeHeap = true;

                } else if (arg.equals("-cache")) {
                    printAllocCache = true;

                } else if (arg.equals("-exception")) {
                    printExceptionObject = true;

                } else if (arg.equals("-args")) {
                    printArgs = true;

                } else if (arg.startsWith("-r")) {
                    // Tested after every exact match, so any other switch starting with -r is read
                    // as a register number; -r12 sets reg to 12.
                    reg = Integer.parseInt(arg.substring(2));

                } else if (arg.equals("-dump")) {
                    dumpstorage = true;
                    dumpstorageAddress = SvcdumpProperties.parseInt(args[i + 1], 0x10);
                    dumpstorageLength = SvcdumpProperties.parseInt(args[i + 2]);
                    i += 2;

                } else if (arg.equals("-dis")) {
                    disassembleAddress = SvcdumpProperties.parseInt(args[i + 1], 0x10);
                    disassembleLength = SvcdumpProperties.parseInt(args[i + 2]);
                    i += 2;

                } else if (arg.equals("-caa")) {
                    caa = SvcdumpProperties.parseInt(args[i + 1], 0x10);
                    i++;

                } else {
                    usage();
                }
            } else {

                // non switch argument is taken to be file name

                filename = arg;
            }
        }

        // -verbose or -debug ends up here as verbose heap-check output only. debug stays on, but
        // verbose is false for the rest of the run.
        if (verbose) {
            verbose = false;
            dumpheapchk_verbose = true;
        }

        Dump dump = null;

        // With heapstats as the only argument, every file in the working directory that validFile
        // accepts is processed in turn. StatHandler's totals are static, so each file's statistics
        // also show running sums over the files done so far.
        if (heapstats && args.length == 1) {

            String file = null;
            try {
                File curdir = new File(".");
                String files[] = curdir.list();
                for (int i = 0; i < files.length; i++) {
                    boolean gzipped = false;

                    file = files[i];

                    // search for valid files in current directory

                    if (validFile(new File(file))) {
                        System.out.println("Processing " + file);
                        try {
                            dump = new Dump(file);
                            dump.heapstats();
                            dump.printReport();
                        } catch (Throwable t) {
                            System.out.println("Problem opening dump " + file + ": " + t);
                            t.printStackTrace();
                        } finally {
                            // Closes each dump's reader before the next file. dump is set back to
                            // null, so a later constructor that fails does not close an earlier
                            // reader again.
                            if (dump != null) {
                                dump.dumpReader.close();
                                dump = null;
                            }
                        }
                    }

                    if (gzipped) {
                        System.out.println("Zipping " + file);
                        try {
                            Runtime.getRuntime().exec("sh ./zipper " + file).waitFor();
                        } catch (Exception e) {
                            System.out.println("Unexpected exception zipping " + file + ": " + e);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Problem opening dump " + file + ": " + e);
            }
            return;
        } else {

            try {
                // An Exception while opening prints the reason and ends main without running any
                // action or closing doc.
                dump = new Dump(filename);
            } catch (Exception e) {
                System.out.println("Problem opening dump " + filename + ": " + e);
                return;
            }

            // Only the first selected action in this order runs. With none selected, printReport
            // produces the full report.
            if (dumpstorage) {
                dump.dumpstorage();
            } else if (disassembleLength != 0) {
                dump.disassemble();
            } else if (tcbsummary) {
                dump.tcbsummary();
            } else if (dumpnative) {
                dump.dumpnative();
            } else if (dumpclasses) {
                dump.dumpclasses();
            } else if (verifysubpools) {
                dump.verifysubpools();
            } else if (verifyheap) {
                dump.verifyheap();
            } else if (printdosed) {
                dump.printdosed();
            } else if (heapstats) {
                dump.heapstats();
            } else if (printroots) {
                dump.printroots();
            } else if (printtime) {
                dump.printtime();
            } else if (printtitle) {
                dump.printtitle();
            } else if (printversion) {
                dump.printversion();
            } else if (dumpverbosegc) {
                dump.dumpverbosegc();
            } else if (dumpclass != 0) {
                dump.dumpclass(dumpclass);
            } else if (dumpobject != 0) {
                dump.dumpobject(dumpobject);
            } else if (dumpdll) {
                dump.dumpdll();
            } else if (dumpheapchk) {
                dump.dumpheapchk();
            } else if (dumpapars) {
                dump.dumpapars();
            } else if (dumpproperties) {
                dump.dumpproperties();
            } else if (dumpexceptions) {
                dump.dumpexceptions();
            } else if (dumpallproperties) {
                dump.dumpallproperties();
            } else if (dumpmdata) {
                dump.dumpmdata(mdata);
            } else if (systrace) {
                dump.systrace();
            } else if (hpitrace) {
                dump.hpitrace();
            } else if (search) {
                dump.search();
            } else
                dump.printReport();

            // Closes doc after whichever action ran. Actions that print to System.out have already
            // written their output by then.
            dump.flush();
        }
    }

    /**
     * Forces plain text when driven from JFormat, then closes doc.
     */
    void flush() {
        if (isFromJFormat()) {
            doc.setPlainText(true);
        }
        doc.close();
    }

    /**
     * Memoized. A defaultAsid that names an existing space wins. Otherwise the result is the last
     * space in spaces order whose isJava() is true, with a warning listing all Java spaces when
     * there are several. Having no Java space at all throws Error, which is not caught by the
     * catch (Exception) blocks that call this method.
     */
    public AddressSpace getDefaultAddressSpace() {

        if (defaultSpace != null)
            return defaultSpace;

        if (defaultAsid != -1) {
            for (int i = 0; i < spaces.length; i++) {
                if (spaces[i].id == defaultAsid) {
                    defaultSpace = spaces[i];
                    return spaces[i];
                }
            }
            System.out.println("Warning: could not find default asid " + hex(defaultAsid));
        }

        int count = 0;
        for (int i = 0; i < spaces.length; i++) {
            if (spaces[i].isJava()) {

                count++;
                defaultSpace = spaces[i];
                if (debug)
                    System.out.println("found java asid " + spaces[i]);

            }
        }

        if (count == 0)
            throw new Error("Could not find a Java address space!");

        if (count > 1) {
            System.out.println("Warning: more than one java address space found:");
            for (int i = 0; i < spaces.length; i++) {
                if (spaces[i].isJava())
                    System.out.println("    asid = " + spaces[i]);
            }
            System.out.println("You can use the svcdump.default.asid property to specify");
            System.out.println("which one you want to use (or use the jformat set asid command).");
            System.out.println("Using " + defaultSpace + " as default");
            System.out.println("See http://svcdump-help.example/ for more details");
            System.out.println("");
        }

        return defaultSpace;
    }

    /**
     * The first space in dump order with a JVM RAS address set by scanFile, or null when there is
     * none.
     */
    AddressSpace getRasAddressSpace() {

        for (int i = 0; i < spaces.length; i++) {
            if (spaces[i].jvmRasAddress != 0)
                return spaces[i];
        }
        return null;
    }

    /**
     * Works on the default space's Jvms; a single one is returned directly. With several,
     * defaultJvm must index one of them. Without a choice, heapstats mode takes the first and
     * every other caller lists them on stderr and exits with status 1. An index past the end also
     * exits with status 1.
     */
    public Jvm getDefaultJvm() {
        Jvm[] jvms = getDefaultAddressSpace().jvms();
        if (jvms.length == 1)
            return jvms[0];

        if (defaultJvm == -1) {
            if (heapstats)
                return jvms[0];
            System.err.println("More than one Jvm found in asid " + getDefaultAddressSpace());
            System.err.println("please use the system property -Dsvcdump.default.jvm to choose one from the following list:");
            for (int i = 0; i < jvms.length; i++)
                System.err.println("    " + i + "    " + jvms[i]);
            System.exit(1);
        }

        if (defaultJvm >= jvms.length) {
            System.err.println("The number " + defaultJvm + " is out of range. Needs to be from 0 to " + (jvms.length - 1));
            System.exit(1);
        }

        return jvms[defaultJvm];
    }

    /**
     * Looks at every Java space and keeps the Jvm with the highest totalObjectCtr(). A tie keeps
     * the one found first. The result is null when no Java space yields a Jvm.
     */
    public Jvm getJvmWithMostObjects() {
        Jvm biggest = null;

        for (int i = 0; i < spaces.length; i++) {
            if (spaces[i].isJava()) {
                Jvm[] jvms = spaces[i].jvms();
                for (int j = 0; j < jvms.length; j++) {
                    Jvm jvm = jvms[j];
                    if (biggest == null || jvm.totalObjectCtr() > biggest.totalObjectCtr()) {
                        biggest = jvm;
                    }
                }
            }
        }
        return biggest;
    }

    /**
     * Finds installed APAR ids by searching the default space for the BPXI word, with NLPA in the
     * word after it and UW in the top half of the word 8 bytes before. The 7 bytes from offset - 8
     * are decoded as the id, so UWnnnnn.BPXINLPA with BPXI at offset yields UWnnnnn. The search
     * resumes 4 bytes past each hit until it returns -1, and any exception aborts with an Error.
     */
    public void dumpapars() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        AddressSpace space = getDefaultAddressSpace();

        System.out.println("");
        System.out.println("This is the dump of the APARS in the default asid " + space);
        System.out.println("It is produced by scanning the dump for strings that look");
        System.out.println("like \"UWnnnnn.BPXINLPA\". Obviously this is not ideal so if");
        System.out.println("you know a better way please drop me a line!");
        System.out.println("");

        String[] required = {
            "UW95333",
            "UW95334",
            "UW95335",
            "UW95336"
        };
        // Set when any id found equals one of the four listed. The warning prints only when none
        // of them was seen.
        boolean found = false;

        int offset = 0;
        for (;;) {

            try {
                offset = space.search(offset, 0xc2d7e7c9); // BPXI

                if (offset == -1)
                    break;

                int uw = space.readInt(offset - 8);
                int nlpa = space.readInt(offset + 4);

                if (nlpa == 0xd5d3d7c1 && (uw & 0xffff0000) == 0xe4e60000) { // NLPA, UW
                    byte[] b = new byte[7];
                    for (int i = 0; i < b.length; i++)
                        b[i] = space.readByte(offset - 8 + i);
                    String uws = getEbcdicString(b);

                    for (int i = 0; i < required.length; i++) {
                        if (uws.equals(required[i]))
                            found = true;
                    }

                    System.out.println("    " + uws);

                }

            } catch (Exception e) {
                throw new Error("Unexpected exception: " + e);
            }
            offset += 4;

        }

        System.out.println("");

        if (!found) {
            System.out.println("Warning! APAR OW54362 not found. This can cause pthread_quiesce failures.");
            System.out.println("");
        }
    }


    /**
     * Dump the dll symbols
     */
    public void dumpdll() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        AddressSpace space = getDefaultAddressSpace();

        doc.println("");
        doc.println("This is the dump of the symbols for dll " + dumpdll_name + " in the default asid " + space);
        doc.println("");

        Dll dll = space.getDll(dumpdll_name);
        if (dll == null) {
            doc.println("Dll " + dumpdll_name + " not found");
            return;
        }

        doc.printHeader("Functions:");
        doc.println("");
        Table table = new Table(new String[] {"function", "entry point", "module"});
        for (int i = 0; i < dll.functions().length; i++) {
            DllFunction function = dll.functions()[i];
            table.addRow(new String[] {function.name, hex(function.address), function.module});
        }
        doc.addElement(table);


        doc.println("");
        doc.printHeader("Variables:");
        doc.println("");
        table = new Table(new String[] {"variable", "address", "value"});
        for (int i = 0; i < dll.variables().length; i++) {
            DllVariable variable = dll.variables()[i];
            table.addRow(new String[] {variable.name, hex(variable.address), hex(variable.value)});
        }
        doc.addElement(table);

    }

    /**
     * Dump the heapchk info if present
     */
    public void dumpheapchk() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        try {

            AddressSpace space = getDefaultAddressSpace();

            // edb leads through +248 to ENSM and through +216 to HCOP. A zero HCOP pointer means
            // the dump holds no heap-check data, and the method returns early.
            int edb = space.edb();
            int ensm = space.readInt(edb + 248);
            space.expect(ensm, "ENSM", false);
            int hcop = space.readInt(ensm + 216);
            if (hcop == 0) {
                System.out.println("No heapchk info found - are you sure the HEAPCHK option was specified?");
                return;
            }
            space.expect(hcop, "HCOP", false);

            int hcop_pool_call_level = space.readInt(hcop + 20);

            // svcdump.heapchk.maxdepth caps how many traceback entries are read per element. -1
            // keeps the depth stored in the dump.
            int maxDepth = SvcdumpProperties.getIntProperty("svcdump.heapchk.maxdepth", -1);

            if (maxDepth != -1 && hcop_pool_call_level > maxDepth)
                hcop_pool_call_level = maxDepth;

            Table table = new Table(new String[] {"Stg Addr", "Length", "Entry"});
            int rows = 0;

            HashMap storage = new HashMap();
            HashMap entries = new HashMap();

            int hcop_hcel_ptr = space.readInt(hcop + 32);
            // HCEL blocks chain from +32 of HCOP through +4 of each block. Each block holds
            // highused 16-byte slots from +32, giving the element address at slot +0, its length
            // at +8 and its traceback pointer at +12.
            while (hcop_hcel_ptr != 0) {

                space.expect(hcop_hcel_ptr, "HCEL", false);

                int hcel_highused = space.readInt(hcop_hcel_ptr + 24);

                for (int i = 0; i < hcel_highused; i++) {

                    int hcel_element = space.readInt(hcop_hcel_ptr + 32 + i * 16);

                    // the per-element table is only printed in verbose mode

                    if (hcel_element != 0) {

                        int hcel_element_len = space.readInt(hcop_hcel_ptr + 40 + i * 16);
                        int TBCKptr = space.readInt(hcop_hcel_ptr + 44 + i * 16);

                        // Once more than 2000 rows have been added, the full table goes into doc
                        // and a fresh one is started.
                        if (dumpheapchk_verbose && rows > 2000) {
                            doc.addElement(table);
                            table = new Table();
                            rows = 0;
                        }

                        ArrayList names = new ArrayList();

                        // Each traceback entry has an address at +0, a name length at +16 and the
                        // name at +20; the next entry follows right after the name. A zero address
                        // ends the list early.
                        for (int j = 0; j < hcop_pool_call_level; j++) {

                            int htbe_entrynamelength = space.readInt(TBCKptr + 16);
                            int htbe_entryaddr = space.readInt(TBCKptr);
                            if (htbe_entryaddr == 0)
                                break;

                            String entryName = space.getString(TBCKptr + 20, htbe_entrynamelength);

                            if (dumpheapchk_verbose) {

                                if (j == 0) {
                                    table.addRow(new String[] {hex(hcel_element), hex(hcel_element_len), entryName});
                                } else {
                                    table.addRow(new String[] {"", "", entryName});
                                }
                                rows++;
                            }

                            names.add(entryName);

                            TBCKptr = TBCKptr + 20 + htbe_entrynamelength;
                        }

                        // For example, two elements of 100 and 50 bytes with the same traceback
                        // leave 150 in storage and 2 in entries for that key.
                        Integer count = (Integer) storage.get(names);
                        if (count == null)
                            count = new Integer(hcel_element_len);
                        else
                            count = new Integer(count.intValue() + hcel_element_len);
                        storage.put(names, count);

                        count = (Integer) entries.get(names);
                        if (count == null)
                            count = new Integer(1);
                        else
                            count = new Integer(count.intValue() + 1);
                        entries.put(names, count);
                    }
                }

                hcop_hcel_ptr = space.readInt(hcop_hcel_ptr + 4);
            }

            if (dumpheapchk_verbose) {
                doc.addElement(table);
                doc.println("");
            }

            Set set = storage.keySet();
            ArrayList setList = new ArrayList(set);

            // Orders the keys by descending total bytes.
            Collections.sort(setList, new Comparator() {

                public int compare(Object o1, Object o2) {
                    Integer count1 = (Integer) storage.get(o1);
                    Integer count2 = (Integer) storage.get(o2);
                    return (count2.intValue() - count1.intValue());
                }
            });

            Iterator it = setList.iterator();
            while (it.hasNext()) {
                ArrayList names = (ArrayList) it.next();
                Integer stg = (Integer) storage.get(names);
                Integer count = (Integer) entries.get(names);
                doc.println("Following trace has allocated a total of " + stg + " bytes at " + count + " sites");
                Iterator itt = names.iterator();
                while (itt.hasNext()) {
                    String name = (String) itt.next();
                    doc.println("    " + name);
                }
                doc.println("");
            }

        } catch (Exception e) {
            System.out.println("unexpected exception: " + e);
            e.printStackTrace();
        }
    }


    /**
     * Prints dumpstorageLength words from dumpstorageAddress, one per line in 4-byte steps;
     * address 0x1000 with length 3 covers 0x1000, 0x1004 and 0x1008. A length of 0 prints the
     * string read at that address instead.
     */
    public void dumpstorage() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        doc.println("Storage dump starting at 0x" + hex(dumpstorageAddress));

        AddressSpace space = getDefaultAddressSpace();

        if (dumpstorageLength != 0) {

            for (int i = 0; i < dumpstorageLength; i++) {
                int a = dumpstorageAddress + (i << 2);
                doc.println("0x" + hex(a) + ": 0x" + hex(space.readInt(a)));
            }
        } else {

            doc.println(space.readString(dumpstorageAddress));
        }
    }

    /**
     * Disassembles from the default address space; a -caa value is handed on as register 12.
     */
    public void disassemble() throws Exception {
        // Uses the default address space. Address and count come from -dis or the static setters.
        Engine engine = new Engine(getDefaultAddressSpace());
        if (caa != 0)
            engine.disassemble(doc, disassembleAddress, disassembleLength, caa);
        else
            engine.disassemble(doc, disassembleAddress, disassembleLength);
    }

    public void dumpclasses() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        AddressSpace space = getDefaultAddressSpace();

        doc.println("Dump of all classes in asid " + space.hexId());

        // A failure in one Jvm is printed, and the loop goes on to the next.
        for (int i = 0; i < space.jvms().length; i++) {

            Jvm jvm = space.jvms()[i];

            doc.println("Dump of all classes in jvm " + jvm);

            try {
                jvm.dumpClasses(doc, new NullHandler());
            } catch (Exception e) {
                System.out.println("bad heap in asid " + jvm.space.hexId());
                e.printStackTrace();
            }
        }
    }


    /**
     * Like the other single-Jvm reports below, it forces plain text under JFormat and calls
     * getDefaultJvm, which may exit. It then makes one Jvm call whose Exceptions are printed, not
     * thrown.
     */
    public void verifysubpools() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Verifying subpools in asid " + jvm.space.hexId());

        try {
            jvm.verifysubpools();
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }


    public void verifyheap() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Verifying heap in asid " + jvm.space.hexId() + " jvmp " + jvm);

        try {
            jvm.verifyheap();
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }


    public void printdosed() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Print dosed/pinned in asid " + jvm.space.hexId() + " jvmp " + jvm);

        try {
            jvm.printdosed();
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }


    /**
     * Installs a StatHandler as the Jvm's handler so that analyze131Heap feeds its counters,
     * prints those counters, then adds them into StatHandler's static totals. The totals outlive
     * this Dump, which is how the directory mode in main reports sums across files. The handler is
     * cleared only when no exception occurs.
     */
    public void heapstats() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Print heap stats in asid " + jvm.space.hexId() + " jvmp " + jvm);

        try {
            StatHandler shandler = new StatHandler(jvm.space);
            jvm.handler = shandler;
            jvm.analyze131Heap();
            System.out.println("objects = " + shandler.objects);
            System.out.println("classes = " + shandler.classes);
            System.out.println("objectarrays = " + shandler.objectarrays);
            System.out.println("primarrays = " + shandler.primarrays);
            System.out.println("strings = " + shandler.strings);
            System.out.println("smallid = " + shandler.smallid);
            System.out.println("mediumid = " + shandler.mediumid);
            System.out.println("largeid = " + shandler.largeid);
            System.out.println("smallrefs = " + shandler.smallrefs);
            System.out.println("mediumrefs = " + shandler.mediumrefs);
            System.out.println("largerefs = " + shandler.largerefs);
            System.out.println("smallsize = " + shandler.smallsize);
            System.out.println("mediumsize = " + shandler.mediumsize);
            System.out.println("largesize = " + shandler.largesize);
            for (int i = 0; i < shandler.refcounts.length; i++)
                System.out.println("refs[" + i + "] = " + shandler.refcounts[i]);
            System.out.println("cachehits = " + shandler.cachehits);
            System.out.println("cachemisses = " + shandler.cachemisses);
            System.out.println("fithits = " + shandler.fithits);
            System.out.println("fitmisses = " + shandler.fitmisses);
            System.out.println("oldsize = " + shandler.oldsize);
            System.out.println("newsize = " + shandler.newsize);
            System.out.println("hashed = " + shandler.hashed);

            StatHandler.totalobjects += shandler.objects;
            StatHandler.totalclasses += shandler.classes;
            StatHandler.totalobjectarrays += shandler.objectarrays;
            StatHandler.totalprimarrays += shandler.primarrays;
            StatHandler.totalstrings += shandler.strings;
            StatHandler.totalsmallid += shandler.smallid;
            StatHandler.totalmediumid += shandler.mediumid;
            StatHandler.totallargeid += shandler.largeid;
            StatHandler.totalsmallrefs += shandler.smallrefs;
            StatHandler.totalmediumrefs += shandler.mediumrefs;
            StatHandler.totallargerefs += shandler.largerefs;
            StatHandler.totalsmallsize += shandler.smallsize;
            StatHandler.totalmediumsize += shandler.mediumsize;
            StatHandler.totallargesize += shandler.largesize;
            for (int i = 0; i < shandler.refcounts.length; i++)
                StatHandler.totalrefcounts[i] += shandler.refcounts[i];
            StatHandler.totalcachehits += shandler.cachehits;
            StatHandler.totalcachemisses += shandler.cachemisses;
            StatHandler.totalfithits += shandler.fithits;
            StatHandler.totalfitmisses += shandler.fitmisses;
            StatHandler.totaloldsize += shandler.oldsize;
            StatHandler.totalnewsize += shandler.newsize;
            StatHandler.totalhashed += shandler.hashed;

            System.out.println("");
            System.out.println("total objects = " + StatHandler.totalobjects);
            System.out.println("total classes = " + StatHandler.totalclasses);
            System.out.println("total objectarrays = " + StatHandler.totalobjectarrays);
            System.out.println("total primarrays = " + StatHandler.totalprimarrays);
            System.out.println("total strings = " + StatHandler.totalstrings);
            System.out.println("total smallid = " + StatHandler.totalsmallid);
            System.out.println("total mediumid = " + StatHandler.totalmediumid);
            System.out.println("total largeid = " + StatHandler.totallargeid);
            System.out.println("total smallrefs = " + StatHandler.totalsmallrefs);
            System.out.println("total mediumrefs = " + StatHandler.totalmediumrefs);
            System.out.println("total largerefs = " + StatHandler.totallargerefs);
            System.out.println("total smallsize = " + StatHandler.totalsmallsize);
            System.out.println("total mediumsize = " + StatHandler.totalmediumsize);
            System.out.println("total largesize = " + StatHandler.totallargesize);
            for (int i = 0; i < StatHandler.totalrefcounts.length; i++)
                System.out.println("total refs[" + i + "] = " + StatHandler.totalrefcounts[i]);
            System.out.println("total cachehits = " + StatHandler.totalcachehits);
            System.out.println("total cachemisses = " + StatHandler.totalcachemisses);
            System.out.println("total fithits = " + StatHandler.totalfithits);
            System.out.println("total fitmisses = " + StatHandler.totalfitmisses);
            System.out.println("total oldsize = " + StatHandler.totaloldsize);
            System.out.println("total newsize = " + StatHandler.totalnewsize);
            System.out.println("total hashed = " + StatHandler.totalhashed);

            jvm.handler = null;
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }


    public void printroots() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Print GC roots in asid " + jvm.space.hexId() + " jvmp " + jvm);

        try {
            jvm.printroots();
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }

    /**
     * The title comes from DumpReader. printReport calls this right after printing its own label
     * on the same line.
     */
    public void printtitle() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        doc.println(dumpReader.title);
    }

    /**
     * The time value also comes from DumpReader, printed as stored there.
     */
    public void printtime() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        doc.println(dumpReader.time);
    }

    public void printversion() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        try {
            jvm.printversion();
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }

    public void dumpverbosegc() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        try {
            jvm.dumpverbosegc(doc);
        } catch (Exception e) {
            System.out.println("Unexpected error");
            e.printStackTrace();
        }
    }


    public void dumpnative() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Dump of all native methods in asid " + jvm.space.hexId());

        try {
            jvm.dumpNative(doc, new NullHandler());
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }

    /**
     * Groups the known-type TCBs of each space, comparing each TCB's stack with the first member
     * of every existing group. It then prints each group's TCBs eight to a line, followed by the
     * function names of the first member's DSA chain. With 10 matching TCBs, the list breaks after
     * the eighth.
     */
    public void tcbsummary() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        for (int i = 0; i < spaces.length; i++) {

            // group stacks
            ArrayList groups = new ArrayList();

            AddressSpace space = spaces[i];
            Tcb[] tcbs = space.tcbs();

            if (tcbs == null || tcbs.length == 0)
                continue;

            doc.println("found " + tcbs.length + " TCBs in asid 0x" + space.hexId());
            doc.println("");

            for (int j = 0; j < tcbs.length; j++) {

                Tcb tcb = tcbs[j];
                if (!tcb.isKnownType())
                    continue;

                boolean found = false;

                for (Iterator it = groups.iterator(); it.hasNext();) {

                    ArrayList group = (ArrayList) it.next();
                    Tcb gtcb = (Tcb) group.get(0);
                    if (tcb.stackEquals(gtcb)) {
                        group.add(tcb);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    ArrayList group = new ArrayList();
                    group.add(tcb);
                    groups.add(group);
                }
            }

            for (Iterator it = groups.iterator(); it.hasNext();) {

                ArrayList group = (ArrayList) it.next();
                Tcb gtcb = (Tcb) group.get(0);
                doc.println("The following tcbs had this traceback:");
                int count = 0;
                for (Iterator tcbit = group.iterator(); tcbit.hasNext();) {
                    Tcb tcb = (Tcb) tcbit.next();
                    doc.print(tcb + "   ");
                    count++;
                    if (tcbit.hasNext() && count > 7) {
                        doc.println("");
                        count = 0;
                    }
                }
                doc.println("");
                doc.println("");

                for (LEDataSaveArea dsa = gtcb.topDsa; dsa != null; dsa = dsa.previous()) {
                    doc.println("    " + dsa.function());
                }

                doc.println("");
            }
        }
    }


    /**
     * cb is a class address. If the Jvm does not know it, a message is printed instead of the
     * class.
     */
    public void dumpclass(int cb) throws Exception {
        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        try {
            HeapClass classclass = jvm.getClass(cb);
            if (classclass == null) {
                System.out.println("Could not find class: 0x" + hex(cb));
                return;
            }

            jvm.dumpClass(doc, classclass, false);
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }


    public void dumpobject(int obj) throws Exception {
        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        try {
            jvm.dumpObject(doc, obj);
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }




    public void dumpproperties() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Dump of system properties in asid " + jvm.space.hexId());

        try {
            jvm.dumpProperties(doc, new NullHandler());
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }


    /**
     * Lists every heap object of the default Jvm whose class is Throwable or a subclass, showing
     * address, class and detailMessage. It then prints that object's backtrace, one line per
     * element.
     */
    public void dumpexceptions() throws Exception {
        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        ObjectMap mbHash = new ObjectMap();

        Jvm jvm = getDefaultJvm();
        Heap heap = jvm.getHeap();

        HeapClass cl = heap.getClass("java/lang/Throwable");

        HeapField backtraceField = cl.getField("backtrace");
        HeapField detailMessageField = cl.getField("detailMessage");

        Enumeration e = heap.getObjects();
        while (e.hasMoreElements()) {

            HeapObject obj = (HeapObject) e.nextElement();

            if (obj.getHeapClass().equalsOrSubclassOf(cl)) {

                HeapObject detailMessage = (HeapObject) obj.getField(detailMessageField);

                doc.println("0x" +
                            hex(obj.getAddress()) +
                            " " +
                            obj.getHeapClass().toString() +
                            ": " +
                            (detailMessage == null ? "" : detailMessage.toString()));

                HeapObject backtrace = (HeapObject) obj.getField(backtraceField);
                if (backtrace == null)
                    continue;

                // Child 0 is an object whose pc words start 8 bytes past its address. Child i >= 1
                // is either a String, printed as is, or stands for the method whose pc is word i -
                // 1 of that list.
                HeapObject[] elements = backtrace.getChildren();

                HeapObject pclistObject = elements[0];

                int pclist = pclistObject.getAddress() + 8;

                for (int i = 1; i < elements.length; i++) {
                    HeapObject element = elements[i];
                    if (element.isString()) {
                        doc.println("    " +
                                    element);
                    } else {
                        int pc = jvm.space().readInt(pclist + (i - 1) * 4);

                        // Lookups are cached by pc, so each pc is resolved once. A failed lookup
                        // is not cached and prints (tbc).
                        HeapMethod mb = (HeapMethod) mbHash.get(pc);
                        if (mb == null) {
                            mb = HeapMethod.clProgramCounter2Method(jvm, pc);
                            if (mb != null)
                                mbHash.put(pc, mb);
                        }

                        if (mb == null)
                            doc.println("    (tbc)");
                        else
                            doc.println("    " +
                                        mb.fullname());
                    }
                }
            }
        }
    }

    public void dumpallproperties() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        System.out.println("Dump of all properties in asid " + jvm.space.hexId());

        try {
            jvm.dumpAllProperties(doc, new NullHandler());
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }

    /**
     * Scans every page of the default space for the trace table header, then prints this asid's
     * records from the circular table, starting at the first one found after the write position. A
     * header matches when a word equals ***J, the string there is the full table name, and
     * S390JAVA follows 24 bytes later. The fields used are next-record offset (+32), size (+44),
     * end (+48) and start (+52).
     */
    public void hpitrace() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();
        try {

            AddressSpace space = getDefaultAddressSpace();
            for (Enumeration e = space.getPages(); e.hasMoreElements();) {
                Page page = (Page) e.nextElement();
                int[] block = page.getIntArray();
                for (int i = 0; i < block.length; i++) {
                    if (block[i] == 0x2a2a2a4a) { // "***J"
                        int address = page.getAddress() + (i << 2);
                        String s = space.readString(address);
                        if (s.equals("***JAVA_TRACE_TABLE****")) {
                            s = space.readString(address + 24);
                            if (s.equals("S390JAVA")) {

                                int next_record_offset = space.readInt(address + 32);
                                int table_size = space.readInt(address + 44);
                                int table_end = space.readInt(address + 48);
                                int table_start = space.readInt(address + 52);

                                // next is table_start plus the saved offset. The search for a
                                // first record starts there and moves forward around the ring.
                                int next = table_start + next_record_offset;
                                int start = next;

                                int asid = space.getId();
                                System.out.println("found hpi trace, offset = " + hex(next_record_offset) +
                                                   " table start = " + hex(table_start) +
                                                   " table end = " + hex(table_end) +
                                                   " table size = " + hex(table_size) +
                                                   " asid = " + hex(asid));

                                boolean found = false;

                                // find first record for this asid

                                for (;;) {
                                    // Moves 4 bytes at a time, looking for a word at +20 equal to
                                    // this asid together with a record length at +0 from 32 to 99.
                                    // It wraps from table_end to table_start and gives up on
                                    // reaching next again. An unreadable word before next ends the
                                    // search; at or after next it restarts from table_start, where
                                    // the -4 cancels the += 4.
                                    try {
                                        if (space.readInt(start + 20) == asid) {
                                            int reclen = space.readInt(start);
                                            if (reclen >= 32 && reclen < 100) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    } catch (Exception ee) {
                                        if (start < next)
                                            break;
                                        start = table_start - 4;
                                    }
                                    start += 4;
                                    if (start == next)
                                        break;
                                    if (start >= table_end)
                                        start = table_start;
                                }

                                if (!found) {
                                    System.out.println("could not find a valid record!");
                                    return;
                                }

                                // ok, we have the start!

                                boolean first = true;
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                                int done = 0;

                                // Reads from start toward next, allowing one wrap when start lies
                                // after next. done caps the bytes read at table_size, so the walk
                                // cannot go round twice. A length of zero or less stops it.
                                for (int record = start; done < table_size && ((start < next) ? (record < next) : (record < next || record >= start));) {

                                    int reclen = space.readInt(record);
                                    if (reclen <= 0)
                                        break;

                                    // A record reaching table_end is skipped, and record moves
                                    // back by table_size to continue at the wrapped position.
                                    // Record 0x1F80 with reclen 0x100 and size 0x2000 moves to
                                    // 0x80.
                                    if (record + reclen >= table_end) {
                                        record += reclen - table_size;
                                        done += reclen;
                                        System.out.println("skipping last record");
                                        continue;
                                    }

                                    int fmtaddr = space.readInt(record + 0x4);
                                    long c1 = space.readInt(record + 0x8);
                                    long c2 = space.readInt(record + 0xc);
                                    // The two words form a 64-bit clock: high 0x12345678 and low
                                    // 0x9ABCDEF0 give 0x123456789ABCDEF0. The mask stops the
                                    // sign-extended low word from overwriting the high half.
                                    Date date = AddressSpace.mvsClockToDate((c1 << 32) | (c2 & 0xffffffffL));

                                    if (first) {
                                        System.out.println("Trace begins at " + date);
                                        first = false;
                                    }

                                    String time = sdf.format(date);
                                    String fmt = (fmtaddr == 0) ? "No format string" : space.readString(fmtaddr);

                                    int tcb = space.readInt(record + 0x10);
                                    // The parameter count is at +0x18, and the parameters follow
                                    // as words from +0x20.
                                    int parms = space.readInt(record + 0x18);

                                    System.out.print(time + " tcb " + hex(tcb) + " " + fmt + " ");
                                    for (int j = 0; j < parms; j++) {
                                        int parm = space.readInt(record + 0x20 + (j << 2));
                                        System.out.print(hex(parm) + " ");
                                    }

                                    System.out.println("");

                                    record += reclen;
                                    done += reclen;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }



    public void dumpmdata(int mdata) throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        Jvm jvm = getDefaultJvm();

        try {
            jvm.dumpMdata(doc, mdata);
        } catch (Exception e) {
            System.out.println("bad heap in asid " + jvm.space.hexId());
            e.printStackTrace();
        }
    }

    /**
     * First hands the entries of every trace space to their own spaces, then prints the full trace
     * of every space, not only the trace spaces. A failure in one space is reported only in debug
     * mode and does not stop the others.
     */
    public void systrace() throws Exception {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        // process mvs traces

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];

            if (!space.isTrace())
                continue;

            try {
                processTrace(space);
            } catch (Exception e) {
                if (debug)
                    doc.println("problem processing trace!");
            }
            if (debug)
                doc.println("finished processing trace");
        }

        // print them out again

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];

            try {
                if (i > 0)
                    doc.println("");

                space.printFullTrace(doc);
            } catch (Exception e) {
                if (debug)
                    doc.println("problem processing trace!");
            }
        }
    }

    /**
     * Reports every hit of searchvalue in every space, resuming 4 bytes past each hit until search
     * returns -1.
     */
    public void search() throws Exception {
        System.out.println("searching for " + hex(searchvalue) + "...");

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];
            int offset = 0;

            for (;;) {
                offset = space.search(offset, searchvalue);
                if (offset == -1)
                    break;
                System.out.println("found at " + hex(offset) + " in asid " + space);
                offset += 4;
            }
        }
    }

    /**
     * Builds the full report in a set order: title and time, system trace distribution and the
     * first Java space's Jvm version. Then, for each space, it prints the TCB stacks, trace
     * tables, tid-chain check, the sample caa tables and the optional heap analysis. The tid check
     * uses each Jvm's rootTid, which printTCBStack set while printing that space's stacks just
     * before.
     */
    public void printReport() {

        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        if (debug)
            doc.println("finished scan of dump");

        try {
            doc.print("Dump title: ");
            printtitle();
            doc.print("Time of dump: ");
            printtime();
        } catch (Exception e) {
            doc.println("Error processing dump title/time: " + e);
        }

        // process mvs traces

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];

            if (!space.isTrace())
                continue;

            try {
                processTrace(space);
            } catch (Exception e) {
                if (debug)
                    doc.println("problem processing trace!");
            }
            if (debug)
                doc.println("finished processing trace");
        }

        // Only the first Java space that has a Jvm is asked for its version, and any error there
        // is ignored.
        for (int i = 0; i < spaces.length; i++) {
            AddressSpace space = spaces[i];
            if (space.isJava()) {
                Jvm[] jvms = space.jvms();
                if (jvms != null && jvms.length > 0) {
                    System.out.print("Jvm fullversion: ");
                    try {
                         jvms[0].printversion();
                    } catch (Exception e) {
                    }
                    System.out.println("");
                    break;
                }
            }
        }

        if (debug)
            doc.println("finished creating Dump instance");

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];

            if (verbose)
                doc.println("processing asid " + space.hexId());

            Tcb[] tcbs = space.tcbs();

            if (tcbs == null || tcbs.length == 0)
                continue;

            doc.println("found " + tcbs.length + " TCBs in asid 0x" + space.hexId());
            doc.println("");

            // Reset for each space, so the tables below use a caa taken from this space's own
            // TCBs.
            samplecaa = 0;
            boolean lastUnknown = false;

            for (int j = 0; j < tcbs.length; j++) {

                Tcb tcb = tcbs[j];

                if (tcb.isKnownType()) {

                    printTCBStack(tcb, lastUnknown, space);
                    lastUnknown = false;

                    Function[] functions = tcb.traceFunctions();
                    if (functions != null) {
                        doc.println("found trace table:");
                        doc.println("");
                        printTrace(functions);
                        doc.println("");
                    }
                } else {
                    doc.println("TCB of unknown type " + tcb.hexId() + " caa " + hex(tcb.caa()));
                    lastUnknown = true;
                }
            }

            doc.println("");

            for (int j = 0; space.jvms() != null && j < space.jvms().length; j++)
                space.jvms()[j].checkTidChain(doc);

            // Walks the Jvm's tid chain from rootTid, using the first word of each tid as the
            // link. It warns about a TCB whose tid is not on the chain, and about one that Java
            // knows while its TCB type is unknown. A read error ends the walk without a message.
            for (int j = 0; j < tcbs.length; j++) {
                Tcb tcb = tcbs[j];

                if (tcb.tid() == 0)
                    continue;

                boolean found = false;
                Jvm jvm = tcb.jvm;
                if (jvm != null) {
                    try {
                        for (int tid = jvm.rootTid; tid != 0; tid = space.readInt(tid)) {
                            if (tcb.tid() == tid) {
                                if (verbose) {
                                    doc.println("found " + hex(tid) + " in tid chain");
                                }
                                found = true;

                                if (!tcb.isKnownType()) {
                                    doc.println("*** Warning! tcb " + tcb.hexId() + " with tid " +
                                                hex(tcb.tid()) + " is unknown TCB type but known by Java");
                                    tcb.printJavaStack(doc);
                                }

                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (!found) {
                        doc.println("*** Warning! tid " + hex(tcb.tid()) +
                                    " not found in tid chain, jvm " + jvm);
                    }
                }
            }

            Function[] functions = space.traceFunctions();
            if (functions != null && functions.length != 0) {
                doc.println("trace table for asid " + space.hexId() + ":");
                doc.println("");
                printTrace(functions);
                doc.println("");
            }

            if (samplecaa != 0) {

                try {

                    // From the sample caa, +0x2f0 leads to a block whose +0x58 points to a
                    // zero-terminated array of string pointers.
                    int ceeedb = space.readInt(samplecaa + 0x2f0);

                    int envar = space.readInt(ceeedb + 0x58);

                    doc.printHeader("environment variables:");
                    doc.println("");
                    Table table = new Table(new String[] {"key", "value"});
                    int env = 0;
                    // Each string is read byte by byte up to a zero and decoded, then split at the
                    // first '='. PATH=/a=b gives key PATH and value /a=b, and a string without '='
                    // is left out.
                    while ((env = space.readInt(envar)) != 0) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int c;
                        while ((c = space.readUnsignedByte(env++)) != 0) {
                            bytes.write(c);
                        }
                        String name = getEbcdicString(bytes.toByteArray());
                        int eq = name.indexOf('=');
                        if (eq >= 0) {
                            String key = name.substring(0, eq);
                            String value = name.substring(eq + 1);
                            table.addRow(new String[] {key, value});
                        }
                        envar += 4;
                    }

                    doc.addElement(table);
                    doc.println("");
                    doc.printHeader("loaded dlls:");
                    doc.println("");
                    table = new Table(new String[] {"name", "wsa"});

                    // Loaded libraries chain through their first word, starting from +0x448. Each
                    // gives the name length as a halfword at +0x3c, the name pointer at +0x40 and
                    // the wsa at +0x14.
                    int dlcb = space.readInt(ceeedb + 0x448);
                    while (dlcb != 0) {
                        int len = space.readUnsignedShort(dlcb + 0x3c);
                        int ptr = space.readInt(dlcb + 0x40);
                        int wsa = space.readInt(dlcb + 0x14);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int k;
                        for (k = 0; k < len; k++) {
                            int c = space.readUnsignedByte(ptr++);
                            bytes.write(c);
                        }
                        String name = getEbcdicString(bytes.toByteArray());
                        table.addRow(new String[] {name, hex(wsa)});
                        dlcb = space.readInt(dlcb);
                    }

                    doc.addElement(table);
                    doc.println("");
                    doc.printHeader("le runtime options:");
                    doc.println("");

                    table = new Table(new String[] {"option", "suboption", "value"});

                    // The option block comes from +0x10 and must carry the CEEO eyecatcher. Any
                    // failure from here on skips the rest of the tables for this space with one
                    // message, and tables already added stay in doc.
                    int ceeocb = space.readInt(ceeedb + 0x10);
                    int eye = space.readInt(ceeocb);
                    if (eye != 0xc3c5c5d6) // CEEO
                        throw new Exception("bad ceeocb eyecatcher at " + hex(ceeocb) + ": " + hex(eye));

                    // STORAGE

                    int storage = ceeocb + space.readInt(ceeocb + 0xf0);
                    // The storage sub-block is at ceeocb plus the offset read from +0xf0. Bits
                    // 0x80, 0x40 and 0x20 of its flag byte say whether the byte values at +5, +6
                    // and +7 are set; otherwise NONE is printed.
                    int flags = space.readUnsignedByte(storage + 4);

                    if ((flags & 0x80) != 0) {
                        int heap_alloc_value = space.readUnsignedByte(storage + 5);
                        table.addRow("STORAGE", "heap_alloc_value", hex(heap_alloc_value, 2));
                    } else {
                        table.addRow("STORAGE", "heap_alloc_value", "NONE");
                    }

                    if ((flags & 0x40) != 0) {
                        int heap_free_value = space.readUnsignedByte(storage + 6);
                        table.addRow("STORAGE", "heap_free_value", hex(heap_free_value, 2));
                    } else {
                        table.addRow("STORAGE", "heap_free_value", "NONE");
                    }

                    if ((flags & 0x20) != 0) {
                        int dsa_alloc_value = space.readUnsignedByte(storage + 7);
                        table.addRow("STORAGE", "dsa_alloc_value", hex(dsa_alloc_value, 2));
                    } else {
                        table.addRow("STORAGE", "dsa_alloc_value", "NONE");
                    }

                    // STACK

                    int stack = ceeocb + space.readInt(ceeocb + 0xe8);

                    // The stack sub-block is at ceeocb plus the offset at +0xe8, with sizes at +4
                    // and +8, a flag byte at +12, and two more sizes at +16 and +20.
                    int init_size = space.readInt(stack + 4);
                    table.addRow("STACK", "init_size", "" + init_size);

                    int incr_size = space.readInt(stack + 8);
                    table.addRow("STACK", "incr_size", "" + incr_size);

                    flags = space.readUnsignedByte(stack + 12);

                    table.addRow("STACK", "location", (flags & 0x80) == 0 ? "ANYWHERE" : "BELOW");
                    table.addRow("STACK", "disposition", (flags & 0x40) == 0 ? "KEEP" : "FREE");

                    int dsinit_size = space.readInt(stack + 16);
                    table.addRow("STACK", "dsinit_size", "" + dsinit_size);

                    int dsincr_size = space.readInt(stack + 20);
                    table.addRow("STACK", "dsincr_size", "" + dsincr_size);

                    doc.addElement(table);

                    // Both size warnings use the same threshold of 10000.
                    if (dsinit_size < 10000)
                        doc.println("Warning! dsinit_size is very small! May get performance problems");

                    if (dsincr_size < 10000)
                        doc.println("Warning! dsincr_size is very small! May get performance problems");

                } catch (Exception e) {
                    doc.println("problem processing sample caa: " + e);
                }
            } else {
                doc.println("no sample caa!");
            }

            Jvm[] jvms = space.jvms();
            if (jvms != null) {
                for (int j = 0; j < jvms.length; j++) {

                    Jvm jvm = jvms[j];

                    // Runs only with -heap or setAnalyzeHeap, once for each Jvm in the space. A
                    // failure is reported per space and the next Jvm is still tried.
                    if (analyzeHeap) {
                        try {
                            jvm.analyzeHeap(doc, new NullHandler());
                        } catch (Exception e) {
                            doc.println("bad heap in asid " + space.hexId());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Collects the Jvms of every space that has TCBs. function() is called on each DSA of
     * known-type TCBs only for its side effects; its results are discarded.
     */
    public Jvm[] jvms() {

        Vector v = new Vector();

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];

            // we need to get the tcbs so we can process the caa
            // which is needed to create the Jvm instances.

            Tcb[] tcbs = space.tcbs();
            if (tcbs == null)
                continue;

            for (int j = 0; j < tcbs.length; j++) {
                Tcb tcb = tcbs[j];
                if (tcb.isKnownType()) {
                    for (LEDataSaveArea dsa = tcb.topDsa; dsa != null; dsa = dsa.previous())
                        dsa.function();
                }
            }
            if (space.jvms() != null) {
                for (int j = 0; j < space.jvms().length; j++)
                    v.addElement(space.jvms()[j]);
            }
        }

        return (Jvm[]) v.toArray(new Jvm[0]);
    }


    /**
     * Decodes bytes through Cp1047.getString; every dump string turned into text in this class
     * goes through here.
     */
    public static String getEbcdicString(byte[] b) {
        return Cp1047.getString(b);
    }

    /**
     * Throws Error, not Exception, so the catch (Exception) blocks in this class let it through.
     */
    static void Assert(boolean b) {
        if (!b)
            throw new Error("assert failed!");
    }


    /**
     * Gives the same per-TCB output as printReport, without traces, tid checks or caa tables. It still
     * updates samplecaa and root tids through printTCBStack.
     */
    public void printStacks() {
        if (isFromJFormat()) {
            doc.setPlainText(true);
        }

        if (debug)
            doc.println("finished scan of dump");

        for (int i = 0; i < spaces.length; i++) {

            AddressSpace space = spaces[i];

            if (verbose)
                doc.println("processing asid " + space.hexId());

            Tcb[] tcbs = space.tcbs();

            if (tcbs == null || tcbs.length == 0)
                continue;

            doc.println("found " + tcbs.length + " TCBs in asid 0x" + space.hexId());
            doc.println("");

            samplecaa = 0;
            boolean lastUnknown = false;

            for (int j = 0; j < tcbs.length; j++) {

                Tcb tcb = tcbs[j];

                if (tcb.isKnownType()) {

                    printTCBStack(tcb, lastUnknown, space);
                    lastUnknown = false;


                } else {
                    doc.println("TCB of unknown type " + tcb.hexId() + " caa " + hex(tcb.caa()));
                    lastUnknown = true;
                }
            }

            doc.println("");

        }
    }


    /**
     * Prints one TCB: a header line, completion code, failing registers, a DSA table, the Java
     * stack, exception and signal details. It then updates the Jvm's root tid. Header fields
     * appear only when they differ from their sentinel, which is -1, or 0 for the thread index. It
     * also sets samplecaa from the first TCB in the space with a caa that is not dodgy.
     */
    private void printTCBStack(Tcb tcb, boolean lastUnknown, AddressSpace space) {
        // Separates this TCB with a blank line from a run of unknown-TCB lines just before it.
        if (lastUnknown) {
            doc.println("");
            lastUnknown = false;
        }

        doc.print("TCB " + tcb.hexId() + " tid " + hex(tcb.tid()));
        if (tcb.tid_threadself() != -1L) {
            doc.print(" pthread id " + Long.toHexString(tcb.tid_threadself()));
        }
        if (tcb.threadIndex() != 0) {
            doc.print(" tindex " + hex(tcb.threadIndex()));
        }

        if (tcb.tid_type() != -1) {
           doc.print(" tid type 0x" + hex(tcb.tid_type()));
        }

        if (tcb.tid_state() != -1) {
           doc.print(" tid state 0x" + hex(tcb.tid_state()));
        }

        if (tcb.tid_singled() != -1) {
           doc.print(" tid singled 0x" + hex(tcb.tid_singled()));
        }

        if (tcb.jvm != null) {
            doc.print(" jvmp " + hex(tcb.jvm.jvmp));
            doc.print(" ee " + hex(tcb.ee()));
        }
        doc.print(tcb.caa() == 0 ? "" : (" caa " + hex(tcb.caa())));
        doc.print(" (" + tcb.type() + ")");
        doc.println("");

        if (tcb.tcbcmp() != 0) {
            doc.println("Task Completion Code = " + (hex(tcb.tcbcmp())));
        }

        if (tcb.caa() != 0 && !tcb.dodgy && samplecaa == 0) {
            samplecaa = tcb.caa();
        }

        // regs holds 16 general registers followed by two PSW words at indexes 16 and 17, laid out
        // four registers per row.
        int[] regs = tcb.failingRegisters();
        if (regs != null) {
            doc.println("Registers at point of failure:");
            Table table = new Table();
            table.setBorder(0);
            table.addRow(new String[] {
                    "r0:", hex(regs[0]), "r1:", hex(regs[1]), "r2:", hex(regs[2]), "r3:", hex(regs[3])});
            table.addRow(new String[] {
                    "r4:", hex(regs[4]), "r5:", hex(regs[5]), "r6:", hex(regs[6]), "r7:", hex(regs[7])});
            table.addRow(new String[] {
                    "r8:", hex(regs[8]), "r9:", hex(regs[9]), "r10:", hex(regs[10]), "r11:", hex(regs[11])});
            table.addRow(new String[] {
                    "r12:", hex(regs[12]), "r13:", hex(regs[13]), "r14:", hex(regs[14]), "r15:", hex(regs[15])});
            table.addRow(new String[] {
                    "psw:", hex(regs[16]), "", hex(regs[17])});

            doc.addElement(table);
            doc.println("");
        }

        Table table = new Table();
        table.suppressEmptyColumns(true);

        table.addHeaderCell("Dsa");
        table.addHeaderCell("Entry");
        table.addHeaderCell("Offset");

        if (reg != -1) {
            // Single-digit labels get a trailing space, so r5 and r12 take the same width.
            String r = reg < 10 ? "r" + reg + " " : "r" + reg;
            table.addHeaderCell(r);
        }

        table.addHeaderCell("Function");

        // Uses the same test as each row below, so the header and the row cells line up.
        if (tcb.isJava() && !tcb.usesXplink()) {
            table.addHeaderCell("Method");
        }

        table.addHeaderCell("Module");

        for (LEDataSaveArea dsa = tcb.topDsa; dsa != null; dsa = dsa.previous()) {

            Row row = new Row();

            row.addCell(hex(dsa.address));
            row.addCell(hex(dsa.entryPoint()));
            row.addCell(hex(dsa.offset()));
            if (reg != -1)
                row.addCell(hex(dsa.reg(reg)));

            row.addCell(dsa.function());

            if (tcb.isJava() && !tcb.usesXplink()) {
                row.addCell(dsa.method());
            }

            row.addCell(dsa.program());
            table.addRow(row);
        }

        doc.addElement(table);

        // now print out the java stack if necessary.

        if (tcb.isJava()) {
            tcb.printJavaStack(doc);
        }

        // Printed when the TCB has a pending exception, or for every TCB when -exception was
        // given.
        if (tcb.hasPendingException() || printExceptionObject) {
            tcb.printException(doc);
        }

        if (tcb.currentSignal() != -1) {
            doc.println("");
            doc.println("Found pending signal: " + tcb.currentSignal());
        }

        if (printAllocCache && tcb.tid() != 0) {
            tcb.printAllocCache(doc);
        }

        // check tid chain length; the longest tid chain
        // establishes the root tid.

        if (tcb.tid() != 0 && tcb.jvm != null) {
            // Counts the links from this tid. More than 10000 steps counts as a loop and sets the
            // count to 0, so a looping chain ranks as length 0. A read error keeps the count
            // reached so far.
            int tidChain = 0;
            Jvm jvm = tcb.jvm;
            try {
                for (int tid = tcb.tid(); tid != 0; tid = space.readInt(tid)) {
                    tidChain++;
                    if (tidChain > 10000) {
                        System.out.println("Warning! loop found in tid chain!");
                        tidChain = 0;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            // keep the root tid of the longest chain

            if (tidChain > jvm.longestTidChain) {
                // Only a strictly longer chain replaces the current one, so the first TCB wins a
                // tie. Chains of 3, 5 and 5 leave rootTid at the first TCB with 5.
                jvm.longestTidChain = tidChain;
                jvm.rootTid = tcb.tid();
            }
        }

        doc.println("");

    }

    /**
     * Static flag shared with setFromJFormat, checked by each report before it writes.
     */
    protected static boolean isFromJFormat() {
        return fromJFormat;
    }

    public void setFromJFormat(boolean b) {
        fromJFormat = b;
    }

    /**
     * These setters write static fields. A value set for one Dump therefore applies to every Dump
     * in the process, exactly as the command-line switches do.
     */
    public static void setDisassembleAddress(int i) {
        disassembleAddress = i;
    }

    public static void setDisassembleLength(int i) {
        disassembleLength = i;
    }

    public static void setDumpstorage(boolean b) {
        dumpstorage = b;
    }

    public static void setDumpstorageAddress(int i) {
        dumpstorageAddress = i;
    }

    public static void setDumpstorageLength(int i) {
        dumpstorageLength = i;
    }

    public static void setDumpclasses(boolean b) {
        dumpclasses = b;
    }

    public static void setDumpclass(int i) {
        dumpclass = i;
    }

    public static void setSystrace(boolean b) {
        systrace = b;
    }

    public static void setDumpmdata(boolean b) {
        dumpmdata = b;
    }

    public static void setAnalyzeHeap(boolean b) {
        analyzeHeap = b;
    }

    public static void setReg(int i) {
        reg = i;
    }

    public boolean isSvcdump() {
        return svcdump;
    }

    /**
     * Returns the array itself, holding every space, not the filtered and sorted list from
     * addressSpaces.
     */
    public AddressSpace[] getSpaces() {
        return spaces;
    }

    /**
     * Instance setters, yet they write static fields shared by all instances.
     */
    public void setPrintArgs(boolean b) {
        printArgs = b;
    }

    public void setDumpapars(boolean b) {
        dumpapars = b;
    }

    /**
     * Replaced again by the svcdump.default.jvm property each time a Dump is constructed.
     */
    public void setDefaultJvm(int i) {
        defaultJvm = i;
    }

    public void setDumpverbosegc(boolean b) {
        dumpverbosegc = b;
    }


    public void setVerifyheap(boolean b) {
        verifyheap = b;
    }

    public void setVerifysubpools(boolean b) {
        verifysubpools = b;
    }

    public void setPrintdosed(boolean b) {
        printdosed = b;
    }

    public void setPrintroots(boolean b) {
        printroots = b;
    }

    public void setPrintversion(boolean b) {
        printversion = b;
    }

    public void setPrinttitle(boolean b) {
        printtitle = b;
    }

    public void setPrinttime(boolean b) {
        printtime = b;
    }

    /**
     * Milliseconds from the date DumpReader holds for the dump.
     */
    public long getCreationTime() {
        return dumpReader.date.getTime();
    }
}
