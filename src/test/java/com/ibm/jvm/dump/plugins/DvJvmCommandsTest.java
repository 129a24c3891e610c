/*
 * Runs DvConsole in a child JVM on SdffWriter's dump and checks the JVM-level commands against the
 * layout JvmImage writes. These cover control blocks and hints, javacore sections, trace
 * formatting, native stacks, classes, heap objects and locks. console always opens the dump. Its
 * jvm flag is passed to SdffWriter.write, and the false case is the one whose output lacks ExecEnv
 * eyecatchers and trace buffers. Expected addresses are offsets in JvmImage, for example 0x40100
 * as STG and 0x42008 as the test/Main object.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.sdff.JvmImage;
import com.ibm.jvm.dump.sdff.SdffWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JVM-level commands of the newer console over SdffWriter's dump with its JVM (JvmImage).
 */
public class DvJvmCommandsTest {
    /**
     * The folder is also the child's working directory, so relative files the console writes are
     * resolved against it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String console(boolean jvm, String... commands) throws Exception {
        File dump = SdffWriter.write(tmp.getRoot(), jvm);
        File cmds = new File(tmp.getRoot(), "cmds.txt");
        Files.write(cmds.toPath(), (String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The native library directory is made absolute against this JVM's working directory,
        // because the child runs in the temporary folder.
        ProcessBuilder pb = new ProcessBuilder("java", "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
            "-cp", cp, DvConsole.class.getName(), "-d" + dump, "-i", cmds.getPath());
        pb.directory(tmp.getRoot()).redirectErrorStream(true);
        Process p = pb.start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    private static void has(String out, String what) {
        assertTrue("missing <" + what + "> in:\n" + out, out.contains(what));
    }

    /**
     * The Jvm at 0x40000 has dataP 0x40100 (STG), and the hints give 40200 (DG) and CURHEAPMAX
     * 42044 (HEAP + 0x44). 0x50000 lies past the image's 0x40000 to 0x43000 range, so it is
     * reported as not in the dump.
     */
    @Test
    public void formatControlBlocksAndHints() throws Exception {
        String out = console(true, "format 40000 as Jvm", "dis cb Jvm", "dis cbo DgData", "dis hints",
            "format 50000 as Jvm");
        has(out, "Sanity check passed");
        has(out, "Jvm @ 0x40000");
        has(out, "      dataP = 0x40100");
        has(out, "  fullVersion = " + JvmImage.VERSION);
        has(out, "\nJvm\n");
        has(out, "c(c)     traceGlobal");
        has(out, "STGLOBALPTR = 40100");
        has(out, "DGGLOBALPTR = 40200");
        has(out, "CURHEAPMAX = 42044");
        has(out, "Address 50000 not in dump");
        assertFalse(out, out.contains("LOCKINTERFACE"));   // its second search text is not in the Jvm
    }

    /**
     * The buffer sizes come from the DG data: 1024 is printBufferSize 0x400. 512 is printBufferP
     * (TEXT + 0x300) minus printBuffer (TEXT + 0x100), which is 0x200.
     */
    @Test
    public void javacoreSections() throws Exception {
        String out = console(true, "javacore section title", "javacore section ci", "javacore section end",
            "javacore section bogus");
        has(out, "0SECTION        TITLE subcomponent dump routine");
        has(out, "1TISIGINFO      signal " + JvmImage.SIGNAL + " received");
        has(out, "1TIDATETIME     Date:                 " + JvmImage.SIGNAL_TIME);
        has(out, "1CIJAVAVERSION  " + JvmImage.VERSION + "\n1CIRUNNINGAS    Running as a standalone JVM");
        has(out, "2DGJDUMPALLOC   Javadump buffer size (allocated): 1024");
        has(out, "2DGJDUMPUSED    Javadump buffer size (used)     : 512");
        has(out, "Usage Error: Javacore section \"bogus\" not recognised");
    }

    /**
     * The first trace summary runs before any trace file exists and must fail. TraceFormat.dat
     * maps tracepoints 0x100 and 0x101 to format text, and BUF2 (1 entry, sequence 1, thread 1a2)
     * plus BUF1 (2 entries, thread 1a1) give 3 entries. Each entry shows its time in hex (0x080 as
     * 80) and its data in place of %d.
     */
    @Test
    public void traceFormatDisplaySummary() throws Exception {
        Files.write(new File(tmp.getRoot(), "TraceFormat.dat").toPath(),
            "0x100 dg Trace started with %d\n0x101 st Heap grown by %d\n".getBytes());
        String out = console(true, "trace summary", "trace datadir " + tmp.getRoot(), "trace format",
            "trace display", "trace summary");
        has(out, "The trace file must already exist before the TRACE SUMMARY command is run");
        has(out, "traceGlobal ptr = 0x" + Long.toHexString(JvmImage.BUF1));
        has(out, "There are 2 buffers");
        has(out, "3 trace entries formatted into extracted.trc.fmt");
        has(out, "[1] 1a2 80 0x100 Trace started with 3");   // sequence 1 first
        has(out, "[3] 1a1 200 0x101 Heap grown by 9");
        has(out, "ACTIVE THREADS :\n1a2 1 entries\n1a1 2 entries");
    }

    /**
     * The expected display file t.ALL.fmt is %T in the outfilename replaced by ALL when all
     * threads are formatted.
     */
    @Test
    public void traceDisplayOfAThreadNamedOutfile() throws Exception {
        Files.write(new File(tmp.getRoot(), "TraceFormat.dat").toPath(), "0x100 dg Trace started with %d\n".getBytes());
        String out = console(true, "trace datadir " + tmp.getRoot(), "trace outfilename t.%T.fmt", "trace format",
            "trace display");
        has(out, "display file \"t.ALL.fmt\", from line 1 to line 25\n[1] 1a2 80 0x100 Trace started with 3");
    }

