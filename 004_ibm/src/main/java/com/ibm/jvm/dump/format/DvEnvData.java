/*
 * Abstract view of the Java environment held in a dump. Subclasses supply each value, and toString
 * joins them into one report. Any value that comes back null is replaced by a placeholder line.
 */
package com.ibm.jvm.dump.format;

import java.util.Vector;

public abstract class DvEnvData {
  
  public abstract String javaHomeDir();
  public abstract String javaDllDir();
  public abstract String javaVersion();
  public abstract Vector envVars();
  public abstract String classpath();
  public abstract byte[] getMetadata();
  
  public String toString() {
    
    String retString = "\nEnvironment data\n================\n";
    
    // Unique metadata from plugin..
    byte[] m = this.getMetadata();
    if (m !=  null) {
      // The metadata bytes are decoded with the platform default charset.
      String sWork = new String(m);
      retString = retString + "\n  Metadata: " + sWork + "\n";
    }

    // Basics please...
    String sWork = javaVersion();
    if (sWork != null) {
      retString = retString + "\n  Java Version   : ";
      retString = retString + sWork;
    } else {
      retString = retString
            + "\n ---No java version information obtained---";
    }
    sWork = javaHomeDir();
    if (sWork != null) {
      retString = retString + "\n  Java HomeDir   : ";
      retString = retString + sWork;
    } else {
      retString = retString
            + "\n ---No java home directory obtained---";
    }
    sWork = javaDllDir();
    if (sWork != null) {
      retString = retString + "\n  Java DllDir    : ";
      retString = retString + sWork;
    } else {
      retString = retString
            + "\n ---No java dll directory obtained---";
    }
    sWork = classpath();
    if (sWork != null) {
      retString = retString + "\n  Java classpath : ";
      retString = retString + sWork;
    } else {
      retString = retString
            + "\n ---No java classpath obtained---";
    }
    Vector v = envVars();
    if (v != null) {
      retString = retString + "\n\n environment ....: \n";
      // Each element is cast to String, so a vector holding anything else throws
      // ClassCastException from toString.
      for (int i=0; i<v.size(); i++) {
        String vString = "\n" + (String)v.get(i);
        retString = retString + vString;
      }
    } else {
      retString = retString
            + "\n ---No environment variables obtained---";
    }
    
    return retString;
  }

}
