package com.ibm.jvm.dump;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The recently opened files of an application: kept in a file under user.home and shown as
 * numbered items at the end of its File menu; choosing one loads that file again.
 */
public class DvFileHistory {

	public interface IFileHistory {
		String getApplicationName();

		JMenu getFileMenu();

		void loadFile(String pathname);
	}

	static final int MAX_ENTRIES = 4;

	IFileHistory owner;
	Vector pathnames = new Vector();
	int firstItem;
	/** The format file and working directory chosen last; kept in the history file as FF= and WD= lines. */
	String ffName = "";
	String wdName = "";

	public DvFileHistory(IFileHistory owner) {
		this.owner = owner;
	}

	File historyFile() {
		return new File(System.getProperty("user.home"), "." + owner.getApplicationName().toLowerCase() + ".history");
	}

	/** Reads the saved entries and adds them to the File menu. */
	public void initFileMenuHistory() {
		firstItem = owner.getFileMenu().getItemCount();
		try (BufferedReader in = new BufferedReader(new FileReader(historyFile()))) {
			String line;
			while ((line = in.readLine()) != null && pathnames.size() < MAX_ENTRIES) {
				if (line.startsWith("FF=")) ffName = line.substring(3);
				else if (line.startsWith("WD=")) wdName = line.substring(3);
				else if (line.length() > 0) pathnames.add(line);
			}
		} catch (IOException e) {
			// no history yet
		}
		showEntries();
	}

	/** Puts a pathname first in the list, dropping an older copy and the oldest past the limit. */
	public void insertPathname(String pathname) {
		pathnames.remove(pathname);
		pathnames.insertElementAt(pathname, 0);
		if (pathnames.size() > MAX_ENTRIES) pathnames.setSize(MAX_ENTRIES);
		showEntries();
	}

	public void saveHistoryEntries() {
		try (PrintWriter out = new PrintWriter(new FileWriter(historyFile()))) {
			if (ffName.length() > 0) out.println("FF=" + ffName);
			if (wdName.length() > 0) out.println("WD=" + wdName);
			for (int i = 0; i < pathnames.size(); i++) out.println(pathnames.get(i));
		} catch (IOException e) {
			System.err.println("Unable to save file history: " + e.getMessage());
		}
	}

	public String getFFName() {
		return ffName;
	}

	public void setFFName(String name) {
		ffName = name;
	}

	public String getWDName() {
		return wdName;
	}

	public void setWDName(String name) {
		wdName = name;
	}

	void showEntries() {
		JMenu menu = owner.getFileMenu();
		while (menu.getItemCount() > firstItem) menu.remove(firstItem);
		if (pathnames.size() > 0) menu.addSeparator();
		for (int i = 0; i < pathnames.size(); i++) {
			final String pathname = (String) pathnames.get(i);
			JMenuItem item = new JMenuItem((i + 1) + " " + pathname);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertPathname(pathname);
					owner.loadFile(pathname);
				}
			});
			menu.add(item);
		}
	}
}
