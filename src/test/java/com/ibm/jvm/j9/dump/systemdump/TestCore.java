/*
 * Builds the shared fixture for the dump tests. One buffer laid out from BASE holds the classes
 * with their names, the heap objects and an anchor, and this buffer becomes the loaded segment of
 * a core file. The buffer, the name cursor and the console's known-class map are static, so load
 * resets them first. The order of the putClass calls fixes each name's address, and other tests
 * compare against those addresses.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a 64-bit little-endian ELF core whose one PT_LOAD segment holds classes and a heap in
 * the layout that J9Object states, and loads it as the console's dump.
 */
public class TestCore {
    public static final long BASE = 0x120000000L;
    public static final long OBJECT = BASE, NODE = BASE + 0x40, BIG = BASE + 0x80,
            NODE_ARRAY = BASE + 0xC0, INTS = BASE + 0x100, BYTES = BASE + 0x140;
    public static final long ANCHOR = BASE + 0x300, HEAP = BASE + 0x400;
    /**
     * Objects sit back to back, each at the previous address plus its size. O3 at 0x40 plus Big's
     * 56 gives O4 at 0x78, and O6's 28 bytes are padded to 32, which puts O7 at 0xF0.
     */
    public static final long O1 = HEAP, O2 = HEAP + 0x20, O3 = HEAP + 0x40, O4 = HEAP + 0x78,
            O5 = HEAP + 0xB0, O6 = HEAP + 0xD0, O7 = HEAP + 0xF0;
    public static final int BYTES_LENGTH = 40000;
    public static final long HEAP_END = O7 + 16 + BYTES_LENGTH;
    /** Where "FIND" is written, inside the byte array, past the first 16000 bytes. */
    public static final long FIND = O7 + 16 + 20000;

    private static ByteBuffer mem;
    private static int names = 0x200;

    /** An ELF core with a PT_NOTE and one PT_LOAD segment of bytes at vaddr. */
    public static File writeCore(File file, long vaddr, byte[] bytes) throws IOException {
        // The first program header, at 64, is a note of size zero. The second, at 120, is the load
        // segment whose data starts at file offset 0x100.
        ByteBuffer b = ByteBuffer.allocate(0x100 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x464C457F).put((byte) 2).put((byte) 1).put((byte) 1);
        b.putShort(16, (short) 4).putShort(18, (short) 62).putInt(20, 1).putLong(32, 64);
        b.putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2);
        b.putInt(64, 4);
        b.putInt(120, 1).putLong(128, 0x100).putLong(136, vaddr).putLong(152, bytes.length).putLong(160, bytes.length);
        b.position(0x100);
        b.put(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    private static void putClass(long at, String name, long superclass, int size, int refs, int arity, int type,
            long component) {
        // Offsets are relative to BASE, so at must lie inside the buffer. The numeric fields start
        // after CLASS_SIZE_WORDS words.
        int o = (int) (at - BASE);
        mem.putLong(o + J9Object.CLASS_NAME * 8, BASE + names);
        mem.putLong(o + J9Object.CLASS_SUPER * 8, superclass);
        o += J9Object.CLASS_SIZE_WORDS * 8;
        mem.putInt(o + J9Object.CLASS_INSTANCE_SIZE, size).putInt(o + J9Object.CLASS_REF_COUNT, refs)
                .putInt(o + J9Object.CLASS_ARITY, arity).putInt(o + J9Object.CLASS_PRIMITIVE_TYPE, type)
                .putLong(o + J9Object.CLASS_COMPONENT, component);
        byte[] b = name.getBytes();
        mem.position(names);
        mem.put(b).put((byte) 0);
        // The cursor moves past the name and its zero byte, so Object's 17 bytes put Node's name
        // at 0x211.
        names += b.length + 1;
        J9JVMConsole.getKnownClassesByName().put(name, new J9Class(at));
    }

    private static void putObject(long at, long clazz, int count, long... refs) {
        int o = (int) (at - BASE);
        // The class word comes first, then the count at word OBJECT_COUNT, then the references
        // from byte 16, with 0 for a null.
        mem.putLong(o, clazz).putInt(o + 8 * J9Object.OBJECT_COUNT, count);
        for (int i = 0; i < refs.length; i++) {
            mem.putLong(o + 16 + 8 * i, refs[i]);
        }
    }

    /**
     * Writes the core into dir and makes it the console's dump: classes java/lang/Object, Node (2
     * refs), Big (5 refs), [LNode;, [I, [B; heap objects O1..O7; the anchor that names them.
     */
    public static Dump load(File dir) throws IOException {
        mem = ByteBuffer.allocate((int) (HEAP_END - BASE)).order(ByteOrder.LITTLE_ENDIAN);
        // Resetting here makes a second load in the same JVM place the names at the same
        // addresses.
        names = 0x200;
        J9JVMConsole.getKnownClassesByName().clear();
        putClass(OBJECT, "java/lang/Object", 0, 16, 0, 0, 0, 0);
        putClass(NODE, "Node", OBJECT, 32, 2, 0, 0, 0);
        putClass(BIG, "Big", OBJECT, 56, 5, 0, 0, 0);
        putClass(NODE_ARRAY, "[LNode;", OBJECT, 8, 0, 1, 0, NODE);
        putClass(INTS, "[I", OBJECT, 4, 0, 1, 6, 0);
        putClass(BYTES, "[B", OBJECT, 1, 0, 1, 4, 0);
        putObject(O1, NODE, 0, O2, 0);
        putObject(O2, NODE, 0, O1, O3);
        putObject(O3, BIG, 0, O1, O2, 0, 0, O4);
        putObject(O4, BIG, 0, O1, O2, O3, O5, O6);
        putObject(O5, NODE_ARRAY, 2, O1, O2);
        putObject(O6, INTS, 3);
        putObject(O7, BYTES, BYTES_LENGTH);
        mem.position((int) (ANCHOR - BASE));
        // The anchor holds the eyecatcher, the words 1 and 6, the heap bounds and the object count
        // 7, followed by the six class addresses.
        mem.put(J9Object.ANCHOR_EYECATCHER.getBytes()).putLong(1).putLong(6).putLong(HEAP).putLong(HEAP_END).putLong(7);
        for (long clazz : new long[] { OBJECT, NODE, BIG, NODE_ARRAY, INTS, BYTES }) {
            mem.putLong(clazz);
        }
        mem.position((int) (FIND - BASE));
        mem.put("FIND".getBytes());
        File core = writeCore(new File(dir, "core.1"), BASE, mem.array());
        Dump dump = Dump.getDumptype(core.getPath());
        DumpConsole.setTheDump(dump);
        J9Heap.setTheHeaps(new J9Heap[] { new J9Heap(HEAP, HEAP_END, 7) });
        return dump;
    }
}
