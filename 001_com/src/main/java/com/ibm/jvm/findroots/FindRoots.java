/*
 * Builds a Graph of heap objects from a digraph file, a Dump source, an HPROF file or a javatrace,
 * and prints the result. main feeds every dash argument to Graph.parseOption and takes the last
 * argument as the input. It passes this object as the content handler, so each dump callback
 * records a display name in idToClass and adds a vertex or edge to the graph. getName supplies
 * those names when graph.print calls back through PrintClient. When the graph's xml flag is set,
 * the output is wrapped in a graph element.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Jvm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class FindRoots implements HeapdumpContentHandler, PrintClient {
    Graph graph = new Graph();
    /**
     * Maps an object id, as an Integer, to its display name. It is filled for every object,
     * including ones left out of the graph.
     */
    Hashtable idToClass = new Hashtable();

    static DateFormat df = DateFormat.getTimeInstance();

    public final void log(String s) {
        Calendar cal = Calendar.getInstance();
        String date = df.format(cal.getTime());
        System.out.println(date + ": " + s);
    }

    public static void usage() {
        System.err.print("Usage: java com.ibm.jvm.findroots.FindRoots");
        for (int i = 0; i < Graph.options().length; i++) {
            System.err.print(" " + Graph.options()[i]);
        }
        System.err.println(" <filename>");
        for (int i = 0; i < Graph.options().length; i++) {
            System.err.println("\t" + Graph.options()[i] + "\t" + Graph.optionDescriptions()[i]);
        }
        System.exit(1);
    }

    public static void main(String a[]) throws Exception {
        if (a.length < 1) {
            usage();
        }
        FindRoots fr = new FindRoots();

        // Any argument starting with '-' must be accepted by Graph.parseOption or usage exits.
        // Options are single tokens and take no separate values.
        for (int i = 0; i < a.length; i++) {
            if (a[i].charAt(0) == '-') {
                if (!fr.graph.parseOption(a[i])) {
                    usage();
                }
            }
        }
        if (fr.graph.xml) {
            System.out.println("<graph>");
        }
        String fileType = a[a.length - 1];
        if (fileType.endsWith(".digraph")) {
            new DigraphParser(fr, fileType);
            fr.graph.check();
        } else {
            // A Dump source uses only the first JVM and returns early, so fr.print() below is not
            // reached on this path.
            if (Dump.isSupportedSource(fileType)) {
                Dump d = new Dump(fileType, fr.graph);
                Jvm j = d.jvms()[0];
                fr.graph.activate();
                j.findRoots(fr.graph);
                if (fr.graph.xml) {
                    System.out.println("</graph>");
                }
                return;
            }
            FileInputStream stream = new FileInputStream(fileType);
            int l1 = stream.read();
            int l2 = stream.read();
            int l3 = stream.read();
            stream.close();

            // There is no text-heapdump branch here. Anything other than "JAV" must carry one of
            // the javatrace markers, or an Error is thrown.
            if (l1 == 'J' && l2 == 'A' && l3 == 'V') {
                new HprofParseFile(fr, fileType);
            } else {
                FileInputStream fin = new FileInputStream(fileType);
                BufferedInputStream in = new BufferedInputStream(fin);
                InputStreamReader reader = null;
                if (l1 == '*' && l2 == '*' && l3 == '*') {
                    // Java/ 8859_1
                    reader = new InputStreamReader(in, "8859_1");
                } else if (l1 == '\\' && l2 == '\\' && l3 == '\\') {
                    // Java/z/OS/cp1047
                    reader = new InputStreamReader(in, "Cp1047");
                } else if (l1 == 'n' && l2 == 'c' && l3 == ' ') {
                    // Java segued z/OS system cmds and system messages
                    reader = new InputStreamReader(in, "8859_1");
                } else {
                    serror("Unknown data format: " + fileType);
                }

                new JavatraceParser(fr, reader);
                reader.close();
            }
        }
        fr.print();
        if (fr.graph.xml) {
            System.out.println("</graph>");
        }
    }

    public void print() {
        graph.print(this);
    }

    public String getName(int id) {
        return (String) idToClass.get(new Integer(id));
    }

    public void instanceDump(int objectId, String name, int[] addrs, int length) {
        idToClass.put(new Integer(objectId), name);
        // With nofinal set, Finalizer instances keep their recorded name but get no vertex.
        if (graph.nofinal && name.equals("java/lang/ref/Finalizer")) {
            return;
        }
        graph.addVertex(objectId, addrs, length);
    }

    public void classDump(int objectId, String name, int[] addrs, int length) {
        idToClass.put(new Integer(objectId), name);
        graph.addVertex(objectId, addrs, length);
    }

    public void objectArrayDump(int objectId, String name, int[] addrs, int length) {
        idToClass.put(new Integer(objectId), new StringBuffer("array of ").append(name).toString());
        // Size is taken as 4 bytes per reference plus 8, regardless of length; three references
        // give 4*3+8 = 20.
        graph.addVertex(objectId, addrs, 4 * addrs.length + 8);
    }

    public void primitiveArrayDump(int objectId, int type, int length) {
        idToClass.put(new Integer(objectId), new StringBuffer("array of type ").append(type).append(" and size ").append(length).toString());
        // Only types 4 to 11 pass. error() throws, so a type outside that range never reaches
        // addVertex.
        if (type > 11 || type < 4) {
            error(new StringBuffer("invalid type: ").append(type).toString());
        }
        // Element size is 1 << (type & 3) bytes. Type 10 gives 10 & 3 = 2, so 10 elements count as
        // 10*4 = 40 bytes.
        graph.addVertex(objectId, length * (1 << (type & 3)));
    }

    public void addEdge(int a, int b) {
        graph.addEdge(a, b);
    }


    static void serror(String s) {
        throw new Error(s);
    }

    public void error(String s) {
        serror(s);
    }
}
