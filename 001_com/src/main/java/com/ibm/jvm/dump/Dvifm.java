/*
 * Creates and tracks Swing internal frames in a fixed number of slots. createNewFrame takes the
 * lowest free slot, builds a DvifmFrame from a title and a property bitmask, and records its
 * JInternalFrame both in slot-indexed parallel arrays and in the iFrames list. Callers then pass
 * that same JInternalFrame to an addContentToFrame overload, which finds the DvifmFrame by
 * reference and lays out scroll panes, split panes or panels in it. The table overloads also store
 * the table under its slot and give it a mouse listener that shows that slot's popup menu on a
 * right click. removeIFrame only closes the Swing frame, so slots and list entries stay taken.
 */
package com.ibm.jvm.dump;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
  * class that users should interface with.
  * supports multiple internal frames and concurrent intraction with many
  * separate internal frames
  *
  */

public class Dvifm  extends JFrame {
	/**
	 * Every DvifmFrame created, in creation order; findDvifmFrame, findTable and findTree scan it,
	 * and getIFrameElements enumerates it.
	 */
	private Vector iFrames = new Vector();
	/**
	 * Slot-indexed arrays, each sized to iframemax in the constructor; index i in each one
	 * describes the frame held in slot i.
	 */
	private JInternalFrame iframe[];
	private JScrollPane pane[];
	private JSplitPane splitpane[];
	private int iframecount;
	private int iframeType[];
	/**
	 * True for slots handed out by createNewFrame; the slot searches only look at entries marked
	 * here.
	 */
	private boolean iframeUsed[];
	private int iframeParent[];
	private int iframeProperties[];
	private int activeframe = -1;
	private int iframemax;
	private int submenuIndicator;
	private JPopupMenu popupmenu[];
	private JTable jtable[];
	public JTextArea jtext[];
	public JTree jtree[];
	private String iframeTitle[];
	/**
	 * Slot of the most recently created frame of type 2, or -1 while none has been created.
	 */
	public int trace_iframe = -1;

	// constructor
	public Dvifm(int max) {
		iframecount=0;
		iframemax=max;
		iframe = new JInternalFrame[iframemax];
		iframeUsed = new boolean[iframemax];
		iframeParent = new int[iframemax];
		iframeTitle = new String[iframemax];
		iframeType = new int[iframemax];
		iframeProperties = new int[iframemax];
		pane = new JScrollPane[iframemax];
		splitpane = new JSplitPane[iframemax];
		popupmenu = new JPopupMenu[iframemax];
		jtable = new JTable[iframemax];
		jtext = new JTextArea[iframemax];
		jtree = new JTree[iframemax];
	}

	/**
	 * Returns the table that a table overload of addContentToFrame registered for this slot, or
	 * null if none; an id outside 0..iframemax-1 throws ArrayIndexOutOfBoundsException.
	 */
	public JTable getJTable(int iframeid)
	{
		return jtable[iframeid];
	}

	public JInternalFrame createNewFrame(String frameTitle, int properties, int type) {
		int frameid = -1;
		boolean resize, close, maximize, minimize;
		int tp = 0;
		resize=false; close=false; maximize=false; minimize=false;
		int rawTextOutput = 0;
		int privateLoader = 0;
		int parent=-1;
		DvifmFrame dvFrame=null;
		tp = properties;
		if (tp >= 8) {
		    minimize = true;
		    tp = tp - 8;
		}
		if (tp >= 4) {
		    maximize = true;
		    tp=tp-4;
		}
		if (tp >= 2) {
		    close = true;
		    tp=tp-2;
		}
		if (tp >= 1) {
		    resize = true;
		    tp=tp-1;
		}

		// Picks the lowest unused slot, and the frameid test stops the loop at the first one
		// found; with slots 0 and 1 used and max 4, frameid becomes 2.
		for (int i=0 ; frameid == -1 && i<iframemax; i++)
		{
			if (!iframeUsed[i])
				frameid=i;
		}
		if (frameid != -1) {
		    iframeUsed[frameid] = true;
		    iframeTitle[frameid] = frameTitle;
		    iframecount++;
		    // The wrapper decodes the raw properties again itself to build the JInternalFrame.
		    dvFrame = new DvifmFrame(frameTitle,properties, type);
				iFrames.add(dvFrame);
				if (type==4) {
					// frames of this type get no title bar
					BasicInternalFrameUI iui = (BasicInternalFrameUI) dvFrame.iframe.getUI();
					iui.setNorthPane(null);
				}
				dvFrame.iframe.addInternalFrameListener( new IframeListener()  );
				// Every created slot gets an empty popup menu, so a right click on its table shows
				// a menu instead of the no-menu message.
				popupmenu[frameid]=new JPopupMenu();
				iframe[frameid]=dvFrame.iframe;
				iframeType[frameid]=type;
				// A later type 2 frame replaces the earlier one as trace_iframe.
				if (type==2) {
					trace_iframe=frameid;
				}
		}
		// dvFrame stays null only when no slot was free.
		if (dvFrame == null)
			return null;
		return dvFrame.iframe;
	}
	public void setIFrameSelected(JInternalFrame iframe) {
		try
		{
			// A minimized frame is restored first so that the selection lands on a visible frame;
			// a vetoed change is ignored and leaves the frame as it was.
			if (iframe.isIcon()) {
				iframe.setIcon(false);
			}
			iframe.setSelected(true);
		}
		catch(PropertyVetoException pve)
		{
		;}

	}

