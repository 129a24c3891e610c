/*
 * Collects a directed graph of integer ids with per-vertex sizes, then ranks and prints the
 * vertices from which the most of the graph can be reached. Ids get dense indexes in the order
 * they are first seen; each index owns a TreeBitSet child-set handle in edges and a size in
 * vertexSizes, and complete() freezes the id table so that vertexIds.get(index) yields the id.
 * Analysis first runs findStrongComponents, which folds each cycle into one vertex of a separate
 * component graph (dag) whose extra vertex 0 points at every source component. transitiveClosure
 * on that graph then fills reach, and print repeatedly takes the undeleted vertex with the highest
 * reach, prints its tree and deletes what it reaches. printDomTree instead prints a dominator tree
 * built by findDominators, and every traversal runs through the iterative dfs, driven by Visitor
 * callbacks.
 */
package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntEnumeration;
import com.ibm.jvm.util.IntegerArray;
import com.ibm.jvm.util.IntegerStack;
import com.ibm.jvm.util.SvcdumpProperties;
import com.ibm.jvm.util.TreeBitSet;
import com.ibm.jvm.util.html.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

/**
 * Vertex 0 is treated as a dummy parent: findStrongComponents reserves it in the component graph,
 * and findDominators and toString start their searches from it.
 */
public final class NewGraph extends Base {
   static DateFormat df = DateFormat.getTimeInstance();

   static boolean xml;

   /**
    * Before complete() this holds the flushed ids in sorted order, paired with vertexIndexes. From
    * complete() on, it is ordered by vertex index, so get(index) returns that vertex's id.
    */
   IntegerArray vertexIds = new IntegerArray();
   /**
    * Index of each entry of vertexIds while building. complete() nulls it, and idToIndex later
    * rebuilds it as the partner of orderedVertexIds.
    */
   IntegerArray vertexIndexes = new IntegerArray();
   /**
    * Size per vertex index. Every new vertex starts at 1 (see idToIndex).
    */
   IntegerArray vertexSizes = new IntegerArray();
   IntegerArray orderedVertexIds;
   /**
    * Per vertex index, a TreeBitSet handle holding the child indexes. 0 is treated as "no
    * children" by dfs and findStrongComponents.
    */
   Edges edges = new Edges();
   /**
    * Ids created since the last flush, mapped to their indexes. It is flushed into the sorted
    * arrays at 500000 entries or on complete().
    */
   HashMap indexCache;

   /**
    * Set by findStrongComponents: the component-graph index of each vertex index of this graph.
    */
   int[] dagIndex;

   /**
    * Per vertex index, the summed size (or count) of vertices reachable from it. It excludes the
    * vertex itself, since transitiveClosure only collects children.
    */
   int[] reach;

   /**
    * Component graph built by findStrongComponents. isRoot reads it, so it must stay set until
    * root checks are done.
    */
   NewGraph dag;

   PrintClient client;

   /**
    * Number of vertices created so far. Indexes run from 0 to size-1.
    */
   int size;

   /**
    * Marks vertices that have an incoming edge from another vertex. transitiveClosure starts only
    * from the unmarked ones.
    */
   BitSet isNotRoot = new BitSet();

   /**
    * Vertices removed by deleteTree. Every dfs skips them, both as start and as child.
    */
   BitSet deleted = new BitSet();

   /**
    * Range of ids seen so far, used only for the interpolated search position in idToIndex.
    */
   int lowestId = Integer.MAX_VALUE;
   int highestId = 0;

   boolean recordParents;

   Edges parents;

   /**
    * Once true, idToIndex no longer creates vertices: unknown ids give -1.
    */
   boolean complete = false;

   static boolean doFreeze = false;

   Document doc = new Document();

   /**
    * When true, reach sums vertex sizes even if sizeMatters is off.
    */
   boolean exact = false;

   public boolean nofinal;

   /*
    * The digraph always has a dummy vertex 0, which is the parent
    * of all the real roots.
    */
   public NewGraph() {
      // Field initializers such as maxdepth = 50 run before this body, so the property values set
      // here always replace them. prune defaults to 10000 in size mode and 1000 otherwise.
      doc.setPlainText(!SvcdumpProperties.getBooleanProperty("svcdump.output.html", false));
      maxdepth = SvcdumpProperties.getIntProperty("findroots.depth", 1000);
      sizeMatters = SvcdumpProperties.getBooleanProperty("findroots.sizematters", false);
      prune = SvcdumpProperties.getIntProperty("findroots.prune", sizeMatters ? 10000 : 1000);
      maxroots = SvcdumpProperties.getIntProperty("findroots.maxroots", 20);
      exact = SvcdumpProperties.getBooleanProperty("findroots.exact", false);
      verbose = true;
   }

   /**
    * Maps a freeze name to the temporary file holding the serialized object.
    */
   HashMap frozenObjects = new HashMap();

   /**
    * Mirror of the graph built by random, filled with the same vertices and edges.
    */
   static BruteGraph brute;

