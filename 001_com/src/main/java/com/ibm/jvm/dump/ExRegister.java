/*
 * Writes a name-to-value register map as a REGISTER block: a zero long, the eye-catcher, the entry
 * count, the constant 4, then each key's bytes and its long value. Keys must be Strings and values
 * Longs or the casts throw, and entry order follows HashMap iteration rather than insertion.
 */
package com.ibm.jvm.dump;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class ExRegister
{
	HashMap register;
	
	ExRegister ()
	{
		this.register = new HashMap ();
	}

	ExRegister (HashMap regs)
	{
		this.register = regs;
	}

	void printSdff(Sdff sdff) throws IOException
	{
	    long theEnd = sdff.getFilePointer();
	    
	    sdff.writeLong(0);
	    sdff.writeBytes(new String("REGISTER"));
	    sdff.writeLong(register.size());
	    sdff.writeLong(4);
	
	    Collection key = register.keySet();

	    for (Iterator iterator = key.iterator(); iterator.hasNext();)
	    {
	        String name = (String)iterator.next();
	        Long value  = (Long)register.get(name);
	        sdff.writeBytes(name);
	        sdff.writeLong(value);
	    }
	    
	    sdff.writeLong(0xffffffffffffffffL);
	    sdff.printLength(theEnd);
	}
}
