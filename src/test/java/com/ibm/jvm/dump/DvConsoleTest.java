/*
 * Runs DvConsole in a child JVM through OldDumps.run, against an SDFF dump and a types file
 * written by OldDumps, and checks the output for each command's text. The tests cover a command
 * script read with -i, output written to a file with -o, and a command given before any dump is
 * open. A further in-process test checks the names index with a class name whose bytes are
 * non-ASCII.
 */
package com.ibm.jvm.dump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvConsoleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void consoleShowsAnSdffDump() throws Exception {
		File dir = tmp.getRoot();
		File sdff = new File(dir, "core.sdff");
		OldDumps.writeSdff(dir, sdff);
		OldDumps.writeTypes(new File(dir, "jvm13.types"));
		// One command per line; two DIS MEM lengths are used so that the 20-byte display wraps
		// onto a second line.
		Files.write(new File(dir, "cmds").toPath(), String.join("\n",
			"DIS SYS", "DIS PROC", "DIS MEM 10700,16", "DIS MEM 10700,20", "FIND HELLO", "FIND DUMP,10701,10800,2", "FORMAT", "FORMAT 10500 AS STGlobal", "DIS HINTS", "DIS CLS", "DIS CL java/lang/String",
			"DIS LOC", "DIS OBJ", "DIS OBJ java/lang/Object", "DIS LS", "HELP", "").getBytes());
		// The child runs in dir, so the bare file name in -i is resolved there; quit on standard
		// input ends the console after the script.
		String out = OldDumps.run(dir, "quit\n", "com.ibm.jvm.dump.DvConsole", "-d" + sdff.getPath(), "-icmds");
		String[] expected = {"Dump successfully opened", "32 bit - Little Endian", "Number of Processes     : 1",
			"Thread: 4711  ExecEnv: 10000", "10700: 48454C4C 4F204455 4D500000 00000000 | HELLO DUMP",
			"\n10710: 00000000 | ....\n", "Find finished", "10706: 44554D50 00000000", "FORMAT addr AS struct formats the memory at addr", "STGlobal @ 0x10500", "curHeapMax = 0x1083c", "JVM = 10100", "LOCKINTERFACE = 10100",
			"STGLOBALPTR = 10500", "MH_HEAPBASE = 10800", "LOADEDCLASSES = 10e00",
			"Number of classes found via loadedClasses       = 2", "Class:java/lang/Object\n  @10e00  version:45.3",
			"Class:java/lang/String\n  @10e40", "super:java/lang/Object  @10e00", "instance size:8",
			"Class details for java/lang/String", "obj : Classjava_lang_Class @ 0x10e40", "name = java/lang/String",
			"Format commands",
			"java/lang/String @ 0x10808 \n          type:normal_object (Flat) Entry Count: 1 Thread Id: 5",
			"via Middleware Heap     = 2", "via System Heap         = 1", "java/lang/Object  : 2 instances  (=32 bytes)",
			"java/lang/String  : 1 instances  (=24 bytes)", "Number of Locked objects  = 1",
			"@ 0x10820 (java/lang/Object)   (heap: MiddleWare)", "@ 0x10688 (java/lang/Object)   (heap: System)",
			"java/lang/String 0x10808\n    locknflags 0x50100 flat locked by thread ident 5, entry count 1"};
		for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
		assertTrue(out, !out.contains("Exception"));
		// The text must appear at least twice, once for each DIS MEM of address 10700.
		assertTrue(out, out.indexOf("| HELLO DUMP") < out.lastIndexOf("| HELLO DUMP"));
	}

	@Test
	public void outputFileGetsTheDumpOpenedAtStart() throws Exception {
		File dir = tmp.getRoot();
		File sdff = new File(dir, "core.sdff");
		OldDumps.writeSdff(dir, sdff);
		// The -o file name is relative to dir, where the child runs.
		OldDumps.run(dir, "DIS SYS\nquit\n", "com.ibm.jvm.dump.DvConsole", "-d" + sdff.getPath(), "-oout");
		String out = new String(Files.readAllBytes(new File(dir, "out").toPath()));
		assertTrue(out, out.contains("Dump successfully opened") && out.contains("Number of Processes     : 1"));
	}

	@Test
	public void commandBeforeDumpIsRefused() throws Exception {
		// No -d is given, so no dump is open when DIS SYS arrives.
		String out = OldDumps.run(tmp.getRoot(), "DIS SYS\nquit\n", "com.ibm.jvm.dump.DvConsole");
		assertTrue(out, out.contains("Unable to comply - no Dump yet accessed"));
	}

	@Test
	public void namesIndexKeepsAClassNameWithNonAsciiBytes() throws Exception {
		SDFFDump dump = new SDFFDump();
		dump.setArchitecture(new WordLength(32), new LittleEnd());
		// theDump is static, so the index code run below reads the architecture from this dump.
		DvConsole.theDump = dump;
		String name = "java/lang/\u00e9\u00e9\u00e9";   // its signed bytes hash below zero
		try (DvNamesIndexFile index = new DvNamesIndexFile(new File(tmp.getRoot(), "core.nidx").getPath(), "rw", 1024, 100, 100, 123456)) {
			index.write(name, 0x10808, (short) 0, 24);
			assertTrue(index.getAllClassNames().toString(), index.getAllClassNames().contains(name));
			// The instance lookup by the non-ASCII name returns exactly the address that was
			// written.
			assertArrayEquals(new long[] {0x10808}, index.getInstancesForClass(name));
		}
	}
}
