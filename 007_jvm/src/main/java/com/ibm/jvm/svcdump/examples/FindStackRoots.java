/*
 * Takes a dump name and a TCB ID, then builds frame nodes in an ObjectMap keyed by frame address,
 * where each frame hangs under the older frame it chains to. It then prints each tree with the
 * outside addresses that point into it. Candidate frames are found by trying every word-aligned
 * stack address, and any address that fails is dropped.
 */
package com.ibm.jvm.svcdump.examples;

import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.LEDataSaveArea;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Page;
import com.ibm.jvm.svcdump.StackSegment;
import com.ibm.jvm.svcdump.Tcb;
import com.ibm.jvm.util.ObjectMap;
import com.ibm.jvm.util.SvcdumpProperties;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Rebuilds the chains of frames (LEDataSaveArea) on one TCB's stack segments as trees. It then scans every
 * page for words that equal a frame address and lie outside those segments.
 */
public class FindStackRoots {
    public static void main(String[] args) {

	ObjectMap frames = new ObjectMap();
	Vector roots = new Vector();

	if (args.length != 2) {
	    System.out.println("Usage: java com.ibm.jvm.svcdump.examples.FindStackRoots <dumpname> <tcb id>");
	    return;
	}

	try {
	    // Parse the requested tcb id, defaulting to hex
	    final int tid = SvcdumpProperties.parseInt(args[1], 0x10);

	    Dump d = new Dump(args[0]);
	    AddressSpace space = d.getDefaultAddressSpace();
	    Tcb whichtcb = space.getTcb(tid);
	    Tcb[] tcbs = space.tcbs();

	    // Look for any forward pointers to this TID
	    for(int i=0; i<tcbs.length; i++) {
		// Only reports a Java TCB whose first word holds this TCB's ID; the search itself is
		// unaffected.
		if(tcbs[i].isJava()) {
		    int fwd = space.readInt(tcbs[i].tid());
		    if(fwd == whichtcb.tid()) {
			System.out.println("tid is present as someones forward pointer");
		    }
		}
	    }

	    StackSegment[] segs = whichtcb.stackSegments();
	    System.out.println("ok so far, found "+segs.length);
	    for(int i=0; i<segs.length; i++) {
		StackSegment s = segs[i];
		System.out.println("hunt for dsa from "+hex(s.lower)+" to "+hex(s.upper));

		// Every word-aligned address is tried as a frame. An exception while building or walking
		// one discards that address.
		for(int ip=s.lower; ip<s.upper; ip+=4) {
		    try{
			LEDataSaveArea dsa = new LEDataSaveArea(whichtcb, ip, s.isDownStack);
			int count = dsa.prevCount();
			// Only accept a plausible length of frame chain
			if(count > 3 && count < 190) {
			    // The chain is kept only if some frame in it has a function name not starting with
			    // "(unknown".
			    boolean good = false;
			    LEDataSaveArea parent = dsa;
			    while(parent != null) {
				if(!parent.function().startsWith("(unknown")) {
				    good = true;
				    break;
				}
				parent = parent.previous();
			    }
			    if(good) {
				DsaNode last = null;
				parent = dsa;
				// Nodes are reused by address, so chains found from different start points merge,
				// and each newer frame becomes a child of the older one. The walk stops at the
				// first frame outside the segments, and the oldest frame reached becomes a root.
				while(parent != null && !outsideStack(segs,parent.address)) {
				    DsaNode present = (DsaNode) frames.get(parent.address);
				    if(present == null) {
					present = new DsaNode(parent);
					frames.put(parent.address, present);
				    }
				    if(last != null) {
					DsaNode.link(last, present);
				    }
				    last = present;
				    parent = parent.previous();
				}
				if(!roots.contains(last))
				    roots.add(last);
			    }
			}
		    } catch (Exception e) {}
		}
	    }

	    Enumeration pages = space.getPages();
	    while(pages.hasMoreElements()) {
		Page p = (Page) pages.nextElement();
		int[] data = p.getIntArray();
		int count = 0;
		for(int ip = 0; ip<data.length; ip++) {
		    // Only words lying outside the stack segments are recorded, so chain links inside the
		    // stack are not counted as pointers.
		    DsaNode node = (DsaNode) frames.get(data[ip]);
		    if(node != null) {
			int from = p.getAddress() + (ip * 4);
			if(outsideStack(segs, from)) {
			    node.addPointer(from);
			    count++;
			}
		    }
		}
	    }

	    for(int i=0; i<roots.size(); i++) {
		DsaNode node = (DsaNode) roots.elementAt(i);
		node.print(0);
	    }
	    
	}catch(Exception e) {
	    System.out.println("Oops: "+e);
	}
    }

    static class DsaNode {
	LEDataSaveArea dsa;
	DsaNode parent;
	Vector children = new Vector();
	int[] pointers;

	DsaNode(LEDataSaveArea d) {
	    this.dsa = d;
	}

	/**
	 * n becomes a child of p. A node keeps only its latest parent, but it is listed at most once
	 * under each parent.
	 */
	static void link(DsaNode n, DsaNode p) {
	    n.parent = p;
	    if(!p.children.contains(n))
		p.children.add(n);
	}

	/**
	 * Grows the array by one per pointer, keeping page-scan order.
	 */
	void addPointer(int ptr) {
	    if(pointers == null) {
		pointers = new int[1];
		pointers[0] = ptr;
	    }else{
		int[] copy = new int[1+pointers.length];
		System.arraycopy(pointers, 0, copy, 0, pointers.length);
		copy[pointers.length] = ptr;
		pointers = copy;
	    }
	}

	void print(String msg, int ind) {
	    for(int i=0; i<ind; i++)
		System.out.print("    ");
	    System.out.println(msg);
	}

	/**
	 * Prints this frame indented four spaces per level, then every child one level deeper.
	 */
	void print(int ind) {
	    String msg = hex(dsa.address)+" "+dsa.function();
	    if(pointers != null) {
		msg = msg + " (pointed to by ";
		for(int i=0; i<pointers.length; i++) {
		    if(i != 0)
			msg = msg + ", ";
		    msg = msg + hex(pointers[i]);
		}
		msg = msg + ")";
	    }
	    print(msg, ind);
	    for(int i=0; i<children.size(); i++) {
		DsaNode child = (DsaNode) children.elementAt(i);
		child.print(ind+1);
	    }
	}
    }

    static boolean outsideStack(StackSegment segs[], int addr) {
	for(int i=0; i<segs.length; i++) {
	    if(segs[i].contains(addr))
		return false;
	}
	return true;
    }

    static String hex(int i) {
	return Integer.toHexString(i);
    }

}
