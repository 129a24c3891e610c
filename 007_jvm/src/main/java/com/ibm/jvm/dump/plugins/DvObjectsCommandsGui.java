package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.dump.format.DvClassObjects;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * GUI front end for the object and lock commands. Menu items name its static methods by string
 * together with thisName, and those methods reach the instance methods through the static field
 * below.
 */
public class DvObjectsCommandsGui extends com.ibm.jvm.dump.plugins.DvObjectsCommands implements ActionListener
{
	/**
	 * Set by the constructor. Every static entry point dereferences it, so an instance must exist
	 * before any menu action runs.
	 */
	public static DvObjectsCommandsGui that = null;
	private static JMenuItem disObjects=null, disClass=null;
	
	// need to use my classname to force instantiation of correct instance of this plugin
	private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommandsGui";
	static JTree objTree = null;
	static JTree ltTree = null;
	static JInternalFrame lockedThreadsJif = null;

	public DvObjectsCommandsGui() {
		that = this;
	}
	
	// Appends text to the given text area
	public static void append( String aString, Object outputWrapper)
	{
		((JTextArea) outputWrapper).append(aString);
	}
	
	
	/**
	 * Builds a two-level tree: the text before the first "/" becomes a group node, and each
	 * following line with the same first token becomes a child under it, with an "instances:"
	 * leaf. A null element or one with no token throws from StringTokenizer.
	 */
	private static JTree fillNamesTree( String[] list, String header)
	{
		DvUtils.writetoTrace("fillNamesTree entry: " + header );
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(header);
		DefaultMutableTreeNode objRoot = top;
		
		String nameStr = "";
		String stub="", instStr="";
		for ( int i=0, arraySize = list.length; i< arraySize ; i++)
		{
			StringTokenizer st = new StringTokenizer(list[i],  "/");
			String currentToken = st.nextToken();
			// Lines whose first token starts with "[" are dropped completely.
			if (true == currentToken.startsWith("["))
				continue;
			if ( false == currentToken.equals( nameStr ))
			{
				DefaultMutableTreeNode item = new DefaultMutableTreeNode(currentToken);
				top.add( item);
				// Only the latest group name is kept, so lines must arrive grouped. A name that
				// reappears after a different one starts a second node.
				nameStr = new String(currentToken);
				objRoot = item;
			}
			{
				instStr = "";
				stub="";
				// add subnodes -- format size: count
				int offset = list[i].indexOf(":");
				if ( -1 != offset)
				{
					// Drops the ":" and the space before it. For "x/y : 7", offset is 4, stub is
					// "x/y" and instStr is "instances: 7". Without a ":" both stay empty and an
					// empty child and leaf are still added.
					stub = list[i].substring(0,offset-1);
					instStr = "instances:" + list[i].substring(offset+1);
				}
				DefaultMutableTreeNode item = new DefaultMutableTreeNode(stub);
				objRoot.add( item);
				DefaultMutableTreeNode info = new DefaultMutableTreeNode(instStr);
				item.add( info);
			}
			// end for loop
		}
		
		JTree tree = new JTree( top );
		// The click handlers read getLastSelectedPathComponent, so single selection makes that the
		// one node.
		tree.getSelectionModel().setSelectionMode
		(TreeSelectionModel.SINGLE_TREE_SELECTION);
		Icon closedIcon, leafIcon, openIcon;
		// no icons are displayed
		leafIcon = closedIcon = openIcon = null;
		Font text = new Font( "Monospaced", Font.BOLD, 14);
		tree.setFont(text);
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer ();
		renderer.setLeafIcon(leafIcon);
		renderer.setClosedIcon(closedIcon);
		renderer.setOpenIcon(openIcon);
		tree.setCellRenderer(renderer);
		
		DvUtils.writetoTrace("fillNamesTree exit: " + header );
		return tree;
	}
	
