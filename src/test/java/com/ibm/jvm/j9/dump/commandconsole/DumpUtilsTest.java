/*
 * Exercises the console's memory helpers, the interactive console driven through stdin, and the
 * thread order of a JVM, using the TestCore core. The console test clears the heap segments and
 * known classes that loading set, so the console must find them in the core on its own. It then
 * checks both the printed text and the two heap dump files written.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static com.ibm.jvm.j9.dump.systemdump.TestCore.*;
import static org.junit.Assert.*;

import com.ibm.jvm.j9.dump.command.heapdump.HeapDumpUtilTest;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Process;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;
import com.ibm.jvm.j9.dump.systemdump.TestCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpUtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void memoryHelpersReadTheDump() throws Exception {
        Dump dump = TestCore.load(dir.getRoot());
        // The first word of a class is its name pointer. Node's name follows the 17 bytes of
        // java/lang/Object and its terminator in the name area at 0x200, so it sits at BASE+0x211.
        long name = dump.readPtr(NODE);
        Vector lines = DumpUtils.formatMemory(dump.getMemoryBytes(name, 20), name, 16, true);
        assertEquals(BASE + 0x211, name);
        // At 16 bytes per row, 20 bytes give a full row and a 4-byte row padded to keep the text
        // column aligned. Non-printing bytes show as dots.
        assertEquals(Arrays.asList("\n0000000120000211: 4E6F6465 00426967 005B4C4E 6F64653B | Node.Big.[LNode; |",
                "0000000120000221: 005B4900" + " ".repeat(26) + "| .[I."), lines);

        // Up to HEAP only the name area is searched. Node appears there at its own name and 11
        // bytes further on, inside [LNode;.
        assertEquals(Arrays.asList(Long.valueOf(name), Long.valueOf(name + 11)),
                DumpUtils.findInMemory(dump, "Node".getBytes(), BASE, HEAP, 1, 10, true));
        assertEquals(Arrays.asList(Long.valueOf(FIND)),
                DumpUtils.findInMemory(dump, "FIND".getBytes(), BASE, HEAP_END, 4, 10, true));
        // Ending the range 4 bytes before FIND leaves that match out.
        assertTrue(DumpUtils.findInMemory(dump, "FIND".getBytes(), BASE, FIND - 4, 4, 10, true).isEmpty());

        // Dereferencing O2 yields its class word, NODE, returned as bare hex. Address 0x10 lies
        // outside the dump, so the call returns null.
        assertEquals(Long.toHexString(NODE), DumpUtils.chainViaPtr("*0x" + Long.toHexString(O2), false));
        assertNull(DumpUtils.chainViaPtr("*0x10", false));
    }

    @Test
    public void consoleFindsTheHeapInTheCoreAndRunsItsCommands() throws Exception {
        String core = TestCore.load(dir.getRoot()).getDumpName();
        J9Heap.setTheHeaps(new J9Heap[0]);
        J9JVMConsole.getKnownClassesByName().clear();
        File classic = new File(dir.getRoot(), "classic.hd");
        // The second set command uses an upper-case key, and the heapdump after it names no file,
        // so the output is expected at the core's name plus .phd.gz.
        String commands = "set heapdumpformat=classic\nheapdump " + classic + "\nset HEAPDUMPFORMAT=portable\nheapdump\n"
                + "dis mem *" + Long.toHexString(O2) + " 16\nfind FIND\nfrob\ndis mem 10\nquit\n";
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(commands.getBytes()));
        System.setOut(new PrintStream(printed, true));
        // stdin and stdout belong to the whole process, so they are restored even if main throws.
        try {
            J9JVMConsole.main(new String[] { core });
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String text = printed.toString();
        assertTrue(text, text.contains("Classic heap dump written to " + classic + ": 6 classes, 7 objects"));
        assertTrue(text, text.contains("Starting scan of heap segment 0  start=0x" + Long.toHexString(HEAP)));
        assertTrue(text, text.contains("Portable heap dump written to " + core + ".phd.gz: 6 classes, 7 objects"));
        // The pointer at O2 is NODE, so this row is Node's class: its name pointer BASE+0x211 and
        // its superclass BASE, in little-endian byte order.
        assertTrue(text, text.contains("0000000120000040: 11020020 01000000 00000020 01000000 | ... ....... .... |\n"));
        assertTrue(text, text.contains("#0: 0x" + DumpUtils.padToPtrSize(Long.toHexString(FIND)) + "\nUnknown command: frob\nNot a viewable address: 10\n"));
        List<String> lines = Files.readAllLines(classic.toPath());
        assertEquals("//EOF: Total 'Objects',Refs(null) : 13,13(3)", lines.get(lines.size() - 1));
        List<String> records = HeapDumpUtilTest.readBack(new GZIPInputStream(new FileInputStream(core + ".phd.gz")));
        // The expected records are six classes, seven objects and the end record.
        assertEquals(14, records.size());
        assertTrue(records.contains("object " + HeapDumpUtilTest.hex(O3) + " " + HeapDumpUtilTest.hex(BIG) + " "
                + Arrays.toString(new long[] { O1, O2, 0, 0, O4 })));
    }

    @Test
    public void jvmThreadsComeBeforeTheProcessThreads() {
        J9Process process = new J9Process();
        J9Thread native1 = new J9Thread(), java1 = new J9Thread();
        process.addThread(native1);
        J9Jvm jvm = new J9Jvm("jvm", process);
        jvm.addThread(java1);
        assertEquals(Arrays.asList(java1, native1), jvm.getThreads());
    }
}
