package com.ibm.jvm.findroots;

import com.ibm.jvm.util.BitSetArray;
import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerMap;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SortedIntEnumeration;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.html.Document;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Random;
import java.util.Stack;

/** A simple directed graph class representing objects and references.
   Also computes dominators.
*/
public class SimpleGraph extends Base
{
    /**
     * Before complete(), vertexIds is kept sorted by id with vertexIndexes permuted alongside it,
     * so together they map an id to its index. complete() reorders vertexIds into index order and
     * drops vertexIndexes.
     */
    IntegerArray vertexIds = new IntegerArray();
    IntegerArray vertexIndexes = new IntegerArray();
    /**
     * Indexed by vertex index. Each new slot starts at 1, so with sizeMatters false, size totals
     * count vertices.
     */
    IntegerArray vertexSizes = new IntegerArray();
    IntegerArray orderedVertexIds;
    BitSetArray edges = new BitSetArray("Edges");
    IntegerMap indexCache;
    int size;
    /**
     * Indexed by vertex index. Deleted vertices are skipped by every search and are never reported
     * to visitors.
     */
    BitSet deleted = new BitSet();
    boolean recordParents;
    BitSetArray parents;
    boolean complete;
    boolean sizeMatters = true;
    Document doc = new Document();

    BitSet isValid;   // used to detect invalid refs

    /**
     * Indexed by vertex index and computed only once. -1 marks the root and any vertex the search
     * never reached.
     */
    int[] idom; // immediate dominators

    PrintClient client;

    boolean exact = false;
    boolean uselessmemory = false;
    boolean usebranches = false;
    boolean usecomplex = false;
    boolean useinterval = false;
    boolean onlymedium = false;

    // reused by dfs() between searches
    Stepper stepper;

    static final int pairlimit = SvcdumpProperties.getIntProperty("findroots.pairlimit", 50);
    static final boolean nosubgraph = SvcdumpProperties.getBooleanProperty("findroots.nosubgraph", true);
    static final boolean optinterval = SvcdumpProperties.getBooleanProperty("findroots.optinterval", true);

    public SimpleGraph()
	{
	doc.setPlainText(!SvcdumpProperties.getBooleanProperty("svcdump.output.html", false));
	sizeMatters = SvcdumpProperties.getBooleanProperty("findroots.sizematters", true);
	exact = SvcdumpProperties.getBooleanProperty("findroots.exact", false);
	uselessmemory = SvcdumpProperties.getBooleanProperty("findroots.uselessmemory", false);
	usebranches = SvcdumpProperties.getBooleanProperty("findroots.usebranches", false);
	usecomplex = SvcdumpProperties.getBooleanProperty("findroots.usecomplex", false);
	useinterval = SvcdumpProperties.getBooleanProperty("findroots.useinterval", false);
	onlymedium = SvcdumpProperties.getBooleanProperty("findroots.onlymedium", false);
	}

    void printUsage(String msg)
	{
	if (verbose())
	    {
	    System.out.println("SimpleGraph usage " + msg + ":");
	    if (vertexIds != null)
		{
		System.out.println("    vertexIds " + vertexIds.memoryUsage());
		}
	    if (vertexIndexes != null)
		{
		System.out.println("    vertexIndexes " + vertexIndexes.memoryUsage());
		}
	    if (vertexSizes != null)
		{
		System.out.println("    vertexSizes " + vertexSizes.memoryUsage());
		}
	    if (orderedVertexIds != null)
		{
		System.out.println("    orderedVertexIds " + orderedVertexIds.memoryUsage());
		}
	    if (indexCache != null)
		{
		System.out.println("    indexCache ???");
		}
	    if (stepper != null)
		{
		System.out.println("    stepper ???");
		}
	    if (parents != null)
		{
		System.out.println("    parents " + parents.memoryUsage());
		}
	    if (idom != null)
		{
		// Each idom entry is a 4-byte int.
		System.out.println("    idom " + (idom.length * 4));
		}
	    if (edges != null)
		{
		System.out.println("    edges " + edges.memoryUsage());
		}
	    }
	}

    public SimpleGraph inverse(SimpleGraph inverse)
	{
	// Every vertex is added before any edge, so a vertex with no incoming edges here still appears
	// in the inverse.
	complete();
	for (int i = 0; i < size; i++)
	    {
	    int pid = vertexIds.get(i);
	    inverse.addVertex(pid, vertexSizes.get(i));
	    }
	for (int i = 0; i < size; i++)
	    {
	    int pid = vertexIds.get(i);
	    IntEnumeration e = edges.elements(i);
	    while (e.hasMoreElements())
		{
		int c = e.nextInt();
		// Each edge pid -> c is added as c -> pid.
		inverse.addEdge(vertexIds.get(c), pid);
		}
	    }
	inverse.complete();
	return inverse;
	}

