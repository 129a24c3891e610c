package com.ibm.jvm.dump;

/**
 * Contains information for performing a find in the dump.
 */
public class DvMemoryFind {
    /**
     * These defaults prefill the find dialog, which writes the user's values back here.
     */
    String findText = "";
    String startAddress = "";
    String finishAddress = "";
    int displayBytes= 255;
    int byteBoundary = 1;
    int occurences= 1;
}
