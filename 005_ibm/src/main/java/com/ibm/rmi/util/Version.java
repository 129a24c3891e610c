package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * IIOP version information.
 */
public class Version
{
	public static final String PROJECT_NAME	= "IBM Java ORB";

	/*
	 * This string reflects the build level of this project.
	 */
	public static final String BUILD		= "cx390131w-20030329";

	public static final String FULL			= PROJECT_NAME
											  + " build " + BUILD;

	// major version, its hex form, then the minor version, e.g. 13(0xd):4
	public static final String PARTNER_VERSION =
					"13(0x" + Integer.toHexString(13) + "):" + 4;

	public static final String MAIN			= FULL + " version " +
			PARTNER_VERSION;


	/**
	 * Return the project name together with the build level of this ORB.
	 */
	public static String asString() {
		return FULL;
	}


	/**
	 * Return just the build level of this ORB.
	 */
	public static String getBuildLevel() {
		return BUILD;
	}


	public static short getVersionMajor() {
		return (short)13;
	}


	/**
	 * Get the JDK base version in the style n.n
	 */
	private static String getBaseversion() {
		// get the JDK base version eg. 1.4.0
		String version = (String) AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					// Run under doPrivileged so the lookup relies on this class's permissions, not
					// the caller's.
					return System.getProperty("java.version");
				}
			}
		);

		// truncate the version string to the first two tokens
		// this will leave us with a string like 1.4
		int i = version.indexOf('.');
		// For java.version "1.4.0", i=1 and end=3, so "1.4". With fewer than two
		// dots the whole string is kept.
		int end = version.indexOf('.',i+1);
		if (end < 0) end = version.length();
		return version.substring(0,end);
	}


	/**
	 * Check the compatibility of the ORB version with the JDK version.
	 */
	public static void checkVersions() {
		String jdk_version = getBaseversion();

		short vmajor = getVersionMajor();
		// This parse is outside the try, so a non-numeric base version escapes as
		// NumberFormatException, not INITIALIZE.
		double jdk_num = Double.valueOf(jdk_version).doubleValue();

		try {

			// a jdk1.3 transport cannot be used with the jdk1.4.0 ORB
			if ( (vmajor < ((short) 0x1400)) &&
				 (jdk_num >= 1.4) ) {
				String msg = "Cannot use a 1.3.x " +
							 "ORB with a 1.4.x JDK";
				System.err.println( msg );
				throw new Exception( msg );
			}

			// jdk1.4.0 transport cannot be used with jdk1.3 ORB
			if ( (vmajor >= ((short) 0x1400)) &&
				 (jdk_num < 1.4) ) {
				String msg = "Cannot use a 1.4.x " +
							 "ORB with a 1.3.x JDK";
				System.err.println( msg );
				throw new Exception( msg );
			}

		} catch (Exception ex) {
			// Both checks throw only to land here, so callers see one INITIALIZE with minor code 1
			// and COMPLETED_NO.
			throw new INITIALIZE ( ex.toString(), 
					1, CompletionStatus.COMPLETED_NO );
		}
	}


	public static void main(String[] args) {
		System.out.println(MAIN);
	}
}
