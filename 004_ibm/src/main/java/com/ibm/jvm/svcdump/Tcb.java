/*
 * Models one thread of a dumped address space for a dump formatter. The constructor follows
 * pointer chains out of the thread's control block in dumped memory to find the thread id, the JVM
 * execution environment (ee) and the top save area of its native stack, trying a series of
 * locations until one yields a believable chain. That topDsa is the root for native frames, the
 * stack array, stack segments and where(). The ee, and the jit execution environment behind it,
 * drive the Java stack walk and the exception and allocation-cache reports. Failing registers,
 * stacks and cache fields are computed on first use and kept in fields, and most read failures
 * become zero, null, false or -1 instead of propagating.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvJavaStack;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvNativeStack;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Row;
import com.ibm.jvm.util.html.Table;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Fields are filled in by the constructors' probing; accessors below only read them or compute
 * cached derivatives from them.
 */
public class Tcb extends DvThread {
    AddressSpace space;
    /**
     * Raw address picked by the is* probes or findBestDsa; the constructor turns it into topDsa on
     * the non-xplink path.
     */
    int topDsaAddress;
    /**
     * Newest save area of the native chain, walked toward older frames with previous(); stays null
     * when no probe produced one, and many methods then return empty or null.
     */
    LEDataSaveArea topDsa;
    /**
     * Filled on the first stack() call and never refreshed.
     */
    LEDataSaveArea[] stack;
    /**
     * Address of the control block in the dump; it is also this thread's identity through hexId()
     * and toString().
     */
    int tcbid;
    /**
     * Read from the chain tcb -> stcb -> otcb -> thli in the constructor; zero means no JVM thread
     * was found, and the tid_* readers then return -1.
     */
    int tid;
    /**
     * Execution environment address located by findEE or oldFindEE from tid; reset to zero when
     * the thread's type stays unknown.
     */
    int ee;
    /**
     * Read from a fixed offset inside ee; a nonzero value is what makes isJava() true and lets the
     * constructor register a Jvm.
     */
    int jvmp;
    int state;
    Caa caa;
    String type;
    boolean isKnownType;
    boolean scannedTid;
    /**
     * Maps each traced psw, boxed as an Integer, to the number of times addTraceEntry saw it.
     */
    Hashtable traceTable;
    Function[] traceFunctions;
    /**
     * These four offsets form the chain tcb+STCB -> stcb+OTCB -> otcb+THLI -> thli+TID that the
     * constructor uses to find tid.
     */
    static final int STCB = 312;
    static final int OTCB = 216;
    static final int THLI = 188;
    static final int TID  = 52;

    /**
     * Set by findEE, oldFindEE or the smcb.firstDS probe; is141 routes getJavaStack to
     * get141JavaStack and enables the native segments in stackSegments, and is131 gates the
     * exception and alloc cache reports.
     */
    boolean is131 = false, is141 = false;

    /**
     * Turned on from Dump.debug or when tcbid equals the svcdump.debugtcb property, so diagnostics
     * can be limited to one thread.
     */
    boolean verbose = false;

    // is this VM a post RAS one?
    boolean isPostRas = false;
    /**
     * Returns the first process of the address space, so it depends on space holding at least one.
     */
    public DvProcess getProcess() {
	return((space.getProcesses())[0]);
    }
    public String id() {
	return(hexId());
    }
    public boolean isJava() {
	if (jvmp != 0) return(true);
	return(false);
    }

    /* failing registers if we could not find any dsas */
    int[] failingRegisters;
    /**
     * Returns the array cached by isRtwa or the rtwa stage of findXplinkDsa; otherwise reads 18
     * words starting 8 bytes into the block pointed to from cib+36, but only when that block's
     * first word matches the expected eyecatcher. Only a successful read is cached, so a failed
     * lookup is retried on every call, and a null caa ends up as null through the catch.
     */
    public int[] failingRegisters() {
	if (failingRegisters != null) return(failingRegisters);
	try {
	    int cib = caa.cib();
	    int zmch = space.readInt(cib + 36);
	    int eye = space.readInt(zmch);
	    if (eye != 0xe9d4c3c8) return(null);
	    int[] failingRegisters = new int[18];
	    // Word i sits at zmch + 8 + 4*i; for example i=17 is read from zmch+76, the slot
	    // failingPsw uses.
	    for (int i=0; i<failingRegisters.length; i++)
		failingRegisters[i] = space.readInt(zmch + 8 + (i<<2));
	    return(this.failingRegisters = failingRegisters);
	} catch (Exception e) {
	    return(null);
	}
    }

    Jvm jvm;

    boolean dodgy = false;
    public boolean isDodgy() {
	return(dodgy);
    }
    
    public DvAddress eeAddress() {
	return(new Address(ee));
    }

    /**
     * Builds a new array on every call by walking previous() from topDsa; returns an empty array
     * when topDsa is null.
     */
    public DvNativeFrame[] getNativeFrames() {
	Vector v = new Vector();
	for (LEDataSaveArea dsa=topDsa; dsa != null; dsa=dsa.previous()) {
	    v.add(new NativeFrame(dsa));
	}
	return((DvNativeFrame[]) v.toArray(new DvNativeFrame[0]));
    }
    public DvJavaFrame[] getJavaFrames() {
	throw new Error("unimplemented method");
    }
    public DvAddress getPSW() {
	throw new Error("unimplemented method");
    }
    public DvRegister[] getRegisters() {
	return(null);
    }

    /**
     * Returns the frame pointer stored in the execenv at ee, at the offset CType.offsetof gives
     * for execenv.current_frame.
     */
    public int current_frame() throws Exception {
	int current_frame_off = CType.offsetof("execenv", "current_frame", 8);
	int current_frame = space.readInt(ee + current_frame_off);
	return(current_frame);
    }

    JavaStack javaStack;
    /**
     * Starts from the frame JavaFrame builds for this thread and follows previous() until null.
     * Unlike the 1.3.1 path in getJavaStack, trailing frames with no method block are kept. The
     * result is stored in javaStack, while an exception leaves the field as it was (null on a
     * first call), and a missing mb on the first frame is only reported.
     */
    public DvJavaStack get141JavaStack() {
	try {
	    JavaFrame javaf = new JavaFrame(this);
	    if (javaf.mb() == null)
		if (verbose) System.out.println("in " + this + " no mb for java frame " + javaf);
	
	
	    Vector v = new Vector();
	    while (javaf != null) {
		if (verbose) System.out.println("in " + this + " adding java frame " + javaf);
		v.add(javaf);
		javaf = (JavaFrame) javaf.previous();
	    }
	    DvJavaFrame[] javaFrames = (DvJavaFrame[]) v.toArray(new DvJavaFrame[0]);
	    javaStack = new JavaStack(javaFrames);
	} catch (Exception e) {
	    if (verbose) {
		System.out.println("unexpected exception: " + e);
		e.printStackTrace();
	    }
	}
	return(javaStack);
    }

    /**
     * Reads the previous frame pointer 2048 bytes into lastFrame. If that frame's return-address
     * word (prev+2048+12) is zero, it treats the frame as a transition back to Java and skips it.
     * Assert throws an Error when the pointer is zero.
     */
    int getFirstPrevDSA(int lastFrame) throws Exception {
	int prevFrame = space.readInt(lastFrame+2048/*_PREV*/);
	Assert(prevFrame != 0);
	int ra = space.readInt(prevFrame+2048/*_PREV*/+12);
	if (ra == 0) { /* transition back to Java */
	    return(skipTransitionFrame(prevFrame));
	} else
	    return(prevFrame);
    }
    
    /**
     * Validates a transition frame: the high-bit-masked return address must be zero and the first
     * word must match a marker. The area reached through the word at +56 must start with one of
     * two 8-byte eyecatchers, and the real save area is then read from 48 bytes into that area.
     * Mismatches throw Error, which callers catching only Exception will not stop.
     */
    int skipTransitionFrame(int frame) throws Exception {
	// transition frame
	int realdsa = frame + 2048;
	int returnAddress = space.readInt(realdsa + 12) & ~0x80000000;
	int prev = space.readInt(realdsa);
	if (returnAddress != 0 || prev != 0xe3d9c1d5)
	    throw new Error("Unexpected prev: " + hex(prev));
	int uptodown = space.readInt(realdsa + 56);
	long uptodowneye = space.readLong(uptodown);
	if (uptodowneye != -1956845001504266539L && 
	    uptodowneye != -2961743640791886106L) 
	    throw new Error("Unexpected eyecatcher: " + hex(uptodowneye));
	prev = space.readInt(uptodown + 48);  // must be dsa!
	return(prev);
    }
    
