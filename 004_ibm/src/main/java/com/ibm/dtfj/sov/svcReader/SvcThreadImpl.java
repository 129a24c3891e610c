package com.ibm.dtfj.sov.svcReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageRegisterImpl;
import com.ibm.dtfj.sov.image.ImageStackFrameImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.StackFrame;
import com.ibm.dtfj.sov.java.JavaStackFrameImpl;
import com.ibm.dtfj.sov.java.JavaStackProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeImpl;
import com.ibm.dtfj.sov.java.imp.ReferenceVisitor;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvJavaStack;
import com.ibm.jvm.svcdump.LEDataSaveArea;
import com.ibm.jvm.svcdump.StackSegment;
import com.ibm.jvm.svcdump.Tcb;

import java.util.Iterator;
import java.util.Vector;

/**
 * A thread of an SVC dump: one TCB. Its ID is the TCB's, its registers are the failing registers
 * the TCB's CAA holds (R0-R15 and the PSW) or else those its top save area holds, its frames are
 * its chain of save areas and its Java frames the TCB's Java stack.
 */
public class SvcThreadImpl implements ImageThreadProxy {
	private final Tcb tcb;
	private final AddressSpaceProxy context;
	private JavaStackProxy javaStack = null;

	SvcThreadImpl(SvcImageImpl image, Tcb tcb, AddressSpaceProxy context) {
		this.tcb = tcb;
		this.context = context;
	}

	public String getID() {
		return tcb.id();
	}

	public boolean getIsJava() {
		return tcb.isJava();
	}

	public long getEEAddress() {
		return tcb.ee() & 0xffffffffL;
	}

	public Iterator getRegisters() {
		Vector registers = new Vector();
		int[] failing = tcb.failingRegisters();
		LEDataSaveArea top = tcb.topDsa();
		for (int n = 0; n < 16; n++) {
			if (failing != null) {
				registers.add(new ImageRegisterImpl("R" + n, failing[n] & 0xffffffffL));
			} else if (top != null) {
				registers.add(new ImageRegisterImpl("R" + n, top.reg(n) & 0xffffffffL));
			}
		}
		if (failing != null) {
			registers.add(new ImageRegisterImpl("PSW", tcb.failingPsw() & 0xffffffffL));
		}
		return registers.iterator();
	}

	/** One frame a save area, from the top: its entry point, its address and its function. */
	public Iterator getStackFrames() {
		Vector frames = new Vector();
		LEDataSaveArea[] stack = tcb.stack();
		for (int i = 0; i < stack.length; i++) {
			ImageStackFrameImpl frame = new ImageStackFrameImpl(context);
			frame.setPc(stack[i].entryPoint() & 0x7fffffffL);
			frame.setBp(stack[i].stackPointer() & 0xffffffffL);
			frame.setFrameType(StackFrame.FRAME_TYPE_NATIVE);
			frame.setName(stack[i].function() + "+0x" + Integer.toHexString(stack[i].offset()));
			frames.add(frame);
		}
		return frames.iterator();
	}

	public JavaStackProxy getJavaStack() {
		if (javaStack == null) {
			javaStack = new JavaStackProxy();
			DvJavaStack stack = tcb.isJava() ? tcb.getJavaStack() : null;
			for (int i = 0; stack != null && i < stack.getNumFrames(); i++) {
				DvJavaFrame dvFrame = stack.getFrame(i);
				JavaStackFrameImpl frame = new JavaStackFrameImpl(dvFrame.getSp(), context);
				frame.setMb(dvFrame.getMb());
				frame.setPc(dvFrame.getPc());
				frame.setSp(dvFrame.getSp());
				frame.setArgs(dvFrame.getArgs());
				frame.setVars(dvFrame.getVars());
				frame.setFrameType(dvFrame.getFrameType());
				javaStack.add(frame);
			}
		}
		return javaStack;
	}

	public Iterator getJavaFrames() {
		return getJavaStack().iterator();
	}

	/** The Java frames here are read from the TCB and need no runtime. */
	public void setRuntime(JavaRuntimeImpl runtime) {
	}

	/** Visits every non-zero word of the thread's stack segments. */
	public void getHeaproots(ReferenceVisitor visitor) throws MemoryAccessException, CorruptDataException {
		StackSegment[] segments;
		try {
			segments = tcb.stackSegments();
		} catch (Exception e) {
			return;
		}
		for (int i = 0; i < segments.length; i++) {
			for (long address = segments[i].lower & 0xffffffffL; address < (segments[i].upper & 0xffffffffL); address += 4) {
				long pointer = context.readPointer(address);
				if (pointer != 0L) {
					visitor.visitAddress("stack slot 0x" + Long.toHexString(address), pointer);
				}
			}
		}
	}

	public int hashCode() {
		return tcb.hashCode();
	}

	public boolean equals(Object obj) {
		return obj instanceof SvcThreadImpl && ((SvcThreadImpl) obj).tcb == tcb;
	}
}
