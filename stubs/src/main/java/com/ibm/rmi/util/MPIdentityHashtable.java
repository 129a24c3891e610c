// Stand-in for the ORB's identity hashtable with a lock per key: keys compare by identity, and
// lock(key) waits while another thread holds that key's lock.
package com.ibm.rmi.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class MPIdentityHashtable {
   private final Map map;
   private final Map owners = new IdentityHashMap();

   public MPIdentityHashtable(int initialCapacity) {
      map = new IdentityHashMap(initialCapacity);
   }

   public synchronized void lock(Object key) {
      Thread me = Thread.currentThread();
      while (owners.containsKey(key) && owners.get(key) != me) {
         try {
            wait();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
         }
      }
      owners.put(key, me);
   }

   public synchronized void unlock(Object key) {
      if (owners.get(key) == Thread.currentThread()) {
         owners.remove(key);
         notifyAll();
      }
   }

   public synchronized Object put(Object key, Object value) {
      return map.put(key, value);
   }

   public synchronized Object get(Object key) {
      return map.get(key);
   }

   public synchronized Object remove(Object key) {
      return map.remove(key);
   }

   /** True if some key maps to this very value. */
   public synchronized boolean contains(Object value) {
      return map.containsValue(value);
   }

   public synchronized boolean isEmpty() {
      return map.isEmpty();
   }
}
