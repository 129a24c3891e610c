/*
 * Models one address space of an SVC dump as a big-endian, random-access view of 4 KB pages whose
 * contents sit in numbered records of the containing Dump. Pages are registered with add(), merged
 * into contiguous MemRanges by sort(), and loaded on demand through getBlock(); every typed read
 * is built from readInt, which falls back to the static root address space when a page is absent.
 * On top of that view the class finds tcbs, jvms, dlls and the edb. It finds tcbs by following the
 * chain from ascbasxb, scanning memory when the chain is broken, then adding tid-linked zombies.
 * It also gathers system trace entries and names each traced psw by scanning backwards for a
 * function entry eyecatcher. Many results are cached in fields on first use, and custom
 * serialization keeps only the id, the two ras addresses and the page tables.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.BigEnd;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.util.RandomAccessStream;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.ObjectMap;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents an address space
 */
public final class AddressSpace extends DvAddressSpace implements java.io.Serializable, RandomAccessStream {

	/**
	 * Shared by every instance: validTCBs and lastDitch read the first and last tcb addresses of
	 * the chain from the words at ascbasxb+4 and ascbasxb+8.
	 */
	static int ascbasxb;

	/**
	 * Fallback space: readInt retries here when a page is missing from this one, and validTCBs
	 * rereads the tcb chain ends here when they look wrong.
	 */
	static AddressSpace root;

	/**
	 * The id of this address space
	 */
	int id;

	/**
	 * The dump that contains this address space
	 */
	public Dump dump;

	/**
	 * Number of trace entries seen per psw (Integer psw to Integer count), folded by function name
	 * in traceFunctions.
	 */
	Hashtable traceTable = new Hashtable();

	/**
	 * Decoded EBCDIC strings keyed only by address, filled by getString.
	 */
	ObjectMap strings = new ObjectMap();

	/**
	 * Cache for functionOffset, keyed both by the raw traced address and by the address where a
	 * function eyecatcher was found.
	 */
	Hashtable functionOffsets = new Hashtable();

	/**
	 * Result of traceFunctions(), computed once from traceTable on the first call.
	 */
	com.ibm.jvm.svcdump.Function[] traceFunctions;

	/**
	 * The tcbs for this address space
	 */
	Tcb[] tcbs;

	/**
	 * Tcb matched by the previous addTraceEntry, so runs of entries for one tcb skip the linear
	 * search.
	 */
	Tcb lastTcb;

	/**
	 * Tcbs by tid, used by the zombie scan in tcbs() to spot tids already seen.
	 */
	HashMap tcbMap = new HashMap();

	private Jvm[] jvms;

	/**
	 * Set on the first call to jvms() so that jvm initialisation runs only once.
	 */
	boolean checkedJvms;

	/**
	 * Cursor for the sequential read methods and seek; each sequential read advances it by the
	 * number of bytes consumed.
	 */
	int currentOffset;

	/**
	 * Written by validTCBs as a side effect and read by tcbs() to walk the chain again.
	 */
	int firsttcb = 0;

	int lastAddress;

	/**
	 * One bit per page number (address >>> 12), used by add to drop duplicate pages.
	 */
	BitSet pages = new BitSet();

	/**
	 * Built by sort(); null until sort has run with at least one page.
	 */
	MemRange[] memRanges;

	Process[] processes;

	/**
	 * Page addresses, index-paired with blocks; sort() reorders both together.
	 */
	IntegerArray addresses = new IntegerArray();

	/**
	 * Dump record number holding the page at the same index in addresses.
	 */
	IntegerArray blocks = new IntegerArray();

	/**
	 * Page-number-indexed soft cache of loaded pages, allocated by getBlock only after repeated
	 * misses.
	 */
	SoftReference[] blockPointers;

	int cacheMisses;

	/**
	 * TraceEntry objects in arrival order; printFullTrace sorts a copy by tod.
	 */
	ArrayList traceEntries = new ArrayList();

	public DvMemRanges[] getMemRanges() {
		return memRanges;
	}

	/**
	 * Created lazily as a single Process wrapping this address space.
	 */
	public DvProcess[] getProcesses() {
		if (processes == null) {
			processes = new Process[1];
			processes[0] = new Process(this);
		}
		return processes;
	}