	// get frame title
	public String getIframeTitle(int frameid) {
		return(iframeTitle[frameid]);
	}

	/**
	 * Returns the next used slot after i, or -1 if there is none; pass -1 to start at slot 0. With
	 * slots 0 and 2 used, getNextIFrame(-1) is 0, getNextIFrame(0) is 2 and getNextIFrame(2) is
	 * -1.
	 */
	public int getNextIFrame(int i) {
	    int rc = -1;
	    for (int j=i+1; j<iframemax; j++) {
		if (iframeUsed[j]) {
		    rc = j;
		    // Setting j to iframemax ends the loop at the first match.
		    j = iframemax;
		}
	    }
	    return rc;
	}

	// the frame is only closed when closeFrame is set
	public void removeIFrame(JInternalFrame iframe, boolean closeFrame) {
	    if (closeFrame) {
		// doDefaultCloseAction follows the frame's default close operation; the slot arrays and
		// iFrames keep their entries.
		iframe.doDefaultCloseAction();
	    }
	}
	public void removeIFrame(JInternalFrame iframe) {
		// Passes false, so this form leaves the frame open.
		removeIFrame(iframe,false);
	}


	public void addPopupMenuItemToFrame(JInternalFrame iframe, JMenuItem menuItem) {
	}
	public JInternalFrame getJInternalFrame(int frameid)
	{
		return(iframe[frameid]);
	}

