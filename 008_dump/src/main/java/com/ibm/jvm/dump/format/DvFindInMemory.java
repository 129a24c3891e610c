/*
 * Builds the Find In Memory dialog inside an internal frame it is given. A Find tab holds the
 * search text, and an Options tab holds the start and finish addresses, byte boundary, display
 * bytes and occurrences, all filled in from the shared DvMemoryFind. The Find button and Enter in
 * any field both run checkValidFields. Only when it accepts the input does doFindInMemory copy the
 * fields back into DvMemoryFind and open a results frame for the search. Cancel only hides the
 * dialog's frame.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.DvMemoryFind;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Creates the Find In Memory dialog (adapted from the oldest viewer's com.ibm.jvm.dump.DvFindInMemory)
 */
public class DvFindInMemory implements ActionListener, KeyListener {

	/**
	 * Shared frame manager, used to lay the tabs and buttons into the dialog's frame.
	 */
	Dvifm theIFM;
    JInternalFrame jif;     // The JIF for the FindInMemory dialog 
    DvConsole dvConsole;    // The DvConsole window that owns the find dialog
    DvMemoryFind dvMemoryFind; // Information to do the find

    // Fields for find memory dialog
    JTextField findText;
    /**
     * Option fields, created by constructOptionsPanel and read by checkValidFields and
     * doFindInMemory.
     */
    JTextField startField;
    JTextField finishField;
    JTextField boundaryField;
    JTextField bytesField;
    JTextField occurenceField; 
    JButton findButton = new JButton("Find");
    JButton cancelButton = new JButton("Cancel");

    /**
     * Construct the DvFindInMemory dialog
     * Takes the JIF to hold it, the owning DvConsole and the find information.
     * @see  com.ibm.jvm.dump.Dvifm
     */
    public DvFindInMemory( JInternalFrame jif, DvConsole dvConsole, DvMemoryFind dvMemoryFind) { 
        theIFM = DvUtils.getTheIFM();
        this.jif = jif;
        this.dvConsole = dvConsole;
        this.dvMemoryFind = dvMemoryFind;
        // constructWindow must run before checkValidFields or doFindInMemory, because those read
        // the text fields it creates.
        constructWindow();
    }

    private void constructWindow() {
        JPanel northPane = new JPanel();
        JPanel southPane = new JPanel();
        JTabbedPane findOptionsTabs = new JTabbedPane();
        
        // Construct buttons
        findButton = new JButton("Find");
        cancelButton = new JButton("Cancel");
        findButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        // Construct the tabs
        northPane.setLayout(new GridLayout(0,1));
		// constructFindPanel creates findText, so it has to run before the requestFocus call at
		// the end of this method.
		findOptionsTabs.addTab("Find", constructFindPanel());
		findOptionsTabs.addTab("Options", constructOptionsPanel());
		findOptionsTabs.setSelectedIndex(0);

		southPane.add(findButton);
		southPane.add(cancelButton);

		northPane.add(findOptionsTabs);
		// The tabs fill the centre, and the Find and Cancel buttons sit below them.
		theIFM.addContentToFrame(jif, northPane, southPane);
	    findText.requestFocus();
    }
    
    private JPanel constructFindPanel () {
        JPanel findPane = new JPanel();
        findPane.setLayout(new BorderLayout());
        // The label sits to the west and the text field to the east, inside an empty border of 50
        // by 30 pixels.
        findPane.setBorder(BorderFactory.createEmptyBorder(50, 30, 50, 30));

        JLabel findLabel = new JLabel("Search For:");
        Container findLabelPane = new JPanel();
        findLabelPane.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
        findLabelPane.add(findLabel);
        findPane.add(findLabelPane,BorderLayout.WEST);
        
        // Starts with whatever search text the shared DvMemoryFind holds.
        findText = new JTextField(dvMemoryFind.findText,10);
        // Enter in this field and in every option field goes to keyPressed, which acts like the
        // Find button.
        findText.addKeyListener(this);
        Container findTextPane = new JPanel();
        findTextPane.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
        findTextPane.add(findText);
        findPane.add(findTextPane,BorderLayout.EAST);
        return findPane;
     }

