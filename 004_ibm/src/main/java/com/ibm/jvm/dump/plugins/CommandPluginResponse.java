/*
 * Delivers a plugin's output in one of two ways: it notifies Observers, or, when built with a
 * Vector, appends to that Vector. It also holds a dump that a command may hand back. In Vector
 * mode, strings and vectors are copied before being stored; any other object is reported on
 * standard error and dropped.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvDump;

import java.util.Observable;
import java.util.Vector;

public class CommandPluginResponse extends Observable
{
	private DvDump dump_return = null;
	/**
	 * An instance built with a Vector appends its output into that Vector instead of notifying
	 * its observers.
	 */
	private boolean isDumpviewerCommand = false;
	private Vector response = null;


	public CommandPluginResponse()
	{
		super();
	}

	public CommandPluginResponse(Vector v)
	{
		isDumpviewerCommand = true;
		response = v;
	}


	public void setDumpReturned(DvDump dump)
	{
		dump_return = dump;

	}
	public DvDump getDumpReturned()
	{
		return dump_return;
	}

	public void output(Object o)
	{

		if(!isDumpviewerCommand) 
		{			
				// setChanged must come first, because Observable skips notifying while the changed
				// flag is clear.
				setChanged();
				notifyObservers(o);
		} 
		else
		{

			if (o instanceof Vector)

			{              
				// The clone is shallow, so later changes to the caller's Vector don't alter the
				// stored output, but its elements are still shared.
				Object clone = ((Vector)o).clone();
				response.add((Vector) clone); 
			}

			else if (o instanceof String)
			{
				String ns = new String((String)o);
				response.add(ns); 
			}
			else	 
				System.err.println(" cpr:output - o was not a Vector or String");

		}

	}
}
