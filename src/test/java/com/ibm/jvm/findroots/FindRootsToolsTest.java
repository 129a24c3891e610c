/*
 * Runs each heap-dump converter and analyser in-process and checks what it writes. Convert turns a
 * text heapdump, a Java trace, a 4-byte-id HPROF file or an SVC dump into a .phd file beside its
 * input, and records() reads that file back as one line per record. The analysers PrintTree,
 * PrintComponents, PrintClassTree and FindRoots mostly run on that .phd file. out() captures what
 * they print and drops the log lines. NewGraph alone runs in a child JVM. The findroots properties
 * are set before each test and cleared after it.
 */
package com.ibm.jvm.findroots;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The heap-dump analysers D1-D6 on the heaps HeapFiles writes. */
public class FindRootsToolsTest {
    /**
     * A fresh folder for each test, deleted by JUnit afterwards; HeapFiles and the SVC DumpTest
     * write their inputs into it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * System properties are JVM-wide, so they are set again before every test rather than once for
     * the class.
     */
    @Before
    public void properties() {
        // print every vertex of the small heaps, and as many rounds as they have roots
        System.setProperty("findroots.prune", "0");
        System.setProperty("findroots.maxroots", "2");
    }

    /**
     * Clearing them keeps the settings from reaching other tests that run later in the same JVM.
     */
    @After
    public void clear() {
        System.clearProperty("findroots.prune");
        System.clearProperty("findroots.maxroots");
    }

    /**
     * Unlike Runnable, this lets a lambda call a main that throws checked exceptions.
     */
    interface Main { void run() throws Exception; }

    /** What main prints, less the time-stamped log lines. */
    static String out(Main main) throws Exception {
        // The old stream is restored in finally, so a main that throws still leaves System.out
        // working for later tests.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach buf before the stream is swapped back.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        StringBuilder s = new StringBuilder();
        // A line such as "12:03:45 loading" matches and is dropped, while "3 0x2050 ..." has no
        // colon after its digits and is kept. Each kept line gets its newline back, so
        // "a\n12:00:01 x\nb\n" becomes "a\nb\n".
        for (String line : buf.toString().split("\n")) {
            if (!line.matches("\\d+:\\d\\d:\\d\\d.*")) {
                s.append(line).append('\n');
            }
        }
        return s.toString();
    }

    /** The records of a .phd file, one line each, names resolved. */
    static List<String> records(File phd) {
        // Strings are collected in dump order, and a record's n is used as an index into them.
        // This relies on every string coming before the records that name it.
        final List<String> names = new ArrayList<String>();
        final List<String> r = new ArrayList<String>();
        new Heapdump().parse(phd.getPath(), new HeapdumpListener() {
            public void stringDump(String s) { names.add(s); }
            public void objectDump(int id, int n, int t, int len, int[] refs) { add("object", id, names.get(n), len, refs); }
            public void classDump(int id, int n, int t, int len, int[] refs) { add("class", id, names.get(n), len, refs); }
            public void objectArrayDump(int id, int n, int t, int len, int[] refs) { add("array", id, names.get(n), len, refs); }
            // Primitive arrays carry no name index or references, so the element type number fills
            // the name slot.
            public void primitiveArrayDump(int id, int type, int t, int len) { add("primitive", id, "type " + type, len, new int[0]); }
            void add(String kind, int id, String name, int len, int[] refs) {
                // For example, objectDump(0x2000, n, t, 24, {0x2010, 0x2020}) with names.get(n)
                // equal to "Node" gives "object 2000 Node 24 2010 2020".
                StringBuilder s = new StringBuilder(kind + " " + Integer.toHexString(id) + " " + name + " " + len);
                for (int ref : refs) s.append(' ').append(Integer.toHexString(ref));
                r.add(s.toString());
            }
        });
        return r;
    }

    /**
     * The records expected from the text heapdump and from the Java trace, which hold the same
     * objects. They are in the order the text file lists them, with the sizes taken from its
     * brackets.
     */
    static final List<String> TEXT_RECORDS = Arrays.asList(
        "class 1000 java/lang/Object 16",
        "class 1010 Node 16 1000",
        "object 2000 Node 24 2010 2020",
        "object 2010 Node 24 2030",
        "object 2020 Node 24 2030 2080",
        "object 2030 Node 24 2040",
        "object 2040 Node 24 2030 2060",
        "object 2050 java/lang/ref/Finalizer 24 2000",
        "array 2060 java/lang/Object 16 2070",
        "primitive 2070 type 1 12",
        "object 2080 Node 24");

    @Test
    public void convertsTextHeapdump() throws Exception {
        File f = HeapFiles.text(tmp.getRoot());
        Convert.main(new String[] { f.getPath() });
        assertEquals(TEXT_RECORDS, records(new File(f + ".phd")));
    }

    /**
     * The trace's "***" header and the lines around the objects must be skipped for the records to
     * equal the text heap's.
     */
    @Test
    public void convertsJavaTrace() throws Exception {
        File f = HeapFiles.javatrace(tmp.getRoot());
        Convert.main(new String[] { f.getPath() });
        assertEquals(TEXT_RECORDS, records(new File(f + ".phd")));
    }