	/**
	 * Does not use this instance: each call wraps the address space returned by DvUtils.getAPT for
	 * the current dump in a new Process.
	 */
	public DvProcess getCurrentProcess() {
		AddressSpace as = (AddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		return new Process(as);
	}

	/**
	 * The address is truncated to 32 bits, since this space uses 4-byte pointers.
	 */
	public DvAddress createAddress(long theAddr) {
		Address address = new Address((int) theAddr);
		return address;
	}

	/**
	 * Values are sign-extended into the long, so a byte 0xFF read with size 1 returns -1; any size
	 * other than 1, 2, 4 or 8 throws.
	 */
	public long readNumeric(DvAddress address, int size)
			throws DvAddressException {
		long value = 0;

		switch (size) {
		case 1:
			value = readByte(address);
			break;
		case 2:
			value = readShort(address);
			break;
		case 4:
			value = readInt(address);
			break;
		case 8:
			value = readLong(address);
			break;
		default:
			throw new DvAddressException("Illegal size of numeric item - "
					+ size);
		}
		return value;
	}

	public byte[] readBytes(DvAddress address, long len)
			throws DvAddressException {
		return readBytes(address.getAddressAsLong(), len);
	}

	/**
	 * Reads byte by byte and returns a shorter array when reading stops part way; for example,
	 * asking for 10 bytes where only 4 are readable gives a 4-byte array, and an unreadable first
	 * byte throws instead.
	 */
	public byte[] readBytes(long address, long len) throws DvAddressException {
		int addr = (int) address;
		byte[] result = new byte[(int) len];
		for (int i = 0; i < len; i++) {
			try {
				result[i] = readByte(addr + i);
			} catch (IOException e) {
				if (i == 0) {
					throw new DvAddressException("Could not read: "
							+ hex(addr));
				}
				byte[] shorter = new byte[i];
				System.arraycopy(result, 0, shorter, 0, i);
				result = shorter;
				break;
			}
		}
		return result;
	}

	/**
	 * Advances currentOffset by the bytes actually returned, which may be fewer than len.
	 */
	public byte[] readBytes(long len) throws DvAddressException {
		byte[] result = readBytes(currentOffset, len);
		currentOffset += result.length;
		return result;
	}

	public byte readByte(DvAddress address) throws DvAddressException {
		int addr = (int) address.getAddressAsLong();
		try {
			return readByte(addr);
		} catch (IOException e) {
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public short readShort(DvAddress address) throws DvAddressException {
		int addr = (int) address.getAddressAsLong();
		try {
			return (short) readShort(addr);
		} catch (IOException e) {
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public int readInt(DvAddress address) throws DvAddressException {
		int addr = (int) address.getAddressAsLong();
		try {
			return readInt(addr);
		} catch (IOException e) {
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public long readLong(DvAddress address) throws DvAddressException {
		int addr = (int) address.getAddressAsLong();
		try {
			long high = readInt(addr);
			long low = readInt(addr + 4);
			// The low word is masked so its sign does not spread into the high half: high 0x1 and
			// low 0x80000000 give 0x180000000.
			return high << 32 | low & 0xffffffffL;
		} catch (IOException e) {
			throw new DvAddressException("Could not read: " + hex(addr));
		}
	}

	public String id() {
		return Integer.toHexString(id);
	}

	public boolean isValid(DvAddress address) {
		long a = address.getAddressAsLong();
		return isValidAddress((int) a);
	}

	/**
	 * Pointers are one 4-byte word here, matching pointerSize.
	 */
	public DvAddress readPointer(DvAddress address) throws DvAddressException {
		Address contents;
		int a = (int) address.getAddressAsLong();
		try {
			contents = new Address(readInt(a));
		} catch (IOException e) {
			throw new DvAddressException("Could not read: " + hex(a));
		}
		return contents;
	}

	/**
	 * Create a jvm in this address space, or return the one already
	 * recorded for the given address.
	 * 
	 * @param jvmp
	 *            The address of the jvm
	 */
	public Jvm addJvm(int jvmp, boolean isPostRas) throws Exception {
		if (Dump.debug) {
			System.out.println("add jvm " + hex(jvmp));
		}
		// The same jvm address yields the same Jvm object, so repeated discovery of one jvm does
		// not create duplicates.
		for (int i = 0; jvms != null && i < jvms.length; i++) {
			if (jvms[i].jvmp == jvmp) {
				return jvms[i];
			}
		}
		Jvm jvm = new Jvm(this, jvmp, isPostRas);
		addJvm(jvm);
		return jvm;
	}

	/**
	 * Grows the array by one per call, keeping insertion order.
	 */
	void addJvm(Jvm jvm) {
		if (jvms == null) {
			jvms = new Jvm[0];
		}
		Jvm[] newjvms = new Jvm[jvms.length + 1];
		System.arraycopy(jvms, 0, newjvms, 0, jvms.length);
		jvms = newjvms;
		jvms[jvms.length - 1] = jvm;
	}

	/**
	 * Returns null when no jvm was ever added; a jvm whose init throws is dropped from the list,
	 * and the error is printed only in debug mode.
	 */
	public Jvm[] jvms() {
		if (checkedJvms) {
			return jvms;
		}
		checkedJvms = true;
		/*
		 * A bit of a hack - call this to make sure tcbs are gathered - that
		 * will enable this address space to check for zombies (as opposed to
		 * jvms running in other address spaces)
		 */
		tcbs();
		if (jvms != null) {
			Jvm[] temp = jvms;
			/*
			 * setting jvms to null means all jvm init can happen in one lump -
			 * any new jvms added will get re-checked and added to the list, but
			 * no harm done because of the ordering within this list (jvm.init()
			 * comes before addJvm)
			 */
			jvms = null;
			for (int i = 0; i < temp.length; i++) {
				try {
					Jvm jvm = temp[i];
					if (Dump.debug) {
						System.out.println("about to init jvm " + jvm);
					}
					jvm.init();
					addJvm(jvm);
				} catch (Throwable e) {
					if (Dump.debug) {
						System.out.println("failed to init jvm: " + e);
						e.printStackTrace(System.out);
					}
				}
			}
		}
		return jvms;
	}
	
	/**
	 * A cache hit returns the stored string whatever length is passed, so one address should
	 * always be read with the same length.
	 */
	public String getString(int address, int length) throws Exception {
		String s = (String) strings.get(address);
		if (s == null) {
			byte[] bytes = new byte[length];
			for (int i = 0; i < length; i++) {
				bytes[i] = (byte) readUnsignedByte(address + i);
			}
			s = Dump.getEbcdicString(bytes);
			strings.put(address, s);
			return s;
		} else {
			return s;
		}
	}

	/**
	 * The string is prefixed by an unsigned 2-byte length, so the text starts at address+2.
	 */
	public String getStringWithLength(int address) throws Exception {
		int length = readUnsignedShort(address);
		return getString(address + 2, length);
	}

	/**
	 * A non-zero jvm ras address is enough; otherwise tcbs are gathered first so that jvms() can
	 * report any jvm found along the way.
	 */
	public boolean isJava() {
		if (jvmRasAddress != 0) {
			return true;
		}
		tcbs();
		if (jvms() != null) {
			return true;
		}
		return false;
	}

	public void mapTid(int tid, Tcb tcb) {
		tcbMap.put(new Integer(tid), tcb);
	}

	/**
	 * Counts the entries equal to 0 at the front of addresses and stops at the first non-zero one;
	 * after sort() this is the number of zero page addresses.
	 */
	public int zeroBlocks() {
		int n = 0;
		for (int i = 0; i < addresses.size(); i++) {
			if (addresses.get(i) == 0) {
				n++;
			} else {
				return n;
			}
		}
		return n;
	}

	/**
	 * Shifts the clock right 12 bits and divides by 1000, then subtracts 613608 h × 3600 × 1000 =
	 * 2,208,988,800,000 ms for 1900 to 1970, giving Java epoch milliseconds.
	 */
	static long milli(long tod) {
		tod >>>= 12;
		tod /= 1000;
		long epoch = 613608L; // hours from 1900 to 1970
		epoch *= 3600;
		epoch *= 1000;

		tod -= epoch;
		return tod;
	}

	public static Date mvsClockToDate(long clock) {
		return new Date(milli(clock));
	}

	public void printFullTrace(Document doc) {
		if (traceEntries.size() == 0) {
			return;
		}
		TraceEntry[] entries = (TraceEntry[]) traceEntries
				.toArray(new TraceEntry[0]);
		// Sorts ascending by tod, so entries[0] is the earliest and supplies the start time in the
		// header.
		Arrays.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				TraceEntry e1 = (TraceEntry) o1;
				TraceEntry e2 = (TraceEntry) o2;
				if (e1.tod > e2.tod) {
					return 1;
				} else if (e1.tod < e2.tod) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		TraceEntry first = entries[0];
		Date firstDate = new Date(milli(first.tod));
		doc.printHeader("Trace for asid " + hexId() + " started at "
				+ firstDate);
		doc.println("");
		Table table = new Table(new String[] { "Time", "Tcb", "Psw", "Offset",
				"Type", "Function" });
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
		for (int i = 0; i < entries.length; i++) {
			TraceEntry e = entries[i];
			Date date = new Date(milli(e.tod));
			String time = sdf.format(date);
			table.addRow(new String[] { time, hex(e.tcb), hex(e.psw),
					hex(e.offset), e.typeString, e.functionName });
			// only a certain number of entries in each table
			if (i % 4096 == 4095) {
				doc.addElement(table);
				table = new Table(new String[] { "", "", "", "", "", "" });
			}
		}
		doc.addElement(table);
	}

	/**
	 * Each entry is counted per psw, handed to the matching tcb if there is one, and stored with
	 * the name and offset of the function holding the psw.
	 */
	public void addTraceEntry(int type, String typeString, int psw, int tcb,
			long tod) {
		Integer pswInt = new Integer(psw);
		Integer count = (Integer) traceTable.get(pswInt);
		traceTable.put(pswInt, new Integer(count == null ? 1 : count
				.intValue() + 1));
		// On a miss the loop leaves lastTcb at the last tcb checked even when none matches; a tcb
		// value of 0 is never searched for.
		if (lastTcb != null && lastTcb.tcbid == tcb) {
			lastTcb.addTraceEntry(type, psw);
		} else {
			if (tcbs() != null && tcb != 0) {
				for (int i = 0; i < tcbs.length; i++) {
					lastTcb = tcbs[i];
					if (lastTcb.tcbid == tcb) {
						lastTcb.addTraceEntry(type, psw);
						break;
					}
				}
			}
		}
		FunctionOffset offset = functionOffset(new Integer(psw));
		traceEntries.add(new TraceEntry(offset.name, typeString, psw, tcb, tod,
				offset.offset));
	}

	/**
	 * Name of a function, entry address (ep) and the offset of the latest looked-up address from
	 * ep; cached instances are shared, and each lookup overwrites offset.
	 */
	class FunctionOffset {
		String name;

		int offset;

		int ep;

		FunctionOffset(String name, int offset, int ep) {
			this.name = name;
			this.offset = offset;
			this.ep = ep;
		}
		
		/**
		 * Writes name, offset and ep in that order; readObject must read them back in the same
		 * order.
		 */
		private void writeObject (ObjectOutputStream out) throws IOException {
			out.writeObject(name);
			out.writeInt(offset);
			out.writeInt(ep);
		}
		private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
			name = (String) in.readObject();
			offset = in.readInt();
			ep = in.readInt();
		}			
	}

	/**
	 * Shared result for unresolved addresses when Dump.verbose is off.
	 */
	FunctionOffset unknownOffset = new FunctionOffset("unknown function", 0, 0);
	
	/**
	 * Find the function that contains the given address, together with the
	 * offset of the address into it
	 */
	FunctionOffset functionOffset(Integer iaddress) {
		int address = iaddress.intValue();
		/*
		 * mainframe addresses have interesting bits set in the top and bottom
		 * bytes. main factor is 32 bit alignment - should be safe to remove
		 * these bits
		 */
		address &= 0x7ffffffc;
		FunctionOffset offset = null;
		Integer ifunctionAddress = null;
		// The lookup uses the raw value, not the masked one, because that is the key stored at the
		// end of this method.
		offset = (FunctionOffset) functionOffsets.get(iaddress);
		if (offset != null) {
			// The offset is recomputed because the same cached object serves every address inside
			// the function.
			offset.offset = address - offset.ep;
			return offset;
		}
		boolean verbose = Dump.debug;
		// The scan begins one word above the address and walks down a word at a time for at most
		// 4096 words, i.e. 16 KB below the address.
		int functionAddress = address + 4;
		for (int i = 0; i < 4096; i++) {
			try {
				int eyecatcher = readInt(functionAddress);
				// When this eyecatcher is found, the function name is taken from LEDataSaveArea at
				// the word before it; a failure there ends the scan with no result.
				if (eyecatcher == 0xc3c5c5 || eyecatcher == 0x1c3c5c5) {
					ifunctionAddress = new Integer(functionAddress);
					offset = (FunctionOffset) functionOffsets
							.get(ifunctionAddress);
					if (offset != null) {
						offset.offset = address - offset.ep;
						return offset;
					}
					try {
						String name = com.ibm.jvm.svcdump.LEDataSaveArea
								.function(this, functionAddress - 4);
						offset = new FunctionOffset(name, address
								- functionAddress, functionAddress);
						break;
					} catch (Exception e) {
						if (verbose) {
							System.out
									.println("problem creating function at "
											+ hex(functionAddress));
						}
						break;
					}
				} else if (eyecatcher == 0xc300c5
						&& readInt(functionAddress + 4) == 0xc500f1) {
					// Two consecutive words match here; together they form the 8-byte signature
					// that xplinkFunction checks at ep - 16, which is why it is passed
					// functionAddress + 16.
					ifunctionAddress = new Integer(functionAddress);
					offset = (FunctionOffset) functionOffsets
							.get(ifunctionAddress);
					if (offset != null) {
						offset.offset = address - offset.ep;
						return offset;
					}
					try {
						// A failure here is ignored and the backward scan continues below this
						// point.
						String name = xplinkFunction(functionAddress + 16);
						offset = new FunctionOffset(name, address
								- functionAddress, functionAddress);
						break;
					} catch (Exception e) {
						// ignore
					}
				}
			} catch (Exception e) {
				if (verbose) {
					System.out.println("problem reading "
							+ hex(functionAddress));
				}
				break;
			}
			functionAddress -= 4;
		}
		// A failed scan is cached under the raw address only; a found function is also cached
		// under its eyecatcher address, so other addresses in it resolve without a scan.
		if (offset == null) {
			if (Dump.verbose) {
				offset = new FunctionOffset("unknown function (0x"
						+ hex(address) + ")", 0, 0);
			} else {
				offset = unknownOffset;
			}
		} else {
			functionOffsets.put(ifunctionAddress, offset);
		}
		functionOffsets.put(iaddress, offset);
		return offset;
	}

	/**
	 * Folds per-address counts into per-function counts by name and sorts them with the most
	 * entries first; two addresses in one function with counts 3 and 5 give one Function with 8.
	 */
	public Function[] traceFunctions(Hashtable aTraceTable) {
		Hashtable table = new Hashtable();
		boolean verbose = Dump.debug;
		Enumeration keys = aTraceTable.keys();
		while (keys.hasMoreElements()) {
			Integer iaddress = (Integer) keys.nextElement();
			String name = functionOffset(iaddress).name;
			if (verbose) {
				System.out.println("address " + hex(iaddress.intValue())
						+ " maps to " + name);
			}
			int count = ((Integer) aTraceTable.get(iaddress)).intValue();
			Function function = (Function) table.get(name);
			if (function == null) {
				function = new Function(name, count);
			} else {
				function.addCount(count);
			}
			table.put(name, function);
		}
		Function[] functions = (Function[]) table.values().toArray(
				new Function[0]);
		Arrays.sort(functions, new Comparator() {
			public int compare(Object o1, Object o2) {
				Function f1 = (Function) o1;
				Function f2 = (Function) o2;
				return f2.entryCount - f1.entryCount;
			}
		});
		return functions;
	}

	/**
	 * Reads the 8-byte signature 16 bytes before ep, then the PPA1 offset at signature+8, and
	 * finds the name field after a variable set of optional words in the PPA1.
	 */
	public String xplinkFunction(int ep) throws Exception {
		String function = "(unknown)";
		int xplhdr = ep - 16;
		long ceesig = readLong(xplhdr);
		if (ceesig == 0x00c300c500c500f1L) {
			int ppa1off = readInt(xplhdr + 8);
			int ptrppa1 = xplhdr + ppa1off;
			int ptrnam = ptrppa1 + 20;
			int ppa1flags3 = readUnsignedByte(ptrppa1 + 10);
			int ppa1flags4 = readUnsignedByte(ptrppa1 + 11);
			// The name field sits 20 bytes past the PPA1 start plus 4 bytes for each of flag bits
			// 0x80 to 0x02 and 8 bytes for bit 0x01; for example, flags 0x81 put it at ppa1+32.
			if ((ppa1flags3 & 0x80) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x40) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x20) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x10) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x08) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x04) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x02) != 0) {
				ptrnam += 4;
			}
			if ((ppa1flags3 & 0x01) != 0) {
				ptrnam += 8;
			}
			// A name is read only when bit 0x01 of the fourth flag byte is set.
			if ((ppa1flags4 & 0x01) == 0) {
				function = "(bad ppa1flags4)";
			} else {
				int length = readUnsignedShort(ptrnam);
				// The name is a 2-byte length followed by EBCDIC bytes; lengths over 500 are
				// rejected rather than read.
				if (length <= 500) {
					byte bytes[] = new byte[length];
					for (int i = 0; i < length; i++) {
						bytes[i] = (byte) readUnsignedByte(ptrnam + 2 + i);
					}
					function = Dump.getEbcdicString(bytes);
				} else {
					function = "(bad xplink length)";
				}
			}
		} else {
			function = "(unknown)";
		}
		return function;
	}

