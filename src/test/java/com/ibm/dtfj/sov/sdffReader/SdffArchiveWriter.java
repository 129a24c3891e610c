package com.ibm.dtfj.sov.sdffReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes an SDFF archive (a jar whose first entry is the SDFF header file and whose
 * second is the raw memory of the dump) of one 64-bit little-endian Linux address space, in the
 * layout com.ibm.dtfj.sov.sdffReader reads. Memory is added as ranges of bytes; the RAS block
 * points at the JVMRAS structure (whose environment pointer the process reads) and at the typedefs
 * zip built by {@link Typedefs}.
 */
public class SdffArchiveWriter {
	public static final int WORD = 8;

	public static class Frame {
		final long pc, bp;
		final String name;

		public Frame(long pc, long bp, String name) {
			this.pc = pc;
			this.bp = bp;
			this.name = name;
		}
	}

	public static class Thread {
		final long id, sp, pc, execEnv;
		final Map<String, Long> registers = new LinkedHashMap<String, Long>();
		final List<Frame> frames = new ArrayList<Frame>();

		public Thread(long id, long sp, long pc, long execEnv) {
			this.id = id;
			this.sp = sp;
			this.pc = pc;
			this.execEnv = execEnv;
		}

		public Thread register(String name, long value) {
			registers.put(name, value);
			return this;
		}

		public Thread frame(long pc, long bp, String name) {
			frames.add(new Frame(pc, bp, name));
			return this;
		}
	}

	public static class Process {
		final long id, signal, currentThread;
		final String signalName;
		final List<Thread> threads = new ArrayList<Thread>();
		final List<Object[]> libraries = new ArrayList<Object[]>();

		public Process(long id, long signal, String signalName, long currentThread) {
			this.id = id;
			this.signal = signal;
			this.signalName = signalName;
			this.currentThread = currentThread;
		}

		public Process thread(Thread thread) {
			threads.add(thread);
			return this;
		}

		public Process library(String name, long address, long size) {
			libraries.add(new Object[] {name, address, size});
			return this;
		}
	}

	private final List<Process> processes = new ArrayList<Process>();
	private final Map<Long, byte[]> memory = new LinkedHashMap<Long, byte[]>();
	private long jvmRas, hpiRas, typedefs, typedefsLength;
	private int currentProcess;
	private int version = SdffConstants.FORMAT_ARCHIVE_V2;

	public SdffArchiveWriter process(Process process) {
		processes.add(process);
		return this;
	}

	/** Archive format 1 checksums whole entries and records no entry sizes; 2 (the default) does. */
	public SdffArchiveWriter version(int version) {
		this.version = version;
		return this;
	}

	public SdffArchiveWriter currentProcess(int index) {
		currentProcess = index;
		return this;
	}

	/** Adds a range of memory at address. */
	public SdffArchiveWriter memory(long address, byte[] bytes) {
		memory.put(address, bytes);
		return this;
	}

	/**
	 * Adds a JVMRAS block at address whose environment pointer (the fourth word from offset 24)
	 * leads to a null-terminated array of "NAME=value" strings laid out after it.
	 */
	public SdffArchiveWriter environment(long address, String... variables) {
		ByteBuffer block = little(64 + (variables.length + 1) * WORD + variables.length * 64);
		block.put("JVMRAS".getBytes(StandardCharsets.US_ASCII));
		long envp = address + 64;
		block.putLong(24 + 3 * WORD, envp);
		long string = envp + (variables.length + 1) * WORD;
		for (int i = 0; i < variables.length; i++) {
			block.putLong(64 + i * WORD, string);
			byte[] text = variables[i].getBytes(StandardCharsets.US_ASCII);
			int at = (int) (string - address);
			for (int j = 0; j < text.length; j++) block.put(at + j, text[j]);
			string += text.length + 1;
		}
		jvmRas = address;
		return memory(address, java.util.Arrays.copyOf(block.array(), (int) (string - address)));
	}

	/** Adds the typedefs zip (see {@link Typedefs#zip()}) at address and points the RAS block at it. */
	public SdffArchiveWriter typedefs(long address, byte[] zip) {
		typedefs = address;
		typedefsLength = zip.length;
		return memory(address, zip);
	}

	public SdffArchiveWriter hpiRas(long address) {
		hpiRas = address;
		return this;
	}

