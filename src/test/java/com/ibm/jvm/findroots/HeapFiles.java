package com.ibm.jvm.findroots;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the heap-dump analysers' inputs. Every heap holds one graph: class Node (refers to class
 * java/lang/Object) and the objects
 *   A 0x2000 Node -> B, C      B 0x2010 Node -> D        C 0x2020 Node -> D, I
 *   D 0x2030 Node -> E         E 0x2040 Node -> D, G     (D and E form a cycle)
 *   I 0x2080 Node
 *   F 0x2050 java/lang/ref/Finalizer -> A
 *   G 0x2060 array -> H        H 0x2070 primitive array of 3 ints
 * so the roots are class Node and F.
 */
class HeapFiles {
    static final int A = 0x2000, B = 0x2010, C = 0x2020, D = 0x2030, E = 0x2040, F = 0x2050,
        G = 0x2060, H = 0x2070, I = 0x2080, OBJECT = 0x1000, NODE = 0x1010;

    /** The text heapdump that HeapdumpParser reads. */
    static File text(File dir) throws IOException {
        String s = "// heapdump written by the test\n"
            + "0x00001000 [16] class java/lang/Object\n\t\n"
            + "0x00001010 [16] class Node\n\t0x00001000\n"
            + "0x00002000 [24] Node\n\t0x00002010 0x00002020\n"
            + "0x00002010 [24] Node\n\t0x00002030\n"
            + "0x00002020 [24] Node\n\t0x00002030 0x00002080\n"
            + "0x00002030 [24] Node\n\t0x00002040\n"
            + "0x00002040 [24] Node\n\t0x00002030 0x00002060\n"
            + "0x00002050 [24] java/lang/ref/Finalizer\n\t0x00002000\n"
            + "0x00002060 [16] array of java/lang/Object\n\t0x00002070\n"
            + "0x00002070 [12] primitive array\n"
            + "0x00002080 [24] Node\n\t\n";
        return write(new File(dir, "heap.txt"), s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A Java trace (first bytes "***") with the same objects among other lines. */
    static File javatrace(File dir) throws IOException {
        String heap = new String(Files.readAllBytes(text(dir).toPath()), StandardCharsets.ISO_8859_1);
        String s = "*** Java trace written by the test\nsome other line\n"
            + heap.substring(heap.indexOf('\n') + 1) + "last line\n";
        return write(new File(dir, "heap.trc"), s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The digraph text NewGraph prints, with a comment. */
    static File digraph(File dir) throws IOException {
        String s = "/* written by the test */\ndigraph G {\n    1 -> 2;\n    2 -> 3;\n    3 -> 2;\n"
            + "    1 -> 4 -> 5;\n    6 -> 5;\n}\n";
        return write(new File(dir, "g.digraph"), s.getBytes(StandardCharsets.ISO_8859_1));
    }

    static File write(File f, byte[] b) throws IOException {
        Files.write(f.toPath(), b);
        return f;
    }

    // HPROF: the same graph, with class Finalizer (its field referent in its super class
    // java/lang/ref/Reference) and the array class [Ljava/lang/Object;
    static final int FINALIZER = 0x1020, REFERENCE = 0x1030, ARRAY = 0x1040;

    int idSize;
    /** Added to every id: with 8-byte ids the high word shows that only the low 32 bits count. */
    long high;
    DataOutputStream out;

    /** An HPROF 1.0.2 binary dump with ids of idSize bytes. */
    static File hprof(File dir, int idSize) throws IOException {
        HeapFiles w = new HeapFiles();
        w.idSize = idSize;
        w.high = idSize == 8 ? 0x7f0000000000L : 0;
        File f = new File(dir, "heap.hprof");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            w.write(out);
        }
        return f;
    }

    void write(DataOutputStream o) throws IOException {
        o.writeBytes("JAVA PROFILE 1.0.2");
        o.writeByte(0);
        o.writeInt(idSize);
        o.writeLong(0);
        String[] names = { "java/lang/Object", "Node", "java/lang/ref/Finalizer",
            "java/lang/ref/Reference", "[Ljava/lang/Object;", "next1", "next2", "value", "referent" };
        int[] classes = { OBJECT, NODE, FINALIZER, REFERENCE, ARRAY };
        for (int i = 0; i < names.length; i++) {
            begin();
            id(i + 1);
            out.write(names[i].getBytes(StandardCharsets.UTF_8));
            end(o, 0x01);
        }
        for (int i = 0; i < classes.length; i++) {
            begin();
            out.writeInt(i + 1);
            ref(classes[i]);
            out.writeInt(0);
            id(i + 1);
            end(o, 0x02);
        }
        begin();
        out.writeByte(0x05);              // root sticky class
        ref(OBJECT);
        out.writeByte(0x03);              // root Java frame
        ref(F);
        out.writeInt(1);
        out.writeInt(0);
        classDump(OBJECT, 0, new int[0]);
        // Node: a static int, then fields next1, next2 (objects) and value (int)
        classDump(NODE, OBJECT, new int[] { 6, 2, 7, 2, 8, 10 }, 10);
        classDump(REFERENCE, OBJECT, new int[] { 9, 2 });
        classDump(FINALIZER, REFERENCE, new int[] { 6, 2 });
        node(A, B, C);
        node(B, D, 0);
        node(C, D, I);
        node(D, E, 0);
        node(E, D, G);
        node(I, 0, 0);
        instance(F, FINALIZER, 0, A);     // Finalizer's next, then Reference's referent
        out.writeByte(0x22);
        ref(G);
        out.writeInt(0);
        out.writeInt(2);
        ref(ARRAY);
        ref(H);
        ref(0);
        out.writeByte(0x23);
        ref(H);
        out.writeInt(0);
        out.writeInt(3);
        out.writeByte(10);
        out.write(new byte[12]);
        end(o, 0x1C);
        begin();
        end(o, 0x2C);
    }

    ByteArrayOutputStream body;

    void begin() {
        body = new ByteArrayOutputStream();
        out = new DataOutputStream(body);
    }

    void end(DataOutputStream o, int tag) throws IOException {
        o.writeByte(tag);
        o.writeInt(0);
        o.writeInt(body.size());
        body.writeTo(o);
    }

    void id(long v) throws IOException {
        if (idSize == 4) {
            out.writeInt((int) v);
        } else {
            out.writeLong(v);
        }
    }

    void ref(int v) throws IOException {
        id(v == 0 ? 0 : high + v);
    }

    /** fields: name string id and type per field; statics: type of each static. */
    void classDump(int id, int superId, int[] fields, int... statics) throws IOException {
        out.writeByte(0x20);
        ref(id);
        out.writeInt(0);
        ref(superId);
        for (int i = 0; i < 5; i++) {
            ref(0);
        }
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(statics.length);
        for (int t : statics) {
            id(8);
            out.writeByte(t);
            out.write(new byte[4]);
        }
        out.writeShort(fields.length / 2);
        for (int i = 0; i < fields.length; i += 2) {
            id(fields[i]);
            out.writeByte(fields[i + 1]);
        }
    }

    void node(int id, int next1, int next2) throws IOException {
        out.writeByte(0x21);
        ref(id);
        out.writeInt(0);
        ref(NODE);
        out.writeInt(2 * idSize + 4);
        ref(next1);
        ref(next2);
        out.writeInt(42);
    }

    void instance(int id, int classId, int... refs) throws IOException {
        out.writeByte(0x21);
        ref(id);
        out.writeInt(0);
        ref(classId);
        out.writeInt(refs.length * idSize);
        for (int r : refs) {
            ref(r);
        }
    }
}
