/* Stand-in for the plug-in host's output format type (the host is not served); commands only name it. */
package com.ibm.java.diagnostics.data;

public interface Format {
}
