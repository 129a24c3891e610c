/*
 * Declares the version constants and accessors through which a partner ORB's version is recorded
 * as separate major, minor and extended parts.
 */
package com.ibm.rmi.util;

public interface PartnerVersion {
    short NONE = 0;
    short ORB11 = 11;
    short ORB12 = 12;
    short ORB13 = 13;
    short ORB13S = 4865;
    short ORB131 = 4880;
    short ORB14 = 5120; //java-release 1.4 0x1400
    short ORB_MAJOR = 13;
    short ORB_MINOR = 5;

    void setPartnerVersion(short major, short minor);

    void setPartnerExtended(short extended);

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
