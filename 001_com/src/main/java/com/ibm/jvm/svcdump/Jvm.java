/*
 * Reads one JVM's state out of an address space in a dump and reports its Java heap. The
 * constructor follows the JVM block at jvmp to its storage globals, keeps the heap bounds,
 * allocation bitmap, GC counters and free-list head, and caches the class blocks on two class
 * chains. analyze then walks either the chunked main heap (analyze131Heap) or page-organised heaps
 * (analyzeHaifaHeap), and every object found goes through processObject. processObject counts
 * objects by name and sends class, instance and array records to the handler field. That field,
 * includeDead, the running totals and the name and class caches are shared by all reports, and
 * cbName sets the is131 layout choice the first time it reads a class block.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.findroots.Graph;
import com.ibm.jvm.findroots.HeapdumpContentHandler;
import com.ibm.jvm.findroots.PrintClient;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Table;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Nothing here is reset between walks, so counts and totals from several analyze calls add up.
 */
public final class Jvm extends Base {

    /**
     * Every dump read goes through this address space; a failed read surfaces as an exception from
     * its read methods.
     */
    AddressSpace	space;
    /**
     * Set by the first cbName call; from then on a class block whose layout disagrees with is131
     * raises an Error.
     */
    boolean 		checkedVersion = false;
    boolean 		is131 = false;
    boolean		printstrings;
    /**
     * Keyed by the address of a name's bytes, holding the decoded name, so each name is read from
     * the dump only once.
     */
    Hashtable 		names = new Hashtable(); // class name cache
    /**
     * Keyed by class block address. Filled from the constructor's class chains and from
     * java/lang/Class instances met in processObject.
     */
    Hashtable 		classes = new Hashtable(); // HeapClass cache
    /**
     * Object name to Integer count, raised by addCount for every object processObject sees,
     * including dead chunks when includeDead is set.
     */
    Hashtable 		livecounts = new Hashtable();
    Hashtable 		deadcounts = new Hashtable();

    int			jvmp;
    /**
     * Base of the block that follows jvmp at offset 340, or 348 in the post-RAS layout.
     */
    int			st;
    /**
     * Range used by the current heap walk and by stIsValidHandle. analyze131Heap and searchHeap
     * reset it to the main heap; the Haifa walk sets it to the block it found.
     */
    int			heapbase;
    int			heaplimit;
    int			mh_heapbase;
    int			mh_heaplimit;
    int			th_heapbase;
    int			th_heaplimit;
    int			freeObjectCtr;
    int			totalObjectCtr;
    int			freeList;
    /**
     * Address of the allocation bitmap: one bit per 8 bytes of main heap, so each 32-bit word
     * covers 256 bytes.
     */
    int			allocbits;
    /**
     * Last object processed; printed when a bad chunk length turns up.
     */
    int			lastaddress;

    /**
     * Receiver of analyze's records; null is allowed, and then objects are only counted and
     * java/lang/Class instances cached.
     */
    HeapdumpContentHandler handler;

    int			limit = 10;
    /**
     * Byte and object totals that processObject adds to on every call.
     */
    int			totalLength = 0;
    int			totalObjects = 0;

    static DateFormat 	df = DateFormat.getTimeInstance();

    boolean 		isPostRas;

    /**
     * Class block of java/lang/Class, found on first use by clJavaLangClass; 0 until then.
     */
    int 		clJavaLangClass;
    int			stglobal;	
    int			st_jab;
    int			longestTidChain;
    /**
     * Head of the chain that checkTidChain walks; 0 skips the check.
     */
    int			rootTid;

    /**
     * When set, analyze131Heap also feeds chunks without an allocation bit to processObject.
     */
    boolean		includeDead;
    Graph		graph;
    /**
     * Set by init; stays 0 when the typedefs have no such field.
     */
    int			mirrored_data_map;
    int			gcctr;
    int			last_compactgc;
    int			last_fullgc;
    /**
     * Built on first request by getHeap and kept for later calls.
     */
    Heap		heap;

    Jvm(AddressSpace space) {
	this.space = space;
	
	Base.assert_(false);
    }
    