    /** Return the total size of the objects reachable from the specified
	object id.  A side-effect is that the bitset will be updated to
	reflect the set of visited or reachable objects.
     */
    public int reachFrom(int id, BitSet visited)
	{
	// The visited set is the search's grey set, so vertices already set are neither entered nor
	// counted. Repeated calls with one set return sizes of disjoint parts.
	complete();
	int index = idToIndex(id);
	Integer reach = (Integer)dfs(new Visitor() {
		int n = 0;
		public void enterNode(int v, int depth)
		    {
		    n += vertexSizes.get(v);
		    }
		public Object result()
		    {
		    return new Integer(n);
		    }
		},
		index, visited);
	return reach.intValue();
	}

    public int size()
	{
	return size;
	}

    public void setPrintClient(PrintClient client)
	{
	this.client = client;
	}

    String className()
	{
	return "SimpleGraph";
	}

    public IntegerArray biggestIds()
	{
	// Sorting sizes carries the ids along. The pairing holds only once complete() has put
	// vertexIds in index order.
	IntegerArray biggestIds = (IntegerArray)vertexIds.clone();
	IntegerArray sizes = (IntegerArray)vertexSizes.clone();
	sizes.reverseSort(biggestIds);
	return biggestIds;
	}

    /** Return the size in bytes of the object with the specified id.
     */
    public int getSize(int id)
	{
	complete();
	int v = idToIndex(id);
	return vertexSizes.get(v);
	}

    /** Set the size in bytes of the object with the specified id.
     */
    public void setSize(int id, int size)
	{
	complete();
	int v = idToIndex(id);
	vertexSizes.put(v, size);
	}

    /** Return an enumeration of the children object ids of the object with
	the specified id.
     */
    public IntEnumeration getChildren(int id)
	{
	int index = idToIndex(id);
	Assert(index >= 0);
	IntEnumeration e = edges.elements(index);
	class WrapIntEnumeration implements IntEnumeration
	    {
	    IntEnumeration e;

	    WrapIntEnumeration(IntEnumeration e)
		{
		this.e = e;
		}

	    public boolean hasMoreElements()
		{
		return e.hasMoreElements();
		}

	    public Object nextElement()
		{
		return new Integer(nextInt());
		}

	    public int nextInt()
		{
		int i = e.nextInt();
		return vertexIds.get(i);
		}

	    public void reset()
		{
		e.reset();
		}
	    }

	// The wrapper maps each child index back to an id through vertexIds.
	return new WrapIntEnumeration(e);
	}

    /** Return true if the object with the specified id has no children.
     */
    public boolean isLeaf(int id)
	{
	if (getChildCount(id) == 0)
	    {
	    return true;
	    }
	return false;
	}

    /** Return the number of children of the object with the specified id.
     */
    public int getChildCount(int id)
	{
	int index = idToIndex(id);
	return edges.numberOfElements(index);
	}

    /** Return a new SimpleGraph object of the same class as this one.  This
	method just invokes the default SimpleGraph class constructor.  A
	subclass may need to override this method to correctly initialize the
	object in some way.
     */
    public SimpleGraph newInstance()
	{
	try
	    {
	    // Requires an accessible no-argument constructor. Any failure returns null.
	    return (SimpleGraph)getClass().newInstance();
	    }
	catch (Exception e)
	    {
	    return null;
	    }
	}

    /** Return a graph representing the subgraph reachable from the
	object with the specified id.

	The returned graph includes all of the objects iterated in the
	depth first search (but not unreachable but connected subgraphs) and
	all edges encountered.
     */
    public SimpleGraph getSubgraph(int rootid)
	{
	complete();
	int index = idToIndex(rootid);
	Assert(index >= 0);
	// Each child is added, with its edge, at its parent's exit, including children already visited
	// elsewhere. A root with no children therefore yields an empty subgraph.
	SimpleGraph subgraph = (SimpleGraph)dfs(new Visitor() {
		SimpleGraph subgraph;

		public void init()
		    {
		    subgraph = newInstance();
		    // Parents are recorded so that getDominators, getParents and pruneLeaves work on the
		    // subgraph.
		    subgraph.setRecordParents(true);
		    }

		public void visitChildAtExit(int v, int u, boolean isDownEdge)
		    {
		    int uid = vertexIds.get(u);
		    int vid = vertexIds.get(v);
		    subgraph.addVertex(uid, vertexSizes.get(u));
		    subgraph.addVertex(vid, vertexSizes.get(v));
		    subgraph.addEdge(vid, uid);
		    }

		public Object result()
		    {
		    return subgraph;
		    }
		},
		index);
	subgraph.complete();
	log("subgraph returned, size " + subgraph.size + " our size " + size);
	return subgraph;
	}