    /**
     * Without the JVM image, each command is expected to report what is absent rather than print
     * output.
     */
    @Test
    public void jvmCommandsOnADumpWithoutRas() throws Exception {
        String out = console(false, "dis hints", "format 10080 as execenv", "trace format");
        has(out, "No ExecEnv eyeCatchers found in dump");
        has(out, "Failure to establish jvmP from ExecEnv");
        has(out, "Unsupported structure \"execenv\"");
        has(out, "Cannot format trace - There are no trace buffers in this dump.");
    }

    /**
     * The first context is ee, pc, lr, sp, bp with bp set to STACK, so the walk shows the pc, then
     * return addresses 0x8048500 and 0x8048600, and stops at the zero saved frame pointer. The
     * one-value context is expected to print the usage.
     */
    @Test
    public void stacksFramesAndInstructions() throws Exception {
        String out = console(true, "dis js", "dis ns *", "dis jitm",
            "frame native context=10080,8048123,0,bffff000," + Long.toHexString(JvmImage.STACK), "frame native context=1",
            "dis ins 40000,40008");
        has(out, "\tat " + JvmImage.METHOD);
        has(out, "Native stack for thread 1a2 - non-Java Thread");
        has(out, "\tat 0x8048456 in main");
        has(out, "No jitted methods.");
        has(out, "Native stack for given context");
        has(out, "\tat 0x8048123 in pseudo frame\n\tat 0x8048500 in pseudo frame\n\tat 0x8048600 in pseudo frame");
        has(out, "Usage: frame native context=ee,pc,lr,sp,bp");
        has(out, "0x40000: 4d 41 49 4e 4c 4f 43 4b");
    }

    /**
     * The class handles at 0x40938 and 0x408f8 are MAIN_CLASS and OBJECT_CLASS minus 8. Version
     * 46.0 comes from major 46, minor 0, and 45.3 from Object's packed 45 | 3 << 16.
     */
    @Test
    public void classesAndMethods() throws Exception {
        String out = console(true, "dis cls", "dis cl(test/Main) me fld");
        has(out, "Number of classes found via loadedClasses       = 2");
        has(out, "Class:test/Main (*** Shared Class ***, mirror@0x40940)\n  @0x40938  version:46.0\n  super:java/lang/Object  @0x40900\n"
            + "  methods:@0x40d00   method count:2");
        has(out, "Class:java/lang/Object\n  @0x408f8  version:45.3");
        has(out, "    name = test/Main");
        has(out, "Method Block #1 : main\n    Signature: ([Ljava/lang/String;)V");
        has(out, "Method Block #2 : <init>\n    Signature: ()V");
        has(out, " Field #1 @0x40d60 : count");
    }

    /**
     * The second dump is written into its own folder from a false jvm flag and then opened with
     * set dump. The heap spans 0x42004 to 0x42044, holding a 0x18-byte test/Main and a 0x10-byte
     * Object, 40 bytes in all. The count field at offset 8 holds 42.
     */
    @Test
    public void objectSummary() throws Exception {
        File other = SdffWriter.write(tmp.newFolder("nojvm"), false);
        String out = console(true, "dis ls", "dis os", "dis obj", "dis obj test/Main", "set dump=" + other, "dis os");
        has(out, "Unable to run this command until heaps traversed (dis os)");
        has(out, "\"dis obj\" without parameters is invalid ... did you mean \"dis os\"?");
        has(out, "Mid traversal finished - 2 objects");
        has(out, "Mid\n\tstart address: 0x42004\n\tend   address: 0x42044");
        has(out, "java/lang/Object : 1   16 bytes\ntest/Main : 1   24 bytes");
        has(out, "Total number of objects = 2 Total byte count = 40");
        has(out, " @ 0x42008 (test/Main)   (heap: Mid)");
        has(out, "(8) count\t integer: 42 (0x2a)");
        String after = out.substring(out.indexOf("set dump="));   // a new dump is walked anew
        assertFalse(after, after.contains("Total number of objects = 2"));
    }

    /**
     * dis os runs first so the heap is traversed before the lock commands. The monitor table is at
     * LK + 0x10 (0x40f10), and thread 0x1a1 named main owns the test/Main monitor while waiting on
     * the Object one. deadlock runs both before and after dis obj.
     */
    @Test
    public void locksAndDeadlock() throws Exception {
        String out = console(true, "dis os", "dis ls", "dis lt", "dis lo", "dis loc test/Main", "deadlock", "dis obj test/Main", "deadlock");
        has(out, "Inflated Object-Monitors:\n     Information is from a table of inflated monitors:\n"
            + "         monitor_index_cb_t 0x40f10\n\n(0x40f30)\n    (0x42008) test/Main\n"
            + "        inflated lock owned by      0x1a1 \"main\", entry count 1\n\n(0x40f50)\n"
            + "    (0x42020) java/lang/Object\n        <unowned>\n            Waiting to be notified:\n                   0x1a1  \"main\"");
        has(out, "0x1a1 \"main\"\n    waiting on: (0x42020) java/lang/Object\n        Owns Objects:\n"
            + "                infl lock on (0x42008) test/Main , entry count 1");
        has(out, "Thread Identifiers:\n\n0x1a1");
        has(out, "No deadlocks detected");
        has(out, "Total number of \"Locked\" objects          = 2");
        has(out, "): dis lo\n\n\n    (0x42008) test/Main\n        inflated lock owned by      0x1a1 \"main\", entry count 1\n\n"
            + "    (0x42020) java/lang/Object\n        <unowned>\n            Waiting to be notified:");
        has(out, "): dis loc test/Main\n\n\n    (0x42008) test/Main\n        inflated lock owned by      0x1a1");
    }
}