    @Test
    public void convertsHprof() throws Exception {
        File f = HeapFiles.hprof(tmp.getRoot(), 4);
        Convert.main(new String[] { f.getPath() });
        assertEquals(Arrays.asList(
            "class 1000 java/lang/Object 0",
            "class 1010 Node 4 1000",
            "class 1030 java/lang/ref/Reference 0 1000",
            "class 1020 java/lang/ref/Finalizer 0 1030",
            "object 2000 Node 12 2010 2020",
            "object 2010 Node 12 2030",
            "object 2020 Node 12 2030 2080",
            "object 2030 Node 12 2040",
            "object 2040 Node 12 2030 2060",
            "object 2080 Node 12",
            "object 2050 java/lang/ref/Finalizer 8 2000",
            "array 2060 java/lang/Object 8 2070",
            "primitive 2070 type 10 3"), records(new File(f + ".phd")));
    }

    /**
     * Convert reports an unknown format by throwing an Error, not an Exception, and the message
     * names the file.
     */
    @Test
    public void convertRejectsUnknownFormat() throws Exception {
        File f = HeapFiles.write(new File(tmp.getRoot(), "x.bin"), "xyz".getBytes());
        try {
            Convert.main(new String[] { f.getPath() });
            fail();
        } catch (Error e) {
            assertEquals("Unknown data format: " + f, e.getMessage());
        }
    }

    /** The tree below F: reach, id and name, indented by depth; D again below C. */
    static final String TREE =
          "7 0x2050 java/lang/ref/Finalizer\n"
        + "   6 0x2000 Node\n"
        + "      4 0x2020 Node\n"
        + "         2 0x2030 Node\n"
        + "            2 0x2040 Node\n"
        + "               2 0x2030 Node (already visited)\n"
        + "               1 0x2060 array of java/lang/Object\n"
        + "                  0 0x2070 primitive array\n"
        + "         0 0x2080 Node\n"
        + "      3 0x2010 Node\n"
        + "         2 0x2030 Node (already visited)\n";

    /**
     * Converts the text heap and returns the .phd file that Convert writes next to it.
     */
    File phd() throws Exception {
        File f = HeapFiles.text(tmp.getRoot());
        Convert.main(new String[] { f.getPath() });
        return new File(f + ".phd");
    }

    @Test
    public void printsTree() throws Exception {
        final File phd = phd();
        // Starting at F, the printed tree must match TREE, with each vertex's reach count and
        // depth.
        String out = out(() -> PrintTree.main(new String[] { "-root", "2050", phd.getPath() }));
        assertTrue(out, out.contains(TREE));
    }

    @Test
    public void printsTreeOfHighIds() throws Exception {
        // Ids with the top bit set check that 32-bit ids print as unsigned hex, such as 0x80000000
        // and not a negative number. The last object has an empty reference line.
        File f = HeapFiles.write(new File(tmp.getRoot(), "high.txt"), ("// heapdump\n"
            + "0x80000000 [24] java/lang/ref/Finalizer\n\t0xf0002000\n"
            + "0xf0002000 [24] Node\n\t0xf0002010\n"
            + "0xf0002010 [24] Node\n\t0x00002020\n"
            + "0x00002020 [24] Node\n\t\n").getBytes());
        Convert.main(new String[] { f.getPath() });
        // The excluded f0002010 is printed as an unknown id and not expanded, so 0x2020 never
        // appears and F's reach is 2.
        String out = out(() -> PrintTree.main(new String[] { "-root", "80000000",
            "-excludeobject", "f0002010", f + ".phd" }));
        assertTrue(out, out.contains("\n2 0x80000000 java/lang/ref/Finalizer\n   1 0xf0002000 Node\n"
            + "      0 0xf0002010 (unknown id f0002010)\n"));
    }

    @Test
    public void printsComponents() throws Exception {
        final File phd = phd();
        // The component number is not fixed, so the regex captures it as group 1 and matches the
        // 0x addresses loosely.
        String out = out(() -> PrintComponents.main(new String[] { phd.getPath() }));
        // D and E form one component of 2; the others stand alone and are named by their object
        Matcher m = Pattern.compile("7 0x\\w+ 0x2050 java/lang/ref/Finalizer\n"
            + "   6 0x\\w+ 0x2000 Node\n"
            + "      4 0x\\w+ 0x2020 Node\n"
            + "         2 0x\\w+ #(\\d+) 2\n"
            + "            1 0x\\w+ 0x2060 array of java/lang/Object\n"
            + "               0 0x\\w+ 0x2070 primitive array\n"
            + "         0 0x\\w+ 0x2080 Node\n"
            + "      3 0x\\w+ 0x2010 Node\n"
            + "         2 0x\\w+ #\\1 2 \\(already visited\\)\n"
            + "\\*\\*\\* doing root 1 \\*\\*\\*\n\n"
            + "1 0x\\w+ 0x1010 class Node\n"
            + "   0 0x\\w+ 0x1000 class java/lang/Object\n").matcher(out);
        assertTrue(out, m.find());
        // The output must end with the listing of that same component, which holds D and E.
        assertTrue(out, out.endsWith("*** #" + m.group(1) + " ***\n\n0x2030 Node\n0x2040 Node\n"));
    }

