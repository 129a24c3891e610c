/*
 * Runs the main window of a dump viewer. It is a JDesktopPane whose internal frames are made and
 * tracked by Dvifm and placed by addIFrameToDesktop, and its Memory, Format, Edit, Classes and
 * Objects menus stay disabled until DvConsole accepts an opened dump. Opening a dump sets theDump,
 * then shows an address-space table and an architecture summary on the status line; memory maps,
 * memory scrollers, format trees and a class tree open on demand. Console commands go to dvConsole
 * while the caller polls waitingOnConsoleCommand every 100 ms; update, the Observer callback,
 * clears the flag and stores the output in savedConsoleOutput for the caller to read. Nearly all
 * state is static and reached through selfRef and theIFM, so the constructor must run before any
 * static frame method is called.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.DVExitListener;
import com.ibm.jvm.dump.DvFileHistory;
import com.ibm.jvm.dump.DvMemoryFind;
import com.ibm.jvm.dump.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import com.ibm.jvm.dump.plugins.CommandPlugin;
import com.ibm.jvm.dump.plugins.DvBaseCommandsGui;

/**
 * The single application window, which is also the console's Observer and the host of the file
 * history; its state is static so listeners and static helpers can reach it without a reference.
 */
public class Dumpviewer extends JFrame 
implements Observer, DvFileHistory.IFileHistory
{
	/**
	 * Set to true just before a console command is issued and cleared by update; the waiting loops
	 * poll it from another thread, so volatile makes that thread see the change.
	 */
	public static volatile boolean waitingOnConsoleCommand = false;
	/**
	 * Output of the last console command; update replaces it, either with the Vector it is given
	 * or with a new one-element Vector that wraps any other argument.
	 */
	public static Vector savedConsoleOutput = new Vector();
	static boolean Trace_is_on = true;
	/**
	 * Internal frame manager created in the constructor; every method here that makes, fills or
	 * selects a frame depends on it being set.
	 */
	public static Dvifm theIFM;
	
	/* MainArea is a JDesktopPane */
	public static JDesktopPane desktop; 
	/**
	 * Both check boxes share one CheckBoxListener, which tells them apart by comparing the event
	 * source with these references.
	 */
	static JCheckBoxMenuItem mbiTc;
	static JCheckBoxMenuItem wm;

	/**
	 * Both Quit items call doTerminationCode on this listener, so quitting from the menu and
	 * closing the window end the same way.
	 */
	public static DVExitListener exitListener;
	
	/**
	 * Rebuilt each time the Window Manager box is ticked and passed to removeIFrame when it is
	 * cleared.
	 */
	public static JInternalFrame wm_frame = null; /* This is the "container" */
	static JTree wm_tree; /* This is the "content" */
	
	static JInternalFrame tc_frame;

	/**
	 * Null until addStatusLine runs; the component listener checks for null before moving it.
	 */
	static JInternalFrame status_frame = null;

	static JInternalFrame message_frame = null;

	/**
	 * Path of the dump picked in the file chooser, also used as the label of the ASID tree's root.
	 */
	public static String theFileName;

	/**
	 * Replaced by refreshMenuBar; getFileMenu reads menu 0 of whichever bar is current.
	 */
	public static JMenuBar mainmenubar;
	static JMenu mbFile;
	static JMenu mbMemory;
	static JMenu mbWindows;
	static JMenu mbEdit;
	static JMenu mbSubmenu;
	static JMenu mbFormat;
	static JMenu mbClasses;
	static JMenu mbObjects;
	/**
	 * Created by addStatusLine inside the constructor, so setStatusLine checks it for null.
	 */
	static JLabel status;
	
	/**
	 * Created on the first Memory Map request and reused afterwards; each later request puts a new
	 * table into the same frame.
	 */
	static JInternalFrame mMapDisplayed = null;
	
	/**
	 * Handed to the DvConsole constructor to collect start-up messages, which main then shows in
	 * the Message frame.
	 */
	static Vector consoleInitOutput = new Vector();

	/**
	 * These four are set only to true, by convertArchitecture, from the matching architecture
	 * bits.
	 */
	public static boolean is32BitDump = false;
	public static boolean is64BitDump = false;
	public static boolean isBigEndDump = false;
	public static boolean isLittleEndDump = false;
	/**
	 * Index of the address space whose memory ranges a double click in the memory map opens.
	 */
	public static int currentAS = 0;

	public static DvConsole dvConsole;
	/**
	 * Set in the constructor; static methods use it for the window size and to install a new menu
	 * bar.
	 */
	public static Dumpviewer selfRef;

	/** The File menu items that show the format file and working directory chosen. */
	public static JMenuItem savedSetFF;
	public static JMenuItem savedWorkDir;
	/** Object statistics kept by the objects plug-in between its displays. */
	public static Vector objectStats = new Vector();
	/** The plug-ins' menu items by text, and the item whose method opened each frame. */
	static Hashtable guiItems = new Hashtable();
	static Hashtable frameItems = new Hashtable();
	/**
	 * Text area of the Message frame; showMessage builds the frame when this is still null, and
	 * main sets it when it builds the frame itself.
	 */
	static JTextArea messageText;
	/**
	 * Shared between the SwingWorker's construct and finished steps in displayClassSummary, since
	 * construct returns nothing useful.
	 */
	static JTree classTree=null;

	static JInternalFrame classSummaryJif=null;

	String [] dumpPlugins;
	
    /**
     * Set by doOpenFile and loadFile from DvUtils.findDumpPlugin; the tables, memory map and
     * format methods read it.
     */
    static DvDump theDump;
	
	static boolean file_chosen = false;

    /**
     * One finder shared by every Memory Find frame.
     */
    static DvMemoryFind dvMemoryFind;
    
    private DvFileHistory fileHistory;
    
	
	/**
	 * Opens or closes the Trace Console and Window Manager frames as their menu check boxes
	 * change.
	 */
	static class CheckBoxListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			
			// state is 1 for a selection and 0 for a deselection.
			int state = 0;		
			state = 1;
			if (e.getStateChange() == ItemEvent.DESELECTED)
				state = 0;

			ItemSelectable is = (ItemSelectable)e.getItemSelectable();
			
			if (is == mbiTc)
			{
				if (0 == state)
				{
					Calendar start = Calendar.getInstance();
					// The stop message is written while tracing is still on, before the frame goes
					// and console tracing is disabled.
					DvUtils.writetoTrace("Trace Console stopped at " + start.getTime().toString());
					theIFM.removeIFrame(tc_frame,true);
					DvUtils.enableConsoleTrace(false);
				}
				else
				{
					setupTraceFrame();
				}
			}			
			else if (is == wm)
			{
				if (0 == state)
				{
					theIFM.removeIFrame(wm_frame,true);
				}
				else
				{
					// Each selection builds a new frame whose tree lists the frames open at that
					// moment.
					setupWMFrame();
				}
			}
		}
		
	}
	
	/**
	 * An inner, not static, class, so getHeight and getWidth are those of the enclosing window.
	 */
	class DvComponentListener implements ComponentListener	
	{
		public void componentResized(ComponentEvent e)
		{
			/* If the status frame exists, position and resize iaw window size */
			if (null != status_frame)
			{
				// Keeps the status frame across the bottom of the window: a 1000 by 800 window
				// puts it at (0,720), 990 wide and 30 high.
				status_frame.reshape(0, getHeight() - 80, getWidth() - 10, 30);
			}
		} /* End of componentResized */
		public void componentMoved(ComponentEvent e)
		{
		} /* End of componentMoved */
		public void componentShown(ComponentEvent e)
		{
		} /* End of componentShown */
		public void componentHidden(ComponentEvent e)
		{
		} /* End of componentHidden */
	}

/**
 * The order matters: setupDesk creates the menus and check boxes used later, theIFM and selfRef
 * must exist before ticking a box opens a frame, and the status line needs the bounds setupDesk
 * sets.
 */