    /**
     * Works only when IsLJITFSet is true. If the caller frame's return address is zero, the PC
     * comes from 60 bytes into the transition area pointed to at prevFrame+2104; otherwise it is
     * the frame's own return address. Both results have the high bit masked.
     */
    int getJitPC(int frame) throws Exception {
	if (IsLJITFSet()) {
	    int prevFrame = space.readInt(frame+2048/*_PREV*/);
	    Assert(prevFrame != 0);
	    int ra = space.readInt(prevFrame+2048/*_PREV*/+12);
	    if (ra == 0) { /* transition to Java */
		int TransitionAreaPointer = space.readInt(prevFrame + 2104);
		final int DSA_ReturnAddressOffset = 60;
		int ReturnAddress = TransitionAreaPointer + DSA_ReturnAddressOffset;
		return(ADDR_MASK(space.readInt(ReturnAddress)));
	    }
	    return(ADDR_MASK(space.readInt(frame+2048/*_PREV*/+12)));
	} else {
	    throw new Error("tcb " + this + ": to be completed");
	}
    }
    
    /**
     * Looks up the value paired with this frame's PC in the method data's table. The table is a
     * count word followed by n 8-byte (pc, value) pairs scanned in order, and the scan stops once
     * an entry's pc passes the target, so it relies on ascending pcs. Example: n=3, pcs 0x100,
     * 0x180, 0x200 and target 0x180 return the word at stp+12. Zero is returned for an invalid cc,
     * a zero mb, a missing table or no match.
     */
    int stptbl_lookup(int frame, int jitPC) throws Exception {
	int mdata = GET_MDATA(frame);
	int pc;
	// Without the flag the PC comes from g3_getpc, which currently always throws Error.
	if (IsLJITFSet())
	    pc = jitPC & ~0x80000000;
	else
	    pc = g3_getpc(frame);
	
	int cc = space.readInt(mdata);
	// A cc equal to INVALID_CC or -1 means the method data has no usable compiled code.
	if (cc == INVALID_CC || cc == -1) return(0);
	int mb = space.readInt(cc+20);
	if (mb == 0) return(0);
	int stptbl = space.readInt(mdata+12) ;
	if (stptbl == 0) return(0);
	int n = space.readInt(stptbl);
	int stp = stptbl+4;
	for (int i=0; i<n; i++) {
	    int stppc = space.readInt(stp + i * 8);
	    if (ADDR_MASK(stppc) == ADDR_MASK(pc))
		return(space.readInt(stp + i * 8 + 4));
	    else if (ADDR_MASK(stppc) > ADDR_MASK(pc)) {
		break;
	    }
	}
	return(0);
    }
    
    /**
     * Clears only the top bit, for example 0x80123456 becomes 0x00123456, so pcs compare the same
     * whatever that bit holds.
     */
    int ADDR_MASK(int address) {
	return(address & ~0x80000000);
    }
    int g3_getpc(int frame) throws Exception {
	throw new Error("tcb " + this + ": to be completed");
    }

    /**
     * The method data lies 72 bytes (16 + 56) below the entry point saved at frame+2048+8; an
     * entry point of 0x2000 gives 0x1FB8.
     */
    int GET_MDATA(int frame) throws Exception {
	int _ep = space.readInt(frame+2048/*_PREV*/+8);
	return(_ep - 16 - 56);
    }

    /**
     * Returns the address of the jit execution environment embedded in the execenv, not a value
     * read from it; exec_mode, last_frame and the flag tests add their offsets to it.
     */
    int eeGetJITEE() throws Exception {
	int offset = CType.offsetof("execenv", "jit_ee", 
				    408);
	return(ee + offset);
    }

    int exec_mode() throws Exception {
        // jit_execenv: exec_mode is first element
	int offset = CType.offsetof("jit_execenv", "exec_mode", 0);
	return(space.readInt(eeGetJITEE() + offset));
    }
    int last_frame() throws Exception {
	int offset = CType.offsetof("jit_execenv", "last_frame", 4);
	return(space.readInt(eeGetJITEE() + offset));
    }
    /**
     * True when the word 8 bytes past the jit ee's slot field is nonzero;
     * EE_JIT_CALLED_FROM_INTERPRETER tests the word 16 bytes past it the same way.
     */
    boolean IsLJITFSet() throws Exception {
	int offset = CType.offsetof("jit_execenv", "slot", -1);
	if (space.readInt(eeGetJITEE() + offset + 8) != 0)
	    return(true);
	return(false);
    }
    boolean EE_JIT_CALLED_FROM_INTERPRETER() throws Exception {
        int offset = CType.offsetof("jit_execenv", "slot", -1);
	if (space.readInt(eeGetJITEE() + offset + 16) != 0)
	    return(true);
	return(false);
    }

    /**
     * Returns the cached stack when there is one; 1.4.1 threads are delegated. For the other
     * threads the walk starts from last_frame when it is set, otherwise from current_frame. Frames
     * are collected through previous(), and trailing frames without a method block are then
     * trimmed before the result is cached.
     */
    public DvJavaStack getJavaStack() {
	if (javaStack == null) {
	    if (is141)
		return(get141JavaStack());

	    Vector v = new Vector();
	    if (verbose) System.out.println("getJavaStack: for 131 in tcb " + this);
	    try {
		JavaFrame frame = null;
		int last_frame = last_frame();
		// A nonzero last_frame is a native save area; an MMI frame is wrapped with kind 0,
		// anything else with kind 2.
		if (last_frame != 0) {
		    LEDataSaveArea dsa = new LEDataSaveArea(this, last_frame);
		    if (dsa.isMmiFrame()) {
			frame = new JavaFrame(dsa, 0);
			if (verbose) System.out.println("getJavaStack: isMmi");
		    } else {
			if (verbose) System.out.println("getJavaStack: not isMmi");
			frame = new JavaFrame(dsa, 2); // assume JITed
		    }
		} else {
		    frame = new JavaFrame(current_frame(), this);
		    if (verbose) System.out.println("getJavaStack: last_frame zero");
		    // A starting frame with neither a method block nor a predecessor is useless, so the
		    // native chain is searched from topDsa for the first MMI frame instead.
		    if (frame.mb() == null && frame.previous() == null) {
			for (LEDataSaveArea dsa=topDsa; dsa != null; dsa=dsa.previous())
			    if (dsa.isMmiFrame()) {
				frame = new JavaFrame(dsa, 0);
				break;
			    }
		    }
		}
		// Returning here leaves javaStack null, so a later call repeats the whole walk.
		if (frame.mb() == null && frame.previous() == null) {
		    if (verbose) System.out.println("getJavaStack: mb and previous is null");
		    return(null);
		}		    
		while (frame != null) {
		    if (verbose) System.out.println("Walking the stack, current frame: " + frame.describe() );
		    v.add(frame);
		    frame = (JavaFrame) frame.previous();
		}
	    } catch (Exception e) {
		if (verbose) {
		    System.out.println("getJavaStack: " + e + " in tcb " + this);
		    e.printStackTrace(System.out);
		}
	    }
	    // now chop off any zeroes
	    for (int i=v.size()-1; i>=0; i--) {
		JavaFrame frame = (JavaFrame) v.elementAt(i);
		try {
		    if (frame.mb() == null) {
			v.remove(i);
		    } else {
			break;
		    }
		} catch (Exception e) {
		    break;
		}
	    }
	    DvJavaFrame[] javaFrames = (DvJavaFrame[]) v.toArray(new DvJavaFrame[0]);
	    javaStack = new JavaStack(javaFrames);
	}
	return(javaStack);
    }

    NativeStack nativeStack;
    /**
     * Unlike getNativeFrames, this wraps the frames once and reuses them on later calls.
     */
    public DvNativeStack getNativeStack() {
	if (nativeStack == null)
	    nativeStack = new NativeStack(getNativeFrames());
	return(nativeStack);
    }

