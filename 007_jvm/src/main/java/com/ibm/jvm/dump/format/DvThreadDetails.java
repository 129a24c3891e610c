/*
 * Keeps a static table of the Java threads in the current dump and hands it out through static
 * accessors that take and return plain Object handles. processThreads fills threadList and two
 * Hashtables, one keyed by the hex sys_thr address and one by the hex thread ident, reading each
 * thread's execenv through CTypeObject. Its body runs only while the list is empty, so the table
 * is built once and then reused. Each entry is a private ThreadDetails: the static wrappers cast
 * the handle, call the matching method and, on any exception such as a wrong type or a null
 * handle, trace it and return a fixed fallback. The wait monitor, blocking thread, deadlock
 * counter and processed flag can be changed after the table is built.
 */
package com.ibm.jvm.dump.format;

import java.util.Hashtable;
import java.util.Vector;

public class DvThreadDetails
{
    /**
     * Keyed by Long.toHexString of the ident after its right shift by 16, in lowercase without a
     * prefix.
     */
    private static Hashtable threadsById;
    /**
     * Keyed by Long.toHexString of the sys_thr field address; DvMonitor and getThreadID look
     * threads up here.
     */
    private static Hashtable threadsBySysthr;

    /**
     * Threads appear in the order of processes, then of threads within each process.
     * getThreadDetailsByPosition indexes into this list.
     */
    private static Vector threadList = new Vector();

    private static DvAddressSpace as = null;

    /**
     * Points at the most recently constructed instance; the table itself is held in static fields.
     */
    public static DvThreadDetails that = null;

    public DvThreadDetails()
    {
        // Also sets the static address space from DvConsole.theDump, which processThreads later
        // replaces with the current dump's.
        this.that = this;
        as = ( DvAddressSpace ) DvUtils.getAPT( DvConsole.theDump, "A" );
    }

    /**
     * Build the list of Java threads of the current dump, together with
     * lookup tables keyed by sys_thr address and thread ident.
     */