public Dumpviewer()
{
	super("Dumpviewer");
	// The title given to super is replaced at once by the Version property.
	setTitle(DvUtils.getDvProperty("Version"));
	selfRef = this;
	// A ConsoleTrace value of Y switches console tracing on straight away.
	String tracetmp = DvUtils.getDvProperty("ConsoleTrace");
	if (null != tracetmp)
	{
		if (true == tracetmp.equals("Y"))
		{
			DvUtils.enableConsoleTrace(true);
		}
	}
	// EarlyTrace is read here but acted on only after theIFM exists, because ticking the Trace
	// Console box opens a frame through it.
	tracetmp = DvUtils.getDvProperty("EarlyTrace");	
	
	DvComponentListener dvcl = new DvComponentListener();
	addComponentListener(dvcl);
	desktop = new JDesktopPane();
	setupDesk(desktop);
	// Frames are dragged as an outline rather than repainted at each move.
	desktop.putClientProperty("JDesktopPane.dragMode", "outline");
	setContentPane(desktop);
	
	/*
	 * Updating the file history menu
	 */
	fileHistory = new DvFileHistory(this);
	// Runs after setupDesk has built mainmenubar, which getFileMenu reads.
	fileHistory.initFileMenuHistory();
	
	exitListener = new DVExitListener(fileHistory);
	addWindowListener(exitListener);

	// The console gets this window and the list that gathers its start-up messages.
	dvConsole = new DvConsole(this,consoleInitOutput);
	theIFM = new Dvifm();	
	dvMemoryFind = new DvMemoryFind();

	theIFM.addPluginMenuItem(dvConsole);
	DvUtils.setTheIFM(theIFM);

	/* switch on tracing ? */
	if (null != tracetmp)
	{
		if (true == tracetmp.equals("Y"))
		{
			// setSelected fires CheckBoxListener, which calls setupTraceFrame to open the Trace
			// Console.
			mbiTc.setSelected(true);
		}
	}

	DvUtils.writetoTrace("DeskTop height/width is " 
			+ selfRef.getHeight() + 
			"/" +
			selfRef.getWidth());

	addStatusLine();

	// Ticking the box opens the Window Manager, which lists the status frame and any Trace Console
	// already open.
	wm.setSelected(true);
	
	status.setText("Awaiting user input....");
}


/**
 * Adds a 30-pixel-high frame holding the status label, placed by the same formula componentResized
 * uses: full width less 10, at height less 80.
 */
private void addStatusLine()
{
	status_frame = theIFM.createNewFrame("Status Line", 
			0, 4);

	addIFrameToDesktop(status_frame, 30, getWidth() - 10, 0, getHeight() - 80);

	status = new JLabel("Initializing....");
	status_frame.setBackground(Color.lightGray);
	status_frame.setBorder(BorderFactory.createLoweredBevelBorder());
	status_frame.getContentPane().add("West", status);
}


/**
 * Shows the window, then puts each start-up console message into a Message frame.
 */
public static void main(String[] args)
{
	new Dumpviewer().setVisible(true);

	// Show the messages collected while the console was initialised
	if (null != consoleInitOutput)
	{
		String putup = "";
		message_frame = theIFM.createNewFrame("Message", 
				theIFM.getDefaultProperties() - 2, 0);

		// A 400 by 200 frame at the left, 330 pixels above the bottom of the window.
		addIFrameToDesktop(message_frame, 200, 400, 5, selfRef.getHeight() - 330);

		JTextArea init_text = new JTextArea("",8,25);
		init_text.setEditable(false);
	
		theIFM.addContentToFrame(message_frame,init_text);
		messageText = init_text;

		// Each message is followed by a newline, so messages "a" and "b" become "a\nb\n".
		for (int i=0; i < consoleInitOutput.size(); i++)
		{
			putup += (String)consoleInitOutput.get(i);
			putup += "\n";
		}	

		init_text.setText(putup);

		try
		{
			// Leaves the messages on screen for five seconds before iconifying the frame.
			Thread.sleep(5000);
		}
		catch (InterruptedException v)
		{
			System.err.println("\nInterruptedException");
		}

		try
		{
			// If iconifying is vetoed the frame simply stays open.
			message_frame.setIcon(true);
		}
		catch (PropertyVetoException e)
		{
		}
		
	}	
}


/**
 * Builds the Asid-Process-Threads frame: a table of processes from theDump plus the text output of
 * the DIS SYS console command, which it waits for by polling. It returns only after update has
 * cleared waitingOnConsoleCommand.
 */
public JInternalFrame setupASIDframe()
{
	/*
	 * Create the jif 
	 */
	JInternalFrame jif = theIFM.createNewFrame("Asid-Process-Threads", 
		theIFM.getDefaultProperties() - 2, 0);

	// A 120-pixel-high frame across the top of the desktop.
	addIFrameToDesktop(jif, 120, getWidth() - 10, 0, 0);
	
	/*
	 * Create table component 
	 */
	JTable aspithtab = fillASIDtable(jif);

	// The flag is raised before the command is sent, so an update arriving at once is not missed.
	waitingOnConsoleCommand = true;

	String cmd = "DIS SYS";
	DvUtils.writetoTrace("Issuing command: " + cmd);
	dvConsole.execValidCommand(cmd);

	/* Wait until update() delivers the console output */
	while (true == waitingOnConsoleCommand)
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			System.err.println("\nInterruptedException");
		}
	}
	
	DvUtils.writetoTrace(cmd + " has returned");					

	Vector v = (Vector)savedConsoleOutput;

	String putup = "";
	
	// Joins the output lines, each followed by a newline, for the text part of the frame.
	for (int i=0; i < v.size(); i++)
	{
		putup += v.get(i);
		putup += "\n";
	}	

	/*
	 * Add table and text 	 */
	theIFM.addContentToFrame(jif,aspithtab,putup);

	JMenuItem test1 = new JMenuItem("Test");
	theIFM.addPopupMenuItemToFrame(jif, test1);
	
	JMenuItem test2 = new JMenuItem("Test1");
	theIFM.addPopupMenuItemToFrame(jif, test2);
	return jif;
}


/**
 * Opens the Window Manager as a 200 by 200 frame near the lower right: x is the window width less
 * 210 and y the height less 280.
 */
public static void setupWMFrame()
{
	DvUtils.writetoTrace("setting up Window Manager");
	wm_frame = theIFM.createNewFrame("Window Manager",
			theIFM.getDefaultProperties() - 2 - 8, 3);

	addIFrameToDesktop(wm_frame, 200, 200, selfRef.getWidth() - 210, selfRef.getHeight() - 280);

	wm_tree = fillWMTree(wm_frame);

	theIFM.addContentToFrame(wm_frame,wm_tree);
	
}		


/**
 * Turns indented format text into a tree in a new frame; a right double click on a node holding a
 * hex address opens Format As for it.
 */
public static JInternalFrame setupFormatFrame(String format,String title)
{
	DvUtils.writetoTrace("setting up Format Frame " + title);

	JInternalFrame jifft = theIFM.createNewFrame(title,
			theIFM.getDefaultProperties(), 0);

	addIFrameToDesktop(jifft);

	JTree thetree = fillFormatTree(format);
		
	theIFM.addContentToFrame(jifft,thetree);		
	FormatMouseListener fml = new FormatMouseListener();
	fml.setOwner(jifft);
	// Set directly as there is no setter; the listener needs the tree to map click positions to
	// rows.
	fml.whatJTree = thetree;
	thetree.addMouseListener(fml);
	
	return jifft;
}


/**
 * Opens the Trace Console and points trace output at its text area.
 */
public static void setupTraceFrame()
{
	tc_frame = theIFM.createNewFrame("Trace Console",
			theIFM.getDefaultProperties() - 2, 2);

	addIFrameToDesktop(tc_frame, 200, 400, 5, selfRef.getHeight() - 280);

	JTextArea tc_text = new JTextArea("",8,25);

	/* This isn't a console.... */
	tc_text.setEditable(false);

	theIFM.addContentToFrame(tc_frame,tc_text);

	/* Switch on DvTracer and send output the tc_frame */
	Calendar start = Calendar.getInstance();
	// The text area is registered before tracing is enabled, so the start message lands in the new
	// frame.
	DvUtils.setTc_text(tc_text);
	DvUtils.enableConsoleTrace(true);	
	DvUtils.writetoTrace("Trace Console started at " + start.getTime().toString());
}


/**
 * Builds a tree whose root has one child per frame, in Dvifm's enumeration order, labelled with
 * the frame title; a double click on a child selects that frame.
 */
public static JTree fillWMTree(JInternalFrame wm)
{
	DefaultMutableTreeNode top = new DefaultMutableTreeNode("Windows");
	
	DefaultMutableTreeNode item = null;
	int hexindex = -1;
	int cmdstart = 0;

	// index is the line number to add nodes
	int index = 0;

	/* Get the Enumeration - hence current list of frames */
	Enumeration e = theIFM.getIFrameElements();
	while (e.hasMoreElements())
	{
		DvifmFrame df = (DvifmFrame)e.nextElement();
		item = new DefaultMutableTreeNode(df.iframeTitle);
		// index always equals the child count, so each insert appends.
		top.insert(item,index);
		index++;
	}

	JTree tree = new JTree(top);

	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

	// Iff this is a JTree within a Dump "window"
	// we need to remove highlighting and all the graphics for open/close
	Icon nullicon = null;

	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	// Null icons remove the leaf, open and closed pictures from the nodes.
	renderer.setLeafIcon(nullicon);
	renderer.setClosedIcon(nullicon);
	renderer.setOpenIcon(nullicon);
	tree.setCellRenderer(renderer);
	
	WMMouseListener wmml = new WMMouseListener();
	wmml.setOwner(wm);
	tree.addMouseListener(wmml);

	return tree;
}


