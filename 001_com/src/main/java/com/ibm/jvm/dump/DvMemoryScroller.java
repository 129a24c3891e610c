package com.ibm.jvm.dump;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
* This class handles the dump viewer Memory Scroller window.
*/
public class DvMemoryScroller implements ActionListener {

  long current;
  Dvifm theIFM = DvUtils.getTheIFM();
  JInternalFrame jif;
  DvConsole dvConsole;
  DvAddress currentAddr;
  long startMemoryAddr;
  long MemorySize;
  JTextArea jtext;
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

  public static final int ONE_LINE = 0x10; // 16 bytes
  public static final int HALF_PAGE = 0x100; // 256 bytes
  public static final int ONE_PAGE = 0x200; // 512 bytes


  /**
  * Config the Memory Scroller window.
  */
  public DvMemoryScroller(JInternalFrame jif, DvConsole dvConsole, DvAddress currentAddr, long memorySize ) {
    this.jif = jif;
    this.dvConsole = dvConsole;
    this.currentAddr = currentAddr;

    // The first address is kept as the fixed lower bound; scrolling stays within startMemoryAddr
    // to startMemoryAddr + memorySize.
    startMemoryAddr = currentAddr.getAddressAsLong();
    MemorySize = memorySize;
    // The text area must exist before the first fetch and display.
    constructWindow();
    getMemoryDetails(this.currentAddr);
    displayMemory();
  }

  /**
  * Construct the window.
  */
  private void constructWindow() {

    // set font
    thisFont = new Font("Monospaced", Font.PLAIN, 12);

    jtext = new JTextArea("", 8, 25);
    jtext.setEditable(false);
    jtext.setFont(thisFont);

    panel = new JPanel();
    panel.setLayout(new BorderLayout());

    theIFM.addContentToFrame(jif, jtext, panel);

    // now button panels
    upButtonPanel = new JPanel();
    downButtonPanel = new JPanel();

    // now buttons
    oneLineUpBtn = new JButton(">");
    halfPageUpBtn = new JButton(">>");
    onePageUpBtn = new JButton(">>>");
    oneLineDownBtn = new JButton("<");
    halfPageDownBtn = new JButton("<<");
    onePageDownBtn = new JButton("<<<");

    oneLineUpBtn.setToolTipText("Click this button to move one line up.");
    halfPageUpBtn.setToolTipText("Click this button to move half a page up.");
    onePageUpBtn.setToolTipText("Click this button to move one page up.");
    oneLineDownBtn.setToolTipText("Click this button to move one line down.");
    halfPageDownBtn.setToolTipText("Click this button to move half a page down.");
    onePageDownBtn.setToolTipText("Click this button to move one a page down.");

    // Set up listeners for the button events
    oneLineUpBtn.addActionListener(this);
    halfPageUpBtn.addActionListener(this);
    onePageUpBtn.addActionListener(this);
    oneLineDownBtn.addActionListener(this);
    halfPageDownBtn.addActionListener(this);
    onePageDownBtn.addActionListener(this);

    // Add buttons to buttons panels
    upButtonPanel.add(oneLineUpBtn);
    upButtonPanel.add(halfPageUpBtn);
    upButtonPanel.add(onePageUpBtn);
    downButtonPanel.add(onePageDownBtn);
    downButtonPanel.add(halfPageDownBtn);
    downButtonPanel.add(oneLineDownBtn);

    // Add button panels to the main panel
    panel.add(upButtonPanel,BorderLayout.EAST);
    panel.add(downButtonPanel,BorderLayout.WEST);

  }

