/*
 * Builds one synthetic dump by layering extra classes and heap objects into the runtime memory
 * that ImageFactoryTest provides, then runs plug-in commands against it through one shared
 * PluginHost and checks their printed text for expected fragments. Four with* builders write into
 * the same byte array in a fixed order. Later builders reuse name strings that earlier ones wrote,
 * and each takes over the free chunk the previous one left at the heap's end. Every address is
 * absolute and becomes a buffer index through at(). The helpers object, klass and field write
 * chunk headers, class records and field records.
 */
package com.ibm.dtfj.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.image.sov.ImageFactoryTest;
import com.ibm.jvm.svcdump.SvcDumpWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in commands of 003_ibm, run through the example host over the SDFF archive ImageFactoryTest writes. */
public class PluginHostTest {
	/**
	 * A class rule, so the folder and the dump file in it last for every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built once in open and used by every test except commandsThatNeedARuntime, which opens its
	 * own host.
	 */
	static PluginHost host;

	/** The Hello objects, the int[3], the thread object and the String, as the commands' links show them (chunk addresses). */
	static final String HELLO = "0x0000000000101000", OTHER = "0x0000000000101040", INTS = "0x0000000000101080",
			THREAD = "0x00000000001010c0", STRING = "0x0000000000101140", IDLE = "0x0000000000012040", ENTRIES = "0x0000000000101280",
			PROPERTIES = "0x00000000001012c0", LOADER = "0x0000000000101308",
			LOCK = "0x0000000000101340", SYNC = "0x0000000000101380";

	@BeforeClass
	public static void open() throws Exception {
		// The builders nest so that withString runs first and withReentrantLock last. The order
		// matters: withProperties reuses names that withString wrote, and each builder overwrites
		// the free chunk left by the one before it.
		File dump = ImageFactoryTest.archive()
				.memory(B, withReentrantLock(withClassLoader(withProperties(withString(ImageFactoryTest.jvmMemory())))))
				.write(tmp.newFile("plugins.sdff"), 1700000000000L);
		host = new PluginHost(dump);
	}

	/** ImageFactoryTest's runtime memory (from B) and where it has room: names, method tables, field blocks, heaps. */
	static final long B = 0x100000L, JVM = B + 0x100, ST = B + 0x200, ALLOC = B + 0x400, NAMES = B + 0x700, MT = B + 0x818,
			FIELDS = B + 0x940, HEAP = B + 0x1000, SYS = B + 0x2000;