/**
 * Makes a tree from newline-separated lines: the first line is the root and each later line sits
 * at depth equal to its leading spaces divided by two. v holds the latest node at each depth, and
 * a line's parent is v[depth-1]. For "Jvm\n  a\n    b\n  c", a and c hang from the root and b from
 * a. The text must hold at least one non-empty line, and a line may go at most one level deeper
 * than any seen before, or v.get fails.
 */
public static JTree fillFormatTree(String format)
{
	String temp = ""; 
	String construct = "";

	Vector v = new Vector();
	Vector t = new Vector();
	
	// Get the top level
	/* string tokenizer this */
	StringTokenizer st = new StringTokenizer(format,"\n");
		// StringTokenizer skips empty lines, so blank lines add no node.
		while (st.hasMoreTokens())
		{
			t.add(st.nextToken());
		}

	DefaultMutableTreeNode category = new DefaultMutableTreeNode((String)t.get(0));
	v.add(category);

	int index=1;
	
	// index is the line number to add nodes
	int hexindex = -1;
	int cmdstart = 0;
	// Do the 3rd level 
	DefaultMutableTreeNode item = category;
	int treelevel = 0;
	int linelevel = 0;

	/* The tree level of a line is half its count of leading spaces */
	for (int looper=1; looper < t.size(); looper++)
	{
		treelevel = 0;
		temp = "";

		temp = (String)t.get(looper);

		// A line of only spaces has no non-space character and adds no node; an odd count such as
		// 3 spaces gives depth 1.
		for (int charpos=0; charpos < temp.length(); charpos++)
		{
			if (' ' != temp.charAt(charpos))
			{
				linelevel = (charpos)/2;

				// treelevel is reset to 0 for each line, so any line at depth 1 or more takes
				// v[depth-1] as its parent, while a line with no leading spaces keeps the parent
				// used by the line before it.
				if (linelevel != treelevel)
				{
					item = (DefaultMutableTreeNode)v.get(linelevel-1);
				}
				DefaultMutableTreeNode nitem = new DefaultMutableTreeNode(temp);
				// Because depth grows one level at a time, appending puts the node at index
				// linelevel.
				if (v.size() <= linelevel)
				{
					v.add(nitem);
				}
				else
				{
					v.set(linelevel,nitem);
				}				
				item.add(nitem);

				treelevel = linelevel;
				// Ends the scan once the first non-space character has been handled.
				charpos = temp.length();
			 }
		}	
	}
	
	JTree tree = new JTree(category);

	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

	// Iff this is a JTree within a Dump "window"
	// we need to remove highlighting and all the graphics for open/close
	Icon nullicon = null;

	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	renderer.setLeafIcon(nullicon);
	renderer.setClosedIcon(nullicon);
	renderer.setOpenIcon(nullicon);
	tree.setCellRenderer(renderer);
		
	return tree;
}


/**
 * Lists one row per process across all address spaces: address space id, process id and thread
 * count. A first pass counts the processes to size the arrays and a second fills them. Two address
 * spaces with 2 and 1 processes give 3 rows, the first two carrying the first space's id.
 */
public static JTable fillASIDtable(JInternalFrame j)
{
	String[] columnNames = {"ASID",
            "Process",
            "# Threads",
			};

	Object [] mycolumns = null;
	int totalsize = 0;

	long tmp_asid=0;

	DvAddressSpace[] as_array = theDump.getAddressSpaces();

	if (null == as_array[0])
	{
		System.err.println("\nAs_array[0] is null!!!!");
	}

	as_array[0].getMemRanges();

	int asidcount = as_array.length;

	Object[] new_stuff = null;

	for (int looper=0; looper < asidcount; looper++)
	{
		totalsize +=  as_array[looper].getProcesses().length;
	}

	long[] asid_col = new long[totalsize];
	
	long[] proc_col = new long[totalsize];

	long[] thread_col = new long[totalsize];

	/* row runs over the processes of all address spaces */
	int row = 0;
	for (long looper=0; looper < asidcount; looper++)
	{
		long thereareithreads = 0;

		tmp_asid = Long.valueOf(as_array[(int)looper].id()).longValue();
		DvProcess [] dp = as_array[(int)looper].getProcesses();
		long procnum = dp.length;
		for(long gh=0;gh<procnum;gh++)
		{
			asid_col[row] = tmp_asid;
			proc_col[row] = Long.valueOf(dp[(int)gh].id()).longValue();
			thread_col[row] = dp[(int)gh].getThreads().length;
			row++;
		}
	}

	AsidTableModel atm = new AsidTableModel(asid_col,proc_col,thread_col,totalsize,columnNames);

	JTable at = new JTable(atm);

	// Columns keep their preferred widths instead of being squeezed to the frame's width.
	at.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	return at;
}


/**
 * Read-only table model with up to six column names and three value columns held as long arrays.
 */
static class AsidTableModel extends AbstractTableModel
{
	boolean valsgiven = false;

	long[] col1_vals;

	long[] col2_vals;

	long[] col3_vals;
	
	String[] columnNames = { "C1",
                                     "C2",
                                     "C3",
			            			 "C4",
			            			 "C5",
			            			 "C6" };

    int nRows;

    int nColumns;

    public int getColumnCount()
    {
        return nColumns;
    }

    public String getColumnName(int columnIndex)
    {
        return columnNames[columnIndex];
    }

    public int getRowCount()
    {
        return nRows;
    }

    public Object getValueAt(int row, int col)
    {
    	// A model built without values shows 0 in every cell.
    	if (false == valsgiven)
    	{
    		return new Integer(0);
    	}
		else
		{
	    	if (0 == col)
			{
				return new Long(col1_vals[row]);
			}
	        else if (1 == col)
	        {
	        	return new Long(col2_vals[row]);
	        }
	        else if (2 == col)
	        {
	        	return new Long(col3_vals[row]);
	        }
		}

        // Columns past the third show 0.
        return new Long(0);
    }


	/**
	 * Left empty so edits are dropped; AbstractTableModel already reports every cell as not
	 * editable.
	 */
	public void setValueAt(Object value, int row, int col)
	{
	}

