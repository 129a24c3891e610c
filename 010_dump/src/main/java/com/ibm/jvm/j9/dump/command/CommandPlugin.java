package com.ibm.jvm.j9.dump.command;

import java.util.Observable;

/** A console command; its observers are told of its progress. */
public abstract class CommandPlugin extends Observable {

	private static CommandPlugin running;

	/** The command that runs now: an iterator created for no command tells it of its progress. */
	public static CommandPlugin getRunning() {
		return running;
	}

	public static void setRunning(CommandPlugin plugin) {
		running = plugin;
	}

	public void notifyObservers(Object message) {
		setChanged();
		super.notifyObservers(message);
	}
}
