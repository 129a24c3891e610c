/*
 * Wraps a segment as an HPI module; all reading comes from HPIModule.
 */
package com.ibm.jvm.dump;

class LinuxHPIModule extends HPIModule
{	
LinuxHPIModule(Segment segment)
{
	super(segment);
}
}
