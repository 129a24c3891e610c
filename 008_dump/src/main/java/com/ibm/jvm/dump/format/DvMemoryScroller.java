/*
 * Shows a scrollable hex view of dump memory inside an internal frame. Each view is fetched by
 * sending a DIS MEM command for one 256-byte page to the console, polling the shared Dumpviewer
 * flag until the reply is saved, and joining the saved Vector of output lines into the text area.
 * The six step buttons move currentAddr by a line, half a page or a page and refetch, while GO
 * jumps to a typed hex address. currentAddr is the only position state: a step changes it in place
 * and is undone if its fetch fails, and GO replaces it only after a successful fetch.
 */
package com.ibm.jvm.dump.format;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DvMemoryScroller implements ActionListener {
	long current;

	Dvifm theIFM = DvUtils.getTheIFM();
	JInternalFrame jif;
	DvConsole dvConsole;
	/**
	 * Start address of the page on display; stepping changes it in place through offsetBy, and GO
	 * replaces it with a new DvAddress.
	 */
	DvAddress currentAddr;
	long startMemoryAddr;
	long memorySize;
	JTextArea jtext;
	JTextField jtext1;
	String memoryAsString;
	Font thisFont;
	JPanel panel;
	JPanel upButtonPanel;
	JPanel downButtonPanel;
	JButton oneLineUpBtn;
	JButton halfPageUpBtn;
	JButton onePageUpBtn;
	JButton oneLineDownBtn;
	JButton halfPageDownBtn;
	JButton onePageDownBtn;
	JButton goButton;
	/**
	 * Step sizes in bytes; with 16 bytes per line, half a page is 8 lines and a page is 16 lines.
	 */
	public static final int ONE_LINE = 16;
	public static final int HALF_PAGE = 128;
	public static final int ONE_PAGE = 256;

	/**
	 * This constructor allows to: - start at address 0 - start at a user
	 * specific address
	 */
	public DvMemoryScroller(JInternalFrame jif, DvConsole dvConsole) {
		this.jif = jif;
		this.dvConsole = dvConsole;
		startMemoryAddr = 0;
		currentAddr = new DvAddress(startMemoryAddr);
		memorySize = 512;
		constructWindow(startMemoryAddr);
		// If the first fetch at address 0 fails, the text area stays empty and the address field
		// turns into a prompt for a start address.
		if (true == getMemoryDetails(currentAddr)) {
			displayMemory();
		} else {
			DvUtils.writetoTrace(" Unable to getMemoryDetails for 0x"
					+ Long.toHexString(currentAddr.getAddressAsLong()));
			jtext1.setText("Enter address");
		}
	}

	/**
	 * Fixed address, fixed size
	 */
	public DvMemoryScroller(JInternalFrame jif, DvConsole dvConsole,
			DvAddress currentAddr, long memorySize) {
		this.jif = jif;
		this.dvConsole = dvConsole;
		this.currentAddr = currentAddr;
		startMemoryAddr = this.currentAddr.getAddressAsLong();
		this.memorySize = memorySize;
		constructWindow(startMemoryAddr);
		if (true == getMemoryDetails(this.currentAddr)) {
			displayMemory();
		} else {
			DvUtils.writetoTrace(" Unable to getMemoryDetails for 0x"
					+ Long.toHexString(this.currentAddr.getAddressAsLong()));
		}
	}

	/**
	 * Builds the read-only text area and a BorderLayout control panel, with back buttons to the
	 * west, forward buttons to the east, and the address field plus GO to the south. The field
	 * starts with addr in hex, without a 0x prefix.
	 */
	private void constructWindow(long addr) {

		thisFont = new Font("Monospaced", Font.PLAIN, 12);
		jtext = new JTextArea("", 8, 25);
		jtext.setEditable(false);
		jtext.setFont(thisFont);

		// Construct a panel - Flow layout by default
		panel = new JPanel();

		// Change the layout of this panel
		panel.setLayout(new BorderLayout());
		theIFM.addContentToFrame(jif, jtext, panel);

		upButtonPanel = new JPanel();
		downButtonPanel = new JPanel();
		JPanel registerPrompt = new JPanel();

		// Address input
		jtext1 = new JTextField(Long.toHexString(addr), 16);
		jtext1.setFont(thisFont);

		goButton = new JButton("GO!");
		goButton.setToolTipText("Press this to go to address specified.");

		oneLineUpBtn = new JButton("<");
		halfPageUpBtn = new JButton("<<");
		onePageUpBtn = new JButton("<<<");

		oneLineDownBtn = new JButton(">");
		halfPageDownBtn = new JButton(">>");
		onePageDownBtn = new JButton(">>>");

		oneLineUpBtn.setToolTipText("Click to move one line back in memory.");
		halfPageUpBtn
				.setToolTipText("Click to move half a page back in memory.");
		onePageUpBtn.setToolTipText("Click to move one page back in memory.");

		oneLineDownBtn
				.setToolTipText("Click to move one line forward in memory.");
		halfPageDownBtn
				.setToolTipText("Click to move half a page forward in memory.");
		onePageDownBtn
				.setToolTipText("Click to move one a page forward in memory.");

		oneLineUpBtn.addActionListener(this);
		halfPageUpBtn.addActionListener(this);
		onePageUpBtn.addActionListener(this);
		oneLineDownBtn.addActionListener(this);
		halfPageDownBtn.addActionListener(this);
		onePageDownBtn.addActionListener(this);

		upButtonPanel.add(oneLineUpBtn);
		upButtonPanel.add(halfPageUpBtn);
		upButtonPanel.add(onePageUpBtn);
		// Forward buttons are added largest first, so the two groups mirror each other around the
		// view.
		downButtonPanel.add(onePageDownBtn);
		downButtonPanel.add(halfPageDownBtn);
		downButtonPanel.add(oneLineDownBtn);

		registerPrompt.add(jtext1);
		registerPrompt.add(goButton);
		goButton.addActionListener(this);

		panel.add(upButtonPanel, BorderLayout.WEST);
		panel.add(downButtonPanel, BorderLayout.EAST);
		panel.add(registerPrompt, BorderLayout.SOUTH);
	}

	/**
	 * Fetch the memory at _addr_ into memoryAsString
	 */
	private boolean getMemoryDetails(DvAddress addr) {
		// Returns false when the wait is interrupted, when no output was saved, or when the output
		// is not a Vector; only a Vector of lines fills memoryAsString.
		boolean allOK = true;
		Vector vec = null;

		memoryAsString = "";

		// Construct the command
		String cmd = "DIS MEM(";
		// The command takes the form DIS MEM(<address in hex>,256); it always asks for ONE_PAGE
		// bytes.
		cmd += addr.convertToHex() + ","; // append the address to DIS MEM()
		cmd += ONE_PAGE; // append size
		cmd += ")";

		// The flag is raised before the command is issued so the loop below cannot exit on a stale
		// value; the loop checks every 100 ms until the flag is cleared outside this method.
		Dumpviewer.waitingOnConsoleCommand = true;
		DvUtils.writetoTrace("Command issued: " + cmd);
		dvConsole.execValidCommand(cmd);

		while (true == Dumpviewer.waitingOnConsoleCommand) {
			try { // Sleep for a while
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}

		if (null != Dumpviewer.savedConsoleOutput) {
			try {
				vec = (Vector) Dumpviewer.savedConsoleOutput;
			} catch (ClassCastException cce) {
				return false;
			}
		}

		if (null != vec) {

			for (int i = 0; i < vec.size(); i++) {
				memoryAsString += vec.get(i) + "\n";
			}

			// Remove the first character and the trailing newline
			StringBuffer bfs = new StringBuffer(memoryAsString);
			// Example: lines "a" and "b" join to "a\nb\n"; dropping the last character gives
			// "a\nb", and dropping the first gives "\nb".
			bfs.deleteCharAt(bfs.length() - 1);
			bfs.deleteCharAt(0);
			memoryAsString = bfs.toString();
		} else {
			allOK = false;
		}
		return allOK;
	}

	/**
	 * output memory details according to the current currentAddr
	 */
	private void displayMemory() {
		// Titles the frame with the current address, so the title follows every successful step or
		// jump.
		String curMemoryDetails = "Memory Scroller " + currentAddr.convertToHex();
		DvUtils.writetoTrace(" Into displayMemory (" + curMemoryDetails + ")");
		jif.setTitle(curMemoryDetails);
		jtext.setText(memoryAsString);
	}

	public void actionPerformed(ActionEvent e) {
		// Signed byte offset for a step: negative for the back buttons and positive for the
		// forward ones.
		long nRepresentation = 0;
		boolean wasGoPressed = false;

		if (e.getSource() == oneLineUpBtn) {
			DvUtils.writetoTrace("OneLineUpBtn pressed in Memory Scroller");
			nRepresentation -= ONE_LINE;
		} else if (e.getSource() == halfPageUpBtn) {
			DvUtils.writetoTrace("halfPageUpBtn pressed in Memory Scroller");
			nRepresentation -= HALF_PAGE;
		} else if (e.getSource() == onePageUpBtn) {
			DvUtils.writetoTrace("onePageUpBtn pressed in Memory Scroller");
			nRepresentation -= ONE_PAGE;
		} else if (e.getSource() == oneLineDownBtn) {
			DvUtils.writetoTrace("oneLineDownBtn pressed in Memory Scroller");
			nRepresentation += ONE_LINE;
		} else if (e.getSource() == halfPageDownBtn) {
			DvUtils.writetoTrace("halfPageDownBtn pressed in Memory Scroller");
			nRepresentation += HALF_PAGE;
		} else if (e.getSource() == onePageDownBtn) {
			DvUtils.writetoTrace("onePageDownBtn pressed in Memory Scroller");
			nRepresentation += ONE_PAGE;
		} else if (e.getSource() == goButton) {
			DvUtils.writetoTrace("goButton pressed in Memory Scroller ("
					+ jtext1.getText());
			wasGoPressed = true;

			String userInput = jtext1.getText();
			DvUtils.writetoTrace("goButton pressed in Memory Scroller ("
					+ userInput + ")");
			nRepresentation = ONE_PAGE;
		} else {
			DvUtils.writetoTrace("Non Button action in Memory Scroller");
			return;
		}

		if (false == wasGoPressed) {
			// Example: at 0x1000, << passes -128 to offsetBy, aiming at 0xF80 before the refetch.
			long temp = currentAddr.getAddressAsLong() + nRepresentation;
			boolean stepped = false;
			try {

				currentAddr.offsetBy(nRepresentation);
				stepped = true;
			} catch (DvAddressException dae) {
				DvUtils.writetoTrace("Address out of Range");
			}
			DvUtils.writetoTrace("Memory Start = "
					+ currentAddr.convertToHex());
			if (true == getMemoryDetails(currentAddr)) {
				displayMemory();
			} else {
				DvUtils.writetoTrace(" Unable to getMemoryDetails for 0x"
						+ Long
								.toHexString(currentAddr.getAddressAsLong()));
				try {

					// Only a step that was actually applied is reversed, so a failed fetch leaves
					// the address where it was before the click.
					if (stepped) {
						currentAddr.offsetBy(-nRepresentation);
					}
				} catch (DvAddressException dae) {

				}
			}
		} else {
			// Check that a hex value has been entered
			DvAddress temp;
			String userInput = jtext1.getText();
			try {
				// Accepts input with or without a 0x prefix; input that is not hex goes to the
				// catch below and is echoed back as ERROR:<input>.
				userInput = DvUtils.remove0x(userInput);
				long v = Long.parseLong(userInput, 16);
				temp = new DvAddress(v);

				// currentAddr and startMemoryAddr change only after the new page has been read, so
				// a failed jump keeps the old view and marks the field as an error.
				if (true == getMemoryDetails(temp)) {
					currentAddr = temp;
					startMemoryAddr = v;
					displayMemory();
				} else {
					DvUtils
							.writetoTrace(" Unable to getMemoryDetails for 0x"
									+ Long
											.toHexString(currentAddr
													.getAddressAsLong()));
					jtext1.setText("ERROR:" + userInput);
				}
			} catch (NumberFormatException ex) {
				jtext1.setText("ERROR:" + userInput);
				currentAddr.getAddressAsLong();
			}
		}
	}
}
