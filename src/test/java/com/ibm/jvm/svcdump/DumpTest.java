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
     * PROGA, called by CALLERFN at 4800, called by four BASEFN frames of PROGB) and whose JVM is
     * at 8000.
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
        w.putDsa(1, 0x4800, 0x4600, 0x6100, 0x6210);
        w.putDsa(1, 0x4600, 0x4400, 0x6200, 0x6210);
        w.putDsa(1, 0x4400, 0x4200, 0x6200, 0x6210);
        w.putDsa(1, 0x4200, 0x4100, 0x6200, 0x6210);
        w.putDsa(1, 0x4100, 0, 0x6200, 0);
        w.putFunction(1, 0x6000, "MAINFN", "PROGA");
        w.putFunction(1, 0x6100, "CALLERFN", "PROGA");
        w.putFunction(1, 0x6200, "BASEFN", "PROGB");
        // the thread's user stack segment 4000..5800 (smcb at 38000)
        w.putInt(1, 0x30a0 + 0x20, 0x38000);
        w.putBytes(1, 0x38000, "SMCB".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x38000 + 8, 0x4000);
        w.putInt(1, 0x38000 + 12, 0x4000);
        w.putBytes(1, 0x4000, "STKU".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x4000 + 8, 0x1800);
        w.putBytes(1, 0x8000, "MAIN".getBytes(SvcDumpWriter.EBCDIC));
        w.putBytes(1, 0x8000 + 348, "STOR".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x8000 + 348 + 412, 0x9000);
        w.putBytes(1, 0x9000, "STDA".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x9010 + 12, 0x9800);
        w.putInt(1, 0x9800 + 44, 0);
        w.putInt(1, 0x9010 + 1044 + 4, 0);
        writeHeap(w);
        writeDll(w);
        writeTrace(w);
        writeHpiTrace(w);
        // code at 70000: LR, L, B x'10'(r15) over six bytes, STM, CLI, LHI, LARL, MVC, SFPC
        w.putBytes(1, 0x70000, java.util.HexFormat.of().parseHex("1812" + "5810f008" + "47f0f010"
            + "ffffffffffff" + "90ecd00c" + "95401000" + "a718ffff" + "c01000000004" + "d207d0081000" + "b3840020"));
        w.putRas(1, 0xa000, 0xb000, SvcDumpWriter.typedefs(
            new Object[] {"execenv", 600, "sys_thr", 0xa0, "jvmP", 0x10},
            new Object[] {"sys_thread_t", 64, "pSMCB", 0x20},
            new Object[] {"smcb", 16, "firstUS", 8, "lastUS", 12},
            new Object[] {"stackSegment", 16, "SSlen", 8, "nextSS", 4},
            new Object[] {"methodblock", 100, "native_index", 0x40},
            new Object[] {"MirroredClassData", 48, "native_methods", 40},
            new Object[] {"NativeMethodBlock", 8, "native_routine", 4}));
        File f = tmp.newFile("test.dmp");
        w.write(f);
        return f;
    }

    /**
     * The JVM's heap (stglobal fields from 9010, post-RAS ones 4 further on): classes Foo
     * (30000, methods run()V and native nat()V, one reference field) and java/lang/Object (30200);
     * live objects Foo at 20004 referring to the Object at 20024, the Object pinned, a LocalCache
     * at 20044 referring to the SoftReference at 20064; a free chunk of 0x80 at 20080 on the free list.
     */
    static void writeHeap(SvcDumpWriter w) {
        int stglobal = 0x9010;
        w.putInt(1, stglobal + 36, 0x20000);
        w.putInt(1, stglobal + 40, 0x20100);
        w.putInt(1, stglobal + 100, 0x22000);
        w.putInt(1, stglobal + 136, 0x30000);
        w.putInt(1, stglobal + 168, 7); // gc count
        w.putInt(1, stglobal + 4 + 1020, 2);
        w.putInt(1, stglobal + 4 + 1036, 0x20080);
        w.putInt(1, 0x22000, 0x88880000); // allocation bits of chunks 20000 to 20060
        int[] cbs = {0x30000, 0x30200, 0x30400, 0x30600, 0x30a00, 0x30c00, 0x30e00};
        String[] names = {"Foo", "java/lang/Object", "java/lang/System", "java/util/Properties",
            "java/lang/ref/Finalizer", "com/farmers/eagent/frameworks/cachemgmt/LocalCache",
            "java/lang/ref/SoftReference"};
        for (int i = 0; i < cbs.length; i++) {
            int cb = cbs[i];
            w.putInt(1, cb + 32, i + 1 < cbs.length ? cbs[i + 1] : 0); // class chain
            w.putInt(1, cb + 64, 0x30800 + 64 * i);
            w.putBytes(1, 0x30800 + 64 * i, names[i].getBytes());
            w.putInt(1, cb + 76, i == 1 ? 0 : cbs[1]); // superclass
            w.putBytes(1, 0x31000 + 0x100 * i, "CLMT".getBytes());
            w.putInt(1, 0x31000 + 0x100 * i + 8, cb);
        }
        writeProperties(w);
        w.putInt(1, 0x30000 + 100, 0x32000); // methods
        w.putShort(1, 0x30000 + 146, 2);
        w.putInt(1, 0x32000, 0x30000);
        w.putInt(1, 0x32000 + 4, 0x32100);
        w.putBytes(1, 0x32100, "()V".getBytes());
        w.putInt(1, 0x32000 + 8, 0x32110);
        w.putBytes(1, 0x32110, "run".getBytes());
        w.putInt(1, 0x32064, 0x30000); // nat()V: native, entry 1 of the native table at 32400
        w.putInt(1, 0x32064 + 4, 0x32100);
        w.putInt(1, 0x32064 + 8, 0x32120);
        w.putBytes(1, 0x32120, "nat".getBytes());
        w.putShort(1, 0x32064 + 12, 0x100);
        w.putShort(1, 0x32064 + 0x40, 1);
        w.putInt(1, 0x30000 + 48, 0x32400);
        w.putInt(1, 0x32408 + 4, 0x6300);
        w.putInt(1, 0x36000, 0x32000); // JIT method data of run()
        w.putInt(1, 0x30000 + 184, 0x33000); // reference field offsets: 5 (addr + 12), end
        w.putShort(1, 0x33000, 5);
        w.putInt(1, 0x20000, 0x20);
        w.putInt(1, 0x20004, 0x31000);
        w.putInt(1, 0x20010, 0x20024);
        w.putInt(1, 0x20020, 0x80000020); // pinned
        w.putInt(1, 0x20024, 0x31100);
        w.putInt(1, 0x30c00 + 184, 0x33000);
        w.putInt(1, 0x20040, 0x20);
        w.putInt(1, 0x20044, 0x31500);
        w.putInt(1, 0x20050, 0x20064);
        w.putInt(1, 0x30e00 + 104, 0x35400); // field timestamp J at +0
        w.putShort(1, 0x30e00 + 148, 1);
        w.putInt(1, 0x35400 + 4, 0x35420);
        w.putBytes(1, 0x35420, "J".getBytes());
        w.putInt(1, 0x35400 + 8, 0x35430);
        w.putBytes(1, 0x35430, "timestamp".getBytes());
        w.putInt(1, 0x20060, 0x20);
        w.putInt(1, 0x20064, 0x31600);
        w.putInt(1, 0x2006c, (int) (TIME >>> 32));
        w.putInt(1, 0x20070, (int) TIME);
        w.putInt(1, 0x20080, 0x80);
    }

    /**
     * The static field props of java/lang/System (field block at 34000) holds the Properties
     * object at 40004, the first chunk of the th heap 40000..40060; its one bucket holds
     * java.fullversion = "test-vm 9.9 (build 42)".
     */
    static void writeProperties(SvcDumpWriter w) {
        w.putInt(1, 0x9010 + 44, 0x40000);
        w.putInt(1, 0x9010 + 48, 0x40060);
        w.putInt(1, 0x30400 + 104, 0x34000); // fields
        w.putShort(1, 0x30400 + 148, 1);
        w.putInt(1, 0x34000 + 8, 0x34200);
        w.putBytes(1, 0x34200, "props".getBytes());
        w.putShort(1, 0x34000 + 12, 0x8); // static
        w.putShort(1, 0x34000 + 14, 0x2); // reference
        w.putInt(1, 0x34000 + 20, 0x34100);
        w.putInt(1, 0x34100, 0x40004);
        w.putInt(1, 0x40000, 0x40);
        w.putInt(1, 0x40004, 0x31300);
        w.putInt(1, 0x40004 + 8, 0x40100); // table
        w.putInt(1, 0x40004 + 12, 1); // buckets
        w.putInt(1, 0x40100 + 8, 0x40200); // entry
        w.putInt(1, 0x40200 + 12, putString(w, 0x40300, "java.fullversion"));
        w.putInt(1, 0x40200 + 16, putString(w, 0x40400, "test-vm 9.9 (build 42)"));
        // a java/lang/ref/Finalizer at 40044 (fields referent +8, queue +12) for the Foo at 20004
        w.putInt(1, 0x30a00 + 104, 0x35000);
        w.putShort(1, 0x30a00 + 148, 2);
        String[] fields = {"referent", "queue"};
        for (int i = 0; i < 2; i++) {
            int fb = 0x35000 + 24 * i;
            w.putInt(1, fb + 4, 0x35100);
            w.putInt(1, fb + 8, 0x35200 + 16 * i);
            w.putBytes(1, 0x35200 + 16 * i, fields[i].getBytes());
            w.putShort(1, fb + 14, 0x2);
            w.putInt(1, fb + 20, 4 * i);
        }
        w.putBytes(1, 0x35100, "Ljava/lang/Object;".getBytes());
        w.putInt(1, 0x40040, 0x20);
        w.putInt(1, 0x40044, 0x31400);
        w.putInt(1, 0x40044 + 8, 0x20004);
        w.putInt(1, 0x40044 + 12, 0x20024);
    }

    /**
     * TCB 2400 is an LE thread: its CAA (50000) is at +96, its top frame (4600) at +100. The CAA's
     * CIB (55000) leads to the machine state (ZMCH at 55100) with the failing PSW 6208 (BASEFN+8);
     * its EDB (51000) chains the DLL "libtest.so" (dlcb 52000) exporting function tfunc (MAINFN's entry
     * point 6000) and variable tvar at 54000 holding 1234.
     */
    static void writeDll(SvcDumpWriter w) {
        w.putInt(1, 0x2400 + 96, 0x50000);
        w.putInt(1, 0x2400 + 100, 0x4600);
        w.putInt(1, 0x50000 - 24, 0xc3c5c5c3);
        w.putInt(1, 0x50000 - 20, 0xc1c10000);
        w.putInt(1, 0x50000 + 752, 0x51000);
        w.putInt(1, 0x50000 + 728, 0x55000);
        w.putInt(1, 0x55000 + 36, 0x55100);
        w.putInt(1, 0x55100, 0xe9d4c3c8);
        w.putInt(1, 0x55100 + 76, 0x80006208);
        w.putInt(1, 0x51000 + 1096, 0x52000);
        w.putShort(1, 0x52000 + 60, 10);
        w.putInt(1, 0x52000 + 64, 0x52100);
        w.putBytes(1, 0x52100, "libtest.so".getBytes(SvcDumpWriter.EBCDIC));
        w.putInt(1, 0x52000 + 68, 0x53000);
        w.putInt(1, 0x53000, 0xc9c5e6c2);
        w.putInt(1, 0x53000 + 12, 0x53100); // functions
        w.putInt(1, 0x53000 + 16, 1);
        w.putInt(1, 0x53100 + 4, 0x6000);
        w.putInt(1, 0x53100 + 8, 0x53200);
        w.putEbcdicWithLength(1, 0x53200, "tfunc");
        w.putInt(1, 0x53000 + 20, 0x53300); // variables
        w.putInt(1, 0x53000 + 24, 1);
        w.putInt(1, 0x53300 + 4, 0x54000);
        w.putInt(1, 0x53300 + 8, 0x53400);
        w.putShort(1, 0x53300 + 12, 1);
        w.putEbcdicWithLength(1, 0x53400, "tvar");
        w.putInt(1, 0x54000, 0x1234);
    }

    /**
     * The system trace in asid 5: its first page (10000) is the trace table header "TTCH" with one
     * processor, whose one buffer holds an SVC entry of TCB 2000 in asid 1 at psw 6010 (MAINFN+c),
     * then a branch entry to 6120 (CALLERFN+1c).
     */
    static void writeTrace(SvcDumpWriter w) {
        long tod = SvcDumpWriter.tod(TIME);
        w.putInt(5, 0x10000, 0xe3e3c3c8);
        w.putShort(5, 0x10000 + 0x1c, 1);
        w.putInt(5, 0x10000 + 0x20, (int) (tod >>> 32));
        w.putShort(5, 0x10000 + 56, 1);
        w.putInt(5, 0x10000 + 60, 0x10100);
        w.putInt(5, 0x10100, 0x10200);
        w.putInt(5, 0x10100 + 4, 36);
        w.putByte(5, 0x10200, 0x74);
        for (int i = 0; i < 6; i++) w.putByte(5, 0x10202 + i, (int) (tod >>> (40 - 8 * i)));
        w.putShort(5, 0x10200 + 10, 5); // SVC
        w.putInt(5, 0x10200 + 12, 0x2000);
        w.putShort(5, 0x10200 + 18, 1);
        w.putInt(5, 0x10200 + 24, 0x6010);
        w.putInt(5, 0x10220, 0x80006120);
    }

    /**
     * The JVM's own trace table at 60000 (ring 60100..60200, next record at +40): one record of
     * TCB 2000 in asid 1, format "alloc" with parameters 11 and 22.
     */
    static void writeHpiTrace(SvcDumpWriter w) {
        long tod = SvcDumpWriter.tod(TIME);
        w.putBytes(1, 0x60000, "***JAVA_TRACE_TABLE****".getBytes());
        w.putBytes(1, 0x60018, "S390JAVA".getBytes());
        w.putInt(1, 0x60000 + 32, 40);
        w.putInt(1, 0x60000 + 44, 0x100);
        w.putInt(1, 0x60000 + 48, 0x60200);
        w.putInt(1, 0x60000 + 52, 0x60100);
        w.putInt(1, 0x60100, 40);
        w.putInt(1, 0x60100 + 4, 0x60300);
        w.putBytes(1, 0x60300, "alloc".getBytes());
        w.putInt(1, 0x60100 + 8, (int) (tod >>> 32));
        w.putInt(1, 0x60100 + 12, (int) tod);
        w.putInt(1, 0x60100 + 16, 0x2000);
        w.putInt(1, 0x60100 + 20, 1);
        w.putInt(1, 0x60100 + 24, 2);
        w.putInt(1, 0x60100 + 32, 0x11);
        w.putInt(1, 0x60100 + 36, 0x22);
    }

    /** A java/lang/String at address whose chars follow it. */
    static int putString(SvcDumpWriter w, int address, String value) {
        w.putInt(1, address + 8, address + 0x20);
        w.putInt(1, address + 16, value.length());
        for (int i = 0; i < value.length(); i++) w.putShort(1, address + 0x28 + 2 * i, value.charAt(i));
        return address;
    }

    /**
     * Runs the program in its own JVM (its options are static flags), as the README starts it;
     * returns stdout and stderr.
     */
    static String run(String... args) throws Exception {
        return runClass("com.ibm.jvm.svcdump.Dump", args);
    }

    static String runClass(String main, String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), main));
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
        // the trace's asid 5 has no TCBs; a top frame's offset is from the failing PSW (none: 0)
        assertTrue(out, !out.contains("asid 0x5") && !out.contains("Warning"));
        assertTrue(out, out.matches("(?s).*00005000 +00006000 +00000000 +MAINFN +PROGA.*"));
        assertTrue(out, out.matches("(?s).*00004800 +00006100 +00000034 +CALLERFN +PROGA.*"));
        assertTrue(out, out.contains("TCB 2400 tid 00000000 caa 00050000 (LE)"));
        assertTrue(out, out.matches("(?s).*\\(LE\\)\n.*psw:.*80006208.*00004600 +00006200 +00000008 +BASEFN.*"));
    }

    @Test
    public void tcbSummary() throws Exception {
        String out = run("-tcbsummary", writeDump().getPath());
        assertTrue(out, out.matches("(?s).*had this traceback:\\s+2000\\s+MAINFN\\s+CALLERFN(\\s+BASEFN){4}\\s+"
            + "The following tcbs had this traceback:\\s+2400(\\s+BASEFN){4}\\s*"));
    }

    @Test
    public void titleAndTime() throws Exception {
        File f = writeDump();
        assertEquals("TEST DUMP TITLE 42", run("-title", f.getPath()).trim());
        // a second open reads the .cache file the first one wrote
        assertEquals(new Date(TIME).toString(), run("-time", f.getPath()).trim());
    }

    @Test
    public void classesAndObjects() throws Exception {
        String f = writeDump().getPath();
        String out = run("-dumpclasses", f);
        assertTrue(out, out.contains("class Foo extends java/lang/Object\n    method run ()V\n    method nat ()V"));
        assertTrue(out, out.contains("class java/lang/Object extends null"));
        out = run("-dumpclass", "30000", f);
        assertTrue(out, out.contains("class Foo extends java/lang/Object"));
        out = run("-dumpobject", "20004", f);
        assertTrue(out, out.contains("object 20004 class Foo size 32"));
        assertTrue(out, out.contains("ref 20024 java/lang/Object"));
        out = run("-dumpmdata", "36000", f);
        assertTrue(out, out.contains("Dump of mdata at 0x36000\n\nMethod: Foo.run ()V"));
        out = run("-dumpnative", f);
        assertTrue(out, out.matches("(?s).*\nFoo.nat \\(\\)V +6300 *\n.*"));
    }

    @Test
    public void heap() throws Exception {
        String f = writeDump().getPath();
        String out = run("-heap", f);
        assertTrue(out, out.matches("(?s).*1 +Foo.*"));
        assertTrue(out, out.contains("total objects = 4 total length = 112"));
        assertTrue(run("-verifyheap", f).contains("heap verified: 5 chunks, 0 errors"));
        assertTrue(run("-verifysubpools", f).contains("free chunks = 1 free total = 128 errors = 0"));
        // Foo and LocalCache hold one reference each; the pinned Object's header counts as hashed
        out = run("-heapstats", f);
        assertTrue(out, out.contains("Print heap stats in asid 1 jvmp 8000\nobjects = 4\nclasses = 7\n"));
        assertTrue(out, out.contains("\nrefs[0] = 2\nrefs[1] = 2\n") && out.contains("\nhashed = 1\n"));
        out = run("-printroots", f);
        assertTrue(out, out.contains("root 40004 java/util/Properties from class java/lang/System"));
        out = run("-printdosed", f);
        assertTrue(out, out.contains("20024 java/lang/Object pinned\npinned/dosed objects = 1"));
    }

    @Test
    public void properties() throws Exception {
        String f = writeDump().getPath();
        assertTrue(run(f).contains("Jvm fullversion: test-vm 9.9 (build 42)"));
        assertEquals("test-vm 9.9 (build 42)", run("-fullversion", f).trim());
        String out = run("-dumpprops", f);
        assertTrue(out, out.matches("(?s).*java.fullversion +test-vm 9.9 \\(build 42\\).*"));
        out = run("-dumpallprops", f);
        assertTrue(out, out.matches("(?s).*properties at 40004.*java.fullversion +test-vm 9.9 \\(build 42\\).*"));
    }

    @Test
    public void dllSymbols() throws Exception {
        String out = run("-dumpdll", "test.so", writeDump().getPath());
        assertTrue(out, out.matches("(?s).*tfunc +00006000 +PROGA.*tvar +00054000 +00001234.*"));
    }

    @Test
    public void systemTrace() throws Exception {
        String out = run("-systrace", writeDump().getPath());
        assertTrue(out, out.contains("Trace for asid 1 started at " + new Date(TIME)));
        assertTrue(out, out.matches("(?s).*2000 +6010 +c +SVC +MAINFN *\n[\\d:]+ +2000 +80006120 +1c +BR +CALLERFN.*"));
    }

    @Test
    public void hpiTrace() throws Exception {
        String f = writeDump().getPath();
        for (String out : new String[] {run("-hpitrace", f), runClass("com.ibm.jvm.svcdump.examples.PrintHpiTrace", f)}) {
            assertTrue(out, out.matches("(?s).*found hpi trace, offset = 0*28 table start = 0*60100 "
                + "table end = 0*60200 table size = 0*100 asid = 0*1\n.*"));
            assertTrue(out, out.contains("Trace begins at " + new Date(TIME)));
            assertTrue(out, out.matches("(?s).* tcb 0*2000 alloc 0*11 0*22 .*"));
        }
    }

    @Test
    public void storageAndSearch() throws Exception {
        String f = writeDump().getPath();
        String out = run("-dump", "20000", "4", f);
        assertTrue(out, out.contains("0x00020004: 0x00031000\n0x00020008: 0x00000000\n0x0002000c: 0x00000000"));
        assertTrue(run("-search", "31000", f).contains("found at 00020004 in asid 1"));
        // the trace's asid 5 is one page
        assertTrue(run("-search", "10200", f).contains("found at 00010100 in asid 5"));
        assertTrue(run("-dumpverbosegc", f).contains("gc count = 7"));
    }

    @Test
    public void searchGoesOnAtTheNextRangeAndTheTopPage() throws Exception {
        // the title "CEEC" puts the EBCDIC word c3c5c5c3 at 7ffff018, in the page that ends at 80000000
        SvcDumpWriter w = new SvcDumpWriter("CEEC", 0);
        for (int a : new int[] {0x10ffc, 0x20000, 0x20010}) w.putInt(1, a, 0xc3c5c5c3);
        File f = tmp.newFile("search.dmp");
        w.write(f);
        String out = run("-search", "c3c5c5c3", f.getPath());
        for (String a : new String[] {"00010ffc", "00020000", "00020010", "7ffff018"}) {
            assertTrue(out, out.contains("found at " + a + " in asid 1"));
        }
        assertTrue(out, !out.contains("Error") && !out.contains("Exception"));
    }

    @Test
    public void disassemble() throws Exception {
        String f = writeDump().getPath();
        String out = run("-dis", "70000", "9", f);
        assertTrue(out, out.contains(String.join("\n",
            "0x00070000: (0x00000000): LR     $r1,$r2",
            "0x00070002: (0x00000002): L      $r1,x'8'($r15)",
            "0x00070006: (0x00000006): B      x'10'($r15)",
            "0x00070010: (0x00000010): STM    $r14,$r12,x'c'($r13)",
            "0x00070014: (0x00000014): CLI    x'0'($r1),x'40'",
            "0x00070018: (0x00000018): LHI    $r1,-1",
            "0x0007001c: (0x0000001c): LARL   $r1,x'70024'",
            "0x00070022: (0x00000022): MVC    x'8'(8,$r13),x'0'($r1)",
            "0x00070028: (0x00000028): SFPC   $r2\n")));
        // without a count the file name is read as one
        out = run("-dis", "70000", f);
        assertTrue(out, out.contains("NumberFormatException: For input string: \"" + f + "\""));
        assertTrue(out, !out.contains("0x00070000"));
    }

    @Test
    public void findStackRoots() throws Exception {
        String out = runClass("com.ibm.jvm.svcdump.examples.FindStackRoots", writeDump().getPath(), "2000");
        assertTrue(out, out.contains("hunt for dsa from 4000 to 5000"));
        assertTrue(out, out.contains("4100 BASEFN\n    4200 BASEFN\n        4400 BASEFN\n"
            + "            4600 BASEFN (pointed to by 2464)\n                4800 CALLERFN (pointed to by 5004)"));
    }

    @Test
    public void finalizersAndSoftReferences() throws Exception {
        String f = writeDump().getPath();
        String out = runClass("com.ibm.jvm.svcdump.examples.Finalizers", f);
        assertTrue(out, out.contains("Number of finalizers, Number on finalizer Q, class\n 1    null   Foo"));
        // the reach is the size of LocalCache and its SoftReference, 28 bytes each
        out = runClass("com.ibm.jvm.svcdump.examples.SoftReferences", f);
        assertTrue(out, out.contains("found LocalCache at 20044\nreachability = 56\nfound soft ref, timestamp = "
            + TIME + "\nunique path 0:\n    com/farmers/eagent/frameworks/cachemgmt/LocalCache\n"
            + "    java/lang/ref/SoftReference\n"));
    }

    /**
     * A name that is no file is read as a dataset through the library svcdump: the dump stands
     * under a dataset-style name in the directory that SVCDUMP_DATASETS names (not the working one).
     */
    @Test
    public void datasetName() throws Exception {
        File datasets = tmp.newFolder("datasets"), work = tmp.newFolder("work");
        assertTrue(writeDump().renameTo(new File(datasets, "SYS1.DUMP01")));
        String[] out = new String[2], names = {"SYS1.DUMP01", "SYS1.DUMP02"};
        for (int i = 0; i < 2; i++) {
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
                System.getProperty("java.class.path"), "com.ibm.jvm.svcdump.Dump", names[i]);
            pb.environment().put("SVCDUMP_DATASETS", datasets.getPath());
            java.lang.Process p = pb.directory(work).redirectErrorStream(true).start();
            out[i] = new String(p.getInputStream().readAllBytes());
            p.waitFor();
        }
        assertTrue(out[0], out[0].contains("Dump title: TEST DUMP TITLE 42"));
        assertTrue(out[0], out[0].contains("TCB 2400 tid 00000000 caa 00050000 (LE)"));
        assertTrue(out[1], out[1].contains("Problem opening dump SYS1.DUMP02: java.io.FileNotFoundException: "
            + "file //'SYS1.DUMP02' not found: no " + new File(datasets, "SYS1.DUMP02")));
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
