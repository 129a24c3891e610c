/*
 * Saves the file history and then exits the JVM with status 0 when the window is closing;
 * doTerminationCode can also be called directly.
 */
package com.ibm.jvm.dump;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DVExitListener extends WindowAdapter {
    DvFileHistory history;

    public DVExitListener(DvFileHistory history) {
        this.history = history;
    }

    public void windowClosing(WindowEvent e) {
        doTerminationCode();
    }

    public void doTerminationCode() {
        history.saveHistoryEntries(); // save the file history before exiting
        System.exit(0);
    }
} // class DVExitListener
