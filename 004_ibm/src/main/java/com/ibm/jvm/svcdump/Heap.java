/*
 * Gives access to one Jvm's heap. getObjects walks chunk headers through the main heap, then the
 * transient heap, then each matching thread's cache block, and returns HeapObjects that getObject
 * caches by address. checkHeapScanned builds a reference graph once by calling jvm.scanHeap with
 * this object, whose id-based dump callbacks add vertices. Reachability counts and
 * depthFirstSearch both run on that graph.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.findroots.HeapdumpContentHandler;
import com.ibm.jvm.findroots.SimpleGraph;
import com.ibm.jvm.findroots.Visitor;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.WeakHashMap;

public class Heap extends Base implements HeapdumpContentHandler {
   Jvm jvm;
   AddressSpace space;
   int numberOfObjects;
   Heap us;
   SimpleGraph graph;
   WeakHashMap objectCache = new WeakHashMap();
   /**
    * Keyed by class name and filled by getClass.
    */
   WeakHashMap classCache = new WeakHashMap(); // useful for getClass()

   Heap(Jvm jvm) {
       us = this;
      this.jvm = jvm;
      this.space = jvm.space;
   }

   /**
    * Tries the name cache, then jvm.classes, then the class of each heap object in turn. The last
    * step can walk the whole heap, and null comes back when nothing matches.
    */
   public HeapClass getClass(String name) {
      HeapClass cl;
      cl = (HeapClass)classCache.get(name);
      if (cl != null) {
         return cl;
      }
      // look in the list of classes we know about
      for (Enumeration e = jvm.classes.elements(); e.hasMoreElements(); ) {
         cl = (HeapClass)e.nextElement();
         if (cl.getName().equals(name)) {
            classCache.put(name, cl);
            return cl;
         }
      }
      // get all class nodes from heap
      for (Enumeration e = getObjects(); e.hasMoreElements(); ) {
         HeapObject object = (HeapObject)e.nextElement();
         cl = object.getHeapClass();
         if (cl.getName().equals(name)) {
            classCache.put(name, cl);
            return cl;
         }
      }
      return null;
   }

   /**
    * While its cache entry remains, repeated lookups of one address return the same HeapObject;
    * otherwise a new one is created and cached.
    */
   public HeapObject getObject(int address) {
      Integer key = new Integer(address);
      HeapObject object = (HeapObject)objectCache.get(key);
      if (object == null) {
         object = new HeapObject(this, address);
         objectCache.put(key, object);
      }
      return object;
   }

   public int numberOfObjects() {
      // Zero means not yet counted, so an empty heap is walked again on every call.
      if (numberOfObjects == 0) {
         for (Enumeration e = getObjects(); e.hasMoreElements(); ) {
            numberOfObjects++;
            e.nextElement();
         }
      }
      return numberOfObjects;
   }

   public Enumeration getObjects() {
      return new Enumeration() {
         // chunk is the current header address and chunkLimit the end of the region being scanned;
         // tcbIndex is the last Tcb examined.
         int chunk, chunkLimit, tcbIndex;
         boolean doneMH, doneTH, doneTLH;
         int count;
         {
            // An empty main heap starts the walk in the transient heap; if both are empty,
            // findNextChunk moves straight to the thread caches.
            doneMH = jvm.mh_heapbase == jvm.mh_heaplimit;
            doneTH = jvm.th_heapbase == jvm.th_heaplimit;
            doneTLH = false;
            chunk = doneMH ? jvm.th_heapbase : jvm.mh_heapbase;
            chunkLimit = doneMH ? jvm.th_heaplimit : jvm.mh_heaplimit;
            // get ready for possible TLH scans
            tcbIndex = -1;
            findNextChunk();
         }

         void nextChunk() {
            try {
               // The mask clears the top two and low three bits, so a header word of 0x40000025
               // gives length 0x20 and the next chunk starts 32 bytes on.
               int length = space.readInt(chunk) & 0x3ffffff8;
               // A zero length would never advance chunk, so it is handled like a read error and
               // ends the current region.
               if (length == 0) {
                  // terminate this scan to prevent infinite loop
                  throw new Exception("bad length");
               }
               chunk += length;
            }
            catch (Exception e) {
               // skip rest of this heap
               chunk = chunkLimit;
            }
         }

         void findNextChunk() {
           while (true) {
               // In the main and transient heaps only chunks that isLiveChunk accepts are
               // returned; once both are done, every chunk in a thread cache is returned.
               while (chunk < chunkLimit) {
                  if ((doneMH && doneTH) || jvm.isLiveChunk(chunk)) {
                     return;
                  }
                  nextChunk();
               }
               // get chunk (MH or TH first, then TLHs) and limit of next heap to scan
               if (!doneMH) {
                  doneMH = true;
                  if (!doneTH) {
                     chunk = jvm.th_heapbase;
                     chunkLimit = jvm.th_heaplimit;
                     continue;
                  }
               }
               doneTH = true;
               Tcb[] tcbs = space.tcbs();
               for (tcbIndex++; tcbIndex < tcbs.length; tcbIndex++) {
                  if (tcbs[tcbIndex].jvm == jvm) {
                     // The scanned part of a thread cache runs from cacheBlock+cacheSize up to
                     // cacheBlock+cacheOrigSize, and only Tcbs whose jvm is this Jvm are used.
                     chunk = tcbs[tcbIndex].cacheBlock() + tcbs[tcbIndex].cacheSize();
                     chunkLimit = tcbs[tcbIndex].cacheBlock() + tcbs[tcbIndex].cacheOrigSize();
                     // The recursive call scans this region and, once it is empty or used up,
                     // moves on to the next matching Tcb.
                     findNextChunk();
                     return;
                  }
               }
               // No Tcbs are left, so chunk is at or past chunkLimit and hasMoreElements reports
               // false.
               return;
            }
         }

         public boolean hasMoreElements() {
            if (chunk < chunkLimit) {
               return true;
            }
            return false;
         }

         public Object nextElement() {
            // The object starts 4 bytes past its chunk header. The scan advances before returning,
            // so hasMoreElements already describes the following object.
            HeapObject obj = getObject(chunk+4);
            count++;
            nextChunk();
            findNextChunk();
            return obj;
         }
      };
   }

   void checkHeapScanned() {
      if (graph == null) {
         graph = new SimpleGraph();
         try {
            log("begin scan heap");
            // graph is created first because the vertex callbacks below write into it.
            jvm.scanHeap(this, false);
            log("end scan heap");
         }
         catch (Exception e) {
            // Reset so that a later call retries the scan instead of using a partial graph.
            graph = null;
            throw new Error("uh oh: " + e);
         }
         graph.complete();
      }
   }

   /** for this to work the heap has to have been completely scanned once. The
       scan will be done if this is called.
   */
   int numberOfReachableObjects(int id, BitSet visited) {
      checkHeapScanned();
      // visited is passed through to reachFrom, so callers can share one BitSet across calls.
      int count = graph.reachFrom(id, visited);
      return count;
   }

   int numberOfReachableObjects(int id) {
      return numberOfReachableObjects(id, new BitSet());
   }

   public Object depthFirstSearch(int address, HeapVisitor visitor) {
      checkHeapScanned();
      // The graph works in vertex indexes: the address is mapped to an index for the search, and
      // each visited index is mapped back to an id and then to a HeapObject.
      int index = graph.idToIndex(address);
      class DfsVisitor extends Visitor {
         HeapVisitor visitor;

         DfsVisitor(HeapVisitor visitor) {
            this.visitor = visitor;
         }

         public void init() {
            visitor.init();
         }

         public void enterNode(int v, int depth) {
            visitor.enterNode(getObject(graph.id(v)), depth);
         }

         public boolean continueSearch(int v, int depth) {
            return visitor.continueSearch(depth);
         }

         public Object result() {
            return visitor.result();
         }
      }
      return graph.dfs(new DfsVisitor(visitor), index);
   }

   /** The children of a HeapObject. Not implemented; always returns null. */
   HeapObject[] getChildrenOf(HeapObject object) {
      return null;
   }

   //
   // HeapdumpContentHandler methods
   //

   public void instanceDump(int id, String className, int[] references, int size) {
      // Each instance, class and object array dumped becomes one vertex keyed by id, with its
      // outgoing references and size.
      graph.addVertex(id, references, size);
   }

   public void instanceDump(int address, int classAddress, int[] references) {
      // not used
   }

   public void classDump(int id, String className, int[] references, int size) {
      graph.addVertex(id, references, size);
   }

   public void classDump(int address, int superAddress, String name, int instanceSize, int[] refs) {
      // not used
   }

   public void objectArrayDump(int id, String className, int[] references, int size) {
      graph.addVertex(id, references, size);
   }

   public void objectArrayDump(int address, int classAddress, int[] references) {
      // not used
   }

   public void primitiveArrayDump(int id, int type, int size) {
      // Primitive arrays hold no references, so their vertex is added with a size only.
      graph.addVertex(id, size);
   }

   public void error(String msg) {
      throw new Error("not implemented");
   }

   public void addEdge(int fromId, int toId) {
      // not used
      throw new Error("not implemented");
   }
}