    /**
     * The names start as C1 to C6 and are replaced by as many as s holds; running past the end of
     * s throws, which ends the copying, so a 3-name s leaves C4 to C6 in place.
     */
    public AsidTableModel(int numRows, int numColumns, String[] s)
    {
        nRows = numRows;
		nColumns = numColumns;
		/* Copy as many column names as are given */
		try
		{
			columnNames[0] = s[0];
			columnNames[1] = s[1];
			columnNames[2] = s[2];
			columnNames[3] = s[3];
			columnNames[4] = s[4];
			columnNames[5] = s[5];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}

	/**
	 * The column count is the number of names given, so fillASIDtable's three names give three
	 * columns; the value arrays are kept by reference and must each hold at least numRows entries.
	 */
	public AsidTableModel(long[] c1_vals,long[] c2_vals,long[] c3_vals,int numRows, String[] s)
    {
		valsgiven = true;
    	nRows = numRows;
    	nColumns = s.length;
    	col1_vals = c1_vals;
    	col2_vals = c2_vals;
    	col3_vals = c3_vals;
		/* Copy as many column names as are given */
		try
		{
			columnNames[0] = s[0];
			columnNames[1] = s[1];
			columnNames[2] = s[2];
			columnNames[3] = s[3];
			columnNames[4] = s[4];
			columnNames[5] = s[5];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}    
}


/**
 * Same layout as AsidTableModel, but its first two columns are strings and cells past the third
 * show 999.
 */
static class MmapTableModel extends AbstractTableModel
{
	boolean valsgiven = false;

	String[] col1_vals;

	String[] col2_vals;

	long[] col3_vals;
	
	String[] columnNames = { "C1",
                                     "C2",
                                     "C3",
			            			 "C4",
			            			 "C5",
			            			 "C6" };

    int nRows;

    int nColumns;

    public int getColumnCount()
    {
        return nColumns;
    }

    public String getColumnName(int columnIndex)
    {
        return columnNames[columnIndex];
    }

    public int getRowCount()
    {
        return nRows;
    }

    public Object getValueAt(int row, int col)
    {
    	if (false == valsgiven)
    	{
    		return new Integer(0);
    	}
		else
		{
	    	if (0 == col)
			{
				return new String(col1_vals[row]);
			}
	        else if (1 == col)
	        {
	        	return new String(col2_vals[row]);
	        }
	        else if (2 == col)
	        {
	        	return new Long(col3_vals[row]);
	        }
		}

        return new Long(999);
    }


	public void setValueAt(Object value, int row, int col)
	{
	}

    public MmapTableModel(int numRows, int numColumns, String[] s)
    {
        nRows = numRows;
		nColumns = numColumns;
		/* Copy as many column names as are given */
		try
		{
			columnNames[0] = s[0];
			columnNames[1] = s[1];
			columnNames[2] = s[2];
			columnNames[3] = s[3];
			columnNames[4] = s[4];
			columnNames[5] = s[5];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}

	public MmapTableModel(String[] c1_vals,String[] c2_vals,long[] c3_vals,int numRows, String[] s)
    {
		valsgiven = true;
    	nRows = numRows;
    	nColumns = s.length;
    	col1_vals = c1_vals;
    	col2_vals = c2_vals;
    	col3_vals = c3_vals;
		/* Copy as many column names as are given */
		try
		{
			columnNames[0] = s[0];
			columnNames[1] = s[1];
			columnNames[2] = s[2];
			columnNames[3] = s[3];
			columnNames[4] = s[4];
			columnNames[5] = s[5];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}    
}


/**
 * Default placement: 300 by 300 at (10,10).
 */
public static void addIFrameToDesktop(JInternalFrame jif)
{
	addIFrameToDesktop(jif,300,300,10,10);
}


/**
 * v is the height and h the width, in that order; addIFrameToDesktop(jif, 120, 800, 0, 0) gives a
 * frame 800 wide and 120 high at the top left.
 */
public static void addIFrameToDesktop(JInternalFrame jif, int v, int h, int x, int y)
{

	DvUtils.writetoTrace("Adding frame to desktop h:" + v + " w:" + h + " x: " + x + " y: " + y);

	jif.setVisible(true);
	jif.setLocation(x,y);
	jif.setSize(h,v);
	jif.setBackground(Color.white);
	desktop.add(jif);
	
	try
	{
		// Selecting brings the new frame to the front; a veto is ignored and the frame stays
		// unselected.
		jif.setSelected(true);
	}
	catch (PropertyVetoException e) {}
}


public void setupStatusLine(JDesktopPane DeskTop)
{
	status = new JLabel("Status Line");
	status.setBorder(BorderFactory.createLoweredBevelBorder());
	status.setVisible(true);
	DeskTop.add(status,BorderLayout.SOUTH);
}


/**
 * Builds the menus and disables those that need a dump until one loads; File and Windows stay
 * usable. The window is inset 50 pixels and made 100 smaller than the screen each way, so a 1920
 * by 1080 screen gives 1820 by 980 at (50,50).
 */
public void setupDesk(JDesktopPane DeskTop)
{
	setupMenuBar(DeskTop);
	mbMemory.setEnabled(false);
	mbFormat.setEnabled(false);
	mbEdit.setEnabled(false);
	mbClasses.setEnabled(false);
	mbObjects.setEnabled(false);

	/* Set bounds so the DeskTop occupies most of the screen
	 */
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	Dimension ideal = new Dimension((int)(screen.getWidth() - 40),
			(int)(screen.getHeight() - 40));
	
	setBounds(50,50,(int)(screen.getWidth() - 100),(int)(screen.getHeight() - 100));
}


/**
 * Creates every menu and its items. The Memory Map, Format and Class Summary items and Open each
 * use a GenericMMBActionListener whose owner string picks the action; Memory Display, Memory Find
 * and Quit call their methods directly.
 */
public void setupMenuBar(JDesktopPane DeskTop)
{
	mbObjects = new JMenu("Objects");
	mbFormat = new JMenu("Format");
	mbClasses = new JMenu("Classes");
	mbClasses.setMnemonic(KeyEvent.VK_C);
	
	/* Now for the JMenu items - create JMenu */
	mbFile = new JMenu("File");
	mbFile.setMnemonic(KeyEvent.VK_F);

	mbEdit = new JMenu("Edit");
	mbEdit.setMnemonic(KeyEvent.VK_E);

	mbWindows = new JMenu("Windows");
	mbWindows.setMnemonic(KeyEvent.VK_W);

	mbMemory = new JMenu("Memory");
	mbMemory.setMnemonic(KeyEvent.VK_M);	
	/* Create the sub-menu items */
	JMenuItem submap = new JMenuItem("Map");
	JMenuItem subdisplay = new JMenuItem("Display");
	JMenuItem subfind = new JMenuItem("Find");
	mbMemory.add(submap);
	mbMemory.add(subdisplay);
	mbMemory.add(subfind);
	
	/* Generic Memory Menu Button ActionListener
	 * Call with the command ...
	 */
	GenericMMBActionListener mmal = new GenericMMBActionListener();	
	mmal.setOwner("mmap");
	submap.addActionListener(mmal); 

	ActionListener memoryfind = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			 findInMemory();
		}
	};
	subfind.addActionListener(memoryfind);

	ActionListener memorydisplay = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			 displayMemory();
		}
	};
	subdisplay.addActionListener(memorydisplay);

	JMenuItem subformat = new JMenuItem("Format .. as ..");
	mbFormat.add(subformat);
	JMenuItem subformatet = new JMenuItem("Execenv (current thread)");
	JMenuItem subformatjvm = new JMenuItem("JVM");
	mbFormat.add(subformat);
	mbFormat.add(subformatet);
	mbFormat.add(subformatjvm);
	
	/* Use a generic JMenuBar ActionListener
	 * Call with the command ...
	 */
	GenericMMBActionListener garbfarb = new GenericMMBActionListener();	
	// One listener serves all three Format items and tells them apart by the item's action
	// command, which is its text.
	garbfarb.setOwner("format");
	subformatjvm.addActionListener(garbfarb);
	subformat.addActionListener(garbfarb);
	subformatet.addActionListener(garbfarb);

	JMenuItem mbiOpen = new JMenuItem("Open");
	mbiOpen.setMnemonic(KeyEvent.VK_O);
	// Ctrl+O opens a dump without going through the menu.
	mbiOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,java.awt.Event.CTRL_MASK));
	/* Use a generic JMenuBar ActionListener
	 * Call with the command ...
	 */
	GenericMMBActionListener garba = new GenericMMBActionListener();	
	garba.setOwner("open");
	mbiOpen.addActionListener(garba);
	mbFile.add(mbiOpen);

	JMenuItem mbiQuit = new JMenuItem("Quit");
	mbiQuit.setMnemonic(KeyEvent.VK_Q);
	mbiQuit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,java.awt.Event.CTRL_MASK));

	ActionListener do_quit = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			 exitListener.doTerminationCode();
		}
	};
	mbiQuit.addActionListener(do_quit);	
	mbFile.add(mbiQuit);
	
	wm = new JCheckBoxMenuItem("Window Manager");
	mbWindows.add(wm);

	JMenuItem classSummary = new JMenuItem("Class Summary (tree)");
	mbClasses.add(classSummary);
	GenericMMBActionListener mmbal_classes = new GenericMMBActionListener();	
	mmbal_classes.setOwner("classes");
	classSummary.addActionListener(mmbal_classes);
	
	mbiTc = new JCheckBoxMenuItem("Trace Console");
	mbWindows.add(mbiTc);
	
	// One listener serves both check boxes.
	CheckBoxListener cbl = new CheckBoxListener();	
	mbiTc.addItemListener(cbl);
	wm.addItemListener(cbl);
	
	mainmenubar = new JMenuBar();
	mainmenubar.add(mbFile);
	mainmenubar.add(mbEdit);
	mainmenubar.add(mbWindows);
	mainmenubar.add(mbMemory);
	mainmenubar.add(mbFormat);
	mainmenubar.add(mbClasses);
	mainmenubar.add(mbObjects);
	setJMenuBar(mainmenubar);
}


/**
 * On a left double click, opens a Memory Scroller for the range in the selected row. Row n is
 * taken as memory range n of address space currentAS, matching the order in which displayMemoryMap
 * fills the table.
 */
static class MmapMouseListener implements MouseListener
{
	private JInternalFrame whatIframe;
	
	public void setOwner(JInternalFrame owner)
	{
		whatIframe = owner;		
	}	
	
	public void mouseClicked(MouseEvent e)
	{
		int clicks = e.getClickCount();
		DvUtils.writetoTrace("Mouse click in the Memory Manager - count " + clicks);

		// A right click is only traced.
		if ((e.getModifiers() & e.BUTTON3_MASK) == e.BUTTON3_MASK)
		{
			DvUtils.writetoTrace("its the right mouse button");
		}
		else
		{
			if (clicks>1)
			{
				/* Display the memory range of the selected row */
				JTable jt = theIFM.findTable(whatIframe);
				if (null != jt)
				{
					int row = jt.getSelectedRow();
					// -1 means no row is selected, so nothing opens.
					if (-1 != row)
					{
						DvAddressSpace mr_das[] = theDump.getAddressSpaces();

						displayMemory(
								mr_das[currentAS].getMemRanges()[row].addressStart(),
								mr_das[currentAS].getMemRanges()[row].length());
					}
				}
			}
		}
	}

	public void mousePressed(MouseEvent e) {}
	
	public void mouseReleased(MouseEvent e) {}
	
	public void mouseEntered(MouseEvent e) {}
	
	public void mouseExited(MouseEvent e) {}
}


/**
 * On a double click, brings forward the frame whose title matches the selected node of the Window
 * Manager tree.
 */
