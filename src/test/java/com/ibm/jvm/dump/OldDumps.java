package com.ibm.jvm.dump;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test inputs of the oldest formatter: the memory of a 32-bit little-endian process holding an
 * execenv, its Jvm and the STGlobal; the types file that describes them; the SDFF dump of that
 * memory written with the package's own writers; and a runner of the console.
 */
class OldDumps {
	static final long BASE = 0x10000;
	static final int SIZE = 0x1000;
	static final long EE = 0x10000, JVM = 0x10100, LK = 0x10300, STG = 0x10500, TEXT = 0x10700, ENV = 0x10900;
	static final int PID = 4711;

	/** The process memory, BASE..BASE+SIZE. */
	static byte[] memory() {
		ByteBuffer m = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
		put(m, EE, (int) JVM, 0x10200);                    // execenv: jvmP, name
		put(m, JVM, (int) LK, 1, 0x10400, 2, (int) STG, 3);  // Jvm: lk, dg, st {dataP, count}
		put(m, STG, 0x10e00, 0, 0, 0x10600, 0x10800, 0x10900, 0x10804, 0x1083c, 0, 0, 0x10540); // STGlobal
		put(m, LK, 0x10308, 0x10318, 0x10318, 1);          // lk data: micb, reg; monitor table, count
		// heaps: StorageJab -> one system extent {base, limit, prev} holding a java/lang/Object;
		// the middleware heap holds a String flat-locked by thread 5, an Object and a free chunk
		put(m, 0x10540, 0x10550, 0x10694, 0, 0, 0x10684, 0x10700, 0);
		put(m, 0x10684, 0x10, 0x10f40, 0, 0);
		put(m, 0x10804, 0x18, 0x10f44, 0x00050100, 0, 0, 0, 0x10, 0x10f40, 0, 0, 0x10);
		put(m, 0x10600, 0x09);                               // alloc bits of the String and the Object
		put(m, 0x10f40, 0x10e00, 0x10e40);                   // method tables -> class
		// two classes in the loadedClasses chain (memory_table): name, super_name, superclass,
		// methods, fields, counts, version 45.3, memory_table, statics, loader
		put(m, 0x10e00, 0x10f00, 0, 0, 0, 0, 0, 0, 45 | 3 << 16, 0x10e40, 0, 0);
		put(m, 0x10e40, 0x10f20, 0x10f00, 0x10e00, 0, 0, 0, 8, 3 << 16 | 45, 0, 0, 0);
		str(m, 0x10f00, "java/lang/Object");
		str(m, 0x10f20, "java/lang/String");
		str(m, 0x10200, "main");
		str(m, TEXT, "HELLO DUMP");
		put(m, ENV, 0x10920, 0);
		str(m, 0x10920, "JAVA_HOME=/opt/java");
		return m.array();
	}

	static void put(ByteBuffer m, long addr, int... words) {
		for (int i = 0; i < words.length; i++) m.putInt((int) (addr - BASE) + 4 * i, words[i]);
	}

