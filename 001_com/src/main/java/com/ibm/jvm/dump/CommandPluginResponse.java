package com.ibm.jvm.dump;

import java.util.Observable;

/**
 * CommandPluginResponse is the observable returned from the Interface layer
 * to the GUI, it contains the method output(Object) for the plugin to use
 * In order to convey information About the dump whilst still at the Interface
 * layer the class returned can refer back to the DvDump class
 *
 */
public class CommandPluginResponse extends Observable {

	private DvDump dump_return = null;

	public CommandPluginResponse() {

	}

	//Allow the Interface layer to set a pointer to the dump object returning
	//the result
	public void setDumpReturned(DvDump da) {
		dump_return = da;
	}

	//Allow the Frontend to get the pointer to the dump object returning
	//the result
	public DvDump getDumpReturned() {
		return dump_return;
	}

	//Enable a plugin to drive the output which can take any GUI form
	public void output(Object o) {
		// Observable ignores notifyObservers unless setChanged was called first. Observers run on
		// the caller's thread, which is usually the plugin thread.
		setChanged();
		notifyObservers(o);
	}



}
