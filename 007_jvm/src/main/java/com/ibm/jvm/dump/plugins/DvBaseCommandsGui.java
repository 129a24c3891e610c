/*
 * A GUI command plugin for the dump viewer. guiMenus lists menu entries, and each entry pairs a
 * label with the name of a static handler in this class and with thisName. The handlers open a
 * dump, set the work directory, format file and preferences, manage plugins, show memory and dump
 * details, and change the current JVM, thread, process or address space. Static handlers reach the
 * inherited instance commands through selfRef, which the constructor sets. Most handlers read
 * DvConsole.theDump, so a dump must be opened first, and fileHistory must be built by
 * setUpFileHistory before a dump, work directory or format file is recorded.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.DVExitListener;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.DvFileHistory;
import com.ibm.jvm.dump.format.DvFindInMemory;
import com.ibm.jvm.dump.format.DvMemRanges;
import com.ibm.jvm.dump.DvMemoryFind;
import com.ibm.jvm.dump.format.DvMemoryScroller;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.format.Dvifm;
import com.ibm.jvm.dump.format.DvifmFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

@SuppressWarnings({ "rawtypes", "unused" })
public class DvBaseCommandsGui extends DvBaseCommands implements DvFileHistory.IFileHistory {
	// Equals this class's fully qualified name and goes into every menu item next to the handler
	// method name.
	private static String thisName = "com.ibm.jvm.dump.plugins.DvBaseCommandsGui";
	// Stays null until setUpFileHistory builds it; doSetWorkDir, doSetFF and a successful
	// doOpenFile all dereference it.
	public static DvFileHistory fileHistory;
	// Holds the most recently constructed instance; static handlers call the inherited instance
	// methods such as setParamString, setThread and displaySystem through it.
	public static DvBaseCommandsGui selfRef;
	// Built by the first findInMemory call and passed to every later Memory Find frame, so all
	// such frames share one instance.
	static DvMemoryFind dvMemoryFind;
	
	// Each construction replaces selfRef, so the static handlers always act on the latest
	// instance.
	public DvBaseCommandsGui() {
		super();
		DvBaseCommandsGui.selfRef = this;
	}
	
	 // Builds a new Vector on each call. Each DvMenuItem carries the menu name, label, handler
	 // method name, this class name and tooltip text, and the remaining slots are null, -1 or
	 // false.
	 public Vector guiMenus() {
		Vector guiMenu = new Vector();
		guiMenu.add(new DvMenuItem("File", "Open",  -1, null, false,
		        "doOpenFile",thisName,null,null,null,null,false,"Identify a dump file"));
		guiMenu.add(new DvMenuItem("Edit", "Preferences",  -1, null, false,
		        "doPreferences",thisName,null,null,null,null,false,"Set Dumpviewer preferences"));
		guiMenu.add(new DvMenuItem("Edit", "Plugin Management",  -1, null, false,
		        "doPluginMgmt",thisName,null,null,null,null,false,"Add,remove,display,refresh plugins"));
		guiMenu.add(new DvMenuItem("File", "Set FormatFile",  -1, null, false,
		        "doSetFF",thisName,null,null,null,null,false,"Types file to be used when no imbedded types in dump"));
		guiMenu.add(new DvMenuItem("File", "Set WorkDir",  -1, null, false,
		        "doSetWorkDir",thisName,null,null,null,null,false,"Set the working directory"));
		// The Memory menu itself is declared here with M as its key, ahead of its items; File,
		// Edit and System get no such entry in this list.
		guiMenu.add(new DvMenu(	"Memory", KeyEvent.VK_M, false));
		// Besides displayMemoryMap, this item names mmapDoubleClick, the method below that opens
		// memory for the row selected in the map table.
		guiMenu.add(new DvMenuItem("Memory", "Map",  -1, null, false,
				"displayMemoryMap",thisName,null,"mmapDoubleClick",null,null,false,"Display the memory ranges"));
		guiMenu.add(new DvMenuItem("Memory", "Display",  -1, null, false,
				"displayMemory",thisName,null,null,null,null,false,"Display memory at a specified address"));
		
		guiMenu.add(new DvMenuItem("Memory", "Find",  -1, null, false,
		        "findInMemory",thisName,null,null,null,null,false,"Search through memory"));
		guiMenu.add(new DvMenuItem("System", "Set JVM",  -1, null, false,
		        "setValueJvm",thisName,null,null,null,null,false,"Set current jvm for this dump"));
		guiMenu.add(new DvMenuItem("System", "Set Thread",  -1, null, false,
		        "setValueThread",thisName,null,null,null,null,false,"Set current thread for this dump"));
		guiMenu.add(new DvMenuItem("System", "Set Process",  -1, null, false,
		        "setValueProcess",thisName,null,null,null,null,false,"Set current Process for this dump"));
		guiMenu.add(new DvMenuItem("System", "Set Address Space",  -1, null, false,
		        "setValueAs",thisName,null,null,null,null,false,"Set current address space for this dump"));
		guiMenu.add(new DvMenuItem("System", "Dump Info",  -1, null, false,
		        "displaySystemSummary",thisName,null,null,null,null,false,"Information on the system that produced this dump"));
		guiMenu.add(new DvMenuItem("System", "Sanity Check",  -1, null, false,
		        "displaySanityCheck",thisName,null,null,null,null,false,"Do the JVM eyecatchers look good?"));
		
		return(guiMenu);
	}//end guiMenus

	// A parm of "OPEN" in any letter case shows a file chooser; any other parm is taken as the
	// dump path itself. The order of work is: check the file exists, find a dump plugin, load
	// supplemental command plugins named by the properties file for the suffix, set the dump,
	// record it in the history and then show the address-space tree.
	public static void doOpenFile(String parm) {
		// This default stays the failure text when no plugin is found or setTheDump fails; only a
		// missing file replaces it.
		String message = "Dump format not recognised";
		boolean worked = false;
		
		DvUtils.writetoTrace( "DvBaseCommands: doOpenFile entry: " + parm);
		// JFileChooser.APPROVE_OPTION is 0, so a path passed directly counts as approved and goes
		// through the same checks as a chosen file.
		int returnVal = 0;
		if (parm.toUpperCase().equals("OPEN")) {
			JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// The filter accepts every file, so the chooser lists all files under the description
			// *.*.
			chooser.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f) {
		    	    return true;
					}
				public String getDescription() { return "*.*";} });
			// On cancel, returnVal is not APPROVE_OPTION, so theFileName keeps its old value and
			// both loading and failure reporting are skipped.
			returnVal = chooser.showOpenDialog(Dumpviewer.desktop);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				Dumpviewer.theFileName = chooser.getSelectedFile().getPath();
			}
		} else {
			Dumpviewer.theFileName = parm;
		}
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File testFile = new File(Dumpviewer.theFileName);
			if (testFile.exists()) {	//exists
				//returns null if unable to find a plugin
				DvConsole.theDump = DvUtils.findDumpPlugin(Dumpviewer.theFileName );
				// A null result means no plugin recognised the file; no supplemental loading
				// happens and the default message is reported.
				if (null != DvConsole.theDump) {
					//find Dv<suffix>.properties file
					String suffix = DvUtils.getSuffix();
					if (null != suffix) {
						String tst = "Dv" + suffix + ".properties";
						Dumpviewer.showMessage("Suffix established as " + suffix,true );
						Dumpviewer.showMessage("\n   Will now attempt load of "
								+tst,true);	
						Dumpviewer.showMessage("\n   to find supplemental command plugins\n",true);					
						
					    // supplementalP is overwritten even when the file is not found; the
					    // plugins already loaded remain in use in that case.
					    DvConsole.supplementalP = DvUtils.findPropertiesFile( "Dv" + suffix + ".properties");
					    if (null != DvConsole.supplementalP) { //found
							// The CommandPlugins value is only tested for null here; its text is
							// not passed to findCommandPlugins.
							String plugins = DvUtils.getSuppProperty("CommandPlugins");	    				
							Dumpviewer.showMessage("\n" + tst + " found " + "\n",true);
						    if (null != plugins) { //listed in property
						    	Vector theMessages = new Vector();
						    	DvConsole.commandPlugins = DvUtils.findCommandPlugins(true,theMessages);
						    	if (null != theMessages) {
						    		for (int i = 0; i < theMessages.size(); i++) { //loop thru error msgs
						    			Dumpviewer.showMessage((String)theMessages.get(i),true);
						    		} //end loop thru error msgs from load
						    	} //end theMessages not null

						    	// Commands and menu bar are rebuilt before setTheDump below, so
						    	// any plugins just found are in place when the dump is set.
						    	DvConsole.refreshCommands(); //reinstall commands
						    	Dumpviewer.refreshMenuBar();
						    } //end plugins not null
						} else {
							Dumpviewer.showMessage("\n !!! " + tst + " not found !!!",true);
							Dumpviewer.showMessage(" !!! Previously loaded plugins remain in place.\n",true);	    					
						}
						
					} else {
						Dumpviewer.showMessage("Suffix was null - command plugins might need hand loading",true);
						Dumpviewer.showMessage("   \"Dis pl verbose\" will show what plugins and commands available\n",true);
					} //end suffix not null
					Vector messages = new Vector();
					// setTheDump runs whether or not the suffix and plugin steps succeeded; its
					// messages go only to the trace, not to the screen.
					worked = DvConsole.setTheDump(DvConsole.theDump,messages,Dumpviewer.theFileName);
					if (true == worked) {
						//add the dump path to the file history
						DvBaseCommandsGui.fileHistory.insertPathname(Dumpviewer.theFileName);
						
					} //end setTheDump succesful
					if (0 != messages.size()) {
						for (int i = 0; i < messages.size(); i++){
							DvUtils.writetoTrace((String)messages.get(i));
						}
					}
				} //end theDump not null - we found a plugin
			} else { //dump file did not exist
				message = "File " + Dumpviewer.theFileName + " not found";	    	
			} //end file exists
		} //end returned ok from choose dialog
		// Failure is reported on the trace, the status line and an info dialog, but only if the
		// chooser was not cancelled.
		if(true == worked) {			
			showASIDFrame();
		} else { //could not be loaded
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				DvUtils.writetoTrace("!!!!!!!!\n"+ message+ "\n!!!!!!!!" );
				Dumpviewer.setStatusLine(message);
				Dumpviewer.genericInfoMessage(message);
			}
		}
		DvUtils.writetoTrace( "DvBaseCommands: doOpenFile exit - " + (true == worked ? "true" : "false" ));
	}
	// Instance entry point that delegates to doOpenFile, so "OPEN" shows the chooser and any other
	// value is loaded as a path.
	public void loadFile( String parm) {
		DvUtils.writetoTrace( "DvBaseCommands: loadFile entry: " + parm);
		DvBaseCommandsGui.doOpenFile(parm);
		DvUtils.writetoTrace( "DvBaseCommands: loadFile exit: " + parm);
	}
	
	// The history is created lazily, and forceNew saves the existing one and reads it back onto the
	// (new) File menu. whatInfo starting with "f" returns the format file name, starting with "w"
	// returns the work dir name, and anything else returns null.
	public static String setUpFileHistory (String whatInfo, boolean forceNew) {
		// The old history saves its entries before being dropped, so a forced rebuild loses
		// nothing already recorded.
		if (true == forceNew) {
			if (null != DvBaseCommandsGui.fileHistory) {
				DvBaseCommandsGui.fileHistory.saveHistoryEntries();
			}
			DvBaseCommandsGui.fileHistory = null;
		}
		if (null == DvBaseCommandsGui.fileHistory) {
			// The history is bound to selfRef, so an instance must have been constructed before
			// the first call.
			DvBaseCommandsGui.fileHistory = new DvFileHistory(DvBaseCommandsGui.selfRef);
			DvBaseCommandsGui.fileHistory.initFileMenuHistory();
		}
		String theInfo = null;

		// The tests are case-sensitive, so "F" or "W" gives null; a string cannot start with both
		// letters, so at most one branch sets theInfo.
		if (whatInfo.startsWith("f")) {
			theInfo = DvBaseCommandsGui.fileHistory.getFFName();
		}
		if (whatInfo.startsWith("w")) {
			theInfo = DvBaseCommandsGui.fileHistory.getWDName();
		}
		
		// Every call replaces the exit listener of the main window by one bound to the history
		// object current at that moment.
		Dumpviewer.selfRef.removeWindowListener(Dumpviewer.exitListener);
		Dumpviewer.exitListener = new DVExitListener(DvBaseCommandsGui.fileHistory);
		Dumpviewer.selfRef.addWindowListener(Dumpviewer.exitListener);
		return theInfo;
	}

	public static void doSetWorkDir(String parm) {
		DvUtils.writetoTrace("DVBaseCommands:doSetWorkDir entry");
		
		// The old value is read under "WorkDir" and preselected in the chooser when present.
		String oldDir = DvUtils.getValue("WorkDir");  
	    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
	    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    if (null != oldDir) {
	    	chooser.setSelectedFile(new File(oldDir));
	    }
		chooser.setFileFilter(new javax.swing.filechooser.FileFilter(){
			public boolean accept(File f) {
	    	    return true;
				}
			public String getDescription() { return "*.*";} });
	    // When the user moves into a directory it becomes the selection, so approving while inside
	    // a folder picks that folder.
	    chooser.addPropertyChangeListener(new PropertyChangeListener(){
	        public void propertyChange(PropertyChangeEvent evt)
	        {
	            String prop = evt.getPropertyName();
	            if(JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
                ((JFileChooser)evt.getSource()).setSelectedFile((File)evt.getNewValue()); 
	        }

	    });
	    int returnVal = chooser.showOpenDialog(Dumpviewer.desktop);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String workingDir = chooser.getSelectedFile().getPath();

			File f = new File(workingDir);
			// A missing directory only brings up a message, and no setting changes.
			if (f.exists()) {
				// A trailing separator is appended, so choosing /tmp/work on Unix stores
				// /tmp/work/ in the WORKDIR value, in the history and on the menu label.
				String sep = System.getProperty("file.separator");
				DvUtils.setValue("WORKDIR", workingDir + sep);
				DvBaseCommandsGui.fileHistory.setWDName(workingDir + sep);
				Dumpviewer.savedWorkDir.setText("Set WorkDir" + " (" + workingDir + ")");
			} else {
				Dumpviewer.genericInfoMessage("Directory " + workingDir + " invalid");
			}
		}//end select done
		DvUtils.writetoTrace("DVBaseCommands:doSetWorkDir exit");
	}
	
	public static void doSetFF(String parm) {
		DvUtils.writetoTrace("DVBaseCommands:doSetFF entry");
		
		// The current FORMATFILE value, if any, is preselected in the chooser.
		String oldFile = DvUtils.getValue("FORMATFILE");  
	    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
	    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    if (null != oldFile) {
	    	chooser.setSelectedFile(new File(oldFile));
	    }
		chooser.setFileFilter(new javax.swing.filechooser.FileFilter(){
			public boolean accept(File f) {
	    	    return true;
				}
			public String getDescription() { return "*.*";} });
	    int returnVal = chooser.showOpenDialog(Dumpviewer.desktop);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String workingFile = chooser.getSelectedFile().getPath();
			File f = new File(workingFile);
			// Unlike the work directory, the path is stored as chosen, without a trailing
			// separator, in the value, the history and the menu label.
			if (f.exists()) {
				DvUtils.setValue("FORMATFILE", workingFile);
				DvBaseCommandsGui.fileHistory.setFFName(workingFile);
				Dumpviewer.savedSetFF.setText("Set FormatFile" + " (" + workingFile + ")");
			} else {
				Dumpviewer.genericInfoMessage("File " + workingFile + " does not exist");
			}
		}//end select done
		
		DvUtils.writetoTrace("DVBaseCommands:doSetFF exit");
	}

	// A field for each SET value; OK applies the changed ones through the SET command.
	public static void doPreferences(String parm) {
		// Names are gathered from DvUtils.getPropertyNames and sorted, so the fields appear in
		// alphabetical order.
		final Vector names = new Vector();
		for (Enumeration e = DvUtils.getPropertyNames(); e.hasMoreElements();) {
			names.add(e.nextElement());
		}
		Collections.sort(names);
		// fields[i] edits the value of names.get(i); the two share an index for the life of the
		// dialog.
		final JTextField[] fields = new JTextField[names.size()];
		// Zero rows means any number of rows, so each name adds one row holding a label and its
		// text field.
		JPanel valuePanel = new JPanel(new GridLayout(0, 2));
		for (int i = 0; i < names.size(); i++) {
			fields[i] = new JTextField(DvUtils.getValue((String)names.get(i)));
			valuePanel.add(new JLabel((String)names.get(i)));
			valuePanel.add(fields[i]);
		}
		final JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame("Preferences", Dumpviewer.theIFM.getDefaultProperties(),0);
		// The frame is placed at a height 330 less than the main window's height; for a window 900
		// high that gives 570.
		Dumpviewer.addIFrameToDesktop(theFrame,300,350,5,Dumpviewer.selfRef.getHeight()-330);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < names.size(); i++) {
					// Values are compared at OK time, and only changed ones are applied, each as a
					// console command of the form SET name=value. A null value shows as an empty
					// field and, since "" never equals null, is sent as SET name= when OK is
					// pressed.
					if (!fields[i].getText().equals(DvUtils.getValue((String)names.get(i)))) {
						Dumpviewer.runConsoleCommand("SET " + names.get(i) + "=" + fields[i].getText());
					}
				}
				// The status line is rebuilt from asidState because a SET may change the current
				// selection.
				Dumpviewer.setStatusLine(DvBaseCommands.asidState());
				Dumpviewer.theIFM.removeIFrame(theFrame, true);
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		Dumpviewer.theIFM.addContentToFrame(theFrame,valuePanel,buttonPanel);
	}

	public static void doPluginMgmt(String parm) {	
		    StringBuffer theMessage = new StringBuffer();
		    //get list of all classes with name Dv*.class in
		    //the plugin directory
			Vector availablePlugins = DvUtils.findCommandPlugins();
			//reduce list to GUI comands only
			Vector guiVector = new Vector();
			// Only class names ending in "Gui" are offered, so non-GUI command plugins never
			// appear in this dialog.
			if (availablePlugins.size() > 0) {			
				for (int i = 0; i < availablePlugins.size(); i++) {
					String temp = (String)availablePlugins.get(i);
					if (temp.endsWith("Gui")) {
						guiVector.add(temp);
					}
				}				
			}		
			//display results and allow management -- OK or cancel
			JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame("Command Plugins", Dumpviewer.theIFM.getDefaultProperties(),0);
			//want class name panel and ok/cancel stacked vertically
			Dumpviewer.addIFrameToDesktop(theFrame,230,350,5,Dumpviewer.selfRef.getHeight()-330);
			int numPlugins = guiVector.size();
			// One check box per GUI plugin, ticked if DvUtils.checkIfPluginLoaded reports it
			// loaded; with no plugins the array is empty.
			JCheckBox[] theButtons = new JCheckBox[numPlugins];
			if (guiVector.size() > 0) {
				for (int i = 0; i < guiVector.size(); i++) {
					String pluginItem = (String)guiVector.get(i);
					theButtons[i] = new JCheckBox(pluginItem);
					if (true == DvUtils.checkIfPluginLoaded(pluginItem)) {
						theButtons[i].setSelected(true);
					}
				}
			}
			
			// Handles clicks on any JButton in the frame. It reads the check boxes through the
			// DvifmFrame of the internal frame that is current when the click happens, not through
			// theFrame above.
			class PMMouseListener implements MouseListener {
			public void mouseClicked(MouseEvent e) {
			    Object source = e.getSource();
			    if((source instanceof JButton)){
			    	JButton whichButton = (JButton)source;
			    	JInternalFrame myIF = Dvifm.getCurrentJif();
			    	// Any button whose text is not CANCEL, in any case, acts as OK.
			    	if(!whichButton.getText().toUpperCase().equals("CANCEL")){	
			    		DvifmFrame theFrame = Dvifm.findDvifmFrame(myIF);
				    	StringBuffer plugins = new StringBuffer();
				    	// The base plugin always comes first and is skipped if ticked, so it can't
				    	// be unloaded or listed twice; ticking A and B gives
				    	// "com.ibm.jvm.dump.plugins.DvBaseCommandsGui,A,B".
				    	plugins.append("com.ibm.jvm.dump.plugins.DvBaseCommandsGui");				    	
				    	for (int i = 0; i < theFrame.cbArray.length; i++) {
				    		if(theFrame.cbArray[i].isSelected()) {
				    			String pluginToLoad = theFrame.cbArray[i].getText();
				    			if (true == pluginToLoad.equals("com.ibm.jvm.dump.plugins.DvBaseCommandsGui")) {
				    				continue;
				    			}
				    			plugins.append(",");
				    			plugins.append(pluginToLoad);
				    		}
				    	}
				    	Vector errorMessages = new Vector();
				    	// The whole plugin list is replaced, so unticked plugins are dropped
				    	// before the commands and menus are rebuilt.
				    	DvConsole.commandPlugins = DvUtils.findCommandClasses(plugins.toString(), errorMessages);
				    	if (null != errorMessages) {
				    		for (int i = 0; i < errorMessages.size(); i++) {
				    			Dumpviewer.showMessage((String)errorMessages.get(i),true);
				    		}
				    	}
				    	DvConsole.refreshCommands();
				    	Dumpviewer.refreshMenuBar();
				    	    
				    	// A veto on closing is ignored and leaves the frame open.
				    	try {
				    		myIF.setClosed(true);
				    	} catch(java.beans.PropertyVetoException e2) {}
			    	} else {
			    		try {
			    			myIF.setClosed(true);
			    		} catch(java.beans.PropertyVetoException e2) {}
			    	}			    	
			    } //end if JButton
			}
			public void mousePressed(MouseEvent e)  {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e)  {}
			public void mouseExited(MouseEvent e)   {}
		  	}//end PMMouseListener
			Dumpviewer.theIFM.addContentToFrame(theFrame,theButtons,(PMMouseListener)(new PMMouseListener() {}) );				
    
	}//end doPluginMgmt
	// Shows one table row per memory range of the first address space only. It needs a loaded dump
	// with at least one address space.
	public static void displayMemoryMap(String command){
		
		DvAddressSpace[] tempA = DvConsole.theDump.getAddressSpaces();
		DvMemRanges[] ranges = tempA[0].getMemRanges();
			
		String[] footers = null;
		// Three headers make nColumns 3 in the model, so the model's columns from C4 on are never
		// shown.
		String[] headers = new String[3];
		headers[0] = "Start Address";
		headers[1] = "End Address  ";
		headers[2] = "Length   ";
		
		String[] theData = null;
		
		int numRows = ranges.length;
		
		//number of rows in the array equal to number of Memory ranges.
		String[] tc0_strings = new String[numRows];
		String[] tc1_strings = new String[numRows];
		long[] tc2_longs     = new long[numRows];
		String[][] data2 = null;
		
		/* now put data in tc0_strings, tc1_strings, and 
		 * tc2_longs arrays
		 */
		for (int i = 0; i< numRows;++i) {
			tc0_strings[i] = ranges[i].addressStart().convertToHex();
			tc2_longs[i]   = ranges[i].length();
			// The end is start plus length, so it is the first address past the range: start
			// 0x1000 with length 0x200 shows 0x1200.
			DvAddress tempAddr = new DvAddress(ranges[i].addressStart().getAddressAsLong() + tc2_longs[i]);
			tc1_strings[i] = tempAddr.convertToHex();
		}
		
		//create model
		TableModel model = new MmapTableModel(tc0_strings,tc1_strings,tc2_longs,numRows,headers);
		final JTable table = new JTable(model);
		//keep columns at their own widths
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JInternalFrame theIF = Dumpviewer.getInternalFrame("Memory Mapping",Dumpviewer.theIFM.getDefaultProperties(),5,command);
		Dumpviewer.addIFrameToDesktop(theIF,300,250, 100, 100);
		//re-install this self-scroller rather than the default one
		JScrollPane theJSP = new JScrollPane(table, 
		                             JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		                             JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The frame content is replaced by a BorderLayout holding only this scroll pane.
		theIF.getContentPane().setLayout(new BorderLayout());
		theIF.setPreferredSize(new Dimension(300,300));
	    theIF.getContentPane().add("Center",theJSP);
	    // Hooks mouse events on the table for this frame; a double click leads to mmapDoubleClick.
	    Dumpviewer.addMouseListener(theIF,table);	
	    
	}	 
	
	// Column 0 is the start address as hex, column 1 the end address as hex and column 2 the
	// length as a Long; any other column index yields 999.
	static class MmapTableModel extends AbstractTableModel {
	    boolean valsgiven = false;
		String[] col1_vals;
	    String[] col2_vals;
	    long[]   col3_vals;
	    /**
	     * Each model has its own copy of these six names, and the constructors overwrite them from
	     * the headers.
	     */
	    String columnNames[] = 
	        {"C1",
	    	 "C2",
	         "C3",
	         "C4",
	         "C5",
	         "C6"	         
	            };
	    int nRows;
	    int nColumns;
	    
	    public int getColumnCount() {
	        return nColumns;
	        }
	    public String getColumnName(int col) {
	        return columnNames[col];
	        }
	    public int getRowCount() {
	        return nRows;
	        }
	    public Object getValueAt(int row, int col) {
	    	// A model built without values returns Integer 0 for every cell.
	    	if (!valsgiven) return new Integer(0);
	    	if (col == 0) {
	    		return new String(col1_vals[row]);
	    	} else if (col == 1) {
	    		return new String(col2_vals[row]);
	    	} else if (col == 2) {
	    		return new Long(col3_vals[row]);
	    	} else {
	    		return new Long( 999);
	    	}
	        }
	    /**
	     * Edits are ignored; AbstractTableModel also reports every cell as not editable.
	     */
	    public void setValueAt(Object value, int row, int col) {

	        }
	    public MmapTableModel(int rows, int cols, String [] headers) {
	        nRows = rows;
	        nColumns = cols;
	        try {
	        	// Copying stops at the first missing header, which throws and is swallowed, so
	        	// with three headers slots 3 to 5 keep C4 to C6.
	        	columnNames[0] = headers[0];
	        	columnNames[1] = headers[1];
	        	columnNames[2] = headers[2];
	        	columnNames[3] = headers[3];
	        	columnNames[4] = headers[4];
	        	columnNames[5] = headers[5];
	        } catch(java.lang.ArrayIndexOutOfBoundsException e) {}
	        }
	    public MmapTableModel(String[] col0Vals, 
	    		              String[] col1Vals,
	    		              long[] col2Vals, 
	    		              int rows, String [] headers) {
	    	this.valsgiven = true;
	        nRows = rows;
	        // The column count comes from the header count, not from the value arrays.
	        nColumns = headers.length;
	        // The field numbering is one higher than the column it holds: col1_vals supplies
	        // column 0, col2_vals column 1 and col3_vals column 2.
	        col1_vals = col0Vals;
	        col2_vals = col1Vals;
	        col3_vals = col2Vals;
	        try {
	        	columnNames[0] = headers[0];
	        	columnNames[1] = headers[1];
	        	columnNames[2] = headers[2];
	        	columnNames[3] = headers[3];
	        	columnNames[4] = headers[4];
	        	columnNames[5] = headers[5];
	        } catch(java.lang.ArrayIndexOutOfBoundsException e) {}
	        }
	    } //end MmapTableModel
	
	 public static void displayMemory(String command) {

		 // Opens a scroller without a start address, so the title holds question marks instead of
		 // an address.
		 JInternalFrame theIF = Dumpviewer.getInternalFrame("Memory Scroller ????????",Dumpviewer.theIFM.getDefaultProperties(),6);
		 
		 Dumpviewer.addIFrameToDesktop(theIF, 400, 550, 250, 50);
		 new DvMemoryScroller(theIF,Dumpviewer.dvConsole);
	 
	 }
	 
	 // Opens a scroller at a given address for a given length, with the address in the title;
	 // mmapDoubleClick uses it.
	 public static void displayMemory(DvAddress theAddress, long length) {
		 JInternalFrame theIF = Dumpviewer.getInternalFrame("Memory Scroller " + theAddress.convertToHex() ,Dumpviewer.theIFM.getDefaultProperties(),6);
		 Dumpviewer.addIFrameToDesktop(theIF, 400, 550, 250, 50);
		 new DvMemoryScroller(theIF,Dumpviewer.dvConsole, theAddress, length);
	 }
	 
	 public static void findInMemory(String command) {
		 JInternalFrame theIF = Dumpviewer.getInternalFrame("Memory Find",Dumpviewer.theIFM.getDefaultProperties(),6);
		 Dumpviewer.addIFrameToDesktop(theIF, 270, 320, 350, 200);
		 // Built once and shared, so every Memory Find frame gets the same DvMemoryFind.
		 if (null == dvMemoryFind) {
			 dvMemoryFind = new DvMemoryFind();
		 }
		 new DvFindInMemory(theIF,Dumpviewer.dvConsole, dvMemoryFind); 
	 }
		
	 public static JInternalFrame setupASIDframe() {
		JInternalFrame theIF = Dumpviewer.getInternalFrame("Asid-Process-Threads",Dumpviewer.theIFM.getDefaultProperties()-2,6);
		// One size argument comes from the main window's width: a width of 1010 gives (1010-10)/2
		// = 500.
		Dumpviewer.addIFrameToDesktop(theIF,360,(Dumpviewer.selfRef.getWidth() - 10)/2,0,0);
			JTree theTree = Dumpviewer.createASIDTree();
			Dumpviewer.theIFM.addContentToFrame(theIF,theTree);	
		return theIF;
	 } 
	
	 // Opens the address-space tree frame and sets the status line from asidState. The
	 // architecture call needs DvConsole.theDump set; doOpenFile calls this only after setTheDump
	 // succeeds.
	 public static void showASIDFrame() {
//show the asid tree and set the status line from the dump state
		String arch = "unknown";
		String ptrSize = "unknown";
		String Endian = "unknown";
		int size = 0;
		String theState = "unknown";
		JInternalFrame theIF = DvBaseCommandsGui.setupASIDframe();
		arch = Dumpviewer.convertArchitecture(DvConsole.theDump.getArchitecture());
		theState = DvBaseCommands.asidState();
		if (true ==Dumpviewer.is32BitDump) {
			ptrSize = "32-Bit";
		} else if (true ==Dumpviewer.is64BitDump) {
			ptrSize = "64-Bit";
		}
		if (true == Dumpviewer.isBigEndDump) {
			Endian = "Big Endian";
		} else if (true == Dumpviewer.isLittleEndDump) {
			Endian = "Little Endian";
		}
		Dumpviewer.setStatusLine(theState);
	 }
	 
	 public static void mmapDoubleClick (JInternalFrame theIF, MouseEvent e) {
		 DvUtils.writetoTrace("DVBaseCommands:mmapDoubleClick entry");
		 Object source = e.getSource();
		 if (source instanceof JTable) {
			 if( null  != source) {
				 int selectedRow = ((JTable)source).getSelectedRow();
				 // getSelectedRow returns -1 when no row is selected, and then nothing is
				 // displayed.
				 if (-1 != selectedRow) {
					 DvAddressSpace[] tempA = DvConsole.theDump.getAddressSpaces();
					 // The selected row is used directly as an index into the memory ranges of
					 // the first address space, as shown by the map. The table has no sorter, so row order is the order in
					 // which getMemRanges returns the ranges.
					 DvBaseCommandsGui.displayMemory (tempA[0].getMemRanges()[selectedRow].addressStart(),
						     tempA[0].getMemRanges()[selectedRow].length());
				 }
			 }
		 } else {
			 DvUtils.writetoTrace(" .... event not associated with our JTable !!! ");
		 }
		 
		 DvUtils.writetoTrace("DVBaseCommands:mmapDoubleClick exit");
	 }

	 public static void displaySystemSummary (String command) {
		 DvUtils.writetoTrace("DVBaseCommands:displaySystemSummary entry");
		 Vector theContent = new Vector();
		 // The inherited displaySystem fills the vector, which becomes the text of a read-only
		 // area.
		 DvBaseCommandsGui.selfRef.displaySystem(theContent);
		 
		 String theText = DvUtils.convertResponse(theContent,true);
		 
		 JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame("Dump Info", Dumpviewer.theIFM.getDefaultProperties(),0);
		 Dumpviewer.addIFrameToDesktop(theFrame,230,250,5,Dumpviewer.selfRef.getHeight()-330);
		 JTextArea theArea = new JTextArea(theText,8,25);
		 theArea.setEditable(false);
		 Dumpviewer.theIFM.addContentToFrame(theFrame,theArea);
		 DvUtils.writetoTrace("DVBaseCommands:displaySystemSummary exit");
	 }
	 
	 public static void displaySanityCheck (String command) {
		 // Shows the contents of DvConsole.sanityCheckVector; the false flag to convertResponse
		 // differs from the true used for Dump Info.
		 String theText = DvUtils.convertResponse(DvConsole.sanityCheckVector,false);
		 
		 JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame("Sanity Check Information", Dumpviewer.theIFM.getDefaultProperties(),0);
		 Dumpviewer.addIFrameToDesktop(theFrame,230,350,5,Dumpviewer.selfRef.getHeight()-330);
		 JTextArea theArea = new JTextArea(theText,8,25);
		 theArea.setEditable(false);
		 Dumpviewer.theIFM.addContentToFrame(theFrame,theArea);	
	 }
	 
	 public static void setValueJvm(String command) {
		 //In this dialog, I refer to an 'Instance' of a Jvm within this dump.
		 //Of course there is really only one Jvm available to bind to.
		 String currentJVM = command.toUpperCase();
		 // Each entry is a Long and is shown as 0x plus lowercase hex, so 32512 becomes 0x7f00.
		 Vector jvms = DvConsole.getJvmsInDump();
		 int numInstances = jvms.size();
		 // With one JVM the message shows and the chooser is still offered; with none, only the
		 // message appears.
		 if (numInstances < 2) {
			 Dumpviewer.genericInfoMessage(" Only 1 JVM - no need for change");
		 }
		 
		 if (numInstances > 0) {
			 int index;
			 String[] listQuery = new String[numInstances];
			 for ( index = 0; index < numInstances; index++) {
				 listQuery[index] = "0x" + Long.toHexString(((Long)jvms.get(index)).longValue());				 
			 }
			 int choice = Dumpviewer.chooseAValue(listQuery,"Choose a Jvm");
			 if (-1 != choice) {
			 	 // This is a substring test: if the current CURRJVM text occurs anywhere in the
			 	 // chosen label, the JVM counts as unchanged.
			 	 if (-1 == listQuery[choice].indexOf(DvUtils.getValue("CURRJVM"))) {
			 		 // The choice is passed through setParamString first and then applied by
			 		 // setCurrentJvm, after which the status line is rebuilt.
			 		 DvBaseCommandsGui.selfRef.setParamString(listQuery[choice]);
			 		 DvBaseCommandsGui.selfRef.setCurrentJvm();
			 		 Dumpviewer.setStatusLine(DvBaseCommands.asidState());
					 Dumpviewer.genericInfoMessage(" JVM changed to " + listQuery[choice]);
					 
			 	 } else {
			 		 Dumpviewer.genericInfoMessage(" JVM is already " + listQuery[choice] + " no need for change");
			 	 }
			}
		 }		 
	 }
	 
	 public static void setValueThread(String command) {
		 //In this dialog, I refer to an 'Instance' of a Thread within this dump.
		 //this is identified by a unique 'id' (value ~ pointer)
		 
		 //first step is to get the current values
		 String currentPID = DvUtils.getValue("PID");
		 String currentThread = DvUtils.getValue("THREAD");
		 String currentASID = DvUtils.getValue("ASID");
		 
		 DvAddressSpace theAS = null;
		 DvProcess theProcess = null;
		 boolean foundIt = false;
		 
		 DvAddressSpace[] addressSpaces = DvConsole.theDump.getAddressSpaces();
		 //find the address space
		 for (int i = 0; (i < addressSpaces.length) && (false == foundIt); i++) {
			 if (currentASID.equals(addressSpaces[i].id())) {
				 theAS = addressSpaces[i];
				 DvProcess[] processes = theAS.getProcesses();
				 //find the process within the address space
				 for (int j = 0; (j < processes.length) && (false == foundIt); j++) {
					 if (processes[j].id().equals(currentPID)) {
						 foundIt = true;
						 theProcess = processes[j];
					 }//end found
				 } //end process loop
			 } //end found
		 } //end as loop
		 if (true == foundIt) {
//build an array of thread choices
			//first find current thread to ensure user can see it
			DvThread theThread = null;
			boolean foundThread = false;
			DvThread[] threads = theProcess.getThreads();
			//find the currentThread
			for (int k = 0, l = threads.length; (k < l) && (false == foundThread); k++) {
				if (threads[k].id().equals(currentThread)) {
					theThread = threads[k];
					foundThread = true;
				}
			}
			int numThreads = threads.length;
			if (numThreads > 1) {
//get arrays set up (over-allocated)				
				int threadsInJvm = 0;
				// Sized for all threads and filled only with Java threads in the same JVM as the
				// current one. With 5 threads of which 3 qualify, listReply gets 3 entries.
				String[] listQuery = new String[numThreads];
				String[] listReply = null;
//fill the over-allocated arrays with "threads in the same jvm as the current one"
				for (int m = 0; m < numThreads; m++) {
					if (threads[m].isJava()) {
						if (true == DvUtils.sameJvm(theAS,theThread,theAS,threads[m] ) ) {
							listQuery[threadsInJvm] = threads[m].id();
							threadsInJvm++;
						}//end same Jvm							
					}//end if a java thread
				}//end thread loop
//create "right-size" arrays
				if (threadsInJvm > 1) {
					listReply = new String[threadsInJvm];
					System.arraycopy(listQuery,0,listReply,0,threadsInJvm);
//get user choice					
					int choice = Dumpviewer.chooseAValue(listReply,"Choose a Thread from this jvm");
					if (-1 != choice) {
			 	 		// As with the JVM, a substring match against the current THREAD value
			 	 		// means no change is made.
			 	 		if (-1 == listReply[choice].indexOf(DvUtils.getValue("THREAD"))) {
			 		 		DvBaseCommandsGui.selfRef.setParamString(listReply[choice]);
			 		 		DvBaseCommandsGui.selfRef.setThread();
			 		 		Dumpviewer.setStatusLine(DvBaseCommands.asidState());
							Dumpviewer.genericInfoMessage(" Thread changed to " + listReply[choice]);			 		 		
			 	 		} else {
			 		 		Dumpviewer.genericInfoMessage(" Thread is already " + listReply[choice] + " no need for change");
			 	 		}
			 		}		 
				} else { 
					Dumpviewer.genericInfoMessage(" 1 (or 0) threads found for  this Jvm else request ignored");
				}
			} else {
				Dumpviewer.genericInfoMessage(" 1 (or 0) threads found -  therefore request ignored");
			}
		 }
	 }
	 
	 public static void setValueProcess(String command) {
		 //In this dialog, I refer to an 'Instance' of a process within this dump.
		 
		 //first step is to get the current values
		 String currentPID = DvUtils.getValue("PID");
		 String currentThread = DvUtils.getValue("THREAD");
		 String currentASID = DvUtils.getValue("ASID");
		 
		 DvAddressSpace theAS = null;
		 DvProcess theProcess = null;
		 boolean foundIt = false;
		 
		 DvAddressSpace[] addressSpaces = DvConsole.theDump.getAddressSpaces();
		 int asArraySize = addressSpaces.length;
		 //find the address space
		 for (int i = 0; (i < asArraySize) && (false == foundIt); i++) {
			 if (currentASID.equals(addressSpaces[i].id())) {
				 theAS = addressSpaces[i];
				foundIt = true;				 
			 } //end found
		 } //end as loop
//build an array of process choices
		 //get a list of current processes 
		 //within the current AS
		 DvProcess[] processes = theAS.getProcesses();
		 int theProcessArraySize = processes.length;
		 // A chooser appears only when at least two processes exist; each entry is a process id.
		 if (theProcessArraySize >= 2) {		 
			 String[] listQuery = new String[theProcessArraySize];
				 for (int j = 0; j < theProcessArraySize; j++) {
//fill the array with "ids" ~ pointers to processes within the current as
					 listQuery[j] = processes[j].id();
				 }//end fill
				 int choice = Dumpviewer.chooseAValue(listQuery,"Choose a process from this AddressSpace");
				 if (-1 != choice) {
					 // A substring match on the current PID counts as no change; otherwise
					 // setParamString and setPID apply the choice.
					 if (-1 == listQuery[choice].indexOf(DvUtils.getValue("PID"))) {
						 DvBaseCommandsGui.selfRef.setParamString(listQuery[choice]);
						 DvBaseCommandsGui.selfRef.setPID();
						 Dumpviewer.setStatusLine(DvBaseCommands.asidState());
						 Dumpviewer.genericInfoMessage(" Process changed to " + listQuery[choice]);			 		 		
					 } else {
						 Dumpviewer.genericInfoMessage(" Process is already " + listQuery[choice] + " no need for change");
					 }
				}//end valid choice
			} else {
				Dumpviewer.genericInfoMessage(" 1 (or 0) processes found -  therefore request ignored");
			} //end number of entries > 1 ...
	 }//end method 

		 public static void setValueAs(String command) {
			 //In this dialog, I refer to an 'Instance' of an address space within this dump.
			 //this is identified by a unique 'id' (value ~ pointer)
			 
			 //first step is to get the current value
			 String currentASID = DvUtils.getValue("ASID");
			 
			 DvAddressSpace theAS = null;
		
			 DvAddressSpace[] addressSpaces = DvConsole.theDump.getAddressSpaces();
//number of instances is list size			 
			 int numInstances = addressSpaces.length;

			 // Every address space in the dump is offered by id, but only when there are at least
			 // two.
			 if (numInstances >= 2) {
				 String[] listQuery = new String[numInstances];
				 for ( int m = 0; (m < numInstances); m++) {
					 listQuery[m] = addressSpaces[m].id();
				 }
				 int choice = Dumpviewer.chooseAValue(listQuery,"Choose an AddressSpace from this dump");
				 if (-1 != choice) {
					 // A chosen id that contains the current ASID counts as no change; otherwise
					 // setASID applies it and the status line is rebuilt.
					 if (-1 == listQuery[choice].indexOf(DvUtils.getValue("ASID"))) {
						 DvBaseCommandsGui.selfRef.setParamString(listQuery[choice]);
						 DvBaseCommandsGui.selfRef.setASID();
						 Dumpviewer.setStatusLine(DvBaseCommands.asidState());
						 Dumpviewer.genericInfoMessage(" AddressSpace changed to " + listQuery[choice]);			 		 		
					 } else {
						 Dumpviewer.genericInfoMessage(" AddressSpace is already " + listQuery[choice] + " no need for change");
					 }
				 } //end valid choice
			 }else { //fewer than 2 address spaces
				 Dumpviewer.genericInfoMessage(" 1 (or 0) address spaces found -  therefore request ignored");
			 }
		 } //end method
		
	@Override
	public String getApplicationName() {
		// Returns the fixed name DUMPVIEWER.
		return "DUMPVIEWER";
	}

	@Override
	public JMenu getFileMenu() {
		// Returns the menu at index 0 of the main menu bar as the File menu, so the File menu must
		// stay first.
		return Dumpviewer.mainmenubar.getMenu(0);
	}
}