    public static void processThreads()
    {
        DvUtils.writetoTrace( "Entry:DvThreadDetails.processThreads" );

        String threadName;
        DvProcess processes[];

        // Once any thread has been added, every later call returns here, so the table is never
        // rebuilt.
        if ( 0 != threadList.size() )
            return;

        // Get the address space of the current dump

        as = ( DvAddressSpace ) DvUtils.getAPT( DvConsole.getCurrentDump(), "A" );

        DvAddress addr = null;
        long thread_ident;

        // Process/figure out the current processes

        processes = as.getProcesses();
        // For each process we obtain the current java threads

        for ( int j = 0 ; j < processes.length ; j++ )
        {
            DvThread[] threads = processes[j].getThreads();

            // Lookup tables keyed by sys_thr address and thread ident

            if ( 0 == j )
            {
                // The tables are created once, for the first process, and sized by its thread
                // count. Hashtable grows as threads from later processes are added.
                threadsBySysthr = new Hashtable( threads.length );
                threadsById = new Hashtable( threads.length );
            }

            // For each thread found:

            for ( int i = 0 ; i < threads.length ; ++i )
            {
                if ( threads[ i ].isJava() )
                {
                    CTypeObject ee = new CTypeObject( "execenv", threads[ i ].eeAddress(), as );

                    if ( ee == null || as == null || threads[ i ] == null )
                    {
                        DvUtils.writetoTrace( "Exit:1 DvThreadDetails.processThreads unexpected NULL variable" );
                        return;
                    }

                    // A zero execenv address ends the whole scan, keeping the threads added so
                    // far. If none were added, the list stays empty and the next call scans again.
                    if ( threads[ i ].eeAddress().getAddressAsLong() == 0L )
                    {
                        DvUtils.writetoTrace( "Exit 2: DvThreadDetails.processThreads" );
                        return;

                    }

                    // The ident is taken from the thread_ident field inside lk_thread_local.lk.flc
                    // of the execenv.
                    CTypeObject idObj = ( CTypeObject ) ee.getField( "lk_thread_local.lk.flc" ).getField( "thread_ident" );

                    if ( idObj == null )
                    {
                        DvUtils.writetoTrace( "Warning: DvThreadDetails.processThreads unexpected NULL variable" );

                    }
                    else
                    {
                        try
                        {
                            // Reads one pointer-sized value at that field's address; a failed read
                            // leaves addr null, and the ident then becomes 0.
                            addr = ( DvAddress ) as.readPointer( as.createAddress( idObj.getAddr() ) );
                        }
                        catch ( DvAddressException dae )
                        {
                            addr = null;
                            DvUtils.writetoTrace( "Warning:2 DvThreadDetails.processThreads() DvAddressException getThreadName" );
                        }

                        if ( null != addr )
                        {
                            thread_ident = addr.getAddressAsLong();
                        }
                        else
                        {
                            // NULL threads unexpected

                            thread_ident = 0;
                            // An ident of 0 means the thread is traced here and then left out of
                            // the list and both tables.
                            DvUtils.trace( "*** Unexpected event in DvThreadDetails.processThreads() \n for thread " + threads[ i ].id() + "(" + threads[ i ].getThreadName( as ) + ")" + "\nMight be worthy of further investigation", 0, true );
                        }

                        // Add it to the list

                        if ( 0 != thread_ident )
                        {
                            threadName = threads[ i ].getThreadName( as );
                            CTypeObject x = ( CTypeObject ) ee.getField( "sys_thr" );
                            // The stored ident is the read value shifted right by 16 bits. For
                            // example, 0x00120000 becomes 0x12, and the thread is keyed in
                            // threadsById as "12".
                            ThreadDetails thread_details = new ThreadDetails( thread_ident >> 16, threadName, ee.getAddr(), x.getAddr(), threads[ i ].id() );
                            threadList.add( thread_details );
                            // Also save into hash tables for easy access
                            long monAddr = x.getAddr();
                            // The key is the address of the execenv's sys_thr field, not a value
                            // read from it. DvMonitor compares owner and queue addresses against
                            // that same address through getSysThr.
                            threadsBySysthr.put( Long.toHexString( monAddr ), thread_details );

                            threadsById.put( Long.toHexString( thread_details.thread_ident ), thread_details );

                        }
                    }

                }
                else
                    DvUtils.writetoTrace( "Warning:DvThreadDetails.processThreads non-Java thread" );

            }

        }
        DvUtils.writetoTrace( "Warning: DvThreadDetails.processThreads unexpected exception" );
    }

    public static Object getThreadDetailsById( String hexVal )
    {
        // Hashtable.get returns null when no thread has that key. The key must be lowercase hex of
        // the shifted ident, without "0x".
        return ( Object ) threadsById.get( hexVal );
    }

    public static Object getThreadDetailsByPosition( int pos )
    {
        // Valid positions are 0 to getThreadCount() - 1; Vector.get throws outside that range.
        return ( Object ) threadList.get( pos );
    }

    /**
     * Lookup the thread details keyed by sys_thr
     * @param hexVal  Address in hex of the thread's sys_thr structure
     * @return Details of the thread, or null if thread not found.
     */
    public static Object getThreadDetailsBySysthr( String hexVal )
    {
        return ( Object ) threadsBySysthr.get( hexVal );
    }

    /**
     * Unlike the other wrappers, this one does not catch anything, so a handle of the wrong type
     * throws ClassCastException to the caller. A null blocking handle is stored as no blocking
     * thread.
     */
    public static void addBlockingThread( Object _tdetails, Object _blockingTDetails )
    {
        ThreadDetails tdetails;
        ThreadDetails blockingTDetails;

        tdetails = ( ThreadDetails ) _tdetails;
        blockingTDetails = ( ThreadDetails ) _blockingTDetails;

        tdetails.addBlockingThread( blockingTDetails );
    }

    public static String getThreadID( Object _details )
    {
        String tID = " -unknown-";
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            // Prefixes "0x" to the stored ID, right-justifies it to 10 characters and then trims
            // the padding. A null ID therefore yields "0xnull", and a bad handle yields "
            // -unknown-".
            tID = DvUtils.rJustify( "0x" + details.getThreadID(), 10 );
            tID = tID.trim();

        }
        catch ( Exception e )
        {
            handleException( "getThreadID", _details, e );
        }

