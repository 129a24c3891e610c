/*
 * Splits a formatted trace into lines and shows them PAGE_LINES at a time in a read-only
 * monospaced text area. The two buttons move the start index first, and showPage redraws the text
 * and retitles the frame on each move.
 */
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.DvTraceFmtPluginGui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The formatted trace shown a page of lines at a time, with buttons to page back and forward.
 */
public class DvTraceScroller implements ActionListener {
	public static final int PAGE_LINES = 100;

	JInternalFrame jif;
	DvConsole dvConsole;
	DvTraceFmtPluginGui plugin;
	Vector lines = new Vector();
	/**
	 * Index of the top line shown. It is always a multiple of PAGE_LINES.
	 */
	int first = 0;
	JTextArea jtext;
	JButton backButton = new JButton("<<<");
	JButton nextButton = new JButton(">>>");

	public DvTraceScroller(JInternalFrame jif, DvConsole dvConsole, DvTraceFmtPluginGui plugin, String trace) {
		this.jif = jif;
		this.dvConsole = dvConsole;
		this.plugin = plugin;
		// StringTokenizer skips empty tokens, so blank lines in the trace are dropped.
		StringTokenizer st = new StringTokenizer(trace, "\n");
		while (st.hasMoreTokens()) {
			lines.add(st.nextToken());
		}
		jtext = new JTextArea("", 8, 25);
		jtext.setEditable(false);
		jtext.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(backButton, BorderLayout.WEST);
		panel.add(nextButton, BorderLayout.EAST);
		backButton.addActionListener(this);
		nextButton.addActionListener(this);
		DvUtils.getTheIFM().addContentToFrame(jif, jtext, panel);
		showPage();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == backButton) {
			// For example, with 250 lines, forward moves first from 0 to 100 to 200 and then
			// stops, since 300 is not below 250. Back from 200 goes to 100 and never below 0.
			first = Math.max(0, first - PAGE_LINES);
		} else if (first + PAGE_LINES < lines.size()) {
			first += PAGE_LINES;
		}
		showPage();
	}

	private void showPage() {
		StringBuffer page = new StringBuffer();
		int last = Math.min(lines.size(), first + PAGE_LINES);
		for (int i = first; i < last; i++) {
			page.append(lines.get(i)).append("\n");
		}
		jtext.setText(page.toString());
		jtext.setCaretPosition(0);
		jif.setTitle("Trace Scroller lines " + (first + 1) + "-" + last + " of " + lines.size());
	}
}
