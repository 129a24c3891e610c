package com.ibm.jvm.dump;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display (.ci/run runs the tests under xvfb-run); skipped without one. */
public class DumpviewerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void openedDumpFillsTheAddressSpaceFrame() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless());
		File dir = tmp.getRoot();
		OldDumps.writeSdff(dir, new File(dir, "core.sdff"));
		String out = OldDumps.run(dir, "", "-Duser.home=" + dir, "com.ibm.jvm.dump.OldDumps", "core.sdff");
		System.out.println(out);
		String[] expected = {"row ASID=0 Process=4711 # Threads=1", "Number of Processes     : 1", "32 bit - Little Endian"};
		for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
	}
}
