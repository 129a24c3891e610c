/*
 * Checks the two heap dump writers against the fixed core that TestCore writes. The tests cover
 * the classic text dump, the portable binary dump read back through its own reader, and a walk
 * over a heap split into two segments. Each test reloads the core first, because the console keeps
 * the dump, its classes and its heap segments in static state.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import static com.ibm.jvm.j9.dump.systemdump.TestCore.*;
import static org.junit.Assert.*;

import com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel.PortableHeapDump;
import com.ibm.jvm.j9.dump.command.heapdump.PortableHeapDumpModel.PortableHeapDumpHandler;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.TestCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeapDumpUtilTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void load() throws Exception {
        // Reloading before each test gives every test one segment of seven objects. This matters
        // because a test may replace the heap segments.
        TestCore.load(dir.getRoot());
    }

    /**
     * Formats an address as upper-case hex with a 0x prefix, which is the form both dumps are
     * compared in. Zero gives 0x0, as the null references show.
     */
    public static String hex(long a) {
        return "0x" + Long.toHexString(a).toUpperCase();
    }

    @Test
    public void classicDumpListsClassesObjectsAndReferences() throws Exception {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        // The expected 13 is the six class records plus the seven objects O1..O7.
        assertEquals(13, HeapDumpUtil.doClassicHeapDump(out));
        out.flush();
        List<String> lines = Arrays.asList(text.toString().split("\n"));
        assertTrue(lines.get(0), lines.get(0).startsWith("// jdmpview heapdump generated at "));
        assertTrue(lines.contains(hex(BIG) + " [40] Big"));
        assertTrue(lines.contains(hex(O1) + " [32] Node"));
        // An indented line lists the references of the object above it: O1 holds O2 and a null.
        assertTrue(lines.contains("\t" + hex(O2) + " 0x0 "));
        assertTrue(lines.contains(hex(O3) + " [56] Big"));
        assertTrue(lines.contains("\t" + hex(O1) + " " + hex(O2) + " 0x0 0x0 " + hex(O4) + " "));
        assertTrue(lines.contains(hex(O5) + " [32] Node[]"));
        // An array's size is 16 header bytes plus its count times the element size. Node[] of 2
        // gives 16+2*8=32, int[] of 3 gives 16+3*4=28, and the byte array gives 16 plus its
        // length.
        assertTrue(lines.contains(hex(O6) + " [28] int[]"));
        assertTrue(lines.contains(hex(O7) + " [" + (16 + BYTES_LENGTH) + "] byte[]"));
        int n = lines.size();
        assertEquals("//Breakdown - Classes: 6, Objects: 4, ObjectArrays: 1, PrimitiveArrays: 2", lines.get(n - 2));
        // The fixture's objects and object array have 16 reference slots, three of them zero,
        // which matches the 13 and the 3 nulls expected here.
        assertEquals("//EOF: Total 'Objects',Refs(null) : 13,13(3)", lines.get(n - 1));
    }

    @Test
    public void portableDumpReadsBackTheSameObjectsAndReferences() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(13, HeapDumpUtil.doPortableHeapDump(bytes));
        // Class records come first, ordered by name code by code (B, N, [, j), then the objects by
        // address. The primitive records carry the type codes 6 and 4 that TestCore gives int[]
        // and byte[], followed by their lengths.
        assertEquals(Arrays.asList(
                "class " + hex(BIG) + " " + hex(OBJECT) + " Big",
                "class " + hex(NODE) + " " + hex(OBJECT) + " Node",
                "class " + hex(BYTES) + " " + hex(OBJECT) + " [B",
                "class " + hex(INTS) + " " + hex(OBJECT) + " [I",
                "class " + hex(NODE_ARRAY) + " " + hex(OBJECT) + " [LNode;",
                "class " + hex(OBJECT) + " 0x0 java/lang/Object",
                "object " + hex(O1) + " " + hex(NODE) + " " + Arrays.toString(new long[] { O2, 0 }),
                "object " + hex(O2) + " " + hex(NODE) + " " + Arrays.toString(new long[] { O1, O3 }),
                "object " + hex(O3) + " " + hex(BIG) + " " + Arrays.toString(new long[] { O1, O2, 0, 0, O4 }),
                "object " + hex(O4) + " " + hex(BIG) + " " + Arrays.toString(new long[] { O1, O2, O3, O5, O6 }),
                "array " + hex(O5) + " " + hex(NODE_ARRAY) + " " + Arrays.toString(new long[] { O1, O2 }),
                "primitive " + hex(O6) + " 6 3",
                "primitive " + hex(O7) + " 4 " + BYTES_LENGTH,
                "end"), readBack(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void eachHeapSegmentIsWalkedToItsOwnObjectCount() throws Exception {
        // Splits the heap at O4, with O1..O3 in the first segment and O4..O7 in the second. The
        // total reaches 13 only if each segment is walked to its own count.
        J9Heap.setTheHeaps(new J9Heap[] { new J9Heap(HEAP, O4, 3), new J9Heap(O4, HEAP_END, 4) });
        assertEquals(13, HeapDumpUtil.doClassicHeapDump(new PrintWriter(new StringWriter())));
    }

    /** The records of a portable heap dump, one line each. */
    public static List<String> readBack(InputStream in) throws IOException {
        // Each callback appends one line, so both the record order and any exception the reader
        // reports appear in the compared list.
        final List<String> read = new ArrayList<String>();
        PortableHeapDump.readHeapDump(new DataInputStream(in),
                new PortableHeapDumpHandler() {
                    public void classRecord(long address, long superclass, String name) {
                        read.add("class " + hex(address) + " " + hex(superclass) + " " + name);
                    }
                    public void objectRecord(long address, long clazz, long[] refs) {
                        read.add("object " + hex(address) + " " + hex(clazz) + " " + Arrays.toString(refs));
                    }
                    public void objectArrayRecord(long address, long clazz, long[] refs) {
                        read.add("array " + hex(address) + " " + hex(clazz) + " " + Arrays.toString(refs));
                    }
                    public void primitiveArrayRecord(long address, int type, int length) {
                        read.add("primitive " + hex(address) + " " + type + " " + length);
                    }
                    public void exceptionDetected(Exception e) {
                        read.add("exception " + e);
                    }
                    public void endOfDump() {
                        read.add("end");
                    }
                });
        return read;
    }
}
