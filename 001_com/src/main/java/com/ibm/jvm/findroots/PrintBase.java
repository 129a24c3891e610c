/*
 * Loads a heapdump file named by the last command-line argument and turns it into a NewGraph of
 * object references. For each kept object it records an id, a name index and a small type code, so
 * that printing code can later turn ids back into readable names. start drives a fixed order:
 * option parsing, the parseStart hook, dump.parse calling back stringDump and the four dump
 * methods, sorting of the recorded ids, graph.complete, and finally the parseEnd hook that
 * subclasses override to print something. The PrintClient methods read the shared strings, ids,
 * indexes and types arrays, so their answers only hold once parsing has finished.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.SortListener;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Vector;

/** A base class for things which print a thing and then quit (like printing a tree). */

public class PrintBase extends Base implements HeapdumpListener, PrintClient {

    /** Our class name */

    String className;
    String className() { return className; }

    Heapdump dump = new Heapdump();
    /**
     * Strings in the order stringDump delivers them; the object, class and array callbacks refer
     * to them by position.
     */
    Vector strings = new Vector();

    NewGraph graph = new NewGraph();

    /**
     * Parallel arrays: position i in ids, indexes and types describes the same recorded object, so
     * every change to one must be made to all three.
     */
    IntegerArray ids = new IntegerArray();
    IntegerArray indexes = new IntegerArray();
    IntegerArray types = new IntegerArray();

    /**
     * Filled by -excludeobject and -excludeclass; a matching object is dropped before it reaches
     * either the graph or the parallel arrays.
     */
    IntegerArray excludeObjects = new IntegerArray();
    Vector excludeClasses = new Vector();

    int totalSize = 0;
    int totalCount = 0;

    /** Main algorithm for loading heapdump and building graph */

    void start(String args[], String myClassName) {

        className = myClassName;

        if (args.length == 0) usage();
        parseOptions(args);

        // Open input stream

        BufferedInputStream f = null;
        // The dump file is always taken from the last argument, after any option/value pairs.
        String fileName = args[args.length - 1];
        try {
            f = new BufferedInputStream(new FileInputStream(fileName));
        }
        catch (Exception e) {
            System.err.println("Could not open: " + fileName);
            usage();
        }

        System.out.println("For more information on FindRoots visit http://docs.example/findroots.html");
        System.out.println("");
        System.out.println("Properties:");
        System.out.println("findroots.maxroots = " + graph.maxroots);
        System.out.println("findroots.depth = " + graph.maxdepth);
        System.out.println("findroots.prune = " + graph.prune);
        System.out.println("findroots.sizematters = " + graph.sizeMatters);
        System.out.println("findroots.exact = " + graph.exact);
        System.out.println("");

        parseStart();

        // Load heapdump

        dump.parse(f, this);
        // Sort ids, keeping indexes and types in step
        ids.sort(new SortListener() { public void swap(int a, int b) {
            // Without mirroring each swap, a position found by searching ids would read another
            // object's name index and type.
            indexes.swap(a, b);
            types.swap(a, b);
        }});
        // Runs only after dump.parse has added every vertex through the callbacks below.
        graph.complete();

        parseEnd();
    }

    public boolean parseOption(String name, String value) {
        if ("-excludeobject".equals(name)) {
            try {
                // Parsed as unsigned hex so that addresses with the top bit set still fit an int:
                // ffff0000 becomes -65536.
                int objectID = Integer.parseUnsignedInt(value, 16);
                excludeObjects.add(objectID);
            }
            catch (Exception e) {
                System.err.println(value + " is not a valid number");
                usage();
            }
            return true;
        }
        if ("-excludeclass".equals(name)) {
            // Compared later with equals against the name from the string table, so it must match
            // that spelling exactly.
            excludeClasses.add(value);
            return true;
        }
        return false;
    }

    /** Called when command line parsing has been done, but before loading dump */

    void parseStart() {}

    /** Called after heapdump has been loaded */

    void parseEnd() {}

    String getString(int i) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException when i is not below the number of
        // strings delivered so far, so a dump must send a string before any object that names it.
        return (String)strings.elementAt(i);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Listener code for heapdump callbacks. What we need to do is
    //
    // 1. Add a vertex to the graph
    //
    // 2. Store the id, index, size, and type of the objects we see
    //    so we can get the names later
    //
    ///////////////////////////////////////////////////////////////////////////

