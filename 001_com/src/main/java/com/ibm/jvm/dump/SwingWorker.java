package com.ibm.jvm.dump;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the Swing event thread.
 */
public abstract class SwingWorker {

	public abstract Object construct();

	public void finished() {
	}

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				construct();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		}).start();
	}
}