    private JPanel constructOptionsPanel () {
    		JPanel optionsPane = new JPanel();
	        optionsPane.setLayout(new BorderLayout());
    	    optionsPane.setBorder(BorderFactory.createEmptyBorder(25, 30, 25, 30));
        JLabel startAddressLabel = new JLabel("Start Address");
        JLabel finishAddressLabel = new JLabel("Finish Address");
        JLabel byteBoundaryLabel = new JLabel("Byte Boundary");
        JLabel displayBytesLabel = new JLabel("Display Bytes");
        JLabel occurencesLabel = new JLabel("Occurences");

        Container findoptionsLabelPane = new JPanel();
        // Labels and fields use matching one-column grids, so each label lines up with the field
        // in the same row; the two lists must be added in the same order.
        findoptionsLabelPane.setLayout(new GridLayout(0,1,3,3));
        findoptionsLabelPane.add(startAddressLabel);
        findoptionsLabelPane.add(finishAddressLabel);
        findoptionsLabelPane.add(byteBoundaryLabel);
        findoptionsLabelPane.add(displayBytesLabel);
        findoptionsLabelPane.add(occurencesLabel);
        optionsPane.add(findoptionsLabelPane,BorderLayout.WEST);
        
        startField = new JTextField(dvMemoryFind.startAddress,10);
        finishField = new JTextField(dvMemoryFind.finishAddress,10);
        // Numeric options are shown as decimal text and parsed back with Integer.valueOf, so hex
        // is accepted only in the address fields.
        boundaryField = new JTextField(Integer.toString(dvMemoryFind.byteBoundary),10);
        bytesField = new JTextField(Integer.toString(dvMemoryFind.displayBytes),10);
        occurenceField = new JTextField(Integer.toString(dvMemoryFind.occurences),10);
        
        startField.addKeyListener(this);
        finishField.addKeyListener(this);
        boundaryField.addKeyListener(this);
        bytesField.addKeyListener(this);
        occurenceField.addKeyListener(this);
        
        Container findoptionsTextPane = new JPanel();
        findoptionsTextPane.setLayout(new GridLayout(0,1,3,3));
        findoptionsTextPane.add(startField);
        findoptionsTextPane.add(finishField);
        findoptionsTextPane.add(boundaryField);
        findoptionsTextPane.add(bytesField);
        findoptionsTextPane.add(occurenceField);
        optionsPane.add(findoptionsTextPane,BorderLayout.EAST);
        return optionsPane;
     }
    
    /**
     * doFindInMemory takes the panel information and creates a new dialog to perform the find to display the results
     *
     */
    public void doFindInMemory() {
        // Both callers here run this only after checkValidFields has accepted the fields, so the
        // three integer parses below succeed.
        dvMemoryFind.findText = findText.getText();
        dvMemoryFind.startAddress = startField.getText();
        dvMemoryFind.finishAddress = finishField.getText();
        dvMemoryFind.displayBytes = Integer.valueOf(bytesField.getText());
        dvMemoryFind.byteBoundary = Integer.valueOf(boundaryField.getText());
        dvMemoryFind.occurences = Integer.valueOf(occurenceField.getText());
        
  	    Dvifm tempIFM = DvUtils.getTheIFM();
  	    // Default properties (15) turn on all four frame controls, and the title carries the
  	    // search text.
  	    JInternalFrame tempJIF = tempIFM.createNewFrame("Memory Find - " + dvMemoryFind.findText, tempIFM.getDefaultProperties(), 6);
  	    Dumpviewer.addIFrameToDesktop(tempJIF, 325, 470, 300, 75);
  	    // The results frame gets the DvMemoryFind just updated, and DoFindResults is called on it
  	    // at once.
  	    DvMemoryFindResults dvFind = new DvMemoryFindResults(tempJIF,dvConsole,dvMemoryFind);
  	    dvFind.DoFindResults();
    }
    
