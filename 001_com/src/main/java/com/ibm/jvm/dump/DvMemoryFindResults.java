package com.ibm.jvm.dump;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
* This class handles the dump viewer Memory Find Results window.
*/
public class DvMemoryFindResults implements ActionListener {

  Dvifm theIFM = DvUtils.getTheIFM();
  JInternalFrame jif;
  DvConsole dvConsole;
  DvMemoryFind dvMemoryFind;
  int occurrencesToFind;
  String findString;
  JTextArea jtext;
  String resultsAsString;
  static String waitPrompt = "\nSearching....results will appear shortly....";

  Font thisFont;
  JPanel panel;
  JButton findNextBtn;
  JButton cancelBtn;

  /**
  * Config the Find Results window.
  */
  public DvMemoryFindResults(JInternalFrame jif, DvConsole dvConsole, DvMemoryFind dvMemoryFind ) {
    this.jif = jif;
    this.dvConsole = dvConsole;
    this.dvMemoryFind = dvMemoryFind;

    constructWindow();

    // Create findString; a numeric search text is searched for as a pointer
    findString = "FINDPTR ";
    try {
      // Long.decode accepts decimal, 0x/# hex and leading-0 octal, so any such text becomes a
      // pointer search; anything else falls back to a plain FIND.
      Long.decode(dvMemoryFind.findText);
    }
    catch (NumberFormatException e) {
      findString = "FIND ";
    }
    // Builds "FINDPTR text,start,finish,boundary,display,occurrences"; for text 0x1234 the command
    // starts "FINDPTR 0x1234,".
    findString = findString + dvMemoryFind.findText + ",";
    findString = findString + dvMemoryFind.startAddress + ",";
    findString = findString + dvMemoryFind.finishAddress + ",";
    findString = findString + dvMemoryFind.byteBoundary + ",";
    findString = findString + dvMemoryFind.displayBytes + ",";
    findString = findString + dvMemoryFind.occurences;

    occurrencesToFind = dvMemoryFind.occurences;

  }

  public void DoFindResults() {

    // getFindResults blocks while polling the console, so it runs in construct and the text area
    // is only updated from finished.
    final SwingWorker worker = new SwingWorker() {
      boolean resultFound = false;

      // This method will get FindResults
      public Object construct() {

        Object returnVal = null;

        resultFound = getFindResults(findString);

        // Return value unimportant
        return returnVal;
      }

      // Show the results once the search has completed
      public void finished() {
        displayResults(resultFound);
      }
    };

    worker.start();

  }

  /**
  * Construct the window.
  */
  private void constructWindow() {

    JPanel panel = new JPanel();

    // set font
    thisFont = new Font("Monospaced", Font.PLAIN, 12);

    jtext = new JTextArea("", 8, 25);
    jtext.setEditable(false);
    jtext.setFont(thisFont);

    theIFM.addContentToFrame(jif, jtext, panel);

    // now buttons
    findNextBtn = new JButton("Find Next");
    cancelBtn = new JButton("Cancel");
    panel.add(findNextBtn);
    panel.add(cancelBtn);
    findNextBtn.setToolTipText("Click this button to find Next occurence.");
    cancelBtn.setToolTipText("Click this button to cancel Find.");

    // Set up listeners for the button events
    findNextBtn.addActionListener(this);
    cancelBtn.addActionListener(this);

    // initialise the text area
    jtext.setText(waitPrompt);

  }