	public static ByteBuffer little(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Writes the archive; the dump entry is stamped dumpTime, the header entry an hour later. */
	public File write(File archive, long dumpTime) throws IOException {
		String base = archive.getName().replaceAll("\\W", "_") + "_" + System.nanoTime();
		byte[] dump = dumpBytes();
		byte[] header = headerBytes();
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1");
		main.put(Attributes.Name.IMPLEMENTATION_VENDOR, "IBM JTC (Hursley Park, UK)");
		main.putValue(SdffArchive.FORMAT_VERSION, Integer.toString(version));
		main.putValue(SdffArchive.SDFF_HEADER_NAME, base + ".sdff");
		main.putValue(SdffArchive.SDFF_HEADER_CRC32, Long.toString(crc(header)));
		main.putValue(SdffArchive.ORIGINAL_DUMP_NAME, base + ".dmp");
		main.putValue(SdffArchive.ORIGINAL_DUMP_CRC32, Long.toString(crc(dump)));
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive), manifest)) {
			entry(jar, base + ".sdff", "SDFF Header", header, dumpTime + 3600000L);
			entry(jar, base + ".dmp", "Original Dump", dump, dumpTime);
		}
		return archive;
	}

	private long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, version == 1 ? data.length : Math.min(data.length, SdffConstants.HOW_MUCH_TO_CHECKSUM));
		return crc.getValue();
	}

	private void entry(JarOutputStream jar, String name, String type, byte[] data, long time) throws IOException {
		JarEntry entry = new JarEntry(name);
		entry.setTime(time);
		entry.setExtra((type + "/" + crc(data) + (version == 1 ? "" : "/" + data.length)).getBytes(StandardCharsets.US_ASCII));
		jar.putNextEntry(entry);
		jar.write(data);
		jar.closeEntry();
	}

	/** The raw memory: the ranges one after another, in the order they were added. */
	private byte[] dumpBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] range : memory.values()) out.write(range, 0, range.length);
		return out.toByteArray();
	}

	private byte[] headerBytes() throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		// HEAD: system Linux (3), 64-bit little endian (2|8), subsystem, processor Intel (1),
		// subtype, processor count, current processor, current address space, provider
		std(out, 72, 0, "SDFFHEAD");
		for (int value : new int[] {3, 0xA, 9, 1, 4, 2, 0, 0}) out.writeInt(value);
		out.writeLong(0);

		byte[] space = addressSpace();
		std(out, 32 + 8 + space.length, 1, "SDFFPRTH");
		out.writeLong(1);
		out.write(space);

		std(out, 32 + 64 * memory.size() + 8, 2, "SDFFMMAP");
		long offset = 0;
		for (Map.Entry<Long, byte[]> range : memory.entrySet()) {
			out.writeLong(0);
			out.writeLong(0);
			out.writeLong(range.getKey());
			out.writeLong(range.getValue().length);
			out.writeLong(offset);
			out.write(new byte[24]);
			offset += range.getValue().length;
		}
		out.writeLong(0);

		std(out, 32 + 32 + 8, 4, "SDFFRAS ");
		out.writeLong(hpiRas);
		out.writeLong(jvmRas);
		out.writeLong(typedefs);
		out.writeLong(typedefsLength);
		out.writeLong(-1);
		return file.toByteArray();
	}

	private static void std(DataOutputStream out, long length, long type, String eye) throws IOException {
		out.writeLong(length);
		out.writeLong(type);
		out.write(eye.getBytes(StandardCharsets.US_ASCII));
		out.writeLong(100);
	}

	private byte[] addressSpace() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeLong(0); // id
		out.writeLong(processes.size());
		out.writeInt(currentProcess);
		out.write(new byte[60]);
		for (Process process : processes) out.write(processBytes(process));
		return section("ADDRSPC ", body.toByteArray(), false);
	}

	/** A length word, the eyecatcher, the body and, when asked, the trailing "no metadata" word. */
	private static byte[] section(String eye, byte[] body, boolean metadataWord) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(16 + body.length + (metadataWord ? 8 : 0));
		out.write(eye.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		if (metadataWord) out.writeLong(-1);
		return bytes.toByteArray();
	}

	private static byte[] processBytes(Process process) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeLong(process.id);
		out.writeLong(process.threads.size());
		out.writeLong(process.currentThread);
		out.writeLong(process.signal);
		out.write(java.util.Arrays.copyOf(process.signalName.getBytes(StandardCharsets.US_ASCII), 8));
		out.write(new byte[256]);
		out.writeLong(0);

		ByteArrayOutputStream libraries = new ByteArrayOutputStream();
		DataOutputStream lib = new DataOutputStream(libraries);
		for (Object[] library : process.libraries) {
			byte[] name = ((String) library[0]).getBytes(StandardCharsets.US_ASCII);
			lib.writeLong((Long) library[1]);
			lib.writeLong((Long) library[2]);
			lib.writeLong(name.length);
			lib.write(java.util.Arrays.copyOf(name, (name.length + 7) / 8 * 8));
		}
		out.write(section("LOADED  ", libraries.toByteArray(), true));
		for (Thread thread : process.threads) out.write(thread(thread));
		return section("PROCESS ", body.toByteArray(), false);
	}

	private static byte[] thread(Thread thread) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeLong(thread.id);
		out.writeInt(0);
		out.writeInt(0);
		out.writeLong(thread.sp);
		out.writeLong(thread.pc);
		out.writeLong(thread.execEnv);

		ByteArrayOutputStream registers = new ByteArrayOutputStream();
		DataOutputStream reg = new DataOutputStream(registers);
		reg.writeLong(thread.registers.size());
		reg.writeLong(WORD);
		for (Map.Entry<String, Long> register : thread.registers.entrySet()) {
			reg.write(java.util.Arrays.copyOf(register.getKey().getBytes(StandardCharsets.US_ASCII), 8));
			reg.writeLong(register.getValue());
		}
		out.write(section("REGISTER", registers.toByteArray(), false));

		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(frames);
		frame.writeLong(thread.frames.size());
		for (Frame f : thread.frames) {
			byte[] name = f.name.getBytes(StandardCharsets.US_ASCII);
			frame.writeLong(0);
			frame.writeLong(f.pc);
			frame.writeLong(f.bp);
			frame.writeLong(0);
			frame.writeLong(name.length);
			frame.write(name);
		}
		out.write(section("NSTACKTR", frames.toByteArray(), true));
		return section("THREAD  ", body.toByteArray(), true);
	}

	/**
	 * The C typedefs a dump carries: a zip with one "jvmdcf" entry in the symbol file layout
	 * nativeXML.Generator reads (magic, encoding, symbol count, string table offset and size, then
	 * five ints a symbol: type number, base type, size, name and description offsets). Built-in
	 * types take negative numbers and no description; descriptions are stabs strings.
	 */
	public static class Typedefs {
		public static final int INT = -1, LONG = -2, CHAR = -3, SHORT = -4;
		private final ByteArrayOutputStream symbols = new ByteArrayOutputStream();
		private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
		private int count;

		public Typedefs() {
			strings.write(0);
			builtin(INT, "int", 4);
			builtin(LONG, "long", 8);
			builtin(CHAR, "char", 1);
			builtin(SHORT, "short", 2);
		}

		private int string(String text) {
			if (text == null) return 0;
			int at = strings.size();
			byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
			strings.write(bytes, 0, bytes.length);
			strings.write(0);
			return at;
		}

		public Typedefs symbol(int typeNum, int baseType, int size, String name, String description) {
			ByteBuffer record = ByteBuffer.allocate(20);
			record.putInt(typeNum).putInt(baseType).putInt(size).putInt(string(name)).putInt(string(description));
			symbols.write(record.array(), 0, 20);
			count++;
			return this;
		}

		private void builtin(int typeNum, String name, int size) {
			symbol(typeNum, 0, size, name, null);
		}

		/** A structure: members as {name, type number, byte offset, byte size}. */
		public Typedefs struct(int typeNum, String name, int size, Object[]... members) {
			StringBuilder stab = new StringBuilder("s").append(size);
			for (Object[] member : members) {
				stab.append(member[0]).append(':').append(member[1]).append(',')
						.append(8 * (Integer) member[2]).append(',').append(8 * (Integer) member[3]).append(';');
			}
			return symbol(typeNum, 2, size, name, stab.append(";;").toString());
		}

		public Typedefs pointer(int typeNum, int to) {
			return symbol(typeNum, 5, WORD, "", "*" + to);
		}

		public static Object[] member(String name, int type, int offset, int size) {
			return new Object[] {name, type, offset, size};
		}

		public byte[] zip() throws IOException {
			ByteBuffer head = ByteBuffer.allocate(36);
			head.put("JVMSYMS\0".getBytes(StandardCharsets.US_ASCII));
			head.putInt(0).putInt(0).putInt(count).putInt(0).putInt(0);
			head.putInt(36 + symbols.size()).putInt(strings.size());
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("jvmdcf.X"));
				out.write(head.array());
				symbols.writeTo(out);
				strings.writeTo(out);
				out.closeEntry();
			}
			return zip.toByteArray();
		}
	}
}