	/**
	 * The frame must come from createNewFrame, because the wrapper is found by reference. The text
	 * area fills the centre inside a scroll pane, and the frame's preferred size becomes 300 by
	 * 300.
	 */
	public void addContentToFrame(JInternalFrame iframe, JTextArea jtext) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.pane = new JScrollPane(jtext);
		GenericCaretListener caretlistener = new GenericCaretListener();
		jtext.addCaretListener(caretlistener);
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.iframe.getContentPane().add("Center",frame.pane);
		frame.jtext=jtext;
	}

	public void addContentToFrame(JInternalFrame iframe, JTree tree) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.jtree=tree;
		frame.pane = new JScrollPane(tree);
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.iframe.getContentPane().add("Center",frame.pane);
	}

	/**
	 * Besides laying out the table, records it under the frame's slot so that getJTable and the
	 * right-click popup work. The scroll pane always shows the horizontal bar and shows the
	 * vertical one as needed, and only one row can be selected at a time.
	 */
	public void addContentToFrame(JInternalFrame iframe,  JTable jtable ) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.jtable = jtable;
		GenericMouseListener mouselistener = new GenericMouseListener();
		// slotOf gives -1 for a frame not held in any slot, and then neither the slot's table
		// entry nor the listener's owner is set.
		int slot = slotOf(iframe);
		if (slot != -1) {
			this.jtable[slot] = jtable;
			mouselistener.setOwner(slot);
		}
		jtable.addMouseListener(mouselistener);
		jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		frame.pane = new JScrollPane(jtable,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.iframe.getContentPane().add("Center",frame.pane);
	}

	/**
	 * Puts the table and the text area side by side in a horizontal split pane, with the same slot
	 * registration and mouse listener as the table-only overload.
	 */
	public void addContentToFrame(JInternalFrame iframe,  JTable jtable, JTextArea jtext) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.jtable = jtable;
		GenericMouseListener mouselistener = new GenericMouseListener();
		GenericCaretListener caretlistener = new GenericCaretListener();
		jtext.addCaretListener(caretlistener);
		int slot = slotOf(iframe);
		if (slot != -1) {
			this.jtable[slot] = jtable;
			mouselistener.setOwner(slot);
		}
		jtable.addMouseListener(mouselistener);
		jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane pane1 = new JScrollPane(jtext);
		JScrollPane pane2 = new JScrollPane(jtable,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The first component of a horizontal split goes on the left, so the table sits left and
		// the text sits right.
		frame.splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,pane2,pane1);
		frame.splitpane.setOneTouchExpandable(true);
		// The divider starts 250 pixels from the left, and the 100 by 50 minimum sizes set below
		// limit how far it can be dragged.
		frame.splitpane.setDividerLocation(250);
		Dimension minimumSize = new Dimension(100,50);
		pane2.setMinimumSize(minimumSize);
		pane1.setMinimumSize(minimumSize);
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.iframe.getContentPane().add("Center",frame.splitpane);
	}
	/**
	 * Like the table and text area overload, but builds an 8-row, 25-column text area from text
	 * and stores it on the wrapper as jtext.
	 */
	public void addContentToFrame(JInternalFrame iframe,  JTable jtable, String text) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.jtable= jtable;
		frame.jtext = new JTextArea(text, 8, 25);
		GenericMouseListener mouselistener = new GenericMouseListener();
		GenericCaretListener caretlistener = new GenericCaretListener();
		frame.jtext.addCaretListener(caretlistener);
		int slot = slotOf(iframe);
		if (slot != -1) {
			this.jtable[slot] = jtable;
			mouselistener.setOwner(slot);
		}
		jtable.addMouseListener(mouselistener);
		jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane pane1 = new JScrollPane(frame.jtext);
		JScrollPane pane2 = new JScrollPane(frame.jtable,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		frame.splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,pane2,pane1);
		frame.splitpane.setOneTouchExpandable(true);
		frame.splitpane.setDividerLocation(250);
		Dimension minimumSize = new Dimension(100,50);
		pane2.setMinimumSize(minimumSize);
		pane1.setMinimumSize(minimumSize);
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.iframe.getContentPane().add("Center",frame.splitpane);

	}

	/**
	 * Same scrolled text area as the single text area overload, with mainPanel added below it in
	 * the south region.
	 */
	public void addContentToFrame(JInternalFrame iframe, JTextArea jtext, JPanel mainPanel) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.pane = new JScrollPane(jtext);
		GenericCaretListener caretlistener = new GenericCaretListener();
		jtext.addCaretListener(caretlistener);
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.iframe.getContentPane().add("Center",frame.pane);
		frame.jtext=jtext;

		frame.mainPanel=mainPanel;
		frame.iframe.getContentPane().add("South",frame.mainPanel);
	}

	/**
	 * mainPanel takes the centre and jButtonPanel sits beneath it in the south region; neither is
	 * wrapped in a scroll pane.
	 */
	public void addContentToFrame(JInternalFrame iframe, JPanel mainPanel,JPanel jButtonPanel) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.mainPanel=mainPanel;
		frame.iframe.getContentPane().add("Center",frame.mainPanel);

		frame.jButtonPanel=jButtonPanel;
		frame.iframe.getContentPane().add("South",frame.jButtonPanel);
	}

	/**
	 * Only mainPanel is added, in the centre, without a scroll pane.
	 */
	public void addContentToFrame(JInternalFrame iframe, JPanel mainPanel) {
		DvifmFrame frame = findDvifmFrame(iframe);
		if (frame == null)
			System.out.println(" Error no dvifmFrame!!!!!");
		frame.iframe.getContentPane().setLayout(new BorderLayout());
		frame.iframe.setPreferredSize(new Dimension(300,300));
		frame.mainPanel=mainPanel;
		frame.iframe.getContentPane().add("Center",frame.mainPanel);

	}


	/**
	 * Sum of the four flag bits, 15, which turns on resize, close, maximize and minimize.
	 */
	public int getDefaultProperties()
	{
		//resize, close, maximize, minimize;
		int properties = 1+2+4+8;
		return properties;
	}


	public void orphaniseFrame(int frameid) {
	}


	/**
	 * Scans the used slots by reference for the frame behind the event and returns its slot, or
	 * -1; slotOf does the same lookup for a frame passed in directly.
	 */
	private int findWhatFrame(InternalFrameEvent e) {
		boolean found = false;
		int i = 0;
		while ((i<iframemax) && (!found)) {
			if (iframeUsed[i]) {
				if (e.getInternalFrame() == iframe[i]) {
					found = true;
				}
			}
			if (!found) {
				i++;
			}
		}
		if (!found) {
			i = -1;
		}
		return(i);
	}


	private int slotOf(JInternalFrame f) {
		for (int i=0; i<iframemax; i++) {
			if (iframeUsed[i] && iframe[i] == f)
				return i;
		}
		return -1;
	}

	class IframeListener implements InternalFrameListener {
		public void internalFrameActivated(InternalFrameEvent e) {
		}
		public void internalFrameClosed(InternalFrameEvent e) {
		}
		public void internalFrameClosing(InternalFrameEvent e) {
			int iframeid = findWhatFrame(e);
			if (iframeid == -1)
			{
			}
		}
		public void internalFrameDeactivated(InternalFrameEvent e) {
		}
		public void internalFrameDeiconified(InternalFrameEvent e) {
		}
		public void internalFrameIconified(InternalFrameEvent e) {
		}
		public void internalFrameOpened(InternalFrameEvent e) {
		}
	}

	class GenericActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e) {
		}
	}

	class GenericCaretListener implements CaretListener
	{
		private int whatIframe;
		public void setOwner(int number)
		{
			whatIframe = number;
		}

		public void caretUpdate(CaretEvent e)
		{
			return;
		}
	}

	class GenericListSelectionListener implements ListSelectionListener
	{

		public void valueChanged(ListSelectionEvent e)
		{
			System.out.println("\nwow we have detected a ListSelectionEvent");
		}
	}


	/**
	 * Right-click handler for tables; whatIframe is the slot whose popup menu it shows, set
	 * through setOwner.
	 */
	class GenericMouseListener implements MouseListener
	{
		private int whatIframe;
		public void setOwner(int number)
		{
			whatIframe = number;
		}
		/**
		 * Prints click diagnostics, then, if button 3 is among the event modifiers, shows the
		 * owning slot's popup menu at the click position relative to the clicked component.
		 */
		public void mouseClicked(MouseEvent e )
		{
			System.out.println("\nwow we have detected a mouse click");
			System.out.println("\n and i is "+whatIframe);
			int numclicks;
			numclicks = e.getClickCount();
			System.out.println("\n and numclicks is "+numclicks);
			int modifiers =  e.getModifiers();
			if ((modifiers&  InputEvent.BUTTON3_MASK)==InputEvent.BUTTON3_MASK) {
				System.out.println("\n its the right mouse button");
				if (popupmenu[whatIframe] != null)
					popupmenu[whatIframe].show(e.getComponent(), e.getX(), e.getY());
				else
					System.out.println("\n no popup menu defined with this one");
			}
			else
				System.out.println("\n its the left mouse button");
		}

		public void mouseEntered(MouseEvent e )
		{
			return;
		}

		public void mouseExited(MouseEvent e )
		{
			return;
		}

		public void mousePressed(MouseEvent e )
		{
			return;
		}

		public void mouseReleased(MouseEvent e )
		{
			return;
		}

	}

	/**
	 * Returns the earliest-created frame whose title equals title, or null. Titles need not be
	 * unique, so a later duplicate is never returned here.
	 */
	public DvifmFrame findDvifmFrame(String title) {
		DvifmFrame frame = null;
		for (int i=0; i<iFrames.size(); i++) {
		    DvifmFrame ff = (DvifmFrame) iFrames.get(i);
		    if (ff.iframeTitle.equals(title)) {
			frame = ff;
			break;
		    }
		}
		return frame;
	}

	/**
	 * Matches by reference, not equals, so only the exact JInternalFrame returned by
	 * createNewFrame is found; otherwise returns null.
	 */
	public DvifmFrame findDvifmFrame(JInternalFrame iframe) {
		DvifmFrame frame = null;
		for (int i=0; i<iFrames.size(); i++) {
		    	    	    DvifmFrame ff = (DvifmFrame) iFrames.get(i);
			    if (ff.iframe == iframe) {
				frame = ff;
				break;
		}
	    }
	    return frame;
	}

	/**
	 * Uses the same reference search as findDvifmFrame; gives null both when the frame is unknown
	 * and when no table was added to it.
	 */
	public JTable findTable(JInternalFrame iframe)
	{
	    	    	    DvifmFrame frame = null;
			    for (int i=0; i<iFrames.size(); i++) {
			    	    	    DvifmFrame ff = (DvifmFrame) iFrames.get(i);
			    if (ff.iframe == iframe) {
				frame = ff;
				break;
		    }
	    }

			if (frame != null)
				return(frame.jtable);
			return null;
	}
	/**
	 * Only the JTree overload of addContentToFrame sets the tree, so every other frame gives null.
	 */
	public JTree findTree( JInternalFrame iframe)
	{
		DvifmFrame frame = null;
		for (int i=0; i<iFrames.size(); i++) {
		    DvifmFrame ff = (DvifmFrame) iFrames.get(i);
			if (ff.iframe == iframe) {
				frame = ff;
				break;
			}
    	}
		if (frame != null)
			return(frame.jtree);
		return null;
	}

	/**
	 * Enumerates the DvifmFrame wrappers in creation order.
	 */
	public Enumeration getIFrameElements()
	{
		return(iFrames.elements());
	}

	public void addPluginMenuItem(DvConsole dvconsole)
	{
	}
}