        return tID;
    }

    public static long getThreadIdent( Object _details )
    {
        // -1 is returned when the handle cannot be read, which cannot be told apart from a stored
        // ident of -1.
        long thread_ident = -1L;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            thread_ident = details.getThreadIdent();
        }
        catch ( Exception e )
        {
            handleException( "getThreadIdent", _details, e );
        }

        return thread_ident;
    }

    public static long getWaitMon( Object _details )
    {
        long wait_addr = 0L;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            wait_addr = details.getWaitMon();
        }
        catch ( Exception e )
        {
            handleException( "getWaitMon", _details, e );
        }

        return wait_addr;
    }

    public static void addWaitMon( Object _details, long waitAddr )
    {
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            details.addWaitMon( waitAddr );
        }
        catch ( Exception e )
        {
            handleException( "addWaitMon", _details, e );
        }
    }

    public static long getSysThr( Object _details )
    {
        // -1 marks a failed read; a real sys_thr address stored from processThreads is non-zero.
        long sys_thr = -1L;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            sys_thr = details.getSysThr();
        }
        catch ( Exception e )
        {
            handleException( "getSysThr", _details, e );
        }

        return sys_thr;
    }

    public static long getEnterMon( Object _details )
    {
        // Falls back to 0, the same value a thread whose entering monitor was never read reports.
        long enter_addr = 0L;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            enter_addr = details.getEnterMon();
        }
        catch ( Exception e )
        {
            handleException( "getEnterMon", _details, e );
        }

        return enter_addr;
    }

    public static long getEE( Object _details )
    {
        long ee = -1L;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            ee = details.getEE();
        }
        catch ( Exception e )
        {
            handleException( "getEE", _details, e );
        }

        return ee;
    }

    public static void incDeadlocked( Object _details )
    {
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            details.incDeadlocked();
        }
        catch ( Exception e )
        {
            handleException( "incDeadlocked", _details, e );
        }
    }

    public static void decDeadlocked( Object _details )
    {
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            details.decDeadlocked();
        }
        catch ( Exception e )
        {
            handleException( "decDeadlocked", _details, e );
        }
    }

    public static Object getBlockingThread( Object _details )
    {
        ThreadDetails ret = null;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            ret = ( ThreadDetails ) details.getBlockingThread();
        }
        catch ( Exception e )
        {
            handleException( "getBlockingThread", _details, e );
        }

        return ret;
    }

    public static int getDeadlocked( Object _details )
    {
        // Falls back to 4 when the handle cannot be read, so callers see a non-zero deadlock
        // count.
        int deadlocked = 4;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            deadlocked = details.getDeadlocked();
        }
        catch ( Exception e )
        {
            handleException( "getDeadlocked", _details, e );
        }

        return deadlocked;
    }

    public static boolean getProcessed( Object _details )
    {
        boolean processed = false;
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            processed = details.getProcessed();
        }
        catch ( Exception e )
        {
            handleException( "getProcessed", _details, e );
        }

        return processed;
    }

    public static void setProcessed( Object _details, boolean b )
    {
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            details.setProcessed( b );
        }
        catch ( Exception e )
        {
            handleException( "setProcessed", _details, e );
        }
    }

    public static String getThreadName( Object _details )
    {
        // Returns " -unknown-" only on an exception; a stored null name is returned as null.
        String ret = " -unknown-";
        try
        {
            ThreadDetails details = ( ThreadDetails ) _details;
            ret = details.getThreadName();
        }
        catch ( Exception e )
        {
            handleException( "getThreadName", _details, e );
        }

        return ret;
    }

    public static int getThreadCount()
    {
        return threadList.size();
    }

    // ThreadDetails is a private class to prevent anything outside the scope of
    // this file from creating it etc..
    public static Object createThreadDetails( long thread_ident, String threadName, long ee, long sys_thr, String tID )
    {
        return ( Object ) new ThreadDetails( thread_ident, threadName, ee, sys_thr, tID );
    }

    private static void handleException( String method, Object _details, Exception e )
    {
        // String.valueOf makes a null handle print as "null" instead of throwing inside the
        // handler.
        DvUtils.trace( "*** Exception in " + method + " for" + String.valueOf( _details ), 0, true );
        DvUtils.trace( " Stack: " + e.toString(), 0, true );
    }

    private static class ThreadDetails
    {
        private long thread_ident = 0;
        private String thread_name = null;
        private long execenv = 0L;
        private long sys_thr = 0L;
        private String thread_ID = null;
        private long monEnterAddr = 0L;
        private long monWaitAddr = 0L;
        private Vector monitorsOwned = new Vector();
        private ThreadDetails blockingThread = null;
        private boolean processed = false;
        /**
         * Raised and lowered by incDeadlocked and decDeadlocked with no bounds, so it can go
         * negative.
         */
        private int deadlocked = 0;

        public ThreadDetails( long thread_ident, String thread_name, long execenv, long sys_thr, String thread_ID )
        {
            this.thread_ident = thread_ident;
            this.thread_name = thread_name;
            this.execenv = execenv;
            this.sys_thr = sys_thr;
            this.thread_ID = thread_ID;

            // The entering-monitor address is read only for system types 1, 2 and 3 and only for a
            // non-zero sys_thr. For type 4 and other types it stays 0, so DvMonitor finds no
            // entrants for them.
            switch ( DvConsole.theDump.getSystemType() )
            {
            case 2:

            case 3:
                if ( sys_thr != 0L )
                    monEnterAddr = DvUtils.getControlBlockField( "sys_thread", "mon_enter", sys_thr, as );

                break;

            // Case 1 falls into default, which only breaks, so the fall-through has no effect.
            case 1:
                if ( sys_thr != 0L )
                {
                    monEnterAddr = DvUtils.getControlBlockField( "sys_thread", "enter_monitor", sys_thr, as );
                }

            default:
                break;
            }
        }

        public ThreadDetails( long systhr_p, String name )
        {
            // Sets the ident and execenv to 0 and the thread ID to null; getThreadID later fills
            // in the ID from the registered thread with the same sys_thr.
            this( 0, name, 0L, systhr_p, null );
        }

        public long getThreadIdent()
        {
            return thread_ident;
        }

        public String getThreadName()
        {
            return thread_name;
        }

        public long getEE()
        {
            return execenv;
        }

        public long getSysThr()
        {
            return sys_thr;
        }

        public long getEnterMon()
        {
            return monEnterAddr;
        }

        public long getWaitMon()
        {
            return monWaitAddr;
        }

        public void addWaitMon( long waiter )
        {
            monWaitAddr = waiter;
        }

        public String getThreadID()
        {
            // We do not have the Java thread_ID. We will search for the
            // Java thread_ID by using the sys_thr field.

            if ( ( null == thread_ID ) && ( 0L != sys_thr ) )
            {
                // When the ID is unknown, it is taken from the entry registered under the same
                // sys_thr and kept in thread_ID, so later calls skip the lookup. With no match,
                // null is returned.
                ThreadDetails _details = ( ThreadDetails ) threadsBySysthr.get( Long.toHexString( sys_thr ) );
                if ( _details != null )
                {
                    thread_ID = _details.getThreadID();
                }
            }
            return thread_ID;
        }

        public void addBlockingThread( ThreadDetails blocking )
        {
            blockingThread = blocking;
        }

        public ThreadDetails getBlockingThread()
        {
            return blockingThread;
        }

        public void incDeadlocked()
        {
            deadlocked++;
        }

        public void decDeadlocked()
        {
            deadlocked--;
        }

        public int getDeadlocked()
        {
            return deadlocked;
        }

        public boolean getProcessed()
        {
            return processed;
        }

        public void setProcessed( boolean b )
        {
            processed = b;
        }

        public String toString()
        {
            // Shows the execenv address in hex, for example "thread name main execenv 1f00".
            return "thread name " + thread_name + " execenv " + Long.toHexString( execenv );
        }
    }
}
