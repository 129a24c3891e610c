/*
 * Builds a description of one monitor found in a dump. The constructor reads the monitor record
 * and finds its system monitor. It then fills in the owner, the wait-queue heads and the entering
 * threads by matching against the thread table that DvThreadDetails.processThreads builds. Each
 * instance registers itself in DvMonitorsRepository by monitor address and, when a system monitor
 * is found, also by system monitor address. Which fields are read depends on
 * DvConsole.theDump.getSystemType(). getWaitQ, getWaitQThread and getNextWaitQ together let a
 * caller walk a wait queue in the layout of that system type.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvGeneralSov;
import com.ibm.jvm.dump.plugins.DvObjectsCommands;

import java.util.Vector;

public class DvMonitor
{

    /**
     * Address the monitor was built from, either an infl_mon or a reg_mon record; getAddress
     * returns it for both kinds.
     */
    private long inflMonAddr = 0l;
    /**
     * Zero means no system monitor was found, in which case the constructor stops before reading
     * the owner and queues and before registering in monitorsBySysmon.
     */
    private long sysMon = 0l;
    private long ownerAddr = 0l;
    /**
     * Wait-queue heads. Only system type 4 sets waitQ2, so for the other types getWaitQ(1) returns
     * 0.
     */
    private long waitQ1 = 0l;
    private long waitQ2 = 0l;
    private String ownerThreadID = null;
    private String ownerName = null;
    /**
     * The waiter vectors are parallel, and so are the enter vectors: index i in each of the three
     * refers to the same thread, because addWaiter and addEnter append to all three together or to
     * none.
     */
    private Vector waiterAddr = new Vector();
    private Vector waiterThreadID = new Vector();
    private Vector waiterName = new Vector();
    private Vector enterAddr = new Vector();
    private Vector enterThreadID = new Vector();
    private Vector enterName = new Vector();
    private long objectAddr = 0l;
    private String nameTag = null;
    /**
     * Starts at 4 but is always replaced by DvUtils.pointerLength() in the constructor before it
     * is used.
     */
    int ptrLength = 4;
    private String category;
    private DvThreadDetails dvThreadDetails;
    private DvAddressSpace as;

    // Constructor

    public DvMonitor( long monitorAddr, boolean inflated, DvAddressSpace addressSpace )
    {
        // Log this major event
        DvUtils.writetoTrace( "DvMonitor constructor (long " + monitorAddr + ")" );

        // Set the pointer bytesize
        ptrLength = DvUtils.pointerLength();

        // Store the address space, then obtain the thread details
        as = addressSpace;
        // Builds the static thread table on first use and returns at once when it already holds
        // threads; the owner and entrant scan below depends on it.
        DvThreadDetails.processThreads();

        // Save the monitor address
        inflMonAddr = monitorAddr;

        // Inflated monitors are read from an "infl_mon" record
        if ( inflated )
        {
            // Get the address of the system monitor structure which manages
            // the monitor's state.
            sysMon = DvUtils.getControlBlockField( "infl_mon", "_sysmon", monitorAddr, as );

            // Get the address of the Java object this monitor is associated
            // with; an unknown object is only reported in the trace.
            objectAddr = DvUtils.getControlBlockField( "infl_mon", "object", monitorAddr, as );
            // The known-object check is made one pointer before objectAddr, while the name is
            // taken from objectAddr itself. For example, with 8-byte pointers and objectAddr
            // 0x1008 the check looks at 0x1000.
            if ( DvObjectsCommands.checkForKnownObject( objectAddr - ptrLength ) )
            {
                // Use the object's descriptive name as the monitor name
                nameTag = DvGeneralSov.processObjectName( objectAddr, as, null );
            }
            else
            {
                DvUtils.writetoTrace( "DvMonitor warning: unknown object at: 0x" + Long.toHexString( objectAddr - ptrLength ) );
            }
        }
        else
        {
            // For any other type of monitor (i.e. "reg_mon")
            sysMon = DvUtils.getControlBlockField( "reg_mon", "mid", monitorAddr, as );

            // Use the monitor name pointer to get the monitor name
            long namePtr = DvUtils.getControlBlockField( "reg_mon", "name", monitorAddr, as );
            try
            {
                // Reads a fixed 256 bytes at the name pointer and converts them to a string. If
                // the read fails, nameTag stays null.
                nameTag = DvUtils.getStringFromBytes( as.readBytes( as.createAddress( namePtr ), 256L ) );
            }
            catch ( DvAddressException dae )
            {
                DvUtils.writetoTrace( "DvMonitor warning: DvAddressException nameTag" );
            }
        }

        // Add/save the monitor to the repository using its address
        DvMonitorsRepository.monitorsByAddr.put( Long.toHexString( monitorAddr ), this );

        // If the sysMon pointer structure is not known...backout now
        if ( sysMon == 0 )
            return;

        int systemType = DvConsole.theDump.getSystemType();

        // The system type selects the sys_mon fields: -1 and unlisted values only trace a warning,
        // which leaves the owner and both queues at 0.
        switch ( DvConsole.theDump.getSystemType() )
        {
        case -1:
            DvUtils.writetoTrace( "DvMonitor warning:  Error SYSTEM IS UNKNOWN (" + systemType + ")" );

            break;

        case 1:
            ownerAddr = DvUtils.getControlBlockField( "sys_mon", "monitor_owner", sysMon, as );
            waitQ1 = DvUtils.getControlBlockField( "sys_mon", "monitor_waiter", sysMon, as );

            break;

        // Type 2 falls through to type 3, so both read the owner and the mwait_queue head.
        case 2:

        case 3:
            ownerAddr = DvUtils.getControlBlockField( "sys_mon", "monitor_owner", sysMon, as );
            waitQ1 = DvUtils.getControlBlockField( "sys_mon", "mwait_queue", "head", sysMon, as );

            break;

        // Type 4 keeps two queues, enter_waitq in waitQ1 and sleep_waitq in waitQ2.
        case 4:
            ownerAddr = DvUtils.getControlBlockField( "sys_mon", "monitor_owner", sysMon, as );
            waitQ1 = DvUtils.getControlBlockField( "sys_mon", "enter_waitq", "queue", sysMon, as );
            waitQ2 = DvUtils.getControlBlockField( "sys_mon", "sleep_waitq", "queue", sysMon, as );

            break;

        default:
            DvUtils.writetoTrace( "DvMonitor warning: Error SYSTEM IS UNKNOWN (" + systemType + ")" );

            break;
        }

        // Entrants are collected only inside this loop, so a monitor with no owner gets no
        // entrants. If several threads match the owner address, the last match wins.
        if ( ( long ) 0 != ownerAddr )
        {
            for ( int ii = 0; ii < DvThreadDetails.getThreadCount(); ++ii )
            {
                Object tdetails = DvThreadDetails.getThreadDetailsByPosition( ii );
                if ( ownerAddr == DvThreadDetails.getSysThr( tdetails ) )
                {
                    ownerName = DvThreadDetails.getThreadName( tdetails );
                    ownerThreadID = DvThreadDetails.getThreadID( tdetails );
                }

                // Record threads that are trying to enter this monitor
                if ( DvThreadDetails.getEnterMon( tdetails ) == sysMon )
                    addEnter( DvThreadDetails.getSysThr( tdetails ));
            }
        }

        // Also index the monitor by its system monitor address
        DvMonitorsRepository.monitorsBySysmon.put( Long.toHexString( sysMon ), this );
    }

    // boolean to see whether the monitor contains any details
    // that we have interested in - i.e  OWNER/WAITER/ENTRANT

    public boolean isOwnedOrWaitedOn()
    {
        // Any non-zero bit in the three addresses makes the OR non-zero. For example, owner 0,
        // waitQ1 0x1000 and waitQ2 0 gives 0x1000, so the result is true.
        return 0 != ( ownerAddr | waitQ1 | waitQ2 );
    }

    public long getAddress()
    {
        return inflMonAddr;
    }

    public void addName( String name )
    {
        nameTag = name;
    }

    public String getName()
    {
        return nameTag;
    }

    public void addSysMon( long address )
    {
        sysMon = address;
    }

    public long getSysMon()
    {
        return sysMon;
    }

    public long getWaitQ( int which )
    {
        // 0 selects waitQ1; any other value, not only 1, selects waitQ2.
        return which == 0 ? waitQ1 : waitQ2;
    }

    public long getNextWaitQ( long waitQAddr )
    {
        // Follows one link of a wait queue using the entry layout of the system type: condq.Next
        // for type 4, sys_thread.next_waiter for type 1, and monitor_waiter.next for types 2 and
        // 3. Any other type returns 0.
        switch ( DvConsole.theDump.getSystemType() )
        {

        case 4:
            long nextWaitQAddr = DvUtils.getControlBlockField( "condq", "Next", waitQAddr, as );
            return nextWaitQAddr;

        case 1:
            return DvUtils.getControlBlockField( "sys_thread", "next_waiter", waitQAddr, as );

        case 2:

        case 3:
            return DvUtils.getControlBlockField( "monitor_waiter", "next", waitQAddr, as );

        default:
            return ( long ) 0;
        }
    }

    // Get address of waiting thread for a wait queue entry

    public long getWaitQThread( long waitQAddr )
    {
        // Maps a queue entry to its waiting thread's address. For type 1 the entry is itself a
        // sys_thread, so the address comes back unchanged.
        switch ( DvConsole.theDump.getSystemType() )
        {
        case 4:
            long waitorAddr = DvUtils.getControlBlockField( "condq", "thread", waitQAddr, as );
            return waitorAddr;

        case 1:
            return waitQAddr;
        case 2:
        case 3:
            return DvUtils.getControlBlockField( "monitor_waiter", "waiting_thread", waitQAddr, as );

        default:
            return ( long ) 0;
        }
    }

    /**
     * Overwrites the same nameTag that getName and getObjectName return, replacing a name set by
     * the constructor or by addName.
     */
    public void addObject( long address, String name )
    {
        objectAddr = address;
        nameTag = name;
    }

    public long getObjectAddress()
    {
        return objectAddr;
    }

    public String getObjectName()
    {
        return nameTag;
    }

    public void addOwner( String name, String threadid )
    {
        ownerName = name;
        ownerThreadID = threadid;
    }

    public String getOwnerName()
    {
        return ownerName;
    }

    public String getOwnerThreadID()
    {
        // Returns an empty string rather than null when no owner was matched or set.
        if ( null == ownerThreadID )
        {
            return "";
        }
        else
        {
            return ownerThreadID;
        }
    }

    public long getOwnerAddress()
    {
        return ownerAddr;
    }

    public void addWaiter( long addr )
    {
        // The thread is looked up by the hex of its sys_thr address. Threads missing from the
        // table are dropped without trace, so getWaiterSize counts only known threads.
        Object tdetails = DvThreadDetails.getThreadDetailsBySysthr( Long.toHexString( addr ) );
        if ( tdetails != null )
        {
            waiterAddr.add( new Long( addr ) );
            waiterName.add( DvThreadDetails.getThreadName( tdetails ) );
            waiterThreadID.add( DvThreadDetails.getThreadID( tdetails ) );
        }
    }

    public long getWaiterAddress( int i )
    {
        // Out-of-range indexes at or above the size return 0 instead of throwing.
        if ( i >= waiterAddr.size() )
            return 0;
        return ( ( Long ) waiterAddr.elementAt( i ) ).longValue();
    }

    public String getWaiterName( int i )
    {
        // Unlike getWaiterAddress, this has no bounds check, so Vector.elementAt throws for an
        // index outside the list.
        return ( String ) waiterName.elementAt( i );
    }

    public String getWaiterThreadID( int i )
    {
        if ( null == waiterThreadID.elementAt( i ) )
        {
            return "";
        }
        else
        {
            return ( String ) waiterThreadID.elementAt( i );
        }
    }

    public long getWaiterSize()
    {
        return waiterAddr.size();
    }

    public void addEnter( long addr )
    {
        Object tdetails = DvThreadDetails.getThreadDetailsBySysthr( Long.toHexString( addr ) );
        if ( tdetails != null )
        {
            enterAddr.add( new Long( addr ) );
            enterName.add( DvThreadDetails.getThreadName( tdetails ) );
            enterThreadID.add( DvThreadDetails.getThreadID( tdetails ) );
        }
    }

    public long getEnterAddress( int i )
    {
        if ( i >= enterAddr.size() )
            return 0;
        return ( ( Long ) enterAddr.elementAt( i ) ).longValue();
    }

    public String getEnterName( int i )
    {
        return ( String ) enterName.elementAt( i );
    }

    public String getEnterThreadID( int i )
    {
        if ( null == enterThreadID.elementAt( i ) )
            return "";
        else
            return ( String ) enterThreadID.elementAt( i );
    }

    public long getEnterSize()
    {
        return enterAddr.size();
    }

    // toString method for debugging purpose

    public String toString()
    {
        // The enter lists and the waiter thread IDs are not included in this text.
        return "inflMonAddr " + Long.toHexString( inflMonAddr ) + "\n" + "sysMon " + Long.toHexString( sysMon ) + "\n" + "waitQ1 " + Long.toHexString( waitQ1 ) + "\n" + "waitQ2 " + Long.toHexString( waitQ2 ) + "\n" + "ownerAddr " + Long.toHexString( ownerAddr ) + "\n" + "ownerName " + ownerName + "\n" + "waiterAddr " + waiterAddr + "\n" + "waiterName " + waiterName + "\n" + "objectAddress " + Long.toHexString( objectAddr ) + "\n" + "objectName " + nameTag + "\n\n";
    }
}