    /**
     * Reads the JVM's control blocks in a fixed order: jvmp, then st, then stglobal, then st_jab
     * and the heap fields. A missing eyecatcher ends construction with an Error.
     */
    Jvm(AddressSpace space, int jvmp, boolean isPostRas) throws Exception {

	this.space = space;
	this.jvmp = jvmp;
	this.isPostRas = isPostRas;

	// This starting value can change: the first cbName call, made by addClassChain below, sets
	// is131 from the layout of the first class block it reads.
	this.is131 = true; // Can't be Haifa!

	if (Dump.debug) System.out.println("jvmp = " + hex(jvmp));

	expect(jvmp, "MAIN", false);
	// The post-RAS layout inserts 8 bytes. For example, jvmp 0x1000 gives st 0x1154, or 0x115C
	// post-RAS.
	if (isPostRas) 
	    st = jvmp + 340 + 8;
	else 
	    st = jvmp + 340;
	if (Dump.debug) System.out.println("st = " + hex(st));

	// In the post-RAS layout st starts with a STOR eyecatcher, and its fields sit 8 bytes further
	// on.
	if (isPostRas) {
	  expect(st, "STOR", false);
	  stglobal = space.readInt(st + 404 + 8);
	}
	else 
	  stglobal = space.readInt(st + 404);

	if (Dump.debug) System.out.println("stglobal = " + hex(stglobal));	

	// Skipping the 16-byte STDA header lets both layouts use the same offsets from stglobal for
	// the fields read next.
	if (isPostRas) {
	  expect(stglobal, "STDA", false);
	  stglobal += 16;
	}

	st_jab = space.readInt(stglobal + (isPostRas ? 12 : 12));
	if (Dump.debug) System.out.println("st_jab = " + hex(st_jab));	

       	int real_heapbase = space.readInt(stglobal + (isPostRas ? 20 : 20));
	if (Dump.verbose) System.out.println("real_heapbase = " + hex(real_heapbase));
       	int real_heaptop = space.readInt(stglobal + (isPostRas ? 24 : 24));
	if (Dump.verbose) System.out.println("real_heaptop = " + hex(real_heaptop));
       	int real_TH_limit = space.readInt(stglobal + (isPostRas ? 32 : 32));
	if (Dump.debug) System.out.println("real_TH_limit = " + hex(real_TH_limit));

       	int init_nursery_size = space.readInt(st_jab + (isPostRas ? 0 : 0));
	if (Dump.debug) System.out.println("init_nursery_size = " + hex(init_nursery_size));

       	int system_heap_next  = space.readInt(st_jab + (isPostRas ? 20 : 20));
	if (Dump.debug) System.out.println("system_heap_next = " + hex(system_heap_next));
       	int system_heap_limit = space.readInt(st_jab + (isPostRas ? 24 : 24));
	if (Dump.debug) System.out.println("system_heap_limit = " + hex(system_heap_limit));

       	int ACS_heap_next  = space.readInt(st_jab + (isPostRas ? 40 : 40));
	if (Dump.debug) System.out.println("ACS_heap_next = " + hex(ACS_heap_next));
       	int ACS_heap_limit = space.readInt(st_jab + (isPostRas ? 44 : 44));
	if (Dump.debug) System.out.println("ACS_heap_limit = " + hex(ACS_heap_limit));


       	mh_heapbase = space.readInt(stglobal + (isPostRas ? 36 : 36));
	if (Dump.debug) System.out.println("mh_heapbase = " + hex(mh_heapbase));
       	mh_heaplimit = space.readInt(stglobal + (isPostRas ? 40 : 40));
	if (Dump.debug) System.out.println("mh_heaplimit = " + hex(mh_heaplimit));
       	th_heapbase = space.readInt(stglobal + (isPostRas ? 44 : 44));
	if (Dump.debug) System.out.println("th_heapbase = " + hex(th_heapbase));
       	th_heaplimit = space.readInt(stglobal + (isPostRas ? 48 : 48));
	if (Dump.debug) System.out.println("th_heaplimit = " + hex(th_heaplimit));
       	allocbits = space.readInt(stglobal + (isPostRas ? 100 : 100));
	if (Dump.debug) System.out.println("allocbits = " + hex(allocbits));

	int loadedSystemClasses = space.readInt(stglobal + (isPostRas ? 136 : 136));
	if (Dump.debug) System.out.println("loadedSystemClasses = " + hex(loadedSystemClasses));
	// Loading this chain calls cbName for the first time, which fixes is131 and checkedVersion for
	// the whole object.
	if (loadedSystemClasses != 0) addClassChain(loadedSystemClasses, "System");

	int loadedAcsClasses = space.readInt(stglobal + (isPostRas ? 140 : 140));
	if (Dump.debug) System.out.println("loadedACSClasses = " + hex(loadedAcsClasses));
	if (loadedAcsClasses != 0) addClassChain(loadedAcsClasses, "ACS");

	gcctr = space.readInt(stglobal + (isPostRas ? 168 : 168));
	if (Dump.debug) System.out.println("gcctr = " + hex(gcctr));

	last_compactgc = space.readInt(stglobal + (isPostRas ? 172 : 172));
	if (Dump.debug) System.out.println("last_compactgc = " + hex(last_compactgc));

	int last_icompactgc = space.readInt(stglobal + (isPostRas ? 176 : 176));
	if (Dump.debug) System.out.println("last_icompactgc = " + hex(last_icompactgc));

	last_fullgc = space.readInt(stglobal + (isPostRas ? 180 : 180));
	if (Dump.debug) System.out.println("last_fullgc = " + hex(last_fullgc));

	int onlineCPUs = space.readInt(stglobal + (isPostRas ? 184 : 184));
	if (Dump.debug) System.out.println("onlineCPUs = " + hex(onlineCPUs));

	int maxedOutTLHs = space.readInt(stglobal + (isPostRas ? 188 : 188));
	if (Dump.debug) System.out.println("maxedOutTLHs = " + hex(maxedOutTLHs));

	int maxTLHSize = space.readInt(stglobal + (isPostRas ? 192 : 192));
	if (Dump.debug) System.out.println("maxTLHSize = " + hex(maxTLHSize));

	int num_hints =  space.readInt(stglobal + (isPostRas ? 960 : 960));
	if (Dump.debug) System.out.println("num_hints = " + hex(num_hints));

	int hint_first =  space.readInt(stglobal + (isPostRas ? 964 : 964));
	if (Dump.debug) System.out.println("hint_first = " + hex(hint_first));

	int hint_free =  space.readInt(stglobal + (isPostRas ? 968 : 968));
	if (Dump.debug) System.out.println("hint_free = " + hex(hint_free));

	// Walks the free hint list only to print it in debug mode; nothing is kept.
	int hint = hint_free;
	while (hint != 0) {
	    int length = space.readInt(hint);
	    int chunk = space.readInt(hint + 4);
	    int lru = space.readInt(hint + 8);
	    if (Dump.debug) System.out.println("hint chunk: " + hex(chunk) + " len: " + hex(length) + " lru: " + hex(lru));
	    hint = space.readInt(hint + 8);
	}

	// From offset 996 on, the post-RAS fields sit 4 bytes further. stglobal itself keeps the added
	// 4 after the constructor returns.
	if (isPostRas) stglobal += 4;
	int	fast_free_hint = space.readInt(stglobal + 996);
	freeObjectCtr = space.readInt(stglobal + 1016);
	if (Dump.verbose) System.out.println("freeObjectCtr = " + freeObjectCtr);
	totalObjectCtr = space.readInt(stglobal + 1020);
	if (Dump.verbose) System.out.println("totalObjectCtr = " + totalObjectCtr);
	freeList = space.readInt(stglobal + 1036);
	if (Dump.debug) System.out.println("freeList = " + hex(freeList));
	int	freeTail = space.readInt(stglobal + 1040);
	if (Dump.debug) System.out.println("freeTail = " + hex(freeTail));
	int	CT_deferredList = space.readInt(stglobal + 1044);
	if (Dump.debug) System.out.println("deferredList = " + hex(CT_deferredList));

	// The main heap is the default walk range until a Haifa walk replaces it.
	heapbase = mh_heapbase;
	heaplimit = mh_heaplimit;
    }
    /**
     * Follows next pointers at offset 0 of each tid, checking that the back pointer at offset 4
     * names the tid visited just before. Each mismatch prints a warning; a failed read prints the
     * tid being read and ends the walk.
     */
    void checkTidChain(final Document d) {
        int prev, tid;
        boolean warned = false;
        if (rootTid != 0) { 
            prev = 0;
            tid = 0;
            try {
                for (tid = rootTid; tid != 0; tid = space.readInt(tid)) {
                    int tprev = space.readInt(tid + 4);
                    if (tprev != prev) {
                        d.println("Warning! in tid " + hex(tid)
                                  + " prev pointer does not match! expected "
                                  + hex(prev) + " found " + hex(tprev));
                        warned = true;
                    }
                    prev = tid;
                }
            }
            catch (Exception x) {
                d.println("*** uh oh " + hex(tid));
            }
        }
        if (warned) d.println("");
    }

