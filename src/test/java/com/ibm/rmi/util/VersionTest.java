/*
 * Runs Version.main with System.out captured and checks that its single line names the build and
 * ends with the partner version. It also expects checkVersions to reject the running JDK with a
 * CORBA INITIALIZE of minor code 1 and COMPLETED_NO.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class VersionTest {
    @Test
    public void mainPrintsBuildAndVersion() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // Trimming removes the line separator so that the endsWith check matches the version at
        // the end.
        String line = buf.toString().trim();
        assertTrue(line, line.contains(" build " + Version.BUILD + " "));
        assertTrue(line, line.endsWith(" version " + Version.PARTNER_VERSION));
    }

    @Test
    public void checkVersionsRefusesThisOrbOnANewerJdk() {
        try {
            Version.checkVersions();
            // fail throws AssertionError, which the INITIALIZE catch does not take, so the test
            // fails whenever checkVersions returns; the message names the java.version that was
            // accepted.
            fail("a 1.3.x ORB must be refused on " + System.getProperty("java.version"));
        } catch (INITIALIZE e) {
            assertEquals(1, e.minor);
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot use a 1.3.x ORB with a 1.4.x JDK"));
        }
    }
}
