/*
 * Passes reader and process straight to XHPIModule, adding no behaviour.
 */
package com.ibm.jvm.dump;

import java.io.IOException;

class LinuxXHPIModule extends com.ibm.jvm.dump.XHPIModule
{
LinuxXHPIModule(DvFileReader reader, ExProcess process) 
	throws IOException
{
	super(reader, process);
}
}