	static void str(ByteBuffer m, long addr, String s) {
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) m.put((int) (addr - BASE) + i, b[i]);
	}

	/** The types file (JVMSYMS): int, char, pointers, the Jvm and its execenv, STGlobal, classes, heaps, objects, locks. */
	static void writeTypes(File f) throws IOException {
		String[][] syms = {
			{"1", "4", "int", "-1"},
			{"2", "1", "char", "-2"},
			{"10", "4", "", "*1"},
			{"11", "4", "", "*2"},
			{"12", "4", "", "*4"},
			{"3", "8", "LockInterface", "s8dataP:10,0,32;count:1,32,32;;"},
			{"4", "24", "Jvm", "s24lk:3,0,64;dg:3,64,64;st:3,128,64;;"},
			{"5", "8", "execenv", "s8jvmP:12,0,32;name:11,32,32;;"},
			{"6", "44", "STGlobal", "s44loadedClasses:10,0,32;loadedSystemClasses:10,32,32;"
				+ "loadedACSClasses:10,64,32;allocbits:10,96,32;MH_heapbase:10,128,32;MH_heaplimit:10,160,32;"
				+ "curHeapMin:1,192,32;curHeapMax:1,224,32;TH_heapbase:10,256,32;TH_heaplimit:10,288,32;"
				+ "st_jab:10,320,32;;"},
			{"15", "8", "StorageJab", "s8system_heap_this_extent:10,0,32;system_heap_next:10,32,32;;"},
			{"16", "12", "heap_extent_info", "s12base:10,0,32;limit:10,32,32;prev:10,64,32;;"},
			{"17", "12", "Hjava_lang_Object", "s12methods:10,0,32;locknflags:1,32,32;obj:10,64,32;;"},
			{"18", "4", "methodtable", "s4classdescriptor:10,0,32;;"},
			{"19", "8", "lkglData", "s8micb:10,0,32;reg:10,32,32;;"},
			{"21", "8", "monitor_index_cb_t", "s8table:10,0,32;count:1,32,32;;"},
			{"20", "2", "short", "-3"},
			{"7", "32", "Classjava_lang_Class", "s32name:11,0,32;super_name:11,32,32;superclass:10,64,32;"
				+ "methods:10,96,32;fields:10,128,32;methods_count:20,160,16;fields_count:20,176,16;"
				+ "instance_size:20,192,16;static_variable_count:20,208,16;major_version:20,224,16;"
				+ "minor_version:20,240,16;;"},
			{"8", "44", "MirroredClassData", "s44memory_table:10,256,32;static_variable_values:10,288,32;"
				+ "loader:10,320,32;;"},
			{"9", "44", "Hjava_lang_Class", "s44obj:7,0,256;;"},
			{"13", "40", "methodblock", "s40clazz:10,0,32;;"},
			{"14", "16", "fieldblock", "s16clazz:10,0,32;;"},
		};
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		strings.write(0);
		List<int[]> recs = new ArrayList<>();
		for (String[] s : syms) {
			int name = s[2].isEmpty() ? 0 : strings.size();
			if (name != 0) { strings.write(s[2].getBytes()); strings.write(0); }
			int desc = strings.size();
			strings.write(s[3].getBytes());
			strings.write(0);
			recs.add(new int[] {Integer.parseInt(s[0]), 0, Integer.parseInt(s[1]), name, desc});
		}
		int strOffset = 36 + 20 * recs.size();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			out.write("JVMSYMS\0".getBytes());
			out.writeInt(1);
			out.writeInt(0);                      // ascii
			out.writeInt(recs.size());
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(strOffset);
			out.writeInt(strings.size());
			for (int[] r : recs) for (int v : r) out.writeInt(v);
			out.write(strings.toByteArray());
		}
	}

	static void writeSdff(File dir, File out) throws IOException {
		writeSdff(dir, out, PID, SIZE);
	}

	/** The SDFF dump of memory(): one address space of size bytes, process pid with one thread whose ee is EE. */
	static void writeSdff(File dir, File out, int pid, int size) throws IOException {
		File image = new File(dir, "image.bin");
		Files.write(image.toPath(), memory());
		try (RandomAccessFile core = new RandomAccessFile(image, "r")) {
			DvFileReader reader = new DvFileReader(core, new LittleEnd(), new WordLength(32));
			reader.setMapper(address -> address - BASE);

			SDFFDump dump = new SDFFDump();
			SDFFDump.system = 3;
			dump.setArchitecture(new WordLength(32), new LittleEnd());

			ElfNote note = new ElfNote();
			note.pid = (long) pid;
			note.signal = 11;
			note.register.put("eip     ", 0x8048000L);
			HashMap<Long, ElfNote> registers = new HashMap<>();
			registers.put((long) pid, note);
			ExProcess process = new ExProcess(note);
			process.environment = new ExEnvData(reader, ENV);
			System.arraycopy("1.3.1".getBytes(), 0, process.environment.javaVersion, 0, 5);
			process.loaded = new ExLoaded(reader, SIZE - 16);
			process.javaThread.add(new ExThread(pid, pid, EE, registers));

			MemoryMap map = new MemoryMap();
			map.segments.add(new Segment("", BASE, size, 2, reader, 0));
			out.delete();
			try (Sdff sdff = new Sdff(out.getPath())) {
				dump.printSdff(sdff);
				new ExProcessAddressSpace(process).printSdff(sdff, map);
				map.printSdff(sdff);
				map.printMemory(sdff, reader);
			}
		}
	}

	static final long HPIRAS = 0x10A00, THREADS = 0x10B00, PFM = 0x10C00;

	/**
	 * A 32-bit little-endian ELF core (EM_386): a PT_NOTE with one NT_PRSTATUS, a PT_LOAD of a page
	 * holding HPIRAS with bytes that UTF-8 decodes as the HPI bit pattern, then two PT_LOADs of
	 * memory(), split at the first thread's tid and 8 bytes apart in the file, that also hold the HPI
	 * RAS block, a queue of two threads and the XHPI data.
	 */
	static void writeCore(File f) throws IOException {
		ByteBuffer m = ByteBuffer.wrap(memory()).order(ByteOrder.LITTLE_ENDIAN);
		put(m, HPIRAS - 16, 0xa9c3);                         // two bytes that UTF-8 reads as one char
		str(m, HPIRAS, "HPIRAS");
		put(m, HPIRAS + 8, 0xaa55aa55, 0xaa55aa55);
		// thread queue, next, ee (thread + -0xb00 is EE), pid, tid offsets, pfm data; a thread is {0, next, tid, pid}
		put(m, HPIRAS + 24, (int) THREADS - 4, 4, (int) (EE - THREADS), 12, 8, (int) PFM);
		put(m, THREADS - 4, (int) THREADS);
		put(m, THREADS, 0, (int) THREADS + 0x20, PID, PID);
		put(m, THREADS + 0x20, 0, 0, PID + 1, PID + 1);
		put(m, PFM + 24, (int) ENV, 0x10d00, 0x10d08, 0x10d10, 0x10d18, 0x10d20, 0x10d28,
			0x8048000, 0x1000, 0x10d40, 0);
		String[] uname = {"Linux", "host", "2.4.20", "#1", "i686", "glibc"};
		for (int i = 0; i < uname.length; i++) str(m, 0x10d00 + 8 * i, uname[i]);
		str(m, 0x10d40, "/opt/bin/java.so");

		int split = (int) (THREADS + 8 - BASE);
		ByteBuffer c = ByteBuffer.allocate(0x2008 + SIZE).order(ByteOrder.LITTLE_ENDIAN);
		c.put(new byte[] {0x7f, 'E', 'L', 'F', 1, 1, 1});
		c.position(16);
		c.putShort((short) 4).putShort((short) 3).putInt(1).putInt(0).putInt(52).putInt(0).putInt(0);
		c.putShort((short) 52).putShort((short) 32).putShort((short) 4).putShort((short) 0)
			.putShort((short) 0).putShort((short) 0);
		int noteSize = 12 + 8 + 144;
		c.putInt(4).putInt(180).putInt(0).putInt(0).putInt(noteSize).putInt(0).putInt(0).putInt(4);
		c.putInt(1).putInt(0x1008 + SIZE).putInt(0x20000).putInt(0).putInt(0x1000).putInt(0x1000).putInt(6).putInt(0x1000);
		c.putInt(1).putInt(0x1000).putInt((int) BASE).putInt(0).putInt(split).putInt(split).putInt(6).putInt(0x1000);
		c.putInt(1).putInt(0x1008 + split).putInt((int) BASE + split).putInt(0).putInt(SIZE - split).putInt(SIZE - split).putInt(6).putInt(0x1000);
		c.putInt(5).putInt(144).putInt(1).put("CORE\0\0\0\0".getBytes());
		c.putInt(11).putInt(0).putInt(0).putShort((short) 11).putShort((short) 0).putInt(0).putInt(0);
		c.putInt(PID).putInt(1).putInt(PID).putInt(PID);
		c.position(c.position() + 32);                       // times
		c.putInt(1).putInt(2).putInt(3).putInt(4).putInt(5).putInt(6).putInt(7);  // ebx..eax
		c.position(c.position() + 16 + 4);                   // segments, orig_eax
		c.putInt(0x8048123).putInt(0x73).putInt(0x246).putInt(0xbffff000).putInt(0x7b); // eip cs eflags esp ss
		c.position(0x1000);
		c.put(m.array(), 0, split).position(0x1008 + split);
		c.put(m.array(), split, SIZE - split);
		c.put("HPIRAS\0\0".getBytes()).putInt(0x80558055).putInt(0).putInt(0).putInt(0)   // an empty thread queue at 0x20040
			.putInt(0x20040).putInt(4).putInt((int) (EE - THREADS)).putInt(12).putInt(8).putInt((int) PFM);
		Files.write(f.toPath(), c.array());
	}

	/**
	 * An x86 minidump: system info (Windows XP), one thread with its context, one module and one
	 * memory range holding memory().
	 */
	static void writeMinidump(File f) throws IOException {
		ByteBuffer d = ByteBuffer.allocate(560 + SIZE).order(ByteOrder.LITTLE_ENDIAN);
		d.put("MDMP".getBytes()).putInt(0xa793).putInt(4).putInt(32);
		d.position(32);
		d.putInt(7).putInt(56).putInt(80).putInt(3).putInt(52).putInt(136);
		d.putInt(4).putInt(112).putInt(188).putInt(5).putInt(20).putInt(300);
		d.putShort((short) 0).putShort((short) 6).putShort((short) 0).put((byte) 1).put((byte) 1)
			.putInt(5).putInt(1).putInt(2600).putInt(2);                   // system info at 80
		d.position(136);
		d.putInt(1).putInt(0x1234).putInt(0).putInt(0x20).putInt(0).putLong(0x7ffde000L)
			.putLong(BASE + 0xf00).putInt(0x100).putInt(560 + 0xf00).putInt(204).putInt(320);
		d.putInt(1).putLong(0x400000).putInt(0x5000).putInt(0).putInt(0).putInt(524); // module at 192
		d.position(300);
		d.putInt(1).putLong(BASE).putInt(SIZE).putInt(560);
		d.putInt(320 + 176, 7).putInt(320 + 184, 0x401000).putInt(320 + 196, 0x10f80); // eax eip esp
		String name = "C:\\app\\java.exe";
		d.position(524);
		d.putInt(2 * name.length());
		for (char ch : name.toCharArray()) d.putChar(ch);
		d.position(560);
		d.put(memory());
		Files.write(f.toPath(), d.array());
	}

	/** Runs a program of the build in dir with the given standard input; returns its output. */
	static String run(File dir, String input, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Djava.library.path=" + new File("target/native").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath());
		for (String a : args) cmd.add(a);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		try (InputStream in = p.getInputStream()) {
			String out = new String(in.readAllBytes());
			p.waitFor();
			return out;
		}
	}

	/**
	 * Drives the viewer as a user would: File > Open of the dump args[0]; Memory > Map, Display and
	 * its scroll buttons; Memory > Find of a missing and a present string, then Find Next, then of a
	 * string held once with occurrences 2; the oldest recent file; Memory > Map again, and after its
	 * frame was closed. Prints the frames' titles, cells and text, and exits.
	 */
	public static void main(String[] args) throws Exception {
		try {
			drive(args);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(0);
	}

	static void drive(String[] args) throws Exception {
		Dumpviewer.main(args);
		Dumpviewer viewer = waitFor(() -> {
			for (Frame f : Frame.getFrames()) if (f instanceof Dumpviewer && f.isShowing()) return (Dumpviewer) f;
			return null;
		});
		JMenu file = viewer.getFileMenu();
		SwingUtilities.invokeLater(() -> file.getItem(0).doClick());
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, null) : null;
				if (c != null) return c;
			}
			return null;
		});
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(new File(args[0]).getAbsoluteFile());
			chooser.approveSelection();
		});
		JTextArea text = waitFor(() -> {
			JInternalFrame asid = find(viewer, JInternalFrame.class, "Asid-Process-Threads");
			return asid == null ? null : find(asid, JTextArea.class, null);
		});
		printTable(viewer, "Asid-Process-Threads");
		System.out.println(text.getText());

		click(Dumpviewer.mbMemory.getItem(0));
		printTable(viewer, "Memory Mapping");
		click(Dumpviewer.mbMemory.getItem(1));
		JInternalFrame scroller = waitFor(() -> find(viewer, JInternalFrame.class, "Memory Scroller"));
		for (String b : new String[] {"<<<", "<<<", ">"}) click(find(scroller, JButton.class, b));
		System.out.println(scroller.getTitle() + "\n" + find(scroller, JTextArea.class, null).getText());

		click(Dumpviewer.mbMemory.getItem(2));
		JInternalFrame dialog = waitFor(() -> find(viewer, JInternalFrame.class, "Memory Find"));
		for (String search : new String[] {"NOTHERE", "HELLO"}) {
			find(dialog, JTextField.class, null).setText(search);
			click(find(dialog, JButton.class, "Find"));
			JInternalFrame results = waitFor(() -> find(viewer, JInternalFrame.class, "Memory Find - " + search));
			System.out.println("Find " + search + ": " + results(results));
		}
		JInternalFrame results = find(viewer, JInternalFrame.class, "Memory Find - HELLO");
		click(find(results, JButton.class, "Find Next"));
		System.out.println("Find Next: " + results(results));
		find(dialog, JTextField.class, null).setText("DUMP");
		findLast(dialog, JTextField.class).setText("2");   // occurrences: more than the dump holds
		click(find(dialog, JButton.class, "Find"));
		System.out.println("Find DUMP 2: " + results(waitFor(() -> find(viewer, JInternalFrame.class, "Memory Find - DUMP"))));

		click(file.getItem(file.getItemCount() - 1));
		printTable(viewer, "Asid-Process-Threads");
		click(Dumpviewer.mbMemory.getItem(0));
		printTable(viewer, "Memory Mapping");
		SwingUtilities.invokeAndWait(() -> find(viewer, JInternalFrame.class, "Memory Mapping").doDefaultCloseAction());
		click(Dumpviewer.mbMemory.getItem(0));
		printTable(viewer, "Memory Mapping");
	}

	/** Clicks a menu item or button on the event thread and waits for its action to end. */
	static void click(AbstractButton b) throws Exception {
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** The text of a Memory Find results frame once its search has ended. */
	static String results(JInternalFrame results) throws Exception {
		JTextArea text = find(results, JTextArea.class, null);
		return waitFor(() -> text.getText().contains("Searching") ? null : text.getText());
	}

	/** Prints the rows of the table in the front frame of that title, which must be showing. */
	static void printTable(Component viewer, String title) throws Exception {
		JTable table = waitFor(() -> find(find(viewer, JInternalFrame.class, title), JTable.class, null));
		for (int r = 0; r < table.getRowCount(); r++) {
			StringBuilder row = new StringBuilder(title + ":");
			for (int c = 0; c < table.getColumnCount(); c++) row.append(' ').append(table.getColumnName(c).trim()).append('=').append(table.getValueAt(r, c));
			System.out.println(row);
		}
	}

	/** The last component of a kind under c. */
	static <T> T findLast(Component c, Class<T> kind) {
		T last = kind.isInstance(c) ? kind.cast(c) : null;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = findLast(child, kind);
				if (t != null) last = t;
			}
		}
		return last;
	}

	static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = found.call();
			if (t != null) return t;
			Thread.sleep(100);
		}
		throw new AssertionError("not shown in time");
	}

	/** The first component of a kind under c (an internal frame also by the start of its title, a button by its text's). */
	static <T> T find(Component c, Class<T> kind, String title) {
		if (c == null) return null;
		String name = c instanceof JInternalFrame ? ((JInternalFrame) c).getTitle() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : "";
		if (kind.isInstance(c) && (title == null || name.startsWith(title))) return kind.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, kind, title);
				if (t != null) return t;
			}
		}
		return null;
	}
}