    @Test
    public void printsClassTree() throws Exception {
        final File phd = phd();
        // The class ids shown follow the rule in the comment below, such as 0x11 for the Finalizer
        // class.
        String out = out(() -> PrintClassTree.main(new String[] { phd.getPath() }));
        // a class is named by its string index << 3 | kind (1 object, 2 class, 3 primitive array,
        // 4 array): the Finalizer instance holds all the Node instances, and so on down
        assertTrue(out, out.contains("*** doing root 0 ***\n\n"
            + "3 0x11 java/lang/ref/Finalizer\n"
            + "   2 0x9 Node\n"
            + "      1 0x4 array of java/lang/Object\n"
            + "         0 0xb primitive array\n"
            + "*** doing root 1 ***\n\n"
            + "1 0xa class Node\n"
            + "   0 0x2 class java/lang/Object\n"));
    }

    @Test
    public void findsRootsOfDigraph() throws Exception {
        final File f = HeapFiles.digraph(tmp.getRoot());
        String out = out(() -> FindRoots.main(new String[] { f.getPath() }));
        // 1 reaches the cycle 2-3 (not expanded: it reaches nothing else), 4 and 5; then 6 reaches
        // nothing more, as 5 went with 1's tree
        assertTrue(out, out.contains("*** doing root 0 ***\n\n"
            + "3 0x1 null\n   1 0x4 null\n      0 0x5 null\n   0 0x2 null\n"
            + "*** doing root 1 ***\n\n0 0x6 null\n"));
    }

    @Test
    public void findsRootsOfHprof() throws Exception {
        final File f = HeapFiles.hprof(tmp.getRoot(), 8);
        // With 8-byte ids the high word is added to every id, yet the expected ids are the low 32
        // bits. -xml must wrap the whole output in <graph> tags.
        String out = out(() -> FindRoots.main(new String[] { "-xml", f.getPath() }));
        assertTrue(out, out.startsWith("<graph>\n") && out.endsWith("</graph>\n"));
        assertTrue(out, out.contains(TREE.replace("primitive array", "array of type 10 and size 3")));
        assertTrue(out, out.contains("\n2 0x1020 java/lang/ref/Finalizer\n"
            + "   1 0x1030 java/lang/ref/Reference\n      0 0x1000 java/lang/Object\n"));
        // With -nofinal, F no longer appears and A becomes a root reaching 6 objects, while the
        // Finalizer class still heads its own tree.
        out = out(() -> FindRoots.main(new String[] { "-nofinal", f.getPath() }));
        assertFalse(out, out.contains("0x2050"));
        assertTrue(out, out.contains("\n6 0x2000 Node\n   4 0x2020 Node\n"));
        assertTrue(out, out.contains("\n2 0x1020 java/lang/ref/Finalizer\n"));
    }

    @Test
    public void newGraphPrintsItsDemoTree() throws Exception {
        // The child JVM uses this JVM's java binary and classpath. It gets the properties as -D
        // flags because it cannot see this process's settings, and maxroots is 1 there.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Dfindroots.prune=0", "-Dfindroots.maxroots=1",
            "-cp", System.getProperty("java.class.path"), NewGraph.class.getName())
            .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        // Its stderr is merged into the same stream.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // the demo's graph: c and e form a cycle reaching h and m; b and 7 more form another
        assertTrue(out, out.contains("\n4 0x0 a\n   2 0x2 c\n      2 0x4 e\n"
            + "         2 0x2 c (already visited)\n         1 0x7 h\n            0 0xc m\n"
            + "      1 0x7 h (already visited)\n   1 0x1 b\n"));
    }

    /** The SVC dump reader's test dump: classes Foo and java/lang/Object, Foo 20004 -> Object 20024. */
    File svcDump() throws Exception {
        // The SVC reader's test writer is reused, with its tmp field set to this test's folder so
        // its dump lands there.
        com.ibm.jvm.svcdump.DumpTest d = new com.ibm.jvm.svcdump.DumpTest();
        d.tmp = tmp;
        return d.writeDump();
    }

    @Test
    public void convertsSvcDump() throws Exception {
        File f = svcDump();
        Convert.main(new String[] { f.getPath() });
        List<String> r = records(new File(f + ".phd"));
        // containsAll lets the converted dump hold records beyond the four that are checked.
        assertTrue(r.toString(), r.containsAll(Arrays.asList("class 30000 Foo 256",
            "class 30200 java/lang/Object 256", "object 20004 Foo 28 20024", "object 20024 java/lang/Object 28")));
    }

    @Test
    public void findsRootsOfSvcDump() throws Exception {
        final File f = svcDump();
        String out = out(() -> FindRoots.main(new String[] { f.getPath() }));
        // Foo's instance must head a tree that reaches its Object instance, with reach 1.
        assertTrue(out, out.contains("\n1 0x20004 Foo\n   0 0x20024 java/lang/Object\n"));
    }
}
