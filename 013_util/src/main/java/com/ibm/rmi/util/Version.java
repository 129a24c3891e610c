package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    /* ------------------------------------------------------*
    *                            About the Version object
    * Identifies the Java ORB version and checks it against
    * the running JDK.
    * ------------------------------------------------------*/

    /**
     * The build level of this ORB.
     */
    public static final String BUILD = "ca131w-20060605" ;


    /**
     * This is a descriptive name for this vendor's ORB implementation,
     * which is included in the ORB version string.
     */
    public static final String PROJECT_NAME = "IBM Java ORB" ;

    /**
     * Full descriptive name of this ORB build.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR10) ";


    public static String asString() 
    {
        return FULL;
    }

    /**
     * Partner version: the major version in decimal and hex, followed
     * by the release number.
     */
    public static final String PARTNER_VERSION = 
    		"13(0x" + Integer.toHexString(13) + "):" + "5" ;

    /**
     * This is a simple, human readable partnerVersion string for the ORB, suitable
     * for displaying in error messages, or for bug hackers sad enough to
     * have to decipher these from strings in Files or core dumps.
     */ 
    public static final String MAIN = FULL + " version " + PARTNER_VERSION ;

    /**
     * Returns the build level of this ORB.
     */
    public static String getBuildLevel()
    {
    	return BUILD;
    }

    /**
     * The major Java level this ORB was built for
     */
    public static short getVersionMajor() {
        // PARTNER_VERSION hard-codes the same 13, so change both together.
        return 0xD; // 13 is JAVA 1.3
    }

    private static String getBaseversion() {
        // doPrivileged limits the permission check for reading java.version to this class, so the
        // read works under a security manager even when callers lack that permission.
        String fullversion = 
            (String)AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run () 
                        {
                            return System.getProperty("java.version");
                        }
                });

        // full version is "major.minor.revision-k"
        // extract up to "major.minor"
        int end = fullversion.indexOf('.', fullversion.indexOf('.')+1);
        String minorversion = (end < 0) ? fullversion : fullversion.substring(0, end);
        // For example, "1.4.2_05" yields "1.4", which checkVersions parses as 1.4. With fewer
        // than two dots, as in "21", the whole string is kept.
        return minorversion;
    }

    static public void checkVersions() {
        String errMessage = "";


        String javaBaseversion = getBaseversion();
        short GSKit_level = getVersionMajor();
        // Actually check if this CORBA ORB JAR is being
        // run at the proper level 

        double version_level = Double.valueOf(javaBaseversion).doubleValue();

        // Only the two level checks are wrapped; a NumberFormatException from parsing the base
        // version is thrown before this try and reaches the caller unwrapped.
        try {
            if ( (GSKit_level < 0x1400 /* 1.3.x */) &&
                 (version_level >= 1.4)) {
                errMessage = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(errMessage);
                throw new Exception(errMessage);
            }
            
            if ((GSKit_level >= 0x1400 /* 1.4.x */) &&
                (version_level < 1.4)) {
                errMessage =  "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(errMessage);
                throw new Exception(errMessage);
            }

        } catch (Exception e) {
            // The message is already printed to stderr; callers see INITIALIZE with minor code 1
            // and COMPLETED_NO.
            throw new org.omg.CORBA.INITIALIZE (e.toString() , 1 ,CompletionStatus.COMPLETED_NO);
        }
    }
 

    /* ------------------------------------------------------*
    * main convenience method. Prints the ORB version string.
    ------------------------------------------------------*/
    static public void  main(String[] args) {
        System.out.println(MAIN);
    }

}
