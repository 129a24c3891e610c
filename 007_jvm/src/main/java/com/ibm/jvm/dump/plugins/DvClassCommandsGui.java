/*
 * Shows the classes found in the dump as a two-level tree grouped by the first slash-separated
 * part of each name. displayClassSummary opens a frame and starts a SwingWorker whose construct()
 * calls getCSResults. getCSResults has the inherited getClasses and displayClasses fill a Vector,
 * keeps the names of its ClassDetails entries, sorts them, and passes them to fillNamesTree.
 * finished() puts the tree into the frame and registers the mouse listener. A double-click then
 * reaches csDoubleClick, which opens a DvClassDetailsDisplay frame for the selected name. The
 * static field that must be set by the constructor before either path runs.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.ClassDetails;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.dump.format.DvMenu;
import com.ibm.jvm.dump.format.DvMenuItem;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.SwingWorker;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 *
 * <PRE>
 * PlugIn for Dumpviewer to enable access to the java classes.
 *
 * </PRE>
 *
 */
public class DvClassCommandsGui extends DvClassCommands {
 
    //************************************************************************
    // Data
    //************************************************************************
    
    private static String thisName = "com.ibm.jvm.dump.plugins.DvClassCommandsGui";
    /**
     * Set each time a summary opens, so it holds only the most recent frame.
     */
    static JInternalFrame classSummaryJif = null;
    /**
     * getCSResults sets this to null at its start and assigns it again once the tree is filled, so
     * it reads null while a build is running.
     */
    static JTree classTree = null;
    
    /**
     * getCSResults and csDoubleClick call instance methods through this field, so a plugin
     * instance must have been constructed before either runs, or a NullPointerException follows.
     */
    public static DvClassCommandsGui that;
   
    //************************************************************************
    // Constructor
    //************************************************************************

    /**
     * Constructor for the "class command plugin"
     */

    public DvClassCommandsGui() {

        super();
        that = this;
    }
    
    /**
     * Returns a Vector of DvMenuItem objects describing Gui menus
     */
    public Vector guiMenus() {
        
        Vector menus = new Vector();

        // Unlike the Format menu, which passes -1, this menu is given the C key as its mnemonic.
        menus.add(new DvMenu("Classes", KeyEvent.VK_C, false));
        
        menus.add(new DvMenuItem("Classes", "Class Summary (tree)", 
                -1, null,
                false, "displayClassSummary", thisName, 
                null, "csDoubleClick", null, null, 
                true));
 
        return menus;
    }
    

    //************************************************************************
    // Methods
    //************************************************************************

    //
    //  displayClassSummary
    //
    //        Notes : Creates a new JIF and fills it with the class summary
    //                tree, built on a worker thread.

    public static void displayClassSummary(String param) {
        
        DvUtils.writetoTrace("displayClassSummary (gui) entry");
        // Add a new JIF to display the console data
        final JInternalFrame frame = Dumpviewer.getInternalFrame("Class Summary", DvUtils.getTheIFM()
                .getDefaultProperties(), 6, param);
        classSummaryJif = frame;
        Dumpviewer.addIFrameToDesktop(frame, 325, 470, 300, 75);
        // construct() builds the tree off the event thread. finished() then adds it to the frame.
        // The tree is passed through the worker's own field, since construct() always returns null.
        SwingWorker worker = new SwingWorker() {
            boolean resultFound = false;
            JTree tree = null;

            public Object construct() {
                Object obj = null;
                // The tree is kept in the worker field so that finished() can read it, and it is
                // also copied into the static classTree.
                tree=getCSResults();
                classTree=tree;
                if (tree==null){
                    System.out.println("!!!! ClassTree is null!!!!");
                }
                return obj;
            }

            public void finished() {
                Dumpviewer.theIFM.addContentToFrame(frame, tree);
                Dumpviewer.addMouseListener(frame, tree); 
                DvUtils.writetoTrace("Finished in displayClassSummary swing worker");
            }
        };
        
        DvUtils.writetoTrace("... about to start worker thread ...");
        worker.start();
        DvUtils.writetoTrace("displayClassSummary (gui) entry");
    }

