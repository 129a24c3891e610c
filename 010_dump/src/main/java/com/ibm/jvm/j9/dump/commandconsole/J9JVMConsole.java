package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.heapdump.HeapDumpUtil;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * The console of the dumped JVM: its dump and its known classes by name. main opens the dump,
 * finds the JVM's heaps and classes, then reads commands from stdin until quit.
 */
public class J9JVMConsole extends DumpConsole {

	private static final Map knownClasses = new TreeMap();

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage: J9JVMConsole [dump name]");
		} else if (open(args[0])) {
			loadJVM();
			new J9JVMConsole().run(new BufferedReader(new InputStreamReader(System.in)));
		}
	}

	/** Finds the JVM's anchor block (J9Object states it) in the dump and hands on its heaps and classes. */
	static void loadJVM() throws IOException {
		Dump dump = getTheDump();
		Vector found = DumpUtils.findInMemory(dump, J9Object.ANCHOR_EYECATCHER.getBytes(), 0, -1, 8, 1, true);
		if (found.isEmpty()) {
			System.out.println("No JVM anchor (" + J9Object.ANCHOR_EYECATCHER + ") in the dump: no heaps or classes");
			return;
		}
		int p = J9Object.ptrSize();
		long anchor = ((Long) found.get(0)).longValue();
		J9Heap[] heaps = new J9Heap[(int) dump.readPtr(anchor + 8)];
		int classes = (int) dump.readPtr(anchor + 8 + p);
		long at = anchor + 8 + 2 * p;
		for (int i = 0; i < heaps.length; i++, at += 3 * p) {
			heaps[i] = new J9Heap(dump.readPtr(at), dump.readPtr(at + p), (int) dump.readPtr(at + 2 * p));
		}
		J9Heap.setTheHeaps(heaps);
		knownClasses.clear();
		for (int i = 0; i < classes; i++, at += p) {
			J9Class clazz = new J9Class(dump.readPtr(at));
			knownClasses.put(clazz.getName(), clazz);
		}
		System.out.println("JVM anchor at 0x" + Long.toHexString(anchor) + ": " + heaps.length + " heap segments, "
				+ classes + " classes");
	}

	/** HEAPDUMP [file]; else DumpConsole's commands. */
	protected boolean command(String[] words) throws Exception {
		if (!words[0].equalsIgnoreCase("heapdump")) {
			return super.command(words);
		}
		String fileName = words.length > 1 ? words[1] : HeapDumpUtil.getDefaultFileName();
		boolean portable = HeapDumpUtil.isPortableDump();
		OutputStream out = new FileOutputStream(fileName);
		if (fileName.endsWith(".gz")) {
			out = new GZIPOutputStream(out);
		}
		CommandPlugin heapdump = new CommandPlugin() {
		};
		heapdump.addObserver((plugin, message) -> System.out.println(message));
		CommandPlugin.setRunning(heapdump);
		int count;
		try (PrintWriter writer = new PrintWriter(out)) {
			count = portable ? HeapDumpUtil.doPortableHeapDump(out) : HeapDumpUtil.doClassicHeapDump(writer);
		} finally {
			CommandPlugin.setRunning(null);
		}
		System.out.println((portable ? "Portable" : "Classic") + " heap dump written to " + fileName + ": "
				+ knownClasses.size() + " classes, " + (count - knownClasses.size()) + " objects");
		return true;
	}

	/** The known classes, by name; the loader adds the classes it finds. */
	public static Map getKnownClassesByName() {
		return knownClasses;
	}

	public static J9Class getClass(String name) {
		return (J9Class) knownClasses.get(name);
	}
}