	/**
	 * Double-click handler named by the "Object tree" menu item. It uses the selected node, not
	 * necessarily the row under the pointer, and acts only when that row is collapsed.
	 */
	public static void osDoubleClick( JInternalFrame jif, java.awt.event.MouseEvent evt)
	{
		DvUtils.writetoTrace("DVObjectsCommands:osDoubleClick entry");
		
		Object source = evt.getSource();
		if (source instanceof JTree)
		{
			int x = evt.getX();
			int y = evt.getY();
			
			int closestRow = ((JTree) source).getClosestRowForLocation(x, y);
			if ( -1 != closestRow)
			{
				// introspect to ensure double click occured on address value
				boolean flipToBinary = ((JTree) source).isCollapsed(closestRow);
				if (flipToBinary && null != ((JTree) source).getLastSelectedPathComponent())
				{
					String item = ((JTree) source).getLastSelectedPathComponent().toString(); 
					
					// First see if we can find an address - take two possibilities
					int offset;
					int offsetOffset=0;
					// Both patterns leave the hex digits starting right after "0x". For "x @
					// 0x1f00", addrStr is "1f00", which is 7936. The address must end the label;
					// trailing text makes parsing fail and the click is ignored.
					if (-1 != (offset = item.indexOf("@ 0x")))
					{
						// found an address for an object -- set offsetoffset
						offsetOffset = "@ 0x".length();
					}
					else
					if (-1 != (offset = item.indexOf(" 0x")))
					{
						// found an address for a static -- set offsetoffset
						offsetOffset = " 0x".length();
					}
					if (-1 != offset)
					{
						String addrStr = item.substring(offset+offsetOffset);
						try
						{
							// A 16-digit value with the top bit set exceeds Long.MAX_VALUE and
							// also lands in the empty catch.
							long addr = Long.parseLong( addrStr, 16);
							DvBaseCommandsGui.displayMemory( new DvAddress(addr), 512);
						}
						catch( NumberFormatException ex) {}
					}
				}
			}
			else
			{
				System.out.println(" getClosestRowForLocation returned -1");
			}
		}
		else
		{
			DvUtils.writetoTrace(" .... event not associated with our JTree !!! ");
		}
		
		DvUtils.writetoTrace("DVObjectsCommands:osDoubleClick exit");
		
		return;
	}
	