    /**
     * Walks the linked ancestor chain without compression and returns the vertex whose
     * semidominator has the lowest DFS number. Cost grows with chain length.
     */
    int ancestorWithLowestSemi(int v, int[] ancestor, BitSet anc, int[] dfnum, int[] semi)
	{
	int u = v;
	for (; anc.get(v); v = ancestor[v])
	    {
	    if (dfnum[semi[v]] < dfnum[semi[u]])
		{
		u = v;
		}
	    }
	return u;
	}

    /**
     * Path-compressing form: ancestor[v] is pointed past a, and best[v] caches the lowest-semi
     * vertex on the compressed path.
     */
    int ancestorWithLowestSemi(int v, int[] ancestor, BitSet anc, int[] dfnum, int[] semi, int[] best)
	{
	int a = ancestor[v];
	if (anc.get(a))
	    {
	    int b = ancestorWithLowestSemi(a, ancestor, anc, dfnum, semi, best);
	    ancestor[v] = ancestor[a];
	    if (dfnum[semi[b]] < dfnum[semi[best[v]]])
		{
		best[v] = b;
		}
	    }
	return best[v];
	}

    /**
     * Only marks n as linked into the forest. The tree edge itself is read from parent[].
     */
    void link(int p, int n, BitSet anc, int[] best)
	{
	anc.set(n);
	best[n] = n;
	}

    /**
     * The returned set holds vertex indexes, not ids, from the immediate dominator up to the root.
     * The walk ends at the root's -1.
     */
    BitSetArray findDominators(int rootid, int id)
	{
	calculateImmediateDominators(rootid);
	int index = idToIndex(id);
	BitSetArray idoms = new BitSetArray("Dominators");
	for (int n = idom[index]; n >= 0; n = idom[n])
	    {
	    idoms.set(n);
	    }
	return idoms;
	}

    /** Calculate immediate dominators.

	This is an implementation of the dominator algorithm developed by
	Lengauer and Tarjan, described in their paper
	"A Fast Algorithm for Finding Dominators in a Flow Graph".
    */
    void calculateImmediateDominators(int rootid)
	{
	// The result is cached regardless of rootid, so a later call with another root reuses the
	// first tree.
	if (idom != null)
	    {
	    return;
	    }
	log("begin calculateImmediateDominators");

	complete();
	int index = idToIndex(rootid);

	idom = new int[size];
	int[] dfnum = new int[size];
	int[] vertex = new int[size];
	int[] parent = new int[size];
	int[] best = new int[size];
	BitSetArray pre = new BitSetArray(size, "pre");
	BitSetArray bucket = new BitSetArray(size, "bucket");
	int[] semi = new int[size];
	BitSet anc = new BitSet();

	// initialize
	for (int i = 0; i < size; i++)
	    {
	    idom[i] = semi[i] = -1;
	    vertex[i] = -1;
	    }

	// assign DFS numbers and calculate parents
	class AssignDfnum extends Visitor
	    {
	    /**
	     * N starts at 1 because visitChild never reports the root. The root keeps the default
	     * dfnum 0, and vertex[0] is set after the search.
	     */
	    int N = 1;
	    int[] dfnum;
	    int[] vertex;
	    int[] parent;
	    BitSetArray pre;

	    AssignDfnum(int[] dfnum, int[] vertex, int[] parent, BitSetArray pre)
		{
		this.dfnum = dfnum;
		this.vertex = vertex;
		this.parent = parent;
		this.pre = pre;
		}

	    public void visitChild(int p, int n, boolean firstTime, int depth)
		{
		if (firstTime)
		    {
		    dfnum[n] = N;
		    vertex[N] = n;
		    parent[n] = p;
		    N++;
		    }
		// Every traversed edge is recorded as a predecessor of n, including edges to vertices
		// already numbered.
		pre.set(n, p);
		}

	    public Object result()
		{
		return null;
		}
	    }
	dfs(new AssignDfnum(dfnum, vertex, parent, pre), index);
	log("finished assigning dfs numbers");

	// calculate semi
	vertex[0] = index;
	IntEnumeration preEnum = pre.elements(0);
	IntEnumeration bucketEnum = bucket.elements(0);
	// Vertices are processed in decreasing DFS number, as the algorithm requires. Slots still -1
	// correspond to vertices the search never reached.
	for (int i = size - 1; i >= 0; i--)
	    {
	    int n = vertex[i];
	    if (n == -1 || n == index)
		{
		continue;
		}

	    int p = parent[n];
	    int s = p;
	    IntEnumeration e;
	    for (e = pre.elements(n, preEnum); e.hasMoreElements(); )
		{
		int v = e.nextInt();
		int s1;
		// A predecessor numbered at or below n is itself a candidate. Otherwise the lowest semi
		// among its linked ancestors is used.
		if (dfnum[v] <= dfnum[n])
		    {
		    s1 = v;
		    }
		else
		    {
		    s1 = semi[ancestorWithLowestSemi(v, parent, anc, dfnum, semi)];
		    }
		if (dfnum[s1] < dfnum[s])
		    {
		    s = s1;
		    }
		}
	    semi[n] = s;
	    bucket.set(s, n);
	    // n is linked only after its own semi is final, so evaluations for later vertices may pass
	    // through it.
	    link(p, n, anc, best);

	    for (e = bucket.elements(p, bucketEnum); e.hasMoreElements(); )
		{
		int v = e.nextInt();
		int y = ancestorWithLowestSemi(v, parent, anc, dfnum, semi);
		if (semi[y] == semi[v])
		    {
		    idom[v] = p;
		    }
		else
		    {
		    // The high bit defers the answer: idom[v] equals idom[y], and the final pass resolves
		    // it. y has a lower DFS number than v, so the ascending pass settles y first.
		    idom[v] = y | 0x80000000;
		    }
		}
	    // Every vertex waiting on p has now been settled.
	    bucket.clearAll(p);
	    }
	log("finished idom calculation");

	// resolve idoms for vertices where it's not already done
	for (int i = 0; i < size; i++)
	    {
	    int n = vertex[i];
	    // Entries of -1 and non-negative entries are final. Only flagged entries remain to be
	    // resolved.
	    if (n == -1 || n == index || idom[n] >= 0)
		{
		continue;
		}
	    Assert(idom[n] != -1);
	    // The mask strips the flag bit to recover y.
	    idom[n] = idom[idom[n] & 0x7fffffff];
	    }
	log("end calculateImmediateDominators");
	}

