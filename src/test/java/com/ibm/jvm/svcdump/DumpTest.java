package com.ibm.jvm.svcdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final long TIME = 1600000000000L;

    /** Two TCBs in asid 1; the first one's top frame runs function "MAINFN" of program "PROGA". */
    File writeDump() throws Exception {
        SvcDumpWriter w = new SvcDumpWriter("TEST DUMP TITLE 42", TIME);
        w.putTcbChain(1, 0x1000, 0x1100, 0x2000, 0x2400);
        File f = tmp.newFile("test.dmp");
        w.write(f);
        return f;
    }

    /** Runs the program in its own JVM (its options are static flags); returns stdout and stderr. */
    static String run(String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "com.ibm.jvm.svcdump.Dump"));
        cmd.addAll(java.util.Arrays.asList(args));
        java.lang.Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void defaultSummary() throws Exception {
        String out = run(writeDump().getPath());
        assertTrue(out, out.contains("Dump title: TEST DUMP TITLE 42"));
        assertTrue(out, out.contains("Time of dump: " + new Date(TIME)));
        assertTrue(out, out.contains("found 2 TCBs in asid 0x1"));
        assertTrue(out, out.contains("TCB of unknown type 2000"));
        assertTrue(out, out.contains("TCB of unknown type 2400"));
    }

    @Test
    public void titleAndTime() throws Exception {
        File f = writeDump();
        assertEquals("TEST DUMP TITLE 42", run("-title", f.getPath()).trim());
        // a second open reads the .cache file the first one wrote
        assertEquals(new Date(TIME).toString(), run("-time", f.getPath()).trim());
    }

    @Test
    public void notAnSvcDump() throws Exception {
        File f = tmp.newFile("plain.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[4160]);
        }
        String out = run(f.getPath());
        assertTrue(out, out.contains("Problem opening dump " + f.getPath() + ": java.lang.Exception: bad magic: 0"));
    }

    @Test
    public void optionWithoutValue() throws Exception {
        String out = run(writeDump().getPath(), "-dumpclass");
        assertTrue(out, out.contains("ArrayIndexOutOfBoundsException"));
    }
}
