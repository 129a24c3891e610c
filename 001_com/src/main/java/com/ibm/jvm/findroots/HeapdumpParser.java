/*
 * Reads a text heapdump line by line and reports each object to a HeapdumpContentHandler. A header
 * line starts with "0x" and carries a fixed-position id, a bracketed size and a name. Except for
 * primitive arrays, each header is followed by one tab-indented line of hex references. Lines
 * starting with "//" are skipped, and malformed lines are reported on stderr and skipped.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

// Parses a text heapdump and passes each object to a HeapdumpContentHandler
public class HeapdumpParser {
    HeapdumpContentHandler handler;
    LineNumberReader rin;
    String line;

    HeapdumpParser(HeapdumpContentHandler handler, String filename) throws Exception {
	this.handler = handler;
	parse(filename);
    }

    void parse(String s) throws Exception {
	FileReader fin = new FileReader(s);
	rin = new LineNumberReader(fin);
	try {

	while ((line = rin.readLine()) != null) {
	    if (line.startsWith("//")) {
		continue;
	    }
	    if (!line.startsWith("0x")) {
		System.err.println("Expected 0x... on line " +  rin.getLineNumber() + " but got: " + line);
		continue;
	    }

	    // The layout is fixed. In "0x0012ab40 [24] java/lang/String" the id is the 8 hex digits at
	    // positions 2 to 9 and '[' sits at 11. n stops at the ']' at 14, so length is 24 and the
	    // name starts at 16. Ids are parsed as long and then cast to int.
	    long objectId = Long.parseLong(line.substring(2,10), 16);
	    if (line.charAt(11) != '[') {
		System.err.println("Missing size marker '['  on line " +  rin.getLineNumber() + " in: " + line);
		continue;
	    }
	    int n = 12;
	    while (line.charAt(n) != ']') n++;
	    int length = Integer.parseInt(line.substring(12, n));
	    String name = line.substring(n+2);

	    // Primitive arrays have no reference line and are reported with type 1.
	    if (name.startsWith("primitive array")) {
		handler.primitiveArrayDump((int)objectId, 1, length);
		continue;
	    }

	    IntegerArray a = new IntegerArray();
	    line = rin.readLine();
	    if (line == null || !line.startsWith("\t")) {
		System.err.println("Expected \\t... on line " +  rin.getLineNumber() + " but got: " + line);
	    } else {
		StringTokenizer t = new StringTokenizer(line);		
		while (t.hasMoreTokens()) {
		    String add = t.nextToken();
		    // The word "ignoring" ends the reference list, and any tokens after it are dropped.
		    if (add.equals("ignoring")) {
			break;
		    }

		    // Strips the "0x" prefix. A token that then fails to parse is reported and left out of
		    // the list.
		    add = add.substring(2);
		    
		    try {
			a.add((int)Long.parseLong(add, 16));
		    } catch (Exception e) {
			e.printStackTrace();
			System.err.println("something dodgy here on line " + rin.getLineNumber() +  " in: " + line);
		    }
		}
	    }

	    // The name prefix alone decides which handler callback receives the object; the
	    // handler gets the class (or element class) name without it.
	    if (name.startsWith("class ")) {
		handler.classDump((int)objectId, name.substring(6), a.toArray(), length);
	    } else if (name.startsWith("array of ")) {
		handler.objectArrayDump((int)objectId, name.substring(9), a.toArray(), length);
	    } else {
		handler.instanceDump((int)objectId, name, a.toArray(), length);
	    }
	}
	} finally {
	    rin.close();
	}
    }
}