    public int id(int node)
	{
	return vertexIds.get(node);
	}

    public BitSetArray getDominators(int root, int id)
	{
	complete();
	int index = idToIndex(root);
	Assert(index >= 0);

	IntegerArray reversePostOrder = (IntegerArray)dfs(new Visitor() {
		IntegerArray reversePostOrder = new IntegerArray();

		public void exitNode(int v)
		    {
		    reversePostOrder.add(v);
		    }

		public Object result()
		    {
		    return reversePostOrder;
		    }
		},
		index);

	// iterate the dominator sets until they no longer change; slot
	// "size" is used as scratch space
	BitSetArray doms = new BitSetArray(size + 1, "getDoms");
	// The root is dominated only by itself. Every other vertex starts with the full set, which
	// only shrinks.
	doms.set(index, index);
	BitSet recalc = new BitSet();
	for (int i = 0; i < size; i++)
	    {
	    if (i != index)
		{
		recalc.set(i);
		doms.setAll(i, size);
		}
	    }
	boolean changed = false;
	int iters = 0;
	do
	    {
	    int ch = 0;
	    changed = false;
	    for (int i = size - 1; i >= 0; i--)
		{
		if (i == index)
		    {
		    continue;
		    }

		// recalculate this node only if necessary
		boolean needsRecalc = false;
		// Relies on parents, so recordParents must have been set before the edges were added.
		for (IntEnumeration e = parents.elements(i); e.hasMoreElements(); )
		    {
		    int pi = e.nextInt();
		    if (recalc.get(pi))
			{
			needsRecalc = true;
			break;
			}
		    }
		// After the first pass, a vertex is recomputed only when a predecessor changed in a pass
		// that left its recalc bit set.
		if (iters > 0 && !needsRecalc)
		    {
		    continue;
		    }

		{
		// calculate dom as intersection of doms of all predecessors
		// and ourself
		boolean firstTime = true;
		// A vertex with no predecessors ends up dominated only by itself.
		doms.clearAll(size);
		for (IntEnumeration e = parents.elements(i); e.hasMoreElements(); )
		    {
		    int pi = e.nextInt();
		    if (firstTime)
			{
			doms.copy(pi, size);
			firstTime = false;
			}
		    else
			{
			doms.and(size, pi);
			}
		    }
		doms.set(size, i);
		if (!doms.equals(i, size))
		    {
		    doms.copy(size, i);
		    recalc.set(i);
		    changed = true;
		    ch++;
		    }
		else
		    {
		    recalc.clear(i);
		    }
		}
		}
	    iters++;
	    }
	while (changed);

	BitSetArray idoms = new BitSetArray("idoms");
	index = idToIndex(id);
	// The result holds vertex indexes and excludes the vertex itself.
	IntEnumeration e = doms.elements(index);
	while (e.hasMoreElements())
	    {
	    int pi = e.nextInt();
	    if (pi == index)
		{
		continue;
		}
	    idoms.set(pi);
	    }

	return idoms;
	}

