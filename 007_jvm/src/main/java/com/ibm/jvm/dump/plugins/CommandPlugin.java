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

/**
 * Base class for console command plugins. Each command runs on its own thread: run() invokes the
 * Method set by setMethod on this instance, and results go to observers through cpr.
 */
public abstract class CommandPlugin extends Thread
{

	public String verb = null;
	public String verbModifier = null;	
	public String paramString;
	public String verbModifierForFind = null;
	public Method method;
	
	public String seperator = null;
	public Vector	enhancers= null;
	
	
	
	/**
	* boolean forcedEnd to be set "true" by the plugin method when it finished 
	*/
	public volatile boolean forcedEnd = false;
	
	/**
	 * switch on/off to allow add plugIn to display Ready when finished
	 */
	public boolean addReady = false;
	
	
	/**
	 * Way of plugIn returning information to console
	 * extends Observable
	 */
	public CommandPluginResponse cpr = null;

	public boolean hasOnDumpIdentified = false;

	/**
	 * The console's dump when this instance was made; each command runs on a fresh instance.
	 */
	public DvDump theDump = DvConsole.getCurrentDump();

	
	public CommandPlugin ()
	{

		super();

		cpr = new CommandPluginResponse();
		
	}
	

	
	/**
	 * add Observer to the plugIn request's CommandPluginRespone
	 * 
	 * @param o
	 */
	public void addObserverToResponse (Observer o)
	{
		cpr.addObserver(o);
	}
	
	
	
	/**
	 * Starts true at construction, so a plugin that has not yet run still reports itself as in
	 * progress.
	 */
	public	volatile boolean		cpInProgress	= true;
	/**
	 * @return whether or not plugIn is in progress
	 */
	public	boolean				getInProgress()
	{
		return cpInProgress;
	}
	
	
	public void setVerb(String s)
	{
		verb = s;
	}
	
	public void setVerbModifier(String s)
	{
		if (null != s)
		{
			if (null != paramString)
			{
				// verbModifierForFind is built only if paramString is already set, so
				// setParamString must be called first for it to hold the parameters. It keeps the
				// untrimmed modifier, e.g. "cb" and "Jvm" give "cb Jvm".
				verbModifierForFind = s + " " + paramString;
			}
			verbModifier = s.trim();
		}
		else
		{
			verbModifier = null;
		}
	}

	public void setSeperator(String s)
	{
		if (null != s)
		{
			seperator = s;
		}
		else
		{
			seperator = null;
		}
	}
	
	/**
	 * Method to set boolean forcedEnd
	 * 
	 * @param onOff of forcedEnd toi be set
	 */
	public void setForcedEnd(boolean onOff)
	{
		forcedEnd = onOff;
	}

	/**
	 * Method to set boolean addReady
	 * 
	 * @param onOff of addReady to be set
	 */
	public void setAddReady(boolean onOff)
	{
		addReady = onOff;
	}

	
	public void setMethod(Method m)
	{
		method = m;
	}

	
	/**
	 * Setup the remains of the string after verb, verbModifier...
	 * 
	 * @param rem	the computed remains
	 */
	public void setParamString (String rem)
	{
		if (null != rem)
			paramString = rem.trim();
		else
			paramString = null;
	}
	
	/**
	 * Split the given string on whitespace into the list of enhancers
	 * 
	 * @param s	the enhancers string
	 */
	public void setEnhancers(String s)
	{
		if (null != s)
		{
			enhancers = new Vector();
			// Splits on StringTokenizer's default whitespace delimiters, so "heap  Stack" becomes
			// ["heap", "Stack"]. A null string leaves the previous list unchanged.
			StringTokenizer st = new StringTokenizer(s);
			int count = st.countTokens();
			for (int i = 0; i < count; i++)
			{
				String token = st.nextToken();
				enhancers.add(token);
			}
			return;
		}
	}
	
	
	public abstract String pluginName();
	
	public abstract String[] getSyntax();
	
	public String[] guiPopupSyntax()	{ return null; }
	
	
	
	public String help()
	{
		return "No help: method help not overidden in "+pluginName();
	}
	
	public String help(String verb)
	{
		return "No help: method help not overidden in "+pluginName();
	}
	
	
	