	/**
	 * Later trace entries do not change the cached result.
	 */
	public com.ibm.jvm.svcdump.Function[] traceFunctions() {
		if (traceFunctions == null) {
			traceFunctions = traceFunctions(traceTable);
		}
		return traceFunctions;
	}

	public boolean isTrace() {

		if (addresses.size() == 0) {
			return false;
		}
		// Inspects the first word of the first page in addresses, which is the lowest page once
		// sort() has run; an unreadable page counts as not trace.
		int block1 = addresses.get(0);
		try {
			int eyecatcher = readInt(block1);
			if (Dump.debug) {
				System.out.println("asid " + this + ": block1 = "
						+ hex(block1) + ": eyecatcher = " + hex(eyecatcher));
			}
			if (eyecatcher == 0xe3e3c3c8) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			if (Dump.debug) {
				System.out.println("asid " + this + ": problem reading "
						+ hex(block1) + ": " + e);
			}
			return false;
		}
	}

	/**
	 * @param id
	 *            The numeric address space id
	 */
	AddressSpace(Dump dump, int id) {
		// Only the dump and id are set here; pages, tcbs and the other derived data are filled
		// later through add, sort and the lazy getters.
		this.dump = dump;
		this.id = id;
		pointerSize = 4;
		endian = new BigEnd();
	}