   String className() {
      return "NewGraph";
   }

   /**
    * The visited field is shared across calls, so each call only counts vertices no earlier call
    * has entered. For example, if reachFrom(A) covers A (size 2) and B (size 3) and returns 5, a
    * later reachFrom(B) returns 0, because dfs stops at a visited start.
    */
   public int reachFrom(int id) {
      complete();

      if (visited == null) {
         visited = new BitSet();
      }

      int index = idToIndex(id);
      Integer total = (Integer)
         dfs(new Visitor() {
            int total = 0;
            void enterNode(int index, int depth) {
               total += vertexSizes.get(index);
            }
            Object result() {
               return new Integer(total);
            }
         }, index, visited);
      return total.intValue();
   }

   /**
    * Child indexes are turned back into ids through vertexIds, which is in index order only after
    * complete(). This method does not call complete() itself.
    */
   public IntEnumeration getChildren(int id) {
      int index = idToIndex(id);
      assert_(index >= 0);
      final IntEnumeration enumeration = 
         TreeBitSet.elements(edges.get(index));

      class WrapIntEnumeration implements IntEnumeration {
         IntEnumeration e;

         WrapIntEnumeration(IntEnumeration e) {
            this.e = e;
         }

         public boolean hasMoreElements() {
            return e.hasMoreElements();
         }

         public Object nextElement() {
            return new Integer(nextInt());
         }

         public int nextInt() {
            int index = e.nextInt();
            return vertexIds.get(index);
         }

         public void reset() {
            e.reset();
         }
      };

      return new WrapIntEnumeration(enumeration);
   }

   /**
    * Always ends in an Error thrown by assert_.
    */
   public int reachableVertices(int id) {
      assert_(false);
      return 0;
   }

   public int reachableSize(int id) {
      assert_(false);
      return 0;
   }

   /**
    * Serializes the object to a fresh temporary file and files it under the name. Any failure is
    * rethrown as an Error.
    */
   void freeze(Object object, String filename) {
      log("freeze " + filename);
      try {
         File tempfile = File.createTempFile("tmp", ".freeze");
         FileOutputStream fos = new FileOutputStream(tempfile);
         ObjectOutputStream out = new ObjectOutputStream(fos);
         out.writeObject(object);
         out.close();
         frozenObjects.put(filename, tempfile);
         log("freeze " + filename + " complete");
      } catch (Exception e) {
         throw new Error("Error freezing object: " + e);
      }
   }

   /**
    * Reading removes the name and deletes the file, so each frozen object can be unfrozen once. An
    * unknown name gives a null File, whose exception is also rethrown as an Error.
    */
   Object unfreeze(String filename) {
      log("unfreeze " + filename);
      try {
         File tempfile = (File) frozenObjects.get(filename);
         FileInputStream fis = new FileInputStream(tempfile);
         ObjectInputStream in = new ObjectInputStream(fis);
         Object result = in.readObject();
         in.close();
         frozenObjects.remove(filename);
         tempfile.delete();
         log("unfreeze " + filename + " complete");
         return result;
      } catch (Exception e) {
         throw new Error("Error unfreezing object: " + e);
      }
   }

   /**
    * TreeBitSet.set may return a different handle, so the result is stored back into edges.
    */
   void addEdgeByIndex(int parent, int child) {
      edges.put(parent, TreeBitSet.set(edges.get(parent), child));
   }

   /**
    * Both ids are mapped first, which creates any vertex not yet seen. Unlike addVertex with
    * children, it never records parents.
    */
   public void addEdge(int parent, int child) {
      parent = idToIndex(parent);
      child = idToIndex(child);
      edges.put(parent, TreeBitSet.set(edges.get(parent), child));
   }

   /**
    * Moves cached ids into the id and index arrays, then sorts ids with their indexes passed
    * along, so later indexOf lookups search a sorted table.
    */
   void flushCache() {
      if (indexCache == null) return;
      Integer[] e = (Integer[]) indexCache.keySet().toArray(new Integer[0]);
      for (int j=0; j<e.length; j++) {
         Integer i = (Integer) indexCache.get(e[j]);
         vertexIndexes.add(i);
         vertexIds.add(e[j]);
      }
      vertexIds.sort(vertexIndexes);
      indexCache = null;
   }

   /**
    * Sorting the indexes with the ids passed along puts vertexIds into index order. vertexIndexes
    * is then dropped, because it no longer matches any id ordering.
    */
   void complete() {
      if (!complete) {
         flushCache();
         vertexIndexes.sort(vertexIds);
         vertexIndexes = null;
         complete = true;
      }
   }

