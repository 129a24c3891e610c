package com.ibm.jvm.j9.dump.commandconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;

/** The command console: its settings, and the loop that reads its commands. */
public class Console {

	private static final Properties settings = new Properties();

	/** The setting of that name (such as HEAPDUMPFORMAT): SET's value, else the system property. */
	public static String getProperty(String name) {
		return settings.getProperty(name, System.getProperty(name));
	}

	/** Reads commands from in until quit or its end; each goes to command, which says if it knows it. */
	public void run(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("quit")) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].length() > 0 && !command(words)) {
					System.out.println("Unknown command: " + line.trim());
				}
			} catch (Exception e) {
				System.out.println(words[0] + " failed: " + e);
			}
		}
	}

	/** SET NAME=value; false for a command this console does not know. */
	protected boolean command(String[] words) throws Exception {
		int equals = words.length == 2 ? words[1].indexOf('=') : -1;
		if (!words[0].equalsIgnoreCase("set") || equals < 1) {
			return false;
		}
		settings.setProperty(words[1].substring(0, equals).toUpperCase(), words[1].substring(equals + 1));
		return true;
	}
}
