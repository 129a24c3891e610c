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

    /**
     * Two TCBs in asid 1. TCB 2000 runs a Java thread: its tid (through stcb, otcb, thli) is the
     * sys_thr field of an execenv at 3000, whose last frame is the LE frame at 5000 (MAINFN of
     * PROGA, called by CALLERFN at 4800) and whose JVM is at 8000.
     */
    public File writeDump() throws Exception {
        SvcDumpWriter w = new SvcDumpWriter("TEST DUMP TITLE 42", TIME);
        w.putTcbChain(1, 0x1000, 0x1100, 0x2000, 0x2400);
        w.putInt(1, 0x2000 + 312, 0x2800);
        w.putInt(1, 0x2800 + 216, 0x2900);
        w.putInt(1, 0x2900 + 188, 0x2a00);
        w.putInt(1, 0x2a00 + 52, 0x30a0);
        w.putInt(1, 0x3000 - 8, 0x584d4545);
        w.putInt(1, 0x3000 + 0x10, 0x8000);
        w.putInt(1, 0x3000 + 412, 0x5000);
        w.putDsa(1, 0x5000, 0x4800, 0x6000, 0x6134);
        w.putDsa(1, 0x4800, 0, 0x6100, 0);
        w.putFunction(1, 0x6000, "MAINFN", "PROGA");
        w.putFunction(1, 0x6100, "CALLERFN", "PROGA");
        w.putBytes(1, 0x8000, "MAIN".getBytes(SvcDumpWriter.EBCDIC));
        w.putBytes(1, 0x8000 + 348, "STOR".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x8000 + 348 + 412, 0x9000);
        w.putBytes(1, 0x9000, "STDA".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x9010 + 12, 0x9800);
        w.putInt(1, 0x9800 + 44, 0);
        w.putInt(1, 0x9010 + 1044 + 4, 0);
        w.putRas(1, 0xa000, 0xb000, SvcDumpWriter.typedefs(
            new Object[] {"execenv", 600, "sys_thr", 0xa0, "jvmP", 0x10}));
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
        assertTrue(out, out.contains("jvmp 00008000 ee 00003000"));
        assertTrue(out, out.matches("(?s).*00005000 +00006000 +00000134 +MAINFN +PROGA.*"));
        assertTrue(out, out.matches("(?s).*00004800 +00006100 +00000034 +CALLERFN +PROGA.*"));
        assertTrue(out, out.contains("TCB of unknown type 2400"));
    }

    @Test
    public void tcbSummary() throws Exception {
        String out = run("-tcbsummary", writeDump().getPath());
        assertTrue(out, out.matches("(?s).*had this traceback:\\s+2000\\s+MAINFN\\s+CALLERFN\\s*"));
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