   /**
    * Returns the dense index for an id. Before complete() it creates the vertex if the id is new;
    * after complete() it only looks ids up.
    */
   public int idToIndex(int id) {
      if (complete) {
         // Built lazily on the first lookup after complete(): a sorted copy of the ids, with their
         // indexes.
         if (orderedVertexIds == null) {
            orderedVertexIds = new IntegerArray();
            vertexIndexes = new IntegerArray();
            for (int i=0; i<vertexIds.size(); i++) {
               orderedVertexIds.add(vertexIds.get(i));
               vertexIndexes.add(i);
            }
            orderedVertexIds.sort(vertexIndexes);
         }
         int j = orderedVertexIds.indexOf(id);
         if (j == -1) {
            System.out.println("warning! could not find id "+hex(id));
            return -1;
         }
         return vertexIndexes.get(j);
      }

      // Linear interpolation over the id range. For example, lowest 100, highest 300, size 50 and
      // id 200 give (100 / 200) * 50 = 25. The result goes to indexOf as a position hint.
      int guess = -1;
      if (size > 0) {
         guess = (int) (((float) id - lowestId) /
                        ((float) highestId - lowestId) * size);
      }
      int j = vertexIds.indexOf(id, guess);
      int i;
      if (j == -1) {
         Integer ii = new Integer(id); // potential bottleneck!
         if (indexCache == null) {
            indexCache = new HashMap();
         }
         Integer dup = (Integer) indexCache.get(ii);
         if (dup == null) {
            // Each per-index list grows together with the vertex, so edges, parents (when
            // recording) and vertexSizes keep one slot per index.
            edges.add(0);
            if (recordParents) {
               parents.add(0);
            }
            vertexSizes.add(1);
            // Every cached id is also counted in size and later flushed, so this yields the next
            // unused index. For example, 10 flushed ids plus 3 cached give index 13.
            i = vertexIds.size() + indexCache.size();
            Integer value = new Integer(i);
            indexCache.put(ii, value);
            if (indexCache.size() == 500000) {
               flushCache();
            }
            if (id < lowestId) {
               lowestId = id;
            } else if (id > highestId) {
               highestId = id;
            }
            size++;
         } else {
            i = dup.intValue();
         }
      } else {
         i = vertexIndexes.get(j);
      }
      return i;
   }

   /**
    * Used by reachFrom and created on its first call. It persists across calls.
    */
   BitSet visited;

   /**
    * Reset by the constructor from findroots.depth; this also holds for maxroots, prune and
    * sizeMatters.
    */
   int maxdepth = 50;

   int maxroots = 20;

   int prune = 100;

   boolean sizeMatters = true;

   /**
    * Parents only get a slot for vertices created after this call, so it must be enabled before
    * any vertex is added.
    */
   public void setRecordParents(boolean recordParents) {
      this.recordParents = recordParents;
      parents = new Edges();
   }

   /**
    * Maps the recorded parent indexes of the vertex back to ids. complete() must be done first, so
    * that vertexIds is in index order.
    */
   public int[] getParents(int id) {
      assert_(recordParents);
      complete();
      int index = idToIndex(id);
      int set = parents.get(index);
      int[] result = new int[TreeBitSet.numberOfElements(set)];
      int r = 0;
      for (IntEnumeration e = TreeBitSet.elements(set); e.hasMoreElements(); ) {
         int i = e.nextInt();
         result[r++] = vertexIds.get(i);
      }
      return result;
   }

   /**
    * For each vertex with no recorded parent, empties its parent set and writes -1 into its
    * vertexIds slot. The return value counts those vertices.
    */
   public int pruneLeaves() {
      assert_(recordParents);
      complete();
      int leaves = 0;

      for (int i=0; i<size; i++) {
         int set = parents.get(i);
         int numberOfParents = TreeBitSet.numberOfElements(set);
         if (numberOfParents == 0) {
            IntEnumeration e = TreeBitSet.elements(set);
            while (e.hasMoreElements()) {
               e.nextInt();
            }
            parents.put(i, 0);
            vertexIds.put(i, -1);
            leaves++;
         }
      }

      return leaves;
   }

   /**
    * Adds to the size no matter what sizeMatters says, so the default 1 grows. For example, adding
    * 40 gives 41.
    */
   public void addToVertex(int id, int size) {
      int index = idToIndex(id);
      vertexSizes.put(index, vertexSizes.get(index)+size);

   }

   /**
    * When sizeMatters is off the size argument is ignored, and the vertex keeps its current size
    * (1 if new).
    */
   public void addVertex(int id, int size) {
      int index = idToIndex(id);
      if (sizeMatters) {
         vertexSizes.put(index, size);
      }
   }

   /**
    * Child bits are collected in m and stored once at the end. With recordParents on, each child
    * also gains this vertex in its parent set.
    */
   public void addVertex(int id, int[] children, int size) {
      int index = idToIndex(id);
      if (sizeMatters) {
         vertexSizes.put(index, size);
      }
      int m = edges.get(index);
      for (int i=0; i<children.length; i++) {
         int childIndex = idToIndex(children[i]);
         m = TreeBitSet.set(m, childIndex);
         if (recordParents) {
            int l = childIndex;
            parents.put(l, TreeBitSet.set(parents.get(l), index));
         }
      }
      edges.put(index, m);
   }

