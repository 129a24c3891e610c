/*
 * Stand-in for the trace formatter, a separate program of the JVM's, which is not here. It formats
 * the trace file that the dump formatter's TRACE EXTRACT writes: a file header, then trace
 * records of the header's buffer size. The layout it reads:
 *   header: char eyecatcher[4]; int length; int version; int bufferSize; int endian (0x12345678
 *           in the writer's byte order, which decides the order of every other number)
 *   record: long sequence; long threadId; int unused; int entryCount;
 *           then entryCount entries of { long time; int tracepoint; int data }
 * Tracepoint texts come from TraceFormat.dat in the directory named by ibm.dg.trc.format (else
 * java.home/lib): lines "<hex id> <component> <text>", where %d in the text takes the data.
 * Arguments: infile outfile [-summary] [-thread:0x1,0x2] [-entries:comp,...] [-indent] [-symbolic]
 * (-indent is accepted and has no effect here).
 */
package com.ibm.jvm.format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TraceFormat {

	public TraceFormat(PrintStream out, String[] args) {
		try {
			format(out, args);
		} catch (Exception e) {
			out.println("TraceFormat: " + e);
		}
	}

	private void format(PrintStream out, String[] args) throws IOException {
		boolean summary = false, symbolic = false;
		List threads = null, components = null;
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("-summary")) summary = true;
			else if (args[i].equals("-symbolic")) symbolic = true;
			else if (args[i].startsWith("-thread:")) threads = list(args[i].substring(8));
			else if (args[i].startsWith("-entries:")) components = list(args[i].substring(9));
		}
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(new File(args[0]).toPath()));
		in.order(ByteOrder.BIG_ENDIAN);
		if (in.getInt(16) != 0x12345678) in.order(ByteOrder.LITTLE_ENDIAN);
		int headerLength = in.getInt(4), bufferSize = in.getInt(12);
		Map texts = readTexts();
		Map counts = new LinkedHashMap();
		List lines = new ArrayList();
		int buffers = 0;
		for (int at = headerLength; bufferSize > 0 && at + 24 <= in.limit(); at += bufferSize, buffers++) {
			long sequence = in.getLong(at), thread = in.getLong(at + 8);
			int entries = in.getInt(at + 20);
			String threadId = Long.toHexString(thread);
			counts.put(threadId, Integer.valueOf(entries + (counts.containsKey(threadId) ? ((Integer)counts.get(threadId)).intValue() : 0)));
			if (threads != null && !threads.contains("0x" + threadId)) continue;
			for (int e = 0, p = at + 24; e < entries && p + 16 <= Math.min(in.limit(), at + bufferSize); e++, p += 16) {
				int tp = in.getInt(p + 8), data = in.getInt(p + 12);
				String[] text = (String[])texts.get(Integer.valueOf(tp));
				if (components != null && (text == null || !components.contains(text[0].toLowerCase()))) continue;
				String id = symbolic && text != null ? text[0] : "0x" + Integer.toHexString(tp);
				String body = text == null ? "data 0x" + Integer.toHexString(data) : text[1].replace("%d", String.valueOf(data));
				lines.add(threadId + " " + Long.toHexString(in.getLong(p)) + " " + id + " " + body);
			}
		}
		if (summary) {
			out.println("Trace file header: version " + in.getInt(8) + ", buffer size " + bufferSize + ", " + buffers + " buffers");
			out.println();
			out.println("ACTIVE THREADS :");
			for (Object t : counts.keySet()) out.println(t + " " + counts.get(t) + " entries");
			out.println();
			return;
		}
		PrintWriter w = new PrintWriter(args[1]);
		for (Object l : lines) w.println(l);
		w.close();
		out.println(lines.size() + " trace entries formatted into " + args[1]);
	}

	private static List list(String s) {
		List l = new ArrayList();
		for (String t : s.toLowerCase().split(",")) l.add(t);
		return l;
	}

	private static Map readTexts() throws IOException {
		Map m = new HashMap();
		File dat = new File(System.getProperty("ibm.dg.trc.format",
				System.getProperty("java.home") + File.separator + "lib"), "TraceFormat.dat");
		if (!dat.exists()) return m;
		BufferedReader r = new BufferedReader(new FileReader(dat));
		for (String l; (l = r.readLine()) != null;) {
			String[] f = l.trim().split("\\s+", 3);
			if (f.length == 3) m.put(Integer.valueOf(Integer.parseInt(f[0].replace("0x", ""), 16)), new String[] {f[1], f[2]});
		}
		r.close();
		return m;
	}
}
