package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.dump.plugins.DvTraceFmtPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.util.Vector;

/**
 * Reads what the trace formatter prints into the pipe and passes each line on to the output
 * vector and the command plug-in response. Handshake through DvTraceFmtPlugin.waitFlag: 1 once
 * started, then 3 once the formatter has finished (2) and the pipe holds nothing more.
 */
public class TraceFormatterListener extends Thread {

	private PipedInputStream pis;
	private Vector output;
	private CommandPluginResponse cpr;

	public TraceFormatterListener(PipedInputStream pis, Vector output, CommandPluginResponse cpr) {
		this.pis = pis;
		this.output = output;
		this.cpr = cpr;
	}

	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(pis));
		DvTraceFmtPlugin.waitFlag = 1;
		try {
			while (true) {
				if (pis.available() > 0 || in.ready()) {
					String line = in.readLine();
					if (line == null) {
						break;
					}
					output.add(line);
					cpr.output(output);
					output.clear();
				} else if (DvTraceFmtPlugin.waitFlag == 2) {
					break;
				} else {
					Thread.sleep(20);
				}
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		DvTraceFmtPlugin.waitFlag = 3;
	}
}
