package com.ibm.jvm.dump;

/**
 * Contains information for performing a find in the dump.
 */
public class DvMemoryFind {
    /**
     * These defaults prefill the find dialog, which writes the user's values back here.
     */
    public String findText = "";
    public String startAddress = "";
    public String finishAddress = "";
    public int displayBytes= 255;
    public int byteBoundary = 1;
    public int occurences= 1;
}
