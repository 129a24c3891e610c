/*
 * Collapses the object graph into a graph of classes and prints its dominator tree. Each recorded
 * object becomes its packed classId vertex, and each reference becomes an edge between the two
 * classes. getName is overridden because the new graph's ids are class ids.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;

/** A class that prints a tree based on class name */

public class PrintClassTree extends PrintBase {

    int depth;

    public static void main(String args[]) {
        PrintClassTree prog = new PrintClassTree();
        prog.start(args, "PrintClassTree" );
    }

    void parseEnd() {
        NewGraph newGraph = new NewGraph();

        // Id 0 never collides with a class id, because classId always carries a type of 1 to 4 in
        // its low bits.
        newGraph.idToIndex(0); // Make root

        for (int i = 0; i < ids.size(); i++) {
            // Resolve object (or class) ID to class ID
            int fromObjectID = ids.get(i);
            int from = classId(i);
            newGraph.addToVertex(from, 1);
            IntEnumeration e = graph.getChildren(fromObjectID);
            while (e.hasMoreElements()) {
                int toObjectID = e.nextInt();
                int toIndex = ids.indexOf(toObjectID);
                // References to excluded or undumped objects have no entry in ids and are skipped.
                if (toIndex == -1) {
                    System.out.println("Warning! could not resolve reference 0x" + hex(toObjectID));
                    continue;
                }
                int to = classId(toIndex);
                newGraph.addEdge(from, to);
            }
        }
        newGraph.printDomTree(this);

    }

    public String getName(int i) {
        return getClassName(i);
    }

}