static class WMMouseListener implements MouseListener
{
	private JInternalFrame whatIframe;
	public void setOwner(JInternalFrame owner)
	{
		whatIframe = owner;
	}
	
	public void mouseClicked(MouseEvent e)
	{
		int clicks = e.getClickCount();

		DvUtils.writetoTrace("Mouse click in the Window Manager - count " + clicks);
		
		if (clicks>1)
		{
			try
			{
				JTree j = theIFM.findTree(whatIframe);
				DefaultMutableTreeNode value = (DefaultMutableTreeNode)j.getLastSelectedPathComponent();

				if (value != null)
				{
					Object tmp = value.getUserObject();
					DvifmFrame dvj = theIFM.findDvifmFrame((String)tmp);
					theIFM.setIFrameSelected(dvj.iframe);
				}
			}
			catch (Exception exc)
			{
			}
		}	
	}

	public void mousePressed(MouseEvent e)
	{}
	
	public void mouseReleased(MouseEvent e)
	{}
	
	public void mouseEntered(MouseEvent e)
	{}
	
	public void mouseExited(MouseEvent e)
	{}
}


/**
 * Handles right double clicks on a format tree. In a frame titled Class Summary it opens a details
 * frame for the clicked class name; in other frames it opens Format As when the node text holds a
 * hex number after "0x".
 */
static class FormatMouseListener implements MouseListener
{
	private JInternalFrame whatIframe;
	private JTree whatJTree;

	public void setOwner(JInternalFrame owner)
	{
		whatIframe = owner;
	}
	
	public void mouseClicked(MouseEvent e)
	{
		boolean summaryfail = false;
		int clicks = e.getClickCount();
		DvUtils.writetoTrace("Mouse click in Format Mouse Listener - count " + clicks);
		DvUtils.writetoTrace(" Window title is - " + whatIframe.getTitle());

		// The flag set here is true when the owning frame is the class summary, which switches the
		// click to the class-details branch.
		if (whatIframe.getTitle().equals("Class Summary"))
		{
			summaryfail = true;
		}

		if ((e.getModifiers() & e.BUTTON3_MASK) == e.BUTTON3_MASK)
		{
			DvUtils.writetoTrace(" .... its the right mouse button");
			if (clicks>1)
			{
				DvUtils.writetoTrace(" .... and a double click");
				// Selects the row under the pointer first, so the node read next is the clicked
				// one and not an earlier selection.
				int row = whatJTree.getRowForLocation(e.getX(), e.getY());
				if (row!=-1)
				{					
					whatJTree.setSelectionRow(row);
					Object value = ((DefaultMutableTreeNode)whatJTree.getLastSelectedPathComponent()).getUserObject();
					
					String nodeText = value.toString();

					if (false == summaryfail)
					{
						// The match ignores case, so "0X" also counts.
						int hexindex = nodeText.toUpperCase().indexOf("0X");

						if (-1 != hexindex)
						{
							// for now - assume the 0x will have as much useful hex str as possible !
							String suspectaddr = nodeText.substring(hexindex+2);
							boolean activate=false;

							try
							{
								Long.parseLong(suspectaddr,16);
								activate = true;
							}
							catch (NumberFormatException nfe)
							{
								activate = false;
							}
							
							if  (true == activate)
							{
								JInternalFrame dvffa = theIFM.createNewFrame("Format As input", 
										theIFM.getDefaultProperties(),6);
								Dumpviewer.addIFrameToDesktop(dvffa, 270,320,350,200);
								DvUtils.setTheIFM(theIFM);	
								DvFormatAs dvf = new DvFormatAs(dvffa,dvConsole,suspectaddr);
							}
						}			    
					}
					else
					{
						/* Launch class details for the selected name */
						DvUtils.writetoTrace("Will launch new window for " + nodeText);
						JInternalFrame csdf = theIFM.createNewFrame(
								(nodeText + " details"),
								theIFM.getDefaultProperties(), 6);

						Dumpviewer.addIFrameToDesktop(csdf, 400,420,250,150);
						DvUtils.setTheIFM(theIFM);	
						DvClassDetailsDisplay dcdd = new DvClassDetailsDisplay(csdf,dvConsole,nodeText);
					}
				}
			}
			else
			{
				DvUtils.writetoTrace(" .... just a single click");
			}
		}
		else
		{
			/* Left button pressed */
			DvUtils.writetoTrace(" .... its the left mouse button");
		}
	}

	public void mousePressed(MouseEvent e)
	{}
	
	public void mouseReleased(MouseEvent e)
	{}
	
	public void mouseEntered(MouseEvent e)
	{}
	
	public void mouseExited(MouseEvent e)
	{}
}


/**
 * An inner, not static, class, so it can call the window's private methods through
 * Dumpviewer.this. setOwner must be called before the first action, since the owner string is
 * compared with equals.
 */
class GenericMMBActionListener implements ActionListener
{	
	String whatcmd = null;

    public void setOwner(String cmd)
    {
    	whatcmd = cmd;
    }

    public void actionPerformed(ActionEvent e)
    {		
    	DvUtils.writetoTrace("Menu bar action detected");
    	DvUtils.writetoTrace("  ...." + whatcmd);
    	if (true == whatcmd.equals("open"))
    	{
			status.setText("Identifying Dump...");
    		// On success showASIDFrame builds the address-space frame and writes the architecture
    		// to the status line.
    		if (true == Dumpviewer.this.doOpenFile())
    		{
				Dumpviewer.this.showASIDFrame();    			
    		}
    		else
    		{
    			DvUtils.writetoTrace("!!!!!!!!\nDump format not recognised\n!!!!!!!!");
    			status.setText("Dump format not recognised");
    		}
    	}
    	else if (true == whatcmd.equals("classes"))
    	{
    		status.setText("Displaying Memory Map...");
			
    		if (e.getSource() instanceof JMenuItem)
    		{
    			JMenuItem jTemp = (JMenuItem) e.getSource();
    			String jStr = jTemp.getActionCommand();
    			DvUtils.writetoTrace(" .... \"" + jStr + "\"");       
    			if (jStr.startsWith("Display"))
    			{
    			
    			}
    			// The Class Summary (tree) item's text starts with "Class".
    			if (jStr.startsWith("Class"))
    			{
    				displayClassSummary();
    			}
    		}
    	}
    	else if (true == whatcmd.equals("mmap"))
    	{
    		status.setText("Displaying Memory Map...");
    		displayMemoryMap();
    	}
    	else if (true == whatcmd.equals("format"))
    	{
    		status.setText("Displaying format ...");

    		if (e.getSource() instanceof JMenuItem)
    		{
    			JMenuItem jTemp = (JMenuItem) e.getSource();
    			String jStr = jTemp.getActionCommand();
    			DvUtils.writetoTrace(" .... \"" + jStr + "\"");       
    			// Each of the three Format item texts matches exactly one of these tests; "Format
    			// .. as .." is the only one containing "as".
    			if (jStr.startsWith("Exec"))
    			{
    				Dumpviewer.this.formatExecEnv();    			
    			}
    			if (jStr.startsWith("JVM"))
    			{
    				Dumpviewer.this.formatJVM();    			
    			}
    			if (-1 != jStr.indexOf("as"))
    			{ 
    				Dumpviewer.this.formatAs();
    			}
    		}	
		}
    }
}

/**
 * Opens the Class Summary frame at once and fills it later. The SwingWorker runs getCSResults,
 * which blocks until the console answers, off the event thread; finished then adds the tree and a
 * FormatMouseListener, so a right double click on a class opens its details.
 */
private static void displayClassSummary()
{
	Dvifm theIFM = DvUtils.getTheIFM();
	classSummaryJif = theIFM.createNewFrame("Class Summary", 
			theIFM.getDefaultProperties(),6);
	addIFrameToDesktop(classSummaryJif,325,470,300,75);
	
	 final SwingWorker worker = new SwingWorker()
	    {
	        boolean resultFound = false;
	        public Object construct()
	        {
	            // construct returns null; the result travels through the static classTree field
	            // instead.
	            Object[] tmp = null;
	            classTree = getCSResults();
	            if (classTree == null)
	            {
	            	System.out.println("!!!! ClassTree is null!!!!");
	            }
	            return tmp;
	        }
	 
	        public void finished()
	        {   
	    		DvUtils.getTheIFM().addContentToFrame(classSummaryJif, classTree);
	            FormatMouseListener fml = new FormatMouseListener();
	    		fml.setOwner(classSummaryJif);
	    		fml.whatJTree = classTree;
	    		classTree.addMouseListener(fml);
				DvUtils.writetoTrace("Finished in displayClassSummary swing worker");
	        }
	    };
	    
	    worker.start();
}

/**
 * Sends "dis cls", waits for update, and builds a tree of the names of the ClassDetails objects in
 * the output, sorted; plain String lines in the output are skipped.
 */
