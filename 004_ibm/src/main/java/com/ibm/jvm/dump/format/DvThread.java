package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPlugin;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * DvThread is a collection class containing thread level information.
 */

public abstract class DvThread {

	/**
	 * Computed once per thread; the placeholder is cached too when lookup fails, so it is not
	 * retried for this thread.
	 */
	private String threadName = null;
	/** 
	 * Caches the commandPlugin that provides getThreadName().
	 */
	private static CommandPlugin commandPlugin = null;
	/**
	 *  Caches the Method that implements getThreadName() for speed.
	 */ 
	private static Method getThreadNameMethod = null;
	private static DvAddressSpace as = null;

	/**
	 * Class objects cached for building the reflective parameter types, shared by all threads.
	 */
	static Class dvAddressSpaceClass = null;
	static Class dvThreadClass = null;
	/**
	 * getProcess returns the parent process for this thread
	 *
	 * @return process data structure
	 */
	public abstract DvProcess getProcess();

	/**
	 * @return ID of this thread.
	 *
	 */
	public abstract String id();


	/**
	 * Is this thread a java thread
	 *
	 * @return - true if java thread
	 */
	public abstract boolean isJava();

	/**
	 * Returns the address of the VM data structure associated with this thread.
	 */
	public abstract DvAddress eeAddress();


	public abstract DvNativeStack getNativeStack();


	public abstract DvJavaStack getJavaStack();


	public abstract DvAddress getPSW();

	public abstract DvRegister[] getRegisters();

	public byte[] getMetadata(){
	 return null;
	}


	/* Plugin support ------------------------------------------------------- */

	/**
	 * Retrieves the name of this thread.
	 * 
	 * @param as2 The address space to use (for JavaThread lookup).
	 * 
	 * @return The name of the thread, a placeholder if it cannot be
	 *         determined, or "non-Java Thread" for non-Java threads.
	 */
	public String getThreadName(DvAddressSpace as2) {
		// A null address space falls back to the dump's "A" entry.
		DvAddressSpace addressSpace = as2; 
		if (addressSpace == null) {
			addressSpace = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		}
		
		if (threadName == null) {
			threadName = " !!! Not determined !!!";
			if (isJava()) {
				try {
					// Once the plugin method is found, it is cached for every thread; until then,
					// each Java thread retries the lookup.
					if (getThreadNameMethod == null) {
						// These are needed for the reflection code to find the method to use.
						Class[] paramTypes = new Class[2];
						Class addressSpaceClass = dvAddressSpaceClass;
						if (addressSpaceClass == null) {
							try {
								addressSpaceClass = Class.forName("com.ibm.jvm.dump.format.DvAddressSpace");
							} catch (ClassNotFoundException e) {
								// Rethrown as an Error, so it escapes the catch below instead of
								// being traced.
								throw new NoClassDefFoundError(e.getMessage());
							}
							dvAddressSpaceClass = addressSpaceClass;
						}
						paramTypes[0] = addressSpaceClass;
						Class threadClass = dvThreadClass;
						if (threadClass == null) {
							try {
								threadClass = Class.forName("com.ibm.jvm.dump.format.DvThread");
							} catch (ClassNotFoundException e) {
								throw new NoClassDefFoundError(e.getMessage());
							}
							dvThreadClass = threadClass;
						}
						paramTypes[1] = threadClass;
						Vector found = DvUtils.findMethodForCurrentSuffix("getThreadName", paramTypes );
						if (found != null) {
							// The result holds the plugin at index 0 and its method at index 1.
							getThreadNameMethod = (Method)found.get(1);
							commandPlugin = (CommandPlugin)found.get(0);
						}
					}
					if (getThreadNameMethod != null) {
						// Called with the address space and this thread, matching the parameter
						// types above.
						threadName = (String) getThreadNameMethod.invoke(commandPlugin, new Object[] {addressSpace, this});
					}
				} catch (Exception x) {
					// Any reflective failure is traced and the placeholder name is kept.
					DvUtils.trace("*** Exception trying to find getObjectDetails supporting " + DvUtils.getSuffix(), 0, true); 
					DvUtils.writetoTrace(" Stack: " + x.toString());
				}
			} else {
				threadName = "non-Java Thread";
			}
		}
		return threadName;
	}
}