	/**
	 * Adds to that memory a java/lang/String class (char[] value, int offset, int count), the char[]
	 * class as the runtime's primitive array class of 'C', and in the middleware heap's free space
	 * the char[] {'H','e','l','l','o',' ','w','o','r','l','d'} and a String of its chars 6 to 10.
	 */
	static byte[] withString(byte[] memory) {
		// Writes go straight into the caller's array, so the method returns the same array it was
		// given.
		ByteBuffer m = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
		// Names are ASCII and NUL-terminated, one to each 16-byte slot from NAMES. The exception
		// is "java/lang/String", whose 17 bytes get a 32-byte slot.
		long stringName = NAMES, charsName = NAMES + 0x20, value = NAMES + 0x30, charsSignature = NAMES + 0x40,
				offset = NAMES + 0x50, count = NAMES + 0x60, intSignature = NAMES + 0x70;
		String[] names = { "java/lang/String", "[C", "value", "[C", "offset", "count", "I" };
		long[] at = { stringName, charsName, value, charsSignature, offset, count, intSignature };
		for (int i = 0; i < names.length; i++) {
			// Moves to the name's index; the relative puts then advance past the text and its NUL.
			m.position((int) (at[i] - B));
			m.put(names[i].getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		}
		// Each class record takes a 0x60 chunk in the system heap. The String class runs from SYS
		// + 0x180 to the char[] class at SYS + 0x1E0, which ends at SYS + 0x240.
		long stringClass = SYS + 0x180, charsClass = SYS + 0x1E0;
		klass(m, stringClass, MT - 8, stringName, 3, FIELDS);
		klass(m, charsClass, MT - 8, charsName, 0, 0);
		// ST + 120 is moved to SYS + 0x240, just past the two new class chunks. The char[] class
		// address (chunk + 8) goes in slot 3 of the eight-byte table at JVM + 16.
		m.putLong(at(ST + 120), SYS + 0x240).putLong(at(JVM + 16 + 3 * 8), charsClass + 8);
		// Access 0x0012 is private final in class-file access flags, as the javaobject output
		// shows. Offsets count from the object's data at chunk + 0x18, so for the String at HEAP +
		// 0x140, value is read at 0x158, offset at 0x160 and count at 0x164.
		field(m, FIELDS, value, charsSignature, 0x0012, 2, 0);
		field(m, FIELDS + 32, offset, intSignature, 0x0012, 0, 8);
		field(m, FIELDS + 64, count, intSignature, 0x0012, 0, 12);
		// Instances name their method-table slot, and the String below uses MT, whose word now
		// points at the String class.
		m.putLong(at(MT), stringClass + 8);
		// the char[] at HEAP + 0x100 and the String at HEAP + 0x140 (allocation bits 32 and 40), then free space
		object(m, HEAP + 0x100, 0x40, 11, 2 | 5 << 3);
		// The char[] written above keeps its element count, 11, in the second header word instead
		// of a method-table slot. Its chars follow from HEAP + 0x118, two bytes each.
		String text = "Hello world";
		for (int i = 0; i < text.length(); i++) {
			m.putShort(at(HEAP + 0x118 + 2 * i), (short) text.charAt(i));
		}
		object(m, HEAP + 0x140, 0x40, MT, 0);
		// References point 8 bytes into a chunk, so value = HEAP + 0x108 names the char[] and
		// prints as 0x...101100. Offset 6 and count 5 select "world" from "Hello world".
		m.putLong(at(HEAP + 0x158), HEAP + 0x108).putInt(at(HEAP + 0x160), 6).putInt(at(HEAP + 0x164), 5);
		// The allocation map has one bit per 8 bytes from HEAP. Chunks at 0x100 and 0x140 are bits
		// 32 and 40, which are bits 0 and 8 of the int at ALLOC + 4. A free chunk of 0x280 bytes
		// then covers HEAP + 0x180 up to HEAP + 0x400.
		m.putInt(at(ALLOC + 4), 1 | 1 << 8).putLong(at(HEAP + 0x180), 0x280);
		return memory;
	}

	/**
	 * Adds classes java/util/Hashtable (Hashtable$Entry[] elementData, int count), java/util/Properties
	 * extending it and java/util/Hashtable$Entry (Object key, Object value, Entry next), and in the
	 * middleware heap a Properties whose table holds the entry os.name=Linux: a char[] "os.nameLinux",
	 * two Strings over it, the entry and the Entry[3] table.
	 */
	static byte[] withProperties(byte[] memory) {
		ByteBuffer m = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
		String[] names = { "java/util/Hashtable", "java/util/Properties", "java/util/Hashtable$Entry", "elementData",
				"[Ljava/util/Hashtable$Entry;", "key", "next", "Ljava/lang/Object;", "Ljava/util/Hashtable$Entry;" };
		long[] at = new long[names.length];
		// Names are packed back to back from B + 0xA80. The nine strings take 164 bytes and end
		// before B + 0xB40, where withClassLoader writes its name.
		m.position(at(B + 0xA80));
		for (int i = 0; i < names.length; i++) {
			// Keeps each name's absolute address for the class and field records below.
			at[i] = B + m.position();
			m.put(names[i].getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		}
		// The three class chunks continue in the system heap where withString stopped. MT + 8 and
		// MT + 0x10 become the method-table slots of Properties and Entry instances.
		long hashtable = SYS + 0x240, properties = SYS + 0x2A0, entry = SYS + 0x300, mtProperties = B + 0x820, mtEntry = B + 0x828;
		klass(m, hashtable, MT - 8, at[0], 2, B + 0x9A0);
		klass(m, properties, MT - 8, at[1], 0, 0);
		// Word 32 of the Properties class chunk points at the Hashtable class, giving the
		// superclass link the javadoc describes.
		m.putLong(at(properties + 32), hashtable + 8);
		klass(m, entry, MT - 8, at[2], 3, B + 0x9E0);
		// ST + 120 moves past the Entry class to SYS + 0x360.
		m.putLong(at(ST + 120), SYS + 0x360).putLong(at(mtProperties), properties + 8).putLong(at(mtEntry), entry + 8);
		// Hashtable's two field records sit at B + 0x9A0 and 0x9C0, and Entry's three at 0x9E0 to
		// 0xA20. They end at B + 0xA40, where withReentrantLock writes its own. Access 0x0002 is
		// private.
		field(m, B + 0x9A0, at[3], at[4], 0x0002, 2, 0);
		// The count field reuses the "count" and "I" strings that withString put at NAMES + 0x60
		// and NAMES + 0x70, so that builder must run first.
		field(m, B + 0x9C0, NAMES + 0x60, NAMES + 0x70, 0x0002, 0, 8);
		field(m, B + 0x9E0, at[5], at[7], 0x0000, 2, 0);
		// Entry's value field likewise reuses the "value" string at NAMES + 0x30.
		field(m, B + 0xA00, NAMES + 0x30, at[7], 0x0000, 2, 8);
		field(m, B + 0xA20, at[6], at[8], 0x0000, 2, 16);
		// chunks at HEAP + 0x180 ... 0x2C0 (allocation bits 48 to 88), then free space
		object(m, HEAP + 0x180, 0x40, 12, 2 | 5 << 3);
		// The char[] at HEAP + 0x180 holds 12 chars. The two Strings over it use offset 0, count 7
		// for "os.name" and offset 7, count 5 for "Linux".
		String text = "os.nameLinux";
		for (int i = 0; i < text.length(); i++) {
			m.putShort(at(HEAP + 0x198 + 2 * i), (short) text.charAt(i));
		}
		object(m, HEAP + 0x1C0, 0x40, MT, 0);
		m.putLong(at(HEAP + 0x1D8), HEAP + 0x188).putInt(at(HEAP + 0x1E0), 0).putInt(at(HEAP + 0x1E4), 7);
		object(m, HEAP + 0x200, 0x40, MT, 0);
		m.putLong(at(HEAP + 0x218), HEAP + 0x188).putInt(at(HEAP + 0x220), 7).putInt(at(HEAP + 0x224), 5);
		object(m, HEAP + 0x240, 0x40, mtEntry, 0);
		// The entry's key (offset 0) and value (offset 8) hold the two Strings' references, HEAP +
		// 0x1C8 and HEAP + 0x208.
		m.putLong(at(HEAP + 0x258), HEAP + 0x1C8).putLong(at(HEAP + 0x260), HEAP + 0x208);
		// The Entry[3] table keeps its length, 3, in the second header word.
		object(m, HEAP + 0x280, 0x40, 3, 2 | 2 << 3);
		// Two words go into the table: the entry's reference at HEAP + 0x2A0 and the Entry class
		// address at HEAP + 0x2B0.
		m.putLong(at(HEAP + 0x2A0), HEAP + 0x248).putLong(at(HEAP + 0x2B0), entry + 8);
		object(m, HEAP + 0x2C0, 0x40, mtProperties, 0);
		// elementData (offset 0) points at the table, and count (offset 8) is 1, matching the
		// single entry.
		m.putLong(at(HEAP + 0x2D8), HEAP + 0x288).putInt(at(HEAP + 0x2E0), 1);
		// Chunks 0x180 to 0x2C0 are allocation bits 48 to 88, set as bits 16 and 24 of ALLOC + 4
		// and bits 0, 8, 16 and 24 of ALLOC + 8. Bits 32 and 40 are written again. The free chunk
		// shrinks to 0x100 bytes at HEAP + 0x300.
		m.putInt(at(ALLOC + 4), 1 | 1 << 8 | 1 << 16 | 1 << 24).putInt(at(ALLOC + 8), 1 | 1 << 8 | 1 << 16 | 1 << 24)
				.putLong(at(HEAP + 0x300), 0x100);
		return memory;
	}

	/**
	 * Adds a java/lang/ClassLoader class and, in the middleware heap, a loader object whose shadow
	 * follows the primordial one's and shares its buckets: bucket 1 lists the classes added above,
	 * and the loader defines Hello.
	 */
	static byte[] withClassLoader(byte[] memory) {
		ByteBuffer m = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
		// The loader's chunk is HEAP + 0x300, so its reference is HEAP + 0x308. The cache and
		// shadow lie in runtime memory outside the heaps.
		long name = B + 0xB40, klass = SYS + 0x360, mt = B + 0x830, cache = B + 0x1940, shadow = B + 0x19A0, loader = HEAP + 0x308;
		m.position(at(name));
		m.put("java/lang/ClassLoader".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		klass(m, klass, MT - 8, name, 0, 0);
		// ST + 120 moves past the ClassLoader class to SYS + 0x3C0, and MT + 0x18 becomes its
		// instances' method-table slot.
		m.putLong(at(ST + 120), SYS + 0x3C0).putLong(at(mt), klass + 8);
		object(m, HEAP + 0x300, 0x40, mt, 0);
		// The loader's first data word (chunk + 0x18) points at the shadow. The free chunk shrinks
		// to 0xC0 bytes at HEAP + 0x340, and bit 0 of ALLOC + 12 is allocation bit 96, the chunk
		// at 0x300.
		m.putLong(at(loader + 16), shadow).putLong(at(HEAP + 0x340), 0xC0).putInt(at(ALLOC + 12), 1);
		// Class addresses (chunk + 8) of String, char[], Hashtable, Properties, Entry and
		// ClassLoader.
		long[] classes = { SYS + 0x188, SYS + 0x1E8, SYS + 0x248, SYS + 0x2A8, SYS + 0x308, klass + 8 };
		for (int i = 0; i < classes.length; i++) {
			// Six 16-byte nodes, each holding a next pointer and then a class. The last node's
			// next is 0, which ends the list.
			m.putLong(at(cache + 16 * i), i < classes.length - 1 ? cache + 16 * i + 16 : 0).putLong(at(cache + 16 * i + 8), classes[i]);
		}
		// Bucket 1 of the eight-byte bucket array at B + 0x1480 now heads that list. B + 0x1420,
		// by the javadoc the primordial shadow's link, points at the new shadow.
		m.putLong(at(B + 0x1488), cache).putLong(at(B + 0x1420), shadow);
		// The shadow holds the loader reference, the value 1 and, at offset 24, the bucket array
		// shared with the primordial one.
		m.putLong(at(shadow), loader).putLong(at(shadow + 8), 1).putLong(at(shadow + 24), B + 0x1480);
		// Word 72 of the Hello class chunk at SYS (class 0x102008) points at the loader, which
		// makes the loader Hello's definer.
		m.putLong(at(SYS + 72), loader);
		return memory;
	}

	/**
	 * Adds classes java/util/concurrent/locks/ReentrantLock (sync) and its $NonfairSync
	 * (exclusiveOwnerThread), outside the heaps, and in the middleware heap a lock whose sync is
	 * owned by the thread object of main.
	 */
	static byte[] withReentrantLock(byte[] memory) {
		ByteBuffer m = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
		String[] names = { "java/util/concurrent/locks/ReentrantLock", "java/util/concurrent/locks/ReentrantLock$NonfairSync",
				"sync", "Ljava/util/concurrent/locks/ReentrantLock$Sync;", "exclusiveOwnerThread", "Ljava/lang/Thread;" };
		long[] at = new long[names.length];
		m.position(at(B + 0xB60));
		for (int i = 0; i < names.length; i++) {
			at[i] = B + m.position();
			m.put(names[i].getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		}
		// These class chunks lie in runtime memory outside both heaps, so ST + 120 is left alone.
		// MT + 0x20 and MT + 0x28 become the lock's and sync's method-table slots.
		long lock = B + 0xC40, sync = B + 0xCA0, mtLock = B + 0x838, mtSync = B + 0x840;
		klass(m, lock, MT - 8, at[0], 1, B + 0xA40);
		klass(m, sync, MT - 8, at[1], 1, B + 0xA60);
		m.putLong(at(mtLock), lock + 8).putLong(at(mtSync), sync + 8);
		field(m, B + 0xA40, at[2], at[3], 0x0012, 2, 0);
		field(m, B + 0xA60, at[4], at[5], 0x0002, 2, 0);
		object(m, HEAP + 0x340, 0x40, mtLock, 0);
		// The lock's sync field (offset 0) points at the sync object's reference, HEAP + 0x388.
		m.putLong(at(HEAP + 0x358), HEAP + 0x388);
		object(m, HEAP + 0x380, 0x40, mtSync, 0);
		// exclusiveOwnerThread points at HEAP + 0xC8, the reference of the thread object whose
		// chunk is THREAD.
		m.putLong(at(HEAP + 0x398), HEAP + 0xC8);
		// Bits 8 and 16 of ALLOC + 12 are allocation bits 104 and 112, the chunks at 0x340 and
		// 0x380. The last free chunk is 0x40 bytes at HEAP + 0x3C0, ending at HEAP + 0x400.
		m.putInt(at(ALLOC + 12), 1 | 1 << 8 | 1 << 16).putLong(at(HEAP + 0x3C0), 0x40);
		return memory;
	}

	/**
	 * Maps an absolute address to an index in the memory array, which starts at B; HEAP + 0x100,
	 * for example, gives 0x1100.
	 */
	static int at(long address) {
		return (int) (address - B);
	}

	/**
	 * Writes a chunk header: total length, then the method-table slot (or an array's element
	 * count), then the lock-and-flags int at +16. The object's reference is chunk + 8, and its
	 * data starts at chunk + 0x18.
	 */
	static void object(ByteBuffer m, long chunk, long length, long methods, int locknflags) {
		m.putLong(at(chunk), length).putLong(at(chunk + 8), methods).putInt(at(chunk + 16), locknflags);
	}

	/**
	 * A class record is a 0x60-byte chunk with a name pointer at +24, a field count at +50, a
	 * short 1 at +52 and the field-record address at +64.
	 */
	static void klass(ByteBuffer m, long chunk, long methods, long name, int fields, long fieldBlocks) {
		object(m, chunk, 0x60, methods, 0);
		m.putLong(at(chunk + 24), name).putShort(at(chunk + 50), (short) fields).putShort(at(chunk + 52), (short) 1)
				.putLong(at(chunk + 64), fieldBlocks);
	}

	/**
	 * Writes a 32-byte field record: name, signature, access short, flags short, then at +24 the
	 * field's offset within the object's data.
	 */
	static void field(ByteBuffer m, long address, long name, long signature, int access, int flags, int offset) {
		m.putLong(at(address), name).putLong(at(address + 8), signature).putShort(at(address + 16), (short) access)
				.putShort(at(address + 18), (short) flags).putInt(at(address + 24), offset);
	}

	/**
	 * Runs each command on the shared host and returns all their output as one string.
	 */
	static String run(String... lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		for (String line : lines) {
			host.execute(line, out);
		}
		return bytes.toString();
	}

	/**
	 * Reports the whole output when a fragment is missing; text around the fragments may change
	 * freely.
	 */
	static void assertHas(String output, String... parts) {
		for (String part : parts) {
			assertTrue("no \"" + part + "\" in:\n" + output, output.contains(part));
		}
	}

	@Test
	public void basicInfoAndOverview() {
		assertHas(run("basicinfo"), "Process ID: 4242", "System type: Linux", "Processor count: 2", " java -Xmx64m Hello");
		assertHas(run("!javaoverview"), "Process ID: 4242", "One Runtime was found", " !javathreads");
	}

	@Test
	public void hexdumpAndLocate() {
		assertHas(run("hexdump 0x30000 16"), "30000: 78563412 00000000 20000300 00000000  |xV4..... .......|");
		assertHas(run("locate '1.4.2 sample'"), "!hexdump 0x0000000000100380", "100380: 312e342e 32207361 6d706c65 00");
		assertHas(run("locate zzz"), "No matches found");
		// A bare 4096 is read as decimal and reported in hex as 0x1000.
		assertHas(run("hexdump 4096"), "Address not in memory - 0x1000");
		assertHas(run("hexdump zz"), "Specified address is invalid");
		assertHas(run("hexdump help"), "Command : hexdump", "Arguments : <hex address> [size]");
	}

	@Test
	public void heapsAndObjects() {
		assertHas(run("javaheaps"), " Heap name: System Heap", " Heap name: Middleware Heap", "!javaheap \"Middleware Heap\" detail");
		// Objects show under their chunk addresses, so HELLO is HEAP itself and STRING is HEAP +
		// 0x140.
		assertHas(run("javaheap \"Middleware Heap\" detail"), " Hello !javaobject " + HELLO, " Hello !javaobject " + OTHER,
				" [I !javaobject " + INTS, " java/lang/Thread !javaobject " + THREAD);
		assertHas(run("javaobjects Hello"), "Hello !javaobject " + HELLO, "Hello !javaobject " + OTHER, "2 objects found");
		// Only the first Hello has count 42, so the filter keeps one of the two.
		assertHas(run("javaobjects *ell* where count=42"), "Hello !javaobject " + HELLO + " <=== count=42", "1 objects found");
		assertHas(run("javaobject " + HELLO), "!javaclass Hello 0x0000000000102008", "In heap: !javaheap Middleware Heap",
				"Object size: 0x40", "int count = (0x2a) 42", "Hello other = !javaobject " + OTHER);
		assertHas(run("javaobject " + STRING), "\"world\"", " To format this object as !javalangstring " + STRING,
				"private final char[] value = !javaobject 0x0000000000101100", "private final int offset = (0x6) 6");
		// The dotted class name still matches the slash form.
		assertHas(run("javaobjects java.lang.String where value<>null"), "java/lang/String !javaobject " + STRING + " <=== value<>null");
		assertHas(run("javaobject 0x99"), "No Java object found at address 0x99");
		assertHas(run("javaobject ffff"), "\"ffff\" is not a number");
		// an object array's class, made from its component type, has no ID and so no link
		assertHas(run("javaobject " + ENTRIES), "[Ljava/util/Hashtable$Entry;\nIn heap:", "Fields defined in [Ljava/util/Hashtable$Entry;\n");
	}

	@Test
	public void classesAndClassLoaders() {
		// the system loader (no object) and a java/lang/ClassLoader that defines Hello
		assertHas(run("javaclassloaders"), "!javaclassloader java/lang/ClassLoader " + LOADER, "classloader not initialized",
				"2 classloaders found");
		// the system loader, without an object, is skipped where loaders are matched by their object
		String loader = run("javaclassloader " + LOADER);
		// Properties is listed although only Hello names this loader, because bucket 1 of the
		// shared buckets holds the classes withClassLoader chained.
		assertHas(loader, "Classes loaded by this ClassLoader (DefinedClasses):\n !javaclass Hello 0x0000000000102008\n",
				" !javaclass java/util/Properties 0x00000000001022a8");
		assertEquals(-1, loader.indexOf("Error"));
		assertEquals(" !javaclassloader java/lang/ClassLoader " + LOADER + "\n", run("javaclassloaders tree"));
		assertHas(run("javaclassloaders java/lang/ClassLoader"), "!javaclassloader java/lang/ClassLoader " + LOADER, "1 classloaders found");
		assertHas(run("javaclass Hello"), "Classloader that loaded this class:\n!javaclassloader java/lang/ClassLoader " + LOADER,
				" public int count", " Method : main", " Signature : ([Ljava/lang/String;)V");
		// The String class has no loader object.
		assertHas(run("javaclass java/lang/String"), "ClassLoader JavaObject address not available", " private final char[] value");
		assertHas(run("javaclass Nope"), "No classes were found that match the criteria");
		assertHas(run("javaclassloader 0x99"), "No matching classloader found.");
		assertHas(run("javaclassloader 0xZZ"), "0xZZ is not a valid hex address, if looking for the classname OxZZ:");
	}

	@Test
	public void threadsAndMonitors() {
		assertHas(run("javathreads list"), "!javathread main");
		assertHas(run("javathreads"), "ThreadName: idle\nTo get more details of this particular thread: !javathread idle\n No Java Stacks available",
				"ThreadName: main");
		assertHas(run("javathread main"), " Java Thread Stack:", "  Hello.main([Ljava/lang/String;)V 5",
				"CompilationLevel=8 !javaclass Hello 0x0000000000102008", "  !hexdump 0x0000000050000200 ::main");
		assertHas(run("javalangthread " + THREAD), " ThreadName: main", "State: 0x5 ALIVE RUNNABLE", "   Hello.main([Ljava/lang/String;)V 5");
		assertHas(run("javathread nobody"), "nobody not found");
		// An address with no thread object prints nothing.
		assertEquals("", run("javalangthread 0x99"));
		assertHas(run("javamonitors"), "List of Object monitors:", " !javamonitor Hello 0x0000000000101008");
		// The monitor is shown at the object's reference, chunk + 8.
		assertHas(run("javamonitor " + HELLO), "Hello !javaobject 0x0000000000101008", " Owner:", "  !javathread main");
		assertHas(run("javamonitor " + OTHER), "Monitor not found.");
	}

	@Test
	public void heapRoots() {
		// the thread objects of "idle" (no Java frames) and main
		assertHas(run("javaheaproots"), "Reachability_Strong\n--------------------\nObjectReference java/lang/Thread !javaobject "
				+ IDLE + "\nObjectReference java/lang/Thread !javaobject " + THREAD);
		String help = run("javaheaproots help");
		assertHas(help, "Format is !javaheaproots");
		assertEquals(-1, help.indexOf("Unknown arg"));
		assertHas(run("javaheaproots summary displayall"), "Can't have summary and displayall");
	}

	@Test
	public void compiledMethods() {
		assertHas(run("javacompiledmethods"), "Hello main ([Ljava/lang/String;)V", "  0x0000000000101840.0x5",
				" CompiledCode Sections\n  Compiled Code Section : \n  0x0000000050000400.0x40");
	}

	@Test
	public void memInfo() {
		// Collapses runs of spaces so column padding does not affect the matches.
		String info = run("javameminfo").replaceAll(" +", " ");
		// The middleware heap spans HEAP to HEAP + 0x400, or 1024 bytes. Ten 0x60 class chunks
		// give 960 bytes, and three 0x40 Strings give 192. With only the 0x40 free chunk left,
		// this matches 1920 of 1984 bytes used, 96.77%.
		assertHas(info, "System Heap 960 bytes", "Middleware Heap 1.0 KB", "Occupancy 0 MB (96.77%)", "Number of objects 25",
				"Number of classes 26", "Number of classloaders 2", "java/lang/Class 10", "java/lang/String 3",
				"java/lang/Class 960 bytes", "java/lang/String 192 bytes");
	}

	@Test
	public void classSpecificCommands() {
		// the first String holds chars 6 to 10 of its array, "world"
		assertHas(run("javalangstring world"), "world!javaobject " + STRING, "1 objects found that match this criteria");
		// "Hello" lies in the char[] but outside the String's chars 6 to 10, so nothing matches.
		assertHas(run("javalangstring Hello"), "0 objects found that match this criteria");
		assertHas(run("javalangstring " + STRING), " !javaobject " + STRING, "To find all objects that contain this string:",
				" !javalangstring world");
		assertHas(run("javaobject " + PROPERTIES), " To format this object as !javautilproperties " + PROPERTIES,
				" To format this object as !javautilhashtable " + PROPERTIES, "  private int count = (0x1) 1");
		assertHas(run("javaobjects *Hashtable superclass"), "java/util/Properties !javaobject " + PROPERTIES, "1 objects found");
		// The key and value are the two Strings over "os.nameLinux": chars 0 to 6 and 7 to 11.
		assertHas(run("javautilproperties " + PROPERTIES), "os.name=Linux");
		assertHas(run("javautilhashtable " + PROPERTIES), "1 elements in Hashtable", "os.name  =  Linux");
		assertHas(run("javautilproperties " + HELLO), "No properties found, use !javaobject " + HELLO);
		assertHas(run("javautilproperties 0x99"), "Unable to find an object at 0x99");
		// the lock's sync is owned by main's thread object, whose class declares no name field
		assertHas(run("javautilconcurrentlocksreentrantlock list"), "java/util/concurrent/locks/ReentrantLock !javaobject " + LOCK,
				"Lock type is:\n java/util/concurrent/locks/ReentrantLock$NonfairSync !javaobject " + SYNC,
				"Owned by:\n !javathread null\nWaiting threads:\n No threads waiting");
		assertHas(run("javautilconcurrentlocksreentrantlock " + HELLO), "Hello not recognised as a java/util/concurrent/locks/ReentrantLock");
	}

	/** An SVC dump without a JVM: the commands that need a Java runtime say so. */
	@Test
	public void commandsThatNeedARuntime() throws Exception {
		SvcDumpWriter w = new SvcDumpWriter("NO JAVA", 1700000000000L);
		w.putTcbChain(1, 0x1000, 0x1100, 0x2000);
		// The file goes in the shared folder but is read by its own host, not the shared one.
		File dump = tmp.newFile("nojava.dmp");
		w.write(dump);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new PluginHost(dump).execute("!javathreads", new PrintStream(bytes, true));
		// The message names javathreads, so the leading '!' was dropped.
		assertEquals("Command javathreads needs a Java runtime, and the dump has none\n", bytes.toString());
	}

	@Test
	public void helpAndUnknownCommands() {
		String help = run("help");
		assertEquals(23, help.split("\n").length);
		assertHas(help, "javautilconcurrentlocksreentrantlock <address> | owned | list: ", "locate <string>: ");
		assertHas(run("javaclass help"), "Format is !javaclass all");
		assertHas(run("help javaheap"), "Format:  !javaheap <heapname> [detail]");
		assertHas(run("nosuch 1"), "Unrecognised command: nosuch");
	}
}