    /** Return an array of the object ids that the object with the
	specified id has edges to.
     */
    public int[] getReferences(int id)
	{
	complete();
	int index = idToIndex(id);
	Assert(index >= 0);
	int[] refs = new int[edges.numberOfElements(index)];
	int i = 0;
	for (IntEnumeration e = edges.elements(index); e.hasMoreElements(); )
	    {
	    int v = e.nextInt();
	    refs[i++] = vertexIds.get(v);
	    }
	return refs;
	}

    void addEdgeByIndex(int v, int u)
	{
	edges.set(v, u);
	if (recordParents)
	    {
	    parents.set(u, v);
	    }
	}

    /** Add a reference from object with id "fromId" to object with
	id "toId".
     */
    public void addEdge(int fromId, int toId)
	{
	int v = idToIndex(fromId);
	int u = idToIndex(toId);
	edges.set(v, u);
	if (recordParents)
	    {
	    parents.set(u, v);
	    }
	}

    /**
     * Moves the cached new ids into the paired arrays and re-sorts them by id. Lookups then find
     * these ids through vertexIds instead of the map.
     */
    void flushCache()
	{
	if (indexCache == null)
	    {
	    return;
	    }
	for (IntEnumeration e = indexCache.getKeys(); e.hasMoreElements(); )
	    {
	    int key = e.nextInt();
	    int vertexIndex = indexCache.get(key);
	    vertexIndexes.add(vertexIndex);
	    vertexIds.add(key);
	    }
	vertexIds.sort(vertexIndexes);
	indexCache = null;
	}

    /** Call this after adding references to the graph.  No further id->index
	mappings can be created after this method is called (nor are they
	expected).
     */
    public void complete()
	{
	if (complete)
	    {
	    return;
	    }
	flushCache();

	// put vertexIds into vertex index order
	vertexIndexes.sort(vertexIds);
	// On the first lookup after this, idToIndex rebuilds vertexIndexes paired with
	// orderedVertexIds.
	vertexIndexes = null;  // free some memory

	// spot check detection of invalid references
	if (isValid != null && debug())
	    {
	    IntEnumeration e0 = edges.elements(0);
	    for (int i = 1; i < size; i++)
		{
		if (!isValid.get(i))
		    {
		    System.out.println("warning: found invalid ref 0x" +
			hex(vertexIds.get(i)) + " at index " + i);
		    for (int j = 0; j < size; j++)
			{
			for (IntEnumeration e = edges.elements(j, e0); e.hasMoreElements(); )
			    {
			    int v = e.nextInt();
			    if (v == i)
				{
				System.out.println("    referenced from 0x" +
				    hex(vertexIds.get(j)));
				}
			    }
			}
		    }
		}
	    }

	// From here on, idToIndex takes its complete branch and never creates a new vertex.
	edges.close();

	if (recordParents)
	    {
	    parents.close();
	    }

	complete = true;
	}

    void createSlot()
	{
	edges.addSlot();
	if (recordParents)
	    {
	    parents.addSlot();
	    }
	// Every new vertex starts at size 1 until addVertex records a size.
	vertexSizes.add(1);
	}

    /** Given an object id, return an integer index representing
	that object.
     */
    public int idToIndex(int id)
	{
	if (complete)
	    {
	    // search the sorted orderedVertexIds vector to find
	    // the vertex index, building it on first use
	    if (orderedVertexIds == null)
		{
		orderedVertexIds = new IntegerArray();
		vertexIndexes = new IntegerArray();
		for (int i = 0; i < vertexIds.size(); i++)
		    {
		    orderedVertexIds.add(vertexIds.get(i));
		    vertexIndexes.add(i);
		    }
		orderedVertexIds.sort(vertexIndexes);
		}
	    int index = orderedVertexIds.indexOf(id);
	    if (index == -1)
		{
		System.out.println("warning! could not find id " + hex(id));
		return -1;
		}
	    return vertexIndexes.get(index);
	    }

	// search the vertexIds vector, then the cache of new ids
	int index = vertexIds.indexOf(id);
	if (index == -1)
	    {
	    if (indexCache == null)
		{
		indexCache = new IntegerMap();
		}
	    index = indexCache.get(id);
	    if (index == -1)
		{
		// index not found, create a new entry in all the various
		// data structures for it
		createSlot();
		// New indexes are handed out in sequence. For example, with 3 ids flushed and 2 cached,
		// the next new id gets index 5.
		index = vertexIds.size() + indexCache.size();
		indexCache.put(id, index);
		// Flushing at 500000 entries keeps the map bounded.
		if (indexCache.size() == 500000)
		    {
		    flushCache();
		    }
		size++;
		}
	    }
	else
	    {
	    index = vertexIndexes.get(index);
	    }
	return index;
	}

