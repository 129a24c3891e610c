/*
 * Builds and reports this ORB's identity strings and checks that the ORB generation fits the
 * running JDK. Static constants join the project name, the build tag and a partner version made
 * from PartnerVersionUtil's major and minor numbers. asString adds whether LibraryManager.load
 * succeeds. checkVersions reads java.version in a privileged action, cuts it to major.minor and
 * throws INITIALIZE on a mismatch. logVersions writes the build and java.fullversion to the trace
 * log only when trace logging is on.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.io.LibraryManager;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
** Version class that prints the build level
**/
public class Version {
    /**
     * OCO Project Name
     */
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD        = "cn131-20031021";
    public static final String FULL         = PROJECT_NAME + " build " + BUILD;
    /**
     * The major number is printed in hex and the minor in decimal, so major 20 with minor 3 gives
     * "14:3".
     */
    public static final String PARTNER_VERSION  = 
        Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    public static final String MAIN         = 
        FULL + " version " + PARTNER_VERSION;

    private static final String thisClassName = "com.ibm.rmi.util.Version";

    public static String asString() {
        // Check to see if the libraries load, and if so add that to the info for control.
        String result;
        // Each call asks LibraryManager.load again, and the text depends only on whether it
        // returns true.
        if (LibraryManager.load()) {
            result = FULL + " using native library";
        } else {
            result = FULL + " native library unavailable";
        }

        return result;
    }
    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    // Returns the "major.minor" part of the java.version system property.
    private static String getBaseversion() {
        String version = (String) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run()  {
                        return System.getProperty("java.version");
                    }
                }
            );
        // This finds the second dot, so "1.4.2_03" gives "1.4". "1.4" has no second dot, so end is
        // -1 and the whole string comes back.
        int end = version.indexOf('.', version.indexOf('.')+1);
        if (end < 0) {
            return version;
        }
        return version.substring(0, end);
    }

    // Cached value of the java.fullversion system property.
    private static String fullversion = null;

    private static String getFullversion() {
        return (String) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run()  {
                        return System.getProperty("java.fullversion");
                    }
                }
        );
    }

    // Logs the ORB build and the JVM full version to the trace log.
    public static void logVersions() {
        if (ORBRas.isTrcLogging) {
          // The property is read on the first logged call and reused after that.
          if (fullversion == null)
            fullversion = getFullversion();
          ORBRas.orbTrcLogger.trace(8208L,
                                      thisClassName, "logVersions:117",
                                      FULL);
          
          ORBRas.orbTrcLogger.trace(8208L,
                                      thisClassName, "logVersions:124",
                                      fullversion);
        }
    }

    public static void checkVersions() {
        String result = "";

        String baseversion = getBaseversion();
        short versionMajor = getVersionMajor();
        short versionMinor = getVersionMinor();
        // This parse runs outside the try, so a base version that is not a number ends in a
        // NumberFormatException rather than INITIALIZE.
        double bV = Double.valueOf(baseversion).doubleValue();

        try{
            // check for incompatibility of 1.3.x ORB with 1.4 or later JDK
            if ( !PartnerVersionUtil.isORB14OrGreater(versionMajor,versionMinor) 
                 && bV >= 1.4 ){
                result = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println( result );
                // The catch below logs this exception and rethrows it as INITIALIZE with
                // COMPLETED_NO.
                throw new Exception( result );
            }
            
            // check for incompatibility of 1.4 or later ORB with 1.3.x JDK
            if ( PartnerVersionUtil.isORB14OrGreater(versionMajor,versionMinor) 
                 && bV < 1.4 ){
                result = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println( result );
                throw new Exception( result );
            }
        } catch(Exception e) {
            ORBRas.orbTrcLogger.exception(4104L,
                                      thisClassName, "checkVersions:160",
                                      e);
            // The message keeps the text of the exception that was caught.
            throw new INITIALIZE(e.toString(),1229124869,CompletionStatus.COMPLETED_NO); 
        }

    }

    public static void main(String[] args) {
        // MAIN is FULL with the partner version added to it.
        System.out.println(MAIN);
    }
}
