package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class ExEnvData
{
	Vector env;
	byte[] javaVersion;
	
	/**
	 * Follows a zero-terminated array of string pointers at envp, adding each string in order; an
	 * immediate zero leaves env empty.
	 */
	ExEnvData(DvFileReader reader, long envp) throws IOException
	{
		long pos;
	    envp = envp;

	    env = new Vector();
	    
	    // This data will tell us about the environment

	    javaVersion = new byte[32];
	    
		DvUtils.trace("EnvPtr=" + Long.toHexString(envp),2,false);
	   
		reader.setAddress(envp);
		
		long val=reader.readAddress();
		
		DvUtils.trace("Env=" + Long.toHexString(val),2,false);
		// Reading a string moves the reader, so the position after each pointer is saved and
		// restored before the next pointer is read.
		pos = reader.getPos();
		reader.setAddress(val);
		
		while (val != 0)
		{
			reader.setAddress(val);
			String a = reader.readString();
			DvUtils.trace("Env:" + a,2,false);
			env.add(a);
			reader.setPos(pos);
			val   = reader.readAddress();
			DvUtils.trace("Env=" + Long.toHexString(val),2,false);
			pos   = reader.getPos();
		}
	}
	
	void printSdff(Sdff sdff) throws IOException
	{
	    long theEnd;
	    long end;

	    DvUtils.trace("Printing Environment",2,false);
	    
	    theEnd = sdff.getFilePointer();
	    sdff.writeLong(0);
	    sdff.writeBytes(new String("ENVDATA "));
	    sdff.write(javaVersion);
	    // int sizes of the java home and library directory, both empty
	    sdff.writeLong(0);
	    // An int placeholder measures only the strings, each of which is followed by a zero
	    // byte.
	    end = sdff.getFilePointer();
	    sdff.writeInt(0);
	    Enumeration enumeration = env.elements();

	    while (enumeration.hasMoreElements())
	    {
	    	String a = (String)enumeration.nextElement();
	    	sdff.writeBytes(a);
	    	sdff.writeByte(0);
	    }
	    
	    long pos = sdff.getFilePointer();
	    sdff.seek(end);
	    sdff.writeInt((int)(pos - end - 4));
	    sdff.seek(pos);
	    sdff.writeInt(0);         // classpath size
	    sdff.writeLong(-1);       // no metadata
	    sdff.printLength(theEnd);
	  }
}