   /**
    * Indents three spaces per depth level. It prints the reach, the id in hex and the client's
    * name, and flags children met again.
    */
   void printNode(int index, int depth, boolean notVisited) {
      int id = vertexIds.get(index);
      int reach = this.reach[index];
      for (int i=0; i<depth; i++) {
         System.out.print("   ");
      }
      System.out.println(reach+" 0x"+hex(id)+" "+
                         client.getName(id)+(notVisited ? "" : " (already visited)"));
   }

   /**
    * Requires reach and client to be set, as print does. Children are sorted by getCount, which is
    * their reach.
    */
   void printTree(int root) {
      complete();

      log("begin printTree");
      printNode(root, 0, true);
      dfs(new Visitor() {
         int count = 0;
         void visitChild(int parent, int child, boolean doEnter, int depth){
            // Children with reach below prune are not printed at all.
            if (reach[child] < prune) return;
            printNode(child, depth, doEnter);
         }
         // Descends only below maxdepth and only into vertices whose reach exceeds prune.
         boolean continueSearch(int n, int depth){
            return depth < maxdepth && reach[n] > prune;
         }
         boolean sort(){
            return true;
         }
         int getCount(int n){
            return reach[n];
         }
      }, root);
      log("end printTree");
   }

   /**
    * find ancestor with lowest semi
    */
   int ancestorWithLowestSemi(int v, int[] ancestor, BitSet ancestorIsArc, int[] semi, int[] _label) {
      // Follows the ancestor array only across vertices already linked, keeping the one whose
      // label has the lowest value in semi. There is no path compression, so each call walks the
      // whole linked chain.
      int ancestorWithLowestSemi = v;
      while (ancestorIsArc.get(v)) {
         int k = semi[_label[v]];
         int l = semi[_label[ancestorWithLowestSemi]];
         if (k < l) {
            ancestorWithLowestSemi = v;
         }
         v = ancestor[v];
      }
      return ancestorWithLowestSemi;
   }

   /**
    * Linking only marks w, so ancestorWithLowestSemi may step from w to its ancestor.
    */
   void link(int v, int w, BitSet ancestorIsArc) {
      ancestorIsArc.set(w);
   }

   /**
    * Computes immediate dominators from vertex 0 in the manner of Lengauer–Tarjan. Every vertex
    * must be reachable from 0: otherwise vertex[] keeps 0 in unfilled slots and the assert in the
    * main loop throws.
    */
   NewGraph findDominators() {
      log("begin findDominators");
      int size = this.size;
      // semi is used twice. First it holds each vertex's predecessor set as a TreeBitSet handle.
      // The reverse loop then replaces that set with the vertex's semidominator.
      int[] dfnum = new int[size];
      int[] vertex = new int[size];
      int[] parent = new int[size];
      int[] semi = new int[size];
      int[] idom = new int[size];
      int[] bucket = new int[size];
      BitSet ancestorIsArc = new BitSet();

      for (int i=0; i<size; i++) {
         idom[i] = -1;
      }

      // Numbers vertices in DFS order from 1. The start vertex 0 keeps dfnum 0 and vertex[0] 0,
      // because no visitChild reaches it as a child.
      class AssignDfnum extends Visitor {
         int N = 1;
         int[] dfnum;
         int[] vertex;
         int[] parent;
         int[] pre;
         AssignDfnum(int[] dfnum, int[] vertex, int[] parent, int[] pre) {
            this.dfnum = dfnum;
            this.vertex = vertex;
            this.parent = parent;
            this.pre = pre;
         }
         void visitChild(int parent, int child, boolean doEnter, int depth){
            if (doEnter) {
               dfnum[child] = N;
               vertex[N] = child;
               this.parent[child] = parent;
               N++;
            }
            // Every edge is recorded, including those into vertices already numbered, so the
            // predecessor sets are complete.
            pre[child] = TreeBitSet.set(pre[child], parent);
         }
         Object result(){ return null; }
      }

      dfs(new AssignDfnum(dfnum, vertex, parent, semi), 0);

      // Labels alias the semi array, so label updates and semidominator updates are the same
      // writes.
      int[] _label = semi;

      // Processes vertices from the highest DFS number down, so every vertex numbered above u
      // already has its semidominator when u is handled.
      for (int i = size-1; i >= 1; --i) {
         int u = vertex[i];
         assert_(u != 0);
         int c = parent[u];
         int s = c;
         IntEnumeration e = TreeBitSet.elements(semi[u]);
         while (e.hasMoreElements()) {
            int v = e.nextInt();
            int s2;
            // A predecessor numbered at or below u is a candidate itself. One numbered higher
            // contributes the label found by searching its linked ancestors.
            if (dfnum[v] <= dfnum[u]) {
               s2 = v;
            } else {
               s2 = _label[ancestorWithLowestSemi(v, parent, ancestorIsArc, dfnum, _label)];
            }
            if (dfnum[s2] < dfnum[s]) {
               s = s2;
            }
         }
         // The predecessor set is no longer needed once s is known, so its handle is freed before
         // the slot is overwritten.
         TreeBitSet.free(semi[u]);
         semi[u] = s;
         bucket[s] = TreeBitSet.set(bucket[s], u);
         link(c, u, ancestorIsArc);
         e = TreeBitSet.elements(bucket[c]);
         while (e.hasMoreElements()) {
            int v = e.nextInt();
            int y = ancestorWithLowestSemi(v, parent, ancestorIsArc, dfnum, _label);
            // Equal semidominators give the final idom c at once. Otherwise y is stored with the
            // top bit set and resolved later.
            if (_label[y] == _label[v]) {
               idom[v] = c;
            } else {
               idom[v] = (0x80000000|y);
            }
         }
         TreeBitSet.free(bucket[c]);
         bucket[c] = 0;
      }

      // Runs in DFS order, so the deferred y, which is an ancestor, is already final. For example,
      // 0x80000005 masks to 5 and copies idom[5].
      for (int i=1; i<size; i++) {
         int j = vertex[i];
         if (idom[j] < 0) {
            assert_(idom[j] != -1);
            idom[j] = idom[idom[j] & 0x7fffffff];
         }
      }

      // Vertex 0 is never processed in the reverse loop, so its predecessor set is freed here.
      TreeBitSet.free(semi[0]);

      dfnum = vertex = parent = semi = bucket = _label = null;

      log("end findDominators");

      // Creating every id first, in index order, gives the new graph the same indexes as this one,
      // so sizes can be copied by index.
      NewGraph dag = new NewGraph();
      for (int i=0; i<size; i++) {
         dag.idToIndex(vertexIds.get(i));
      }

      // Each vertex becomes a child of its immediate dominator. Vertex 0 gets no parent and no
      // copied size.
      for (int i=1; i<size; i++) {
         dag.addEdge(vertexIds.get(idom[i]), vertexIds.get(i));
         dag.vertexSizes.put(i, vertexSizes.get(i));
      }
      dag.complete();
      return dag;
   }