	static String hex(int i) {
		return Integer.toHexString(i);
	}

	/**
	 * @return the id of this address space in hex
	 */
	public String hexId() {
		return Integer.toHexString(id);
	}

	public String toString() {
		return hexId();
	}

	/**
	 * lastDitch is true if we have exhausted all hope of ever finding a tcb
	 * chain. each test is looking for the TCB eyecatcher.
	 */
	public boolean validTCB(int tcb, boolean lastDitch) {
		try {
			// A tcb is accepted when the word 256 bytes into it equals the tcb eyecatcher;
			// lastDitch mode only silences the debug output.
			int eyecatcher = readInt(tcb + 256);
			if (eyecatcher == 0xe3c3c240) {
				return true;
			} else {
				if (!lastDitch) {
					if (Dump.debug) {
						System.out.println("bad eyecatcher: "
								+ hex(eyecatcher));
					}
				}
			}
		} catch (Exception e) {
			if (!lastDitch) {
				if (Dump.debug) {
					System.out.println("could not read " + hex(tcb + 256));
				}
			}
		}
		return false;
	}

	/**
	 * The word at tcb+116 is followed as the forward link of the tcb chain, and 0 ends it.
	 */
	public int nextTcb(int tcb) throws Exception {
		return readInt(tcb + 116);
	}