    /** If set to true, enables tracking the objects which refer (directly) to
	an object.
     */
    public void setRecordParents(boolean recordParents)
	{
	this.recordParents = recordParents;
	if (parents == null)
	    {
	    parents = new BitSetArray("parents");
	    }
	}

    /** Return an array of parents (that is, object ids that reference the
	object with the specified id).
     */
    public int[] getParents(int id)
	{
	Assert(recordParents);
	complete();
	int index = idToIndex(id);
	int[] pp = new int[parents.numberOfElements(index)];
	int i = 0;
	for (IntEnumeration e = parents.elements(index); e.hasMoreElements(); )
	    {
	    int v = e.nextInt();
	    pp[i++] = vertexIds.get(v);
	    }
	return pp;
	}

    /** Remove all vertices in the graph with no parent, return number of
	vertices so removed.
     */
    public int pruneLeaves()
	{
	// A vertex with no recorded parent only has its id set to -1. size and the edge sets are
	// unchanged, so searches still reach its index.
	Assert(recordParents);
	complete();
	int leaves = 0;
	for (int i = 0; i < size; i++)
	    {
	    if (parents.numberOfElements(i) == 0)
		{
		for (IntEnumeration e = parents.elements(i); e.hasMoreElements(); )
		    {
		    e.nextInt();
		    }
		parents.clearAll(i);
		vertexIds.put(i, -1);
		leaves++;
		}
	    }
	return leaves;
	}

    void setValid(int v)
	{
	if (isValid == null)
	    {
	    isValid = new BitSet();
	    }
	isValid.set(v);
	}

    /** Increases the size of an object.
     */
    public void addToVertex(int id, int size)
	{
	int v = idToIndex(id);
	vertexSizes.put(v, vertexSizes.get(v) + size);
	}

    /** Add a vertex to the graph with id "id" and size "size".  The size
	is only recorded if sizes matter for this graph.
     */
    public void addVertex(int id, int size)
	{
	int v = idToIndex(id);

	if (sizeMatters)
	    {
	    vertexSizes.put(v, size);
	    }
	setValid(v);
	}

    /** Add the node to the graph.
     */
    public void addVertex(int id, int[] edgeIds, int size)
	{
	int v = idToIndex(id);

	if (sizeMatters)
	    {
	    vertexSizes.put(v, size);
	    }
	for (int i = 0; i < edgeIds.length; i++)
	    {
	    // Id 0 is treated as no reference and skipped.
	    if (edgeIds[i] == 0)
		{
		continue;
		}
	    int u = idToIndex(edgeIds[i]);
	    edges.set(v, u);
	    if (recordParents)
		{
		parents.set(u, v);
		}
	    }
	setValid(v);
	}

    /** Mark a tree rooted at vertex "root" as being deleted.
     */
    public void deleteTree(int root)
	{
	// root is a vertex index, not an id. Vertices are marked at exit, so the whole reachable tree
	// is searched before any of it is marked.
	dfs(new Visitor() {
		public void exitNode(int v)
		    {
		    deleted.set(v);
		    }
		}, root);
	}

    /** Perform a depth first search starting from every vertex in turn.
     */
    Object dfs(Visitor visitor)
	{
	// grey is shared across all starts, so each vertex is entered at most once and init runs only
	// once.
	BitSet grey = new BitSet();
	Stack enums = new Stack();
	IntegerStack stack = new IntegerStack();
	visitor.init();
	for (int i = 0; i < size; i++)
	    {
	    dfs(visitor, enums, stack, grey, i);
	    }
	return visitor.result();
	}

    /** Perform a depth first search starting at the specified node.
     */
    public Object dfs(Visitor visitor, int node)
	{
	BitSet grey = new BitSet();
	return dfs(visitor, node, grey);
	}

    /** Perform a depth first search starting at the specified node, traversing
	only forward refs that have not been previously traversed (using the
	passed-in grey bitset).
     */
    Object dfs(Visitor visitor, int node, BitSet grey)
	{
	Stack enums = new Stack();
	IntegerStack stack = new IntegerStack();
	// init runs on every call, even when the caller passes a shared grey set.
	visitor.init();
	return dfs(visitor, enums, stack, grey, node);
	}

