/*
 * Wraps an array of DvJavaFrame with a count kept in step by the constructor and setFrames. A null
 * array counts as 0, and getFrame returns null for an index at or past the count.
 */
package com.ibm.jvm.dump.format;

public class DvJavaStack {

    private DvJavaFrame[] javaFrames;
    private int numFrames;
    
    public DvJavaStack() {
    }
    
    public DvJavaStack(DvJavaFrame[] jf) {
        javaFrames = jf;
        if(jf != null) {
        	numFrames = jf.length;
        }
    }
    
    public long getNumFrames() {
        return numFrames;
    }
    
    public DvJavaFrame getFrame(int index) {
        if(index < numFrames) {
            return javaFrames[index];
        } else {
            return null;
        }
    }
    
    public void setFrames(DvJavaFrame[] jf) {
        javaFrames = jf;
        numFrames = (jf != null) ? jf.length : 0;
    }
    
}
