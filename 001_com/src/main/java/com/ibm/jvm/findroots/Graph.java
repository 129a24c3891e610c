package com.ibm.jvm.findroots;

import java.util.Calendar;

/**
 * The reference graph that FindRoots and the SVC dump reader fill and print; the work is done by
 * NewGraph, which this hands each call on to. Options: -xml, -nofinal.
 */
public final class Graph {
    final NewGraph graph = new NewGraph();

    /** Print as XML. */
    public boolean xml;
    /** Leave java/lang/ref/Finalizer instances out of the graph. */
    public boolean nofinal;

    static String[] options() {
	return new String[] { "-xml", "-nofinal" };
    }

    static String[] optionDescriptions() {
	return new String[] { "print the result as XML", "leave out java/lang/ref/Finalizer objects" };
    }

    public static void log(String message) {
	System.out.println(Base.df.format(Calendar.getInstance().getTime()) + ": " + message);
    }

    /** Takes one option; false when it is not one of options(). */
    public boolean parseOption(String option) {
	if ("-xml".equals(option)) {
	    xml = NewGraph.xml = true;
	} else if ("-nofinal".equals(option)) {
	    nofinal = graph.nofinal = true;
	} else {
	    return false;
	}
	return true;
    }

    public void check() {
	graph.check();
    }

    public void activate() {
	graph.activate();
    }

    public void print(PrintClient client) {
	graph.print(client);
    }

    public void addVertex(int id, int[] children, int size) {
	graph.addVertex(id, children, size);
    }

    public void addVertex(int id, int size) {
	graph.addVertex(id, size);
    }

    public void addEdge(int parent, int child) {
	graph.addEdge(parent, child);
    }
}