   /**
    * Marks each vertex reachable from vertex at exit. All later dfs calls then skip them, so each
    * print round drops what the previous root reached.
    */
   public void deleteTree(int vertex){
      dfs(new Visitor() {
         void exitNode(int n){
            deleted.set(n);
         }
      }, vertex);
   }


   /**
    * Throws Error rather than relying on Java assertions, so these checks always run.
    */
   static void assert_(boolean x) {
      if (!x) throw new Error("assert failed!");
   }

   NewGraph findStrongComponents() {
      // this should examine each edge u -> v once.

      log("begin findStrongComponents");
      // Path-based strong component search over all vertices. s holds vertices not yet in a
      // component, path holds candidate component roots, and components are numbered from 1 in the
      // order they finish.
      int[] sc = (int[]) dfs(new Visitor() {
         IntegerStack s = new IntegerStack();
         IntegerStack path = new IntegerStack();
         int[] pre = new int[size];
         int[] sc = new int[size];
         int cnt0 = 0;
         int cnt1 = 1;
         void init() {
            for (int i=0; i<size; i++) {
               sc[i] = -1;
            }
         }
         // pre gives each vertex its discovery order, which is what path entries are compared by.
         void enterNode(int v, int depth) {
            pre[v] = cnt0++;
            s.push(v);
            path.push(v);
         }
         // An edge to a vertex already visited but not yet assigned to a component closes a cycle.
         // Path roots discovered after that vertex are popped, merging them into one component.
         void visitChild(int parent, int child, boolean doEnter, int depth) {
            if (!doEnter) {
               if (sc[child] != -1) return;
               while (pre[path.peek()] > pre[child]) {
                  path.pop();
               }
            }
         }
         // If w is still the top candidate root, every vertex above w on s, plus w itself, forms
         // one component.
         void exitNode(int w) {
            if (path.peek() == w) {
               int x;
               path.pop();
               do {
                  x = s.pop();
                  sc[x] = cnt1;
               } while (x != w);
               cnt1++;
            }
         }
         Object result() {
            return sc;
         }
      });


      log("create dag");
      // Component numbers start at 1, so creating id 0 first reserves dag index 0 for the dummy
      // root. Marking it keeps transitiveClosure from starting there.
      dag = new NewGraph();
      dagIndex = new int[size];
      dag.idToIndex(0);
      dag.isNotRoot.set(0);

      for (int i=0; i<size; i++) {
         if (deleted.get(i)) continue;
         int m = edges.get(i);
         // Each new dag vertex starts with size 1, and member sizes are added on top.
         int j = dag.idToIndex(sc[i]);
         dagIndex[i] = j;
         dag.vertexSizes.put(j, dag.vertexSizes.get(j) + vertexSizes.get(i));
         // A vertex with no children still contributes its size to its component before being
         // skipped.
         if (m == 0) continue;
         for (IntEnumeration e = TreeBitSet.elements(m); e.hasMoreElements(); ) {
            int l = e.nextInt();
            if (deleted.get(l)) continue;
            dagIndex[l] = dag.idToIndex(sc[l]);
            if (sc[i] != sc[l]) {
               dag.addEdge(sc[i], sc[l]);
               dag.isNotRoot.set(dagIndex[l]);
            }
         }
      }

      // Takes back the starting 1 that idToIndex gave each component. For example, members of
      // sizes 3 and 5 give 1 + 3 + 5 - 1 = 8. Components with no incoming edge become children of
      // dag vertex 0.
      for (int i=1; i<dag.size; i++) {
         dag.vertexSizes.put(i, dag.vertexSizes.get(i) - 1);
         if (!dag.isNotRoot.get(i)) {
            dag.addEdgeByIndex(0, i);
         }
      }

      dag.complete();

      log("end findStrongComponents");

      return dag;
   }

