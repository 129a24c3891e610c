package com.ibm.jvm.dump;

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
		Files.write(new File(dir, "cmds").toPath(), String.join("\n",
			"DIS SYS", "DIS PROC", "DIS MEM 10700,16", "FIND HELLO", "FORMAT 10500 AS STGlobal", "DIS HINTS", "HELP", "").getBytes());
		String out = OldDumps.run(dir, "quit\n", "com.ibm.jvm.dump.DvConsole", "-d" + sdff.getPath(), "-icmds");
		String[] expected = {"Dump successfully opened", "32 bit - Little Endian", "Number of Processes     : 1",
			"Thread: 4711  ExecEnv: 10000", "10700: 48454C4C 4F204455 4D500000 00000000 | HELLO DUMP",
			"Find finished", "STGlobal @ 0x10500", "curHeapMax = 0x800", "JVM = 10100", "LOCKINTERFACE = 10100",
			"STGLOBALPTR = 10500", "MH_HEAPBASE = 10800", "Format commands"};
		for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
		assertTrue(out, out.indexOf("| HELLO DUMP") < out.lastIndexOf("| HELLO DUMP"));
	}

	@Test
	public void commandBeforeDumpIsRefused() throws Exception {
		String out = OldDumps.run(tmp.getRoot(), "DIS SYS\nquit\n", "com.ibm.jvm.dump.DvConsole");
		assertTrue(out, out.contains("Unable to comply - no Dump yet accessed"));
	}
}
