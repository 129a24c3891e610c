/*
 * Writes a minidump into a temporary folder and runs WinExtract on it there. It then drives
 * DvConsole with display commands on standard input and checks that the output holds each expected
 * line and no exception text.
 */
package com.ibm.jvm.dump;

import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WinExtractTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void minidumpBecomesAnSdffTheConsoleOpens() throws Exception {
		File dir = tmp.getRoot();
		OldDumps.writeMinidump(new File(dir, "app.dmp"));
		// WinExtract gets empty input and its output is ignored; the test relies on what it leaves
		// in the folder.
		OldDumps.run(dir, "", "WinExtract", "-fapp.dmp");
		String out = OldDumps.run(dir, "DIS SYS\nDIS PROC\nDIS MEM 10700,16\nquit\n", "com.ibm.jvm.dump.DvConsole", "-dSDFF");
		String[] expected = {"Dump successfully opened", "32 bit - Little Endian", "System                  : Windows",
			"SubSystem               : Windows XP", "Thread: 4660  Not a java thread", "C:\\app\\java.exe",
			"at 0x400000 \tlength=20480", "10700: 48454C4C 4F204455 4D500000 00000000 | HELLO DUMP"};
		for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
		// Any "Exception" text fails the test, even when every expected line is present.
		assertTrue(out, !out.contains("Exception"));
	}
}
