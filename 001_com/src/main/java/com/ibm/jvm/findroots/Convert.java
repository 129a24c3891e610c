/*
 * Turns a dump or trace into a binary .phd heap dump whose name is the input name plus ".phd". The
 * constructor parses options and picks a reader by input kind: a Dump source, an HPROF file, a
 * text heapdump, or a javatrace in one of two charsets. It passes this object to that reader as
 * the content handler. Each object callback maps its class name to a small index, writing the name
 * as a string record the first time it appears, then forwards the object to the Heapdump writer,
 * which is closed once the reader returns.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Jvm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

// Convert a supported dump or trace file to a .phd file
//
// This is just a "syntactic" transform of the objects found in the input.
//
public class Convert extends Base implements HeapdumpContentHandler {
    /**
     * Maps each class name to an Integer index. Indices come from currentClassId and count up from
     * 0 in first-seen order, which is also the order the string records are written.
     */
    Hashtable classNames = new Hashtable();
    int currentClassId;


    String className() { return "Convert"; }
    String [] options() { 
	return new String[] { 
	    "-verbose",
	    "-jvm <jvm index>",
	};
    }
    String [] optionDescriptions() {
	return new String[] {
	    "\tPrint extra debugging info",
	    "\tSpecify which jvm to use",
	}; 
    }

    Heapdump dumpWriter;

    /**
     * -1 means no -jvm option was given; the value is only consulted when the dump holds more than
     * one JVM.
     */
    int jvmIndex = -1;
    boolean includeDead;

    /**
     * Handles -jvm, which takes an integer and calls usage() on a bad number, and -includedead,
     * which takes no value. Returns false for any other option.
     */
    public boolean parseOption(String a, String b) {
	if ("-jvm".equals(a)) {
	    try {
		jvmIndex = Integer.parseInt(b);
	    } catch (Exception e) {
		System.err.println(b + " is not a valid number");
		usage();
	    }
	    return true;
	}

	if ("-includedead".equals(a)) {
	    includeDead = true;
	    return true;
	}

	return false;
    }

    public static void main(String a[]) throws Exception {
	new Convert(a);
    }

    void printChoicesAndExit(Jvm jvms[]) {
	System.err.println("Choose a jvm from the following list:");
	for (int i = 0; i < jvms.length; i++) {
	    System.err.println("\tjvm index = " + i + " asid = " + hex(jvms[i].asid()));
	}
	System.exit(1);
    }

    /**
     * The last argument is the input file. The output stream is opened only after the input kind
     * is chosen, and dumpWriter.close() at the end flushes the buffered output.
     */
    Convert(String args[]) throws Exception {

	dumpWriter = new Heapdump();
	parseOptions(args);
	String fileType = args[args.length - 1];

	if (Dump.isSupportedSource(fileType)) {
	    Dump d = new Dump(fileType);
	    if (verbose) {
		Dump.verbose = true;
	    }
	    
	    Jvm jvm = null;
	    
	    Jvm[] jvms = d.jvms();
	    // With a single JVM, index 0 is used and -jvm is ignored. With several, a missing or too
	    // large index prints a message and exits with status 1.
	    if (jvms.length > 1) {
		if (jvmIndex == -1) {
		    System.err.println("More than one JVM found, please use the -jvm");
		    System.err.println("option to specify which one you want.");
		    printChoicesAndExit(jvms);
		}
		if (jvmIndex >= jvms.length) {
		    System.err.println("Error - maximum value for jvm index = " + (jvms.length - 1));
		    System.exit(1);
		}
		jvm = jvms[jvmIndex];
	    } else {
		jvm = jvms[0];
	    }
	    FileOutputStream fos = new FileOutputStream(fileType + ".phd");
	    dumpWriter.createOutputStream(fos);
	    // This object is passed to the heap scan as the handler, and includeDead is passed through
	    // unchanged.
	    jvm.scanHeap(this, includeDead);
	    
	} else {
	    
	    // Next, identify the file type from its first three bytes
	    
	    FileInputStream stream = new FileInputStream(fileType);
	    int l1 = stream.read();
	    int l2 = stream.read();
	    int l3 = stream.read();
	    stream.close();
	    
	    // "JAV" selects the HPROF reader, and "//" or "0x" selects the text heapdump reader. The
	    // three-byte markers in the last branch only choose the charset for the javatrace reader.
	    if (l1 == 'J' && l2 == 'A' && l3 == 'V') {
		dumpWriter.createOutputStream(new FileOutputStream(fileType + ".phd"));
		new HprofParseFile(this, fileType);
	    } else if ((l1=='/' && l2=='/') || (l1=='0' && l2 == 'x')) {
		FileOutputStream fos = new FileOutputStream(fileType + ".phd");
		dumpWriter.createOutputStream(fos);
		new HeapdumpParser(this, fileType);
	    } else {
		FileInputStream fin = new FileInputStream(fileType);
		BufferedInputStream in = new BufferedInputStream(fin);
		InputStreamReader reader=null;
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
		dumpWriter.createOutputStream(new FileOutputStream(fileType + ".phd"));
		new JavatraceParser(this, reader);
		reader.close();
	    }
	}
	dumpWriter.close();
    }

    /**
     * Returns the existing index for a name, or assigns the next one and writes the name first, so
     * a reader of the .phd meets each string record before any object that refers to it. Example:
     * names A, B, A get indices 0, 1, 0 and produce only two string records.
     */
    int classNameIndex(String name) {
	Integer integer = (Integer)classNames.get(name);
	if (integer == null) {
	    integer = new Integer(currentClassId++);
	    classNames.put(name, integer);
	    dumpWriter.stringDump(name);
	}
	return integer.intValue();
    }

    public void instanceDump(int objectId, String name, int[] addrs, int length) {
	dumpWriter.objectDump(objectId, classNameIndex(name), 0, length, addrs);
    }

    public void classDump(int objectId, String name, int[] addrs, int length) {
	dumpWriter.classDump(objectId, classNameIndex(name), 0, length, addrs);
    }

    public void objectArrayDump(int objectId, String name, int[] addrs, int length) {
	dumpWriter.objectArrayDump(objectId, classNameIndex(name), 0, length, addrs);
    }

    /**
     * type goes into the writer's class-index slot, which Heapdump writes as a single byte for
     * primitive arrays.
     */
    public void primitiveArrayDump(int objectId, int type, int length) {
	dumpWriter.primitiveArrayDump(objectId, type, 0, length);
    }

    /**
     * Edge callbacks are not converted; calling this always throws an Error through error().
     */
    public void addEdge(int a, int b) {
	error("Unimplemented method");
    }


    static void serror(String s) {
	throw new Error(s);
    }

    public void error(String s) {
	serror(s);
    }

    static String hex(int n) {
	return Integer.toHexString(n);
    }
}