private static JTree getCSResults()
{
	String [] retstring = null;
	int index=0;
	classTree = null;

	DvUtils.writetoTrace("GetCSResults entry");
	
	waitingOnConsoleCommand = true;
	dvConsole.execValidCommand("dis cls");
	while (true == waitingOnConsoleCommand)
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			System.out.println("\nInterruptedException");
		}
	}
	
	// savedConsoleOutput is declared as a Vector, so this test fails only when it is null.
	if (savedConsoleOutput instanceof Vector)
	{
		Vector ips = new Vector();
		Vector tmp = (Vector)savedConsoleOutput;
		Object x = null;
		for (int i=0; i < tmp.size(); i++)
		{
			x = tmp.get(i);
			if (x instanceof String)
			{
				/* rubbish  - skip ! */
			}
			else if (x instanceof ClassDetails)
			{
				ips.add(((ClassDetails)x).name);
			}
		}

		int rlen = ips.size();
		retstring = new String[rlen];

		for (int i=0; i < rlen; i++)
		{
			retstring[i] = (String)ips.get(i);
		}
		/* Now sort the things */
		Arrays.sort(retstring);

		classTree = fillNamesTree(retstring);
	}
	else
	{
		System.out.println("summats gone awry");
	}

	DvUtils.writetoTrace("GetCSResults exit");
	return classTree;
}


/**
 * Groups names by their text before the first '/', one branch per run of equal prefixes, each leaf
 * holding the full name. Sorted ["java/lang/Object","java/util/List","sun/misc/Unsafe"] give
 * branch java with two leaves and branch sun with one. A name with no '/' is its own branch key,
 * and an empty name, or one made only of '/', has no token, so nextToken throws.
 */
private static JTree fillNamesTree(String[] names)
{
	DefaultMutableTreeNode top = new DefaultMutableTreeNode("Classes");
	DefaultMutableTreeNode branch = top;
	StringTokenizer st = null;
	
	String tmp = null;
	String tp = "";
	int looplen = names.length;
	for (int i=0; i<looplen; i++)
	{
		st = new StringTokenizer(names[i],"/");
		tmp = st.nextToken();
		// Array class names, which start with '[', are left out.
		if (true == tmp.startsWith("["))
		{
			// Array classes are left out of the tree
		}
		else
		{
			if (tmp.equals(tp))
			{
				branch.add(new DefaultMutableTreeNode(names[i]));
			}
			else
			{
				DefaultMutableTreeNode b = new DefaultMutableTreeNode(tmp);
				top.add(b);
				// tp remembers the key of the current branch so the next name can be compared with
				// it.
				tp = new String(tmp);
				branch = b;
				branch.add(new DefaultMutableTreeNode(names[i]));
			}
		}
	}

	JTree rc =  new JTree(top);

	rc.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

	// Remove the graphics for open/close
	Icon nullicon = null;

	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	renderer.setLeafIcon(nullicon);
	renderer.setClosedIcon(nullicon);
	renderer.setOpenIcon(nullicon);
	rc.setCellRenderer(renderer);
	
	return rc;
}


/**
 * Fills the Memory Mapping frame with the ranges of address space 0: start, end and length. The
 * end is start plus length, so a range at 0x1000 of length 0x200 shows an end of 0x1200, the first
 * byte past the range. Each call adds a new table and a new listener to the same frame.
 */
private static void displayMemoryMap()
{
	if(null == mMapDisplayed)
	{
		mMapDisplayed = theIFM.createNewFrame("Memory Mapping", theIFM.getDefaultProperties(),
				5);
		addIFrameToDesktop(mMapDisplayed,300,250,100,100);
	}

	/* Build and fill table - as per fillASIDtable */
	
	DvMemRanges[] mr = null;

	DvAddressSpace[] mr_das = theDump.getAddressSpaces();

	mr = mr_das[0].getMemRanges();

	String[] columnNames =  { "Start Address",
							  "End Address  ",
			                  "Length   " };

	Object[] new_stuff = null;
	int looplen = mr.length;

	String[] c1 = new String[looplen];

	String[] c2 = new String[looplen];

	long[] c3 = new long[looplen];

	DvAddress da_tmp;
	long long_tmp=0;

	for (int i=0; i < looplen; i++)
	{
		c1[i] = mr[i].addressStart().convertToHex();
		long_tmp = mr[i].length();
		c3[i] = long_tmp;
		da_tmp = new DvAddress(mr[i].addressStart().getAddressAsLong()+long_tmp);
		c2[i] = da_tmp.convertToHex();
	}

	MmapTableModel atm = new MmapTableModel(c1,c2,c3,looplen,columnNames);

	JTable mmt = new JTable(atm);
	mmt.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	theIFM.addContentToFrame(mMapDisplayed,mmt);

	MmapMouseListener mml = new MmapMouseListener();
	mml.setOwner(mMapDisplayed);
	mmt.addMouseListener(mml);
}	


/**
 * Lets the user pick any file, has DvUtils choose a dump reader for it, and counts the dump as
 * opened only when DvConsole.setTheDump accepts it. Only then is the path added to the history and
 * the menus enabled. Messages from the check go to the trace either way. theFileName and theDump
 * are replaced even when the dump is then rejected. Cancelling returns false.
 */
private boolean doOpenFile()
{	
	boolean success = false;
    DvUtils.writetoTrace("Dumpviewer: doOpenFile entry");

	JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	/* Accept all files */
	chooser.setFileFilter(
			new FileFilter() 
			{
		        public boolean accept(File f) 
		        {                        
		           return true;
		        }

		        //The description of this filter
		        public String getDescription() 
		        {
		           return "*.*";
		        }
		    });
	
	// The dialog is modal, so this call waits for the user.
	if (chooser.showOpenDialog(desktop) == JFileChooser.APPROVE_OPTION)
	{
	    theFileName = chooser.getSelectedFile().getPath();
	    /* This is where we get the correct plugin ... */
	    theDump = DvUtils.findDumpPlugin(theFileName);
	    if (null != theDump)
	    {
		    boolean dumpok = false;
		    Vector messvec = new Vector();
			// messvec collects the messages setTheDump produces while checking the dump.
			if (true == DvConsole.setTheDump(theDump,messvec,theFileName))
			{
				fileHistory.insertPathname(theFileName);
				dumpok = true;
			}
		
			if (true == dumpok)
		    {
				/* Enable the menus now that a dump is loaded */
				mbMemory.setEnabled(true);
		
				mbFormat.setEnabled(true);
		
				mbWindows.setEnabled(true);
				mbEdit.setEnabled(true);
				mbObjects.setEnabled(true);
				mbClasses.setEnabled(true);
		
				file_chosen = true;
		
				success = true;
		    }
			else
			{
				success = false;
			}

			if (0 != messvec.size())
			{
				String tmpString;
				for (int i=0; i < messvec.size(); i++)
				{
					tmpString = (String)messvec.get(i);
					DvUtils.writetoTrace(tmpString);
				}
			}
	    }
	}

	String outSuccess = (true == success) ? "true" : "false";
	DvUtils.writetoTrace("Dumpviewer: doOpenFile exit - " + outSuccess); 
	return (success);
}


/**
 * Reads arch as bit flags from 16384 down to 1, appending description i for each bit set and
 * raising the 32-bit, 64-bit, big-endian and little-endian flags for bits 1, 2, 4 and 8. For arch
 * 5 (4+1) it appends descriptions 2 then 0 and sets isBigEndDump and is32BitDump. 0, negative
 * values and values of 32768 or more return "Architecture unknown".
 */
