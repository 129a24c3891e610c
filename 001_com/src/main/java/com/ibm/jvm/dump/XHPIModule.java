/*
 * Reads an environment address and six strings from the dump, starting 24 bytes past the parent's
 * pfmData, then builds environment and loaded-module data and attaches both to the parent process.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

/**
 * The <code>XHPIModule</code> contains environmental variable 
 * information for the process.
 */

class XHPIModule {
    long envPtr;
    long loadedPtr;
    String sysName;
    String nodeName;
    String release;
    String kVersion;
    String machine;
    String libc;

    XHPIModule(DvFileReader reader, ExProcess parent) throws
	  IOException {
	DvUtils.trace("populate XHPIModule", 0, false);
	
	long pos = parent.hpiData.pfmData+24;
	reader.setAddress(pos);
	DvUtils.trace("Set address " + Long.toHexString(pos), 2, false);

	// Reads run in sequence from the set address, so their order must match the dump layout.
	envPtr = reader.readAddress();
	sysName = reader.readStringPtr();
	nodeName = reader.readStringPtr();
	release = reader.readStringPtr();
	kVersion = reader.readStringPtr();
	machine = reader.readStringPtr();
	libc = reader.readStringPtr();

	DvUtils.trace("sysName = "+sysName, 1, false);
	DvUtils.trace("nodeName = "+nodeName, 1, false);
	DvUtils.trace("release = "+release, 1, false);
	DvUtils.trace("kVersion = "+kVersion, 1, false);
	DvUtils.trace("machine = "+machine, 1, false);
	DvUtils.trace("libc = "+libc, 1, false);
	// The position the reader reports after the last string becomes where the loaded-module data
	// is read.
	loadedPtr = reader.getPos();


	DvUtils.trace("envPtr="+Long.toHexString(envPtr), 1, false);
	DvUtils.trace("loadedPtr="+Long.toHexString(loadedPtr), 1, false);
	
	ExEnvData e = new ExEnvData(reader, envPtr);
	ExLoaded l = new ExLoaded(reader, loadedPtr);
	parent.environment = e;
	parent.loaded = l;
    } // XHPIModule
}
