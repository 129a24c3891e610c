/*
 * Wraps a heap object that is either a ReentrantLock or one of its NonfairSync or FairSync inner
 * classes, and prints who holds it and which threads are queued on it. The class name read at
 * construction picks the path: for a lock the sync field is followed, and for a sync object the
 * object itself is used. The owner and the waiter list are worked out on first request and then
 * cached behind flags, so later calls reuse the same result. For a lock, display builds a second
 * helper around the lock's sync object and delegates to it, and that helper prints the owner and
 * waiters.
 */
package com.ibm.dtfj.tools.jdmpview.extensions.classspecific.helpers;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaObjectExt1;
import com.ibm.java.diagnostics.core.NumberUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

public class JavaUtilConcurrentLocksReentrantLock {
	public static final String REENTRANT_LOCK = "java/util/concurrent/locks/ReentrantLock";
	private static final String NONFAIRSYNC = "java/util/concurrent/locks/ReentrantLock$NonfairSync";
	private static final String FAIRSYNC = "java/util/concurrent/locks/ReentrantLock$FairSync";

	private JavaObjectExt1 javaObject;
	private boolean ownerCalculated = false;
	private JavaObjectExt1 owner;
	private boolean waitersCalculated = false;
	private ArrayList<JavaObjectExt1> waiters;
	private JavaClass javaClass;
	private String className;
	private String address;

	/**
	 * Derives the address label from the object's first readable memory section; the label is null
	 * if no section is readable.
	 */
	public JavaUtilConcurrentLocksReentrantLock(JavaObjectExt1 javaObject) throws CorruptDataException {
		this(getObjectAddress(javaObject), javaObject);
	}

	public JavaUtilConcurrentLocksReentrantLock(String address, JavaObjectExt1 javaObject) throws CorruptDataException {
		this.javaObject = javaObject;
		this.javaClass = javaObject.getJavaClass();
		this.className = javaClass.getName();
		this.address = address;
	}

	public JavaObjectExt1 getJavaObject() {
		return javaObject;
	}
	
	public JavaObjectExt1 getOwner() {
		// A flag rather than a null check marks the cache, because null is a valid result meaning
		// the lock has no owner.
		if (!ownerCalculated) {
			calculateOwner();
		}
		return owner;		
	}

	public ArrayList<JavaObjectExt1> getWaiters() {
		if (!waitersCalculated) {
			calculateWaiters();
		}
		return waiters;		
	}

	public void display(PrintStream out) {
		if (REENTRANT_LOCK.equals(className)) {
			displayReentrantLock(out);
		} else if (NONFAIRSYNC.equals(className)) {
			out.println(" java/util/concurrent/locks/ReentrantLock$NonfairSync !javaobject " + address);
			displayOwnerAndWaiters(out);
		} else if (FAIRSYNC.equals(className)) {
			out.println(" java/util/concurrent/locks/ReentrantLock$FairSync !javaobject " + address);
			displayOwnerAndWaiters(out);
		} else {
			out.println(className + " not recognised as a " + REENTRANT_LOCK);
		}
	}
	
	private void displayReentrantLock(PrintStream out) {
		out.println(REENTRANT_LOCK + " !javaobject " + address);
		out.println("Lock type is:");
		JavaObjectExt1 sync = (JavaObjectExt1) javaObject.getFieldValue("sync");
		try {
			// Wrapping the sync object makes the nested display take the NonfairSync or FairSync
			// branch, so the lock's header line comes first and the sync's details follow it.
			JavaUtilConcurrentLocksReentrantLock juclrl = new JavaUtilConcurrentLocksReentrantLock(getObjectAddress(sync), sync);
			juclrl.display(out);
		} catch (CorruptDataException e) {
			e.printStackTrace();
		}
	}

	private void displayOwnerAndWaiters(PrintStream out) {
		JavaObjectExt1 exclusiveOwnerThread = getOwner();
		// Waiting threads are listed only when an owner exists; an unowned lock prints just one
		// line.
		if (exclusiveOwnerThread != null) {
			out.println("Owned by:");
			out.println(" !javathread " + exclusiveOwnerThread
					.getFieldValue("name"));
			out.println("Waiting threads:");
			int numWaitingThreads = 0;
			for (Iterator<JavaObjectExt1> iterator = getWaiters().iterator(); iterator.hasNext();) {
				JavaObjectExt1 waiter = iterator.next();
				out.println(" !javathread " + waiter.getFieldValue("name"));
				numWaitingThreads++;
			}
			if (numWaitingThreads == 0) {
				out.println(" No threads waiting");
			}
			out.println("");
		} else {
			out.println("not owned");
		}

	}
	
	private void calculateOwner() {
		JavaObjectExt1 sync;
		JavaClass syncJavaClass;
		// For a sync object the exclusiveOwnerThread field is read from the object itself with its
		// own class; for a lock it is read through the sync field with the sync object's class.
		if (NONFAIRSYNC.equals(className) || FAIRSYNC.equals(className)) {
			sync = javaObject;
			syncJavaClass = javaClass;
		} else {
			sync = (JavaObjectExt1) javaObject.getFieldValue("sync");
			try {
				syncJavaClass = sync.getJavaClass();
			} catch (CorruptDataException e) {
				owner = null;
				ownerCalculated = true;
				return;
			}
		}
		
		if (sync != null) {
			owner = (JavaObjectExt1) sync.getFieldValue(syncJavaClass, "exclusiveOwnerThread");
		} else {
			owner = null;
		}
		ownerCalculated = true;
	}

	private void calculateWaiters() {
		waiters = new ArrayList<JavaObjectExt1>();
		JavaObjectExt1 sync = javaObject;
		if (!NONFAIRSYNC.equals(className) && !FAIRSYNC.equals(className)) {
			sync = (JavaObjectExt1) javaObject.getFieldValue("sync");
		}
		// Walks the queue from head through each node's next field until a null link, keeping only
		// non-null thread fields, so an empty queue gives an empty list, never null.
		for (	JavaObjectExt1 node = (sync == null) ? null : (JavaObjectExt1) sync.getFieldValue("head");
				node != null;
				node = (JavaObjectExt1) node.getFieldValue("next")) {
			JavaObjectExt1 waiter = (JavaObjectExt1)node.getFieldValue("thread");
			if (waiter != null) {
				waiters.add(waiter);
			}
		}
		waitersCalculated = true;		
	}
	
    /**
     * Returns the hex form of the base address of the first section that is not CorruptData, or
     * null when there are no sections or every section is corrupt.
     */
    private static String getObjectAddress(JavaObject javaObject) {
        Iterator<?> imageSections = javaObject.getSections();
        for (Object oIS; imageSections.hasNext(); ) {
                oIS = imageSections.next();
                if (oIS instanceof CorruptData) {
                        continue;
                }
                ImageSection imageSection = (ImageSection) oIS;
                long address = imageSection.getBaseAddress().getAddress();
                return NumberUtils.toHexStringAddr(address);
        }
        return null;
    }

}