	/**
	 * One handler for three menu items; the label picks the base routine, so it must equal the
	 * strings tested here. Output is captured by pointing cpr at a new Vector, and the routine
	 * must put its result list at index 0.
	 */
	static public void displayLockedThreads( String name)
	{
		DvUtils.writetoTrace(" displayLockedThreads entry: " + name);

		Object tmpObj = null;
		int textLen=0;
		int localIteratorValue=0;
		
		walkHeap();
		Vector system = new Vector();
		that.cpr = new CommandPluginResponse( system);
		boolean locs=false, regs=false;
		if (name.equals("Registered Monitor Locks") )
		{
			that.displayLockedReg();
			regs=true;
		}
		else
		if ( (name.equals("Locked Objects"))  )
		{
			that.displayLockedObjects();
			locs=true;
		}
		else
		{
			that.displayThreads();
		}

		Vector lockResults = (Vector) system.get(0);
		
		DefaultMutableTreeNode objRoot=null;
		if (regs) objRoot = new DefaultMutableTreeNode("Registered Monitors");
		else if (locs) objRoot = new DefaultMutableTreeNode("Objects");
		else objRoot = new DefaultMutableTreeNode("Threads");
		
		textLen = lockResults.size();
		
		for (localIteratorValue=0; localIteratorValue<textLen; localIteratorValue++)
		{
			tmpObj = lockResults.get(localIteratorValue);
			
			if ( (false==regs) && (tmpObj instanceof String))
			{
				Vector locks = new Vector();
				Vector tw = new Vector();
				
				// a thread line contains " \"", an object line starts with "    (0x"
				boolean header = (!locs && -1!=((String)tmpObj).indexOf(" \"")) || (locs && ((String)tmpObj).startsWith("    (0x"));
				if (header)
				{
					String currentStr = (String) tmpObj;
					boolean done = false;
					
					// process subnodes up to the next thread or object line
					for (int j=localIteratorValue+1; !done && j<textLen; j++)
					{
						Object tmp2 = lockResults.get(j);
						if (tmp2 instanceof String)
						{
							String line = (String) tmp2;
							// check for termination markers
							if ( (!locs && -1!=line.indexOf(" \"")) || (locs && line.startsWith("    (0x")) )
							{
								done = true;
								// Stepping back one leaves the outer loop's increment to land on
								// the next header. With a header at 3 and the next at 7, j becomes
								// 6 and the outer loop resumes at 7.
								j--;
								// resume the outer loop at the next thread or object line
								localIteratorValue = j;
							}
							// "lock on", "locked by"
							if (-1!=line.indexOf("lock on") || -1!=line.indexOf("locked by"))
							{
								locks.add(tmp2);
							}
							// "Owns Objects", "Owns Registered Monitors"
							if (-1!=line.indexOf("Owns Objects") || -1!=line.indexOf("Owns Registered Monitors"))
							{
								locks.add(tmp2);
							}
							// "Waiting to be notified", "waiting on", "Waiting to enter", "<unowned>"
							if (-1!=line.indexOf("Waiting to be notified") || -1!=line.indexOf("waiting on")
									|| -1!=line.indexOf("Waiting to enter") || -1!=line.indexOf("<unowned>"))
							{
								tw.add(tmp2);
							}
							// other threads
							if ((-1!=line.indexOf(" \"")) && (-1==line.indexOf("locked by")) && !done)
							{
								tw.add(tmp2);
							}
							// end if instanceof String
						}
					}
					
					// now format and dump the accumulated vectors
					if (0 != locks.size() || 0 != tw.size())
					{
						DefaultMutableTreeNode top = new DefaultMutableTreeNode(currentStr);
						objRoot.add(top);
						
						if (0 != locks.size())
						{
							for (int lij=0; lij<locks.size(); lij++)
							{
								String lock = (String) locks.get(lij);
								top.add(new DefaultMutableTreeNode(lock));
							}
						}
						
						if (0 != tw.size())
						{
							for (int wij=0; wij<tw.size(); wij++)
							{
								String waiter = (String) tw.get(wij);
								top.add(new DefaultMutableTreeNode(waiter));
							}
						}
						// end if dumpy locks
					}
					// end header test
				}
				// end Vector check
			}
			
			/********************************* Registered mons *****************************/
			
			
			else if ( (regs) && (tmpObj instanceof Vector) )
			{
				Vector biglock = (Vector) tmpObj;
				for (int i=0, biglockSize=biglock.size(); i<biglockSize; i++)
				{
					String currentStr = (String) biglock.get(i);
					Vector crThd = new Vector();
					// In monitor mode each element is a Vector of strings, and each line starting
					// with "(" becomes a node under the root.
					if (currentStr.startsWith("("))
					{
						boolean done = false;
						for (int j=i+1; !done && j<biglockSize; j++)
						{
							Object tmp2 = biglock.get(j);
							if (tmp2 instanceof String)
							{
								if (((String)tmp2).startsWith("("))
								{
									done = true;
									j--;
								}
								else
								{
									crThd.add(tmp2);
								}
							}
						}
						
						DefaultMutableTreeNode top2 = new DefaultMutableTreeNode(currentStr);
						objRoot.add(top2);
						if (0 != crThd.size())
						{
							for (int wij=0,sz=crThd.size(); wij<sz; wij++)
							{
								String item = (String) crThd.get(wij);
								top2.add(new DefaultMutableTreeNode(item));
							}
						}
						// end check for entries to display
					}
					// end if monitor
				}
				// end Vector loop
			}
			// end while loop
		}
		
		// Dump final contents of Trees
		
		// clear the saved console output
		Dumpviewer.savedConsoleOutput.clear();
		JInternalFrame ifrm = Dumpviewer.theIFM.createNewFrame( name, Dumpviewer.theIFM.getDefaultProperties(), 0 );
				
		Dumpviewer.addIFrameToDesktop( ifrm, 430, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
		
		// ltTree is a static field
		ltTree = new JTree( objRoot );
		ltTree.getSelectionModel().setSelectionMode
		(TreeSelectionModel.SINGLE_TREE_SELECTION);
		Icon closedIcon, leafIcon, openIcon;
		// no icons are displayed
		leafIcon = closedIcon = openIcon = null;
		Font text = new Font( "Monospaced", Font.PLAIN, 12);
		ltTree.setFont(text);
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer ();
		renderer.setLeafIcon(leafIcon);
		renderer.setClosedIcon(closedIcon);
		renderer.setOpenIcon(openIcon);
		ltTree.setCellRenderer(renderer);
		
		Dumpviewer.theIFM.addContentToFrame( ifrm, ltTree);
		
		
		DvUtils.writetoTrace(" displayLockedThreads exit");
		return;
	}

	
	/**
	 * Captures the lock summary as text through a fresh response Vector and shows it read-only.
	 */
	static public void displayLockSummary( String name)
	{
		DvUtils.writetoTrace(" displayLockSummary entry: " + name);

		walkHeap();
		Vector system = new Vector();
		that.cpr = new CommandPluginResponse( system);
	
		that.displayLockSummary();
		
		String lockResult = DvUtils.convertResponse(system, true);
		
		JInternalFrame ifrm = Dumpviewer.theIFM.createNewFrame( name, Dumpviewer.theIFM.getDefaultProperties(), 0 );
		
		Dumpviewer.addIFrameToDesktop( ifrm, 430, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
		JTextArea jta = new JTextArea( lockResult, 8, 25 );
		jta.setEditable(false);
		Dumpviewer.theIFM.addContentToFrame( ifrm, jta);
		
		DvUtils.writetoTrace(" displayLockSummary exit");
		return;
		
	}


	/**
	 * Same capture pattern for verbose deadlock output.
	 */
	static public void displayDeadLocks( String name)
	{
		DvUtils.writetoTrace(" displayDeadLocks entry");

		walkHeap();
		Vector system = new Vector();
		that.cpr = new CommandPluginResponse( system);
	
		that.findDeadlockVerbose();
		
		String lockResult = DvUtils.convertResponse(system, true);
		
		JInternalFrame ifrm = Dumpviewer.theIFM.createNewFrame( name, Dumpviewer.theIFM.getDefaultProperties(), 0 );
		
		Dumpviewer.addIFrameToDesktop( ifrm, 430, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
		JTextArea jta = new JTextArea( lockResult, 8, 25 );
		jta.setEditable(false);
		Dumpviewer.theIFM.addContentToFrame( ifrm, jta);
		
		DvUtils.writetoTrace(" displayDeadLocks exit");
		return;
	}
	
	/**
	 * Right-click handler. It selects the row under the pointer first, so the node read next is
	 * the one clicked.
	 */
	public static void osRightClick( JInternalFrame jif, java.awt.event.MouseEvent evt)
	{
		
		DvUtils.writetoTrace("DVObjectsCommands:osRightClick entry");
		
		Object source = evt.getSource();
		if (source instanceof JTree)
		{
			int x = evt.getX();
			int y = evt.getY();
			
			int closestRow = ((JTree) source).getClosestRowForLocation(x, y);
			if ( -1 != closestRow)
			{
				int offset;
				
				((JTree) source).setSelectionRow(closestRow);
				// get the selected node
				String item = ((JTree) source).getLastSelectedPathComponent().toString(); 
				
				// First see if we can find an object tag section
				if (-1 != (offset = item.indexOf("  : ")))
				{
					// strip the tag section
					item = item.substring(0,offset);
				}
				Vector classVector = new Vector();
				DvClassCommands.that.getClasses(classVector);
				Integer classIndex;
				// The name is upper-cased before the lookup. Labels of the form "name  : tag" were
				// stripped above so only the name is looked up.
				classIndex = (Integer) DvClassCommands.classHashByName.get( item.toUpperCase());
				// if we have a valid classname or a reference to an array, we will show the popup menu
				if ( (null != classIndex ) || (-1 != item.indexOf("array ")))
				{
					// popup the menu on this item
					DvUtils.writetoTrace("   ... popup menu displayed");
					
					// Menu items are built once and reused; their text carries the item name,
					// which actionPerformed parses back after " for ". The class item is offered
					// only for non-array names.
					if (null == disObjects)
					{
						disObjects = new JMenuItem("Display objects for ");
						disObjects.addActionListener(that);
					}
					if (null == disClass && -1 == item.indexOf("array "))
					{
						disClass = new JMenuItem( "Display class details for ");
						disClass.addActionListener(that);
					}
					disObjects.setText( "Display objects for " + item);
					if (-1 == item.indexOf("array ")) disClass.setText("Display class details for " + item);
					
					JPopupMenu menu = new JPopupMenu( item);
					menu.add(disObjects);
					if (-1 == item.indexOf("array ")) menu.add(disClass);
					menu.setVisible(true);
					menu.show( (JTree) source, evt.getX(), evt.getY() + 10);
				}
			}
		}
		
		DvUtils.writetoTrace("DVObjectsCommands:osRightClick exit");
	}
	
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		
		if (e.getSource() == disObjects)
		{
			DvUtils.writetoTrace("   ....Display objects selected from popup ");
			
			String dispItem = disObjects.getText();
			int offset = dispItem.indexOf(" for ");
			if (-1 != offset)
			{
				// 5 is the length of " for ". "Display objects for java/lang/String" yields
				// "java/lang/String". indexOf finds the first match, which lies in the fixed
				// prefix.
				String itemName = dispItem.substring(offset+5);
				new DvClassObjects( itemName);
			}
		}
		
		if (e.getSource() == disClass)
		{
			DvUtils.writetoTrace("   ....Display class details selected from popup ");
			
			String dispItem = disClass.getText();
			JInternalFrame ifrm = Dumpviewer.theIFM.createNewFrame( dispItem+" details", Dumpviewer.theIFM.getDefaultProperties(), 6 );
			Dumpviewer.addIFrameToDesktop( ifrm, 400, 420, 250, 150);
			int offset = dispItem.indexOf(" for ");
			if (-1 != offset)
			{
				String className = dispItem.substring(offset+5);
				// paramString and enhancers must be set before displayClasses, which runs against
				// them.
				DvClassCommands.that.paramString = className;
				if (null != DvClassCommands.that.enhancers) DvClassCommands.that.enhancers.clear();
				Vector classOutput = new Vector();
				DvClassCommands.that.displayClasses(classOutput);
				String crr = DvUtils.convertResponse(classOutput, true);
				// create a frame to display methods, etc for the selected class
				new DvClassDetailsDisplay( ifrm, Dumpviewer.dvConsole, className, DvClassCommands.that, crr);
			}
		}
		
	}



	
	/**
	 * Each item names a static method of thisName. The three Locks items share
	 * displayLockedThreads, which branches on the label. "Object tree" contains "tree", which
	 * selects tree mode, and names the click handlers.
	 */
	public java.util.Vector guiMenus()
	{
		Vector menus = new Vector();
		
		//Build the first (Objects) menu.
		menus.add( new DvMenu("Objects", KeyEvent.VK_O, false ));
		menus.add( new DvMenuItem("Objects", "Object Summary (text)", -1, null, false, "displayObjectSummary", thisName, null, null, null, null, true));
		menus.add( new DvMenuItem("Objects", "Object tree", -1, null, false, "displayObjectSummary", thisName, null, "osDoubleClick", "osRightClick", null, true ));
		menus.add( new DvMenuItem("Objects", "Heap Analysis", -1, null, false, "heapAnalyse", thisName, null, null, null, null, true ));

		
		//Build the second (Locks) menu.
		menus.add( new DvMenu("Locks", KeyEvent.VK_L , false ));
		menus.add( new DvMenuItem("Locks", "Lock Summary (text)", -1, null, false, "displayLockSummary", thisName, null, null, null, null, true));
		menus.add( new DvMenuItem("Locks", "Locked Objects", -1, null, false, "displayLockedThreads", thisName, null, null, null, null, true) );
		menus.add( new DvMenuItem("Locks", "Locked Threads", -1, null, false, "displayLockedThreads", thisName, null, null, null, null, true) );
		menus.add( new DvMenuItem("Locks", "Registered Monitor Locks", -1, null, false, "displayLockedThreads", thisName, null, null, null, null, true) );
		menus.add( new DvMenuItem("Locks", "Deadlock detection", -1, null, false, "displayDeadLocks", thisName, null, null, null, null, true) );
		return menus;
	}

	
	static public void displayObjectSummary( String param_name)
	{
		DvUtils.writetoTrace(" displayObjectSummary (gui) entry: " + param_name);
		
		boolean treeRequested=false;

		/**************** determine display type ********************/
		
		// text or tree?
		if (-1 != param_name.indexOf("tree") )
		{
			treeRequested = true;
			
		}
		
		// this vector contains the objects to display in the tree
		Vector objVect = new Vector();
		walkHeap();
		
		if (treeRequested)
		{
			// create a frame and add it
			// this frame will then contain the content
			JInternalFrame ifrm = Dumpviewer.getInternalFrame( param_name, Dumpviewer.theIFM.getDefaultProperties(), 0, param_name );
			
			// add and position frame - will add in SOUTHWEST corner
			Dumpviewer.addIFrameToDesktop( ifrm, 430, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
			
			for (int localIteratorValue=0; localIteratorValue<Dumpviewer.objectStats.size(); localIteratorValue++)
			{
				Object objOutput = Dumpviewer.objectStats.get(localIteratorValue);
				if (objOutput instanceof java.util.Vector)
				{
					Vector objHolder = (Vector) objOutput;
					if ( 0 == objHolder.size()) continue;
					for (int h=0; h<objHolder.size(); h++)
					{
						String objBigStr = (String) objHolder.get(h);
						// Only the class lines ("name : count   size bytes") go into the tree.
						if (objBigStr.endsWith(" bytes"))
						{
							objVect.add(objBigStr);
						}
					}
				}
			}
				
			// now activate the tree generator, names with the same first part together
			Collections.sort(objVect);
			try {
				String[] sa = new String[0];
				// Passing a String[] makes the result a String[] at run time, so the cast below
				// holds.
				Object[] oa = objVect.toArray( sa );
				if (oa != null)
				{
					objTree = fillNamesTree( (String[]) oa, "Objects");
				}
				else
				{
					objTree = fillNamesTree( sa, "Objects");
				}
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
				ex.printStackTrace();
			}
			
			
			// Dump final contents of Trees
			Dumpviewer.theIFM.addContentToFrame( ifrm, objTree);
			Dumpviewer.addMouseListener( ifrm, objTree);
			
		}
		else
		{
				// display non-trees
			JInternalFrame ifrm = Dumpviewer.getInternalFrame( param_name, Dumpviewer.theIFM.getDefaultProperties(), 0, param_name );
			Dumpviewer.addIFrameToDesktop( ifrm, 230, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
			JTextArea jta = new JTextArea( objSummary, 8, 25 );
			jta.setEditable(false);
			Dumpviewer.theIFM.addContentToFrame( ifrm, jta);
			
			
		}
		
		DvUtils.writetoTrace(" displayObjectSummary (gui) exit");
		return;
	}//displayObjectSummary

	/**
	 * Walks the heap as DIS OS does, unless that was done: the Objects and Locks items need it.
	 * Dumpviewer.objectStats keeps the parts of its summary and objSummary their text.
	 */
	private static void walkHeap()
	{
		if (heapsAlreadyTraversed() && null != objSummary) return;
		that.cpr = new CommandPluginResponse( new Vector());
		displayObjectSummary( Dumpviewer.objectStats, that);
		objSummary = DvUtils.convertResponse( Dumpviewer.objectStats, false);
	}

	/**
	 * Objects > Heap Analysis: the classes of the heap walk with their counts and sizes, largest
	 * first.
	 */
	static public void heapAnalyse( String name)
	{
		walkHeap();
		Vector analysis = namesIndexFile.summary( DvNamesIndexFile.SORT_BY_TOTAL_SIZE, false);
		JInternalFrame ifrm = Dumpviewer.getInternalFrame( name, Dumpviewer.theIFM.getDefaultProperties(), 0, name );
		Dumpviewer.addIFrameToDesktop( ifrm, 430, 450, 5, (Dumpviewer.selfRef.getHeight()-530));
		JTextArea jta = new JTextArea( DvUtils.convertResponse( analysis, false), 8, 25 );
		jta.setEditable(false);
		Dumpviewer.theIFM.addContentToFrame( ifrm, jta);
	}
}