    /**
     * Picks the class-block layout from the first block: if the word at cb+28 points back at cb,
     * it takes the non-131 layout with the name pointer at cb+12; otherwise it takes the 131
     * layout with the name pointer at cb+64. Later blocks that disagree with that choice raise an
     * Error. The name is read byte by byte up to a zero byte, each byte becoming one char, and
     * then cached by the name pointer.
     */
    String cbName(int cb) throws Exception { 
        if (space.readInt(cb + 28) == cb) {
            if    (checkedVersion) {
                if    (is131 && (space.readInt(cb + 12) != cb)) //Something is wrong!
                    throw new Error("Blooming heck!"); 
            }
            else
                is131 = false;
        } 
        else {
            if    (checkedVersion) { 
                if    (!is131) 
                    throw new Error("Blooming heck!"); 
            }
            else
                is131 = true; // Can't be Haifa!
        }

        checkedVersion = true;

        int namep = is131 ? space.readInt(cb + 64) : space.readInt(cb + 12);

        String result = (String)names.get(new Integer(namep));
        if (result == null) {
            StringBuffer sb = new StringBuffer();
            int c;
            int p = namep;
            try { 
                while ((c = space.readUnsignedByte(p++)) != 0) 
                    sb.append((char)c); 
            }
            catch (Exception x) {
                // A failed read returns placeholder text without caching it, so a later call reads
                // the name again.
                return "(error reading " + hex(p) + ")";
            }
            result = sb.toString();
            names.put(new Integer(namep), result);
        }
        return result;
    }

    /**
     * Encodes the four-character eyecatcher as ISO 8859-1 when ascii is set and as Cp500 (EBCDIC)
     * otherwise. It turns the first four bytes into an int with Dump.getInt and compares that with
     * the word at addr, raising an Error on a mismatch.
     */
    void expect(int addr, String value, boolean ascii) throws Exception {
 	byte[] bytes;

        if (ascii)    
            bytes = value.getBytes("8859_1");
        else 
            bytes = value.getBytes("Cp500");
	
	int ebc = Dump.getInt(bytes, 0);
	int found = space.readInt(addr);
	if (found != ebc)
	    throw new Error("did not find expected eyecatcher! found " + hex(found) + " expected " + hex(ebc));
    }

    /**
     * Cache lookup first. A missing block is created, except for cb 0, which returns null.
     */
    HeapClass getClass(int cb) throws Exception {
	Integer x = new Integer(cb);
        HeapClass cc = (HeapClass)classes.get(x);
	if (cc == null && cb != 0) cc = addClass(cb, "Heap");
	return cc;
    }

    /**
     * Returns the cached HeapClass when there is one, so one class block always maps to the same
     * HeapClass object.
     */
    HeapClass addClass(int cb, String source) throws Exception {
	Integer x = new Integer(cb);
	HeapClass cc = (HeapClass)classes.get(x);
	if (cc == null) {
	    cc = new HeapClass(this, cb, cbName(cb));
	    classes.put(x, cc);
	}
	return cc;
    }

    /**
     * Each class block links to the next at cb+32. A failed read ends the chain but keeps the
     * classes already added.
     */
    void addClassChain(int cb, String source) { 

	try {
	    while (cb != 0) {
	        addClass(cb, source);
	        cb = space.readInt(cb + 32); // next class in chain
	    }
	}
	catch (Exception x) {
	    if (Dump.debug) 
    		System.out.println("Warning: dodgy cb in class chain: 0x" + Jvm.hex(cb));
	}
    }

    boolean isLive(int addr) {

        Tcb[] tcbs = space.tcbs();
        for (int i = 0; i < tcbs.length; i++) {
	    if (tcbs[i].inAllocCache(addr)) {
		System.out.println("yes! " + hex(addr));
		System.exit(1);
		return true;
	    }
        }
	return false;
    }


    /**
     * First reports every cached class to the handler with size 256. It then walks the main heap
     * chunk by chunk, using the allocation bit to decide which chunks are objects. Last, it walks
     * each thread allocation cache from cacheBlock+cacheSize up to cacheBlock+cacheOrigSize,
     * treating every chunk there as an object.
     */
    void analyze131Heap() throws Exception {
	
	heapbase = mh_heapbase;
	heaplimit = mh_heaplimit;

        for (Enumeration k = classes.elements(); k.hasMoreElements(); ) { 
	    HeapClass c = (HeapClass)k.nextElement();
	    if (handler != null) 
	        handler.classDump(c.address, cbName(c.address), c.staticReferences(), 256);
        }

        int chunkid = 0;
        for (int addr = heapbase; addr < heaplimit; ) {
            int offset = addr - heapbase;
            int abmi = offset >> 8;
            // Worked example: offset 0x1238 reads the bitmap word at allocbits+0x48. Its bit is
            // (0x1238>>3)&0x1f = 7, so the mask is 0x01000000.
            boolean isAlloc = (space.readInt(allocbits + (abmi << 2)) & (0x80000000 >>> ((offset >> 3) & 0x1f))) != 0;

            int chunkHeader = space.readInt(addr);
            // The mask drops the top two flag bits and the low three bits, so header 0x80000048
            // gives length 0x48, header included.
            int chunkLength = chunkHeader & 0x3ffffff8;
	    if (chunkLength > (1 << 28)) {
	        System.out.println("bad chunk at " + hex(addr) + " chunk[0] = " + hex(space.readInt(addr)));
		System.out.println("last address = " + hex(lastaddress));
	    }


            if (isAlloc) {
		// The object starts after the 4-byte chunk header, and its length excludes that header.
		processObject(addr + 4, chunkLength - 4);
	    }
	    else if (includeDead) {
	        try {
		    processObject(addr + 4, chunkLength - 4);
		}
		catch (Throwable x) {
		    // ignored
		}
	    }
	    // Logs progress every 0x20000 chunks, or on every chunk in verbose mode.
	    if (verbose() || ((chunkid % (0x10000 << 1)) == 0)) {
		 if (handler != null) 
	            handler.log("analyzing heap at " + hex(addr) + " total objects so far = " + totalObjects);
	    }
            addr += chunkLength;
            // A suspicious length is only printed. The loop stops only on length 0, which would
            // otherwise never advance addr.
            if ((chunkLength == 0) || (addr < 0) || (addr > heaplimit + 16)) {
                System.out.println("found bad length? " + hex(chunkLength));
            }
            if (chunkLength == 0)
		break;
	    chunkid++;
        }

        Tcb[] tcbs = space.tcbs();
        for (int i = 0; i < tcbs.length; i++) {
            int base = tcbs[i].cacheBlock();
            int newlyAllocdLen = tcbs[i].cacheSize();
            int len = tcbs[i].cacheOrigSize();

            // skip threads without an allocation cache

            if ((base == 0) || (len == 0) || (newlyAllocdLen == 0)) 
                continue;

            int addr = base + newlyAllocdLen;

            // A read failure ends the walk of this thread's cache only; the other threads are
            // still walked.
            try {
                while (addr < base + len) {
                    int newChunkHeader = space.readInt(addr);
                    int newChunkLength = newChunkHeader & 0x3ffffff8;

		    processObject(addr + 4, newChunkLength - 4);

                    addr += newChunkLength;
                    if ((newChunkLength == 0) || (addr < 0)) {
                           System.out.println("found bad length? " + hex(newChunkLength));
                    }
                    if (newChunkLength == 0) 
			break;
                }
	    }
            catch (Exception x) {
		// ignored
	    }
	}

    }

