package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvFormatAs;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 *
 * <PRE>
 * Class containing Gui menu creation routines for formatting commands.
 *
 * </PRE>
 *
 */
public class DvBaseFmtCmdsGui extends DvBaseFmtCmds {

    /**
     * Fully qualified name of this class, passed with each menu item below.
     */
    private static String thisName = "com.ibm.jvm.dump.plugins.DvBaseFmtCmdsGui";
   
    /**
     * Set by the constructor and read by disCB, so an instance must exist before disCB runs. A
     * subclass constructor also sets it through super().
     */
    public static DvBaseFmtCmdsGui selfRef;

    public DvBaseFmtCmdsGui() {
        super();
        selfRef = this;
    }

    /**
     * Returns a Vector of DvMenuItem objects describing Gui menus
     */
    public Vector guiMenus() {

        Vector menus = new Vector();
  
        menus.add(new DvMenu("Format", -1, false));

        // "formatAs" and "formatDoubleClick" match the static methods below by name, so renaming a
        // method means updating the string here too.
        menus.add(new DvMenuItem("Format", "Format .. as ..", -1, null, false,
                "formatAs", thisName, null, 
                "formatDoubleClick", null, null, 
                false, "Format dialog for generic control block formatting"));

        menus.add(new DvMenuItem("Format", "Display ControlBlocks", -1, null, false,
                "disCB", thisName, null, null, 
                null, null, false,
                "Display CB and offsets (tree)"));

        return menus;
    }
    

    /**
     * Sets up a JInternalFrame holding a JTree of formatting info.
     * 
     * @param content
     *            - The String of formatting info
     * @param name
     *            - name used in the trace
     * @param title
     *            - JInternalFrame title
     * 
     */
    public static JInternalFrame setupFormatFrame(String content, String name,
            String title) {

        JInternalFrame that = null;
        // Add a new JIF to display the console data
        DvUtils.writetoTrace("setting up Format Frame " + name + " : " + title);
        // The title is passed both as the frame title and as the last argument.
        that = Dumpviewer.getInternalFrame(title, Dumpviewer.theIFM.getDefaultProperties(), 0, title);
        Dumpviewer.addIFrameToDesktop(that);
        JTree formatTree = fillFormatTree(content);
        JScrollPane treeView = new JScrollPane(formatTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        that.getContentPane().setLayout(new BorderLayout());
        that.setPreferredSize(new Dimension(300, 300));
        that.getContentPane().add("Center", treeView);
        Dumpviewer.addMouseListener(that, formatTree);

        return that;
    }

    /**
     * Fill the JTree based on the data contents.
     * 
     * @param dataObj -
     *            String of newline-separated lines, or Vector containing the lines
     * @return JTree
     */
    public static JTree fillFormatTree(Object dataObj) {
        // Builds a tree from indented lines. The first line is the root, and each 2 leading spaces
        // add one level of nesting. Example: "Jvm", "  a", "    b", "  c" gives root Jvm with
        // children a and c, and b under a. Node labels keep their leading spaces.
        String theNode = "";
        Vector theTree = new Vector();
        Vector theData = new Vector();
  
        if (dataObj instanceof String) {
            String data = (String) dataObj;
            // StringTokenizer drops empty lines, so blank lines never become nodes. Empty input
            // leaves theData empty, and get(0) below then throws.
            StringTokenizer stringizer = new StringTokenizer(data, "\n");
            while (stringizer.hasMoreTokens()) {
                theData.add(stringizer.nextToken());
            }
        } else {
            // Any non-String is assumed to be a Vector of Strings, used as is.
            theData = (Vector) dataObj;
        }

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
                (String) theData.get(0));
        // theTree holds the most recent node at each level, indexed by level; a new line's parent
        // is read from here.
        theTree.add(rootNode);
  
        String currentToken = "";
        int level = -1;
        int childLevel;
        int i = 0;
        // the first line has just been used for the rootNode above
        DefaultMutableTreeNode parentNode = rootNode;
        DefaultMutableTreeNode temp;
        for (i=1;i<theData.size();i++){
            // Because childLevel is reset on every line, the test below is true for every line
            // with level 1 or more. A line with no indent keeps the previous parent.
            childLevel = 0; // reset every time
            currentToken = (String)theData.get(i);
            for (int j = 0; j < currentToken.length(); j++) {
                // A line made only of spaces adds no node.
                if (' ' != currentToken.charAt(j)) {
                    // each level of nesting is indented by 2 spaces
                    level=j/2;
                    if (level != childLevel){
                        // Indentation may grow by at most one level (2 spaces) from one line to
                        // the next. A deeper jump reads past the end of theTree and throws. An odd
                        // count rounds down, so 3 spaces is level 1.
                        parentNode=(DefaultMutableTreeNode)theTree.get(level-1);
                    }
                    temp = new DefaultMutableTreeNode(currentToken);
                    // remember the latest node at this level
                    if (theTree.size()<=level){
                        theTree.add(temp);
                    } else {                
                        theTree.set(level,temp);
                    }
                    parentNode.add(temp); 
                    childLevel=level;
                    // jump out of this loop as soon as the first non-space is found
                    j = currentToken.length();
                }
            }
        }

        // Return value is JTree
        JTree theFormatTree = new JTree(rootNode);      
        theFormatTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Null icons remove the default leaf and folder icons, leaving plain text rows.
        Icon noIcon = null;
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(noIcon);
        renderer.setClosedIcon(noIcon);
        renderer.setOpenIcon(noIcon);
        theFormatTree.setCellRenderer(renderer);
  
        return theFormatTree;
    }
    