    boolean doneCacheInit;
    int cacheBlock = 0;
    /**
     * Reads the allocation cache fields from the tokyo structure embedded at execenv.alloc_cache.
     * doneCacheInit is set even after a failure, so fields read before the exception keep their
     * values and the rest stay zero for the life of this object. cacheBlock is assigned only after
     * a read of the block itself succeeds.
     */
    void cacheInit() {
	if (!doneCacheInit) {
	    try {
		int alloc_cache_offset = 
		    CType.offsetof("execenv", "alloc_cache", 0);
		int cache_block_offset = 
		    alloc_cache_offset + 
		    CType.offsetof("tokyo", "cache_block", 40);
		int c = space.readInt(ee + cache_block_offset);
		// make sure the block itself is readable
		space.readInt(c);
		cacheBlock = c;
		
		int cache_size_offset = 
		    alloc_cache_offset + 
		    CType.offsetof("tokyo", "cache_size", 36);
		cacheSize = space.readInt(ee + cache_size_offset);

		int cache_orig_size_offset = 
		    alloc_cache_offset + 
		    CType.offsetof("tokyo", "cache_orig_size", 44);
		cacheOrigSize = space.readInt(ee + cache_orig_size_offset);

	    } catch (Exception e) {
		// ignore
	    }
	    doneCacheInit = true;
	}
    }

    int cacheSize = 0;
    int cacheOrigSize = 0;
    public int cacheBlock() {
	cacheInit();
	return(cacheBlock);
    }

    public int cacheSize() {
	cacheInit();
	return(cacheSize);
    }
    public int cacheOrigSize() {
	cacheInit();
	return(cacheOrigSize);
    }
    /**
     * True only for addresses from cacheBlock+cacheSize through cacheBlock+cacheOrigSize, the same
     * region printAllocCache walks. For example, block 0x1000, size 0x100 and orig 0x400 accept
     * 0x1100 to 0x1400.
     */
    public boolean inAllocCache(int address) {
	try {
	    if (address < cacheBlock() + cacheSize() ||
		address > cacheBlock() + cacheOrigSize())
		return(false);
	    else
		return(true);
	} catch (Exception e) {
	    return(false);
	}
    }
    /**
     * False for threads with no ee or not flagged is131; otherwise a nonzero exceptionKind byte
     * means an exception is pending.
     */
    public boolean hasPendingException() {
	if (ee == 0 || !is131) return(false);
	try {
	    if (exceptionKind() == 0) return(false);
	    return(true);
	} catch (Exception e) {
	    return(false);
	}
    }
    public void printException() {
	Document theDoc = new Document();
	theDoc.setPlainText(Dump.isFromJFormat());
	printException(theDoc);
    }
    /**
     * Prints the exception class name and the detail string read through the word at
     * exceptionObject+12. An exception object whose kind byte is zero is labelled "old" rather
     * than "pending"; read failures print nothing more.
     */
    public void printException(Document doc) {
	if (ee == 0 || !is131) return;
	try {
	    int exceptionObject = exceptionObject();
	    if (exceptionObject != 0) {
		doc.println("");
		String cbName = jvm.getName(exceptionObject);
		int detailObject = space.readInt(exceptionObject + 12);
		String detail = space.readStringObject(detailObject);
		String type = exceptionKind() == 0 ? "old" : "pending";
		doc.println("found " + type + " exception: 0x" + hex(exceptionObject) + " " + cbName + ": " + detail);
	    }
	} catch (Exception e) {
	    // ignore
	}
    }
    int exceptionKind() throws Exception {
	return(space.readByte(ee + CType.offsetof("execenv", "exceptionKind", 16)));
    }
    int exceptionObject() throws Exception {
	return(space.readInt(ee + CType.offsetof("execenv", "exception", 20)));
    }

    /**
     * Prints nothing when getJavaStack returns null; each frame becomes a row of method name and
     * location.
     */
    public void printJavaStack(Document doc) {
	DvJavaStack js = getJavaStack();
	if (js != null) {
	    doc.println("");
	    doc.println("Java stack:");
	    doc.println("");
	    
	    Table table = new Table("Method","Location");
	    for (int k=0; k<js.getNumFrames(); k++) {
		JavaFrame jf = (JavaFrame) js.getFrame(k); 
		table.addRow(jf.fullname(), jf.description());
	    }
	    doc.addElement(table);
	}
    }

    public void printAllocCache() {
	Document theDoc = new Document();
	theDoc.setPlainText(Dump.isFromJFormat());
	printAllocCache(theDoc);
    }
    /**
     * Reports the cache fields, then walks the objects in the used part of the cache. The walk
     * starts at cacheBlock+cacheSize, covers cacheOrigSize-cacheSize bytes and ends at
     * cacheBlock+cacheOrigSize. A length outside 1..cacheOrigSize stops the walk and triggers a
     * raw word dump from cacheBlock to 256 bytes past the bad object.
     */
    public void printAllocCache(Document doc) {
	if (ee == 0 || !is131) return;
	try {
	    int alloc_cache_offset = CType.offsetof("execenv", "alloc_cache", -1);
	    int cache_busy_offset = alloc_cache_offset + CType.offsetof("tokyo", "cache_busy", -1);
	    int target_size_offset = alloc_cache_offset + CType.offsetof("tokyo", "target_size", -1);
	    
	    doc.println("");
	    doc.println("alloc cache info:");
	    int cache_busy = space.readInt(ee + cache_busy_offset);
	    int target_size = space.readInt(ee + target_size_offset);
	    doc.println("cache_busy = 0x" + hex(cache_busy));
	    doc.println("cache_block = 0x" + hex(cacheBlock()));
	    doc.println("cache_size = 0x" + hex(cacheSize()) + 
			" -> 0x" + hex(cacheBlock() + cacheSize()));
	    doc.println("cache_orig_size = 0x" + hex(cacheOrigSize()) + " " +
			"-> 0x" + hex(cacheBlock() + cacheOrigSize()));
	    doc.println("target_size = 0x" + hex(target_size));

	    int p;

	    int bad = 0;
	    if (cacheBlock() != 0 && cacheSize() != 0) {
		int used = cacheOrigSize() - cacheSize();
		
		p = cacheBlock() + cacheSize();
		int tail = p + used;
		
		// The three words just below cacheBlock are printed as link size, object size and flags.
		int link_size = space.readInt(cacheBlock() - 12);
		int obj_size = space.readInt(cacheBlock() - 8);
		int a_flags = space.readInt(cacheBlock() - 4);

		doc.println("cache link size = 0x" + hex(link_size));
		doc.println("cache obj size = 0x" + hex(obj_size));
		doc.println("cache flags = 0x" + hex(a_flags));		
		
		doc.println("");
		Table table = new Table (new String[]{"address","length","methods","flags","class name"});
	
		while (p < tail) {
		    Row row = new Row();
		    // The header mask clears the top two and bottom three bits, so lengths are multiples
		    // of 8; a header of 0x40000031 gives 0x30.
		    int len = space.readInt(p) & 0x3ffffff8;

		    row.addCell(hex(p));
		    row.addCell(hex(len));

		    int methods = space.readInt(p+4);
		    int flags = space.readInt(p+8);
		    row.addCell(hex(methods));
		    row.addCell(hex(flags));
		    
		    if (methods != 0) {
			// A nonzero methods word is resolved to a class name through jvm.getName, using the
			// address of that word.
			String name = jvm.getName(p+4);
			row.addCell(name);
		    } else
			row.addCell("");

		    table.addRow(row);
		    if (len <= 0 || len > cacheOrigSize()) {
			bad = p;
			break;
		    }
		    p += len;
		}
		doc.addElement(table);
	    }

	    if (bad != 0) {
		doc.println("*** dodgy alloc cache? dump follows ***");
		for (int i=cacheBlock(); i<bad+256; i+=4) {
		    doc.println("0x" + hex(i) + ": " + hex(space.readInt(i)));
		}
	    }
	} catch (Exception e) {
	    doc.println("problem reading ee " + hex(ee) + " exception: " + e);
	}
    }