    /**
     * An object's first word points at its method table. Post-RAS tables begin with the ASCII
     * eyecatcher CLMT and hold the class block at +8; otherwise the class block is the table's
     * first word.
     */
    int methodsToClass(int address) throws Exception {

	if (isPostRas) {
	    expect(address, "CLMT", true);
	    return space.readInt(address + 8);
        }
        else 
            return space.readInt(address);
    }

    /**
     * Prints every main-heap word equal to v, scanning each chunk from addr+12, past the chunk
     * header and the object's two header words. Free chunks are searched too, since the allocation
     * bitmap is not consulted. Each hit names its holder as an array (flags bit 2), an object of a
     * named class, or unknown.
     */
    void searchHeap(int v) throws Exception { 

	heapbase = mh_heapbase;
	heaplimit = mh_heaplimit;
	System.out.println("searchHeap: value = " + hex(v) + " base = " + hex(heapbase) + " limit = " + hex(heaplimit));
        for (int addr = heapbase; addr < heaplimit; ) {
            int chunkHeader = space.readInt(addr);
            int chunkLength = chunkHeader & 0x3ffffff8;
	    for (int slot = addr + 12; slot < addr + chunkLength; slot += 4) {
		if (space.readInt(slot) == v) {
		    System.out.println("found it at " + hex(addr + 4));
		    int methods = space.readInt(addr + 4);
		    int flags = space.readInt(addr + 8);
		    if ((flags & 2) == 2) {
			System.out.println("found ref to " + hex(v) + " in array at " + hex(addr + 4));
		    }
		    else if (methods != 0) {
			String cbName = cbName(methodsToClass(methods));
			System.out.println("found ref to " + hex(v) + " in object " + cbName + " at " + hex(addr + 4));
		    }
		    else {
			System.out.println("found ref to " + hex(v) + " in unknown at " + hex(addr + 4));
		    }
		}
	    }
            // The zero-length test comes before advancing, so a chunk of length 0 is scanned once
            // and then ends the walk.
            if (chunkLength == 0)
		break;
            addr += chunkLength;
        }
    }

