package com.ibm.jvm.findroots;

/**
 * Base class for a collector.  It has two jobs.  The primary job is to tell the
 * DepthFirstSearch object which nodes it wants to be notified about while the
 * search is in progress.  The second job is to report the result of the search.
 */
public abstract class Visitor {

  /**
   * Callback, invoked just before the depth first search begins.
   */
  public void init() {}

  /**
   * Callback, invoked every time a node is encountered during the search.
   * This method has no way of knowing whether or not it has previously been visited,
   * but in the normal case the continueSearch(int, int) method will return false the second
   * time a node is visited and this method can use that fact to avoid repeatedly processing
   * the same node more than once.
   */
  public void enterNode(int v, int depth) { }

  /**
   * Callback, invoked some time after a node was visited.
   */
  public void exitNode(int v) { }

  /**
   * Decide whether or not the search should continue looking at the subtree rooted at
   * node v.  In the normal case, it will return false if the node
   * has been previously visited so only one trip through the subtree (in depth first
   * order) is done.
   */
  public boolean continueSearch(int v, int depth) { return true; }

  /**
   * Callback, invoked when child u of node v is visited.
   */
  public void visitChild(int v, int u, boolean firstTime, int depth) { }

  /**
   * Callback, invoked for child u of node v on the way back out of the search.
   */
  public void visitChildAtExit(int v, int u, boolean isDownEdge) { }

  /**
   * Defaults to false, so down edges are not ignored. It is package-private, so only visitors in
   * this package can change it.
   */
  boolean ignoreDownEdges() { return false; }

  /**
   * Returns the result of the search.
   */
  public Object result() { return null; }

  /**
   * Should the graph be represented in a sorted array for efficient access?  Only makes
   * sense if the client actually makes use of getCount().  Default is not to sort.
   */
  public boolean sort() { return false; }

  /**
   * So clients can get an Analysis like function for free.
   */
  public int getCount(int v) { return 0; }

}
