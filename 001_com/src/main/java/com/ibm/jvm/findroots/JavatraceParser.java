package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the objects that a Java trace holds in the text heapdump's form: a line
 * "0x<addr> [<size>] <name>", then (but for primitive arrays) a line that starts with a TAB and
 * lists the references as 0x<addr>. Every other line of the trace is skipped.
 */
public class JavatraceParser {
    static final Pattern OBJECT = Pattern.compile("0x([0-9a-fA-F]+) \\[(\\d+)\\] (.*)");

    HeapdumpContentHandler handler;

    JavatraceParser(HeapdumpContentHandler handler, Reader reader) throws Exception {
	this.handler = handler;
	BufferedReader in = new BufferedReader(reader);
	String line = in.readLine();
	while (line != null) {
	    Matcher m = OBJECT.matcher(line);
	    line = in.readLine();
	    if (!m.matches()) {
		continue;
	    }
	    int id = (int) Long.parseLong(m.group(1), 16);
	    int size = Integer.parseInt(m.group(2));
	    String name = m.group(3);
	    if (name.startsWith("primitive array")) {
		handler.primitiveArrayDump(id, 1, size);
		continue;
	    }
	    IntegerArray refs = new IntegerArray();
	    if (line != null && line.startsWith("\t")) {
		StringTokenizer t = new StringTokenizer(line);
		while (t.hasMoreTokens()) {
		    String ref = t.nextToken();
		    if (!ref.startsWith("0x")) {
			break;
		    }
		    refs.add((int) Long.parseLong(ref.substring(2), 16));
		}
		line = in.readLine();
	    }
	    if (name.startsWith("class ")) {
		handler.classDump(id, name.substring(6), refs.toArray(), size);
	    } else if (name.startsWith("array of ")) {
		handler.objectArrayDump(id, name.substring(9), refs.toArray(), size);
	    } else {
		handler.instanceDump(id, name, refs.toArray(), size);
	    }
	}
    }
}
