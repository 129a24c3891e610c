package com.ibm.jvm.svcdump;

/**
 * One z/OS Language Environment stack frame (DSA) of a TCB.
 * Upstack (standard linkage): back chain at +4, R14 at +12, R15 (entry point) at +16, R0..R12 at
 * +20, next available byte at +76. Downstack (XPLINK): the save area is at the stack pointer +
 * 2048, holding R4 (the caller's stack pointer) at +0 and R5..R15 after it.
 * An entry point is followed by the word 0x00C3C5C5 (or 0x01C3C5C5) and, at +12, the offset of
 * its PPA1, which starts with the function name (halfword length, then EBCDIC); at +16 of the
 * entry point, the offset of the program name (same form), or zero.
 */
public class LEDataSaveArea extends Base {
    static final int MAX_CHAIN = 1000;

    public int address;
    AddressSpace space;
    Tcb tcb;
    boolean downstack;
    boolean isJit;
    boolean allowBadDsa;
    int depth;
    LEDataSaveArea next;
    LEDataSaveArea previous;
    boolean gotPrevious;
    String function;

    public LEDataSaveArea(Tcb tcb, int address) {
	this(tcb, address, tcb.caa != null && tcb.caa.downstack);
    }

    public LEDataSaveArea(Tcb tcb, int address, boolean downstack) {
	this(tcb, null, address, false, downstack, 0, false);
    }

    public LEDataSaveArea(Tcb tcb, LEDataSaveArea next, int address, boolean isJit, boolean downstack,
		   int depth, boolean allowBadDsa) {
	this.tcb = tcb;
	this.space = tcb.space;
	this.next = next;
	this.address = address;
	this.isJit = isJit;
	this.downstack = downstack;
	this.depth = depth;
	this.allowBadDsa = allowBadDsa;
    }

    /**
     * The frame at the given address is the top of its chain.
     */
    static LEDataSaveArea findTop(Tcb tcb, int address) {
	return new LEDataSaveArea(tcb, address);
    }

    /** Address of the register save area of this frame. */
    int saveArea() {
	return downstack ? address + 2048 : address;
    }

    /**
     * Register n as saved by this frame; zero when unreadable.
     */
    public int reg(int n) {
	try {
	    if (downstack) {
		// R4..R15 from +0, R0..R3 are not saved
		return n >= 4 ? space.readInt(saveArea() + ((n - 4) << 2)) : 0;
	    }
	    if (n == 14) return space.readInt(address + 12);
	    if (n == 15) return space.readInt(address + 16);
	    return n <= 12 ? space.readInt(address + 20 + (n << 2)) : 0;
	} catch (Exception e) {
	    return 0;
	}
    }

    public int entryPoint() {
	return downstack ? reg(6) : reg(15);
    }

    public int stackPointer() {
	return address;
    }

    /** The caller's frame, or null at the end of the chain or on a read failure. */
    public LEDataSaveArea previous() {
	if (!gotPrevious) {
	    gotPrevious = true;
	    if (depth < MAX_CHAIN) {
		try {
		    int prev = downstack ? space.readInt(saveArea()) : space.readInt(address + 4);
		    boolean valid = prev != 0 && prev != address
			&& (downstack ? prev > address : prev < address);
		    if (valid) {
			space.readInt(downstack ? prev + 2048 : prev + 4);
			previous = new LEDataSaveArea(tcb, this, prev, false, downstack, depth + 1,
						      allowBadDsa);
		    }
		} catch (Exception e) {
		    previous = null;
		}
	    }
	}
	return previous;
    }

    /** Number of frames behind this one. */
    public int prevCount() {
	int count = 0;
	for (LEDataSaveArea d = previous(); d != null; d = d.previous()) count++;
	return count;
    }

    LEDataSaveArea jitFramePrevious() {
	return previous();
    }

    /** The pc this frame returns to in its caller. */
    int last_pc() {
	return downstack ? reg(7) : reg(14);
    }

    /**
     * Offset of where the frame stood in its function: the return address that its callee (next)
     * saved, for the top frame the failing PSW's address (0 when the TCB has no failing PSW).
     */
    public int offset() {
	int pc = next != null ? next.last_pc() : tcb.failingPsw();
	return pc == 0 ? 0 : (pc & 0x7fffffff) - (entryPoint() & 0x7fffffff);
    }

    static boolean hasEyecatcher(AddressSpace space, int ep) {
	try {
	    int word = space.readInt(ep + 4);
	    return word == 0xc3c5c5 || word == 0x1c3c5c5;
	} catch (Exception e) {
	    return false;
	}
    }

    /** Name of the function at entry point ep, or "(unknown ...)". */
    static String function(AddressSpace space, int ep) {
	ep &= 0x7fffffff;
	if (hasEyecatcher(space, ep)) {
	    try {
		return space.getStringWithLength(ep + space.readInt(ep + 12));
	    } catch (Exception e) {
	    }
	}
	return "(unknown function at " + hex(ep) + ")";
    }

    /** Name of the program holding the function at ep, "" when it has none. */
    static String program(AddressSpace space, int ep, boolean named) {
	ep &= 0x7fffffff;
	if (!hasEyecatcher(space, ep)) return "";
	try {
	    int off = space.readInt(ep + 16);
	    if (off == 0) return named ? "" : function(space, ep);
	    return space.getStringWithLength(ep + off);
	} catch (Exception e) {
	    return "";
	}
    }

    public String function() {
	if (function == null) function = function(space, entryPoint());
	return function;
    }

    public String program() {
	return program(space, entryPoint(), true);
    }

    /** JIT-compiled methods are named class/method: their name holds a '/'. */
    boolean isJitFrame() {
	return function().indexOf('/') != -1;
    }

    /** Frames of the interpreter's method invocation (mmi) routines. */
    boolean isMmiFrame() {
	return function().indexOf("mmi") != -1;
    }

    /** For an mmi frame, the Java frame it was called with (R1), zero otherwise. */
    int prevJavaFrame() {
	return isMmiFrame() ? reg(1) : 0;
    }

    /** A JIT frame keeps its method data pointer in R12 (standard linkage) or R8 (XPLINK). */
    int getMdata() {
	return downstack ? reg(8) : reg(12);
    }

    /** The method block of a JIT or mmi frame: the first word of its mdata, null when unknown. */
    HeapMethod mb() throws Exception {
	int mdata = getMdata();
	if (mdata == 0 || tcb.jvm == null) return null;
	int mb = space.readInt(mdata);
	return mb == 0 || mb == -1 ? null : new HeapMethod(tcb.jvm, mb);
    }

    public String method() {
	try {
	    HeapMethod m = isJitFrame() || isMmiFrame() ? mb() : null;
	    return m == null ? "" : m.fullname();
	} catch (Exception e) {
	    return "";
	}
    }
}
