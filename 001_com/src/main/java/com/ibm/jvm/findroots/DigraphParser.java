package com.ibm.jvm.findroots;

import com.valbetia.parse.CharHandler;
import com.valbetia.parse.CommentFilter;
import com.valbetia.parse.ReaderToParser;
import com.valbetia.parse.SpaceFilter;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the "digraph G { 1 -> 2; ... }" text that NewGraph prints and hands each edge to
 * addEdge. C comments are allowed anywhere; statements that are not edges are skipped.
 */
public class DigraphParser implements CharHandler {
    HeapdumpContentHandler handler;
    StringBuffer statement = new StringBuffer();

    DigraphParser(HeapdumpContentHandler handler, String file) throws Exception {
	this.handler = handler;
	BufferedReader in = new BufferedReader(new FileReader(file));
	new ReaderToParser(in, new CommentFilter(new SpaceFilter(this))).parse();
	in.close();
    }

    /** Comments and spaces are gone by now: the text reads "digraphG{1->2;2->3;}". */
    public void handleChar(char c) {
	if (c == '{' || c == ';' || c == '}') {
	    // What stands before '{' is the graph's name
	    if (c != '{') {
		edges(statement.toString());
	    }
	    statement.setLength(0);
	} else {
	    statement.append(c);
	}
    }

    /** "1->2" gives one edge, "1->2->3" two. */
    void edges(String s) {
	if (s.indexOf("->") == -1) {
	    return;
	}
	String[] ids = s.split("->");
	try {
	    for (int i = 0; i + 1 < ids.length; i++) {
		handler.addEdge(Integer.parseInt(ids[i].trim()), Integer.parseInt(ids[i + 1].trim()));
	    }
	} catch (NumberFormatException e) {
	    handler.error("not an edge between numbered vertices: " + s);
	}
    }

    public void handleEOF() {}

    public CharHandler next() { return null; }
}
