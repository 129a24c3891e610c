/*
 * Checks that Dump reads the word size, byte order and memory ranges of a hand-built 32-bit ELF
 * core, and that its reads stay within segment bounds.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void elfCoreOfA32BitBigEndianMachine() throws Exception {
        // ELF32, big-endian, ET_CORE; two PT_LOAD segments of 8 bytes at 0x1000 and 0x3000
        ByteBuffer b = ByteBuffer.allocate(0x80);
        b.putInt(0x7F454C46).put((byte) 1).put((byte) 2).put((byte) 1);
        b.putShort(16, (short) 4).putInt(20, 1).putInt(28, 52).putShort(42, (short) 32).putShort(44, (short) 2);
        for (int i = 0; i < 2; i++) {
            // Each 32-byte program header sets p_type 1, p_offset, p_vaddr and p_filesz 8. Segment
            // 0 maps file bytes 0x70..0x77 to 0x1000, and segment 1 maps 0x78..0x7F to 0x3000.
            b.putInt(52 + 32 * i, 1).putInt(56 + 32 * i, 0x70 + 8 * i).putInt(60 + 32 * i, 0x1000 + 0x2000 * i)
                    .putInt(68 + 32 * i, 8);
        }
        b.putInt(0x70, 0x3004).putInt(0x78, 0xCAFEBABE);
        File core = dir.newFile("core");
        try (FileOutputStream out = new FileOutputStream(core)) {
            out.write(b.array());
        }
        Dump dump = Dump.getDumptype(core.getPath());
        assertTrue(dump.is32bit());
        assertFalse(dump.isLittleEndian());
        assertEquals(0, dump.findWhichMemoryRange(0x1007));
        // A range ends before its vaddr plus size, so 0x1007 is the last byte of segment 0.
        assertEquals(-1, dump.findWhichMemoryRange(0x1008));
        assertEquals(1, dump.findWhichMemoryRange(0x3000));
        // Address 0x1000 holds 0x3004, and 0x3004 minus 4 is 0x3000, the start of segment 1, which
        // holds 0xCAFEBABE. Pointers are 4 bytes wide in this core.
        assertEquals(0xCAFEBABEL, dump.readPtr(dump.readPtr(0x1000) - 4));
        // The read is clipped to the 4 bytes left in its segment.
        assertEquals(4, dump.getMemoryBytes(0x3004, 100).length);
        try {
            // Only 2 bytes remain at 0x1006, which is too few for a 4-byte pointer.
            dump.readPtr(0x1006);
            fail("a pointer past the end of its range");
        } catch (IOException expected) {
        }
    }
}
