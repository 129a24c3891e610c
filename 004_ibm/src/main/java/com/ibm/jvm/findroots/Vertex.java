package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;

/**
 * Vertex of a SimpleGraph.  The user cannot touch the edges of the nodes in any way,
 * so Vertex provides no hasMoreChildren() method, for example.
 */

public class Vertex extends Base {
    /**
     * Backpointer to the Graph.
     */
    protected SimpleGraph graph;

    /**
     * Index of this node.
     */
    protected int index;

    /**
     * Child vertices, filled in on the first call to getChild.
     */
    protected Vertex[] children;

    /**
     * If this node has one, here it is.
     */
    protected Vertex parent;

    /**
     * The NewGraph this vertex belongs to, when it is one of its roots.
     */
    protected NewGraph newGraph;

    String className() { return "Vertex"; }

    protected Vertex(NewGraph graph, int index) {
        this.newGraph = graph;
        this.index = index;
    }

    /** Return the number of vertices reachable from the original vertex */
    public int reachableVertices() {
        return newGraph.reachableVertices(index);
    }

    /** Return the size of all vertices reachable from the original vertex */
    public int reachableSize() {
        return newGraph.reachableSize(index);
    }

    protected Vertex(SimpleGraph graph, int index) {
       this.graph = graph;
       this.index = index;
    }

    public int id() {
        // The vertex index is mapped through graph.vertexIds to get the id.
        return graph.vertexIds.get(index);
    }

    public int reachability() {
        // Not supported on Vertex, so every call reaches Assert(false).
        Assert(false);
        return 0;
    }

    public boolean isLeaf() {
        return graph.isLeaf(id());
    }

    public int getChildCount() {
        return graph.getChildCount(id());
    }

    public Vertex getChild(int index) {
        // The children are built once, in getChildren order, and reused afterwards, so later graph
        // changes are not seen. An index outside 0..getChildCount()-1 throws.
        if (children == null) {
            children = new Vertex[getChildCount()];
            int i = 0;
            for (IntEnumeration e = graph.getChildren(id()); e.hasMoreElements(); ) {
                int cid = e.nextInt();
                children[i] = graph.getVertex(cid);
                i++;
            }
        }
        return children[index];
    }

    public String toString() {
        // Without a client, the id is shown as hex.
        if (graph.client == null) {
            return "0x" + hex(id());
        } else return graph.client.getName(id());
    }
}
