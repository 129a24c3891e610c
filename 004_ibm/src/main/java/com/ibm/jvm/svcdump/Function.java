/*
 * Pairs a name with an entry count that addCount accumulates.
 */
package com.ibm.jvm.svcdump;

import java.io.Serializable;

public class Function implements Serializable {
   String name;
   int entryCount;
   
   Function(String name, int entryCount) {
      this.name = name;
      this.entryCount = entryCount;
   }
   
   public void addCount(int count) {
      entryCount += count;
   }
}
