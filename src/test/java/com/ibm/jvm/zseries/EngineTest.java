/*
 * Checks the z/Architecture disassembler Engine against a tiny in-memory image. The stream helper
 * maps addresses from 0x1000 onto a byte buffer. The test captures System.out and compares the
 * printed listing line by line, then expects an exception once opcode 0x01 is met after a real
 * instruction has printed.
 */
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
        // Eight spare zero bytes let a 4-byte read begin at any of the last given bytes without
        // running past the buffer.
        ByteBuffer b = ByteBuffer.allocate(bytes.length + 8);
        for (int x : bytes) b.put((byte) x);
        return new RandomAccessStream() {
            long pos;
            public void seek(long p) { pos = p; }
            // The address is rebased by 0x1000 and pos moves past the word, so the reads without
            // an argument continue sequentially.
            public int readInt(long p) { pos = p + 4; return b.getInt((int) p - 0x1000); }
            public int readInt() { return readInt(pos); }
            public byte readByte(long p) { pos = p + 1; return b.get((int) p - 0x1000); }
            public byte readByte() { return readByte(pos); }
            public int readUnsignedByte(long p) { return readByte(p) & 0xFF; }
            public int readUnsignedByte() { return readUnsignedByte(pos); }
        };
    }

    /** The disassembly itself runs through the SVC dump reader's -dis (DumpTest.disassemble). */
    @Test
    public void unknownOpcodesPrintAsConstantsUntilCodeHasPrinted() throws Exception {
        // The halfwords are 010A, 010B, 1812 (LR r1,r2), 0000, and then 0100 at 0x1008.
        Engine e = new Engine(stream(new int[] {0x01, 0x0A, 0x01, 0x0B, 0x18, 0x12, 0x00, 0x00, 0x01, 0x00}));
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            e.disassemble(new Document(true), 0x1000, 5);
            fail("opcode 0x01 after code must be refused");
        } catch (Exception x) {
            // The word at 0x1008 is the bytes 01 00 followed by two zero padding bytes, which
            // gives 0x01000000.
            assertEquals("Unknown instruction 0x01000000 at 0x00001008", x.getMessage());
        } finally {
            System.setOut(old);
        }
        // Before LR prints, 010A and 010B are shown as DC constants, and 0000 after LR still
        // prints as DC; the bracketed column is the offset from 0x1000, and no line follows the
        // refusal at 0x1008.
        assertArrayEquals(new String[] {
            "0x00001000: (0x00000000): DC     x'10a'",
            "0x00001002: (0x00000002): DC     x'10b'",
            "0x00001004: (0x00000004): LR     $r1,$r2",
            "0x00001006: (0x00000006): DC     x'0'" },
            buf.toString().split("\\R"));
    }
}
