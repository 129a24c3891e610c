/*
 * Reports this ORB's fixed build strings and major version, and checks them against the running
 * Java version. checkVersions reads java.version under privilege, trims it to major.minor, parses
 * it as a double and rejects mismatched pairings with a CORBA INITIALIZE exception. main prints
 * the combined banner.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "ca131wifx-20061109";
    public static final String FULL = "IBM Java ORB build ca131wifx-20061109 (SR10) ";
    /**
     * Evaluates to "13(0xd):5", which is the major version in decimal and in hex, followed by the
     * minor.
     */
    public static final String PARTNER_VERSION = new StringBuffer().append("13(0x").append(Integer.toHexString(13)).append("):").append(5).toString();
    public static final String MAIN;

    public Version() {
    }

    public static String asString() {
        return "IBM Java ORB build ca131wifx-20061109 (SR10) ";
    }

    public static String getBuildLevel() {
        return "ca131wifx-20061109";
    }

    public static short getVersionMajor() {
        return 13;
    }

    // Returns the "major.minor" part of the running java.version
    private static String getBaseversion() {
        String baseversion = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.version");
            }
        });
        // 46 is '.', so this cuts at the second dot: "1.4.2" gives "1.4". A value with fewer than
        // two dots is kept whole.
        int end = baseversion.indexOf(46, baseversion.indexOf(46) + 1);
        return end < 0 ? baseversion : baseversion.substring(0, end);
    }

    public static void checkVersions() {
        String msg = "";
        String baseversion = getBaseversion();
        short version = getVersionMajor();
        // A value such as "1.4" parses to 1.4. A non-numeric value throws here, outside the try,
        // so it is not wrapped in INITIALIZE.
        double javaversion = Double.valueOf(baseversion);

        try {
            // With the major fixed at 13, this branch fires for any Java version of 1.4 or higher,
            // and the next branch never does.
            if (version < 5120 && javaversion >= 1.4) {
                msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }

            if (version >= 5120 && javaversion < 1.4) {
                msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new Exception(msg);
            }
        } catch (Exception e) {
            // The message is the Exception's toString, so it carries the "java.lang.Exception: "
            // prefix, and the minor code is 1.
            throw new INITIALIZE(e.toString(), 1, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args) {
        System.out.println(MAIN);
    }

    static {
        // Runs after PARTNER_VERSION is set because static initializers run in textual order.
        // FULL's trailing space gives a double space before "version".
        MAIN = new StringBuffer().append("IBM Java ORB build ca131wifx-20061109 (SR10) ").append(" version ").append(PARTNER_VERSION).toString();
    }
}