    /** Record the id, name index and type of an object and add up its size */

    void addObject(int id, int index, int size, int type) {
        // Appends at the same position in all three arrays; size is only summed, never stored per
        // object.
        ids.add(id);
        indexes.add(index);
        types.add(type);
        totalSize += size;
        totalCount++;
    }

    boolean excludeObject(int objectID) {
        // Linear scan; each exclusion is checked against every dumped object.
        for (int i = 0; i < excludeObjects.size(); i++) {
            if (excludeObjects.get(i) == objectID) {
                System.out.println("exclude object match found for " + hex(objectID));
                return true;
            }
        }
        return false;
    }

    boolean excludeClass(int objectID, String className) {
        for (int i = 0; i < excludeClasses.size(); i++) {
            if (((String)excludeClasses.elementAt(i)).equals(className)) {
                System.out.println("exclude class match found for " + hex(objectID));
                return true;
            }
        }
        return false;
    }

   	public void stringDump(String s) {
        strings.add(s);
    }

	public void objectDump(int objectID, int hashCode, int identityHashCode, int size, int[] refs) {
        if (excludeObject(objectID))
            return;
        // Only plain objects are filtered by class; hashCode is used as the position of the
        // object's class name in strings.
        if (excludeClass(objectID, getString(hashCode)))
            return;
        graph.addVertex(objectID, refs, size);
        // Type codes are 1 object, 2 class, 3 primitive array, 4 reference array, matching the
        // switch in getName.
        addObject(objectID, hashCode, size, 1);
    }

    public void classDump(int objectID, int classNumber, int unknown, int size, int[] refs) {
        if (excludeObject(objectID))
            return;
        graph.addVertex(objectID, refs, size);
        addObject(objectID, classNumber, size, 2);
    }

	public void primitiveArrayDump(int objectID, int elements, int identityHashCode, int size) {
        if (excludeObject(objectID))
            return;
        // A primitive array has no references, so its vertex gets none; elements is stored as the
        // name index, which getName uses to pick from arrayName.
        graph.addVertex(objectID, size);
        addObject(objectID, elements, size, 3);
    }

	public void objectArrayDump(int objectID, int clazz, int identityHashCode, int size, int[] refs) {
        if (excludeObject(objectID))
            return;
        graph.addVertex(objectID, refs, size);
        addObject(objectID, clazz, size, 4);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // PrintClient implementation
    //
    ///////////////////////////////////////////////////////////////////////////

    public int classId(int vertexIndex) {
        // Packs the name index above a 3-bit type: index 5 with type 2 gives 42, and
        // getClassName(42) decodes it back to getName(5, 2). The round trip holds while the index
        // is below 2^28.
        return ((indexes.get(vertexIndex)) << 3) | types.get(vertexIndex);
    }

    public String getClassName(int id) {
        return getName(id >> 3, id & 7);
    }

    public String getName(int id) {
        // Returns a placeholder instead of failing when the id was excluded or never dumped.
        int index = ids.indexOf(id);
        if (index == -1)
            return "(unknown id " + hex(id) + ")";
        return getName(indexes.get(index), types.get(index));
    }

    public String getName(int index, int type) {
        switch (type) {
            case 1 : { // object
                return getString(index);
            }
            case 2 : { // class
                return "class " + getString(index);
            }
            case 3 : { // primitive array
                // The index must be within 0 to 15, the length of arrayName.
                return arrayName[index];
            }
            case 4 : { // reference array
                return "array of " + getString(index);
            }
            default : {
                assert_(false);
                return null;
            }
        }
    }

    /**
     * Indexed by the value a primitive array dump stores as its name index.
     */
    String[] arrayName = { "unknown array type",
                           "primitive array",
                           "array of references",
                           "unknown array type",
                           "array of boolean",
                           "array of char",
                           "array of float",
                           "array of double",
                           "array of byte",
                           "array of short",
                           "array of int",
                           "array of long",
                           "unknown array type",
                           "unknown array type",
                           "unknown array type",
                           "unknown array type",
                         };

}
