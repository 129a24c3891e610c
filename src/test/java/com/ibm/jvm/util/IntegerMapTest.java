/*
 * Tests the util package's integer collections: IntegerMap's own self-test main, IntegerArray's
 * sort and reverse sort that carry a second array along, IntegerArray's indexOf, and that putting
 * a key twice into IntegerMap or ObjectMap replaces the value instead of adding an entry.
 */
package com.ibm.jvm.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IntegerMapTest {
    @Test
    public void selfTestRunsToFinished() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, so everything main prints reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            IntegerMap.main(new String[0]);
        } finally {
            // Restored in finally so that an exception from main does not leave later tests
            // printing into this buffer.
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("first test used "));
        assertTrue(out, out.contains("second test used "));
        // Trimming drops the trailing line separator, which would otherwise defeat endsWith.
        assertTrue(out, out.trim().endsWith("finished!"));
    }

    @Test
    public void sortsKeepPairedArraysInStep() {
        // ids with their indexes, as the graphs keep them: many equal values and a reverse run
        int[] ids = {50, 7, 7, 99, -3, 7, 12, 50, 0, 8};
        IntegerArray a = new IntegerArray();
        IntegerArray b = new IntegerArray();
        for (int i = 0; i < ids.length; i++) {
            a.add(ids[i]);
            b.add(i);
        }
        // Because b starts as each id's index, ids[b.get(i)] == a.get(i) afterwards proves each
        // pair moved together; for example, -3 sorts first and its partner b.get(0) must be 4.
        a.sort(b);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[b.get(i)], a.get(i));
            if (i > 0) assertTrue(a.get(i - 1) <= a.get(i));
        }
        a.reverseSort(b);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[b.get(i)], a.get(i));
            if (i > 0) assertTrue(a.get(i - 1) >= a.get(i));
        }
        // Second arguments of 1000, past the ten entries, and -5, below zero, must still let the
        // search find 99 and -3, and an absent value such as 42 must give -1.
        assertEquals(99, a.get(a.indexOf(99, 1000)));
        assertEquals(-3, a.get(a.indexOf(-3, -5)));
        assertEquals(-1, a.indexOf(42, 3));
    }

    @Test
    public void overwriteKeepsSize() {
        IntegerMap map = new IntegerMap();
        map.put(5, 1);
        map.put(5, 2);
        // A second put on key 5 replaces the value, so the size stays 1 and get returns the new
        // value 2.
        assertEquals(1, map.size());
        assertEquals(2, map.get(5));
        ObjectMap objects = new ObjectMap();
        objects.put(5, "a");
        objects.put(5, "b");
        assertEquals(1, objects.size());
    }
}