    /** Helper class which allows one to continue a DFS iteration from
	where one left off.
     */
    class Stepper
	{
	Visitor visitor;
	Stack enums;
	IntegerStack stack;
	BitSet grey;
	int initialNode;
	Stack reuseEnums;

	Stepper(Visitor visitor, Stack enums, IntegerStack stack, BitSet grey, int initialNode)
	    {
	    reset(visitor, enums, stack, grey, initialNode);
	    }

	void reset(Visitor visitor, Stack enums, IntegerStack stack, BitSet grey, int initialNode)
	    {
	    this.visitor = visitor;
	    this.enums = enums;
	    this.stack = stack;
	    this.grey = grey;
	    this.initialNode = initialNode;

	    reuseEnums = new Stack();

	    // A start vertex that is already grey or deleted leaves the stack empty, so the search
	    // returns the visitor's result at once.
	    if (!grey.get(initialNode) && !deleted.get(initialNode))
		{
		enterNode(initialNode);
		}
	    }

	void enterNode(int node)
	    {
	    IntEnumeration e = SimpleGraph.this.elements(visitor, node,
		reuseEnums.empty() ? null : (IntEnumeration)reuseEnums.pop());

	    visitor.enterNode(node, stack.depth());
	    stack.push(node);
	    enums.push(e);
	    grey.set(node);
	    }

	void exitNode()
	    {
	    visitor.exitNode(currentNode());
	    stack.pop();
	    IntEnumeration e = (IntEnumeration)enums.pop();
	    // don't reuse SortedIntEnumeration
	    if (!(e instanceof SortedIntEnumeration))
		{
		// Sorted enumerations are rebuilt for each node, so only plain edge enumerations are
		// recycled through elements().
		reuseEnums.push(e);
		}
	    }

	boolean hasMoreElements()
	    {
	    return !stack.empty();
	    }

	int currentNode()
	    {
	    return stack.peek();
	    }

	String id()
	    {
	    int id = vertexIds.get(currentNode());
	    return hex(id);
	    }

	IntEnumeration children()
	    {
	    return (IntEnumeration)enums.peek();
	    }

	/**
	 * Deleted children count as visited without reaching the visitor. visitChild gets firstTime
	 * true only when u is not yet grey.
	 */
	boolean childAlreadyVisited(int u)
	    {
	    if (deleted.get(u))
		{
		return true;
		}
	    visitor.visitChild(currentNode(), u, !grey.get(u), stack.depth());
	    return grey.get(u);
	    }
	}

    /** Perform a depth-first-search.

	A forward edge from node u to node v is traversed only if node
	v has not been visited within this search.
     */
    Object dfs(Visitor visitor, Stack enums, IntegerStack stack, BitSet grey, int node)
	{
	Assert(complete);

	if (stepper == null)
	    {
	    // The stepper is a single shared instance, so a dfs started from inside a visitor callback
	    // resets the outer search.
	    stepper = new Stepper(visitor, enums, stack, grey, node);
	    }
	else
	    {
	    stepper.reset(visitor, enums, stack, grey, node);
	    }

	int cnt = 1;
	int[] pre = null;
	BitSet black = null;
	// Preorder numbers and black marks are kept only when the visitor asks. Entry numbers start at
	// 1, and the start vertex keeps 0.
	boolean ignoreDownEdges = visitor.ignoreDownEdges();
	if (ignoreDownEdges)
	    {
	    pre = new int[size];
	    black = new BitSet();
	    }

	while (stepper.hasMoreElements())
	    {
	    IntEnumeration e = stepper.children();
	    boolean finished = true;
	    if (e != null)
		{
		int v = stepper.currentNode();

		if (!visitor.continueSearch(v, stack.depth()) || !e.hasMoreElements())
		    {
		    // stop search here
		    e.reset();
		    while (e.hasMoreElements())
			{
			int u = e.nextInt();
			if (deleted.get(u))
			    {
			    continue;
			    }
			visitor.visitChildAtExit(v, u,
			    ignoreDownEdges && black.get(u) && pre[u] > pre[v]);
			if (ignoreDownEdges)
			    {
			    black.set(u);
			    }
			}
		    }
		else
		    {
		    int u = e.nextInt();
		    if (!stepper.childAlreadyVisited(u))
			{
			stepper.enterNode(u);
			if (ignoreDownEdges)
			    {
			    pre[u] = cnt++;
			    }
			finished = false;
			}
		    }
		}
	    if (finished)
		{
		stepper.exitNode();
		}
	    }

	return visitor.result();
	}

