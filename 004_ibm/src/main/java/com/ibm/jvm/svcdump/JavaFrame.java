package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.plugins.DvXeCommandsSov;

/**
 * A frame on a thread's stack as read from a dump. frameType picks how the fields are read: 0 uses
 * dsa, 1 reads the frame at address, 2 is a top jit frame, 4 is an inlined jit frame, and 5 is
 * only ever transient because fi_adjust_frame always turns it into 1 or 2.
 */
public class JavaFrame extends DvJavaFrame {
	LEDataSaveArea dsa;
	AddressSpace space;
	JavaFrame previous;
	int sf; // sf pointer for inlined frames
	int address; // the address of this JavaFrame
	int javaf;
	Tcb tcb;
	HeapMethod mb;
	String toString;
	String description;
	int jitPC;
	
public JavaFrame(LEDataSaveArea dsa,int type)  throws Exception{
	this.dsa = dsa;
	frameType = type;
	space = dsa.space;
	tcb = dsa.tcb;

	if (frameType == 2) {
		// this is a top Jitc frame so is potentially inlined.
		// We lookup the return pc in the save area in the stack pointer table
		// if we get a hit then the previous stack pointer will be set
		// otherwise it will be null.
		int mdata = dsa.getMdata();
		// The high bit is cleared so the return pc compares equal to the entries in the table.
		int pc = dsa.reg(14) & 0x7fffffff;
		
		int mb = space.readInt(mdata);
		// A mdata word of 0 or -1 names no method, so sf stays 0 and the frame is treated as not
		// inlined.
		if (mb == 0 || mb == -1) {
			return;
		}
		int stptbl = space.readInt(mdata + 12);
		if (stptbl == 0) {
			return;
		}
		// The table is a count word followed by n pairs of (pc, value), 8 bytes each. With n = 3
		// the pairs start at stptbl+4, +12 and +20. The early exit below relies on the pcs being
		// in ascending order.
		int n = space.readInt(stptbl);
		stptbl += 4;
		
		for (int i=0;i<n;i++) {
			int thispc = space.readInt(stptbl);
			if (thispc == pc) {
				// its here
				sf = space.readInt(stptbl+4);
				return;
			}
			if (thispc > pc) {
				// were gone
				return;
			}
			stptbl += 8;
		}
	}
}
/**
 * Builds a frame further along an inline chain. sf is given, so no table lookup is done.
 */
public JavaFrame(LEDataSaveArea dsa,int type,int sf)  throws Exception{
	this.dsa = dsa;
	frameType = type;
	this.sf = sf;
	space = dsa.space;
	tcb = dsa.tcb;
}
/**
 * An interpreter frame. javaf starts equal to address so jit frames built from it can still skip
 * invoker frames.
 */
public JavaFrame(int address,Tcb tcb) {
	this.address = address;
	this.javaf = address; // remember javaf for jitc frames
	this.tcb = tcb;
	space = tcb.space;
	frameType = 1;
}
public JavaFrame(int address,Tcb tcb, int jitPC) {
	this.address = address;
	this.tcb = tcb;
	this.jitPC = jitPC;
	space = tcb.space;
	frameType = 2;
}
/**
 * Builds the topmost frame from the thread's exec_mode. Any mode other than 0, 1 or 2 throws an
 * Error.
 */
public JavaFrame(Tcb tcb) throws Exception {
	this.tcb = tcb;
	space = tcb.space;
	switch (tcb.exec_mode()) {
	case 0:
		frameType = 1;
		address = tcb.current_frame();
		javaf = address;
		if (Dump.debug) System.out.println("new java JavaFrame, address = " + hex(address));
		break;
	case 1:
		// if the last_frame field is set then this is a JIT frame.
		// if the field is not set then this we called back from native code
		int jitlf = tcb.last_frame();
		
		if (Dump.debug) System.out.println("new jit JavaFrame, jitlf = " + hex(jitlf));
		
		if (tcb.IsLJITFSet()) { // yep, it's a jit frame
			// we try and read the JitDsa save area as the PC in it should
			// be marked as a Java PC whereas the one in the jitlf field 
			// is marked as not a Java PC.
			
			LEDataSaveArea topJitDsa = tcb.topJitDsa();
			if (topJitDsa != null) {
				address = topJitDsa.address;
			} else {
				// Used only when there is no top jit save area.
				address = space.readInt(jitlf + 2048);
			}
			jitPC = space.readInt(jitlf + 2048 + 12);
			javaf = tcb.current_frame(); // javaf is only required for skipping over any invoker frames
			frameType = 2;
		} else {
			throw new Error("jitf undefined!");
		}
		break;
	case 2:
		 jitlf = tcb.last_frame();
		if (jitlf == 0) {
			// RSLMC called by an mmi directly.
			javaf = tcb.current_frame();
			address = javaf;
			if (Dump.debug) System.out.println("new jit compile JavaFrame, address = " + hex(address));
			frameType = 1;
		} else {
			// RSLMC interfaces a JIT frame to a MMI frame
			address = space.readInt(jitlf + 2048);
			jitPC = space.readInt(jitlf + 2048 + 12);
			javaf = tcb.current_frame(); // javaf is only required for skipping over any invoker frames
			frameType = 5;
			if (Dump.debug) System.out.println("new jiting JavaFrame, address = " + hex(address));
		}
		break;
	default:
		throw new Error("unkown exec_mode: " + tcb.exec_mode());
	}
	
	// The state we just set the Frame to or that gets passed to use may not
	// be consistent, so lets adjust it until it is!
	fi_adjust_frame();
}

/**
 * Rewrites frameType, address, javaf, jitPC and sf until they agree. A rewrite to another type
 * recurses so the new type is checked as well.
 */
void fi_adjust_frame() throws Exception {
	switch (frameType) {
	
	case 1:
		// Ensure that we wern't running in native otherwise this frame is
		// bogsh and we have to do weired things!
		int profiler_info = profiler_info();
		// A zero current_method with either low bit of profiler_info set is treated as native. The
		// remaining bits are the back chain; for example 0x12345679 gives 0x12345678.
		if (current_method() == 0 && (profiler_info & 3) != 0) {
			if (tcb.IsLJITFSet()) {
				int jitlf = profiler_info & ~3;
				if (jitlf == 0) break; // native with no back chain
				jitPC = space.readInt(jitlf + 2048 + 12);
				address = space.readInt(jitlf + 2048);
				frameType = 2;
				fi_adjust_frame();
			} else {
				throw new Error("to be completed");
			}
		}
		break;
	case 2: // top jitc
		// An invoker transfer frame is not shown. The walk moves to the previous Java frame and
		// re-adjusts it as type 1.
		if (is_invoker_jitf_frompc(address,jitPC)) {
			Assert(javaf != 0); // how did we find the pc if we don't have
								// a java frame to get the mdata from !?!?
			/* 
			 * Obtain the Java Frame of the erstwhile invoking jit frame
			 * so that we can ensure FARG frames below the frame we are currently
			 * executing in are dumped from
			 */
			int prev_off = CType.offsetof("JavaFrame","prev",-1);
			javaf = space.readInt(javaf + prev_off);
			
			address = javaf;
			frameType = 1;
			fi_adjust_frame();
			break;
		}
		
		// If our pc is in a committed block and is Registered with the
		// inline stack pointer
		// table then mark this frame as inlined. If it's not here then we
		// don't care and it implies a simple Top Jit frame
		int mdata = tcb.GET_MDATA(address);
		int cc = space.readInt(mdata);
		if (cc != 0 && cc != -1) {
			int mb = space.readInt(cc+20);
			if (mb != 0) { // is this pc inlined?
				sf = tcb.stptbl_lookup(address,jitPC);
			}
		}
		// sf is nonzero here only if the lookup above hit or it was already set by the caller.
		if (sf != 0) {
			frameType = 4;
		}
		break;
	case 4: // top inlined jit frame
							// another logic trap
		Assert(sf != 0);
		// A zero parent means this is the base of the inline chain, so it is shown as a plain jit
		// frame.
		int psf = space.readInt(sf + 4);
		if (psf == 0) { // this base of inline chain so make it a full
						// jit frame
			frameType = 2;
			sf = 0;
		}
		break;
	case 5: // jit rslmc
		 // Called from the interpreter, so the frame falls back to the Java frame itself.
		 if (tcb.EE_JIT_CALLED_FROM_INTERPRETER()) {
			address = javaf;
			frameType = 1;
			if (Dump.debug) System.out.println("adjust to java");
			jitPC = 0;
			break;
		 }

		Assert(javaf != 0);
		int prev_off = CType.offsetof("JavaFrame","prev",-1);
		/* Obtain the Java Frame of the erstwhile invoking jit frame
		 * so that we can ensure METH frames below the frame we are currently
		 * executing in are dumped from */
		javaf = space.readInt(javaf + prev_off);
		frameType = 2;
		jitPC = 0;
		if (Dump.debug) System.out.println("adjust to jit");
        // in the case of a jit rslmc sandwich, the back chain is already in pdsa
        if (mb141() == null) {
		    LEDataSaveArea topJitDsa = tcb.topJitDsa();
		    if (topJitDsa != null) {
			    address = topJitDsa.address;
		    }
        }
		break;
	default:
		throw new Error("unexpected frame type: " + frameType);
	}
}
/**
 * True only when the save area's entry point names one of the two invoker routines. Any failure to
 * read it counts as false.
 */
boolean is_invoker_jitf_frompc(int jitf, int jitPC) {
	try {
		LEDataSaveArea dsa = new LEDataSaveArea(tcb,jitf,true);
		String function = LEDataSaveArea.function(space,dsa.entryPoint());
		if (function.equals("INVFXFER") || function.equals("INVFRMMI"))
			return true;
	} catch (Exception ignore) {}
	return false;
}
public boolean isPseudo() {
	return false;
}
public int profiler_info() throws Exception{
	int profiler_info_off = CType.offsetof("JavaFrame","profiler_info",-1);
	return space.readInt(address + profiler_info_off);
}
/**
 * Caches the caller in previous. A caller that has no method is skipped by asking it for its own
 * caller.
 */
public JavaFrame previous141() throws Exception {
	switch (frameType) {
	case 1:
		int prev_off = CType.offsetof("JavaFrame","prev",-1);
		int prev = space.readInt(address + prev_off);
		previous = prev == 0 ? null : new JavaFrame(prev,tcb);
		break;
	case 2:
		// If our frame is a committed code frame then if our monitor entry is
		// inlined then set the inlinedptr field. This is also where we 
		// determine the next frame
		int prevjitPC = -1;
		int jitf = address;
		Assert(jitf != 0);
		if (tcb.IsLJITFSet())
			prevjitPC = tcb.getJitPC(jitf);
		jitf = tcb.getFirstPrevDSA(jitf);

		if (jitf != 0) {
			previous = new JavaFrame(jitf,tcb,prevjitPC);
			previous.javaf = javaf;
		}
		break;
	case 4:
		int parent = space.readInt(sf+4);
		previous = new JavaFrame(address,tcb,jitPC);
		previous.frameType = 4;
		previous.sf = parent;
		previous.javaf = javaf;
		break;
	default:
		 throw new Error("unexpected frame type: " + frameType);
	}
	if (previous != null) 
		previous.fi_adjust_frame();
	if (previous != null && previous.mb() == null) {
		previous = previous.previous();
	}
	return previous;
}
/**
 * The first result is cached, so later calls return the same object. 141 dumps take their own
 * path.
 */
public JavaFrame previous() throws Exception {
	Assert(tcb != null);

	if (previous != null) return previous;
	
	if (tcb.is141) return previous141();

	if (frameType == 2) {
		// If our frame is a committed code frame then if our monitor entry is
		// inlined then set the inlinedptr field. This is also where we 
		// determine the next frame
		
		// Take the parent of this frame if it is a sf.
		// if it's null then take the back field from the dsa
		int psf = sf;
		// The parent link is read at sf+4. When it is zero the walk leaves the inline chain
		// through the save area.
		if (psf != 0) psf = space.readInt(psf+4);
		
		if (psf != 0) {
			previous = new JavaFrame(dsa,frameType,psf);
		} else {
			LEDataSaveArea pdsa = dsa.jitFramePrevious();
			if (pdsa.isJitFrame())
				previous = new JavaFrame(pdsa, 2);
			else
				previous = new JavaFrame(pdsa,0);
		}	
	} else if (frameType != 1) {
		// we need to find the previous java frame or jitc pdsa
		LEDataSaveArea pdsa = dsa.jitFramePrevious();
		// if our mmi stack has a RSLMC mfsf then
		// set the inlinedptr field and return
		// NB: to handle the case of nested invoke cached objects there is a
		// possibility of an non-mfsf with an mmiStack being placed at the 
		// top of the mmiStack.
		// So if it's not an mfsf then continue looping
		for (;;) {
			if (pdsa.isMmiFrame()) {
				int prevJavaFrame = pdsa.prevJavaFrame();
				if (prevJavaFrame != 0) {
					previous = new JavaFrame(prevJavaFrame,tcb);
				} else {
					previous = new JavaFrame(pdsa,0);
				}
				break;
			} else if (pdsa.isJitFrame()) {
				previous = new JavaFrame(pdsa,2);
				break;
			}
			pdsa = pdsa.jitFramePrevious();
		}
	} else {
		Assert(dsa == null);
		// Get the previous javaframe by
		// a) Examine the (JavaFrame*)((JavaFrame*)thisframe)[-1]
		// b) if prev is valid and is not equal to mmiend of previous then
		//    get the previous jitc save area and check wether it is a jitc.
		//   If it is then the previous jitc frame in an RSLMC jitc call,
		//   Otherwise it is the next prev java
		// c) if prev is 0 or is equal to mmiend of previous then we have
		//    reached the bottom of the stack.

		int prev_off = CType.offsetof("JavaFrame","prev",4 * 4);
		int profiler_info_off = CType.offsetof("JavaFrame","profiler_info",4 * 9);
		int profiler_info = space.readInt(address + profiler_info_off);
		int prev = space.readInt(address + prev_off);
		// prev disagrees with the back chain in profiler_info, so the caller is found through the
		// save area at returnpc instead.
		if(prev !=0 && profiler_info !=0 && (profiler_info & (~3)) != prev){
			int returnpc_off = CType.offsetof("JavaFrame","returnpc", 4);
			int returnpc = space.readInt(address + returnpc_off);
			LEDataSaveArea pdsa = new LEDataSaveArea(tcb,returnpc);
			if (pdsa.isJitFrame()) {
				if (tcb.verbose && prev != 0) System.out.println("skipping to jit frame because prev" +
						" was " + hex(prev) + " profiler_info is " + hex(profiler_info));
				previous = new JavaFrame(pdsa,2);
			} else {
				previous = new JavaFrame(pdsa,0);
			}
		} else if (prev != 0) {
			previous = new JavaFrame(prev,tcb);
		} else {
			if (tcb.verbose) System.out.println("yes! we found last mmi frame!");
		}
	}
	// force calculation of mb to ensure a lazy frame is generated
	if (previous != null) previous.mb();
	return previous;
}
public int current_method() throws Exception{
	int current_method_off = CType.offsetof("JavaFrame","current_method",7 * 4);
	return space.readInt(address + current_method_off);
}
/**
 * Resolves and caches mb by frame type. For type 2, a mdata word of -1 is resolved by searching
 * committed code for jitPC.
 */
public HeapMethod  mb141() throws Exception {
	switch (frameType) {
	case 1:
		int current_method = current_method();
		if (current_method != 0)
			mb = new HeapMethod(tcb.jvm,current_method);
		if (Dump.debug) System.out.println("java mb141 address = " + (mb == null ? "0" : hex(mb.mb)));
		break;
	case 2:
		int mdata = tcb.GET_MDATA(address);
		int cc;
		if (sf != 0) { // nex monitor inside an inlined function
			throw new Error("to be completed");
		} else {
			cc = space.readInt(mdata);
			if (cc == -1) {
				if (tcb.IsLJITFSet()) {
					int lastpc = jitPC;
					cc = search_committed_code0(space,lastpc & 0x7fffffff);
				} else {
					throw new Error("to be completed");
				}
			}
		}
		if (cc != 0) {
			int mbptr = space.readInt(cc+20);
			if (mbptr != 0) mb = new HeapMethod(tcb.jvm,mbptr);
		} else if (Dump.debug) System.out.println("jit mb141 cc = zero");
		
		if (Dump.debug) System.out.println("jit mb141 dsa = " + hex(address) + 
				" address = " + (mb == null ? "0" : hex(mb.mb)));
		break;
	case 4:
		Assert(sf != 0);
		int mbaddr = space.readInt(sf);
		mb = new HeapMethod(tcb.jvm,mbaddr);
		if (Dump.debug) System.out.println("inlined mb141 address = " + (mb == null ? "0" : hex(mb.mb)));
		break;
	default:
		throw new Error("unexpected frame type: " + frameType);
	}
	return mb;
}
/**
 * Returns the address of the committed code entry containing pc, or 0 if there is none.
 */
static int search_committed_code0(AddressSpace space, int pc) throws Exception{
	CTypeObject avlTreeRoot = DvXeCommandsSov.findAvlTreeRoot(space,space.dump);
	CTypeObject cc;
	if (( cc = DvXeCommandsSov.findJitMethod(avlTreeRoot,pc)) != null)
		return (int)cc.getAddr();
	return 0;
}
static HeapMethod search_committed_code(Jvm jvm,int pc) throws Exception{
	int cc = search_committed_code0(jvm.space,pc & 0x7fffffff);
	if (cc != 0) {
		int mbptr = jvm.space.readInt(cc+20);
		if (mbptr != 0) return new HeapMethod(jvm,mbptr);
	}
	return null;
}
/**
 * A null result is not cached, so a frame without a method repeats the lookup on every call.
 */
public HeapMethod mb() throws Exception{
	if (mb == null) {
		if (tcb.is141) return mb141();
		if (tcb.verbose) System.out.println("*** try and get mb for address " + hex(address) + " ***");
		if (frameType == 2) {
			int mdata = dsa.getMdata();
			int maddr = dsa.entryPoint();
			// this test is not entirely accurate!
			if (mdata!= 0 && mdata >= maddr && mdata <= (maddr + 256)) {
				if (sf != 0) {
					int mbaddr = space.readInt(sf);
					mb = new HeapMethod(tcb.jvm,mbaddr);
				} else {
		            int mbaddr = space.readInt(mdata);
                    // an mdata word of all ones can't be resolved to a method
                    if (mbaddr == -1) {
                        if (tcb.verbose) {
                            System.out.println("Warning: couldn't get mb because mdata is dodgy");
                        }
						return null;
                    }
					mb = new HeapMethod(tcb.jvm,mbaddr);
				}
			} else {
				// mdata will be wrong such as jitc to jitc
				if (tcb.verbose) System.out.println("Warning: couldn't get mb because mdata is out of range");
				return null;
			}
		} else if (frameType == 0) {
			mb = dsa.mb();
		} else if (frameType == 1) {
			int current_method = current_method();
			if (tcb.verbose) System.out.println("JavaFrame.mb() == " + hex(current_method) + " frame = " + hex(address));
			if (current_method != 0) {		 
				mb = new HeapMethod(tcb.jvm,current_method);
			} else if (tcb.verbose) {
				System.out.println("Contents of frame:");
				for (int i =0;i<12;i++)
					System.out.println(hex(address + (i << 2)) + ": " +  hex(space.readInt(address + (i << 2))));
			}
		} else {
			Assert(false);
		}
	}
	return mb;
}
/**
 * Keeps only the text after the last '/'. "java/lang/Foo.java" becomes "Foo.java"; a name with no
 * slash is returned unchanged.
 */
String  sourceName(HeapClass cl) throws Exception {
	String sourceName = cl.cbSourceName();
	int index = sourceName.lastIndexOf('/');
	if (index >= 0) {
		sourceName = sourceName.substring(index + 1);
	}
	return sourceName;
}
String sourceName() throws Exception {
	return sourceName(mb().classclass);
}
/**
 * Only types 0 and 1 carry a pc here. Any other type throws.
 */
int lastpc() throws Exception{
	if (frameType == 0) {
		return dsa.last_pc();
	} else if (frameType == 1) {
		int lastpc_off = CType.offsetof("JavaFrame","lastpc", -2);
		if (lastpc_off == -2) throw new Exception("lastpc offset unknown");
		int lastpc = space.readInt(address + lastpc_off);
		return lastpc;
	}
	throw new Error("uh oh");
}
/**
 * Cached after the first call. It is empty when there is no method, and checked exceptions surface
 * as an Error.
 */
public String description() {
	
	if (description != null) return description;
	
	try {
		if (mb() == null) description = "";
		else if (mb().mbIsNative()) description = "Native Method";
		else if (frameType == 0 || frameType == 1)
			try {
				// If reading the bytecode or the line number throws, only the source name is
				// shown.
				mb().mbByteCode(); // test wether method has byte code.
				int line_number = mb().pc2LineNumber(lastpc());
				description = sourceName() + ":" + line_number;
			} catch (Exception e) {
				description = sourceName();
			}
		else if (frameType == 2 ) {
			// A type 2 frame counts as inlined only when its sf has a nonzero parent.
			if (sf != 0 && space.readInt(sf+4) != 0)
				description = sourceName() + "(Inlined Compiled Code)";
			else
				description = sourceName() + "(Compiled Code)";
		} else if (frameType == 4) {
			description = sourceName() + "(Inlined Compiled Code)";
		} else
			throw new Error("unknown frame type: " + frameType);
	} catch (Exception e) {
		// This should never happen so we need to rethrow some exception
		e.printStackTrace();
		throw new Error("Unexpected exception: " + e);
	}
	return description;
}
public byte[] getName() {
	// Encoded with the platform default charset.
	return (fullname()+ "("+ description() + ")").getBytes();
}
public String fullname() {
	try {
		if (mb() == null) return "empty frame";
		return mb().fullnameNoSig();
	} catch (Exception e) {
		e.printStackTrace();
		throw new Error("Unexpected exception: " + e);
	}
}
public String toString() {
	if (toString != null) return toString;

	try {
		// "empty frame" is not cached, so mb() is retried on the next call.
		if (mb() == null) return "empty frame";
		toString = mb().fullnameNoSig() + "(" + description() + ")";
	} catch (Exception e) {
		e.printStackTrace();
		throw new Error("Unexpected exception: " + e);
	}
	return toString;
}
String describe() {
	if (tcb.is141) return "141 - to be completed";
	if (frameType ==2)
		return "jit " + dsa;
	if (frameType ==1)
		return "mmi at address " + hex(address);
	return "other " + dsa;
}
static String hex(int i) { return Integer.toHexString(i); }
static void Assert(boolean condition) {
	if (!condition) throw new Error("assert failed!");
}
}
