// Stand-in for the JVM's extended system class: creates arrays with java.lang.reflect.Array.
package com.ibm.jvm;

import java.lang.reflect.Array;

public class ExtendedSystem {
   /** The third argument names the object whose memory area the array shares; the heap is used. */
   public static Object newArray(Class type, int length, Object near) {
      return Array.newInstance(type, length);
   }
}