    /** Compare the subtrees rooted at the objects with ids id1 and id2 by
	searching both in lockstep.  Return the boolean result of the comparison.
     */
    boolean dfsCompare(CompareVisitor visitor, int id1, int id2)
	{
	BitSet grey = new BitSet();

	int node1 = idToIndex(id1);
	int node2 = idToIndex(id2);

	// One grey set is shared, so a vertex reached by either side counts as visited for both.
	Stepper s1 = new Stepper(visitor, new Stack(), new IntegerStack(), grey, node1);
	Stepper s2 = new Stepper(visitor, new Stack(), new IntegerStack(), grey, node2);

	visitor.init();

	// Returns false as soon as the two searches differ in stack depth, remaining children,
	// first-visit pattern or the visitor's compare.
	while (s1.hasMoreElements() || s2.hasMoreElements())
	    {
	    if (!s1.hasMoreElements() || !s2.hasMoreElements())
		{
		return false;
		}

	    IntEnumeration e1 = s1.children();
	    IntEnumeration e2 = s2.children();
	    boolean finished = true;
	    if (e1 != null || e2 != null)
		{
		if (e1 == null || e2 == null || e1.hasMoreElements() != e2.hasMoreElements())
		    {
		    return false;
		    }

		// The empty branch leaves finished true, so both sides exit their current vertex together.
		if (!visitor.continueSearch(s1.currentNode(), s2.currentNode()) ||
		    !e1.hasMoreElements())
		    {
		    }
		else
		    {
		    int u1 = e1.nextInt();
		    int u2 = e2.nextInt();
		    boolean firstTime1 = !s1.childAlreadyVisited(u1);
		    boolean firstTime2 = !s2.childAlreadyVisited(u2);
		    if (firstTime1 != firstTime2)
			{
			return false;
			}
		    // Both children were already visited, so the loop moves on to the next pair.
		    if (!firstTime1)
			{
			continue;
			}
		    s1.enterNode(u1);
		    s2.enterNode(u2);
		    if (!visitor.compare(s1.currentNode(), s2.currentNode()))
			{
			return false;
			}
		    finished = false;
		    }
		}
	    if (finished)
		{
		s1.exitNode();
		s2.exitNode();
		}
	    }

	return true;
	}

    /** Return the edges associated with this graph. */

    BitSetArray edges() { return edges; }

    /** Returns an IntEnumeration for node v.  If the visitor asks for sorted
	children, the returned IntEnumeration will be an instance of
	SortedIntEnumeration.  If reuse is specified, it will be used to
	enumerate the edges.
     */

    IntEnumeration elements(Visitor visitor, int v, IntEnumeration reuse)
	{
	IntEnumeration e = (reuse == null) ?
	    edges().elements(v) : edges().elements(v, reuse);
	if (visitor.sort())
	    {
	    SortedIntEnumeration sortedfore = new SortedIntEnumeration();
	    while (e.hasMoreElements())
		{
		int u = e.nextInt();

		// Children are ordered by the visitor's count for each child.
		int count = visitor.getCount(u);
		sortedfore.add(u, count);
		}
	    sortedfore.sort();

	    e = sortedfore;
	    return e;
	    }
	else
	    {
	    return e;
	    }
	}

    /** Generate a random graph.
     */
    void random(int seed, int vertices, int edges)
	{
	Random random = new Random(seed);

	// add vertices
	for (int i = 1; i <= vertices; i++)
	    {
	    addVertex(i, 1);
	    }

	// add edges
	int i = 0;
	while (i < edges)
	    {
	    int fromId = random.nextInt(vertices) + 1;
	    int toId = random.nextInt(vertices) + 1;
	    // Self loops are rejected. A repeated pair adds no new edge but still counts toward edges.
	    if (fromId == toId)
		{
		continue;
		}
	    addEdge(fromId, toId);
	    i++;
	    }

	complete();
	}

    /** Return a vertex object which can be used for accessing the object
	with id "id".
     */
    public Vertex getVertex(int id)
	{
	return new Vertex(this, idToIndex(id));
	}

    /** Write the object in dot format.
     */
    public String toString()
	{
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream p = new PrintStream(out);

	// Vertices are printed by index, not by id.
	if (exact || sizeMatters)
	    {
	    p.println("vertex sizes:");
	    for (int i = 0; i < size; i++)
		{
		p.println(i + ": " + vertexSizes.get(i));
		}
	    }

	p.println("digraph G {");
	p.println("    size = \"5,5\";");

	for (int i = 0; i < size; i++)
	    {
	    IntEnumeration e = edges.elements(i);
	    while (e.hasMoreElements())
		{
		int c = e.nextInt();
		p.println("    " + i + " -> " + c);
		}
	    }
	p.println("}");
	p.flush();
	return out.toString();
	}
    }