public static String convertArchitecture(int arch)
{
	int num = arch;

	int[] flags = {1,2,4,8,16,32,64,128,256,512,1024,2048,4096,8192,16384};

	String archstring = "";
	boolean recognised = false;
	
	if (num < 32768)
	{
		for (int i=flags.length-1; i > -1; i--)
		{
			// The flags are distinct powers of two and larger ones are subtracted first, so this
			// comparison tests exactly one bit.
			if (num >= flags[i])
			{
				try
				{
					archstring += DvConstants.ARCH_DESCRIPTIONS[i];
					recognised = true;
					if (flags[i] == 1)
					{
						is32BitDump = true;
					}
					if (flags[i] == 2)
					{
						is64BitDump = true;
					}
					if (flags[i] == 4)
					{
						isBigEndDump = true;
					}
					if (flags[i] == 8)
					{
						isLittleEndDump = true;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					/* Flags without a description are skipped */
				}
				// The bit is subtracted even when it has no description, so lower bits are still
				// read correctly.
				num -= flags[i];
			}
		}
	}
	
	if (true == recognised)
	{
		return archstring;
	}
	
	return "Architecture unknown";
}


/**
 * Opens a Memory Scroller frame with no start address and hands it, with the console, to
 * DvMemoryScroller.
 */
public static void displayMemory()
{
	String title1 = "Memory Scroller ";

	JInternalFrame mscroller = theIFM.createNewFrame(title1 + "????????", theIFM.getDefaultProperties(),
			6);
	addIFrameToDesktop(mscroller,400,500,250,50);
	DvUtils.setTheIFM(theIFM);	
	DvMemoryScroller dvdis = new DvMemoryScroller(mscroller,dvConsole);
}


/**
 * Opens a Memory Scroller titled with the hex start address and passes the start and length of the
 * range to show.
 */
public static void displayMemory(DvAddress address,long length)
{
	String title1 = "Memory Scroller ";

	JInternalFrame mscroller = theIFM.createNewFrame(title1 +
							  (address.convertToHex()), theIFM.getDefaultProperties(), 6);
	addIFrameToDesktop(mscroller,400,500,250,50);

	DvUtils.setTheIFM(theIFM);	
	DvMemoryScroller dvdis = new DvMemoryScroller(mscroller,dvConsole, address, length);
}


/**
 * Opens a Memory Find frame; every such frame shares dvMemoryFind.
 */
public static void findInMemory()
{
	JInternalFrame dvf = theIFM.createNewFrame("Memory Find",
			theIFM.getDefaultProperties(),6);
	addIFrameToDesktop(dvf,270,320,350,200);
	DvUtils.setTheIFM(theIFM);	
	DvFindInMemory dvf1 = new DvFindInMemory(dvf,dvConsole,dvMemoryFind);
}


/**
 * Receives the console's output and releases the thread polling waitingOnConsoleCommand. A Vector
 * is kept as it is; anything else, such as the String "done", becomes the one-element Vector
 * ["done"].
 */
public void update(Observable o, Object arg)
{
	/* Store the console output and release the thread waiting on the command */
	synchronized (o)
	{
		waitingOnConsoleCommand = false;
		if (arg instanceof Vector) {
			savedConsoleOutput = (Vector) arg;
		} else {
			savedConsoleOutput = new Vector();
			savedConsoleOutput.add(arg);
		}
	}
}


public String getApplicationName()
{
  return "DUMPVIEWER";
}


/**
 * refreshMenuBar keeps File as the first menu, so index 0 stays the File menu.
 */
public JMenu getFileMenu()
{
    return mainmenubar.getMenu(0);
}


/**
 * Opens a dump by path without a chooser, following the same steps as doOpenFile, but it does not
 * add the path to the file history. On success it enables the menus and shows the address-space
 * frame; on failure it only writes a trace line.
 */
public void loadFile(String fileName)
{
	boolean dumpok = false;
    /* This is where we get the correct plugin ... */
    theDump = DvUtils.findDumpPlugin(fileName);
                                                                                
    if (null != theDump)
    {
        Vector messvec = new Vector();
                                                                                
        if (true == DvConsole.setTheDump(theDump,messvec,fileName))
        {
            dumpok = true;
        }
                                                                                
        if (0 != messvec.size())
        {
            String tmpString;
            for (int i=0; i < messvec.size(); i++)
            {
                tmpString = (String)messvec.get(i);
                DvUtils.writetoTrace(tmpString);
            }
        } 
    }
   
    if(dumpok)
    {
        /* Enable the menus now that a dump is loaded */
        mbMemory.setEnabled(true);   
        mbWindows.setEnabled(true);   
        mbFormat.setEnabled(true);
        mbEdit.setEnabled(true);
        mbClasses.setEnabled(true);
        mbObjects.setEnabled(true);
   
        file_chosen = true;  
        DvUtils.writetoTrace("Dumpviewer: loadFile success - " + fileName);
        showASIDFrame();
    }
    else
    {
        DvUtils.writetoTrace("Dumpviewer: loadFile failure - " + fileName);
    }
}


/**
 * Opens Format As with an empty address for the user to fill in.
 */
private void formatAs()
{
	JInternalFrame dvffa = theIFM.createNewFrame("Format As input", 
			theIFM.getDefaultProperties(),6);
	addIFrameToDesktop(dvffa, 270,320,350,200);
	DvUtils.setTheIFM(theIFM);	
	DvFormatAs dvf = new DvFormatAs(dvffa,dvConsole,"");
}


private void formatJVM()
{
	DvAddress dva;
	CTypeObject cto = null;
	String format = "Error Format of JVM failed\n";	
	String potential_address=null;
	String title_prefix = "Format jvm @0x";
	long work_long=0;
	
    DvAddressSpace addressSpace = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    if (null != addressSpace)
    {
   		potential_address = DvUtils.getJVMHint(addressSpace,"JVM");
   		if (null != potential_address)
		{
			work_long = Long.parseLong(potential_address,16);
			dva = addressSpace.createAddress(work_long);
			
			String title = title_prefix + Long.toHexString(work_long);
			
			// An address outside the dump opens no frame; only a trace line records it.
			if (DvUtils.checkAddressInDump(dva, addressSpace))
			{
           	    cto = formatGeneric(dva, "Jvm", addressSpace);
           	    if (null != cto)
				{
           	    	DvUtils.writetoTrace("  ... CTypeObject obtained");
					format = cto.toString();
				}
				else
				{
					DvUtils.writetoTrace(" Format of jvm failed!!!!");
				}
           		setupFormatFrame(format, title);      			
			}
			else
			{
				DvUtils.writetoTrace(" Address " + Long.toHexString(work_long) +
						" is not available in the dump");
			}
		}	
		else
		{
			DvUtils.writetoTrace(" Unable to comply - no hint found for JVM");
		}
    }
    else
    {
    	DvUtils.writetoTrace(" formatExecEnv:No valid address space found");
    }
}


/**
 * Formats the execenv structure at the current thread's eeAddress and shows it as a tree, titled
 * with that address in hex. A missing address space or thread, or an address outside the dump,
 * produces only a trace line; a failed format still opens the frame with the error text.
 */
private void formatExecEnv()
{
	String title_prefix = "Format execenv @0x";
	DvAddress dva;
	CTypeObject cto = null;
	String format = "Error Format of execenv failed\n";

	DvThread thread = (DvThread) DvUtils.getAPT(theDump, "T");
	
    DvAddressSpace addressSpace = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    if (null != addressSpace)
    {
    	if (null != thread)
    	{
    		long work_add = thread.eeAddress().getAddressAsLong();
    		
    		// create dva from ee
    		
    		dva = addressSpace.createAddress(work_add);
    		String title = title_prefix + Long.toHexString(work_add);

    		if (DvUtils.checkAddressInDump(dva, addressSpace))
    		{
           	    cto = formatGeneric(dva, "execenv", addressSpace);
           	    if (null != cto)
				{
           	    	DvUtils.writetoTrace("  ... CTypeObject obtained");
					format = cto.toString();
				}
				else
				{
					DvUtils.writetoTrace(" Format of execenv failed!!!!");
				}
           		setupFormatFrame(format, title);
    		}
			else
			{
				DvUtils.writetoTrace(" Address " + thread.eeAddress().convertToHex() +
						" is not available in the dump");
			}
    	}
    	else
    	{
    		DvUtils.writetoTrace(" formatExecEnv:No valid address space/thread found");
    	}
    }
    else
    {
    	DvUtils.writetoTrace(" formatExecEnv:No valid address space/thread found");
    }
}


/**
 * Formats the structure named by structure at address, returning what DvUtils.formatAddrAsType
 * returns.
 */
public static CTypeObject formatGeneric(DvAddress address, String structure, DvAddressSpace dvas)
{
	return DvUtils.formatAddrAsType(dvas, address, structure);
}


/**
 * Called once a dump has loaded: builds the address-space frame, which waits for the DIS SYS
 * output, then writes the architecture to the status line.
 */
private void showASIDFrame()
{
	String archstring = "unknown";
	String bedstring = "unknown";
	String issixfour = "unknown";
	
	JInternalFrame asidframe;

	int currpos=0;

	status.setText("Dump format identified as....");
	asidframe = setupASIDframe();
	
	int arch = theDump.getArchitecture();

	// getArchitecture returning -1 means the architecture is unknown, so convertArchitecture is
	// skipped.
	if (-1 == arch)
	{
		status.setText("Unknown bitness");
	}
	else
	{
		status.setText("arch= " + convertArchitecture(arch));

		if (true == is32BitDump)
		{
			issixfour = "32-Bit";
		}
		else if (true == is64BitDump)
		{
			issixfour = "64-Bit";
		}		
	
		if (true == isBigEndDump)
		{
			bedstring = "Big Endian";
		}
		else if (true == isLittleEndDump)
		{
			bedstring = "Little Endian";
		}
	}
}



/**
 * Builds the menu bar from the guiMenus() of the console's plug-ins: a DvMenu makes a menu, a
 * DvMenuItem goes into the menu it names. File comes first (the file history uses menu 0) and
 * ends with Quit; Windows keeps the Window Manager and Trace Console. With no plug-in menus the
 * bar stays as it is.
 */
public static void refreshMenuBar()
{
	JMenuBar bar = new JMenuBar();
	JMenu file = new JMenu("File");
	file.setMnemonic(KeyEvent.VK_F);
	bar.add(file);
	// Cleared so items from an earlier build do not remain; items are keyed by text, so of two
	// items with the same text the later one is kept.
	guiItems.clear();
	Vector plugins = DvConsole.getCommandPluginVector();
	for (int i = 0; i < plugins.size(); i++)
	{
		Vector entries = ((CommandPlugin) plugins.get(i)).guiMenus();
		for (int j = 0; null != entries && j < entries.size(); j++)
		{
			Object entry = entries.get(j);
			if (entry instanceof DvMenu)
			{
				// findMenu adds a missing menu at the end, so menus appear in the order the
				// plug-ins first name them.
				JMenu menu = findMenu(bar, ((DvMenu) entry).name);
				if (-1 != ((DvMenu) entry).mnemonic)
				{
					menu.setMnemonic(((DvMenu) entry).mnemonic);
				}
			}
			else if (entry instanceof DvMenuItem)
			{
				DvMenuItem item = (DvMenuItem) entry;
				JMenu menu = findMenu(bar, item.menuName);
				if (item.separatorBefore)
				{
					menu.addSeparator();
				}
				JMenuItem jItem = item.createMenuItem();
				menu.add(jItem);
				guiItems.put(item.text, item);
				// These two items are kept so their labels can show the chosen format file and
				// working directory.
				if (item.text.equals("Set FormatFile"))
				{
					savedSetFF = jItem;
				}
				if (item.text.equals("Set WorkDir"))
				{
					savedWorkDir = jItem;
				}
			}
		}
	}
	// guiItems is already cleared at this point, so click links made later through
	// getInternalFrame find no item until a build succeeds.
	if (guiItems.isEmpty())
	{
		return;
	}
	JMenuItem quit = new JMenuItem("Quit");
	quit.setMnemonic(KeyEvent.VK_Q);
	quit.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			exitListener.doTerminationCode();
		}
	});
	file.add(quit);
	JMenu windows = new JMenu("Windows");
	windows.setMnemonic(KeyEvent.VK_W);
	// The existing check boxes are moved into the new Windows menu, so their listeners and ticked
	// state carry over.
	windows.add(wm);
	windows.add(mbiTc);
	bar.add(windows);
	mainmenubar = bar;
	selfRef.setJMenuBar(bar);
	// Lays out the window again so the new menu bar is shown.
	selfRef.validate();
	if (null != DvBaseCommandsGui.selfRef)
	{
		// the base Gui plug-in keeps the file history and the saved names on the new File menu
		String ff = DvBaseCommandsGui.setUpFileHistory("f", true);
		String wd = DvBaseCommandsGui.setUpFileHistory("w", false);
		if (null != savedSetFF && null != ff && ff.length() > 0)
		{
			savedSetFF.setText("Set FormatFile (" + ff + ")");
		}
		if (null != savedWorkDir && null != wd && wd.length() > 0)
		{
			savedWorkDir.setText("Set WorkDir (" + wd + ")");
		}
	}
	else
	{
		// Without the base Gui plug-in, a new file history is built for the new File menu.
		selfRef.fileHistory = new DvFileHistory(selfRef);
		selfRef.fileHistory.initFileMenuHistory();
	}
}