    /**
     * Checks the first word of each region in space.addresses for the HANC eyecatcher. A region
     * larger than 96 MiB (0x6000000 bytes) is taken as the heap: its first 4096 bytes are skipped
     * and the rest is walked page by page through processBlock.
     */
    void analyzeHaifaHeap() throws Exception {

        IntegerArray esp = space.addresses;

        for (int s = 0; s < esp.size(); s++) {

            int addr = esp.get(s);
            int eyecatcher = space.readInt(addr);
            if (eyecatcher == 0xc8c1d5c3) { // eyecatcher EBC for HANC
                int size = space.readInt(addr + 24);

		if (verbose()) System.out.println("found HANC at " + hex(addr)
			+ " length = " + hex(size) + " in asid " + space.hexId());
                if (size > 96 * 1024 * 1024) {

		    if (handler != null) handler.log("found Haifa Java heap of size 0x" + hex(size));
		    heapbase = addr + 4096;
		    heaplimit = addr + size;

                    int limit = addr + size;
                    for (addr += 4096; addr < limit; ) {
                        try {
                            int header = space.readInt(addr);
                            int flags = space.readInt(addr + 4);
                            addr += processBlock(addr);
                         } 
                         catch (Exception x) {
			    // this let us get what we could
			    if (verbose()) System.out.println("*** error reading " + hex(addr) + " ***");	
                            // An unreadable page is skipped whole, so the walk gets whatever the
                            // readable pages hold.
                            addr += 4096;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapts heap records to graph vertices and then prints the graph, naming vertices through
     * xgetName. Classes get size 300. Instances keep their own size, and with graph.nofinal set,
     * Finalizer instances are left out. Object arrays are sized at 4 bytes per kept reference, so
     * an array of 100 slots with 3 valid references gets size 12.
     */
    public void findRoots(Graph graph) throws Exception {


	this.graph = graph;

	analyze(new HeapdumpContentHandler() {
		public void log(String message) {
		    Graph.log(message);
		}
		public void classDump(int address, String className, int[] refs, int size) {
		    graph.addVertex(address, refs, 300);
		}
		public void addEdge(int a, int b) {
		    Base.assert_(false);
		}
		public void instanceDump(int address, String className, int[] refs, int size) {
		    if ((graph.nofinal) && className.equals("java/lang/ref/Finalizer")) return;
		    graph.addVertex(address, refs, size);
		}
		public void primitiveArrayDump(int address, int arrayType, int size) {
		    graph.addVertex(address, size);
		}
		public void objectArrayDump(int address, String className, int[] refs, int size) {
		    graph.addVertex(address, refs, refs.length << 2);
		}
		public void error(String message) {
		    Base.assert_(false);
		}
	});

	Graph.log("");
	Graph.log("end heap analysis");

	graph.print(new PrintClient() {
		public String getName(int address) {
		    return xgetName(address);
		}
	});
	
    }

    /**
     * The handler is stored in a field because processObject and analyze131Heap read it there, not
     * as a parameter. The walk is chosen from is131.
     */
    void analyze(HeapdumpContentHandler handler) throws Exception {

	this.handler = handler; // oh yes it is a global!
	if (handler != null) handler.log("begin heap analysis");
	if (is131) analyze131Heap(); else analyzeHaifaHeap();
    }

    /**
     * The handler must not be null, since log is called on it directly after the walk.
     */
    public void scanHeap(HeapdumpContentHandler handler, boolean includeDead) throws Exception {

	this.includeDead = includeDead;
        analyze(handler);
	handler.log("");
	handler.log("end heap analysis, cache misses = " + space.cacheMisses);
    }


    /**
     * Walks the heap, then prints the livecounts table and the totals. In verbose 131 mode it also
     * follows the free list (length at +0, next at +4), stopping at the first unreadable chunk.
     */
    public void analyzeHeap(final Document d, final HeapdumpContentHandler handler) throws Exception {

        analyze(handler);
	d.println("");
	d.println("*** dump of live objects in the heap ***");
	d.println("");
	printCounts(d, livecounts);
	d.println("");
	d.println("end heap analysis, cache misses = " + space.cacheMisses);
	d.println("total objects = " + totalObjects + " total length = " + totalLength);

        if (is131 && verbose()) { 

	    d.println("*** dump of free list: ***");
            int chunk = freeList;
            int freeTotal = 0;
    	    while (chunk != 0) {
                try {
                    int length = space.readInt(chunk);
                    freeTotal += length;
                    d.println("chunk = " + hex(chunk) + " free total = " + freeTotal);
                    int next = space.readInt(chunk + 4);
                    chunk = next;
                }
                catch (Exception x) {
                    d.println("*** problem reading chunk " + hex(chunk));
                    break;
                }
	    }
	}
    }

    /**
     * Prints to standard output, not to d. Listing instances enumerates the whole heap through
     * getHeap.
     */
    public void dumpClass(final Document d, HeapClass cc, boolean dumpObjects) throws Exception {
		
	HeapClass superclass = cc.cbSuperclass();
	System.out.println("class " + cc + " extends " + superclass);
	if (dumpObjects) {
	    for (Enumeration e = getHeap().getObjects(); e.hasMoreElements(); ) {
		HeapObject o = (HeapObject)e.nextElement();
		if (o.getHeapClass() == cc) System.out.println("    instance " + hex(o.address));
	    }
	}
	HeapMethod methods [] = cc.getMethods();
	for (int i = 0; i < methods.length; i++) {
	    HeapMethod method = methods[i];
	    System.out.println("    method " + method);
	    if (Dump.verbose) System.out.println("        local variable count " + method.mbLocalVariableCount());
	}
    }

    /**
     * The word at address is a method block, and the word at +12 points at the inlined-method
     * table. That table holds a count followed by 8-byte pairs of code offset and chain head. For
     * example, entry 2 is read from table+20 and table+24. Each chain node holds a method block at
     * +0 and the next node at +4, and the chain is printed joined by " <- ".
     */
    public void dumpMdata(final Document d, int address) throws Exception {
        int method_base = space.readInt(address);
        HeapMethod method = new HeapMethod(this, method_base);
        System.out.println("Dump of mdata at 0x" + hex(address));
        System.out.println("");
        System.out.println("Method: " + method.fullname());
        System.out.println("");
        int iMethodsTable = space.readInt(address + 12);
        if (iMethodsTable != 0) { 
            int count =  space.readInt(iMethodsTable);
            System.out.println("Found " + count + " inlined methods");
            System.out.println("");
            for (int i = 0; i < count; i++) {
                int offset = space.readInt(iMethodsTable + 4 + (i << 3));
                int addr = space.readInt(iMethodsTable + 8 + (i << 3));
                System.out.print("0x" + hex(offset) + ": ");
                boolean first = true;
                while (addr != 0) { 
                    int inlined_method_base = space.readInt(addr);
                    HeapMethod inlined_method = new HeapMethod(this, inlined_method_base);
                    System.out.print((first ? "" : " <- ") + inlined_method.fullname());
                    first = false;
                    addr = space.readInt(addr + 4);
                }
                System.out.println("");
            }
        }
    }

    public void dumpClasses(final Document d, HeapdumpContentHandler handler) throws Exception {

	System.out.println("Scanning heap, please wait...");
        // A null handler still lets processObject count objects and cache java/lang/Class
        // instances, so classes is complete before it is listed.
        analyze(null);
	System.out.println("");
	System.out.println("*** dump of classes in the heap ***");
	System.out.println("");

        for (Enumeration k = classes.elements(); k.hasMoreElements(); ) {
	    HeapClass c = (HeapClass)k.nextElement();
	    dumpClass(d, c, false);
        }
    }

    /**
     * Reads a Properties object: the bucket array at +8 and the bucket count at +12. Bucket i sits
     * at table_base+8+4i, so bucket 3 is read at +20. Entries hold the key at +12, the value at
     * +16 and the next entry at +20. The defaults table at +40 is appended recursively, after this
     * table's own rows.
     */
    void appendProperties(Table table, int base) throws Exception {
	
	Base.assert_(base > 0);
	Base.assert_(getName(base).equals("java/util/Properties"));
	int table_base = space.readInt(base + 8);
	int size = space.readInt(base + 12);
	for (int i = 0; i < size; i++) {
	    int element = space.readInt(table_base + 8 + (i << 2));
	    while (element != 0) { 
		int key = space.readInt(element + 12);
		int value = space.readInt(element + 16);
		table.addRow(space.readStringObject(key), space.readStringObject(value));
		element = space.readInt(element + 20);
	    }
	}
	int defaults = space.readInt(base + 40);
	if (defaults != 0) 
	    appendProperties(table, defaults);
    }

    /**
     * Takes the props static of java/lang/System. If that class is not cached, the table is added
     * with no rows.
     */
    public void dumpProperties(final Document d, HeapdumpContentHandler handler) throws Exception { 

	System.out.println("Scanning heap, please wait...");
        analyze(null);
	d.println("");
	d.println("*** dump of system properties ***");
	d.println("");

	Table t = new Table("key", "value");
	for (Enumeration k = classes.elements(); k.hasMoreElements(); ) {
	    HeapClass cc = (HeapClass)k.nextElement();
	    if ("java/lang/System".equals(cc.toString())) {
		appendProperties(t, cc.getStaticField("props"));
	        break;
	    }
	}
	d.addElement(t);
    }

    /**
     * Builds a count/name table in descending count order. The swap callback repeats every
     * exchange made on sizes in classes, so each name stays paired with its count.
     */
    void printCounts(final Document d, Hashtable counts) { 

	final String [] classes = new String[counts.size()];
	IntegerArray sizes = new IntegerArray();

	int i = 0;
	for (Enumeration k = counts.keys(); k.hasMoreElements(); ) { 
	     String c = (String)k.nextElement();
	     Integer size = (Integer)counts.get(c);
	     classes[i++] = c;
	     sizes.add(size.intValue());
	}

	sizes.reverseSort(new SortListener() {
	    public void swap(int i, int j) {
		String s = classes[i];
		classes[i] = classes[j];
		classes[j] = s;
	    }
	});

	Table t = new Table(new String[] { "count", "class"});
	for (int j = 0; j < counts.size(); j++) {
	    t.addRow(new String[] {
		"" + sizes.get(j), classes[j]
	    });
	}
	d.addElement(t);
    }


    /**
     * Bits 3 and 4 of flags give log2 of the element size, and 8 bytes of header are added. For
     * example, flags 0x52 gives shift 2 (4-byte elements), so 10 elements take 48 bytes.
     */
    final int arrayLength(int flags, int len) {
	int ash = (flags >> 3) & 0x3;
	len *= (1 << ash);
	len += 8;

	return len;
    }

    /**
     * Returns how many bytes to advance. An unknown flags word skips one 4096-byte page. An array
     * of 2048 bytes or more is processed alone and skipped by its length rounded up to whole
     * pages. Any other page is assumed to hold objects of one fixed size, found by trial.
     */
    int processBlock(int addr) throws Exception {
	int header = space.readInt(addr);
        int flags = space.readInt(addr + 4);
	
	int len, ilen;

	if (((flags & 2) == 0) || flags > 0x5a) {
	    if (flags != 0) {
		if (verbose()) System.out.println("unknown block flags at " + hex(addr));
		return 4096;
	    }
	    else {
		ilen = 8;
	    }
        }
	else {
	    ilen = arrayLength(flags, header);
	    if (ilen < 2048) { // normal len?
		len = (ilen + 3) & ~3;
	    }
	    else { // oversized, process it and skip length differently
		processObject(addr, ilen);
	        // For example, ilen 5000 rounds up to 8192.
	        ilen = (ilen + 4095) & ~4095;
		return ilen;
	    }
	}
	// if we get here, it must be one of those funny page-aligned
	// blocks that contain objects of known size
	// start by assuming that the object size is ilen, steadily 
	// increase this till our test passes for every single item

	boolean success = true;
	// Tries slot sizes from the first item's length rounded up to 4, growing by 4 below 2048. A
	// size passes only if every later slot in the page starts with something object-like.
	len = (ilen + 3) & ~3;
	for (; len < 2048; len = (len + 4)) {
	    success = true;
	    for (int naddr = addr + len; naddr < addr + 4096; naddr += len) {
		// getArrayLength must return the same len all the way down the page
		// but does not need to return it at the beginning of the page
		int nheader = space.readInt(naddr);
		int nflags = space.readInt(naddr + 4);
		if (((nflags & 2) == 2) && nflags <= 0x5a) {
		    int nilen = arrayLength(nflags, nheader);
		    // A later array may be shorter than the slot, but never longer.
		    if (nilen <= len) continue;
		    success = false;
		    break;
		}
		// not an array header. see if we are just in a block of objects
        	else if ((nflags != 0) 
		    || ((nheader != 0) && nheader < 0x10000000) 
		    || ((nheader & 3) != 0)) {
		    success = false;
		    break;
		}
		else { // might be an object 
		    try {
		        if (nheader != 0) {
			    // These reads only check that nheader leads to a readable method block; a failed
			    // read rejects this slot size.
			    int method_base = space.readInt(nheader);
			    int nbucket_size = space.readInt(method_base + 12);
		        }
		    }
		    catch (Exception x) {
			success = false;
		        break;
		    }
		}
		
	    }
	    if (success) break;
	}
	// When no size passes, the page is skipped without processing anything in it.
	if (success) {
	    // if we're here, we can walk the page object by object
	    for (int i = addr; i < addr + 4096; i += len) {
		processObject(i, len);
	    }
	    return 4096;
	}

        if (verbose()) System.out.println("couldn't figure out " + hex(addr));
	return 4096;
    }


    /**
     * The current walk range or the th range, checked with half-open bounds. Used to keep only
     * references that point into a heap.
     */
    boolean stIsValidHandle(int handle) {
	return ((handle >= heapbase && handle < heaplimit)
		|| (handle >= th_heapbase && handle < th_heaplimit));
    }

    void addCount(int addr) {
	String name = getName(addr);
	Integer count = (Integer)livecounts.get(name);
	if (count == null) {
	    livecounts.put(name, new Integer(1));
	}
	else {
	    livecounts.put(name, new Integer(count.intValue() + 1));
	}
    }

    boolean is_normal_object(int flags) {
	return (flags & 2) == 0;
    }

    /**
     * The first class block named java/lang/Class is cached; later calls only compare addresses.
     */
    boolean clJavaLangClass(int cb) throws Exception {
	if (clJavaLangClass != 0) {
	    return cb == clJavaLangClass;
	}
	else if (cbName(cb).equals("java/lang/Class")) {
	    clJavaLangClass = cb;
	    return true;
	}
	return false;
    }

    /**
     * Adds to the totals and livecounts for every call. A normal object whose class is
     * java/lang/Class is itself registered as a class block. Other normal objects report the
     * references found through their class's offset table. Arrays report their references (flags
     * 0x12) or their element type, but only when a handler is set.
     */
    void processObject(int addr, int len) throws Exception {
	totalLength += len;	
	totalObjects += 1;

	lastaddress = addr;

        int header = space.readInt(addr);
        int flags = space.readInt(addr + 4);
	
	addCount(addr);

        if    (is_normal_object(flags)) {
	    try { 
		int cb = methodsToClass(header);

	        if (clJavaLangClass(cb)) {
		    HeapClass cc = addClass(addr, "Middleware");
                    if (handler != null) {
                        handler.classDump(addr, cbName(addr), cc.staticReferences(), len);
                    }
                }
                else if (handler != null) {
                    IntegerArray v = null;
                    int cboffsets = cbObjectOffsets(cb);
                
                    if (cboffsets != 0) { 
                        while (true) {
                            // Offsets are 16-bit, end at 0 and must be odd. The field is read at
                            // addr+7+offset, so offset 5 reads addr+12.
                            int offset = space.readShort(cboffsets);
                            if (offset == 0) break;
		            Base.assert_(offset > 0);
		            Base.assert_(offset < len);
		            Base.assert_((offset & 1) != 0);
                            int found = space.readInt(addr + 7 + offset);
                            if ((found != 0) && stIsValidHandle(found)) {
                                if    (v == null) 
                          	    v = new IntegerArray();
                                v.add(found);
                            }
                            cboffsets += 2;
                        } 
                    }

		    int refs[] = (v == null) ? new int[0] : v.toArray();
                    handler.instanceDump(addr, cbName(cb), refs, len);
                }
            }
            catch (Exception x) {
		// Every failure here becomes an Error. The stack trace is printed only when dead chunks
		// are excluded, and analyze131Heap swallows the Error for dead chunks.
		if (!includeDead) x.printStackTrace();
                throw new Error("yuk");
            }
	}
        else if ((flags > 0 && flags <= 0x5a) && (handler != null)){ // array header
	    if (flags == 0x12) {
		IntegerArray v = null;
		// In a reference array the header word is the element count, and elements start at addr+8.
		for (int j = 0; j < header; j++) {
                    int found = space.readInt(addr + 8 + (j << 2));
                    if ((found != 0) && stIsValidHandle(found)) {
                         if (v == null)
                             v = new IntegerArray();
                         v.add(found);
                    }
                }
		// The element class block follows the last element; with 3 elements it is read at addr+20.
		int cb = space.readInt(addr + 8 + (header << 2));
		int refs[] = (v == null) ? new int[0] : v.toArray();
                handler.objectArrayDump(addr, cbName(cb), refs, len);
            }
	    else {
                int ash = (flags >> 3) & 0xf;
		int type = ash;
		// type is 4 for boolean, 5 for char, 6 for float 
		// 7 for double, 8 for byte, 9 for short
		// 10 for int, 11 for long
		handler.primitiveArrayDump(addr, type, len);
	    }
	} // is array..
    }
    /**
     * The class block keeps a pointer to its reference-offset table at +184; 0 means no fields are
     * read.
     */
    int cbObjectOffsets(int cb) throws Exception {

        return space.readInt(cb + 184);
    }

    /**
     * Indexed by flags bits 3 to 6; with 16 entries, every 4-bit value has a name.
     */
    String [] arrayName = new String [] {
	"unknown array type", "unknown array type",
	"array of references", "unknown array type",
	"array of boolean", "array of char",
	"array of float", "array of double",
	"array of byte", "array of short",
	"array of int", "array of long",
	"unknown array type", "unknown array type",
	"unknown array type", "unknown array type",
    };

    int finalClass;
    boolean foundFinalClass;

    /**
     * Public entry used by findRoots' PrintClient to name graph vertices.
     */
    public String xgetName(int addr) {
	return getName(addr);
    }

    /**
     * Arrays are named from arrayName. With printstrings set, a char array shows up to its first
     * 40 chars instead, interned, so each distinct text becomes its own livecounts entry. Any read
     * failure returns "error", which verifyheap checks for.
     */
    public String getName(int addr) {
	try { 
            int flags = space.readInt(addr + 4);
            if ((flags & 2) == 2) {  
                int astype = (flags >> 3) & 0xf;
		if (astype == 5 && printstrings) { // char array
		    int len = space.readInt(addr);
		    if (len > 40) len = 40;
		    char c[] = new char [len];
		    for (int i = 0; i < len; i++) {
			c[i] = (char)space.readShort(addr + 8 + (i << 1));
		    }
		    return ("array of char: " + new String(c)).intern();
		}
		else {
		    return arrayName[astype];
		}
	    }
	    else { // not array
                int header = space.readInt(addr);
                int cb = methodsToClass(header);
                return cbName(cb);
            }
	}
	catch (Exception dontcare) {
	}
	return "error";
    }

    /** Offset of a field in the dump's typedefs; throws Error when the type or field is absent. */
    static int offsetof(String type, String field) {
	return CType.offsetof(type, field, -1);
    }

    /** Reads what the typedefs give beyond the fixed layout: the shared class mirrors. */
    void init() throws Exception {
	// offsetof signals an absent type or field with an Error, which leaves the map at 0;
	// exceptions from the read pass to the caller.
	try {
	    mirrored_data_map = space.readInt(jvmp + offsetof("Jvm", "mirrored_data_map"));
	} catch (Error e) {
	    mirrored_data_map = 0;
	}
    }

    AddressSpace space() {
	return space;
    }

    int totalObjectCtr() {
	return totalObjectCtr;
    }

    /**
     * Created lazily, so every caller shares one Heap per Jvm.
     */
    public Heap getHeap() {
	if (heap == null) heap = new Heap(this);
	return heap;
    }

    Enumeration getClasses() {
	return classes.elements();
    }

    /** The class of the object at addr: arrays get an array class, others their class block's. */
    HeapClass getObjectClass(int addr) throws Exception {
	int flags = space.readInt(addr + 4);
	if ((flags & 2) == 2) {
	    int type = (flags >> 3) & 0xf;
	    if (flags != 0x12) return HeapClass.getPrimitiveArrayClass(type);
	    // As in processObject, the element class block follows the elements: with a count of 2 it
	    // is read at addr+16.
	    int cb = space.readInt(addr + 8 + (space.readInt(addr) << 2));
	    return getClass(cb).getArrayClass();
	}
	return getClass(methodsToClass(space.readInt(addr)));
    }

    /** A main-heap chunk is live when its allocation bit is set; other chunks count as live. */
    boolean isLiveChunk(int chunk) {
	if (chunk < mh_heapbase || chunk >= mh_heaplimit) return true;
	try {
	    int offset = chunk - mh_heapbase;
	    // Same bit arithmetic as analyze131Heap: one bit per 8 bytes, one word per 256 bytes.
	    return (space.readInt(allocbits + ((offset >> 8) << 2)) & (0x80000000 >>> ((offset >> 3) & 0x1f))) != 0;
	} catch (Exception e) {
	    // An unreadable bitmap word counts the chunk as dead.
	    return false;
	}
    }

    /** Reports one object to the given handler, leaving this JVM's own handler as it was. */
    void processObject(int addr, int len, HeapdumpContentHandler h, boolean includeDead) throws Exception {
	HeapdumpContentHandler saved = handler;
	boolean savedDead = this.includeDead;
	handler = h;
	this.includeDead = includeDead;
	try {
	    processObject(addr, len);
	} finally {
	    handler = saved;
	    this.includeDead = savedDead;
	}
    }

    public void dumpObject(final Document d, int addr) throws Exception {
	HeapObject o = getHeap().getObject(addr);
	// Chunk size and children come from the Heap view, not from a fresh walk.
	d.println("object " + hex(addr) + " class " + getName(addr) + " size " + o.getChunkSize());
	HeapObject[] refs = o.getChildren();
	for (int i = 0; refs != null && i < refs.length; i++) {
	    d.println("    ref " + hex(refs[i].address) + " " + getName(refs[i].address));
	}
    }

    public void dumpNative(final Document d, HeapdumpContentHandler handler) throws Exception {
	// Walking first adds java/lang/Class instances to classes, so their native methods are listed
	// too.
	analyze(handler);
	Table t = new Table("method", "native routine");
	for (Enumeration k = classes.elements(); k.hasMoreElements(); ) {
	    HeapClass c = (HeapClass)k.nextElement();
	    HeapMethod[] methods = c.getMethods();
	    for (int i = 0; i < methods.length; i++) {
		if (methods[i].mbIsNative())
		    t.addRow(methods[i].fullname(), hex(methods[i].mbJNIRoutine()));
	    }
	}
	d.addElement(t);
    }

    /** Every java/util/Properties object of the heap, each as its own table. */
    public void dumpAllProperties(final Document d, HeapdumpContentHandler handler) throws Exception {
	// Each object's name is checked before appendProperties, whose own assertion would otherwise
	// fail.
	for (Enumeration e = getHeap().getObjects(); e.hasMoreElements(); ) {
	    HeapObject o = (HeapObject)e.nextElement();
	    if ("java/util/Properties".equals(getName(o.address))) {
		d.println("");
		d.println("*** properties at " + hex(o.address) + " ***");
		Table t = new Table("key", "value");
		appendProperties(t, o.address);
		d.addElement(t);
	    }
	}
    }

    /**
     * Prints the counters the constructor read; no heap walk is needed.
     */
    public void dumpverbosegc(final Document d) throws Exception {
	d.println("gc count = " + gcctr);
	d.println("last compacting gc = " + last_compactgc);
	d.println("last full gc = " + last_fullgc);
	d.println("objects = " + totalObjectCtr + " free = " + freeObjectCtr);
    }

    /** The java.fullversion system property, else java.version. */
    void printversion() throws Exception {
	// Finds only classes already cached, either from the constructor's chains or from an earlier
	// analyze. Prints without a newline.
	for (Enumeration k = classes.elements(); k.hasMoreElements(); ) {
	    HeapClass cc = (HeapClass)k.nextElement();
	    if ("java/lang/System".equals(cc.toString())) {
		int props = cc.getStaticField("props");
		String version = findProperty(props, "java.fullversion");
		System.out.print(version != null ? version : findProperty(props, "java.version"));
		return;
	    }
	}
	System.out.print("(unknown)");
    }

    /** The value of key in a Properties object laid out as appendProperties reads it, or null. */
    String findProperty(int base, String key) throws Exception {
	int table_base = space.readInt(base + 8);
	int size = space.readInt(base + 12);
	for (int i = 0; i < size; i++) {
	    for (int e = space.readInt(table_base + 8 + (i << 2)); e != 0; e = space.readInt(e + 20)) {
		if (key.equals(space.readStringObject(space.readInt(e + 12))))
		    return space.readStringObject(space.readInt(e + 16));
	    }
	}
	int defaults = space.readInt(base + 40);
	// Not found here, so the defaults chain is searched in the same way.
	return defaults != 0 ? findProperty(defaults, key) : null;
    }

    /** The static references of every class: the roots of the heap beside the thread stacks. */
    void printroots() throws Exception {
	// A null handler walk caches java/lang/Class instances, so their statics count as roots too.
	analyze(null);
	for (Enumeration k = classes.elements(); k.hasMoreElements(); ) {
	    HeapClass c = (HeapClass)k.nextElement();
	    int[] refs = c.staticReferences();
	    for (int i = 0; i < refs.length; i++)
		System.out.println("root " + hex(refs[i]) + " " + getName(refs[i]) + " from class " + c);
	}
    }

    /**
     * Objects the collector may not move: a chunk header with its top bit set is pinned, with the
     * next bit dosed (referenced from a stack).
     */
    void printdosed() throws Exception {
	PinnedObjects pinned = new PinnedObjects();
	for (int addr = mh_heapbase; addr < mh_heaplimit; ) {
	    int header = space.readInt(addr);
	    int length = header & 0x3ffffff8;
	    // header>>>30 keeps the top two bits as the reason: header 0x80000040 gives reason 2
	    // (pinned) and length 0x40. Only live chunks are listed.
	    if ((header & 0xc0000000) != 0 && isLiveChunk(addr)) pinned.add(addr + 4, header >>> 30);
	    if (length == 0) break;
	    addr += length;
	}
	pinned.sort();
	for (int i = 0; i < pinned.objects.size(); i++) {
	    int reason = pinned.reasons.get(i);
	    System.out.println(hex(pinned.objects.get(i)) + " " + getName(pinned.objects.get(i)) + " "
			       + ((reason & 2) != 0 ? "pinned" : "") + ((reason & 1) != 0 ? " dosed" : ""));
	}
	System.out.println("pinned/dosed objects = " + pinned.objects.size());
    }

    /** Walks the main heap chunk by chunk, checking lengths and the class of each live object. */
    void verifyheap() throws Exception {
	int chunks = 0, errors = 0;
	for (int addr = mh_heapbase; addr < mh_heaplimit; chunks++) {
	    int length = space.readInt(addr) & 0x3ffffff8;
	    // A zero or overrunning length leaves no way to find the next header, so the walk stops
	    // there.
	    if (length == 0 || addr + length > mh_heaplimit) {
		System.out.println("bad chunk length " + hex(length) + " at " + hex(addr));
		errors++;
		break;
	    }
	    // getName returns "error" when the object's class cannot be read, so this flags live
	    // chunks with unreadable headers.
	    if (isLiveChunk(addr) && "error".equals(getName(addr + 4))) {
		System.out.println("bad object at " + hex(addr + 4));
		errors++;
	    }
	    addr += length;
	}
	System.out.println("heap verified: " + chunks + " chunks, " + errors + " errors");
    }

    /** Walks the free list: each free chunk must lie in the main heap, after the one before it. */
    void verifysubpools() throws Exception {
	int count = 0, total = 0, errors = 0, prev = 0;
	for (int chunk = freeList; chunk != 0; chunk = space.readInt(chunk + 4), count++) {
	    // The free list must run in ascending address order inside the main heap: chunk 0x2000
	    // after 0x3000 is reported and ends the walk.
	    if (chunk < mh_heapbase || chunk >= mh_heaplimit || chunk <= prev) {
		System.out.println("bad free chunk " + hex(chunk) + " after " + hex(prev));
		errors++;
		break;
	    }
	    total += space.readInt(chunk);
	    prev = chunk;
	}
	System.out.println("free chunks = " + count + " free total = " + total + " errors = " + errors);
    }

    /**
     * Lower-case with no leading zeros; negative values print as two's complement, so hex(-1) is
     * "ffffffff".
     */
    static String hex(int x) { 
	return Integer.toHexString(x);
    }

    /** The jvmp address, as Dump prints a JVM. */
    public String toString() {
	return hex(jvmp);
    }
	
    public int asid() { 
        return space.id;
    }
}