   /**
    * Throws if no undeleted vertex belongs to the component, because the array is empty.
    */
   int dagIdToId(int id) {
      int[] ids = dagIdToIds(id);
      return ids[0];
   }

   /**
    * id is a component number. It scans all vertices, so the cost grows with size.
    */
   int[] dagIdToIds(int id) {
      id = dag.idToIndex(id);
      IntegerArray a = new IntegerArray();
      for (int i=0; i<size; i++) {
         if (!deleted.get(i) && dagIndex[i] == id) {
            a.add(vertexIds.get(i));
         }
      }
      return a.toArray();
   }

   /**
    * j is a vertex index of this graph. The result is true when its component has no incoming edge
    * from another component.
    */
   boolean isRoot(int j){
      return !dag.isNotRoot.get(dagIndex[j]);
   }

   /**
    * Class representing a user of NewGraph.dfs().
    */
   abstract class Visitor {
      /**
       * Every callback defaults to doing nothing or continuing, so each visitor overrides only
       * what it needs.
       */
      void init() {}
      void enterNode(int n, int count){}
      boolean continueSearch(int n, int depth) { return true; }
      void visitChild(int parent, int child, boolean doEnter, int depth){}
      void visitChildAtExit(int parent, int child){}
      void exitNode(int n){}
      boolean ignoreDownEdges(){ return false; }
      Object result(){ return null; }
      boolean sort(){ return false; }
      int getCount(int n){ return 0; }
      /**
       * Returns null for a vertex without children, which dfs treats as an immediate exit. With
       * sort() it returns the children ordered by getCount.
       */
      IntEnumeration elements(int n){
         IntEnumeration e = null;
         int m = edges.get(n);
         if (m != 0) {
            e = TreeBitSet.elements(m);
            if (sort()) {
               SortedIntEnumeration se = new SortedIntEnumeration();
               while (e.hasMoreElements()) {
                  int l = e.nextInt();
                  se.add(l, getCount(l));
               }
               se.sort();
               return se;
            }
         }
         return e;
      }
   }

   /**
    * Tries every vertex as a start with one shared visited set, so each vertex is entered exactly
    * once across the whole call.
    */
   Object dfs(Visitor visitor) {
      BitSet visited = new BitSet();
      Stack iterators = new Stack();
      IntegerStack s = new IntegerStack();
      visitor.init();

      for (int i=0; i<size; i++) {
         dfs(visitor, iterators, s, visited, i);
      }
      return visitor.result();
   }

   /**
    * Perform a depth-first search that excludes subtrees rooted by
    * visited nodes.
    */
   Object dfs(Visitor visitor, int start) {
      return dfs(visitor, start, new BitSet());
   }

   /**
    * The caller's visited set is updated in place, so it can be shared between calls.
    */
   Object dfs(Visitor visitor, int start, BitSet visited) {
      Stack iterators = new Stack();
      IntegerStack s = new IntegerStack();
      visitor.init();
      dfs(visitor, iterators, s, visited, start);
      return visitor.result();
   }

   /**
    * Iterative DFS: s holds the current path and iterators holds each path vertex's pending
    * children.
    */
   Object dfs(Visitor visitor, Stack iterators, IntegerStack s, BitSet visited, int start) {
      // A visited or deleted start produces only the visitor's current result, with no callbacks.
      if (visited.get(start) || deleted.get(start)) {
         return visitor.result();
      }
      // The children are fetched before enterNode, so they are read at the point the vertex is
      // entered.
      IntEnumeration e = visitor.elements(start);
      visitor.enterNode(start, s.depth());
      s.push(start);
      iterators.push(e);
      visited.set(start);
      while (!s.empty()) {
         int m = s.peek();
         e = (IntEnumeration) iterators.peek();
         boolean success = false;
         if (e != null) {
            // When the search is cut off or the children run out, the enumeration is replayed so
            // visitChildAtExit sees every undeleted child. transitiveClosure relies on this.
            if (!visitor.continueSearch(m, s.depth()) || !e.hasMoreElements()) {
               e.reset();
               while (e.hasMoreElements()) {
                  int l = e.nextInt();
                  if (deleted.get(l)) continue;
                  visitor.visitChildAtExit(m, l);
               }
            } else {
               // A deleted child is skipped without popping, so the loop takes the same vertex's
               // next child.
               int l = e.nextInt();
               if (deleted.get(l)) continue;
               // visitChild is called for every undeleted edge, including edges to vertices
               // already visited. Only unvisited children are entered.
               boolean doEnter = !visited.get(l);
               visitor.visitChild(m, l, doEnter, s.depth());
               if (!doEnter) continue;
               visited.set(l);
               visitor.enterNode(l, s.depth());
               e = visitor.elements(l);
               s.push(l);
               iterators.push(e);
               success = true;
            }
         }
         // Exits the vertex in post-order, after all its entered children have been exited.
         if (!success) {
            visitor.exitNode(m);
            s.pop();
            iterators.pop();
         }
      }
      return visitor.result();
   }