/**
 * Returns the first menu whose text equals name exactly, or adds a new one at the end; naming
 * "Memory" twice therefore yields the same menu.
 */
private static JMenu findMenu(JMenuBar bar, String name)
{
	for (int i = 0; i < bar.getMenuCount(); i++)
	{
		if (bar.getMenu(i).getText().equals(name))
		{
			return bar.getMenu(i);
		}
	}
	JMenu menu = new JMenu(name);
	bar.add(menu);
	return menu;
}


/**
 * Makes a frame that is not linked to any menu item, so its clicks are not passed on.
 */
public static JInternalFrame getInternalFrame(String title, int properties, int type)
{
	return getInternalFrame(title, properties, type, null);
}


/**
 * A new frame; command is the text of the menu item whose method opens it, so clicks in it
 * reach that item's handlers (see addMouseListener).
 */
public static JInternalFrame getInternalFrame(String title, int properties, int type, String command)
{
	JInternalFrame jif = theIFM.createNewFrame(title, properties, type);
	// The frame is linked only when refreshMenuBar has registered an item with that text.
	if (null != command && null != guiItems.get(command))
	{
		frameItems.put(jif, guiItems.get(command));
	}
	return jif;
}


/**
 * Passes clicks on a component of the frame to the handlers of the menu item that opened it: a
 * right click, a double click, or a single click.
 */
public static void addMouseListener(final JInternalFrame jif, JComponent component)
{
	component.addMouseListener(new java.awt.event.MouseAdapter()
	{
		public void mouseClicked(MouseEvent e)
		{
			// The item is looked up at click time, so a click in a frame without a link does
			// nothing.
			DvMenuItem item = (DvMenuItem) frameItems.get(jif);
			if (null == item)
			{
				return;
			}
			// A right button takes precedence over the click count: a right double click goes to
			// rightClickMethod.
			if (SwingUtilities.isRightMouseButton(e))
			{
				item.click(item.rightClickMethod, jif, e);
			}
			else if (e.getClickCount() > 1)
			{
				item.click(item.doubleClickMethod, jif, e);
			}
			else
			{
				item.click(item.singleClickMethod, jif, e);
			}
		}
	});
}


/**
 * The dump's address spaces, each with its processes and their threads.
 */
public static JTree createASIDTree()
{
	// Built from DvConsole.theDump, not this class's theDump; the root label carries theFileName.
	DefaultMutableTreeNode top = new DefaultMutableTreeNode("Dump " + theFileName);
	DvAddressSpace[] spaces = DvConsole.theDump.getAddressSpaces();
	for (int i = 0; i < spaces.length; i++)
	{
		DefaultMutableTreeNode asNode = new DefaultMutableTreeNode("ASID " + spaces[i].id());
		top.add(asNode);
		DvProcess[] processes = spaces[i].getProcesses();
		for (int j = 0; j < processes.length; j++)
		{
			DvThread[] threads = processes[j].getThreads();
			DefaultMutableTreeNode pNode = new DefaultMutableTreeNode("Process " + processes[j].id()
					+ " (" + threads.length + " threads)");
			asNode.add(pNode);
			for (int k = 0; k < threads.length; k++)
			{
				pNode.add(new DefaultMutableTreeNode("Thread " + threads[k].id()));
			}
		}
	}
	JTree tree = new JTree(top);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	// Expanding a row adds its children as rows, which raises getRowCount, so the loop goes on to
	// expand the whole tree.
	for (int row = 0; row < tree.getRowCount(); row++)
	{
		tree.expandRow(row);
	}
	return tree;
}


/** Adds a line to the Message frame, opening it if needed; show brings the frame forward. */
public static void showMessage(String message, boolean show)
{
	// The Message frame is built on first use, with the same size and place main gives it.
	if (null == messageText)
	{
		message_frame = theIFM.createNewFrame("Message", theIFM.getDefaultProperties() - 2, 0);
		addIFrameToDesktop(message_frame, 200, 400, 5, selfRef.getHeight() - 330);
		messageText = new JTextArea("", 8, 25);
		messageText.setEditable(false);
		theIFM.addContentToFrame(message_frame, messageText);
	}
	// Messages accumulate; each is appended on its own line.
	messageText.append(message + "\n");
	if (show)
	{
		theIFM.setIFrameSelected(message_frame);
	}
}


/** An information message: in the Message frame and on the status line. */
public static void genericInfoMessage(String message)
{
	showMessage(message, true);
	setStatusLine(message);
}


public static void setStatusLine(String text)
{
	// status exists only after the constructor's addStatusLine, so earlier calls are ignored.
	if (null != status)
	{
		status.setText(text);
	}
}


/** Index of the value picked from the list, or -1 when none is. */
public static int chooseAValue(String[] values, String title)
{
	// The first value is preselected; cancelling returns null, which skips the loop and gives -1.
	// An empty values array throws at values[0].
	Object picked = JOptionPane.showInternalInputDialog(desktop, title, title,
			JOptionPane.QUESTION_MESSAGE, null, values, values[0]);
	// When several values are equal, the index of the first is returned.
	for (int i = 0; null != picked && i < values.length; i++)
	{
		if (values[i].equals(picked))
		{
			return i;
		}
	}
	return -1;
}


/** Runs a console command and waits for its output (see update). */
public static Vector runConsoleCommand(String cmd)
{
	// Same wait as setupASIDframe: the flag is raised before the command is sent, and update
	// clears it.
	waitingOnConsoleCommand = true;
	dvConsole.execValidCommand(cmd);
	while (true == waitingOnConsoleCommand)
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			// An interrupt ends the wait early, so the Vector returned may still be an earlier
			// command's output.
			break;
		}
	}
	// The caller gets the Vector update stored; the next update replaces the field instead of
	// changing this Vector.
	return savedConsoleOutput;
}


} /* Class end */