    /**
     * Checks that the jnienv's reserved1 word is zero and that ee+12 holds a thread pointer,
     * throwing otherwise. It sets isPostRas when the thread's method table starts with the method
     * table eyecatcher.
     */
    void checkEE() throws Exception {
	if (verbose) System.out.println("asid = " + space.hexId() + " ee = " + hex(ee));
	int jnienv = space.readInt(ee);
	if (verbose) System.out.println("jnienv = " + hex(jnienv));
	int reserved1 = space.readInt(jnienv + 4);
	if (verbose) System.out.println("reserved1 = " + hex(reserved1));
	if (reserved1 != 0) throw new Exception("reserved1 is not zero! " + reserved1);
	int thread = space.readInt(ee + 12);
	if (verbose) System.out.println("thread = " + hex(thread));
	if (thread == 0) throw new Exception("thread pointer in ee is zero");
	int methodtable = space.readInt(thread);
	if (verbose) System.out.println("methodtable = " + hex(methodtable));
	int eyecatcher = space.readInt(methodtable);
	if (verbose) System.out.println("eyecatcher = " + hex(eyecatcher));
	if (eyecatcher == 0x434c4d54) { // method table eyecatcher
	    isPostRas = true;
	}
    }

    /**
     * Takes ee from tid+40 and throws if that value is 0x10000 or more. For smaller values ee is
     * rebuilt as tid-512 and then moved to 8 bytes past the ee marker. The marker is checked at
     * ee-24, then ee-40, then searched in the 256 bytes upward. Each branch leaves ee just past
     * the marker, the same position findEE checks at ee-8.
     */
    void oldFindEE() throws Exception {
	ee = space.readInt(tid + 40);

	// Do some special processing for 1.3.1 Dumps where
	// the ee is stored at negative offsets to the tid
	// Sanity check that we have got a real ee at ee address
	if (ee < 0x10000) {
	    ee = tid - 512;
	    is131 = true;
	    if (verbose) System.out.println("found post 118 ee: " + hex(ee));
	    // look at SR 15 - different look to the 
	    // memory dump for a start!
	    if (space.readInt(ee - 24) == 0x584d4545) {
		// With the marker at ee-24, subtracting 16 puts ee at marker+8; the next branch subtracts
		// 32 for a marker at ee-40.
		ee  -= 24-8;
		isPostRas = true;
		if (verbose) System.out.println("adjust ee for SR15: " + hex(ee));
	    } else if (space.readInt(ee - 24 - 16) == 0x584d4545) {
		ee  -= 24-8+16;
		isPostRas = true;
		if (verbose) System.out.println("adjust ee for SR18: " + hex(ee));
	    } else
	    if (space.readInt(ee - 24 - 16) != 0x584d4545) {

		for(int i=0; i < 256; i+= 4) {
		    if (space.readInt(ee + i) == 0x584d4545) {
			ee += i+8;
			if (verbose) System.out.println("adjust ee for 141: " + hex(ee));
			is141 = true;
			break;
		    }
		}
	    }
	    // jvmp sits at ee+452 for earlier layouts and at ee+340 when the forward search marked the
	    // thread as 1.4.1.
	    jvmp = space.readInt(ee + 264+188);
	    if (is141) jvmp = space.readInt(ee + 264+76);
	    
	} else {
	    if (verbose) System.out.println("throw exception for bad ee " + hex(ee));
	    throw new Exception("bad ee " + hex(ee));
	}
    }

    /**
     * Computes ee as tid minus the execenv.sys_thr offset and requires the marker word at ee-8.
     * Throwable is caught so that an Error from the offset lookup, as well as the explicit
     * Exception, falls back to oldFindEE, whose own exception then propagates.
     */
    void findEE() throws Exception {
	// new method using eye-catchers for accuracy
	try {
	    int offset = Jvm.offsetof("execenv", "sys_thr");
	    ee = tid - offset;
	    if (space.readInt(ee - 8) != 0x584d4545) {
		throw new Exception("No ee eyecatcher!");
	    }
	    jvmp = space.readInt(ee + Jvm.offsetof("execenv", "jvmP"));
	    isPostRas = true;
	    is131 = true;
	} catch (Throwable e) {
	    if (verbose) System.out.println("findEE failed, using old method: " + e);
	    // try old method
	    oldFindEE();
	}
    }

    /**
     * Uses ee+412 for 1.3.1, which is the 408 and 4 passed for jit_ee and last_frame in eeGetJITEE
     * and last_frame, and ee+64 otherwise. A nonzero frame makes topDsa the top found from it and
     * marks the type as known. Failures leave topDsa unchanged.
     */
    void findDsaFromLastFrame() {
	if (verbose) System.out.println("findDsaFromLastFrame begin");
	try {
	    int last_frame = 0;
	    if (is131)
		last_frame = space.readInt(ee + 412);
	    else
		last_frame = space.readInt(ee + 64);
	    if (last_frame != 0) {
		topDsa = LEDataSaveArea.findTop(this, last_frame);
		isKnownType = true;
	    } else {
		if (verbose)
		    System.out.println("zero last_frame for ee " + hex(ee) +
				       " is131 " + is131);
	    }
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	}
	if (verbose) System.out.println("findDsaFromLastFrame end");
    }


    /**
     * Read once at class load from the svcdump.debugtcb property; a thread whose tcbid equals it
     * gets verbose output.
     */
    static int debugtcb = SvcdumpProperties.getIntProperty("svcdump.debugtcb", -1, 16);

    /**
     * Probes for 1.4.1 structures, follows the chain to tid and ee, then tries findXplinkDsa. Only
     * if that fails does it fall back to the older probes and findDsaFromLastFrame. A thread whose
     * type stays unknown has tid and ee cleared; otherwise its Jvm is registered with the address
     * space.
     */
    Tcb(AddressSpace space, int tcbid) {
	verbose = Dump.debug;
	if (tcbid == debugtcb) verbose = true;
	if (verbose) System.out.println("creating tcb " + hex(tcbid));
	try {
	    // Success of this offset lookup is what marks the dump as 1.4.1; failure is silently
	    // treated as an older layout.
	    Jvm.offsetof("smcb", "firstDS");
	    is141 = true;
	} catch (Throwable e) {
	    // ignore - must be <=1.3.1
	}
	this.space = space;
	this.tcbid = tcbid;
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    if (verbose) System.out.println("found stcb at " + hex(stcb));
	    int otcb = space.readInt(stcb+OTCB);
	    if (verbose) System.out.println("found otcb at " + hex(otcb));
	    int thli = space.readInt(otcb+THLI);
	    if (verbose) System.out.println("found thli at " + hex(thli));
	    tid = space.readInt(thli+TID);
	    if (verbose) System.out.println("found tid at " + hex(tid));
	    if (tid != 0) {
		// The tid is registered with the address space before findEE runs, so the mapping exists
		// even if findEE fails.
		space.mapTid(tid, this);
		findEE();
	    }
	} catch (Exception e) {
	    if (verbose) {
		System.out.println("problem: " + e);
		e.printStackTrace(System.out);
	    }
	    // Any failure in the chain leaves the thread without tid or ee.
	    ee = tid = 0;
	}
	if (verbose) System.out.println("about to call findXplinkDsa");
	if (findXplinkDsa()) {
	    // done! (hopefully)
	    if (verbose) System.out.println("finished creating tcb " + hex(tcbid));
	    // On the xplink path addJvm is called even when jvmp is zero, unlike the fallback path
	    // below.
	    if (!isKnownType) {
		tid = 0;
		ee = 0;
		if (verbose) System.out.println("unknown type for tcb " + hex(tcbid));
	    } else {
		try {
		    if (verbose) System.out.println("adding jvm " + hex(jvmp));
		    jvm = space.addJvm(jvmp, isPostRas);
		} catch (Exception e) { }
	    }
	    return;
	}
	if (verbose) System.out.println("findXplinkDsa failed, do it the old way");