  /**
  * Get memory details from console.
  */
  private void getMemoryDetails(DvAddress startAddr) {

    memoryAsString = "";

    // Always fetches one page from the current address; the length goes out in decimal, as 512.
    String message = "DIS MEM(" + startAddr.convertToHex() + "," + ONE_PAGE + ")";
    // The wait below runs on the caller's thread, including the button handler, until another
    // thread clears the flag; there is no timeout. The flag is raised before the command starts,
    // as its answer may come first.
    Dumpviewer.waitingOnConsoleCommand = true;
    dvConsole.execValidCommand(message);

    while(true == Dumpviewer.waitingOnConsoleCommand) {
      try {
        Thread.sleep(100);
      }
      catch (java.lang.InterruptedException e) {
        System.out.println("\nInterruptedException");
      }
    }

    // This window expects the console to answer with a Vector of lines; any other answer is
    // shown as it is.
    Object consoleOutput = Dumpviewer.savedConsoleOutput;
    if (!(consoleOutput instanceof Vector)) {
      memoryAsString = String.valueOf(consoleOutput);
      return;
    }
    Vector memoryVector = (Vector)consoleOutput;

    for (int i = 0 ; i < memoryVector.size(); i++ ) {
      memoryAsString = memoryAsString + memoryVector.get(i) + "\n";
    }

    // now delete the return at the end and also the first character at the beginning
    StringBuffer b = new StringBuffer(memoryAsString);
    // Needs a non-empty response; an empty one makes these deletes go out of bounds.
    b.deleteCharAt(b.length() - 1);
    b.deleteCharAt(0);
    memoryAsString = b.toString();

  }  // end getMemoryDetails

  /**
  * Display memory.
  */
  private void displayMemory () {
    String displayString = "Memory Scroller " ;

    displayString = displayString + currentAddr.convertToHex();
    jif.setTitle(displayString);

    // Now display memory string from getMemoryDetails
    jtext.setText(memoryAsString);

  }

  /**
  * Handle button events.
  */
  public void actionPerformed( ActionEvent event ) {
    long delta = 0;

    if (event.getSource() == oneLineUpBtn) {
      DvUtils.writetoTrace("OneLineUpBtn pressed in Memory Scroller");
      // Up buttons move to lower addresses and down buttons to higher ones.
      delta = delta - ONE_LINE;
    }
    else if (event.getSource() == halfPageUpBtn) {
      DvUtils.writetoTrace("halfPageUpBtn pressed in Memory Scroller");
      delta = delta - HALF_PAGE;
    }
    else if (event.getSource() == onePageUpBtn) {
      DvUtils.writetoTrace("onePageUpBtn pressed in Memory Scroller");
      delta = delta - ONE_PAGE;
    }
    else if (event.getSource() == oneLineDownBtn) {
      DvUtils.writetoTrace("oneLineDownBtn pressed in Memory Scroller");
      delta = delta + ONE_LINE;
    }
    else if (event.getSource() == halfPageDownBtn) {
      DvUtils.writetoTrace("halfPageDownBtn pressed in Memory Scroller");
      delta = delta + HALF_PAGE;
    }
    else if (event.getSource() == onePageDownBtn) {
      DvUtils.writetoTrace("onePageDownBtn pressed in Memory Scroller");
      delta = delta + ONE_PAGE;
    }
    else {
      DvUtils.writetoTrace("Non Button action in Memory Scroller");
      return;
    }

    // now add on the delta the the address to scroll
    long addrValue = currentAddr.getAddressAsLong();

    // calculate end of block
    long endAddr = startMemoryAddr + MemorySize;

    // An address equal to endAddr is accepted; with start 0x1000 and size 0x400, 0x1400 is allowed
    // and 0x1410 is rejected.
    long newAddr = addrValue + delta;
    if (newAddr < startMemoryAddr ) {
      DvUtils.writetoTrace("New Address before memory start address");
      return;
    }
    else if (newAddr > endAddr) {
      DvUtils.writetoTrace("New Address beyond memory block");
      return;
    }

    // Valid offset - now move the address and redraw window
    try {
      // If offsetBy throws, the failure is only traced, and the page is refetched at the unchanged
      // address.
      currentAddr.offsetBy(delta);
    } catch (DvAddressException e) {
      DvUtils.writetoTrace("Address out of Range");
    }
    DvUtils.writetoTrace("Memory Start = " + currentAddr.convertToHex());
    getMemoryDetails(currentAddr);
    displayMemory();
  }

}
