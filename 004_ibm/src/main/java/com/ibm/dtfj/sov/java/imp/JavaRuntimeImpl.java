/*
 * Reads a Java runtime's state out of a memory image through the address-space context, and
 * answers the JavaRuntime queries from that data. The constructor reads the heap bounds, the
 * allocation and mark bit tables, the hash seeds and the class list heads from the STGlobal
 * structure. It also records each Java thread's thread-local heap cache in tlhMap, then builds
 * three heaps and the trace settings. Liveness checks look in tlhMap first and in the bit tables
 * second. Compiled methods, monitors, object locks, class loaders, primitive classes and classes
 * by address are built on first request and then reused, with SystemMonitor instances shared
 * through a single cache. Read failures mostly come back as CorruptData elements inside the
 * returned iterators, and setProcessAndJVM must be called before any thread or VM-pointer query.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.DescriptorMember;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerImpl;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.LittleEnd;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaHeapProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.utils.IteratorCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Several collections are filled lazily on first request and kept in fields, so later calls return
 * what was read the first time. The fields for the compiled-method map, monitors, object locks,
 * class loaders and class cache are declared next to the methods that fill them.
 */
public class JavaRuntimeImpl implements JavaRuntime
{

    // DTFJ Impl objects
    private DataObject myDataObject;
    /**
     * Stays null until setProcessAndJVM runs; getThreads, getJavaThread, buildWaitingThreadsList's
     * waiter lookup and getThreadRoots all dereference it.
     */
    private ImageProcessProxy process = null;
    /**
     * Stays at -1 until setProcessAndJVM supplies the address; getJavaVM wraps whatever value is
     * here, and the primitive class and array lookups start from that pointer.
     */
    private long jvm = -1;
    /**
     * Holds exactly three heaps, filled by the constructor in the fixed order system, transient,
     * middleware; getHeaps yields them in that order and the object-lock iterator walks them in
     * that order too.
     */
    private JavaHeapProxy[] heaps = new JavaHeapProxy[3];
    /**
     * Maps a Long chunk address to a TlhChunk, for chunks inside thread-local heap caches; it is
     * filled only by loadTLHs during construction and only read afterwards.
     */
    private Map tlhMap;
    protected AddressSpaceProxy context;

    /**
     * Chooses the bit numbering used by isBitSetForChunk when it picks a bit out of a 32-bit word
     * of the allocation or mark table.
     */
    private boolean littleEndian;

    /**
     * Half-open ranges [base, limit) for the middleware and transient heaps, read from STGlobal
     * curHeapMin/curHeapMax and TH_heapbase/TH_heaplimit; the liveness tests compare chunk
     * addresses against them.
     */
    private long mh_heapbase;
    private long mh_heaplimit;
    private long th_heapbase;
    private long th_heaplimit;
    /**
     * Start addresses of the allocation-bit and mark-bit tables; the max values are read but only
     * the addresses are used by isBitSetForChunk.
     */
    private long allocBitsAddress;
    private long allocBitsMax;
    private long markBitsAddress;
    private long markBitsMax;

    /**
     * Reader over the Jvm structure this runtime was built from; TraceSpec, the monitor, class and
     * root walkers use it to follow facade paths.
     */
    private StructuredDataLocator jvmReader;

    /**
     * Pointer size in bytes taken from the context; extendTlh uses three of these ahead of a cache
     * block and hand2link steps back one.
     */
    private int WORD_LENGTH;
    // HashCode fields
    private int random1;
    /**
     * These two seeds are read from STGlobal in the constructor and are used only by MANGLE.
     */
    private int random2;

    /**
     * Built at the end of the constructor; it settles once whether trace data exists, and
     * isTraceEnabled, getTraceHeader and getTraceBuffer all consult it.
     */
    private TraceSpec traceSpec;

    /**
     * Builds the runtime from the Jvm data object. A memory read failure while reading STGlobal is
     * turned into a CorruptDataException, so no half-read runtime is returned.
     */
    public JavaRuntimeImpl(DataObject jvm, AddressSpaceProxy context) throws CorruptDataException
    {
        this.myDataObject = jvm;
        this.context = context;
        // The context is told about this runtime before any structure is read.
        context.setJavaRuntimeImpl(this);
        this.littleEndian = context.getWordType() instanceof LittleEnd;
        this.WORD_LENGTH = context.getWordLength().size;
        // Runs before jvmReader is set because it needs only the context; it must finish before
        // any liveness test, since those look in tlhMap.
        loadTLHs();

        this.jvmReader = myDataObject.getReader();
        try
        {
            // The STGlobal address comes from the Jvm facade, and every heap bound, bit table,
            // hash seed and class list below is read relative to it.
            long stGlobal = jvmReader.getLong("facade.st.(Long)dataP");

            DataObject stGlobalDO = new DataObject(null, "STGlobal", context);
            stGlobalDO.setAddress(stGlobal);
            StructuredDataLocator stGlobalReader = stGlobalDO.getReader();
            this.th_heapbase = stGlobalReader.getLong("(Long)TH_heapbase");
            this.th_heaplimit = stGlobalReader.getLong("(Long)TH_heaplimit");

            this.mh_heapbase = stGlobalReader.getLong("(Long)curHeapMin");
            this.mh_heaplimit = stGlobalReader.getLong("(Long)curHeapMax");

            this.allocBitsAddress = stGlobalReader.getLong("(Long)allocbits");
            this.allocBitsMax = stGlobalReader.getLong("(Long)allocmax");
            this.markBitsAddress = stGlobalReader.getLong("(Long)markbits");
            this.markBitsMax = stGlobalReader.getLong("(Long)markmax");

            this.random1 = stGlobalReader.getInteger("random1");
            this.random2 = stGlobalReader.getInteger("random2");
            DataObject JVMObjectDO = new DataObject(null, "Hjava_lang_Object", context);
            // HANDLE_SIZE is the byte offset of the obj member inside an Hjava_lang_Object;
            // getObjectAtAddress uses it to retry an address that points at that member instead of
            // the object start.
            this.HANDLE_SIZE = JVMObjectDO.getDescriptor().getMember("obj").getByteOffset();

            this.loadedSystemClasses = stGlobalReader.getLong("(Long)loadedSystemClasses");
            this.loadedClasses = stGlobalReader.getLong("(Long)loadedClasses");
            this.loadedACSClasses = stGlobalReader.getLong("(Long)loadedACSClasses");
            // The JNI weak-reference list head and the pending-reference pointer are kept for
            // getJNIWeakGlobalRefs and getFinalizers, which walk them when heap roots are
            // requested.
            this.weakRefList = stGlobalReader.getlong("(Long)weakRefList");
            this.pendingRefs = stGlobalReader.getlong("(Long)pendingRefs");
        }
        catch (MemoryAccessException e)
        {
            // The failing pointer and message are carried into a CorruptDataImpl so the caller
            // learns where the read broke.
            throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        }
        // The system heap gets -1 for both bounds, unlike the other two, which get the ranges just
        // read.
        this.heaps[0] = new JavaHeapImpl("System Heap", -1, -1, context, this);
        this.heaps[1] = new JavaHeapImpl("Transient Heap", th_heapbase, th_heaplimit, context, this);
        this.heaps[2] = new JavaHeapImpl("Middleware Heap", mh_heapbase, mh_heaplimit, context, this);

        // Must follow the jvmReader assignment, because the TraceSpec constructor reads the trace
        // structures through jvmReader.
        this.traceSpec = new TraceSpec();
        // when debugging to a ZOS dump the field call_args_size is out by 3 bytes because it is not aligned on
        // a 4 byte boundary
        if (context.getPlatformName().equals("zos"))
        {
            DataObject jfDO = new DataObject(null, "JavaFrame", context);
            DescriptorMember member = jfDO.getDescriptor().getMember("call_args_size");
            // The offsets are rewritten only when the descriptor still reports 45 for
            // call_args_size; then call_args_size moves to 48 and ostack to 52, and any other
            // offset is left as it is.
            if (member.getByteOffset() == 45)
            {
                member.setByteOffset(48);
                member = jfDO.getDescriptor().getMember("ostack");
                member.setByteOffset(52);
            }
        }

    }