   /**
    * Builds, per vertex, the set of vertices reachable from it, then turns that into reach. Each
    * child's set is finished at its exit, before its parent ORs it in at visitChildAtExit.
    */
   void transitiveClosure() {
      // this should examine each edge u -> v once.

      log("begin transitiveClosure");

      // The component graph's id table is dropped. After this call only index-based data such as
      // reach and isNotRoot is usable on it.
      vertexIds = null;

      Visitor visitor = new Visitor(){
         boolean ignoreDownEdges() {
            return true;
         }
         void visitChild(int node, int child, boolean doEnter, int depth) {
            tc[node] = TreeBitSet.set(tc[node], child);
         }
         void visitChildAtExit(int node, int child) {
            if (tc[child] != 0) {
               tc[node] = TreeBitSet.or(tc[node], tc[child]);
            }
         }
         void exitNode(int n) {
            // finish the closure
            tc[n] = TreeBitSet.close(tc[n]);
         }
         Object result() {
            return tc;
         }
         int[] tc = new int[size];
      };

      BitSet visited = new BitSet();
      Stack iterators = new Stack();
      IntegerStack s = new IntegerStack();
      visitor.init();

      // Starts only from vertices without an incoming edge. On a component graph these reach every
      // other vertex, so each vertex's set gets built.
      for (int i=0; i<size; i++) {
         if (!isNotRoot.get(i)) {
            dfs(visitor, iterators, s, visited, i);
         }
      }
      int[] tc = (int[]) visitor.result();

      log("calculate reachability");

      reach = new int[size];
      for (int i=0; i<size; i++) {
         if (tc[i] != 0) {
            // Size mode sums member sizes, while count mode takes the set size. For example, sets
            // {2,5} with sizes 8 and 4 give 12 or 2.
            if (exact || sizeMatters) {
               IntEnumeration e = TreeBitSet.elements(tc[i]);
               while (e.hasMoreElements()) {
                  int l = e.nextInt();
                  reach[i] += vertexSizes.get(l);
               }
            } else {
               reach[i] = TreeBitSet.numberOfElements(tc[i]);
            }
         }
      }

      // The closure sets are only needed for reach, so every handle is released.
      for (int i=0; i<size; i++) {
         TreeBitSet.free(tc[i]);
      }

      log("end transitiveClosure");
   }


   /**
    * Allocates 1000 arrays of 100000 bytes between explicit collection and finalization requests.
    */
   void gc() {
      log("enter gc");
      System.gc();
      for (int i=0; i<1000; i++) {
         byte[] b = new byte[100000];
         b[i] = (byte) (i<<1);
         if (b[99] == 33) {
            System.out.println("yes");
         }
      }
      System.gc();
      Runtime.getRuntime().gc();
      Runtime.getRuntime().runFinalization();
      log("exit gc");
   }

   /**
    * Collects first, so the TreeBitSet usage and free figures are logged after garbage is
    * reclaimed.
    */
   void message(String message) {
      gc();
      log(message+", bits heap usage "+TreeBitSet.usage()+" free "+TreeBitSet.freeMemory());
   }

   public void print(PrintClient client) {
      complete();

      message("begin analysis");

      this.client = client;

      log("number of vertexes = "+vertexIds.size());

      // Components and closure are recomputed each round, because the deletions from the previous
      // round change the graph.
      for (int j=0; j<maxroots; j++) {
         int root = 0, max = -1;
         System.out.println("*** doing root "+j+" ***");
         System.out.println("");

         findStrongComponents();
         dag.transitiveClosure();
         // Every vertex takes the reach of its component, so all members of a cycle share one
         // value.
         reach = new int[size];
         for (int i=0; i<size; i++) {
            reach[i] = dag.reach[dagIndex[i]];
         }
         dag = null;

         message("after trans closure");

         // Ties keep the lower index, because only a strictly greater reach replaces the current
         // pick.
         for (int i=0; i<vertexIds.size(); i++) {
            int reachable = reach[i];
            if (reachable > max && !deleted.get(i)) {
               max = reachable;
               root = i;
            }
         }
         int id = vertexIds.get(root);
         log("max reach = "+max+" for vertex "+hex(id)+" "+client.getName(id));

         printTree(root);
         deleteTree(root);
      }
   }