	/**
	 * This method used for SEARCH command to check out whether the search is 
	 * being conducted within enhanced by an enhancer
	 * 
	 * @param c	String[] to search for enhancement
	 * @return  true if required enhancer present in String[] (for SEARCH cmd)
	 */
	public boolean enhancersCheck(String c[])
	{
		// Defaults to true, so a null array or an empty enhancer list requires nothing. Otherwise
		// every enhancer must appear in c, compared trimmed and case-insensitively. For example,
		// enhancers [heap] and c {" HEAP", "x"} give true.
		boolean	enhancersPresent = true;
		
		if(null == c || null == enhancers || 0 == enhancers.size())
		{
			return enhancersPresent;
		}
		
		for (int i = 0;i<enhancers.size();i++)
		{
			String enh = ((String) enhancers.elementAt(i)).trim().toUpperCase();
			boolean present = false;
			for (int j = 0; j < c.length && false == present; j++)
			{
				if (c[j].trim().toUpperCase().equals(enh))
				{
					present = true;
				}
			}
			if (false == present)
			{
				// Jumps i to the end so the outer loop stops at the first missing enhancer.
				i = enhancers.size();
				enhancersPresent = false;
			}
		}
		return enhancersPresent;
	}
	
	
	/**
	 * @param	enh		enhancer whose presence is questionable
	 * @return 	true	provided enhancement present
	 */
	public boolean enhancerIsPresent(String enh)
	{
		// True if enh matches any single enhancer, trimmed and case-insensitively. False for a
		// null enh or an empty list.
		boolean	enhancersPresent = false;
		
		if(null == enh || null == enhancers || 0 == enhancers.size())
		{
			return enhancersPresent;
		}
		
		for (int i = 0;i<enhancers.size()&&false == enhancersPresent;i++)
		{
			String enhCurrent = ((String) enhancers.elementAt(i)).trim().toUpperCase();
			
			if (enh.trim().toUpperCase().equals(enhCurrent))
			{
				enhancersPresent = true;
			}
		}
		return enhancersPresent;
	}
	


	public void run()
	{
		// Both flags are reset, so only this invocation's own forcedEnd can end the wait below.
		forcedEnd = false;
		cpInProgress = true;
		try
		{
			// A null argument array calls the method with no arguments, so every method named in a
			// syntax table must take none.
			method.invoke(this, null);
		}
		catch (IllegalAccessException iae)
		{
			String errMsg = iae.getMessage();
			if (null!=errMsg)
			{
				System.err.println( errMsg);
				iae.printStackTrace(System.out);
			}
			// An invocation failure sets forcedEnd itself, so the thread does not poll forever.
			forcedEnd = true;
		}
		catch (InvocationTargetException ite)
		{
			/*
			 * message and stack trace need to be output
			 */
			System.err.println(
				"InvocationTargetException!!! method = "+method);
			System.err.println("Target stack trace:");
			(ite.getTargetException()).printStackTrace();
			String errMsg = ite.getMessage();
			if (null!=errMsg)
			{
				System.out.println(errMsg);
			}
			System.err.println("Our stack trace:");
			ite.printStackTrace(System.out);
			forcedEnd = true;
		}
		/*
		 * Wait for command to set forcedEnd to signify close of run
		 */
		while (false == forcedEnd)
		{
			try
			{
				// Polls every half second until the invoked method, or another thread, sets
				// forcedEnd. An interrupt is only reported, and polling goes on.
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{
				System.out.println("\nInterruptedException");
			}
		}
		if (true == addReady)
		{
			cpr.output("Ready...");
			/*
			 * Now we provide a mechanism whereby we can allow the outputs to
			 * be echoed to the window from which the command was initiated
			 */
			if (DvConsole.echoOn == true)
			{
				// System.out is swapped for the whole process, so anything other threads print
				// before it is restored also goes to the original stream.
				PrintStream svTemp = System.out;
				System.setOut(DvConsole.getOriginal_output());
				System.out.println("Ready...");
				System.setOut(svTemp);
			}
		}
		// cpInProgress is cleared last, so getInProgress turns false only after any "Ready..."
		// output.
		forcedEnd = false;
		cpInProgress = false;
	}
	
	
	public	String			toString()
	{
		return "\n Method:" + method +
				"\n paramString:" + paramString +
				"\n verb:" + verb +
				"\n verbModifier:" + verbModifier +
				"\n seperator:" + seperator;
	}
	
	
	
	
	/**
	 * @return description giving an overview of the fields
	 */
	
	public String whatIs(DvAddress addr, String fieldName, DvDump theDump) 
	{
		/*
		 * Not a problem if not overridden
		 */
		return null;
	}

	
	/**
	 * Static, so setOutPutMode changes the mode for every plugin at once.
	 */
	public static	boolean			consolidatedOutput = false;

	public	static	void	setOutPutMode(boolean on)
	{
		consolidatedOutput = on;
	}
	
	public	static	boolean	getOutPutMode()
	{
		return consolidatedOutput;
	}
	
	
	
	public	Vector							guiMenus()
	{
		return new Vector();
	}
	
	
	
	/**
	 * This method used to determine in GUI is fields of specified type part of 
	 * a driver(s) dump identification
	 * 
	 * @return true if attributes of the dump proved by passed in Vectors adequate to
	 * 	prove it is a dump of the type to which the PlugIn relates
	 * 
	 * Note: could be several PlugIns with this method overridden for drivers 
	 * that drill down to different levels 
	 */
	public boolean			onDumpIdentified(DvDump theDump, Vector names, Vector values, 
												String nLogicType)
	{
		return false;
	}
	
	/**
	 *  @return true if the command is compatible with current dump
	 */
	public boolean			sanityCheck(Vector pidList)
	{
		
		return true;
	}
	
	
	public    String[]			HeapsScanned()
	{
		return null;
	}
	
	
	
	public	String[]		getSuffixes()
	{
		return null;
	}
}