    /**
     * checkValidFields checks that the fields on the find dialog are formatted correctly
     *
     * @return  true if all fields are OK otherwise false
     */
    public boolean checkValidFields() {
    	// Check the find criteria is valid and displays an appropriate error message if not
    	boolean validFields = true;
        String localFindText = findText.getText();
        String localStartField = startField.getText();
        String localFinishField = finishField.getText();
        // Non-numeric text in these three fields shows a message and returns false.
        int localBytesField, localBoundaryField, localOccurenceField;
        try {
            // Parsing goes display bytes, boundary, occurrences; the first bad value ends it, and
            // the message names all three.
            localBytesField = Integer.valueOf(bytesField.getText());
            localBoundaryField = Integer.valueOf(boundaryField.getText());
            localOccurenceField = Integer.valueOf(occurenceField.getText());
        }
        catch (NumberFormatException e0) {
            JOptionPane.showMessageDialog(null, "Byte Boundary, Display Bytes and Occurences must be numbers");
            return false;
        }
        
        // -1 marks an address field left blank; a blank field skips parsing and also skips the
        // start-versus-finish check.
        long startAddress = -1, endAddress = -1;
        DvUtils.writetoTrace("Find " + findText.getText());
        if (!localStartField.equals("")) {
        	try {
        		// Addresses are parsed as hex; a bad start address returns at once with focus on
        		// its field, before the finish address is looked at.
        		startAddress = DvUtils.hexToLong(localStartField);
        		DvUtils.writetoTrace("StartAddress = " + startAddress);
        	}
        	catch (NumberFormatException e1) {
        		validFields = false;
                JOptionPane.showMessageDialog(null, "Invalid Start Address");
                startField.requestFocus();
        		return validFields;
            }
        }

        if (!localFinishField.equals("")) {
        	try {
        		endAddress = DvUtils.hexToLong(localFinishField);
        		DvUtils.writetoTrace("endAddress = " + endAddress);
        	}
        	catch (NumberFormatException e2) {
        		validFields = false;
                JOptionPane.showMessageDialog(null, "Invalid finish Address");
                finishField.requestFocus();
        		return validFields;
            }
        }

        // Only the first failing rule shows a message and takes focus, in this order: empty search
        // text, start above finish, boundary, display bytes, occurrences.
        if (findText.getText().equals("")) {
            validFields = false;
            JOptionPane.showMessageDialog(null, "A search string must be entered.");
            findText.requestFocus();
        }
        else if ((startAddress != -1) && (endAddress != -1) && (startAddress > endAddress)) {
                validFields = false;
                JOptionPane.showMessageDialog(null, "Start Address must be less than finish Address");
                startField.requestFocus();
        }
        else if ((localBoundaryField < 1) || (localBoundaryField > 100)) {
        	validFields = false;
            JOptionPane.showMessageDialog(null, "Boundary must be in the range 1 to 100");
            boundaryField.requestFocus();
        }
        else if (localBytesField < 1) {
        	validFields = false;
            JOptionPane.showMessageDialog(null, "Display bytes must be greater than " + 1);
            bytesField.requestFocus();
        }
        else if ((localOccurenceField < 1) || (localOccurenceField > Short.MAX_VALUE)) {
        	validFields = false;
            JOptionPane.showMessageDialog(null, "Occurrences must be in the range " + "0 to " + Short.MAX_VALUE + " ");
            occurenceField.requestFocus();
        }
        return validFields;
    }
    
    /**
     * FindInMemory Handles button presses
     * actionPerformed  All the work for an  action is done here
     * @param  ActionEvent e The action data
     */
    public void actionPerformed (ActionEvent e) {
        // Find leaves the dialog open after starting a search, so another search can be run from
        // it.
        if (e.getSource() == findButton) {
    	    DvUtils.writetoTrace("Find Button action in FindInMemory");
    	    if (checkValidFields())
    	    	doFindInMemory();
    	}
        else if (e.getSource() == cancelButton){
    	    DvUtils.writetoTrace("Cancel Button action in FindInMemory");
    	    // Cancel only hides the frame; it stays in Dvifm's frame list.
    	    jif.setVisible(false);
    	}
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * keyPressed Handles keypresses
     * keyPressed  All the work for a keypress is done here
     * @param  KeyEvent e The key data
     */
    public void keyPressed(KeyEvent e) {
    	// Takes the same path as the Find button: validate, then search.
    	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
    	    DvUtils.writetoTrace("Enter Key pressed in findText field");
    	    if (checkValidFields())
    	    	doFindInMemory();
    	}
    }

    public void keyReleased(KeyEvent e) {
    }
    
}
