package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.DvMemoryFind;
import com.ibm.jvm.dump.SwingWorker;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Runs a FIND or FINDPTR console command on a worker thread and shows the output in a read-only
 * text area. Find Next re-issues the search as "FN".
 */
public class DvMemoryFindResults implements ActionListener {

	Dvifm theIFM = DvUtils.getTheIFM();

	JInternalFrame jif;
	DvConsole dvConsole;
	DvMemoryFind dvMemoryFind;

	int occurrencesToFind;                // How many occurrence of the search

	String findString;
	JTextArea jtext;
	String resultsAsString;
	static String waitPrompt = "\nSearching....results will appear shortly....";
	Font thisFont;
	JPanel panel;
	JButton findNextBtn;
	JButton cancelBtn;

	public DvMemoryFindResults(JInternalFrame jif,
			DvConsole dvConsole, DvMemoryFind dvMemoryFind) {

		this.jif = jif;
		this.dvConsole = dvConsole;
		this.dvMemoryFind = dvMemoryFind;
		constructWindow();

		// construct the find command
		findString = "FINDPTR ";
		try {
			// FINDPTR is used only when findText decodes as a Long (decimal, 0x/# hex or leading-0
			// octal). For example "0x1000" gives FINDPTR and "abc" gives FIND.
			Long.decode(this.dvMemoryFind.findText);
		} catch (NumberFormatException e1) {
			findString = "FIND ";
		}
		// Fields are comma-separated in this fixed order: text, start, finish, boundary, display
		// bytes, occurrences.
		findString = findString + this.dvMemoryFind.findText + ",";
		findString = findString + this.dvMemoryFind.startAddress + ",";
		findString = findString + this.dvMemoryFind.finishAddress + ",";
		findString = findString + this.dvMemoryFind.byteBoundary + ",";
		findString = findString + this.dvMemoryFind.displayBytes + ",";
		findString = findString + this.dvMemoryFind.occurences;

		occurrencesToFind = this.dvMemoryFind.occurences;
	}

	public void DoFindResults() {

		SwingWorker worker = new SwingWorker() {
			boolean resultFound = false;

			public Object construct() {
				Object result = null;
				// Runs off the event thread because getFindResults blocks. The flag is handed to
				// finished(), which runs on the event thread.
				resultFound = getFindResults(findString);
				return result;
			}

			// Runs on the event-dispatching thread.
			public void finished() {
				displayResults(resultFound);
			}
		};
		worker.start(); // go start worker thread go.
	}

	private void constructWindow() {

		JPanel panel = new JPanel();

		thisFont = new Font("Monospaced", Font.PLAIN, 12);

		jtext = new JTextArea("", 8, 25);
		jtext.setEditable(false);
		jtext.setFont(thisFont);

		theIFM.addContentToFrame(jif, jtext, panel);

		findNextBtn = new JButton("Find Next");
		cancelBtn = new JButton("Cancel");

		panel.add(findNextBtn);
		panel.add(cancelBtn);

		findNextBtn.setToolTipText("Click this button to find Next occurence.");
		cancelBtn.setToolTipText("Click this button to cancel Find.");

		findNextBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		jtext.setText(waitPrompt);
	}

	final boolean getFindResults(String cmd) {
		boolean allOK = true;
		resultsAsString = "";
		int i = 0;

		DvUtils.writetoTrace("Find string = " + cmd);
		// The flag must be set before the command is issued, because the loop below waits for the
		// console to clear it. An interrupt is only printed, and waiting continues.
		Dumpviewer.waitingOnConsoleCommand = true;
		dvConsole.execValidCommand(cmd);
		while (true == Dumpviewer.waitingOnConsoleCommand) {
			try { // Sleep for a while
				Thread.sleep(100);
			} catch (InterruptedException e) {
				System.out.println("\nInterruptedException");
			}
		}

		if (Dumpviewer.savedConsoleOutput instanceof java.util.Vector) {
			Vector vec = (Vector) Dumpviewer.savedConsoleOutput;
			for (i = 0; i < vec.size(); i++) {
			}

			// With n occurrences the detail is element n+1 and elements 1..n are appended as a
			// list. For n=3, detail is element 4 and the list is elements 1, 2, 3; for n=1,
			// detail is element 1. A hit has the memory lines (a Vector) there. Otherwise element
			// 0 ("No occurrence ...") is shown and Find Next gets disabled.
			int detail = (occurrencesToFind > 1) ? occurrencesToFind + 1 : occurrencesToFind;
			// With fewer occurrences found than asked for, the limit note is missing and fewer
			// "#n" elements come first; the detail is then the first Vector element.
			if (vec.size() <= detail || !(vec.get(detail) instanceof Vector)) {
				for (detail = 0; detail < vec.size() - 1 && !(vec.get(detail) instanceof Vector); detail++) {
				}
			}
			if (vec.size() > detail && vec.get(detail) instanceof Vector) {

				Vector foundOccurence = (Vector) vec.get(detail);

				for (int j = 0; j < foundOccurence.size(); j++) {
					resultsAsString += foundOccurence.get(j) + "\n";
				}

				// Remove the first character and the trailing newline
				StringBuffer bufferString = new StringBuffer(resultsAsString);
				bufferString.deleteCharAt(bufferString.length() - 1);
				bufferString.deleteCharAt(0);
				resultsAsString = bufferString.toString();

				if (occurrencesToFind > 1) {
					resultsAsString += "\n";
					for (i = (detail > occurrencesToFind) ? 1 : 0; i < detail; i++) {
						resultsAsString += "\n" + vec.get(i);
					}
				}

			} else {
				allOK = false;
				resultsAsString += vec.get(0) + "\n";
			}

		} else if ((Object) Dumpviewer.savedConsoleOutput instanceof String) {
			allOK = false;
			resultsAsString += (String) (Object) Dumpviewer.savedConsoleOutput + "\n";
		} else {
			allOK = false;
			resultsAsString = "Unexpected response from console\n";
		}
		return allOK;
	}

	final void displayResults(boolean findResultsFound) {

		jtext.setText(resultsAsString);
		if (!findResultsFound) {
			// A failed search cannot be continued with FN.
			findNextBtn.setEnabled(false);
		}
	}

	public void actionPerformed(ActionEvent e) {

		// find next button
		if (e.getSource() == findNextBtn) {
			DvUtils.writetoTrace("findNextBtn pressed in FindResults");
			jtext.setText(waitPrompt);
			// FN continues the previous search, so one occurrence is read from element 1.
			occurrencesToFind = 1;
			findString = "FN";
			DoFindResults();
		}

		// Cancel button
		else if (e.getSource() == cancelBtn) {
			DvUtils.writetoTrace("cancelBtn pressed in FindResults");
			jif.setVisible(false);
			theIFM.removeIFrame(jif, true);
		}
	}
}