	public int prevTcb(int tcb) throws Exception {
		return readInt(tcb + 220);
	}

	/**
	 * Returns the chain length, or 0 if the chain ends cannot be read, if they are equal here and
	 * in root, or if any tcb on the way fails validTCB; a non-zero result leaves firsttcb pointing
	 * at the chain head.
	 */
	public int validTCBs() {
		int count = 0;
		int tcb;
		int lasttcb = 0;
		try {
			firsttcb = readInt(ascbasxb + 4);
		} catch (Exception e) {
			if (Dump.debug) {
				System.out.println("asid " + hexId()
						+ ": could not read first tcb at "
						+ hex(ascbasxb + 4));
			}
			return 0;
		}
		try {
			lasttcb = readInt(ascbasxb + 8);
		} catch (Exception e) {
			if (Dump.debug) {
				System.out.println("asid " + hexId()
						+ ": could not read last tcb at "
						+ hex(ascbasxb + 8));
			}
			return 0;
		}
		// Equal first and last pointers are treated as unusable, so the same words are read again
		// from root.
		if (firsttcb == lasttcb) {
			if (Dump.debug) {
				System.out.println("first and last tcb the same! "
						+ hex(firsttcb));
			}
			/*
			 * try again in the root address space
			 */
			try {
				firsttcb = root.readInt(ascbasxb + 4);
				lasttcb = root.readInt(ascbasxb + 8);
			} catch (Exception e) {
				if (Dump.debug) {
					System.out.println("nice try");
				}
				return 0;
			}
			if (firsttcb == lasttcb) {
				if (Dump.debug) {
					System.out.println("first and last tcb STILL the same! "
							+ hex(firsttcb));
				}
				return 0;
			}
		}
		try {
			// The walk stops at the recorded last tcb or at a zero link, whichever comes first,
			// and counts the last tcb itself.
			for (tcb = firsttcb; tcb != 0; tcb = nextTcb(tcb)) {
				if (Dump.debug) {
					System.out.println("asid " + hexId() + ": process tcb at "
							+ hex(tcb));
				}
				if (!validTCB(tcb, false)) {
					if (Dump.debug) {
						System.out.println("asid " + hexId()
								+ ": invalid tcb at " + hex(tcb));
					}
					return 0;
				}
				count++;
				if (tcb == lasttcb) {
					break;
				}
			}
			if (Dump.debug) {
				System.out.println("asid " + hexId()
						+ ": processed all tcbs from " + hex(firsttcb) + " to "
						+ hex(lasttcb));
			}
			return count;
		} catch (Exception e) {
			if (Dump.debug) {
				System.out.println("asid " + hexId()
						+ ": error processing a tcb");
			}
			return 0;
		}
	}

	/**
	 * Scans every word in the 1 MB region holding the first tcb pointer and keeps each address
	 * whose eyecatcher matches; any read error yields an empty array.
	 */
	void lastDitch() {
		try {
			int tcb = readInt(ascbasxb + 4);
			// Rounds down to a 1 MB boundary: a pointer of 0x00A3C218 gives a scan from 0x00A00000
			// up to 0x00B00000, or 262144 candidates.
			tcb &= ~0xfffff;
			int end = tcb + 0x100000;
			Vector v = new Vector();
			for (; tcb < end; tcb += 4) {
				if (validTCB(tcb, true)) {
					v.add(new Tcb(this, tcb));
				}
			}
			tcbs = (Tcb[]) v.toArray(new Tcb[0]);
		} catch (Exception e) {
			if (Dump.debug) {
				System.out.println("could not recover tcbs");
			}
			tcbs = new Tcb[0];
		}
	}

	/**
	 * Precondition: tcbs must already be non-null; the array is copied with one more slot.
	 */
	void addTcb(Tcb tcb) {
		Tcb[] t = new Tcb[tcbs.length + 1];
		System.arraycopy(tcbs, 0, t, 0, tcbs.length);
		t[tcbs.length] = tcb;
		tcbs = t;
		if (Dump.debug) {
			System.out.println("added tcb " + tcb + " new size " + tcbs.length);
		}
	}

	/**
	 * Calls tcbs(), which may return null; returns null when no tcb has the id.
	 */
	public Tcb getTcb(int tcbid) {
		for (int i = 0; i < tcbs().length; i++) {
			Tcb tcb = tcbs()[i];
			if (tcb.tcbid == tcbid) {
				return tcb;
			}
		}
		return null;
	}

