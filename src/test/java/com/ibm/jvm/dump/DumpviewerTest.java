/*
 * Starts OldDumps in a separate JVM, which drives the viewer's windows as a user would and prints
 * their titles, table rows and text. The test then looks for each expected line in that output.
 */
package com.ibm.jvm.dump;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (.ci/run runs the tests under xvfb-run); skipped without one. */
public class DumpviewerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void openedDumpFillsTheAddressSpaceFrame() throws Exception {
		// The assumption marks the test as skipped, not failed, on a machine without a display.
		assumeTrue(!GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		OldDumps.writeSdff(dir, new File(dir, "core.sdff"));
		File recent = new File(dir, "recent.sdff");
		// A second dump with the next process id and half the memory, so reopening it shows a
		// different process and map.
		OldDumps.writeSdff(dir, recent, OldDumps.PID + 1, OldDumps.SIZE / 2);
		// Placed in the home directory handed to the child on the next line, this file names the
		// second dump as the recent file.
		Files.write(new File(dir, ".dumpviewer.history").toPath(), recent.getPath().getBytes());
		String out = OldDumps.run(dir, "", "-Duser.home=" + dir, "com.ibm.jvm.dump.OldDumps", "core.sdff");
		System.out.println(out);
		// 0x800 = SIZE / 2 = 2048 bytes. The line appears twice because the map is printed once
		// after reopening and again after its frame is closed and reopened.
		String map = "\nMemory Mapping: Start Address=10000 End Address=10800 Length=2048";
		String[] expected = {"Asid-Process-Threads: ASID=0 Process=4711 # Threads=1", "Number of Processes     : 1", "32 bit - Little Endian",
			"Memory Mapping: Start Address=10000 End Address=11000 Length=4096", "Memory Scroller 103f0\n103f0: ",
			"Find NOTHERE:  \n No occurrence", "Find HELLO: 10700: 48454C4C 4F204455 4D500000", "Find Next:  \n No occurrence", "Find DUMP 2: 10706: 44554D50",
			"Asid-Process-Threads: ASID=0 Process=4712 # Threads=1" + map + map};
		for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
	}
}