  /**
  * Get results from console.
  */
  final boolean getFindResults (String message) {

    resultsAsString = "";

    DvUtils.writetoTrace("Find string = " + message);
    // The flag is set before the command is issued, as its answer may come first, and cleared
    // elsewhere; the loop polls every 100 ms with no timeout, and an interrupt does not end the wait.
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

    boolean resultsFound = false;
    if (Dumpviewer.savedConsoleOutput instanceof Vector) {
      Vector resultsVector = (Vector)Dumpviewer.savedConsoleOutput;

      // Add loop to dump contents of resultVector
      for (int i = 0 ; i < resultsVector.size(); i++ ) {
        System.out.println("\nLine  " + i + " " + resultsVector.get(i));
      }

      // More than two entries, the first not the console's no-match text, means hits were
      // returned; otherwise entry 0 holds the console's no-match or error text.
      if (resultsVector.size() > 2 && !String.valueOf(resultsVector.get(0)).contains("No occurrence")) {
        resultsFound = true;

        // Get the relevant result by entry number
        // if more than one result we need to skip over results
        int resultEntryWanted = occurrencesToFind;
        // Entry numbers shift by one when several occurrences are asked for; occurrences 3 reads
        // entry 4, while 1 reads entry 1.
        if (occurrencesToFind > 1 ) {
          resultEntryWanted++;
        }
        // With fewer occurrences found than asked for, the limit note is missing and fewer "#n"
        // lines come first; the detail is then the first Vector entry.
        if (resultEntryWanted >= resultsVector.size() || !(resultsVector.get(resultEntryWanted) instanceof Vector)) {
          resultEntryWanted = 0;
          while (resultEntryWanted < resultsVector.size() - 1 && !(resultsVector.get(resultEntryWanted) instanceof Vector)) {
            resultEntryWanted++;
          }
        }

        // resultToDisplay is the result to be displayed
        Vector resultToDisplay = (Vector)resultsVector.get(resultEntryWanted);

        for (int i = 0 ; i < resultToDisplay.size(); i++ ) {
          System.out.println("\nLine  " + i + " " + resultToDisplay.get(i));
          resultsAsString = resultsAsString + resultToDisplay.get(i) + "\n";
        }
        // now delete the return at the end and also the first character at the beginning
        StringBuffer b = new StringBuffer(resultsAsString);
        // The selected entry must yield at least one line, or these deletes go out of bounds on an
        // empty buffer.
        b.deleteCharAt(b.length() - 1);
        b.deleteCharAt(0);
        resultsAsString = b.toString();

        if (occurrencesToFind > 1 ) {
          resultsAsString = resultsAsString + "\n";
          // The "#n" entries before the detail, after the limit note when there is one, are
          // appended after the detail as summary lines.
          for (int i = (resultEntryWanted > occurrencesToFind) ? 1 : 0 ; i < resultEntryWanted; i++ ) {
            System.out.println("\nLine  " + i + " " + resultsVector.get(i));
            resultsAsString = resultsAsString + "\n" + resultsVector.get(i);
          }
        }
      }
      else {
        // Only no returns string
        resultsAsString = resultsVector.get(0) + "\n";
      }
    }
    else if (Dumpviewer.savedConsoleOutput instanceof String) {
      // A plain String answer is shown as is and leaves resultsFound false, which disables Find
      // Next.
      resultsAsString = Dumpviewer.savedConsoleOutput + "\n";
    }
    else {
      resultsAsString = "Unexpected response from console\n";
    }
    return resultsFound;
  }  // end getFindResults

  /**
  * Display results in window.
  */
  final void displayResults (boolean resultsFound) {
    // Now display results string from getFindResults
    jtext.setText(resultsAsString);
    if(!resultsFound)
    {
      // Find Next is never re-enabled by this class once a search finds nothing.
      findNextBtn.setEnabled(false);
    }
  }  // end displayResults

  /**
  * Handle button events.
  */
  public void actionPerformed( ActionEvent event ) {

    if (event.getSource() == findNextBtn) {
      DvUtils.writetoTrace("findNextBtn pressed in FindResults");

      jtext.setText(waitPrompt);

      // Find Next sends FN and asks for a single occurrence, so the detail comes from entry 1.
      occurrencesToFind = 1;
      findString = "FN" ;
      DoFindResults();

    }
    else if (event.getSource() == cancelBtn) {
      DvUtils.writetoTrace("cancelBtn pressed in FindResults");
      // Cancel only hides the frame; it does not stop a search in progress.
      jif.setVisible(false);
    }
  }

}
