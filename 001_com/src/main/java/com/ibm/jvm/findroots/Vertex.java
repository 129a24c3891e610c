package com.ibm.jvm.findroots;

/** A wrapper around a single vertex of a NewGraph. */

public class Vertex extends Base {

    protected NewGraph graph;
    protected int index;

    String className() { return "Vertex"; }

    /**
     * index is this vertex's position inside graph. All queries are delegated to the graph with
     * it.
     */
    protected Vertex(NewGraph graph, int index) {
        this.graph = graph;
        this.index = index;
    }

    /** Return the number of vertices reachable from the original vertex */

    public int reachableVertices() {
        return graph.reachableVertices(index);
    }

    /** Return the size of all vertices reachable from the original vertex */

    public int reachableSize() {
        return graph.reachableSize(index);
    }

}