	/**
	 * Computes the tcbs once: from the chain when it validates, otherwise by lastDitch, then adds
	 * zombie tcbs reached through tid links; a null result is not cached, so a later call tries
	 * again.
	 */
	public Tcb[] tcbs() {
		if (tcbs != null) {
			return tcbs;
		}
		// The system trace space holds the trace table and no TCBs (nor a JVM).
		if (isTrace()) {
			return tcbs = new Tcb[0];
		}
		// The count is found first so that the array can be sized before the chain is walked a
		// second time from firsttcb.
		int count = validTCBs();
		if (count != 0) {
			try {
				tcbs = new Tcb[count];
				int tcb = firsttcb;
				for (int i = 0; i < count; i++) {
					tcbs[i] = new Tcb(this, tcb);
					if (Dump.debug) {
						System.out.println("created tcb " + hex(tcb)
								+ " at index " + i);
					}
					tcb = nextTcb(tcb);
				}
			} catch (Exception e) {
				if (Dump.debug) {
					System.out.println("in asid " + hexId()
							+ " problem creating tcbs:");
					e.printStackTrace(System.out);
				}
				tcbs = null;
				return null;
			}
		} else {
			if (Dump.debug) {
				System.out.println("in asid " + hexId()
						+ " corrupt tcb chain...");
			}
			lastDitch();
		}
		if (tcbs == null) {
			return null;
		}
		// The loop rereads tcbs.length on each pass, so zombies appended by addTcb are also
		// scanned in turn.
		for (int i = 0; i < tcbs.length; i++) {
			Tcb tcb = tcbs[i];
			if (Dump.debug) {
				System.out.println("zombie check on tcb: " + tcb);
			}
			if (tcb.scannedTid == false) {
				int tid = tcb.tid();
				if (tid != 0) {
					try {
						if (Dump.debug) {
							System.out
									.println("do scan starting at tid "
											+ hex(tid));
						}
						// Each tid word holds the next tid in the chain; the walk ends at a zero
						// link or on reaching a tid that has already been scanned.
						for (int otid = readInt(tid); otid != 0; otid = readInt(otid)) {
							Tcb otcb = (Tcb) tcbMap.get(new Integer(otid));
							/*
							 * can't go forward anymore if you have rewound into
							 * previously seen territory
							 */
							if (otcb == null) {
								if (Dump.debug) {
									System.out
											.println("adding zombie tid "
													+ hex(otid)
													+ " from forward chain of "
													+ hex(tid));
								}
								// A zombie has no tcb address, only a tid; it is mapped even when
								// it is not added, so the same tid is not parsed twice.
								otcb = new Tcb(this, 0, otid);
								mapTid(otid, otcb);
								/*
								 * if it doesn't parse then drop it on the
								 * floor...
								 */
								if (otcb.isKnownType()) {
									addTcb(otcb);
								}
							} else if (otcb.scannedTid) {
								break;
							}
							// Marking the tcb here lets a later chain stop when it runs into this
							// one.
							otcb.scannedTid = true;
						}
					} catch (Exception e) {
						if (Dump.debug) {
							System.out.println("caught exception: " + e);
						}
						// tough luck
					}
				}
			}
		}
		return tcbs;
	}
	
	int edb;

	/**
	 * Cached once non-zero; returns 0 without caching when no usable tcb has a caa.
	 */
	public int edb() throws Exception {
		if (edb != 0) {
			return edb;
		}
		int samplecaa = 0;
		// Uses the first tcb with a non-zero caa that is not marked dodgy; the edb is the word at
		// that caa+752.
		for (int i = 0; i < tcbs().length; i++) {
			Tcb tcb = tcbs[i];
			if (tcb.caa() != 0 && tcb.dodgy == false) {
				samplecaa = tcb.caa();
				break;
			}
		}
		if (samplecaa == 0) {
			return 0;
		}
		edb = readInt(samplecaa + 752);
		return edb;
	}

	Dll[] dlls;

	/**
	 * The dll chain starts at the word at edb+1096, and each node's first word links to the next;
	 * tcbs() runs first so that zombie tcbs can supply the caa.
	 */
	public Dll[] dlls() throws Exception {
		if (dlls != null) {
			return dlls;
		}
		// ensure that we have given all tcbs a chance to self-zombie
		tcbs();

		Vector v = new Vector();
		for (int dlcb = readInt(edb() + 1096); dlcb != 0; dlcb = readInt(dlcb)) {
			Dll dll = new Dll(this, dlcb);
			v.add(dll);
		}
		return (Dll[]) v.toArray(new Dll[0]);
	}

	/**
	 * Matches by suffix of the dll name and returns the first match in chain order, or null.
	 */
	public Dll getDll(String name) throws Exception {
		for (int i = 0; i < dlls().length; i++) {
			if (dlls()[i].name.endsWith(name)) {
				return dlls()[i];
			}
		}
		return null;
	}

	public int getId() {
		return id;
	}

	/**
	 * Records that a dump record holds the page at address; pages that are not aligned or already
	 * present are ignored, so the first record for a page wins.
	 */
	public void add(int address, int block) {
		if ((address & 0xFFF) != 0) {
			System.out.println("Warning: in asid " + hexId() + " address "
					+ hex(address) + " is not page aligned!");
			return;
		}
		// For example, address 0x7F3000 is page 0x7F3.
		int page = address >>> 12;
		if (pages.get(page)) {
			if (Dump.debug) {
				System.out.println("duplicate address " + hex(address)
						+ " for asid " + hexId());
			}
			return;
		}
		pages.set(page);

		// addresses and blocks must be appended together to stay paired by index.
		addresses.add(address);
		if (Dump.debug) {
			System.out.println("asid " + hexId() + " adding address "
					+ hex(address) + " at block " + block);
		}
		blocks.add(block);
	}

