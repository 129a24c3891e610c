package com.ibm.jvm.dump;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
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
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class Dumpviewer extends JFrame
   implements Observer, DvFileHistory.IFileHistory
{
   static JDesktopPane desktop;
   
   static JCheckBoxMenuItem wm, mbiTc;  // these are the menu items in Windows that launch and kill the WM and TC
   static JInternalFrame wm_frame, tc_frame;
   static boolean Trace_is_on = true;
   static DVExitListener exitListener;
   
   static volatile boolean waitingOnConsoleCommand = false;
   static Object savedConsoleOutput = null;
   
   String[] dumpPlugins;
   static DvDump theDump;
   static boolean file_chosen = false;
   private DvFileHistory theFileHistory;
   static String theFileName;
   static Dvifm theIFM;
   static DvMemoryFind dvMemoryFind;
   static DvConsole dvConsole;
   
   static JMenuBar mainmenubar;
   static JMenu mbFile, mbMemory, mbWindows, mbEdit, mbSubmenu;
   static JLabel status;
   static JInternalFrame mMapDisplayed = null;
   static int desktopWidth;
   
   /* Info about the main file being viewed: */
   static boolean is32BitDump = false;
   static boolean is64BitDump = false;
   static boolean isBigEndDump = false;
   static boolean isLittleEndDump = false;
   static int currentAS = 0;
   
   public Dumpviewer()
   {
      super("Dumpviewer");
      this.setTitle(DvUtils.getDvProperty("Version"));
      
      String consoleTrace = DvUtils.getDvProperty("ConsoleTrace");
      System.out.println("\n" + consoleTrace); 
      // Only the exact value "Y" enables tracing. A missing property prints "null" above and
      // leaves tracing unchanged.
      if (null != consoleTrace && true == consoleTrace.equals("Y"))
      {
         DvUtils.enableConsoleTrace(true);
      }
      
      String traceOn = DvUtils.getDvProperty("EarlyTrace");
      
      desktop = new JDesktopPane();
      // setupDesk creates the menu items and sets the frame bounds. It must run before getWidth()
      // below and before mbiTc is used.
      setupDesk(desktop);
      desktop.putClientProperty("JDesktopPane.dragMode", "outline");
      setContentPane(desktop);
      // This is taken after setBounds, so it is the screen width minus 100, e.g. 1820 on a
      // 1920-pixel screen.
      desktopWidth = getWidth();
      
      theFileHistory = new DvFileHistory(this);
      theFileHistory.initFileMenuHistory();
      // The Quit action reads this field only when clicked, so creating it after the menus are
      // built is fine.
      exitListener = new DVExitListener(theFileHistory);
      
      /* This is done so as to invoke our termination code if someone
       * closes the main window:
       */
      addWindowListener(exitListener);
      dvConsole = new DvConsole(true, this);      // early init of Console so other objs can addObserver
      theIFM = new Dvifm(64);           // early init of IFM for same reason
      
      dvMemoryFind = new DvMemoryFind();
      
      theIFM.addPluginMenuItem(dvConsole);
      
      DvUtils.setTheIFM(theIFM);
      
      if (null != traceOn && true == traceOn.equals("Y"))
      {
         // Selecting the item fires CheckBoxListener, which builds the Trace Console through
         // theIFM and desktop, so this must follow their creation.
         mbiTc.setSelected(true);  /* Actually initiate console tracing if menu item is turned on */
      }
      
      // status must exist before the setText below.
      addStatusLine();
      
      status.setText("Awaiting user input....");
   }
   
   /* This method obtains an IFrame called "Status Line" and adds a ruddy great label
    * to it to display 'info' like if the dump in the file highlighted by the user
    * is OK with us.
    */
   private void addStatusLine()
   {
      JInternalFrame statusFrame = theIFM.createNewFrame("Status Line", 0, 4);
      // Height 30 and width the frame width less 10, placed 80 pixels above the frame's bottom. On
      // a 980-pixel frame it sits at y = 900.
      addIFrameToDesktop(statusFrame, 30, this.getWidth()-10, 0, this.getHeight()-80);
      status = new JLabel("Initializing....");
      statusFrame.setBackground(Color.lightGray);
      statusFrame.setBorder(BorderFactory.createLoweredBevelBorder());
      Container description = statusFrame.getContentPane();
      description.add("West", status);
   }
   
   public static void main(String[] args)
   {
      new Dumpviewer().setVisible(true);
   }
   
   
   /* This method creates the AS-ASid-Process framework into which
    * address spaces, ASIDs and Processes are placed.
    */
   public JInternalFrame setupASIDframe()
   {
      JInternalFrame asid = theIFM.createNewFrame("Asid-Process-Threads",
            theIFM.getDefaultProperties()-2, 0);
      // 120 high and nearly desktop-wide, at the top-left corner.
      addIFrameToDesktop(asid, 120, desktopWidth-10, 0, 0);
      /* The table data is pulled out of the 'dumpviewer classes'
       * rather than read directly from the dump.
       */
      JTable asids = fillASIDtable(asid);
      
      /* The destination frame is created.  Push the command out
       * and wait for any returned data; the flag is raised first, as the
       * command may answer before execValidCommand returns.
       */
      waitingOnConsoleCommand = true; /* id on the command */
      dvConsole.execValidCommand("DIS SYS");
      // Polls every 100 ms until update() clears the flag on console output. An interrupt is only
      // logged and the wait goes on, so this returns only once the console has answered.
      while (true == waitingOnConsoleCommand) /*sync with Observer of dvConsole */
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
      /* The console output of DIS SYS is handed back through update()
       * and shown in the frame alongside the table.
       */
      
      Vector result = (Vector)savedConsoleOutput;
      String consoleText = "";
      for (int j=0; j<result.size(); j++)
      {
         consoleText = consoleText + result.get(j) + "\n";
      }
      theIFM.addContentToFrame(asid, asids, consoleText);
      
      JMenuItem item = new JMenuItem("Test");
      theIFM.addPopupMenuItemToFrame(asid, item);
      
      item = new JMenuItem("Test1");
      theIFM.addPopupMenuItemToFrame(asid, item);
      return asid;
   }
   
   public static void setupWMFrame()
   {
      wm_frame = theIFM.createNewFrame("Window Manager",
            theIFM.getDefaultProperties()-2, 3);
      addIFrameToDesktop(wm_frame);
      JTree tree = fillWMTree(wm_frame);
      theIFM.addContentToFrame(wm_frame, tree);
   }
   
   /* Contrary to the other displays, the window for the Trace Console
    * has no option to add other than of the text type.
    */
   public static void setupTraceFrame()
   {
      tc_frame = theIFM.createNewFrame("Trace Console",
            theIFM.getDefaultProperties()-2, 2);
      addIFrameToDesktop(tc_frame);
      int JTA_rows=8, JTA_cols=25;
      JTextArea tracer = new JTextArea("", JTA_rows, JTA_cols);
      tracer.setEditable(false);
      tracer.getText();
      theIFM.addContentToFrame(tc_frame, tracer);
      Calendar tc_mom = Calendar.getInstance();
      /* We have to indicate to the rest of the world through DvUtils (for now)
       * where the trace info is going so that other objects
       * can actually start using the Console....
       */
      DvUtils.setTc_text(tracer);
      DvUtils.enableConsoleTrace(true);
      // The text area is registered and tracing enabled first, so this start message lands in the
      // new window.
      DvUtils.writetoTrace("Trace Console started at " + tc_mom.getTime().toString());
   }
   
   /* This method creates a tree in the Window Manager
    * to display all the window names as children
    * of the root node ("Windows").
    * Double-clicking a name selects the window with that name.
    */
   public static JTree fillWMTree(JInternalFrame wmFrame)
   {
      DefaultMutableTreeNode root = new DefaultMutableTreeNode("Windows");
      String name;
      DvifmFrame currentDvFrame;
      int j = 0;
      int allNodes = -1;
      Enumeration list;
      list = theIFM.getIFrameElements();
      while (list.hasMoreElements())
      {
         currentDvFrame = (DvifmFrame)list.nextElement();
         name = currentDvFrame.iframeTitle;
         // Node user objects are the frame titles as Strings. WMMouseListener casts them back to
         // String to find the frame, so they must stay titles.
         root.insert(new DefaultMutableTreeNode(name), j++);
      }
      JTree windows = new JTree(root);
      windows.getSelectionModel().setSelectionMode
      (TreeSelectionModel.SINGLE_TREE_SELECTION);
      
      /*
       * Finally, we take label (leaf) icons out as leaves have not a lot
       * to them in our window manager:
       */
      Icon nullIcon = null;
      DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
      renderer.setLeafIcon(nullIcon);
      renderer.setClosedIcon(nullIcon);
      renderer.setOpenIcon(nullIcon);
      windows.setCellRenderer(renderer);
      
      /*
       * Listen for when the selection changes
       */
      windows.addTreeSelectionListener(new TreeSelectionListener()
      {
         // Selection alone does nothing. Only a double click, handled in WMMouseListener, acts on
         // the chosen node.
         public void valueChanged(TreeSelectionEvent e)
         {
            
         }
      }
      );
      
      WMMouseListener wmMouseListener = new WMMouseListener();
      wmMouseListener.setOwner(wmFrame);
      windows.addMouseListener(wmMouseListener);
      
      return windows;
   }
   
   /* This method creates a table in the ASid window
    * to display all the as, asids, TCB+threads etc
    */
   public static JTable fillASIDtable(JInternalFrame thisirr)
   {
      String[] myColNames = { "ASID", "Process", "# Threads" };
      AsidTableModel ex1 = null;
      JTable asids = null;
      
      long j, k, l, howmanyrows = 0;
      
      DvAddressSpace[] myAS = theDump.getAddressSpaces();
      if (null == myAS[0]) { System.err.println("\nAs_array[0] is null!!!!");} ;
      myAS[0].getMemRanges();
      k = myAS.length;
      DvAddressSpace my_as=null;
      /* OK, how many ASID/Processes are there??
       */
      for (j=0; j<k; j++)
      {
         howmanyrows += myAS[(int)j].getProcesses().length;
      }
      System.out.println("\nRows is " + howmanyrows);
      
      /* Now we can complete the JTable model creation:
       */
      long[] col1_vals = new long[(int)howmanyrows];
      long[] col2_vals = new long[(int)howmanyrows];
      long[] col3_vals = new long[(int)howmanyrows];
      
      /* ... by filling up the arrays holding the col values.
       */
      for (j=0, l=0; j<k; j++)
      {
         /* j runs down the address spaces and l is the first row
          * of the current address space; the process count
          * determines how far l moves on.
          */
         long asid = Long.valueOf(myAS[(int)j].id()).longValue();
         DvProcess[] myProcs = myAS[(int)j].getProcesses();
         /* Loop inside the Processes getting data out:
          */
         long howManyProcesses = myProcs.length;
         for (long m=0; m<howManyProcesses; m++)
         {
            col1_vals[(int)(l+m)] = asid;
            col2_vals[(int)(l+m)] = Long.valueOf(myProcs[(int)m].id()).longValue();
            col3_vals[(int)(l+m)] = myProcs[(int)m].getThreads().length;
         }
         // Rows for one address space are contiguous. With two processes in the first address
         // space and three in the second, the second's processes fill rows 2 to 4 of a 5-row
         // table.
         l += howManyProcesses;
      }
      ex1 = new AsidTableModel(col1_vals, col2_vals, col3_vals, (int)howmanyrows, myColNames);
      asids = new JTable(ex1);
      asids.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      return asids;
   }
   
   public static void addIFrameToDesktop(JInternalFrame f)
   {
      addIFrameToDesktop(f, 300, 300, 10, 10);
   }
   
   /**
    * Height comes before width here, unlike setSize. A vetoed selection is ignored, and the frame
    * stays on the desktop unselected.
    */
   public static void addIFrameToDesktop(JInternalFrame f, int h, int w, int x, int y)
   {
      f.setVisible(true);
      f.setLocation(x, y);
      f.setSize(w, h);
      f.setBackground(Color.white);
      desktop.add(f);
      try {f.setSelected(true);} catch (PropertyVetoException e1) {}
   }
   
   /* Adds a bevelled status label at the bottom of the given desktop pane.
    */
   public void setupStatusLine(JDesktopPane desk)
   {
      status = new JLabel("Status Line");
      status.setBorder(BorderFactory.createLoweredBevelBorder());
      status.setVisible(true);
      desk.add(status, BorderLayout.SOUTH);
   }
   
   
   public void setupDesk(JDesktopPane desk)
   {
      setupMenuBar(desk);
      // Main Menu Bar has been set up but turn
      // Memory, Windows and Edit off so that
      // they are greyed out until data is available to them
      mbMemory.setEnabled(false);
      mbWindows.setEnabled(false);
      mbEdit.setEnabled(false);
      
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = new Dimension((int)(screenSize.getWidth() - 40),(int)(screenSize.getHeight() - 40));
      // The window sits at (50, 50) and is 100 pixels smaller than the screen each way: 1820 by
      // 980 on a 1920 by 1080 screen.
      this.setBounds(50,50,(int)(screenSize.getWidth() - 100),(int)(screenSize.getHeight() - 100));
   }
   
   /* Builds the whole main menu bar in one go.
    */
   public void setupMenuBar(JDesktopPane desk)
   {
      JMenuItem mi;
      
      /* The main menu File has 2 options in it so a window doesn't
       * serve any purpose. Instead, put it on the menu bar.
       */
      mbFile = new JMenu("File");
      mbFile.setMnemonic(KeyEvent.VK_F);
      mbEdit = new JMenu("Edit");
      mbEdit.setMnemonic(KeyEvent.VK_E);
      mbWindows = new JMenu("Windows");
      mbWindows.setMnemonic(KeyEvent.VK_W);
      mbMemory = new JMenu("Memory");
      mbMemory.setMnemonic(KeyEvent.VK_M);
      JMenu submenu = new JMenu("Submenu");
      mi = new JMenuItem("Test");
      submenu.setMenuLocation(200, 200);
      submenu.add(mi);
      
      mi = new JMenuItem("Map");
      JMenuItem mi1 = new JMenuItem("Display");
      JMenuItem mi2 = new JMenuItem("Find");
      mbMemory.add(mi);
      mbMemory.add(mi1);
      mbMemory.add(mi2);
      GenericMMBActionListener gmmba1 = new GenericMMBActionListener();
      gmmba1.setOwner("mmap");
      // mi is reused below for Open and Quit, and each listener stays with the item it was
      // attached to here.
      mi.addActionListener(gmmba1);
      mi1.addActionListener
      (
            new ActionListener()
            {
         // Opens the memory scroller on the first range, as a double click on it in Map does.
         public void actionPerformed(ActionEvent mmb)
         {
            DvMemRanges range = theDump.getAddressSpaces()[currentAS].getMemRanges()[0];
            displayMemory(range.addressStart(), range.length());
         }
            }
            );
      mi2.addActionListener
      (
            new ActionListener()
            {
         public void actionPerformed(ActionEvent mmb)
         {
            findInMemory();
         }
            }
            );
      
      
      
      mi = new JMenuItem("Open");
      mi.setMnemonic(KeyEvent.VK_O);
      mi.setAccelerator(KeyStroke.getKeyStroke
            (KeyEvent.VK_O, InputEvent.CTRL_MASK));
      gmmba1 = new GenericMMBActionListener();
      gmmba1.setOwner("open");
      mi.addActionListener(gmmba1);
      mbFile.add(mi);
      mi = new JMenuItem("Quit");
      mi.setMnemonic(KeyEvent.VK_Q);
      mi.setAccelerator(KeyStroke.getKeyStroke
            (KeyEvent.VK_Q, InputEvent.CTRL_MASK));
      mi.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent mmb) { exitListener.doTerminationCode(); }
      });
      mbFile.add(mi);
      wm = new JCheckBoxMenuItem("Window Manager");
      mbWindows.add(wm);
      mbiTc = new JCheckBoxMenuItem("Trace Console");
      mbWindows.add(mbiTc);
      CheckBoxListener checkListener = new CheckBoxListener();
      mbiTc.addItemListener(checkListener);
      wm.addItemListener(checkListener);
      
      mainmenubar = new JMenuBar();
      // File must stay the first menu added, because getFileMenu returns menu 0.
      mainmenubar.add(mbFile);
      mainmenubar.add(mbEdit);
      mainmenubar.add(mbWindows);
      mainmenubar.add(mbMemory);
      mainmenubar.add(submenu);
      setJMenuBar(mainmenubar);
   }   /* Table model */
   /**
    * Table model over three parallel arrays, one entry per row. Column names stay "C1" to "C6"
    * until replaced.
    */
   static class AsidTableModel extends AbstractTableModel
   {
      String[] columnNames =
      { "C1",
            "C2",
            "C3",
            "C4",
            "C5",
            "C6" };
      boolean valsgiven = false;
      int nRows;
      int nColumns;
      
      /* Column values, one entry per row.
       */
      long[] col1_vals;
      long[] col2_vals;
      long[] col3_vals;
      
      public int getColumnCount()
      {
         return nColumns;
      }
      
      public String getColumnName(int col)
      {
         return columnNames[col];
      }
      
      public int getRowCount()
      {
         return nRows;
      }
      
      public Object getValueAt(int row, int col)
      {
         // Without value arrays every cell shows 0, and columns past the third also show 0.
         if (false == valsgiven) return new Integer(0);
         if (col == 0) return new Long(col1_vals[row]);
         if (col == 1) return new Long(col2_vals[row]);
         if (col == 2) return new Long(col3_vals[row]);
         return new Long(0);
      }
      
      /**
       * Edits are discarded. AbstractTableModel reports cells as not editable by default, so
       * JTable does not call this from user input.
       */
      public void setValueAt(Object o, int row, int col)
      {
         
      }
      
      public AsidTableModel(int rows, int cols, String[] colNames)
      {
         nRows = rows;
         nColumns = cols;
         try
         {
            columnNames[0] = colNames[0];
            columnNames[1] = colNames[1];
            columnNames[2] = colNames[2];
            columnNames[3] = colNames[3];
            columnNames[4] = colNames[4];
            columnNames[5] = colNames[5];
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            
         }
      }
      
      public AsidTableModel(long[] col1, long[] col2, long[] col3, int numRows, String[] colNames)
      {
         valsgiven = true;
         nRows = numRows;
         // The column count comes from colNames, but getColumnName indexes a six-entry array, so
         // at most six columns can be named.
         nColumns = colNames.length;
         col1_vals = col1;
         col2_vals = col2;
         col3_vals = col3;
         // Names are copied one by one until colNames runs out, and the exception just ends the
         // copy. A three-name array replaces C1 to C3 and leaves C4 to C6.
         try
         {
            columnNames[0] = colNames[0];
            columnNames[1] = colNames[1];
            columnNames[2] = colNames[2];
            columnNames[3] = colNames[3];
            columnNames[4] = colNames[4];
            columnNames[5] = colNames[5];
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            
         }
      }
      
   }
   
   
   static class MmapTableModel extends AbstractTableModel
   {
      String[] columnNames =
      { "C1",
            "C2",
            "C3",
            "C4",
            "C5",
            "C6" };
      boolean valsgiven = false;
      int nRows;
      int nColumns;
      
      /* Column values, one entry per row.
       */
      String[] col1_vals;
      String[] col2_vals;
      long[] col3_vals;
      
      public int getColumnCount()
      {
         return nColumns;
      }
      
      public String getColumnName(int col)
      {
         return columnNames[col];
      }
      
      public int getRowCount()
      {
         return nRows;
      }
      
      public Object getValueAt(int row, int col)
      {
         if (false == valsgiven) return new Integer(0);
         if (col == 0) return new String(col1_vals[row]);
         if (col == 1) return new String(col2_vals[row]);
         if (col == 2) return new Long(col3_vals[row]);
         // Columns past the third show 999 here, unlike the 0 in AsidTableModel.
         return new Long(999);
      }
      
      public void setValueAt(Object o, int row, int col)
      {
         
      }
      
      public MmapTableModel(int rows, int cols, String[] colNames)
      {
         nRows = rows;
         nColumns = cols;
         try
         {
            columnNames[0] = colNames[0];
            columnNames[1] = colNames[1];
            columnNames[2] = colNames[2];
            columnNames[3] = colNames[3];
            columnNames[4] = colNames[4];
            columnNames[5] = colNames[5];
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            
         }
      }
      
      public MmapTableModel(String[] col1, String[] col2, long[] col3, int numRows, String[] colNames)
      {
         valsgiven = true;
         nRows = numRows;
         nColumns = colNames.length;
         col1_vals = col1;
         col2_vals = col2;
         col3_vals = col3;
         try
         {
            columnNames[0] = colNames[0];
            columnNames[1] = colNames[1];
            columnNames[2] = colNames[2];
            columnNames[3] = colNames[3];
            columnNames[4] = colNames[4];
            columnNames[5] = colNames[5];
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            
         }
      }
   }   
   /**
    * Handles the Windows menu check boxes and reacts according to the source.
    */
   static class CheckBoxListener implements ItemListener
   {

      public void itemStateChanged(ItemEvent e)
      {
         boolean itemActive = true;
         if (e.getStateChange() == ItemEvent.DESELECTED)
         {
            itemActive = false;
         }
         
         ItemSelectable selector = e.getItemSelectable();
         
         // Each selection builds a new frame, and deselection removes the one last built for that
         // item.
         if (selector == mbiTc)
         {
            if (false == itemActive)
            {
               /* Trace Console menu item has just been deselected,
                * so stop tracing and remove its window:
                */
               Calendar tc_mom = Calendar.getInstance();
               // The stop message is written while the trace window still exists and tracing is
               // still on. Reversing these steps would lose it.
               DvUtils.writetoTrace("Trace Console stopped at " + tc_mom.getTime().toString());
               theIFM.removeIFrame(tc_frame, true);
               DvUtils.enableConsoleTrace(false); 
            }
            else
               setupTraceFrame();
         }
         else if (selector == wm)
         {
            if (false == itemActive)
            {
               theIFM.removeIFrame(wm_frame, true);
            }
            else
               setupWMFrame();
         }
      }
   }
   
   
   
   /* One listener for several menu items; whatcmd
    * selects the action to perform.
    */
   class GenericMMBActionListener implements ActionListener
   {
      
      String whatcmd = null;
      
      public void setOwner(String originator)
      {
         whatcmd = originator;
      }
      
      /**
       * setOwner must be called before the item fires. whatcmd is compared with "open" and "mmap",
       * and any other value does nothing beyond the trace line.
       */
      public void actionPerformed(ActionEvent mmb)
      {
         DvUtils.writetoTrace("Menu action: " + whatcmd);
         if (true == whatcmd.equals("open"))
         {
            status.setText("Identifying Dump...");
            if (true == doOpenFile())
            {
               String type = "unknown";
               String osname = "unknown";
               String OSversion = "unknown";
               int arch = 0;
               String bitness = "unknown";
               String endian = "unknown";
               status.setText("Dump format identified as....");
               
               // The ASID frame is built before the architecture is read, and setupASIDframe
               // blocks until the console answers DIS SYS.
               setupASIDframe();
               
               /* obtain the arch (length) to feed into the status line
                */
               int endiananbitness = theDump.getArchitecture();
               if (-1 == endiananbitness)
               {
                  status.setText("Unknown bitness");
               }
               else
               {
                  // convertArchitecture must run before the bitness and endian flags are read
                  // below, because it is what sets them.
                  String myArch = Dumpviewer.convertArchitecture(endiananbitness);
                  status.setText("arch= " + myArch);
                  if (true == Dumpviewer.is32BitDump)
                  {
                     bitness = "32-Bit";
                  }
                  else if (true == Dumpviewer.is64BitDump)
                  {
                     bitness = "64-Bit";
                  }
                  if (true == Dumpviewer.isBigEndDump)
                  {
                     endian = "Big Endian";
                  }
                  else if (true == Dumpviewer.isLittleEndDump)
                  {
                     endian = "Little Endian";
                  }
               }
            }
            else
            {
               status.setText("Dump format not recognised");
            }
            
         }
         if (true == whatcmd.equals("mmap"))
         {
            status.setText("Displaying Memory Map...");
            displayMemoryMap();
         }
      }
   }
   
   private static void displayMemoryMap()
   {
      // The frame is reused while it is open, and made again once closed. Later calls replace its
      // table with one of the open dump.
      if (null == mMapDisplayed || mMapDisplayed.isClosed())
      {
         mMapDisplayed = theIFM.createNewFrame("Memory Mapping",
               theIFM.getDefaultProperties(), 5);
         addIFrameToDesktop(mMapDisplayed, 300, 250, 100, 100);
      }
      mMapDisplayed.getContentPane().removeAll();
      // The map is always built from address space 0.
      DvMemRanges[] mapRanges = theDump.getAddressSpaces()[0].getMemRanges();
      String[] mapHeader = { "Start Address", "End Address  ", "Length   " };
      MmapTableModel mapModel = null;
      JTable mapTable = null;
      
      int mapLength = mapRanges.length;
      String[] startAdd = new String[mapLength];
      String[] endAdd = new String[mapLength];
      long[] length = new long[mapLength];
      SDFFAddress endMemAddress = new SDFFAddress();
      
      for (int j=0; j<mapLength; j++)
      {
         startAdd[j] = mapRanges[j].addressStart().convertToHex();
         length[j] = mapRanges[j].length();
         // The end is start plus length, one past the last byte: start 0x1000 with length 0x200
         // gives 0x1200.
         endMemAddress.setAddress(mapRanges[j].addressStart().getAddressAsLong() + length[j]);
         // endMemAddress is reused for every row, so the hex text must be taken here before the
         // next setAddress overwrites it.
         endAdd[j] = endMemAddress.convertToHex();
      }
      mapModel = new MmapTableModel(startAdd, endAdd, length, mapLength, mapHeader);
      mapTable = new JTable(mapModel);
      mapTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      
      theIFM.addContentToFrame(mMapDisplayed, mapTable);
      MmapMouseListener mml = new MmapMouseListener();
      mml.setOwner(mMapDisplayed);
      mapTable.addMouseListener(mml);
      mMapDisplayed.revalidate();
   }
   private boolean doOpenFile()
   {
      boolean fileopened = false;
      DvUtils.writetoTrace("Dumpviewer: doOpenFile entry");
      JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // Every file is offered, and recognition is left to the dump plugins.
      chooser.setFileFilter(new FileFilter()
      {
         public boolean accept(File f)
         {
            return true;
         }
         
         public String getDescription()
         {
            return "*.*"; /* we'll sort it out */
         }
      });
      
      int opensuccess = chooser.showOpenDialog(desktop);
      if (opensuccess == JFileChooser.APPROVE_OPTION) 
      {
         /* Get the path the user wants us to peep into
          * out of the JFileChooser and let plugins
          * deal with it:
          */
         theFileName = chooser.getSelectedFile().getPath();
         DvDump foundDump = DvUtils.findDumpPlugin(theFileName);
         // Menus are enabled and the path recorded in the history only for a recognised dump.
         // theDump is replaced only when a plugin matches. A cancelled dialog
         // leaves everything as it was and returns false.
         if (null != foundDump)
         {
            theDump = foundDump;
            /* It is valid so initialize DvConsole and add the
             * file name to the history list:
             */
            DvConsole.setTheDump(theDump, null, theFileName);
            theFileHistory.insertPathname(theFileName);

            mbMemory.setEnabled(true);
            mbWindows.setEnabled(true);
            mbEdit.setEnabled(true);
            file_chosen = true;
            fileopened = true;
         }
      }
      DvUtils.writetoTrace("Dumpviewer: doOpenFile exit - " + ((fileopened) ? "true" : "false"));
      return fileopened;
      
   }
   
   
   static class WMMouseListener implements MouseListener
   {
      private JInternalFrame whatIframe;
      public void setOwner(JInternalFrame whoami)
      {
         whatIframe = whoami;
      }
      public void mouseClicked(MouseEvent e)
      {
         int actualClickCount = e.getClickCount();
         DvUtils.writetoTrace("Mouse click in the Window Manager - count " + actualClickCount);
         // A single click only moves the tree selection.
         if (actualClickCount > 1)
         {
            /* Double click selects the window named by the chosen node:
             */
            JTree tree = theIFM.findTree(whatIframe);
            DefaultMutableTreeNode selNode =
               (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            // This is null when nothing in the tree is selected.
            if (selNode != null)
            {
               Object nodeInfo = selNode.getUserObject();
               /* Now nodeInfo refers to the name of the node
                * so we don't have to dereference down the tree:
                */
               DvifmFrame rf = theIFM.findDvifmFrame((String)nodeInfo);
               theIFM.setIFrameSelected(rf.iframe);
            }
            
         }
      }
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mousePressed(MouseEvent e) {}
      public void mouseReleased(MouseEvent e) {}
   }
   
   static class MmapMouseListener implements MouseListener
   {
      private JInternalFrame whatIframe;
      public void setOwner(JInternalFrame whoami)
      {
         whatIframe = whoami;
      }
      public void mouseClicked(MouseEvent e)
      {
         int actualClickCount = e.getClickCount();
         DvUtils.writetoTrace("Mouse click in the Memory Manager - count " + actualClickCount);
         
         // In AWT the right button sets META_MASK in getModifiers. A right double click also has a
         // click count above one, so this test must come before the double-click branch.
         if ((e.getModifiers() & InputEvent.META_MASK) == InputEvent.META_MASK)
         {
            /* Right button clicked includes double so test it first: */
            DvUtils.writetoTrace("its the right mouse button");            
         }
         else if (actualClickCount > 1)
         {
            /* Double click opens a memory scroller on the selected range:
             */
            JTable table = theIFM.findTable(whatIframe);
            if (null == table)   // have enough info to describe area?
            {
              return;
            }
            // -1 means no row is selected, and nothing opens.
            int row = table.getSelectedRow();
            if (-1 != row)
            {
              DvAddressSpace[] myAS = theDump.getAddressSpaces();
              // The selected row indexes the ranges of currentAS directly. It matches the table
              // only while the table was built from that same address space, in the same order.
              DvAddress addr = myAS[currentAS].getMemRanges()[row].addressStart();
              long length = myAS[currentAS].getMemRanges()[row].length();
              displayMemory(addr, length);
            }
         }
      }
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mousePressed(MouseEvent e) {}
      public void mouseReleased(MouseEvent e) {}
   }
   
   /**
    * Turns the architecture bit mask into joined descriptions and, as a side effect, sets the
    * static bitness and endian flags. In this class those flags are only ever set to true, never
    * cleared.
    */
   public static String convertArchitecture(int arch)
   {
      int[] maxn =
      {  0x0001,
            0x0002,
            0x0004,
            0x0008,
            0x0010,
            0x0020,
            0x0040,
            0x0080,
            0x0100,
            0x0200,
            0x0400,
            0x0800,
            0x1000,
            0x2000,
            0x4000};
      
      int available;
      available = arch;
      String architecture = "";
      boolean archfound = false;
      // The table tops out at 0x4000, so 0x8000 and above cannot be broken into its bits.
      if (available >= 0x8000)
      {
         return "Architecture unknown";
      }
      // Walks the table from the top bit (0x4000) down. Every entry is a single bit and the value
      // is below 0x8000, so "available >= maxn[j]" followed by subtracting it tests bit j. For
      // example 0x0005 matches 0x0004 and then 0x0001. That gives ARCH_DESCRIPTIONS[2] followed by
      // ARCH_DESCRIPTIONS[0] with no separator, and sets isBigEndDump and is32BitDump. A negative
      // value matches nothing and gives "Architecture unknown".
      for (int j=maxn.length-1; j>-1; j--)
      {
         if (available >= maxn[j])
         {
            try
            {
               architecture = architecture + DvConstants.ARCH_DESCRIPTIONS[j];
               archfound = true;
               if (maxn[j] == 0x0001) is32BitDump = true;
               if (maxn[j] == 0x0002) is64BitDump = true;
               if (maxn[j] == 0x0004) isBigEndDump = true;
               if (maxn[j] == 0x0008) isLittleEndDump = true;
            }
            catch (ArrayIndexOutOfBoundsException e) {}
            // The bit is removed even when ARCH_DESCRIPTIONS has no entry for it. A missing
            // description drops only that bit's text, and the lower bits are still decoded.
            available -= maxn[j];
         }
      }
      if (true == archfound)
      {
         return architecture;
      }
      return "Architecture unknown";
   }
   
   public static void displayMemory(DvAddress startAdd, long len)
   {
      JInternalFrame memDisplay = theIFM.createNewFrame("Memory Scroller " + startAdd.convertToHex(),
            theIFM.getDefaultProperties(), 6);
      addIFrameToDesktop(memDisplay, 270, 500, 250, 50);
      DvUtils.setTheIFM(theIFM);
   
      // The scroller receives the frame and fills it, and no reference to it is kept here.
      DvMemoryScroller mem = new DvMemoryScroller(memDisplay, dvConsole, startAdd, len);
      
   }
   public static void findInMemory()
   {
      JInternalFrame memDisplay = theIFM.createNewFrame("Memory Find",
            theIFM.getDefaultProperties(), 6);
      addIFrameToDesktop(memDisplay, 270, 320, 350, 200);
      DvUtils.setTheIFM(theIFM);
   
      // Every Memory Find window shares the single dvMemoryFind created in the constructor.
      DvFindInMemory find_mem = new DvFindInMemory(memDisplay, dvConsole, dvMemoryFind);
      
   }
   
   
   /* 
    * Receives the console's returned data: stores it and clears
    * waitingOnConsoleCommand so that the issuer of the command,
    * which polls that flag, can pick the data up.
    */
   public void update(Observable o, Object arg)
   {
      synchronized (o)
      {
         savedConsoleOutput = arg;
         waitingOnConsoleCommand = false;
      }
   }
   
   public String getApplicationName()
   {
      return "DUMPVIEWER";
   }

   public JMenu getFileMenu()
   {
      // Relies on File being added first in setupMenuBar.
      return mainmenubar.getMenu(0);
   }
   
   public void loadFile(String name)
   {
      /**
       * Get the file selected by the user and
       * validate if it is want we want
       */
      DvDump foundDump = DvUtils.findDumpPlugin(name);
      if (null != foundDump)
      {
         theDump = foundDump;
         DvConsole.setTheDump(theDump, null, name);
         mbMemory.setEnabled(true);
         mbWindows.setEnabled(true);
         mbEdit.setEnabled(true);
         file_chosen = true;
         setupASIDframe();
         DvUtils.writetoTrace("Dumpviewer: loadFile success - " + name);
      }
      else
      {
         DvUtils.writetoTrace("Dumpviewer: loadFile failure - " + name);
      }
   }   
}
