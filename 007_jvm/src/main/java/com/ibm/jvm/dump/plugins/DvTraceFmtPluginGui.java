/*
 * Runs the inherited trace commands from the GUI menu and shows their output in internal frames.
 * Each static handler gives cpr a new Vector, runs the matching inherited command, then turns that
 * Vector into text with convertResponse. Extract, Format and Summary show the text in a read-only
 * text area. Display trace and Spawn trace browser first check that a format has run, then open a
 * scroller or an external editor. The constructor must run before any handler, because every
 * handler goes through selfRef.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvTraceScroller;
import com.ibm.jvm.dump.format.DvUtils;

import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 * GUI front end for the trace commands. Menu items name the static methods below, which reach the
 * instance through selfRef and point DvTraceFmtPlugin.selfRef at it, so what the plug-in writes
 * reaches the Vector shown.
 */
public class DvTraceFmtPluginGui extends com.ibm.jvm.dump.plugins.DvTraceFmtPlugin 
{
	
	// need to use my classname to force instantiation of correct instance of this plugin
	private static String thisName = "com.ibm.jvm.dump.plugins.DvTraceFmtPluginGui";
	/**
	 * Set only by the constructor. Every static handler dereferences it, so calling a handler
	 * before an instance exists throws a NullPointerException.
	 */
	public static DvTraceFmtPluginGui selfRef;

	public DvTraceFmtPluginGui() {
		super();
		selfRef = this;
	}
	
	/**
	 * Each DvMenuItem names its handler as a string together with thisName, so renaming a static
	 * method below also needs the matching string here.
	 */
	public java.util.Vector guiMenus()
	{
		Vector menus = new Vector();
		
		//Build the (Trace) menu.
		menus.add( new DvMenu("Trace", KeyEvent.VK_T , false ));
		menus.add( new DvMenuItem("Trace", "Extract", -1, null, false, "CMD_TraceExtract", thisName, null, null, null, null));
		menus.add( new DvMenuItem("Trace", "Format", -1, null, false, "CMD_TraceFormat", thisName, null, null, null, null) );
		menus.add( new DvMenuItem("Trace", "Summary", -1, null, false, "CMD_TraceSummary", thisName, null, null, null, null) );
		menus.add( new DvMenuItem("Trace", "Display trace", -1, null, false, "CMD_TraceDisplay", thisName, null, null, null, null) );
		menus.add( new DvMenuItem("Trace", "Spawn trace browser", -1, null, false, "spawnTraceBrowser", thisName, null, null, null, null) );
		return menus;
	}

	
	public static void CMD_TraceExtract(String param_name)
	{
		Vector system = new Vector();
		// A new Vector on each call means the frame shows only this command's output, because
		// convertResponse reads this Vector back after the command returns.
		selfRef.cpr = new CommandPluginResponse( system);
		DvTraceFmtPlugin.selfRef = selfRef;   // outputAndFlush writes through it
		
		selfRef.CMD_TraceExtract();
				
		displayGUIOutput( param_name, DvUtils.convertResponse(system, true));	
	}
	public static void CMD_TraceFormat(String param_name)
	{
		Vector system = new Vector();
		selfRef.cpr = new CommandPluginResponse( system);
		DvTraceFmtPlugin.selfRef = selfRef;   // outputAndFlush writes through it
		
		selfRef.CMD_TraceFormat();
				
		displayGUIOutput( param_name, DvUtils.convertResponse(system, true));	
	}
	public static void CMD_TraceSummary(String param_name)
	{
		Vector system = new Vector();
		selfRef.cpr = new CommandPluginResponse( system);
		DvTraceFmtPlugin.selfRef = selfRef;   // outputAndFlush writes through it
		
		selfRef.CMD_TraceSummary();
				
		displayGUIOutput( param_name, DvUtils.convertResponse(system, true));	
	}

	
	public static void CMD_TraceDisplay(String param_name)
	{
		String saved=null;
		
		Vector system = new Vector();
		selfRef.cpr = new CommandPluginResponse( system);
		DvTraceFmtPlugin.selfRef = selfRef;   // outputAndFlush writes through it
		
		selfRef.CMD_TraceDisplay();
				
		saved = DvUtils.convertResponse(system, true);
		
		
		// If the command's output contains "Unable to comply", no trace format has run yet, and
		// only an info message is shown instead of the scroller.
		if (-1 == saved.indexOf("Unable to comply"))
		{
			// Create content frame
			JInternalFrame ifrm = Dumpviewer.getInternalFrame( "Trace Scroller ", Dumpviewer.theIFM.getDefaultProperties(), 6 );
			Dumpviewer.addIFrameToDesktop( ifrm, 550, 500, 200, 30);
			
			new DvTraceScroller( ifrm, Dumpviewer.dvConsole, selfRef, saved);
		}
		else
		{
			Dumpviewer.genericInfoMessage("Unable to execute this command until trace format performed");
		}
	}
	
	
	public static void spawnTraceBrowser( String param_name)
	{
		DvUtils.writetoTrace("spawnTraceBrowser entry");
		String browser;
		// A null savedFileName means no format has saved a file yet, and the user gets the same
		// message as in CMD_TraceDisplay.
		if (null != com.ibm.jvm.dump.plugins.DvTraceFmtPlugin.savedFileName)
		{

		
		try
		{
			int systype = DvConsole.theDump.getSystemType();
			
			// system type 1 is Windows
			if (systype == 1)
			{
				browser = DvUtils.getDvProperty("WindowsBrowser");
				// If the property is not set, the Windows browser falls back to notepad and any
				// other system type falls back to vi.
				if (null == browser) browser = "notepad";
			}
			else
			{
				browser = DvUtils.getDvProperty("UnixBrowser");
				if (null == browser) browser = "vi";
			}
			// The browser and file name are passed as one string, which Runtime.exec splits at
			// whitespace. A browser property may therefore carry arguments, but a file path that
			// contains spaces is split into several arguments.
			DvUtils.writetoTrace(" launching ... " + browser + " " + com.ibm.jvm.dump.plugins.DvTraceFmtPlugin.savedFileName);
			// invoke browser
			Runtime.getRuntime().exec( browser + " " + com.ibm.jvm.dump.plugins.DvTraceFmtPlugin.savedFileName);
		}
		catch (Exception e)
		{
			// A failure, such as an executable that cannot be found, is only printed to stderr,
			// and the user sees no message box.
			System.err.println(e);
			e.printStackTrace();
		}
		}
		else
		{
			Dumpviewer.genericInfoMessage("Unable to execute this command until trace format performed");
		}

		DvUtils.writetoTrace("spawnTraceBrowser exit");
		return;

	}
	public static void CMD_setTraceFileName( String deConsole)
	{
		// not applicable for GUI
		return;
	}

	
	/**
	 * Frame title is "Trace: " plus the menu label. The frame is 430 by 450, placed 5 pixels from
	 * the left and 530 pixels above the main window's bottom edge, so a 900-pixel-high window puts
	 * it at y 370.
	 */
	private static void displayGUIOutput( String frameTitle, String output)
	{
			JInternalFrame ifrm = Dumpviewer.theIFM.createNewFrame( "Trace: "+frameTitle, Dumpviewer.theIFM.getDefaultProperties(), 0 );
		Dumpviewer.addIFrameToDesktop( ifrm, 430, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
		
		// Create a non-editable area where we can see the trace output
		JTextArea jta = new JTextArea( output, 8, 25 );
		jta.setEditable(false);
		Dumpviewer.theIFM.addContentToFrame( ifrm, jta);
		
	}

}
