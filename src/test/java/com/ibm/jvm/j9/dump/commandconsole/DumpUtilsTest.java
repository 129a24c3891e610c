package com.ibm.jvm.j9.dump.commandconsole;

import static com.ibm.jvm.j9.dump.systemdump.TestCore.*;
import static org.junit.Assert.*;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Process;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;
import com.ibm.jvm.j9.dump.systemdump.TestCore;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpUtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void memoryHelpersReadTheDump() throws Exception {
        Dump dump = TestCore.load(dir.getRoot());
        long name = dump.readPtr(NODE);
        Vector lines = DumpUtils.formatMemory(dump.getMemoryBytes(name, 20), name, 16, true);
        assertEquals(BASE + 0x211, name);
        assertEquals(Arrays.asList("\n0000000120000211: 4E6F6465 00426967 005B4C4E 6F64653B | Node.Big.[LNode; |",
                "0000000120000221: 005B4900" + " ".repeat(26) + "| .[I."), lines);

        assertEquals(Arrays.asList(Long.valueOf(name), Long.valueOf(name + 11)),
                DumpUtils.findInMemory(dump, "Node".getBytes(), BASE, HEAP, 1, 10, true));
        assertEquals(Arrays.asList(Long.valueOf(FIND)),
                DumpUtils.findInMemory(dump, "FIND".getBytes(), BASE, HEAP_END, 4, 10, true));
        assertTrue(DumpUtils.findInMemory(dump, "FIND".getBytes(), BASE, FIND - 4, 4, 10, true).isEmpty());

        assertEquals(Long.toHexString(NODE), DumpUtils.chainViaPtr("*0x" + Long.toHexString(O2), false));
        assertNull(DumpUtils.chainViaPtr("*0x10", false));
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
