/*
 * Implements the locate command, which searches process memory for the bytes of a single string
 * argument. It prints a table with one row per match, holding the address and a 32-byte hexdump.
 * The dump is taken by running the hexdump command through the native context into a buffer.
 */
package com.ibm.java.diagnostics.commands.ddr;

import com.ibm.dtfj.tools.jdmpview.extensions.BasicTable;
import com.ibm.j9ddr.corereaders.memory.IProcess;
import com.ibm.j9ddr.plugins.NativePlugin;
import com.ibm.j9ddr.view.dtfj.image.J9DDRImageProcess;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.data.Format;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@NativePlugin(version = ".*", pkg = ".*")
public class LocateCommand extends BaseDDRCommand {

	private static final String HELP = "Search for a given string in memory";

	public LocateCommand() {
		addCommand("locate", "<string>", HELP);
	}

	@Override
	public void subrun(String s, String[] args) throws CommandException {
		switch (args.length) {
		case 1:
			// getBytes uses the platform default charset, so the bytes searched for depend on it.
			byte[] pattern = args[0].getBytes();
			find(pattern, true);
			break;
		default:
			out.println("Invalid number of arguments");
			return;
		}
	}

	private void find(byte[] pattern, boolean isString) {
		J9DDRImageProcess j9proc = (J9DDRImageProcess) nctx.getProcess();
		IProcess proc = j9proc.getIProcess();
		long pos = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream tempOut = new PrintStream(bos);
		BasicTable table = new BasicTable("Search", "Address", "More info");
		table.setColProperties(1, 2, 1);
		while (pos != -1) {
			// Each search resumes one byte after the previous match's start, so overlapping
			// matches are all reported; -1 ends the loop.
			pos = proc.findPattern(pattern, 0, pos);
			if (pos != -1) {
				String hexaddr = (NumberUtils.toHexStringAddr(pos++));
				if (isString) {
					// The buffer is cleared before each hexdump, so the captured text holds only
					// this match's dump.
					bos.reset();
					nctx.execute("hexdump " + hexaddr + " 32", tempOut);
					String response = bos.toString().trim();
					table.addRow(new String(pattern), hexaddr,
							new StringBuilder("!hexdump ").append(hexaddr)
									.append("\n").append(response).toString());
				}
			}
		}
		if (table.getNumRows() == 0) {
			out.print("No matches found");
		} else {
			table.displayData(out, "\n");
		}
	}

	@Override
	public void printHelp(PrintStream out) {
		out.println(HELP);
	}

	public void run(String command, String[] args, IContext context,
			PrintStream out, Format format) throws CommandException {
	}
}
