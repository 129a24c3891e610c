/*
 * Holds the dump the console works on and adds memory commands to the base console. open reads the
 * file through Dump.getDumptype and stores the result for getTheDump, and command then reads that
 * stored dump, so a dump is expected to be open first. Commands it does not match fall through to
 * Console.command.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Vector;

/** The console's view of the dump it works on, and its memory commands. */
public class DumpConsole extends Console {

	private static Dump theDump;

	public static Dump getTheDump() {
		return theDump;
	}

	/** Hands on the dump that was opened. */
	public static void setTheDump(Dump dump) {
		theDump = dump;
	}

	/** Opens the named dump and hands it on; prints why and returns false where it can't. */
	public static boolean open(String dumpName) {
		String error = null;
		try {
			setTheDump(Dump.getDumptype(dumpName));
			if (theDump == null) {
				error = "Dump type not recognised for dump: ";
			}
		} catch (FileNotFoundException e) {
			// The file exists but couldn't be opened, so the message points at permissions rather
			// than at a missing file.
			error = new File(dumpName).exists() ? "Unable to read dump file (check permission): "
					: "Could not find dump file: ";
		}
		if (error != null) {
			System.out.println("Error. " + error + dumpName);
		}
		return error == null;
	}

	/** DIS MEM <addr>|*<addr> [len], FIND <text> [start [end]]; else Console's commands. */
	protected boolean command(String[] words) throws Exception {
		if (words[0].equalsIgnoreCase("dis") && words.length > 2 && words[1].equalsIgnoreCase("mem")) {
			String address = words[2].startsWith("*") ? DumpUtils.chainViaPtr(words[2], false) : words[2];
			long ptr = 0;
			byte[] bytes = null;
			try {
				ptr = DumpUtils.parseLongHex(address);
				// Without a length, 256 bytes are shown, fewer where the memory range ends first.
				int length = words.length > 3 ? Integer.parseInt(words[3]) : 256;
				bytes = address == null ? null : theDump.getMemoryBytes(ptr, length);
			} catch (NumberFormatException e) {
			}
			// bytes stays null for a malformed address or length as well as for an address outside
			// every memory range, and both print the same message.
			if (bytes == null) {
				System.out.println("Not a viewable address: " + words[2]);
			} else {
				print(DumpUtils.formatMemory(bytes, ptr, 16, true));
			}
			return true;
		}
		if (words[0].equalsIgnoreCase("find") && words.length > 1) {
			long start = words.length > 2 ? DumpUtils.parseLongHex(words[2]) : 0;
			long end = words.length > 3 ? DumpUtils.parseLongHex(words[3]) : -1;
			Vector found = DumpUtils.findInMemory(theDump, words[1].getBytes(), start, end, 1, 100, true);
			for (int i = 0; i < found.size(); i++) {
				// Each found Long is replaced in place by its display line, such as "#0: 0x"
				// followed by the padded hex address.
				found.set(i, "#" + i + ": 0x" + DumpUtils.padToPtrSize(Long.toHexString((Long) found.get(i))));
			}
			if (found.isEmpty()) {
				System.out.println("No occurrence of " + words[1] + " found");
			}
			print(found);
			return true;
		}
		return super.command(words);
	}

	static void print(Vector lines) {
		for (Iterator i = lines.iterator(); i.hasNext();) {
			System.out.println(i.next());
		}
	}
}
