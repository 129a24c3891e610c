/*
 * Holds the facts gathered about one heap object — address, header words, lock state, class and
 * heap names, array length — in public fields that other code fills in directly; only address and
 * objectName are set by a constructor. toString turns them into a one-line summary.
 */
package com.ibm.jvm.dump.format;

public class DvObject
{

    public long address = 0;
    public long methods = 0;
    public long locknflags = 0;
    public long obj = 0;
    public long init_thread = 0;
    public String objectName = null;
    public String className = null;
    public String heapName = null;
    public String type = null;

    public boolean lock = false;


    // obj structure flags
    public long shapeBit = 0L;
    public long entryCount = 0L;
    public long threadId = 0L;
    public long monitorIndex = 0L;
    public long inflMon = 0L;               // pointer to infl_mon_t record
    public boolean lkSharedClassLockFlags = false;


    // array element count for arrays

    public int arrayElementCount = 0;
    public long length = 0L;


    // ----------------------------------------------------------------------

    public DvObject( long address, String objectName )
    {
        this.address = address;
        this.objectName = objectName;
    }

    public DvObject()
   {}



    public String toString()
    {
        // For address 0x1000, objectName "x", a null className and a null heapName, the result is
        // "\n @ 0x1000 (x)   (heap: null)". The lock markers are appended only when their flags
        // are set.
        String ret = "\n @ 0x" + Long.toHexString( address ) + " (" + objectName + ") ";

        if ( null != className )
            ret += className;

        ret += "  (heap: " + heapName + ")";
        if ( this.lock )
            ret += "   (LOCKED)";
        if ( this.lkSharedClassLockFlags )
            ret += "   (LK_SHAREDCLASSLOCKFLAGS)";
        return ret;
    }
}
