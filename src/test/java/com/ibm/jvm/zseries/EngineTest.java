package com.ibm.jvm.zseries;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import com.ibm.jvm.util.RandomAccessStream;
import com.ibm.jvm.util.html.Document;

public class EngineTest {
    /** Big-endian bytes at address 0x1000 onward. */
    static RandomAccessStream stream(int[] bytes) {
        ByteBuffer b = ByteBuffer.allocate(bytes.length + 8);
        for (int x : bytes) b.put((byte) x);
        return new RandomAccessStream() {
            long pos;
            public void seek(long p) { pos = p; }
            public int readInt(long p) { pos = p + 4; return b.getInt((int) p - 0x1000); }
            public int readInt() { return readInt(pos); }
            public byte readByte(long p) { pos = p + 1; return b.get((int) p - 0x1000); }
            public byte readByte() { return readByte(pos); }
            public int readUnsignedByte(long p) { return readByte(p) & 0xFF; }
            public int readUnsignedByte() { return readUnsignedByte(pos); }
        };
    }

    @Test
    public void disassemblesEachFormatFollowsTheBranchAndStopsOnAnUnknownOpcode() throws Exception {
        Engine e = new Engine(stream(new int[] {
            0x18, 0x12,                         // RR
            0x58, 0x10, 0xF0, 0x08,             // RX
            0x47, 0xF0, 0xF0, 0x10,             // branch to r15+0x10 over the bytes below
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
            0x90, 0xEC, 0xD0, 0x0C,             // RS
            0x95, 0x40, 0x10, 0x00,             // SI
            0xA7, 0x18, 0xFF, 0xFF,             // RI
            0xC0, 0x10, 0x00, 0x00, 0x00, 0x04, // RIL
            0xD2, 0x07, 0xD0, 0x08, 0x10, 0x00, // SS
            0xB3, 0x84, 0x00, 0x20,             // RRE
            0x00, 0x00,                         // Unknown
            0xFF, 0x00 }));
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            e.disassemble(new Document(true), 0x1000, 11);
            fail("opcode 0xFF must be refused");
        } catch (Exception x) {
            assertEquals("Unknown instruction 0xff000000 at 0x0000102e", x.getMessage());
        } finally {
            System.setOut(old);
        }
        assertArrayEquals(new String[] {
            "0x00001000: (0x00000000): LR     $r1,$r2",
            "0x00001002: (0x00000002): L      $r1,x'8'($r15)",
            "0x00001006: (0x00000006): B      x'10'($r15)",
            "0x00001010: (0x00000010): STM    $r14,$r12,x'c'($r13)",
            "0x00001014: (0x00000014): CLI    x'0'($r1),x'40'",
            "0x00001018: (0x00000018): LHI    $r1,-1",
            "0x0000101c: (0x0000001c): LARL   $r1,x'1024'",
            "0x00001022: (0x00000022): MVC    x'8'(8,$r13),x'0'($r1)",
            "0x00001028: (0x00000028): SFPC   $r2",
            "0x0000102c: (0x0000002c): DC     x'0'" },
            buf.toString().split("\\R"));
    }
}