    private static JTree getCSResults() {
        String param = "";
        Vector csResults;
        JTree result = null;
        int count=0;
        classTree = null;
             
        DvUtils.writetoTrace("GetCSResults entry");
       
        csResults = new Vector();

        // Both inherited calls work on the same Vector. The loop below reads whatever it holds
        // afterwards and keeps only ClassDetails entries.
        that.getClasses(csResults);
        that.displayClasses(csResults);
        
        if (csResults instanceof Vector) {
            // put the names into a String array and sort it
            Vector juststrings = new Vector();
            for (int i=0;i < csResults.size();i++) {
                Object entry=csResults.get(i);
                // String entries, and entries of any other type, are skipped. count therefore
                // equals the size of juststrings.
                if (!(entry instanceof String)) {
                    if (entry instanceof ClassDetails){
                        ClassDetails csentry=(ClassDetails)entry;
                        juststrings.add(csentry.name);
                        count++;
                    }
                }
            }
            String [] justclasses = new String[count];
            for (int j=0; j<count;j++){
                justclasses[j]=(String)juststrings.get(j);
            }
            // Sorting by natural String order places names that share a first component next to
            // each other. fillNamesTree depends on this, because it compares each name only with
            // the group before it.
            Arrays.sort(justclasses);
            result = fillNamesTree(justclasses, "Classes");
            classTree = result;
        } else {
            System.out.println("Error for \"dis cls\":");
        }
        // The shared console output buffer is emptied once the results have been collected.
        Dumpviewer.savedConsoleOutput.clear();
        DvUtils.writetoTrace("GetCSResults exit");
        return result;
    }

    //
    //  fillNamesTree
    //
    //        Notes : Returns a JTree from an array of class names,
    //                grouped under their first name component.

    private static JTree fillNamesTree(String [] theStrings, String rootNodeName){
        DvUtils.writetoTrace("fillNamesTree entry: "+rootNodeName);
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootNodeName);
        DefaultMutableTreeNode parentNode = rootNode;
        DefaultMutableTreeNode currentNode;
        String currentChunk="";
        String lastChunk="";
        int ln = theStrings.length; // no point in calling it many times
        for (int i=0; i<ln; ++i){
            // The first token is the text before the first "/", so "java/lang/String" gives
            // "java", and a name with no "/" gives the whole name.
            StringTokenizer strToke = new StringTokenizer(theStrings[i], "/");
            currentChunk = strToke.nextToken();
            // Names whose first part starts with "[" get no node at all.
            if (true == currentChunk.startsWith("[")){
                // array classes are skipped
            } else {
                // A name whose chunk matches the previous group becomes another leaf under that
                // group. For example, sorted "com/a/X", "java/lang/Object", "java/util/List" give
                // a "com" group with one leaf and a "java" group with two. A repeated chunk that
                // is not adjacent would open a second group with the same label.
                if (currentChunk.equals(lastChunk)) {
                    currentNode = new DefaultMutableTreeNode(theStrings[i]);
                    parentNode.add(currentNode);
                } else {
                    // A new group node is labelled with the chunk alone, and its first leaf holds
                    // the full class name.
                    currentNode = new DefaultMutableTreeNode(currentChunk);
                    rootNode.add(currentNode);
                    lastChunk = new String(currentChunk);
                    parentNode = currentNode;
                    parentNode.add(new DefaultMutableTreeNode(theStrings[i]));
                }    
            }
        }

        JTree theCSTree = new JTree(rootNode);
        theCSTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        // A null icon for leaves, open nodes and closed nodes makes the renderer draw text only.
        Icon noIcon = null;
        Font treeFont = new Font("Monospaced", Font.BOLD, 14);
        theCSTree.setFont(treeFont);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(noIcon);
        renderer.setClosedIcon(noIcon);
        renderer.setOpenIcon(noIcon);
        theCSTree.setCellRenderer(renderer);
    
        DvUtils.writetoTrace("fillNamesTree exit: "+rootNodeName);
        return theCSTree;
    }
    
    
    /**
     * Display the details of a class.
     * Called from JTree dclick..
     */
    public static void csDoubleClick(JInternalFrame src, MouseEvent mev) {
        
        DvUtils.writetoTrace("DvClassCommands:csDoubleClick entry");
        Object obje = mev.getSource();
        if (obje instanceof JTree) {
            JInternalFrame thatFrame;
            int x = mev.getX();
            int y = mev.getY();
            JTree theTree=(JTree)obje;
            int row = theTree.getClosestRowForLocation(x,y);
            // getClosestRowForLocation returns -1 only when the tree has no rows to show.
            if (-1 != row){
                // A leaf is never expanded, so isCollapsed is true for leaves and for closed group
                // nodes alike. The name used comes from the last selected node, not from the row
                // found above.
                if(theTree.isCollapsed(row) && theTree.getLastSelectedPathComponent() != null){
                    String str=(theTree.getLastSelectedPathComponent()).toString();
                    // The frame title is the selected text followed by " details". The details
                    // display receives the same text and this plugin instance.
                    thatFrame = Dumpviewer.theIFM.createNewFrame(str+" details", Dumpviewer.theIFM
                            .getDefaultProperties(), 6);
                    Dumpviewer.addIFrameToDesktop(thatFrame,400, 420, 250, 150);
                    new DvClassDetailsDisplay(thatFrame, Dumpviewer.dvConsole, str, that);                         
                }
            } else {
                System.out.println(" getClosestRowForLocation returned -1");
            }
        } else {
            DvUtils
                    .writetoTrace(" .... event not associated with our JTree !!! ");
        }
        DvUtils.writetoTrace("DvClassCommands:csDoubleClick exit");
    }
    
}