   /**
    * Same analysis as print, run once, printing only the tree of the given id without deleting
    * anything.
    */
   public void print(PrintClient client, int id) {
      complete();

      this.client = client;

      log("number of vertexes = "+vertexIds.size());

      findStrongComponents();
      dag.transitiveClosure();
      reach = new int[size];
      for (int i=0; i<size; i++) {
         reach[i] = dag.reach[dagIndex[i]];
      }
      dag = null;

      int root = idToIndex(id);
      printTree(root);
   }

   public Vertex[] getRoots() {
      complete();

      findStrongComponents();
      dag.transitiveClosure();
      // Unlike print, reach here is the component graph's array, so it is indexed by component,
      // not by vertex.
      reach = dag.reach;

      Vector results = new Vector();
      for (int i=1; i<size; i++) {
         if (isRoot(i)) {
            results.add(new Vertex(this, i));
         }
      }
      // Dropped only after the loop, because isRoot reads dag.
      dag = null;

      return (Vertex[]) results.toArray(new Vertex[0]);
   }

   /**
    * Hanging every source-component vertex under 0 makes every vertex reachable from 0, as
    * findDominators requires. The dominator tree is then analyzed with its dummy root deleted.
    */
   public void printDomTree(PrintClient client) {
      message("begin analysis");

      complete();

      this.client = client;

      findStrongComponents();
      message("after find strong components");

      for (int j=1; j<size; j++) {
         if (isRoot(j)) {
            addEdgeByIndex(0, j);
         }
      }

      NewGraph dt = findDominators();
      dt.deleted.set(0);

      dt.print(client);
   }

   /**
    * Builds a graph with vertices 1..numVertexes, each of size 0. It prints the edges in DOT form
    * and mirrors everything into brute.
    */
   static NewGraph random(int seed, int numVertexes, int numEdges) {
      Random random = new Random(seed);
      NewGraph graph = new NewGraph();
      brute = new BruteGraph();
      brute.prune = 0;
      System.out.println("digraph G {");
      for (int i=1; i<=numVertexes; i++) {
         graph.addVertex(i, 0);
         brute.addVertex(i);
      }
      brute.sort();
      // Self-loops are redrawn, but a repeated pair still counts toward numEdges even though the
      // bit set already holds it.
      for (int i=0; i<numEdges; ) {
         int parent = 1+random.nextInt(numVertexes);
         int child = 1+random.nextInt(numVertexes);
         if (parent != child) {
            graph.addEdge(parent, child);
            brute.addEdgeByIndex(parent-1, child, true);
            System.out.println("    "+parent+" -> "+child+";");
            i++;
         }
      }
      System.out.println("}");
      return graph;
   }

   /**
    * Builds a sample graph with vertices 0..12, named a..m by the client, and runs the full root
    * search on it.
    */
   public static void main(String[] args) {
      NewGraph digraph = new NewGraph();
      digraph.addEdge(0, 1);
      digraph.addEdge(0, 2);
      digraph.addEdge(1, 3);
      digraph.addEdge(1, 6);
      digraph.addEdge(2, 4);
      digraph.addEdge(2, 7);
      digraph.addEdge(3, 5);
      digraph.addEdge(3, 6);
      digraph.addEdge(4, 2);
      digraph.addEdge(4, 7);
      digraph.addEdge(5, 8);
      digraph.addEdge(5, 10);
      digraph.addEdge(6, 9);
      digraph.addEdge(7, 12);
      digraph.addEdge(8, 11);
      digraph.addEdge(9, 8);
      digraph.addEdge(10, 11);
      digraph.addEdge(11, 12);
      digraph.addEdge(11, 1);
      digraph.print(new PrintClient(){
         char[] ids = new char[]{
            'a','b','c','d','e','f','g','h','i','j','k','l','m'};
         public String getName(int id) {
            return ""+ids[id];
         }
      });
      System.exit(1);
      digraph.client = new PrintClient(){
            char[] ids = new char[]{
               'a','b','c','d','e','f','g','h','i','j','k','l','m'};
            public String getName(int id) {
               return ""+ids[id];
            }
         };
      System.out.println(digraph);
   }

   /**
    * Prints each edge met by a dfs from vertex 0 as a DOT line, including edges into vertices
    * already visited. client must be set first.
    */
   public String toString() {
      String dotEdges = (String) dfs(new Visitor() {
            StringBuffer buff = new StringBuffer();
            void visitChild(int parent, int child, boolean doEnter, int depth){
               String from = client.getName(vertexIds.get(parent));
               String to = client.getName(vertexIds.get(child));
               buff.append("    "+from+" -> "+to+";\n");
            }
            Object result(){ return buff.toString(); }
         }, 0);
      return "digraph G {\n"+dotEdges+"}";
   }

   public void check() {}

   public void activate() {}

   public boolean active() {
      return true;
   }
}
