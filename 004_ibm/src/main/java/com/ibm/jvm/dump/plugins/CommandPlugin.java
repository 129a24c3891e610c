/*
 * Base for command plugins, each of which runs as its own thread. A caller configures the command
 * through the setters (method, verb, modifier, parameters, enhancers) and then starts the thread.
 * run() invokes the chosen method reflectively on the plugin, then waits until forcedEnd is set,
 * and can finally emit "Ready..." before marking itself idle. All output goes through cpr, whose
 * observers are registered by addObserverToResponse.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class CommandPlugin extends Thread
{
	public Method        method;
	public String        paramString;
	public String        verb              = null;
	public String        verbModifier      = null;
	public String        verbModifierForFind = null;
	public String        seperator         = null;
	public Vector        enhancers         = null;
	/**
	 * Volatile because another thread sets it to release run() from its wait loop. run() clears it
	 * on entry, so setting it before the thread starts has no effect.
	 */
	public volatile boolean forcedEnd      = false;
	public boolean       addReady          = false;
	public CommandPluginResponse cpr;  
	/**
	 * True from construction until run() finishes, so getInProgress() reports true until the
	 * command has been released.
	 */
	public boolean       cpInProgress      = true;
	/**
	 * Static, so setOutPutMode changes the mode for every plugin at once.
	 */
	public static boolean consolidatedOutput = false;
    public boolean		 hasOnDumpIdentified = false;
    
    
	public CommandPlugin()
	{
		this.cpr = new CommandPluginResponse();
	}
	
	public void addObserverToResponse(Observer o)
	{
		this.cpr.addObserver(o);
	}

	public abstract String pluginName();
	public abstract String[] getSyntax();
	public final String[] guiPopupSyntax()	{ return null; }
	public String help()		{ return "No help: method help not overidden in " + this.pluginName();}

	public String help(String verb)	{ return "No help: method help not overidden in " + this.pluginName();}

	public void setVerb(String value)
	{
		this.verb = value;
	}

	/**
	 * verbModifierForFind is the untrimmed modifier plus a space plus the parameters. It is only
	 * updated when setParamString has already stored a non-null value, and a null modifier leaves
	 * it unchanged.
	 */
	public void setVerbModifier(String value)
	{
		if (value != null)
		{
			if (paramString != null)
                verbModifierForFind = value + " " + paramString;
			verbModifier = value.trim();
		}
		else verbModifier = null;
	}

	public void setSeperator(String value)
	{
		if (value != null) seperator = value;
		else seperator = null;
	}

	public void setForcedEnd(boolean b) 
	{
		this.forcedEnd = b;
	}

	public void setAddReady(boolean b) 
	{
		this.addReady = b;
	}


	public boolean getInProgress() 
	{
		return cpInProgress;
	}
	
	public void setMethod(Method mth)
	{
		this.method = mth;
	}

	public void setParamString(String value)
	{
		if (value != null)
			paramString = value.trim();
		else paramString = null;
	}

	/**
	 * Splits the value on whitespace into a fresh Vector. A null value keeps any earlier enhancers
	 * rather than clearing them.
	 */
	public void setEnhancers(String value)
	{
		if (value != null)
		{
			enhancers = new Vector();
			StringTokenizer st = new StringTokenizer(value);
			for (int i = 0, max = st.countTokens(); i < max; i++)
			{
				String s = st.nextToken();
				enhancers.add(s);
			}
		}
	}

	/**
	 * Returns true only if every enhancer equals some entry of check, ignoring case and
	 * surrounding blanks. For example, enhancers [all, -v] checked against {"ALL"} gives false,
	 * because -v has no match. A null check or an empty list gives true. When check is non-null,
	 * setEnhancers must have run with a non-null value first.
	 */
	public boolean enhancersCheck(String[] check)
	{
		boolean bRet = true;

			if ((check != null) && (enhancers.size() != 0))
			{
					for (int j = 0; j < enhancers.size(); j++)
					{
						String elem = ((String)enhancers.elementAt(j)).trim().toUpperCase();
						boolean bIsFound = false;

						for (int i = 0; (i < check.length) && (bIsFound == false); i++)
						{
							String valid = check[i].trim().toUpperCase();
							if (valid.equals(elem)) bIsFound = true;
						}
						// Setting j to the size ends the outer loop at the first unmatched
						// enhancer.
						if (bIsFound == false) { j = enhancers.size(); bRet = false; }
					}
					return bRet;
			}
			return bRet;
	}

	/**
	 * True if any enhancer equals check, ignoring case and surrounding blanks; it has the same
	 * precondition on enhancers as enhancersCheck.
	 */
	public boolean enhancerIsPresent(String check)
	{
		boolean bRet = false;

			if ((check != null) && (enhancers.size() != 0))
			{
					for (int j = 0; (j < enhancers.size()) && (bRet == false) ; j++)
					{
						String elem = ((String)enhancers.elementAt(j)).trim().toUpperCase();

						String valid = check.trim().toUpperCase();
						if (valid.equals(elem)) bRet = true;
					}
			}
			return bRet;
	}


	public void run()
	{	  
		forcedEnd = false;
		cpInProgress = true;

			try
			{
				// Calls the configured method on this plugin with no arguments, so the method must
				// be set and must take no parameters.
				method.invoke(this, (Object[]) null);
			} catch(java.lang.IllegalAccessException e)
			{
				String msg = e.getMessage();

				if (msg != null)
				{
					System.err.println(msg);
					e.printStackTrace(System.out);
				
				}forcedEnd = true;
			
			} catch(java.lang.reflect.InvocationTargetException e)
			{
				System.err.println("InvocationTargetException!!! method = " + method);
				System.err.println("Target stack trace:");
				e.getTargetException().printStackTrace();

				String msg = e.getMessage();

				if (msg != null)
				 System.out.println(msg);

				System.err.println("Our stack trace:");
				e.printStackTrace(System.out);

				// A failed invocation, like the access failure above, sets forcedEnd so the wait
				// loop below is skipped and the command ends at once.
				forcedEnd = true;
			}

			// After a successful call the command stays open, checking every 500 ms until another
			// thread sets forcedEnd. An interrupt only prints a message and keeps waiting.
			while(forcedEnd == false)
			{
				try
				{
					sleep(500);
				} catch(InterruptedException e)
				{
					System.out.println("\nInterruptedException");
				}
			}
			if (addReady)
			{
				cpr.output("Ready...");
				// Print to the real console if echo is on
				if(DvConsole.echoOn)
				{
					// System.out is pointed at the console's original stream just long enough to
					// echo the line, and is then restored.
					PrintStream cs  = System.out;
					PrintStream ps = DvConsole.getOriginal_output();
					System.setOut(ps);
					System.out.println("Ready...");
					System.setOut(cs);
				}

			}
			// Both flags are reset last, so getInProgress() turns false only after any "Ready..."
			// has been sent.
			forcedEnd = false;
			cpInProgress = false;		
	}

	public String toString()
	{
		String s = "\n Method:" + method +
				     "\n paramString:" + paramString +
				     "\n verb:" + verb +
				     "\n verbModifier:" + verbModifier +
				     "\n seperator:" + seperator;
		return s;
	}

	public String whatIs(DvAddress addr, String match, DvDump dvdump)
	{
		return null;
	}
	public static void setOutPutMode(boolean b)
	{
		consolidatedOutput = b;
	}
	public static boolean getOutPutMode()
	{
		return consolidatedOutput;
	}

    public boolean onDumpIdentified( DvDump dump, Vector dump_list, Vector errors, String params){return false; }
    
    public boolean sanityCheck(Vector options) {return true; }
    
    public String[] HeapsScanned() {return null;}

    public String[] getSuffixes() { return null; } 

}
