/*
 * Abstract list of modules loaded in the dumped process. toString prints any plugin metadata,
 * decoded with the default charset, then one entry per module, or a notice when getModules returns
 * null.
 */
package com.ibm.jvm.dump.format;

public abstract class DvLoaded {
  public abstract DvModule[] getModules();
  public abstract byte[] getMetadata();
  
  public String toString() {
    StringBuffer sb = new StringBuffer("\nLoaded data\n==============\n");

    // Unique metadata from plugin..
    byte[] m = this.getMetadata();
    if (m !=  null) {
      String sWork = new String(m);
      sb.append("\n  Metadata: " + sWork + "\n");
    }

    // Now print out details of all Modules
    DvModule[] theModules = getModules();
    if (theModules != null) {
      for (int i = 0; i<theModules.length; i++) {
        String sWork = theModules[i].toString();
        sb.append(sWork + "\n");
      }
    }
    else {
      sb.append("\n\t ---- no module information available ----\n");
    }
    return sb.toString();
  }
}
