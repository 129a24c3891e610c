package com.ibm.jvm.findroots;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The readers of Convert and FindRoots on the inputs HeapFiles writes. */
public class HeapParsersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** One line per call. */
    static class Recorder implements HeapdumpContentHandler {
        List<String> calls = new ArrayList<String>();
        public void instanceDump(int id, String name, int[] refs, int size) { add("instance", id, name, size, refs); }
        public void classDump(int id, String name, int[] refs, int size) { add("class", id, name, size, refs); }
        public void objectArrayDump(int id, String name, int[] refs, int size) { add("array", id, name, size, refs); }
        public void primitiveArrayDump(int id, int type, int size) { add("primitive", id, "type " + type, size, new int[0]); }
        public void addEdge(int from, int to) { calls.add(from + " -> " + to); }
        public void error(String msg) { throw new Error(msg); }
        public void log(String msg) {}
        void add(String kind, int id, String name, int size, int[] refs) {
            StringBuilder s = new StringBuilder(kind + " " + Integer.toHexString(id) + " " + name + " " + size);
            for (int ref : refs) s.append(' ').append(Integer.toHexString(ref));
            calls.add(s.toString());
        }
    }

    @Test
    public void readsJavaTraceObjects() throws Exception {
        File f = HeapFiles.javatrace(tmp.getRoot());
        Recorder r = new Recorder();
        new JavatraceParser(r, new InputStreamReader(new FileInputStream(f), "8859_1"));
        assertEquals(Arrays.asList(
            "class 1000 java/lang/Object 16",
            "class 1010 Node 16 1000",
            "instance 2000 Node 24 2010 2020",
            "instance 2010 Node 24 2030",
            "instance 2020 Node 24 2030 2080",
            "instance 2030 Node 24 2040",
            "instance 2040 Node 24 2030 2060",
            "instance 2050 java/lang/ref/Finalizer 24 2000",
            "array 2060 java/lang/Object 16 2070",
            "primitive 2070 type 1 12",
            "instance 2080 Node 24"), r.calls);
    }

    @Test
    public void readsHprofWithLongIds() throws Exception {
        File f = HeapFiles.hprof(tmp.getRoot(), 8);
        Recorder r = new Recorder();
        new HprofParseFile(r, f.getPath());
        // F's referent is a field of its super class; ids keep their low 32 bits
        assertEquals(Arrays.asList(
            "class 1000 java/lang/Object 0",
            "class 1010 Node 4 1000",
            "class 1030 java/lang/ref/Reference 0 1000",
            "class 1020 java/lang/ref/Finalizer 0 1030",
            "instance 2000 Node 20 2010 2020",
            "instance 2010 Node 20 2030",
            "instance 2020 Node 20 2030 2080",
            "instance 2030 Node 20 2040",
            "instance 2040 Node 20 2030 2060",
            "instance 2080 Node 20",
            "instance 2050 java/lang/ref/Finalizer 16 2000",
            "array 2060 java/lang/Object 16 2070",
            "primitive 2070 type 10 3"), r.calls);
    }

    @Test
    public void readsDigraphEdges() throws Exception {
        File f = HeapFiles.digraph(tmp.getRoot());
        Recorder r = new Recorder();
        new DigraphParser(r, f.getPath());
        assertEquals(Arrays.asList("1 -> 2", "2 -> 3", "3 -> 2", "1 -> 4", "4 -> 5", "6 -> 5"), r.calls);
    }
}