	// The probes run in this order and stop at the first success. Each success sets caa, type and
	// topDsaAddress as a side effect, and each failure can clear caa, so the order decides which
	// layout wins.
	if (isLE() || 
	    isRtwa() || 
	    isLinkage() || isLinkage2() ||
	    isIrb() || 
	    isCics() || 
	    isUsta() || 
	    isCaa()) {
	    isKnownType = true;
	    if (verbose) System.out.println("is known type: " + type);
	    try {
		topDsa = new LEDataSaveArea(this, topDsaAddress);
	    } catch (Exception e) { 
		if (verbose) System.out.println("could not create Dsa: " + e);
	    }
	    // Fewer than three previous frames is treated as implausible: the thread is marked dodgy
	    // and findBestDsa picks the longest chain among the candidate sources.
	    if (topDsa == null || topDsa.prevCount() < 3) {
		type = "dodgy";
		dodgy = true;
		try {
		    topDsaAddress = findBestDsa();
		    topDsa = new LEDataSaveArea(this, topDsaAddress);
		} catch (Exception e) {
		    if (verbose) System.out.println("could not create dodgy Dsa: " + e);
		}
	    }
	} else {
	    // No known layout matched, so the stack can only come from the JVM's last frame;
	    // isKnownType is set only if that works.
	    type = "unknown";
	    findDsaFromLastFrame();
	    findCaa(); // find caa anyway
	}
	if (!isKnownType) {
	    if (verbose) System.out.println("unknown non-xplink type for tcb " + hex(tcbid));
	    tid = 0;
	    ee = 0;
	} else {
	    try {
		if (jvmp != 0) {
		    if (verbose) System.out.println("adding jvm " + hex(jvmp));
		    jvm = space.addJvm(jvmp, isPostRas);
		}
	    } catch (Exception e) { }
	}
	if (verbose) System.out.println("finished creating tcb " + hex(tcbid));
    }

    boolean xplinkon = false;
    boolean usesXplink = false;

    boolean xplinkon() {
	return(xplinkon);
    }
    
    /**
     * Both xpType and dsaOffset require caa to be set; downstack stacks read the save area pointer
     * directly, others 36 bytes further in.
     */
    String xpType() {
	return(caa.downstack() ? "xplink" : "non-xplink");
    }

    int dsaOffset() {
	return(caa.downstack() ? 0 : 36);
    }

    boolean usesXplink() {
	return(usesXplink);
    }

    int currentSignal() {
	if (caa == null) return(-1);
	return(caa.currentSignal());
    }
    
    /**
     * Tries a fixed sequence of candidate save-area pointers, each in its own try so a bad read
     * moves on to the next. The first tryDsa that succeeds sets topDsa, type and isKnownType and
     * ends the search. Setting the svcdump.xplink property to false skips the whole search.
     */
    boolean findXplinkDsa() {
	if (!SvcdumpProperties.getBooleanProperty("svcdump.xplink", true))
	    return(false);
	
	try {
	    try {
		if (verbose) System.out.println("xplink stage 1");
		// tcb -> celap -> celap0 -> caa
		int celap = space.readInt(tcbid+324);
		if (celap == 0) return(false);
		int celap0 = space.readInt(celap);
		if (celap0 == 0) return(false);
		int caaptr = space.readInt(celap0+32);
		// isValidCaa stores the caa, which xpType, dsaOffset and tryDsa need for every later
		// stage.
		if (!isValidCaa(caaptr)) return(false);
		int edb = caa.edb();
		int flag1a = space.readUnsignedByte(edb+0x80);
		// The two bits tested in the flag byte at edb+0x80 decide whether a waitstat of 0x401 is
		// also acceptable.
		xplinkon = (flag1a & 6) != 0;

		int waitstat = space.readUnsignedShort(tcbid + 0x20);
		if (((waitstat == 0) || 
		     ( ((waitstat == 0x401) && xplinkon))) &&
		    tryDsa(tcbid + 0x40, xpType() + " waitstat"))
		    return(true);
	    } catch (Exception e) { }
	    
	    try {
		if (verbose) System.out.println("xplink stage 2");
		int rtwa = space.readInt(tcbid+224);
		if (rtwa != 0) {
		    int rtwaeye = space.readInt(rtwa);
		    // A matching eyecatcher plus a usable chain also captures the 18 failing registers
		    // from rtwa+60, as isRtwa does.
		    if (rtwaeye == 0xd9e3d4f2 &&
			tryDsa(rtwa + 76, xpType() + " rtwa")) {
			// collect failing registers, too
			int[] failingRegisters = new int[18];
			for (int i=0; i<failingRegisters.length; i++)
			    failingRegisters[i] = 
				space.readInt(rtwa + 60 + (i<<2));
			this.failingRegisters = failingRegisters;
			return(true);
		    }
		}
	    } catch (Exception e) { }

	    try {
		if (verbose) System.out.println("xplink stage 4");
		int stcb = space.readInt(tcbid+STCB);
		if (stcb != 0) {
		    // linkage stack
		    int lsdp = space.readInt(stcb+116);
		    int estk = space.readInt(stcb+128);
		    // Linkage stack entries are tried from the newest, at lsdp-entrysize, down to estk,
		    // each with the save area 24 bytes in. With estk 0x1000, lsdp 0x1300 and entrysize
		    // 0x100 it tries 0x1200, 0x1100 and 0x1000. An entry size of zero ends the loop at
		    // once.
		    if (lsdp != estk) {
			/* search down stack for a register save area */
			int entrysize = space.readUnsignedShort(estk+4);
			if (verbose) System.out.println("findXplinkDsa about to walk lsdp");
			int i=0;
			for (int lse = lsdp - entrysize; 
			     entrysize > 0 && lse >= estk; 
			     lse -= entrysize) 
			    if (tryDsa(lse+24,
				       xpType() + " linkage " + i++))
				return(true);
			if (verbose) System.out.println("findXplinkDsa finished walk lsdp");
		    }
		    int ptrLSE = space.readInt(stcb + 116);
		    if (ptrLSE != 0) {
			int LSEbyte = space.readUnsignedByte(ptrLSE);
			// Each entry whose first byte is 5 is skipped by backing up 0xa8 bytes. Non-downstack
			// stacks back up one more entry before trying.
			if (LSEbyte == 5) {
			    ptrLSE -= 0xa8; // back up to the previous US/DS
			    LSEbyte = space.readUnsignedByte(ptrLSE);
			    if (LSEbyte == 5) 
				ptrLSE -= 0xa8;
			    if (!caa.downstack())
				ptrLSE -= 0xa8; // just tried US, now do DS
			    
			    if (tryDsa(ptrLSE+24,xpType() + " usta.1")) 
				return(true);
			} else if (caa.downstack()) {
			    ptrLSE = space.readInt(stcb + 128);
			    if (ptrLSE != 0) 
				if (tryDsa(ptrLSE+4+8+32,
					   xpType() + " usta.2"))
				    return(true);
			}
		    }
		}
	    } catch (Exception e) { }
	    
	    try {
		if (verbose) System.out.println("xplink stage 4");
		// Starts from the word at absolute address 548, rewinds through the +8 links to the head
		// (at most 1000 steps), then walks forward through +4 links. It tries the save area of any
		// block whose svra eyecatcher matches and whose word at +120 is this thread's caa.
		int ascb = space.readInt(548l);
		int prevascb;
		if (verbose) System.out.println("findXplinkDsa about to walk prevascb from " + hex(ascb));
		int rewind = 0;
		while (rewind < 1000 && (prevascb = space.readInt(ascb + 8)) != 0) {
		    ascb = prevascb;
		    rewind++;
		}
		if (verbose) System.out.println("findXplinkDsa finished walk prevascb at " + hex(ascb));
		int sanity = 0;
		while (ascb != 0 && sanity < 1000) {
		    if (verbose) System.out.println("consider ascb at " + hex(ascb));
		    int svra = space.readInt(ascb+16);
		    if (svra != 0) {
			// oops - may segfault, catch exceptions now
			try {
			    int eye = space.readInt(svra);
			    if (eye == 0xe2e5d9c1) {
				int caap = space.readInt(svra+120);
				if (caap == caa.caa)
				    if (tryDsa(svra + 88,
					       xpType() + " svra"))
					return(true);
			    }
			} catch (Exception e) {}
		    }
		    ascb = space.readInt(ascb+4);
		    sanity++;
		}
	    } catch (Exception e) { }
	    if (verbose) System.out.println("findXplinkDsa finished walk ascb");
	    
	    try {
		int irb = space.readInt(tcbid);
		if (irb != 0) {
		    if (tryDsa(irb+48,
			       xpType() + " irb"))
			return(true);
		}
	    } catch (Exception e) { }
		
	    try {
		/* is there an A(register save area) to the left of a tcb? */
		/* at that location will be pointer back to tcb */
		int r6 = space.readInt(tcbid+72/*cics*/);
		if (r6 != 0 && 
		    space.readInt(r6+112/*r6*/) == tcbid) {
		    if (tryDsa(r6+96 /*regsave*/,
			       xpType() + " r6"))
			return(true);
		}
	    } catch (Exception e) { }

	    try {
		/* is there an LE stack? */
		int stcb = space.readInt(tcbid+STCB);
		if (stcb != 0) {
		    int otcb = space.readInt(stcb+OTCB);
		    if (otcb != 0) {
			int usta = space.readInt(otcb+292);
			if (usta != 0) 
			    if (tryDsa(usta+40,
				       xpType() + " usta.3"))
				return(true);
		    }
		}
	    } catch (Exception e) { }

	    try {
		if (tryDsa(tcbid + 64,
			   xpType() + "(1)"))
		    return(true);
	    } catch (Exception e) { }
	    
	    try {
		int scb = space.readInt(tcbid+160);
		if (scb != 0) {
		    // The top bit of the scbx pointer is cleared before it is dereferenced.
		    int scbx = space.readInt(scb+20) & 0x7fffffff;
		    int lsea = space.readInt(scbx+20);
		    if (lsea != 0) {
			if (tryDsa(lsea+80,
				   xpType() + " scb"))
			    return(true);
		    }
		}
	    } catch (Exception e) { }
	    
	    try {
		int stcb = space.readInt(tcbid+STCB);
		if (stcb != 0) {
		    int otcb = space.readInt(stcb+OTCB);
		    if (otcb != 0) {
			int cof = space.readInt(otcb+56);
			if (cof != 0) {
			    int usta = space.readInt(cof+4);
			    if (usta != 0)
				if (tryDsa(usta+40,
					   xpType() + " usta.5"))
				    return(true);
			}
			// Tried only after the usta reached through otcb+56 has failed.
			int usta = space.readInt(otcb+356);
			if (usta != 0)
			    if (tryDsa(usta+40,
				      xpType() + " usta.4"))
				return(true);
		    }
		}
	    } catch (Exception e) { }

	    /* last ditch */
	    if (verbose) System.out.println("findXplinkDsa last attempt");
	    try {
		if (tryDsa(tcbid + 0x34,
			   xpType() + " R10 in TCB")) {
		    if (verbose) {
			// stuff to get/print fake dsa
			int dummyDsa = caa.dummyDsa();
			int bottomDsa = space.readInt(dummyDsa+76);
			System.out.println("dummyDsa = " + hex(dummyDsa)
					   + " bottom dsa = " 
					   + hex(bottomDsa));
		    }
		    return(true);		// dodgy 'cos no previous!
		}
	    } catch (Exception e) { }

	    // Runs only in verbose mode when bit 1 of tid_singled is set. It scans 512 bytes between
	    // 3072 and 2560 below the thread's stackptr and requires more than three previous frames.
	    try {
		// stack hunting is only attempted in verbose mode
		if (verbose && (tid_singled() & 2) == 2) {
		    int stackptr = space.readInt(
						 tid + CType.offsetof("sys_thread_t", "stackptr", 68));
		    if (verbose) System.out.println("stackptr = " + hex(stackptr));
		    final boolean valid = true;  // ignore lies
			final boolean downstack = true;
			int dsadsa = huntDsa(stackptr-3072, stackptr-2560,
								 downstack);
		    LEDataSaveArea tryDsa = 
			new LEDataSaveArea(this, null,dsadsa,false, downstack, 0,
					   valid /*allowBadDsa*/);
		    if (tryDsa.prevCount() <= 3) return(false);
		    topDsa = tryDsa;
		    topDsaAddress = dsadsa;
		    type = "last ditch";
		    isKnownType = true;
		    if (verbose) System.out.println("created last ditch dsa");
		    return(true);
		}
	    } catch (Exception e) { 
		if (verbose) System.out.println("problem " + e + " with last ditch dsa");
	    }

	    return(false);
	} catch (Exception e) {
	    return(false);
	}
    }

    /**
     * Tries each word-aligned address in [start, end) as a save area. It accepts the first whose
     * chain has 4 to 189 previous frames and contains at least one frame whose function name does
     * not start with "(unknown". Returns that address, or 0 when none qualifies.
     */
    int huntDsa(int start, int end, boolean downstack) {
	if (verbose) System.out.println("hunt for dsa from " + hex(start) + " to " + hex(end));
	for (int j=start; j<end; j+=4) {
	    try {
		LEDataSaveArea tryDsa = 
		    new LEDataSaveArea(this, null,j,false,downstack,0,
				       true/*allowBadDsa*/);
		int count = tryDsa.prevCount();
		if (count >3 && count < 190) {
		    boolean good = false;
		    for (LEDataSaveArea ourdsa = tryDsa; ourdsa != null; ourdsa = ourdsa.previous()) {
			if (!ourdsa.function().startsWith("(unknown")) {
			    good = true;
			    break;
			}
		    }
		    if (good) {
			if (verbose) System.out.println("*** found good stack: ***");
			while (tryDsa != null) {
			    if (verbose) System.out.println("" + hex(tryDsa.address) + " " + tryDsa.function());
			    tryDsa = tryDsa.previous();
			}
			return(j);
		    }
		}
	    } catch (Exception e) { }
	}
	return(0);
    }

    /**
     * Lists user stack segments from the thread's smcb, and for 1.4.1 also native segments. Each
     * chain stops at its last segment or at the one containing the top save area's stack pointer,
     * and that segment is clipped at the pointer. It requires topDsa to be set and throws for
     * non-Java threads.
     */
    public StackSegment[] stackSegments() throws Exception {
	if (!isJava())
	    throw new Exception("Sorry, cannot get stack segments for non-Java thread");
	Vector v = new Vector();

	/* user stack segments */
	// well, they should be, but don't trust it...
	int smcb = space.readInt(tid + Jvm.offsetof("sys_thread_t", "pSMCB"));
	space.expect(smcb, "SMCB", false);
	int firstUS = space.readInt(smcb+CType.offsetof("smcb", "firstUS", 8));
	int lastUS = space.readInt(smcb+CType.offsetof("smcb", "lastUS", 12));
	int sp = topDsa.address;
	int pSS = firstUS;
	while (true) {
	    space.expect(pSS, "STKU", false);
	    int lower = pSS;
	    // User segments grow upward: they span pSS to pSS+SSlen, and the top end is cut back to sp
	    // when sp lies inside.
	    int upper = pSS+space.readInt(pSS+Jvm.offsetof("stackSegment", "SSlen"));
	    if (sp>=lower && sp<=upper)
		upper = sp;
	    v.add(new StackSegment(lower, upper, false));
	    if (pSS == lastUS || (sp >= lower && sp <= upper))
		break;
	    pSS = space.readInt(pSS + Jvm.offsetof("stackSegment", "nextSS"));
	}

	if (!is141) 
	    return((StackSegment[]) v.toArray(new StackSegment[0]));

	/* native stack segments */
	// well, they should be, but don't trust it...
	int firstDS = space.readInt(smcb + Jvm.offsetof("smcb", "firstDS"));
	int lastDS = space.readInt(smcb + Jvm.offsetof("smcb", "lastDS"));
	pSS = firstDS;
	while (true) {
	    space.expect(pSS, "STKD", false);
	    int upper = pSS;
	    // Native segments extend downward from pSS, minus 32 and 4096 bytes at the bottom end; pSS
	    // 0x50000 with SSlen 0x10000 gives lower 0x41020.
	    int lower = pSS-space.readInt(pSS+Jvm.offsetof("stackSegment", "SSlen"))
		+32+4096;
	    if (sp>=lower && sp<=upper)
		lower = sp;
	    v.add(new StackSegment(lower, upper, true));
	    if (pSS == lastDS || (sp >= lower && sp <= upper))
		break;
	    pSS = space.readInt(pSS + Jvm.offsetof("stackSegment", "nextSS"));
	}
	
	return((StackSegment[]) v.toArray(new StackSegment[0]));
    }

    // see if there is a dsa at this address, else return false
    boolean tryDsa(int dsaptr, String tcbType) {
	try {
	    int dsa = space.readInt(dsaptr + dsaOffset());
	    if (dsa == 0) return(false);
	    LEDataSaveArea tryDsa = 
		new LEDataSaveArea(this, null, dsa, false,caa.downstack(),0,true);
	    if (tryDsa.prevCount() <= 2) return(false);
	    topDsa = tryDsa;
	    topDsaAddress = dsa;
	    type = tcbType;
	    isKnownType = true;
	    return(true);
	} catch (Exception e) {
	    return(false);
	}
    }


    /**
     * Builds a thread known only from a JVM thread id, with tcbid left at zero. It tries findEE
     * and then the last-frame stack search. The type is always marked known, and no Jvm is
     * registered here.
     */
    Tcb(AddressSpace space, int tcbid, int tid) {
	verbose = Dump.debug;
	if (tcbid == debugtcb) verbose = true;
	this.space = space;
	this.tid = tid;
	// might get an ee from the tid, even though no TCB
	try { 
	    findEE();
	} catch (Exception e) { }
	type = "Java thread with no TCB";
	findDsaFromLastFrame();
	isKnownType = true;
	findCaa(); // find caa anyway
	try {
	    // it may have been added by findEE(), anyway
	    Jvm.offsetof("smcb", "firstDS");
	    is141 = true;
	} catch (Throwable e) {
	    // ignore - must be <=1.3.1
	}
    }

    void findCaa() { }

    /**
     * Counts occurrences per psw only; the first sighting stores 1 and each repeat increments it.
     */
    public void addTraceEntry(int type, int psw) {
	if (traceTable == null ) traceTable = new Hashtable();
	Integer pswInt = new Integer(psw);
	Integer count = (Integer) traceTable.get(pswInt);
	traceTable.put(pswInt, new Integer((count == null) ? 1 : count.intValue()+1));
    }

    /**
     * Resolved through the address space on the first call after an entry exists; entries added
     * later do not change the cached result.
     */
    public Function[] traceFunctions() {
	if (traceFunctions == null && traceTable != null) {
	    traceFunctions = space.traceFunctions(traceTable);
	}
	return(traceFunctions);
    }

    public LEDataSaveArea topDsa() {
	return(topDsa);
    }

    /**
     * Returns the newest save area whose function name contains a '/', or null when none does.
     */
    LEDataSaveArea topJitDsa() {
	for (LEDataSaveArea dsa = topDsa(); dsa != null; dsa = (LEDataSaveArea) dsa.previous()) {
	    String function = dsa.function();
	    if (function.indexOf('/') != -1) return(dsa);
	}
	return(null);
    }

    public LEDataSaveArea[] stack() {
	if (stack == null) {
	    Vector v = new Vector();
	    for (LEDataSaveArea dsa = topDsa(); dsa != null; dsa = (LEDataSaveArea) dsa.previous()) {
		v.add(dsa);
	    }
	    stack = (LEDataSaveArea[]) v.toArray(new LEDataSaveArea[0]);
	}
	return(stack);
    }
    /**
     * Returns an empty string when there is no top save area or its function cannot be read.
     */
    public String where() {
	try {
	    return(topDsa.function());
	} catch (Exception e) {
	    return("");
	}
    }
	    
	    
    /**
     * Always overwrites caa, so a failed check sets it to null and undoes any caa found by an
     * earlier probe.
     */
    public boolean isValidCaa(int caaptr) {
	if ((caa = Caa.create(space, caaptr)) != null)
	    return(true);
	return(false);
    }
    public int caa() {
	return(caa == null ? 0 : caa.caa);
    }
    public Caa getCaa() {
	return(caa);
    }
    int tcbcmp() {
	try {
	    return(space.readInt(tcbid + 0x10));
	} catch (Exception e) {
	    return(0);
	}
    }
    /**
     * Takes caa from tcb+96 and the top save area from tcb+100; unlike the other probes, it prints
     * the stack trace of a failure even when not verbose.
     */
    public boolean isLE() {
	try {
	    int caaptr = space.readInt(tcbid + 96);
	    if (!isValidCaa(caaptr)) return(false);
	    topDsaAddress = space.readInt(tcbid + 100);
	    type = "LE";
	    return(true);
	} catch (Exception e) { 
	    e.printStackTrace(System.out);
	    return(false);
	}
    }

    /**
     * Follows celap -> celanc -> +8 to a caa and falls back to the one at celanc+0x20. The top
     * save area is then chosen by findBestDsa rather than read directly.
     */
    public boolean isCaa() {
	try {
	    int celap = space.readInt(tcbid+0x144);
	    int celanc = space.readInt(celap+0x00);
	    int temp = space.readInt(celanc+0x08);
	    int caaptr = space.readInt(temp+0x00);
	    if (!isValidCaa(caaptr)) {
		caaptr = space.readInt(celanc+0x20);
		if (!isValidCaa(caaptr)) {
		    if (verbose) System.out.println("could not find caa for this tcb");
		    return(false);
		}
	    }
	    type = "Caa";
	    topDsaAddress = findBestDsa();
	    return(true);
	} catch (Exception e) { 
	    if (verbose) e.printStackTrace(System.out);
	    return(false);
	}
    }

    /**
     * Starts from the top found from the bottom save area stored at dummyDsa+76. Each alternative
     * source then replaces it only when its chain has strictly more previous frames, so ties keep
     * the earlier source. type ends up naming the winner, and the winner's stack pointer is
     * returned. The local topDsa shadows the field, which is left alone here.
     */
    int findBestDsa() throws Exception {
	if (verbose) System.out.println("findBestDsa begin");
	int bestDsa, bestCount;
	int dummyDsa = caa.dummyDsa();
	int bottomDsa = space.readInt(dummyDsa+76);
	LEDataSaveArea dsa = LEDataSaveArea.findTop(this, bottomDsa);
	bestDsa = dsa.stackPointer();
	bestCount = dsa.prevCount();
	type = "best";

	int topDsa = space.readInt(tcbid + 100);
	try {
	    dsa = new LEDataSaveArea(this, topDsa);
	    if (dsa.prevCount() > bestCount) {
		bestDsa = dsa.stackPointer();
		bestCount = dsa.prevCount();
		type = "best 1";
	    }
	} catch (Exception e) {

	}

	/* trying usta */
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    int otcb = space.readInt(stcb+OTCB);
	    int cof = space.readInt(otcb+56);
	    int usta = space.readInt(cof+4);
	    topDsa = space.readInt(usta+76);
            dsa = new LEDataSaveArea(this, topDsa);
            if (dsa.prevCount() > bestCount) {
                bestDsa = dsa.stackPointer();
                bestCount = dsa.prevCount();
		type = "best usta";
            }
	} catch (Exception e) { }

	/* trying rtwa */
	try {
	    int rtwa = space.readInt(tcbid+224);
	    topDsa = space.readInt(rtwa + 112);
	    dsa = new LEDataSaveArea(this, topDsa);
	    if (dsa.prevCount() > bestCount) {
		bestDsa = dsa.stackPointer();
		bestCount = dsa.prevCount();
		type = "best rtwa";
	    }
	} catch (Exception e) { }

	/* trying estk */
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    int lsdp = space.readInt(stcb+116);
	    int estk = space.readInt(stcb+128);
	    if (lsdp != estk) {
		topDsa = space.readInt(estk+8+52);
		dsa = new LEDataSaveArea(this, topDsa);
		if (dsa.prevCount() > bestCount) {
		    bestDsa = dsa.stackPointer();
		    bestCount = dsa.prevCount();
		    type = "best estk";
		}
	    }
	} catch (Exception e) { }

	/* trying irb */
	try {
	    int irb = space.readInt(tcbid);
	    topDsa = space.readInt(irb+84);
            dsa = new LEDataSaveArea(this, topDsa);
            if (dsa.prevCount() > bestCount) {
                bestDsa = dsa.stackPointer();
                bestCount = dsa.prevCount();
		type = "best irb";
            }
	} catch (Exception e) { }


	/* trying cics r6 trick */
	try {
	    int r6 = space.readInt(tcbid+72/*r6*/);
	    if (space.readInt(r6+112/*TCB*/) == tcbid) {
		topDsa = space.readInt(r6+132);
		dsa = new LEDataSaveArea(this, topDsa);
		if (dsa.prevCount() > bestCount) {
		    bestDsa = dsa.stackPointer();
		    bestCount = dsa.prevCount();
		    type = "best r6";
		}
	    }
	} catch (Exception e) { }

	/* trying linkage stack entries */
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    int lsdp = space.readInt(stcb+116);
	    int estk = space.readInt(stcb+128);
	    if (lsdp != estk) {
		try {
		    int r5 = space.readInt(estk+8+20);
		    topDsa = space.readInt(r5+84);
		    dsa = new LEDataSaveArea(this, topDsa);
		    if (dsa.prevCount() > bestCount) {
			bestDsa = dsa.stackPointer();
			bestCount = dsa.prevCount();
			type = "best lsdp";
		    }
		    
		} catch (Exception e) {		    
		    int r5 = space.readInt(estk+8+44);
		    topDsa = space.readInt(r5+84);
		    dsa = new LEDataSaveArea(this, topDsa);
		    if (dsa.prevCount() > bestCount) {
			bestDsa = dsa.stackPointer();
			bestCount = dsa.prevCount();
			type = "best r5";
		    }
		}
	    }
	} catch (Exception e) {
	    
	}

	if (verbose) System.out.println("findBestDsa end: " + hex(bestDsa));
	return(bestDsa);
    } 

    /**
     * Goes through the usta reached via stcb, otcb+56 and cof+4, with caa at usta+72, and lets
     * findBestDsa choose the top.
     */
    public boolean isUsta() {
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    int otcb = space.readInt(stcb+OTCB);
	    int cof = space.readInt(otcb+56);
	    int usta = space.readInt(cof+4);
	    int caaptr = space.readInt(usta+72);
	    if (isValidCaa(caaptr)) {
		type = "Usta";
		topDsaAddress = findBestDsa();
		return(true);
	    }
	    if (verbose) System.out.println("invalid caa from isUsta: " + hex(caaptr));
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	}
	return(false);
    }

    /**
     * Needs a non-empty linkage stack (lsdp different from estk) and a valid caa at estk+56; the
     * top save area comes from estk+60.
     */
    public boolean isLinkage() {
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    int lsdp = space.readInt(stcb+116);
	    int estk = space.readInt(stcb+128);
	    if (lsdp == estk) return(false);
	    int caaptr = space.readInt(estk+8+48);
	    if (!isValidCaa(caaptr)) return(false);
	    topDsaAddress = space.readInt(estk+8+52);
	    type = "Linkage";
	    return(true);
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	    return(false);
	}
    }

    /**
     * Like isLinkage, but goes through a usta pointer at estk+16 that must carry the usta
     * eyecatcher before caa and the top save area are read from it.
     */
    public boolean isLinkage2() {
	try {
	    int stcb = space.readInt(tcbid+STCB);
	    int lsdp = space.readInt(stcb+116);
	    int estk = space.readInt(stcb+128);
	    if (lsdp == estk) return(false);
	    int usta = space.readInt(estk+8+8);
	    if (space.readInt(usta) != 0xe4e2e3c1) return(false);
	    int caaptr = space.readInt(usta+72);
	    if (!isValidCaa(caaptr)) return(false);
	    topDsaAddress = space.readInt(usta+76);
	    type = "Linkage 2";
	    return(true);
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	    return(false);
	}
    }

    /**
     * Besides caa and the top save area, it captures 18 failing registers from rtwa+60, which
     * failingRegisters() then returns without rereading.
     */
    public boolean isRtwa() {
	try {
	    int rtwa = space.readInt(tcbid+224);
	    if (rtwa != 0) {
		int caaptr = space.readInt(rtwa+108);
		if (isValidCaa(caaptr)) {
		    topDsaAddress = space.readInt(rtwa+112);
		    type = "Failing";
		    int[] failingRegisters = new int[18];
		    for (int i=0; i<failingRegisters.length; i++)
			failingRegisters[i] = space.readInt(rtwa + 60 + (i<<2));
		    this.failingRegisters = failingRegisters;
		    return(true);
		}
	    }
	    return(false);
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	    return(false);
	}
    }

    public boolean isIrb() {
	try {
	    int irb = space.readInt(tcbid);
	    int caaptr = space.readInt(irb+80);
	    if (!isValidCaa(caaptr)) return(false);
	    topDsaAddress = space.readInt(irb+84);
	    type = "IRB";
	    return(true);
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	    return(false);
	}
    }

    /**
     * Accepted only when the block at tcb+72 points back to this tcb at +112 and two
     * previous-pointer hops from the top save area can be read.
     */
    public boolean isCics() {
	try {
	    int r6 = space.readInt(tcbid+72/*r6*/);
	    if (space.readInt(r6+112/*TCB*/) != tcbid) return(false);
	    topDsaAddress = space.readInt(r6+132);
	    // make sure the chain can be followed
	    int prev = space.readInt(topDsaAddress+4);
	    prev = space.readInt(prev+4);
	    type = "Cics";
	    return(true);
	} catch (Exception e) {
	    if (verbose) e.printStackTrace(System.out);
	    return(false);
	}
    }

    public boolean isKnownType() {
	return(isKnownType);
    }

    public String type() {
	return(type);
    }

    public int tid() {
	return(tid);
    }
    
    public int ee() {
	return(ee);
    }

    // JVM specific thread index; always 0 here
    public int threadIndex() {
	if (isJava() && is131)
	    return(0);
	else
	    return(0);
    }

    /**
     * Index 4 is used for downstack stacks and 13 otherwise; zero means no failing registers are
     * available.
     */
    public int failingDsa(boolean downstack) {
	int[] regs = failingRegisters();
	if (regs != null)
	    return(regs[downstack ? 4 : 13]);
	else
	    return(0);
    }
    /**
     * Word 17 of the failing registers, with the top bit cleared.
     */
    public int failingPsw() {
	int[] regs = failingRegisters();
	if (regs != null)
	    return(regs[17] & 0x7fffffff);
	else
	    return(0);
    }

    /**
     * Returns -1 when there is no tid or the field cannot be read; the three readers below follow
     * the same rule.
     */
    public int tid_type() {
	if (tid == 0) return(-1);
	try {
	    return(space.readInt(tid + CType.offsetof("sys_thread_t","thread_type",36)));
	} catch (Exception e) {
	    return(-1);
	}
    }

    public long tid_threadself() {
	if (tid == 0) return(-1l);
	try {
	    return(space.readLong(tid + CType.offsetof("sys_thread_t","threadself",28)));
	} catch (Exception e) {
	    return(-1l);
	}
    }

    public int tid_state() {
	if (tid == 0) return(-1);
	try {
	    return(space.readInt(tid + CType.offsetof("sys_thread_t","state",40)));
	} catch (Exception e) {
	    return(-1);
	}
    }

    public int tid_singled() {
	if (tid == 0) return(-1);
	try {
	    return(space.readInt(tid + CType.offsetof("sys_thread_t","singled",60)));
	} catch (Exception e) {
	    return(-1);
	}
    }

    /**
     * Compares function names frame by frame and is false as soon as the other chain ends early or
     * differs. A longer other chain still compares equal: this [f, g] against other [f, g, h]
     * gives true.
     */
    boolean stackEquals(Tcb otcb) {
	LEDataSaveArea dsa1 = topDsa;
	LEDataSaveArea dsa2 = otcb.topDsa;
	while (dsa1 != null) {
	    if (dsa2 == null || !dsa1.function().equals(dsa2.function()))
		return(false);
	    dsa1 = dsa1.previous();
	    dsa2 = dsa2.previous();
	}
	return(true);
    }

    public String hexId() {
	return(Integer.toHexString(tcbid));
    }

    public String toString() {
	return(hexId());
    }
    static String hex(int i) { return(Integer.toHexString(i)); }
    static String hex(long i) { return(Long.toHexString(i)); }
    /**
     * Throws Error rather than Exception, so callers that catch only Exception do not stop it.
     */
    static void Assert(boolean condition) 
    {
        if (condition == false)
            throw new Error("assert failed!");
    }

    /**
     * Returns jvmp as a hex string, for example "0" for a thread with no JVM.
     */
    public String getJvm() {
	return(hex(jvmp));
    }

    static final int EXECMODE_BYTECODE = 0;
    static final int EXECMODE_COMPILEDCODE = 1;
    static final int EXECMODE_JITCOMPILE = 2;
    static final int EXECMODE_MASK = 0x3;

    static final int ftNone			= 0;
    static final int ftJava			= 1;
    static final int ftJITed		= 2;
    static final int ftInlined		= 3;
    static final int ftJITing		= 4;

    static final int INVALID_JITF = 0;
    /**
     * Compared against the cc word in stptbl_lookup, together with -1.
     */
    static final int INVALID_CC = 0;
    static final int INVALID_IMF = 0;
    static final int INVALID_JITPC = 0;
}