    /**
     * Display the memory at the address shown in a double-clicked tree entry.
     */
    public static void formatDoubleClick(JInternalFrame src, MouseEvent mev) {
 
        DvUtils.writetoTrace("DVBaseFmtCmds:formatDoubleClick entry");
        Object obje = mev.getSource();
        if (obje instanceof JTree) {
            int x = mev.getX();
            int y = mev.getY();
            JTree theTree=(JTree)obje;
            int row = theTree.getClosestRowForLocation(x,y);
            if (-1 != row){
                // Leaf rows are never expanded, so this also holds for leaves; clicks on expanded
                // branches do nothing. The text comes from the current selection, not from the
                // clicked row.
                if(theTree.isCollapsed(row) && theTree.getLastSelectedPathComponent() != null){
                    String str=(theTree.getLastSelectedPathComponent()).toString();
                    // fetch a hex address from the string
                    int okidx = str.indexOf("@ 0x");
                    int lenadj = 4; // length of "@ 0x" search expression
                    if (-1 == okidx) {
                        okidx = str.indexOf(" 0x");
                        lenadj=3;
                        if (-1 == okidx){
                            okidx = str.indexOf("0x");
                            lenadj=2;
                        }
                    }
                    if (-1 != okidx ) {
                        String address=str.substring(okidx + lenadj);
                        // strip unwanted chars - only the first part is of interest
                        int statidx=address.indexOf(" ");
                        if (-1==statidx){
                            // Without a space, the text is cut at "(", so "1a2b(Foo)" also gives
                            // "1a2b".
                            statidx=address.indexOf("(");
                        }
                        String interesting = "";
                        if (-1 != statidx){
                            interesting = address.substring(0,statidx);
                            address=interesting;
                        } 
                        long longAddr;
                        try {  // needed lest user double clicks on an invalid format
                            // entry in the cb tree !!
                            longAddr = Long.parseLong(address, 16);
                            // Shows 512 bytes starting at the parsed address. Text that is not
                            // hex, or a 16-digit value with the top bit set, fails to parse and is
                            // ignored.
                            DvBaseCommandsGui.displayMemory(new DvAddress(longAddr), 512L);
                        } catch (NumberFormatException exc) {
                            // do nothing !
                        }
                    }
                }
            } else {
                System.out.println(" getClosestRowForLocation returned -1");
            }
        } else {
            DvUtils
                    .writetoTrace(" .... event not associated with our JTree !!! ");
        }
        DvUtils.writetoTrace("DVBaseFmtCmds:formatDoubleClick exit");
    }
   
    /**
     * Obtain an address string and dump type from input dialog
     */
    public static void formatAs(String param){
        // param is not used; the dialog builds its own input.
        JInternalFrame commandWindow = Dumpviewer.getInternalFrame("Format As input",
                    Dumpviewer.theIFM.getDefaultProperties(), 6);
        Dumpviewer.addIFrameToDesktop(commandWindow, 270, 320, 350, 200);
        new DvFormatAs(commandWindow,
                Dumpviewer.dvConsole, "");
    }
    
    /**
     * Build a Tree of CB. Each branch contains the c-type subtree, and its offset.
     * This routine only deals with cType's.
     * 
     */
    public static void disCB(String param){

        DvUtils.writetoTrace("DvBaseFmtCmds.disCB() entry");
        
        //ensure cbnames is correctly initialized:
        if (null==cbNamesArray) { 
            // Fills cbNamesArray on first use only; later calls reuse it.
            selfRef.findControlBlocks();
        } 

        Vector rawdata = new Vector();
        // Header line becomes the tree root. Names are added at 2 spaces (level 1) and their
        // members are produced with a 4-space prefix (level 2), matching the 2-space rule in
        // fillFormatTree.
        rawdata.add("Control Blocks follow:");
        String horizSpcs = "  ";
        String deeperHoriz = "    ";
        String cbname;
        for (int i=0; i < cbNamesArray.length; i++){
            CType currentCb;
            cbname=cbNamesArray[i];
            rawdata.add(horizSpcs + cbname);
            currentCb = CType.find(cbname);
            Vector rawCBData = selfRef.processCType(currentCb, deeperHoriz, 0L);
            Vector extractedCbData = selfRef.getCTypeData(rawCBData);
            for (int j=0; j < extractedCbData.size() ; j++){
                String thisData = (String)extractedCbData.get(j);
                rawdata.add(thisData);
            }
        }
               
        JInternalFrame that = Dumpviewer.getInternalFrame(param,
                Dumpviewer.theIFM.getDefaultProperties(),
                0, param);
        Dumpviewer.addIFrameToDesktop(that);

        // This frame gets no mouse listener, unlike the one built by setupFormatFrame.
        JTree formatTree = fillFormatTree(rawdata);
        JScrollPane treeView = new JScrollPane(formatTree,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        that.getContentPane().setLayout(new BorderLayout());
        that.setPreferredSize(new Dimension(300, 300));
        that.getContentPane().add("Center", treeView);

        DvUtils.writetoTrace("DvBaseFmtCmds.disCB() exit");
    }
    
}