    /**
     * Returns a fresh iterator over the fixed heaps array, so each call starts again at the system
     * heap; remove is not supported.
     */
    public Iterator getHeaps()
    {
        return new Iterator()
        {
            int           heapNumber = 0;

            public boolean hasNext()
            {
                if (heapNumber < heaps.length)
                    return true;
                else
                    return false;
            }

            public Object next()
            {
                // Advances by post-increment without checking bounds, so callers rely on hasNext;
                // with three heaps a fourth call runs past the array.
                return heaps[heapNumber++];
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Tests the bit for a chunk in a table where each bit covers 8 bytes and each 32-bit word
     * covers 256 bytes, with offsets measured from mh_heapbase. For a chunk at base+296: bitsIndex
     * is 296>>8 = 1, so the word at bitsAddress+4 is read, and bitsOffset is (296>>3)&31 = 5. The
     * mask is 0x20 on little-endian images and 0x04000000 on big-endian ones, counting from the
     * most significant bit.
     */
    private boolean isBitSetForChunk(long chunk, long bitsAddress) throws CorruptDataException
    {
        int offset = (int) (chunk - this.mh_heapbase);
        int bitsIndex = offset >> 8;
        int bitsOffset = (offset >> 3) & 31;
        int bits;
        try
        {
            // bitsIndex<<2 turns the word index into a byte offset, because every table entry is a
            // 4-byte int.
            bits = (int) context.readInt(bitsAddress + (bitsIndex << 2));
        }
        catch (MemoryAccessException e)
        {
            throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        }
        int bit;
        if (littleEndian)
        {
            bit = 1 << bitsOffset;
        }
        else
        {
            bit = 0x80000000 >>> bitsOffset;
        }
        if ((bits & bit) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Decides whether a chunk address holds an allocated object; callers pass the object address
     * minus one word. A TLH chunk answers from tlhMap, a chunk inside either heap range answers
     * from the allocation bits, and anything else counts as live.
     */
    public boolean isLiveChunk(long chunk) throws CorruptDataException
    {
        // TLH contents are checked first because objects in thread-local caches are answered from
        // tlhMap here, so the allocation bits are never consulted for them.
        TlhChunk tlhChunk = (TlhChunk) tlhMap.get(new Long(chunk));
        if (tlhChunk == null)
        {
            if ((chunk >= this.mh_heapbase && chunk < this.mh_heaplimit)
                || (chunk >= this.th_heapbase && chunk < this.th_heaplimit))
            {
                return isBitSetForChunk(chunk, allocBitsAddress);
            }
            else
            {
                // Addresses outside both heaps, such as those in the system heap, are reported
                // live here; isLiveChunkForGC answers false for the same addresses.
                return true;
            }
        }
        else
        {
            return tlhChunk.allocated;
        }
    }

    /**
     * Same lookup order as isLiveChunk, but addresses outside both heap ranges count as not live.
     * getObjectAtAddressInMH relies on this to reject addresses that are not in a heap.
     */
    public boolean isLiveChunkForGC(long chunk) throws CorruptDataException
    {
        TlhChunk tlhChunk = (TlhChunk) tlhMap.get(new Long(chunk));
        if (tlhChunk == null)
        {
            if ((chunk < this.mh_heapbase || chunk >= this.mh_heaplimit)
                && (chunk < this.th_heapbase || chunk >= this.th_heaplimit))
            {
                return false;
            }
            else
                return isBitSetForChunk(chunk, allocBitsAddress);
        }
        else
            return tlhChunk.allocated;
    }

    /**
     * Returns the recorded length of a TLH chunk, or -1 when the address is not a key in tlhMap;
     * no heap bit tables are consulted.
     */
    public long tlhChunkLength(long chunk)
    {
        TlhChunk tlhChunk = (TlhChunk) tlhMap.get(new Long(chunk));
        if (tlhChunk == null)
        {
            return -1;
        }

        return tlhChunk.length;
    }

    /**
     * Only middleware-heap chunks are checked against the mark bits; every other address,
     * including the transient heap, returns true.
     */
    public boolean isMarkedChunk(long chunk) throws CorruptDataException
    {
        if (chunk >= this.mh_heapbase && chunk < this.mh_heaplimit)
        {
            return isBitSetForChunk(chunk, markBitsAddress);
        }
        else
        {
            return true;
        }
    }

    public StructuredDataLocator getReader()
    {
        return jvmReader;
    }

    /**
     * Length in bytes and allocated flag for one TLH region: false for the unused tail of a cache
     * block, true for each object already carved from it.
     */
    private class TlhChunk
    {
        long    length;
        boolean allocated;

        TlhChunk(long length, boolean allocated)
        {
            this.length = length;
            this.allocated = allocated;
        }
    }

    /**
     * Walks every Java thread of the current process and records its thread-local heap cache
     * through extendTlh. When no execenv descriptor exists the map is left empty, so liveness
     * falls back to the bit tables; a thread whose cache cannot be read is skipped.
     */
    private void loadTLHs()
    {
        ImageProcessProxy thisProcess = context.getCurrentProcessProxy();
        Iterator threadIterator = thisProcess.getThreads();
        DataObject execEnvDO = null;
        try
        {
            execEnvDO = new DataObject(null, "execenv", context);
        }
        catch (CorruptDataException e)
        {
            tlhMap = new HashMap();
            return;
        }

        tlhMap = new HashMap();
        while (threadIterator.hasNext())
        {
            ImageThreadProxy thisThread = (ImageThreadProxy) threadIterator.next();
            if (thisThread.getIsJava())
            {
                long execEnvAddress = thisThread.getEEAddress();

                // One execenv DataObject is moved from thread to thread instead of building one
                // per thread; extendTlh finishes reading before the next move.
                execEnvDO.setAddress(execEnvAddress);
                try
                {
                    extendTlh(execEnvDO.getReader());
                }
                catch (CorruptDataException e)
                {} // skip threads whose TLH cannot be read
            }
        }
    }

    /**
     * Records one thread's cache block in tlhMap. With an 8-byte word, cache_block 0x1000,
     * cache_size 0x100 and cache_orig_size 0x400, the free part is stored at 0xFE8 with length
     * 0x118 and not allocated. Objects are then walked from 0x1100 up to 0x1400 and each is stored
     * as allocated.
     */
    private void extendTlh(StructuredDataLocator locator) throws CorruptDataException
    {
        long tlhStart = -1;
        int tlhSize = -1;
        int tlhOrigSize = -1;

        try
        {
            tlhStart = locator.getLong("alloc_cache.c.tc.(Long)cache_block");
            tlhSize = locator.getInteger("alloc_cache.c.tc.cache_size");
            tlhOrigSize = locator.getInteger("alloc_cache.c.tc.cache_orig_size");
        }
        catch (MemoryAccessException e)
        {
            throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        }

        // A zero cache_block means the thread has no cache in use, and nothing is recorded for it.
        if (tlhStart == 0)
        {
            return;
        }
        long tlhTail = tlhStart + tlhOrigSize;
        // The free region key starts three words before cache_block and its length is three words
        // longer, so a lookup by chunk address matches the header that precedes the cache space.
        tlhMap.put(new Long(tlhStart - WORD_LENGTH * 3), new TlhChunk((tlhSize + WORD_LENGTH * 3), false));

        // Iterate over Tlh at current cache index in thread environment
        for (long nextTlhEntry = tlhStart + tlhSize; nextTlhEntry < tlhTail;)
        {
            long tlhEntrySize = 0;
            // Each object's length comes from HeapChunk.olinkLen at its address, and the walk
            // steps forward by that length until it reaches the end of the original cache size.
            tlhEntrySize = HeapChunk.olinkLen(nextTlhEntry, context);
            if (tlhEntrySize > 0)
            {
                tlhMap.put(new Long(nextTlhEntry), new TlhChunk(tlhEntrySize, true));
                nextTlhEntry += tlhEntrySize;
            }
            else
            {
                // A zero or negative length would stop the walk from moving forward, so it throws
                // instead. Entries already put in tlhMap for this thread stay there, and loadTLHs
                // swallows the exception.
                throw new CorruptDataException(new CorruptDataImpl("Invalid length " + tlhEntrySize
                    + " for TLH entry @ 0x" + Long.toHexString(nextTlhEntry)));
            }
        }
    }

    /**
     * Steps back one word from an object address to its chunk address, the same adjustment
     * getObjectAtAddress applies before isLiveChunk.
     */
    protected long hand2link(long address)
    {
        return address - WORD_LENGTH;
    }

    /**
     * Drops the low three bits, which are zero for 8-byte-aligned objects, and keeps the low 32
     * bits: address 0x1000 gives 0x200.
     */
    protected int Handle2Hash(long address)
    {
        return (int) (address >>> 3);
    }

    /**
     * Rotates right by n bits: ROTATE(1, 17) gives 0x8000. Java masks shift counts to five bits,
     * so n of 0 returns value unchanged.
     */
    protected int ROTATE(int value, int n)
    {
        return (value >>> n) | (value << (32 - n));
    }

    /**
     * Mixes a hash with the two STGlobal seeds: XOR with random1, rotate right 17, XOR with
     * random2, then an unsigned shift right by one. The last shift clears the top bit, so the
     * result is never negative.
     */
    protected int MANGLE(int hashCode)
    {
        return (ROTATE((hashCode ^ random1), 17) ^ random2) >>> 1;
    }

    /**
     * Cache for getJITCompiledMethods; null until the first call, then kept, even if the walk
     * stopped on corrupt data.
     */
    private TreeMap compiledMethodsMap = null;

    /**
     * Builds, on the first call, a map from a method block address to a JavaMethodImpl for every
     * compiled method the CompiledMethodsIterator finds. If the walk cannot even start, the map
     * holds a single DataCorruption entry. Later calls return the same map.
     */
    public TreeMap getJITCompiledMethods()
    {

        if (compiledMethodsMap == null)
        {

            compiledMethodsMap = new TreeMap();

            Iterator itCM = null;
            try
            {
                itCM = new CompiledMethodsIterator();
            }
            catch (CorruptDataException e)
            {
                // The only entry under this fixed key is the corrupt data that stopped the
                // iterator from being built.
                compiledMethodsMap.put("DataCorruption", e.getCorruptData());
                return compiledMethodsMap;
            }

            while (itCM.hasNext())
            {
                CompiledMethod cm = (CompiledMethod) itCM.next();
                long mb = cm.getMb();
                long start = cm.getStartAddress();
                long end = cm.getEndAddress();

                try
                {
                    // Keys are decimal strings, so the TreeMap orders them as text, putting "100"
                    // before "99"; two methods with the same mb keep only the later one.
                    compiledMethodsMap.put(String.valueOf(mb), new JavaMethodImpl(mb, context, start, end));
                }
                catch (MemoryAccessException e)
                {
                    compiledMethodsMap.put(String.valueOf(mb), new CorruptDataImpl(e.getPointer(), e.getMessage()));
                    // The first unreadable method is stored under its mb and the walk stops, so
                    // the map holds what was read up to that point.
                    break;
                }
                catch (CorruptDataException e)
                {
                    compiledMethodsMap.put(String.valueOf(mb), e.getCorruptData());
                    break;
                }
            } // while

        } // if

        return compiledMethodsMap;
    } // getJitCompiledMethods

    /**
     * Both branches iterate the values of the same cached map; the first branch only makes sure
     * the map has been built.
     */
    public Iterator getCompiledMethods()
    {

        if (compiledMethodsMap == null) { return getJITCompiledMethods().values().iterator(); }

        return compiledMethodsMap.values().iterator();
    }

    /**
     * Plain values copied from one committed_code record. The AVL constructor sets left and right,
     * the list constructor sets next, and the unused links stay 0.
     */
    private class CompiledMethod
    {
        long address;
        long mb;
        long left;
        long right;
        long next;
        long start;
        long end;

        /**
         * Used when the committed_code layout has left and right members, so the records form a
         * tree.
         */
        CompiledMethod(long address, long left, long right, long mb, long start, long end)
        {
            this.address = address;
            this.left = left;
            this.right = right;
            this.mb = mb;

            this.start = start;
            this.end = end;
        }

        /**
         * Used for the linked-list layout, where next holds the following record's address.
         */
        public CompiledMethod(long address, long next, long mb, long start, long end)
        {
            this.address = address;
            this.next = next;
            this.mb = mb;
            this.start = start;
            this.end = end;
        }

        /**
         * Prints only the two child links, so list-form records show zero for both.
         */
        public String toString()
        {

            StringBuffer sb = new StringBuffer();
            sb.append("CompiledMethodImpl\n ");
            sb.append("\tLeft node @ 0x" + Long.toHexString(left));
            sb.append("\tRight node @ 0x" + Long.toHexString(right));
            return sb.toString();
        }

        public Long getAddress()
        {
            return new Long(address);
        }

        public long getMb()
        {
            return mb;
        }

        public long getEndAddress()
        {
            return end;
        }

        public long getStartAddress()
        {
            return start;
        }

        public Long getLeft()
        {
            return new Long(left);
        }

        public Long getRight()
        {
            return new Long(right);
        }
    }

    /**
     * Walks the JIT's committed_code records, found through jvm_ras_t, then jit_ras_t, then the
     * tree root. If the descriptor has a left member the records form a tree, walked depth first
     * with an explicit stack; otherwise they form a list that ends at 0 or back at the root.
     */
    private class CompiledMethodsIterator implements Iterator
    {

        private DataObject committedCodeDO;
        private CompiledMethod currentMethod;
        /**
         * Holds StackEntry values for nodes whose left child is being visited, so their right
         * child can be reached later.
         */
        private Stack visited;

        private class StackEntry
        {

            long right;
            long left;

            StackEntry(long left, long right)
            {
                this.left = left;
                this.right = right;
            }
        }

        private StackEntry currentStackEntry;

        /**
         * Set once in the constructor from the committed_code descriptor and fixed for the whole
         * walk.
         */
        private boolean isAVL = false;
        /**
         * Start record for either layout; the list walk also uses it to detect a list that wraps
         * back to the start.
         */
        private long AVLRoot;

        /**
         * Locates the first record. Any failure to read the jvm_ras_t or jit_ras_t chain is thrown
         * as CorruptDataException, and getJITCompiledMethods then records it under DataCorruption.
         */
        CompiledMethodsIterator() throws CorruptDataException
        {
            committedCodeDO = new DataObject(null, "committed_code", context);
            // The layout is chosen from the descriptor, not from the data: a descriptor with a
            // left member means tree records.
            if (committedCodeDO.getDescriptor().getMember("left") != null)
            {
                isAVL = true;
            }

            visited = new Stack();

            // look up jit_ras_t structure
            long jvmRasAddress = context.getRas().jvmRas;
            DataObject jvmRasDO = null;

            jvmRasDO = new DataObject(null, "jvm_ras_t", context);

            jvmRasDO.setAddress(jvmRasAddress);

            long jitRasAddress = -1;
            try
            {
                // The member holds an address and readPointer then loads the jit_ras_t address
                // stored there, so two reads are needed.
                jitRasAddress = jvmRasDO.getReader().getLong("ras.data.(Long)jitRas");
                jitRasAddress = context.readPointer(jitRasAddress);
            }
            catch (MemoryAccessException e1)
            {
                throw new CorruptDataException(new CorruptDataImpl(e1.getPointer(), e1.getMessage()));
            }

            // initialize jit_ras_t structure
            DataObject jitRasDO = null;

            jitRasDO = new DataObject(null, "jit_ras_t", context);

            jitRasDO.setAddress(jitRasAddress);

            try
            {
                // Same two-step read for the root: the member value is an address, and the root
                // record's address is stored at it.
                AVLRoot = jitRasDO.getReader().getLong("ras.data.(Long)avl_tree_root");
                AVLRoot = context.readPointer(AVLRoot);
            }
            catch (MemoryAccessException e)
            {
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }

            // A root of zero, or one negative as a signed long, leaves currentMethod null, so
            // hasNext is false from the start.
            if (AVLRoot > 0)
            {
                currentMethod = getCompiledMethod(AVLRoot);
                if (isAVL)
                {
                    // The stack entry holds copies of the current node's child links; next clears
                    // each one once taken, so every child is followed at most once.
                    currentStackEntry = new StackEntry(currentMethod.left, currentMethod.right);

                }
            }
            else
                currentMethod = null;

        }

        /**
         * Reads one record at the given address. The shared committedCodeDO is moved on each call,
         * which is safe because every field is copied into the returned CompiledMethod before the
         * next move.
         */
        private CompiledMethod getCompiledMethod(long committedCodeAddress) throws CorruptDataException
        {
            committedCodeDO.setAddress(committedCodeAddress);

            try
            {
                if (isAVL)
                {

                    long left = committedCodeDO.getReader().getLong("(Long)left");
                    long right = committedCodeDO.getReader().getLong("(Long)right");
                    long mb = committedCodeDO.getReader().getLong("(Long)mb");

                    long start = committedCodeDO.getReader().getLong("(Long)start");
                    long end = committedCodeDO.getReader().getLong("(Long)end");

                    return new CompiledMethod(committedCodeAddress, left, right, mb, start, end);

                }
                else
                {
                    long next = committedCodeDO.getReader().getLong("(Long)next");
                    long mb = committedCodeDO.getReader().getLong("(Long)mb");
                    long start = committedCodeDO.getReader().getLong("(Long)start");
                    long end = committedCodeDO.getReader().getLong("(Long)end");

                    return new CompiledMethod(committedCodeAddress, next, mb, start, end);

                }
            }
            catch (MemoryAccessException e)
            {
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }

        }

        /**
         * The walk is finished exactly when currentMethod is null; next sets it to null on the
         * last record or on an unreadable list link.
         */
        public boolean hasNext()
        {
            if (currentMethod != null) { return true; }

            return false;
        }

        /**
         * Returns the current record and moves to the following one before returning. The tree is
         * visited in preorder, left subtree before right. For a root R with left child A and right
         * child B, the calls return R, then A, then B, then null. A's missing children make the
         * walk pop R's entry, whose remaining right link leads to B.
         */
        public Object next()
        {
            // Calling next past the end returns null rather than throwing.
            if (currentMethod == null) { return null; }

            CompiledMethod returnMethod = currentMethod;

            if (isAVL)
            {

                while (true)
                {

                    if (currentStackEntry.left != 0)
                    {

                        // The parent entry is pushed before going left, with its left link cleared
                        // just after, so popping it later leaves only its right child to try.
                        visited.push(currentStackEntry);
                        try
                        {
                            currentMethod = getCompiledMethod(currentStackEntry.left);
                        }
                        catch (CorruptDataException e)
                        {
                            // An unreadable left child is dropped by clearing the link and
                            // retrying, so its whole subtree is skipped and the walk goes on with
                            // the right side.
                            currentStackEntry.left = 0;
                            continue;
                        }
                        currentStackEntry.left = 0;
                        currentStackEntry = new StackEntry(currentMethod.left, currentMethod.right);
                        return returnMethod;
                    }

                    // Going right does not push the parent, because nothing is left to visit under
                    // it once its right child is taken.
                    if (currentStackEntry.right != 0)
                    {
                        try
                        {
                            currentMethod = getCompiledMethod(currentStackEntry.right);
                        }
                        catch (CorruptDataException e)
                        {
                            currentStackEntry.right = 0;
                            continue;
                        }
                        currentStackEntry.right = 0;
                        currentStackEntry = new StackEntry(currentMethod.left, currentMethod.right);

                        return returnMethod;

                    }

                    // No more nodes to visit
                    if (visited.empty())
                    {
                        currentMethod = null;
                        return returnMethod;
                    }

                    // No left and right so look at node on stack and pop queue
                    currentStackEntry = (StackEntry) visited.pop();

                } // inner while

            } // is AVL

            else
            {

                // A next of 0 ends the list, and so does a link back to the start record, which
                // stops a circular list from repeating.
                if (currentMethod.next == 0 || currentMethod.next == this.AVLRoot)
                {
                    currentMethod = null;
                }
                else
                    try
                    {
                        currentMethod = getCompiledMethod(currentMethod.next);
                    }
                    catch (CorruptDataException e)
                    {
                        // An unreadable next record ends the walk; the record already read is
                        // still returned by this call.
                        currentMethod = null;
                    }
            } // is not AVL

            return returnMethod;

        }

        /**
         * Not supported for this iterator.
         */

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * True only when TraceSpec found a non-zero traceGlobal buffer chain.
     */
    public boolean isTraceEnabled()
    {
        return traceSpec.isTraceEnabled();
    }

    /**
     * Returns null when trace is disabled; otherwise the raw header bytes, whose read may throw
     * MemoryAccessException.
     */
    public byte[] getTraceHeader() throws MemoryAccessException
    {
        return traceSpec.getTraceHeader();
    }

    /**
     * Finds the trace structures in one of two layouts. When DgData's utGlobalDataP yields a
     * non-zero value, utGlobalData, utTraceFileHdr and utTraceBuffer are used; otherwise DgData,
     * TraceFileHeader and DgTraceBuffer. Trace counts as enabled only when the chosen structure's
     * traceGlobal is non-zero.
     */
    private class TraceSpec
    {
        DataObject       traceFileHeaderDO   = null;
        DataObject       traceBufferDO       = null;
        StructuredDataLocator traceBufferReader   = null;
        DataObject       traceDataDO         = null;
        int              traceBufferSize     = 0;
        /**
         * Header address and length read in the constructor; getTraceHeader copies exactly that
         * many bytes from it.
         */
        long             traceFileHeaderAddr = 0L;
        int              traceFileHeaderLength = 0;
        /**
         * Head of the chain of trace buffers linked by globalNext; zero disables trace for every
         * method of this class.
         */
        long             traceGlobal         = 0L;

        /**
         * Any null pointer, corrupt descriptor or unreadable memory here is caught, and
         * traceGlobal keeps the value it had at that point; it starts at 0, which leaves trace
         * disabled.
         */
        TraceSpec()
        {
            long utGlobalData = 0L;
            try
            {

                // utGlobalData == 0 is used for error checking. If utGlobalData, DgData or
                // UTGlobalData is not available trace is considered disabled

                long dgData = jvmReader.getLong("facade.dg.(Long)dataP");

                DataObject dgDataDO = new DataObject(null, "DgData", context);
                dgDataDO.setAddress(dgData);
                utGlobalData = dgDataDO.getMemberAddress("utGlobalDataP");
                // The non-zero value picks the utGlobalData layout; a zero one falls back to
                // reading the trace fields from DgData itself.
                if (utGlobalData != 0)
                {
                    DataObject utGlobalDataDO = new DataObject(null, "utGlobalData", context);
                    traceDataDO = utGlobalDataDO;
                    utGlobalDataDO.setAddress(utGlobalData);
                    StructuredDataLocator utGlobalDataReader = utGlobalDataDO.getReader();
                    traceFileHeaderDO = new DataObject(null, "utTraceFileHdr", context);
                    traceFileHeaderAddr = utGlobalDataReader.getLong("(Long)traceHeader");
                    traceFileHeaderDO.setAddress(traceFileHeaderAddr);
                    traceBufferDO = new DataObject(null, "utTraceBuffer", context);
                }
                else
                {
                    traceDataDO = dgDataDO;
                    StructuredDataLocator dgDataReader = dgDataDO.getReader();
                    traceFileHeaderDO = new DataObject(null, "TraceFileHeader", context);
                    traceFileHeaderAddr = dgDataReader.getLong("(Long)traceHeader");
                    traceFileHeaderDO.setAddress(traceFileHeaderAddr);
                    traceBufferDO = new DataObject(null, "DgTraceBuffer", context);
                }
                // traceGlobal is read from whichever structure was chosen above, so both layouts
                // feed the same enabled test.
                traceGlobal = traceDataDO.getReader().getLong("(Long)traceGlobal");

                // Buffer size and header length are read only when a buffer chain exists;
                // otherwise they stay 0.
                if (traceGlobal != 0L)
                {
                    this.traceBufferReader = traceBufferDO.getReader();
                    this.traceBufferSize = traceFileHeaderDO.getReader().getInteger("bufferSize");
                    this.traceFileHeaderLength = traceFileHeaderDO.getReader().getInteger("header.length");

                    traceGlobal = traceDataDO.getReader().getLong("(Long)traceGlobal");
                }
            }
            catch (NullPointerException e)
            {
                utGlobalData = 0L;
            }
            catch (CorruptDataException e)
            {
                utGlobalData = 0L;
            }
            catch (MemoryAccessException e)
            {
                utGlobalData = 0L;
            }
        }

        boolean isTraceEnabled()
        {
            if (traceGlobal != 0L)
                return true;
            else
                return false;
        }

        byte[] getTraceHeader() throws MemoryAccessException
        {
            if (!isTraceEnabled())
                return null;

            // Reads traceFileHeaderLength bytes at traceFileHeaderAddr, the address read from the
            // chosen header structure in the constructor.
            return context.readBytes(traceFileHeaderAddr, traceFileHeaderLength);

        }

        /**
         * Returns the trace buffers in ascending sequence order, or an empty iterator when trace
         * is disabled. The chain is walked once, up front, to collect record addresses. Each
         * buffer's bytes are read only when next reaches it.
         */
        Iterator getTraceBuffers()
        {
            if (!isTraceEnabled()) { return (new Vector()).iterator(); }

            TreeMap buffersBySequence = new TreeMap();
            try
            {
                long traceBufferAddr = traceGlobal;
                while (traceBufferAddr != 0L)
                {
                    traceBufferDO.setAddress(traceBufferAddr);
                    // The TreeMap key is the record's sequence number, which gives the sort order;
                    // two buffers with the same sequence keep only the later one.
                    Long traceSequence = traceBufferReader.getLong("record.sequence");
                    Long traceRecordAddr = new Long(traceBufferDO.getMemberAddress("record"));
                    buffersBySequence.put(traceSequence, traceRecordAddr);
                    traceBufferAddr = traceBufferReader.getLong("(Long)globalNext");
                }
            }
            catch (MemoryAccessException e)
            {
                // A failure ends the chain walk and is stored under Long.MAX_VALUE, so it comes
                // out after every buffer read before it.
                buffersBySequence.put(new Long(Long.MAX_VALUE), new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
            catch (CorruptDataException e)
            {
                buffersBySequence.put(new Long(Long.MAX_VALUE), e.getCorruptData());
            }
            // Captured as final so the anonymous iterator below can keep walking the sorted
            // entries.
            final Iterator bufferBySequenceIterator = buffersBySequence.entrySet().iterator();
            return new Iterator()
            {

                public boolean hasNext()
                {
                    return bufferBySequenceIterator.hasNext();
                }

                // Returns stored CorruptData as is; otherwise reads traceBufferSize bytes from the
                // record address, and a failed read comes back as a CorruptDataImpl instead of
                // being thrown.
                public Object next()
                {
                    Map.Entry recordEntry = (Map.Entry) bufferBySequenceIterator.next();
                    Object recordValue = recordEntry.getValue();
                    if (recordValue instanceof CorruptData)
                        return recordValue;
                    long traceRecordAddr = ((Long) recordValue).longValue();
                    try
                    {
                        return context.readBytes(traceRecordAddr, traceBufferSize);
                    }
                    catch (MemoryAccessException e)
                    {
                        return new CorruptDataImpl(e.getPointer(), e.getMessage());
                    }
                }

                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * Both maps are filled only by buildWaitingThreadsList, keyed by lock id and by sys_thr member
     * address, with the execenv address as the value.
     */
    private Map  execenvsByLockId    = new HashMap();
    private Map  execenvsBySysThread = new HashMap();

    /**
     * Returns null for every id until getMonitors has run buildWaitingThreadsList; the key must be
     * the thread_ident shifted right by 16, as stored there.
     */
    public Long getExecenvForLockId(Long ownerThreadid)
    {
        return (Long) execenvsByLockId.get(ownerThreadid);
    }

    /**
     * Like getExecenvForLockId, this map stays empty until buildWaitingThreadsList has run.
     */
    public Long getExecenvForThread(Long sysThread)
    {
        return (Long) execenvsBySysThread.get(sysThread);
    }

    /**
     * Yields registered monitors first, then object locks. Waiter lists are built first, on the
     * shared SystemMonitor instances, so the monitors returned already carry their enter waiters.
     * If building them fails, the result holds only that corrupt data.
     */
    public Iterator getMonitors()
    {
        try
        {
            buildWaitingThreadsList();
        }
        catch (CorruptDataException e)
        {
            Vector monitors = new Vector();
            monitors.add(e.getCorruptData());
            return monitors.iterator();
        }

        return new Iterator()
        {
            final int REGISTERED_MONITORS = 0;
            final int OBJECT_LOCKS        = 1;
            final int FINISHED            = 2;
            int       state               = REGISTERED_MONITORS;
            // The registered-monitor list is read when this iterator is created, not when hasNext
            // is first called.
            Iterator  currentIterator     = getRegisteredMonitors();

            // Moves to the next phase whenever the current iterator is exhausted, looping so that
            // an empty registered list goes straight on to object locks.
            public boolean hasNext()
            {
                while (true)
                {
                    if (state == FINISHED) return false;
                    if (currentIterator.hasNext()) return true;
                    switch (state)
                    {
                        case REGISTERED_MONITORS:
                            currentIterator = getObjectLocks();
                            state = OBJECT_LOCKS;
                            continue;
                        case OBJECT_LOCKS:
                            currentIterator = null;
                            state = FINISHED;
                            continue;
                        default:
                    }
                }
            }

            // Phases change only in hasNext, so callers must call hasNext before each next. After
            // the last phase currentIterator is null and next throws NoSuchElementException.
            public Object next()
            {
                if (currentIterator != null)
                    return currentIterator.next();
                else
                    throw new NoSuchElementException();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };

    }

    /**
     * Cache for getRegisteredMonitors, including any corrupt entry that stopped the walk.
     */
    private Vector  registeredMonitors  = null;

    /**
     * Maps a system monitor address to its SystemMonitor, so registered monitors, object locks and
     * waiter lists share one instance per address.
     */
    private HashMap sysMonCache         = new HashMap();

    /**
     * On the first call walks the reg_mon list through next links and wraps each entry's name and
     * mid monitor as a RegisteredMonitor. A failure to find the list head, or a bad entry, adds
     * one corrupt element and ends the walk. Later calls reuse the cached vector.
     */
    public Iterator getRegisteredMonitors()
    {
        if (registeredMonitors == null)
        {
            registeredMonitors = new Vector();
            DataObject regMonDO = null;
            long regMonAddress = 0L;
            try
            {
                regMonDO = new DataObject(null, "reg_mon", context);
                // The path gives the address of the reg field, and getPointerAt loads the first
                // reg_mon address stored there.
                regMonAddress = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.(Long)reg");
                regMonAddress = jvmReader.getPointerAt(regMonAddress);
            }
            catch (CorruptDataException e)
            {
                registeredMonitors.add(e.getCorruptData());
                return registeredMonitors.iterator();
            }
            catch (MemoryAccessException e)
            {
                registeredMonitors.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
                return registeredMonitors.iterator();
            }
            while (regMonAddress != 0L)
            {
                regMonDO.setAddress(regMonAddress);
                try
                {
                    String name = regMonDO.getReader().getString("name");
                    long systemMonitorAddress = regMonDO.getReader().getLong("(Long)mid");
                    // The SystemMonitor comes from the shared cache, so waiters added earlier by
                    // buildWaitingThreadsList show up on this registered monitor.
                    registeredMonitors.add(new RegisteredMonitor(name, getSystemMonitor(systemMonitorAddress), context));
                    regMonAddress = regMonDO.getReader().getLong("(Long)next");
                }
                catch (CorruptDataException e)
                {
                    registeredMonitors.add(e.getCorruptData());
                    // A bad entry is appended and the walk stops, since its next link cannot be
                    // trusted.
                    break;
                }
                catch (MemoryAccessException e)
                {
                    registeredMonitors.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
                    break;
                }
            }
        }
        return registeredMonitors.iterator();
    }

    /**
     * Returns one SystemMonitor per address, creating it on first use; synchronized so two callers
     * cannot create different instances for the same address.
     */
    private synchronized SystemMonitor getSystemMonitor(long sysMonAddress)
    {
        SystemMonitor monitor = (SystemMonitor) sysMonCache.get(new Long(sysMonAddress));
        if (monitor == null)
        {
            monitor = SystemMonitor.getInstance(sysMonAddress, this, context);
            sysMonCache.put(new Long(sysMonAddress), monitor);
        }
        return monitor;
    }

    /**
     * Maps a locked object's address to its ObjectLock; built once by getObjectLocks and read
     * again by each iterator it returns.
     */
    private HashMap objectLocks         = null;

    /**
     * On the first call reads the inflated monitor table and maps each monitored object address to
     * an ObjectLock with its SystemMonitor. The returned iterator then walks every heap's locked
     * objects. Each object gets its mapped ObjectLock, or a new one when the table had none.
     */
    public Iterator getObjectLocks()
    {
        if (objectLocks == null)
        {
            objectLocks = new HashMap();
            DataObject inflMonDO = null;
            int inflMonCount = 0;
            long inflMonTableAddress = 0;
            Vector corruptData = new Vector();

            try
            {
                inflMonDO = new DataObject(null, "infl_mon", context);
                // The count and table address come from the micb block; the table pointer is moved
                // past its first word, which holds the size, before the loop starts at 1.
                inflMonCount = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.micb.count").intValue();
                inflMonTableAddress = jvmReader.getLong("facade.lk.(_lkgldata*)dataP.micb.(long)table");
                inflMonTableAddress += context.getWordLength().size;
            }
            catch (CorruptDataException e)
            {
                corruptData.add(e.getCorruptData());
                return corruptData.iterator();
            }
            catch (MemoryAccessException e)
            {
                corruptData.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
                return corruptData.iterator();
            }

            // skip size word
            for (int i = 1; i < inflMonCount; i++)
            {
                Long objectAddress = null;
                try
                {
                    // Each table slot holds a pointer to one infl_mon; the slot address moves by
                    // one word per pass, at the end of the loop body.
                    long inflMonAddress = context.readPointer(inflMonTableAddress);
                    inflMonDO.setAddress(inflMonAddress);

                    long systemMonitorAddress = inflMonDO.getReader().getLong("(long)_sysmon");
                    // take monitors with an associated object only
                    objectAddress = inflMonDO.getReader().getLong("(long)object");
                    // Slots whose object is zero are skipped, though the slot pointer still
                    // advances below.
                    if (objectAddress.longValue() != 0)
                    {
                        // When two inflated monitors name the same object, the existing ObjectLock
                        // is reused and ends up with the last system monitor read.
                        ObjectLock objectLock = (ObjectLock) objectLocks.get(objectAddress);
                        if (objectLock == null) 
                        {
                            objectLock = new ObjectLock(this,context);
                        }
                        SystemMonitor systemMonitor = getSystemMonitor(systemMonitorAddress);
                        objectLock.setSystemMonitor(systemMonitor);
                        objectLock.setLockedObject(objectAddress, context);
                        objectLocks.put(objectAddress, objectLock);
                        inflMonAddress = inflMonDO.getReader().getLong("(long)next");
                    }
                }
                catch (MemoryAccessException e)
                {
                    objectLocks.put(e.getPointer(), new CorruptDataImpl(e.getPointer(), e.getMessage()));
                    break;
                }
                catch (CorruptDataException e)
                {
                    // The corrupt data is stored under the object address read so far, which is
                    // null if the failure came before it, and the table walk stops.
                    objectLocks.put(objectAddress, e.getCorruptData());
                    break;
                }
                inflMonTableAddress += context.getWordLength().size;
            }
        }
        // Captured so the anonymous iterator can reach this runtime's heaps and pass it to new
        // ObjectLock instances.
        final JavaRuntimeImpl parent = this;

        return new Iterator()
        {
            boolean      finished;
            Iterator     itheap;

            JavaHeapImpl thisHeap;
            Iterator     objIt;

            {
                // The first heap is taken as soon as the iterator is created; this works because
                // heaps always has three entries.
                finished = false;
                itheap = parent.getHeaps();
                thisHeap = (JavaHeapImpl) itheap.next();
                objIt = thisHeap.getLockedObjects();
            }

            // Moves through the heaps until one still has locked objects, and sets finished once
            // the last heap is exhausted.
            public boolean hasNext()
            {
                while (!finished)
                {
                    if (objIt.hasNext()) return true;
                    if (itheap.hasNext())
                    {
                        thisHeap = (JavaHeapImpl) itheap.next();
                        objIt = thisHeap.getLockedObjects();
                        continue;
                    }
                    finished = true;
                }
                return false;
            }

            // Returns null once finished. Corrupt entries from a heap pass through unchanged;
            // other objects are matched to the inflated-lock map by address.
            public Object next()
            {
                if (finished) return null;
                Object obj = objIt.next();
                if (obj instanceof CorruptData)
                    return (CorruptData) obj;
                JavaObjectImpl thisObject = (JavaObjectImpl) obj;
                Long objectAddress = new Long(thisObject.getAddress());
                // Objects with no inflated monitor still get an ObjectLock, without a system
                // monitor set.
                ObjectLock objectLock = (ObjectLock) objectLocks.get(objectAddress);
                if (objectLock == null) 
                {
                    objectLock = new ObjectLock(parent,context);                  
                }
                objectLock.setLockedObject(objectAddress, context);
                return objectLock;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Set before the thread walk, so a walk that fails part way is not repeated; waiters found
     * before the failure stay on their monitors.
     */
    private boolean builtWaitingThreadsList = false;

    /**
     * Records, for each Java thread, its execenv under its lock id and under its sys_thr address.
     * Outside z/OS it also adds the thread as an enter waiter on the system monitor it is blocked
     * on. getMonitors calls this before returning monitors so the waiter lists are complete.
     */
    private void buildWaitingThreadsList() throws CorruptDataException
    {

        Iterator itthread = context.getCurrentProcess().getThreads();
        DataObject execenvDO = null;

        // The descriptor is built before the once-only check, so a missing execenv descriptor
        // throws on every call and the list is never marked as built.
        execenvDO = new DataObject(null, "execenv", context);

        // only build the list once
        if (builtWaitingThreadsList) return;

        builtWaitingThreadsList = true;

        while (itthread.hasNext())
        {
            ImageThreadProxy thread = (ImageThreadProxy) itthread.next();
            if (thread.getIsJava())
            {
                execenvDO.setAddress(thread.getEEAddress());
                // build the locks waiting for
                Long eeAddress = new Long(thread.getEEAddress());
                try
                {
                    // The 64-bit read is narrowed to int and shifted right 16 bits to form the
                    // key, so a thread_ident of 0x00030001 is stored under 3.
                    int lockId = (int)execenvDO.getReader().getLong("lk_thread_local.lk.flc.thread_ident").longValue();
                    execenvsByLockId.put(new Long(lockId >> 16), eeAddress);
                    // The key is the address getMemberAddress yields for sys_thr, which is what
                    // getExecenvForThread expects callers to pass.
                    long sysThreadAddress = execenvDO.getMemberAddress("sys_thr");
                    execenvsBySysThread.put(new Long(sysThreadAddress), eeAddress);
                                       
                    // waiting on a Java monitor is indicated in the field mon_enter if set
                    // or in the field enter_monitor. On Z/OS these fields are not checked.
                    if (context.getPlatformName().equals("zos")) continue;

                    long waitMonitor = execenvDO.getReader().getLong("(sys_thread)sys_thr.(Long)mon_enter|(sys_thread)sys_thr.(Long)enter_monitor");
                    if (waitMonitor != 0L)
                    {
                        // The monitor comes from the shared cache, so the waiter appears on the
                        // same instance that registered monitors and object locks later return.
                        SystemMonitor systemMonitor = getSystemMonitor(waitMonitor);
                        JavaThreadProxy javaThread = getJavaThread(eeAddress);
                        systemMonitor.addEnterWaiter(javaThread);
                    }
                }
                catch (MemoryAccessException e)
                {
                    // One unreadable thread aborts the remaining walk, and getMonitors then
                    // returns only this corrupt data.
                    throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()
                        + " exception detected when building list of waiting threads"));
                }
            }
        }
    }

    /**
     * Selects a buffer by case-insensitive name: VerboseGcBuffer returns the verbose GC text,
     * UTETracebuffers or trace returns the trace buffer iterator, and any other name returns null.
     */
    public Object getTraceBuffer(String name, boolean formatted) throws CorruptDataException
    {
        // the formatted flag is ignored
        if (name.equalsIgnoreCase("VerboseGcBuffer"))
        {
            try
            {
                return myDataObject.getReader().getString("facade.st.(STGlobal*)dataP.verbosegc_buffer");
            }
            catch (MemoryAccessException e)
            {
                throw new CorruptDataException(null);
            }
        }
        else if (name.equalsIgnoreCase("UTETracebuffers") || name.equalsIgnoreCase("trace"))
        {
            return traceSpec.getTraceBuffers();
        }
        return null;

    }

    /**
     * Delegates to the process given to setProcessAndJVM.
     */
    public Iterator getThreads()
    {
        return process.getJavaThreads();
    }

    /**
     * Wraps the jvm address set by setProcessAndJVM; this pointer is the base used by the
     * primitive class and array lookups.
     */
    public ImagePointer getJavaVM() throws CorruptDataException
    {
        return new ImagePointerImpl(jvm, context);
    }

    private String myVersion = null;

    /**
     * Reads the fullVersion string once and caches it; a failed read is not cached, so the next
     * call tries again.
     */
    public String getVersion() throws CorruptDataException
    {
        if (myVersion == null)
        {
            try
            {
                this.myVersion = myDataObject.getReader().getString("fullVersion");
            }
            catch (MemoryAccessException e)
            {
                throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
        }
        return myVersion;
    }

    HashMap        execenv_to_threads = new HashMap();

    private Vector primitiveClasses;

    private Vector primitiveArrays;

    /**
     * Supplies the process and JVM address, which the constructor does not set; it must be called
     * before thread queries, getJavaVM or heap root collection.
     */
    public void setProcessAndJVM(ImageProcessProxy process, long jvm)
    {
        this.process = process;
        this.jvm = jvm;
    }

    /**
     * Looks the thread up in the process by its execenv address; buildWaitingThreadsList uses it
     * to name monitor waiters.
     */
    public JavaThreadProxy getJavaThread(Long eeAddress)
    {
        return process.getJavaThread(eeAddress);

    }

    // Java Helpers
    public int hashCode()
    {
        // Hash and equality both come from the underlying Jvm data object, so two runtimes over
        // equal data objects are interchangeable as map keys.
        return myDataObject.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof JavaRuntimeImpl) { return ((JavaRuntimeImpl) obj).myDataObject.equals(myDataObject); }
        return false;
    }

    // PrimitiveClass and PrimitiveArray access
    public long getPrimitiveArray(long offset) throws CorruptDataException, MemoryAccessException
    {
        // A new Jvm DataObject is built on every call at the getJavaVM address, to find the
        // primitive array class table inside it.
        long jvmAddress = getJavaVM().getAddress();
        DataObject jvmDO = new DataObject(null, "Jvm", context);
        jvmDO.setAddress(jvmAddress);
        long primitive_array_classes = jvmDO.getMemberAddress("facade.cl.class_tables.primitive_array_classes");

        // Slot n is one word each: with 8-byte words, offset 5 reads the pointer at the table
        // address plus 40.
        long classBlockAddress = context.readPointer(primitive_array_classes + offset * context.getWordLength().size);
        return classBlockAddress;
    }

    /**
     * Maps a type descriptor letter to its table slot, Z=1 through D=8; any other letter returns 0
     * without reading memory.
     */
    public long getPrimitiveArray(char label) throws CorruptDataException, MemoryAccessException
    {
        switch (label)
        {
            case 'Z': return getPrimitiveArray(1);
            case 'B': return getPrimitiveArray(2);
            case 'C': return getPrimitiveArray(3);
            case 'S': return getPrimitiveArray(4);
            case 'I': return getPrimitiveArray(5);
            case 'J': return getPrimitiveArray(6);
            case 'F': return getPrimitiveArray(7);
            case 'D': return getPrimitiveArray(8);
            default:  return 0;
        }
    }

    /**
     * Same letter mapping as getPrimitiveArray, plus V for slot 0 of the primitive class table; an
     * unknown letter returns 0 without reading memory.
     */
    public long getPrimitiveClass(char label) throws CorruptDataException, MemoryAccessException
    {
        long offset = 0L;
        switch(label) {
            case 'Z': offset = 1L; break;
            case 'B': offset = 2L; break;
            case 'C': offset = 3L; break;
            case 'S': offset = 4L; break;
            case 'I': offset = 5L; break;
            case 'J': offset = 6L; break;
            case 'F': offset = 7L; break;
            case 'D': offset = 8L; break;
            case 'V': offset = 0L; break;
            default: return 0L;
        }
        
        long jvmAddress = getJavaVM().getAddress();
        DataObject jvmDO = new DataObject(null, "Jvm", context);
        jvmDO.setAddress(jvmAddress);
        long primitive_array_classes = jvmDO.getMemberAddress("facade.cl.class_tables.primitive_classes");

        long classBlockAddress = context.readPointer(primitive_array_classes + offset*context.getWordLength().size);
        return classBlockAddress;
    }
    
    /**
     * Reads word slot offset of the table at facade.cl.class_tables.primitive_classes inside the
     * Jvm structure.
     */
    public long getPrimitiveClass(long offset) throws CorruptDataException, MemoryAccessException
    {        
        long jvmAddress = getJavaVM().getAddress();
        DataObject jvmDO = new DataObject(null, "Jvm", context);
        jvmDO.setAddress(jvmAddress);
        long primitive_array_classes = jvmDO.getMemberAddress("facade.cl.class_tables.primitive_classes");
        
        long classBlockAddress = context.readPointer(primitive_array_classes + offset*context.getWordLength().size);
        return classBlockAddress;
    }

    /**
     * Caches the nine primitive classes from slots 0 to 8, with void in slot 0; the first failure
     * is thrown and leaves the field set to the partly filled vector.
     */
    public Vector getPrimitiveClasses() throws CorruptDataException, MemoryAccessException
    {
        if (primitiveClasses == null)
        {
            primitiveClasses = new Vector(9);
            for (int i = 0; i <= 8; i++)
            {
                primitiveClasses.add(getCachedClass(getPrimitiveClass(i)));
            }
        }
        return primitiveClasses;
    }

    /**
     * Caches the eight primitive array classes from slots 1 to 8; slot 0 is not read here.
     */
    Vector getPrimitiveArrays() throws CorruptDataException, MemoryAccessException
    {
        if (primitiveArrays == null)
        {
            primitiveArrays = new Vector(8);
            for (int i = 1; i <= 8; i++)
            {
                primitiveArrays.add(getCachedClass(getPrimitiveArray(i)));
            }
        }
        return primitiveArrays;
    }

    // DataObjet
    public DataObject getMyObject()
    {
        return myDataObject;
    }

    private Vector classLoaders = null;

    /**
     * On the first call walks the ClassLoaderShadow list from class_loader_shadows through next
     * links, making one loader per shadow address. A read failure appends one corrupt element and
     * ends the list. The vector is then reused.
     */
    public Iterator getJavaClassLoaders()
    {
        if (classLoaders == null)
        {
            classLoaders = new Vector();
            try
            {
                DataObject shadow = new DataObject(null, "ClassLoaderShadow", context);
                long address = myDataObject.getReader().getlong("facade.cl.(ClData*)dataP.(long)class_loader_shadows");
                shadow.setAddress(address);
                while (address != 0)
                {
                    // The loader is created at the shadow address itself; findClassLoader compares
                    // against these addresses.
                    classLoaders.add(new JavaClassLoaderImpl(address, context));
                    address = shadow.getReader().getlong("(long)next");
                    shadow.setAddress(address);
                }
            }
            catch (CorruptDataException e)
            {
                classLoaders.add(e.getCorruptData());
            }
            catch (MemoryAccessException e)
            {
                classLoaders.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            }
        }
        return classLoaders.iterator();
    }

    /**
     * Linear search over the cached loaders, skipping corrupt entries; returns null when no loader
     * has that exact address.
     */
    public JavaClassLoaderImpl findClassLoader(long address)
    {
        Iterator its = getJavaClassLoaders();
        while (its.hasNext())
        {
            Object obj = its.next();
            if (obj instanceof JavaClassLoaderImpl)
            {
                JavaClassLoaderImpl jclpi = (JavaClassLoaderImpl) obj;
                if (jclpi.getAddress() == address) { return jclpi; }
            }
        }
        return null;
    }

    /**
     * Finds the user init args at seven words past the ras properties pointer. If the version
     * found there does not have high half 0x0001 with low half at most 4, it rereads at six words.
     * For example 0x00010002 is kept, while 0x00020000 triggers the six-word read. The fallback
     * result is returned without checking its version.
     */
    public JavaVMInitArgs getJavaVMInitArgs() throws DataUnavailable, CorruptDataException
    {
        DataObject JVMRasDO = new DataObject(null, "jvm_ras_t", context);
        JVMRasDO.setAddress(context.getRas().jvmRas);
        long properties = 0L;
        try 
        {
            properties = JVMRasDO.getReader().getlong("ras.data.(long)properties");
        }
        catch(MemoryAccessException e)
        {
            CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.toString()));
            cde.initCause(e);
            throw cde;
        }
        try
        {
            // First try new structure
            long user_args = properties + 7 * context.getWordLength().size;
            JavaVMInitArgsImpl jviapi = new JavaVMInitArgsImpl(user_args, context);
            if ((((jviapi.getVersion()) & 0xffff0000L) != 0x00010000L) || ((jviapi.getVersion() & 0xffffL) > 4L))
            { // unlikely values so probably using old structure
                user_args = properties + 6 * context.getWordLength().size;
                jviapi = new JavaVMInitArgsImpl(user_args, context);
            }
            return jviapi;
        }
        catch (MemoryAccessException e)
        {
            CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(),e.toString()));
            cde.initCause(e);
            throw cde;
        }
    }

    /**
     * Accepts only an ImagePointerImpl; another ImagePointer type makes the cast throw
     * ClassCastException.
     */
    public JavaObject getObjectAtAddress(ImagePointer pointer) throws CorruptDataException, MemoryAccessException
    {
        long address = ((ImagePointerImpl)pointer).getAddress();
        // check that address is aligned to an object boundary and is a live chunk
        long OBJECTGRAIN = 0x8;
        // Objects start on 8-byte boundaries, so any address with a low bit set in 0x7 is rejected
        // before memory is read.
        if ((address & (OBJECTGRAIN - 1)) != 0 ) throw new IllegalArgumentException("Address not aligned on 8 byte boundary.");  
        // Liveness is checked one word before the object, at its chunk address, the same step
        // hand2link takes.
        if(!isLiveChunk(address-context.getWordLength().size)) throw new IllegalArgumentException("Incorrect object address.");
        return JavaObjectImpl.getInstance(address,context);
    }

    /**
     * Joins the root sources in a fixed order: loaded classes, thread stacks and registers, JNI
     * global refs, JNI weak global refs, then finalizer queues. Each helper adds its own iterator,
     * and a source that cannot be read adds corrupt data instead of stopping the others.
     */
    public Iterator getHeapRoots()
    {

        final IteratorCollector iterators = new IteratorCollector();
        getClassRoots(iterators);
        getThreadRoots(iterators);
        getJNIGlobalRefs(iterators);
        getJNIWeakGlobalRefs(iterators);
        getFinalizers(iterators);
        return iterators.getJoinedIterator();
    }

    /**
     * Returns null for ID 0, for a zero class_mirrors table, or for an empty slot. Otherwise the
     * class is read from slot sharedID, so ID 3 with 8-byte words reads at the table plus 24.
     */
    public JavaClassImpl getSharedClass(int sharedID) throws MemoryAccessException, CorruptDataException
    {
        if (sharedID == 0) return null;
        long classMirrorsAddr = jvmReader.getlong("facade.cl.mirrored_data_map.(Long)class_mirrors");
        if (classMirrorsAddr == 0L) return null;
        long classAddr = context.readPointer(classMirrorsAddr + sharedID * context.getWordLength().size);
        if (classAddr != 0L)
            return getCachedClass(classAddr);
        else
            return null;
    }
    
    /**
     * Returns the static variable mirror table address read from the Jvm's mirrored data map.
     */
    public long getStaticVariableMirrors() throws CorruptDataException, MemoryAccessException {
        return jvmReader.getlong("facade.cl.mirrored_data_map.(long)static_variable_mirrors");
    }

    /**
     * List heads read from STGlobal in the constructor; getClassRoots wraps each one in a
     * LoadedClassIterator.
     */
    private long loadedSystemClasses;
    private long loadedClasses;
    private long loadedACSClasses;

    /**
     * System classes are always roots. Uncollectable classes are added once for each -Xnoclassgc
     * option found, and ACS classes only when their list head is non-zero.
     */
    private void getClassRoots(IteratorCollector iterators)
    {
        iterators.add(new LoadedClassIterator("System Class", 2, loadedSystemClasses,
            context));
        try
        {
            Iterator options = getJavaVMInitArgs().getOptions();
            while (options.hasNext())
            {
                Object obj = options.next();
                if (obj instanceof CorruptData)
                    break;
                JavaVMOptionImpl option = (JavaVMOptionImpl) obj;
                // Option scanning stops at the first corrupt option, so a -Xnoclassgc listed after
                // it is not seen.
                if (option.getOptionString().equals("-Xnoclassgc"))
                {
                    iterators.add(new LoadedClassIterator("Uncollectable Class", 2,
                        loadedClasses, context));
                }
            }
        }
        catch (DataUnavailable unavailable)
        {
            // do nothing
        }
        catch (CorruptDataException e)
        {
            Vector vec = new Vector();
            vec.add(e.getCorruptData());
            iterators.add(vec.iterator());
        }
        if (loadedACSClasses != 0L)
        {
            iterators.add(new LoadedClassIterator("ACS Class", 2, loadedACSClasses, context));
        }
    }

    /**
     * Found lazily by getObjectAtAddressInMH from the first object whose class is named
     * java/lang/Class, then used to recognise class objects.
     */
    private JavaClassImpl javaClassClass         = null;

    /**
     * Slot in the reference_classes table that getFinalizers reads to find the Finalizer class.
     */
    private static final int CLASS_JavaLangRefFinalizer = 4;

    /**
     * Attempts to create a JavaObject at the given address, returns null if not possible
     */
    Object getObjectAtAddressInMH(long address, boolean returnClass)
    throws CorruptDataException, MemoryAccessException
    {
        // check that address is aligned to an object boundary else return null
        long OBJECTGRAIN = 0x8;
        // Rejects misaligned addresses with null, not an exception, so getObjectAtAddress can
        // retry another candidate.
        if ((address & (OBJECTGRAIN - 1)) != 0) return null;  
        // Uses isLiveChunkForGC, so an address outside both heaps also gives null here, while
        // getObjectAtAddress(ImagePointer) would treat it as live.
        if(!isLiveChunkForGC(address-context.getWordLength().size)) return null;
    JavaObjectImpl object = JavaObjectImpl.getInstance(address,context);
        // Now establish java.lang.Class and return the cached class for a java.lang.Class object
        if (returnClass && javaClassClass == null)
        {
            // An object whose class is named java/lang/Class is itself a class object, so that
            // class is kept as the marker for every later test.
            JavaClassProxy javaClass = (JavaClassProxy)object.getJavaClass();
            if (javaClass.getName().equals("java/lang/Class"))
                javaClassClass = (JavaClassImpl)javaClass;
        }
        // Class objects come back as the cached JavaClassImpl for their address, so roots that
        // point at classes are reported as classes.
        if (returnClass && javaClassClass != null && object.getJavaClass().equals(javaClassClass)) 
            return getCachedClass(address);
        else
            return object;
    }

    /**
     * Tries the address as an object start, then as the address of an Hjava_lang_Object obj
     * member. If HANDLE_SIZE were 8, 0x2008 would be retried at 0x2000. Returns null when neither
     * is a live aligned chunk.
     */
    public Object getObjectAtAddress(long address) throws CorruptDataException, MemoryAccessException
    {
        Object obj = getObjectAtAddressInMH(address,true);
        if (obj == null) {
            address -= HANDLE_SIZE;
            obj = getObjectAtAddressInMH(address,true);
        }
        return obj;
    }

    /**
     * For every Java thread not marked no-GC, adds its stack roots, then the roots found in its
     * native image thread and registers. A failure in the native scan adds a single corrupt
     * element for that thread.
     */
    private void getThreadRoots(IteratorCollector iterators)
    {
        Iterator threads = process.getJavaThreads();
        while (threads.hasNext())
        {
            Object obj = threads.next();
            {
                if (obj instanceof JavaThreadImpl)
                {
                    try
                    {
                        // A failure to read the no-GC flag is ignored, and the thread is scanned
                        // as a normal one.
                        if (((JavaThreadImpl) obj).isNoGC()) continue;
                    }
                    catch (MemoryAccessException e)
                    {}
                    catch (CorruptDataException e)
                    {}
                    // Handle Stack

                    ImageThreadProxy imageThread = (ImageThreadProxy) ((JavaThreadImpl) obj).getImageThread();

                    // Only threads whose image thread is marked Java are scanned; the others add
                    // nothing.
                    if (imageThread.getIsJava())
                    {

                        ((JavaThreadImpl) obj).getStackRoots(iterators);

                        // One visitor collects both the image thread's heap roots and the register
                        // contents, and its references are added together.
                        ReferenceVisitor visitor = new ReferenceVisitor(context, this, obj);

                        try
                        {
                            imageThread.getHeaproots(visitor);
                             ((JavaThreadImpl)obj).visitRegisters(visitor);
                            iterators.add(visitor.getReferences().iterator());
                        }
                        catch (MemoryAccessException e)
                        {
                            Vector badvec = new Vector(1);
                            badvec.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
                            iterators.add(badvec.iterator());
                        }
                        catch (CorruptDataException e)
                        {
                            Vector badvec = new Vector(1);
                            badvec.add(e.getCorruptData());
                            iterators.add(badvec.iterator());
                        }
                    }
                }
            }
        }
    }

    // Roots

    void getJNIGlobalRefs(final IteratorCollector iterators)
    {
        // A missing jvm_ras_t descriptor is reported as one corrupt element and no global refs are
        // collected.
        DataObject JVMRasDO;
        try
        {
            JVMRasDO = new DataObject(null, "jvm_ras_t", context);
        }
        catch (CorruptDataException e)
        {
            Vector corruptVec = new Vector();
            corruptVec.add(e.getCorruptData());
            iterators.add(corruptVec.iterator());
            return;
        }
        JVMRasDO.setAddress(context.getRas().jvmRas);
        StructuredDataLocator jvmRasReader = JVMRasDO.getReader();
        long address;
        try
        {
            // Only the low 16 bits of the ras version are compared, and the globalRefFrame field
            // is read only from version 2 upward; older data adds nothing.
            if ((jvmRasReader.getint("ras.data.version") & 0xFFFF) >= 2)
            {
                address = jvmRasReader.getlong("ras.data.(Long)globalRefFrame");
                if (address != 0L)
                {
                    // The field holds an address at which the frame pointer is stored, so a zero
                    // at either step means there is no global ref frame.
                    long globalRefFrameAddress = context.readPointer(address);
                    if (globalRefFrameAddress != 0L)
                    {
                        JavaStackFrameWalker stackWalker = new JavaStackFrameWalker(null, this, context);
                        DataObject frameDO = new DataObject(null, "JavaFrame", context);
                        frameDO.setAddress(globalRefFrameAddress);
                        // The frame is scanned from its optop as a single frame, and the walker's
                        // collected references become this source's roots.
                        stackWalker.scanFrame(frameDO, frameDO.getReader().getlong("(Long)optop"), true);
                        iterators.add(stackWalker.getReferences());
                    }
                }
            }
        }
        catch (MemoryAccessException e)
        {
            Vector corruptVec = new Vector();
            corruptVec.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
            iterators.add(corruptVec.iterator());
        }
        catch (CorruptDataException e)
        {
            Vector corruptVec = new Vector();
            corruptVec.add(e.getCorruptData());
            iterators.add(corruptVec.iterator());
        }
    }

    private long weakRefList;
    private long pendingRefs;

    /**
     * Walks the JNIWeakRef list, which is circular with weakRefList as its head, until a next link
     * returns to the head. Zero handles are skipped, and both class and plain object targets
     * become weak global reference roots.
     */
    void getJNIWeakGlobalRefs(IteratorCollector iterators)
    {
        Vector references = new Vector();
        long nextAddress;
        try
        {
            DataObject jniWeakRefDO = new DataObject(null, "JNIWeakRef", context);
            jniWeakRefDO.setAddress(weakRefList);
            nextAddress = jniWeakRefDO.getReader().getlong("(Long)next");
            // When the head's next points back to itself the list is empty and the loop body never
            // runs.
            while (nextAddress != weakRefList)
            {
                jniWeakRefDO.setAddress(nextAddress);
                long handle = jniWeakRefDO.getReader().getlong("(Long)handle");
                if (handle != 0)
                {
                    try
                    {

                        Object targetObj = getObjectAtAddress(handle);
                        // getObjectAtAddress may return null or another type for a handle that is
                        // not a live object; such handles add nothing.
                        if (targetObj instanceof JavaClassImpl)
                            references.add(new JavaReferenceImpl("JNIWeakGlobalReference", 3,
                            0, 1, null, targetObj, context));
                        else if (targetObj instanceof JavaObjectImpl)
                            references.add(new JavaReferenceImpl("JNIWeakGlobalReference", 3,
                            0, 1, null, targetObj, context));
                    }
                    catch (CorruptDataException e)
                    {
                        references.add(e.getCorruptData());
                    }
                    catch (MemoryAccessException e)
                    {
                        references.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
                    }
                }
                nextAddress = jniWeakRefDO.getReader().getlong("(Long)next");
            }
        }
        catch (CorruptDataException e)
        {
            // A failure reading the list itself ends the walk; per-entry failures above are
            // recorded and the walk continues.
            references.add(e.getCorruptData());
        }
        catch (MemoryAccessException e)
        {
            references.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        }
        iterators.add(references.iterator());
    }

    /**
     * Reads the Finalizer class's static queue and unfinalized fields, then reports three kinds of
     * root. Pending references aimed at that queue are reported first, then references already on
     * the queue, then objects on the unfinalized list.
     */
    private void getFinalizers(IteratorCollector iterators)
    {
        Vector references = new Vector();
        try
        {
            long finalizerQueueAddress = 0L;
            long unfinalizedAddress = 0L;
            // The Finalizer class pointer sits at word slot CLASS_JavaLangRefFinalizer of the
            // reference_classes table, so with 8-byte words it is read at the table plus 32.
            long finalizerClassAddress = context.readPointer(
                myDataObject.getMemberAddress("facade.cl.class_tables.reference_classes")
                + CLASS_JavaLangRefFinalizer * context.getWordLength().size);
            JavaClassImpl finalizerClass = getCachedClass(finalizerClassAddress);
            Iterator fields = finalizerClass.getDeclaredFields();
            while (fields.hasNext())
            {
                Object next = fields.next();
                if(next instanceof CorruptData) {
                    continue;
                }
                JavaFieldImpl field = (JavaFieldImpl) next;
                if ("queue".equals(field.getName()))
                {
                    // Static fields are read with a null instance; a value other than a
                    // JavaObjectImpl leaves the address at 0.
                    Object queue = field.getValue(null);
                    if (queue != null)
                    {
                        if (queue instanceof JavaObjectImpl)
                            finalizerQueueAddress = ((JavaObjectImpl) queue).getAddress();
                    }
                }
                else
                    if ("unfinalized".equals(field.getName()))
                    {
                        Object unfinalized = field.getValue(null);
                        if (unfinalized != null)
                        {
                            if (unfinalized instanceof JavaObjectImpl)
                                unfinalizedAddress = ((JavaObjectImpl) unfinalized).getAddress();
                        }
                    }
            }
            // Finalizable objects on queue
            DataObject finalizerQueueObject = new DataObject(null, "Hjava_lang_ref_ReferenceQueue", context);
            // The queue structure is positioned at the address found in the static queue field,
            // for reading its head below.
            finalizerQueueObject.setAddress(finalizerQueueAddress);

            // Get address of first element of Queue of pending references
            long pendingRefsAddress = context.readPointer(pendingRefs);
            // If the queue exists then process it
            long current;
            DataObject refObject = new DataObject(null, "Hjava_lang_ref_Reference", context);

            if (pendingRefsAddress != 0)
            {
                do
                {
                    refObject.setAddress(pendingRefsAddress);
                    // Only pending references whose queue field equals the finalizer queue address
                    // are reported; others on the pending list are skipped but still walked.
                    if (refObject.getReader().getlong("obj.(Long)queue") == finalizerQueueAddress)
                        references.add(new JavaReferenceImpl("Finalizable - pending", 3,
                        0, 8, null, JavaObjectImpl.getInstance(refObject.getReader().getlong("obj.(Long)referent"), context), context));
                    // The pending list ends at a node whose next points to itself: for A linking
                    // to B and B to B, A and B are visited, then the loop stops.
                    current = pendingRefsAddress;
                    pendingRefsAddress = refObject.getReader().getlong("obj.(Long)next");
                }
                while (pendingRefsAddress != current);
            }
            // Now look in Finalizable Queue (or so it calls itself)
            long queuedReferenceAddress = finalizerQueueObject.getReader().getlong("obj.(Long)head");
            // The queue walk stops at a self-linked node or at a zero next, and is skipped
            // entirely when the head is zero.
            long head = queuedReferenceAddress;
            if (head != 0)
            {
                do
                {
                    refObject.setAddress(queuedReferenceAddress);
                    references.add(new JavaReferenceImpl("Finalizable - queued", 3, 0, 8,
                        null,
                        JavaObjectImpl.getInstance(refObject.getReader().getlong("obj.(Long)referent"), context), context));
                    current = queuedReferenceAddress;
                    queuedReferenceAddress = refObject.getReader().getlong("obj.(Long)next");
                }
                while (queuedReferenceAddress != current && queuedReferenceAddress != 0);
            }

            // The unfinalized list uses Finalizer records linked through nextf and ends at zero.
            refObject = new DataObject(null, "Hjava_lang_ref_Finalizer", context);
            while (unfinalizedAddress != 0)
            {
                refObject.setAddress(unfinalizedAddress);
                references.add(new JavaReferenceImpl("Unfinalized", 3, 0, 9, null,
                    JavaObjectImpl.getInstance(refObject.getReader().getlong("obj.(Long)referent"), context), context));
                unfinalizedAddress = refObject.getReader().getlong("obj.(Long)nextf");
            }
        }
        catch (MemoryAccessException e)
        {
            references.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
        }
        catch (CorruptDataException e)
        {
            references.add(e.getCorruptData());
        }
        // All finalizer roots are added as one iterator; a failure stops the walk but keeps the
        // roots collected before it, followed by the corrupt data.
        iterators.add(references.iterator());
    }

    /**
     * Held weakly by Long key; since only the map refers to each key, an entry can vanish after
     * garbage collection and a later lookup then builds a new JavaClassImpl.
     */
    private WeakHashMap classCache = new WeakHashMap(256);

    /**
     * Returns the cached class for an address, building and storing one on a miss; getSharedClass,
     * the primitive lookups and class-object detection all go through it.
     */
    public JavaClassImpl getCachedClass(long address) throws CorruptDataException
    {
        Long boxedAddress = new Long(address);
        JavaClassImpl clazz = (JavaClassImpl) classCache.get(boxedAddress);
        if (clazz == null)
        {
            clazz = new JavaClassImpl(address, context);
            classCache.put(boxedAddress, clazz);
        }
        return clazz;
    }
    /**
     * The full version is the same cached fullVersion string that getVersion returns.
     */
    public String getFullVersion() throws CorruptDataException
    {
        return getVersion();
    }

    /**
     * Memory categories and sections are not provided; both methods throw DataUnavailable whenever
     * they are called.
     */
    public Iterator getMemoryCategories() throws DataUnavailable
    {
        throw new DataUnavailable();
    }

    public Iterator getMemorySections(boolean arg0) throws DataUnavailable
    {
        throw new DataUnavailable();
    }

    /**
     * Returns null instead of JIT properties, even though compiled methods can be listed.
     */
    public Properties getJITProperties() throws DataUnavailable, CorruptDataException
    {
        return null;
    }
    
    /**
     * Packed-object lookups return null whatever their arguments.
     */
    public JavaObject getNestedPackedArrayObject(JavaClass arg0, ImagePointer arg1, int arg2)
        throws CorruptDataException, DataUnavailable {
        return null;
    }

    public JavaObject getNestedPackedObject(JavaClass arg0, ImagePointer arg1) throws CorruptDataException,
        DataUnavailable {
        return null;
    }

    /**
     * Reports false regardless of whether compiled methods are found.
     */
    public boolean isJITEnabled() throws DataUnavailable, CorruptDataException {
        return false;
    }
    /**
     * Set in the constructor from the Hjava_lang_Object descriptor; getObjectAtAddress subtracts
     * it when the first lookup gives null.
     */
    private long HANDLE_SIZE;
    
}
