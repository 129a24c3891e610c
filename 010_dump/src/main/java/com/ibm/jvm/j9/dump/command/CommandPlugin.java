package com.ibm.jvm.j9.dump.command;

import java.util.Observable;

/** A console command; its observers are told of its progress. */
public abstract class CommandPlugin extends Observable {

	public void notifyObservers(Object message) {
		setChanged();
		super.notifyObservers(message);
	}
}