	/**
	 * Sort the areas of memory we have saved and record where they are in memRanges
	 */
	public void sort() {
		if (addresses.size() == 0) {
			return;
		}
		/*
		 * sort out the blocks too so they stay paired with their addresses
		 */
		addresses.sort(blocks);
		Vector v = new Vector();
		int startAddress = addresses.get(0);
		int lastAddress = startAddress;
		for (int i = 1; i < addresses.size(); i++) {
			int address = addresses.get(i);
			// Pages 0x1000, 0x2000 and 0x5000 give ranges (0x1000, length 0x2000) and (0x5000,
			// length 0x1000).
			if (address != lastAddress + 4096) {
				// non contiguous address
				int length = lastAddress + 4096 - startAddress;
				MemRange range = new MemRange(startAddress, length);
				v.addElement(range);
				startAddress = address;
			}
			lastAddress = address;
		}
		// the last range, begun at startAddress, is always added (one page long or more)
		int length = lastAddress + 4096 - startAddress;
		MemRange range = new MemRange(startAddress, length);
		v.addElement(range);
		memRanges = (MemRange[]) v.toArray(new MemRange[0]);
	}

	/**
	 * Only moves the cursor used by the sequential reads; nothing is read here.
	 */
	public final void seek(long pos) throws IOException {
		currentOffset = (int) pos;
	}

	/**
	 * search for an int in the address space starting from an offset
	 * 
	 * @param offset
	 *            if zero then return the first match. otherwise start looking
	 *            from offset+
	 * @param value
	 *            the int to be found
	 * @return the location of the value or -1 if not found
	 */
	public int search(int offset, int value) {
		// Requires sort() to have built memRanges; scans 4-byte steps from the first usable
		// position and carries on through every later range.
		boolean found = false;
		for (int i = 0; i < memRanges.length; i++) {
			MemRange range = memRanges[i];
			int start = (int) range.addressStart.getAddressAsLong();
			long end = start + (long) range.length;
			// this range we have not reached yet (offset specified and not
			// reached a previous hit)
			if (!found) {
				if (offset == 0) {
					offset = start;
				}
				// this range ends at or below the offset (0x80000000 and up lie past every range)
				if ((offset & 0xffffffffL) >= end) {
					continue;
				}
				// the search begins here: at the offset, or at the start of the next range above it
				found = true;
				start = Math.max(start, offset);
				/*
				 * we'll be looking for the next match after the current match
				 * so skip the 0th int in the first offset range (otherwise we
				 * come back to there each time)
				 */
				if (start == 0) {
					start = 4;
				}
			}
			try {
				// The search starts at max(range start, offset) itself, not one word after it.
				for (long j = start; j < end; j += 4) {
					if (readInt(j) == value) {
						return (int) j;
					}
				}
			} catch (Exception e) {
				// A failed read inside a recorded range is turned into an Error.
				throw new Error("Unexpected exception: " + e);
			}
		}
		return -1;
	}

	/**
	 * -1 never equals a masked page address, so the first getBlock always misses this one-entry
	 * cache.
	 */
	int lastBlockAddress = -1;

	int[] lastBlock;

	/**
	 * Set by setJvmRasAddress; any non-zero value makes isJava return true.
	 */
	int jvmRasAddress;

	int hpiRasAddress;

	/**
	 * For a given address return an array of ints corresponding to the block containing that
	 * address.
	 * 
	 * @param address
	 *            The address to get the block for
	 * @return ints representing the block
	 * @throws IOException
	 *             if the block could not be found
	 */
	int[] getBlock(int address) throws IOException {
		// The top bit and the low 12 bits are dropped, giving the page address, and blockAddress
		// >> 12 is at most 0x7FFFF, which fits the 0x80000-slot soft cache.
		int blockAddress = address & 0x7ffff000;
		if (blockAddress == lastBlockAddress) {
			return lastBlock;
		}
		int[] block;
		if (blockPointers == null || blockPointers[blockAddress >> 12] == null
				|| (block = (int[]) blockPointers[blockAddress >> 12].get()) == null) {
			// On a miss the page is found in addresses, its record is sought in the dump and the
			// block is read; the seek must come first because readBlock reads from the dump's
			// current position.
			int index = addresses.indexOf(blockAddress);
			if (index == -1) {
				throw new IOException("cannot read "
						+ Integer.toHexString(address));
			}
			int record = blocks.get(index);
			dump.seek(record);
			block = dump.readBlock();
			if (blockPointers != null) {
				blockPointers[blockAddress >> 12] = new SoftReference(block);
			}
			// The soft cache is allocated on the twelfth miss; the block loaded on that miss is
			// not stored, since the store is done before the allocation.
			if (cacheMisses++ > 10) {
				if (blockPointers == null) {
					blockPointers = new SoftReference[0x80000];
				}
			}
		}
		lastBlock = block;
		lastBlockAddress = blockAddress;
		return block;
	}

	/**
	 * Read an int at a given address
	 * 
	 * @param address
	 */
	public final int readInt(long address) throws IOException {
		// Address 0 and any address with the top bit set are never read and throw IOException.
		int offset = (int) address;
		if (offset != 0 && (offset & 0x80000000) == 0) {
			int[] block = null;
			try {
				block = getBlock(offset);
			} catch (IOException e) {
				// Pages missing here are read from root when root is a different space.
				if (root != null && this != root) {
					return root.readInt(address);
				}
				throw e;
			}
			// The page is held as ints, so the byte offset inside the page is divided by 4 to
			// index the word.
			int blockOffset = (offset & 0xfff) >> 2;
			int result = 0;
			// Unaligned reads join the tail of this word with the head of the next aligned word;
			// at 0x1001 the result is bytes 1 to 3 of word 0x1000 followed by byte 0 of word
			// 0x1004, which may be on the next page.
			switch (offset & 3) {
			case 0:
				result = block[blockOffset];
				break;
			case 1:
				result = ((block[blockOffset] << 8) | ((readInt((offset & ~3) + 4)) >>> 24));
				break;
			case 2:
				result = ((block[blockOffset] << 16) | ((readInt((offset & ~3) + 4)) >>> 16));
				break;
			case 3:
				result = ((block[blockOffset] << 24) | ((readInt((offset & ~3) + 4)) >>> 8));
				break;
			}
			return result;
		}
		throw new IOException("cannot read " + Integer.toHexString(offset));
	}

