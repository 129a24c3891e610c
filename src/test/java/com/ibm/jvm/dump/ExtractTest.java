/*
 * The first test writes an ELF core with OldDumps.writeCore, converts it with Extract into an SDFF
 * file in a child JVM, then opens that file in DvConsole. It checks the process, both threads, the
 * loaded library, the registers and a line of memory. The second test writes a single process
 * whose environment holds no variables, using printSdff, and reads its environment section back
 * with SDFFEnvData.
 */
package com.ibm.jvm.dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void elfCoreBecomesAnSdffTheConsoleOpens() throws Exception {
		File dir = tmp.getRoot();
		OldDumps.writeCore(new File(dir, "core"));
		// writeCore places two bytes that UTF-8 decodes as one character before the HPI block, so
		// the child's default charset is fixed to UTF-8.
		OldDumps.run(dir, "", "-Dfile.encoding=UTF-8", "com.ibm.jvm.dump.Extract", "core", "core.sdff");
		String out = OldDumps.run(dir, "DIS PROC\nDIS T *\nDIS MEM 10700,16\nquit\n", "com.ibm.jvm.dump.DvConsole", "-dcore.sdff");
		// The two threads come from the core's thread queue. eax 7, eip 08048123 and esp bffff000
		// are the values writeCore puts in the NT_PRSTATUS register set.
		String[] expected = {"Dump successfully opened", "Process: 4711", "Signal      : SIGSEGV",
			"Thread: 4711  ExecEnv: 10000", "Thread: 4712  ExecEnv: 10020", "/opt/bin/java.so", "at 0x8048000",
			"esp     bffff000", "eax     00000007", "eip     08048123", "10700: 48454C4C 4F204455 4D500000 00000000 | HELLO DUMP"};
		for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
		// Any exception the child prints would show up in the merged output.
		assertTrue(out, !out.contains("Exception"));
	}

	@Test
	public void emptyEnvironmentReadsBackEmpty() throws Exception {
		File image = tmp.newFile("image.bin");
		Files.write(image.toPath(), OldDumps.memory());
		try (RandomAccessFile core = new RandomAccessFile(image, "r"); Sdff sdff = new Sdff(new File(tmp.getRoot(), "env.sdff").getPath())) {
			DvFileReader reader = new DvFileReader(core, new LittleEnd(), new WordLength(32));
			reader.setMapper(address -> address < OldDumps.BASE ? 0 : address - OldDumps.BASE);   // 0 when unmapped, as in Extract
			ElfNote note = new ElfNote();
			note.pid = (long) OldDumps.PID;
			ExProcess process = new ExProcess(note);
			process.environment = new ExEnvData(reader, OldDumps.ENV + 4);   // ENV + 4 holds the closing zero
			process.loaded = new ExLoaded(reader, OldDumps.SIZE - 16);
			process.printSdff(sdff, null);
			SDFFEnvData env = SDFFEnvData.loadFromFile(56, sdff);   // after the 56-byte process header
			// An empty environment reads back as an empty classpath and an empty variable list,
			// not as null.
			assertEquals("", env.classpath());
			assertEquals(0, env.envVars().size());
		}
	}
}