	public final int readInt() throws IOException {
		int result = readInt(currentOffset);
		currentOffset += 4;
		return result;
	}

	/**
	 * Reads the whole word starting at the cursor and keeps its top byte, since the data is
	 * big-endian.
	 */
	public final int readUnsignedByte() throws IOException {
		int result = readInt(currentOffset) >>> 24;
		currentOffset++;
		return result;
	}

	public final int readUnsignedByte(long offset) throws IOException {
		return readInt(offset) >>> 24;
	}

	public final byte readByte(long offset) throws IOException {
		return (byte) readUnsignedByte(offset);
	}

	public final byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	/**
	 * The top halfword of the word starting at offset, i.e. the two bytes at offset and offset+1.
	 */
	public int readUnsignedShort(int offset) throws IOException {
		return readInt(offset) >>> 16;
	}

	public short readShort(int offset) throws IOException {
		return (short) readUnsignedShort(offset);
	}

	public short readShort() throws IOException {
		short result = (short) readUnsignedShort(currentOffset);
		currentOffset += 2;
		return result;
	}

	/**
	 * Built from two readInt calls, high word first, with the low word masked.
	 */
	public final long readLong(int offset) throws IOException {
		long upper = readInt(offset);
		long lower = readInt(offset + 4);
		return ((upper << 32) | (lower & 0xFFFFFFFFl));
	}

	public final long readLong() throws IOException {
		long result = readLong(currentOffset);
		currentOffset += 8;
		return result;
	}

	/**
	 * Reads until a zero byte, and each byte becomes the char with the same code, with no EBCDIC
	 * conversion.
	 */
	public String readString(int address) throws IOException {
		StringBuffer buff = new StringBuffer();
		int c;
		while ((c = readUnsignedByte(address++)) != 0) {
			buff.append((char) c);
		}
		return buff.toString();
	}

	/**
	 * Turns the first four bytes of the eyecatcher, in ISO-8859-1 or Cp1047, into an int and
	 * compares it with the word at address, throwing on mismatch.
	 */
	void expect(int address, String eyecatcher, boolean ascii) throws Exception {
		byte[] bytes;
		if (ascii) {
			bytes = eyecatcher.getBytes("8859_1");
		} else {
			bytes = Cp1047.getEbcdic(eyecatcher);
		}
		int word = Dump.getInt(bytes, 0);
		int found = readInt(address);
		if (found != word) {
			throw new Exception(
					"did not find expected eyecatcher! found " + hex(found)
							+ " expected " + hex(word));
		}
	}

	/**
	 * Reads the words at str+8, str+12 and str+16 as value, offset and count, then count 2-byte
	 * chars from value+8+offset; with offset 0 and count 3 that is value+8, +10 and +12.
	 */
	public String readStringObject(int str) throws IOException {
		StringBuffer buff = new StringBuffer();

		int value = readInt(str + 8);
		int offset = readInt(str + 12);
		int count = readInt(str + 16);
		for (int i = 0; i < count; i++) {
			char c = (char) readShort(value + 8 + offset + (i << 1));
			// we hit a line separator, skip it
			if (c != '\n') {
				buff.append(c);
			}
		}
		return buff.toString();
	}


	/**
	 * Only the id, the two ras addresses and the page tables are written; derived data such as
	 * tcbs, jvms and memRanges is not.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeInt(jvmRasAddress);
		out.writeInt(hpiRasAddress);
		out.writeObject(addresses);
		out.writeObject(blocks);
	}

	/**
	 * Must read the fields in the order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		id = in.readInt();
		jvmRasAddress = in.readInt();
		hpiRasAddress = in.readInt();
		addresses = (IntegerArray) in.readObject();
		blocks = (IntegerArray) in.readObject();

		// state that is not serialized is rebuilt here
		traceTable = new Hashtable();
		// Field initializers do not run for a deserialized Serializable object, so each collection
		// and default used by other methods is recreated here.
		strings = new ObjectMap();
		functionOffsets = new Hashtable();
		traceEntries = new ArrayList();
		tcbMap = new HashMap();
		// Resets the one-entry page cache so that the first read after loading does a real lookup.
		lastBlockAddress = -1;
		unknownOffset = new FunctionOffset("unknown function", 0, 0);
		pointerSize = 4;
		endian = new BigEnd();
	}

	public int pointerSize() {
		return 4;
	}

	public void setJvmRasAddress(int address) {
		boolean verbose = Dump.debug;
		if (verbose) {
			System.out.println("set jvm ras address: " + hex(address));
		}
		jvmRasAddress = address;
	}

	public void setHpiRasAddress(int address) {
		boolean verbose = Dump.debug;
		if (verbose) {
			System.out.println("set hpi ras address: " + hex(address));
		}
		hpiRasAddress = address;
	}

	/**
	 * Yields one new Page per entry in addresses, in their current order.
	 */
	public Enumeration getPages() {
		return new Enumeration() {
			int index;

			public boolean hasMoreElements() {
				if (index < addresses.size()) {
					return true;
				}
				return false;
			}

			public Object nextElement() {
				return new Page(AddressSpace.this, addresses.get(index++));
			}
		};
	}

	/**
	 * True when the page holding address is recorded here; root is not consulted, unlike readInt.
	 */
	public boolean isValidAddress(int address) {
		address &= 0x7ffff000;
		int index = addresses.indexOf(address);
		if (index != -1) {
			return true;
		}
		return false;
	}

	/**
	 * @return the word at address 0x224
	 */
	public int ascb() throws IOException {
		return readInt(0x224);
	}
	
}
