/*
 * Builds synthetic dumps in a temporary folder and checks what ImageFactory reads from them.
 * archive() assembles an SDFF archive with SdffArchiveWriter: two processes with threads,
 * registers, frames and libraries, an environment, the structure descriptions from typedefs(), and
 * memory blocks. The largest memory block is jvmMemory(), which lays out a small Java runtime at
 * base B using the at, string, field, object and klass helpers. The member offsets each struct
 * declares in typedefs() must agree with the offsets jvmMemory writes at, or the runtime reads the
 * wrong words. The tests check the native image, then the Java runtime, then the archive format's
 * edge cases, an SVC dump built by SvcDumpWriter, and two files that must be refused.
 */
package com.ibm.dtfj.image.sov;

import static org.junit.Assert.*;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageModule;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.image.ImageRegister;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.image.ImageStackFrame;
import com.ibm.dtfj.image.ImageThread;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaMonitor;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.java.JavaReference;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.sov.SovJavaObject;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.imp.JavaObjectImpl;
import com.ibm.dtfj.sov.java.imp.ObjectFieldImpl;
import com.ibm.dtfj.sov.sdffReader.SdffArchiveWriter;
import com.ibm.dtfj.sov.sdffReader.SdffArchiveWriter.Typedefs;
import com.ibm.jvm.svcdump.SvcDumpWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageFactoryTest {
	/**
	 * Gives each test fresh files that are deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written into every dump; getCreationTime must return it unchanged for both formats.
	 */
	static final long DUMP_TIME = 1700000000000L;

	/** Base of the Java runtime's memory: execenv, Jvm, STGlobal, heaps and classes. */
	static final long B = 0x100000L, EE = B, JVM = B + 0x100, ST = B + 0x200, LK = B + 0x300,
			VERSION = B + 0x380, ALLOC = B + 0x400, MARK = B + 0x480, EXTENT = B + 0x500,
			STRINGS = B + 0x600, MT = B + 0x800, FIELDS = B + 0x900, HEAP = B + 0x1000,
			SYS = B + 0x2000, CLDATA = B + 0x1400, BUCKETS = B + 0x1480, METHOD = B + 0x1800, JIT = B + 0x1840,
			CACHE = B + 0x1900, PRIMITIVES = B + 0x1A00, IDLE = 0x12000L;
	/** Handles of the objects in the middleware heap and of the classes in the system heap. */
	static final long HELLO = HEAP + 8, OTHER = HEAP + 0x48, INTS = HEAP + 0x88, THREAD = HEAP + 0xC8,
			HELLO_CLASS = SYS + 8, INTS_CLASS = SYS + 0x68, THREAD_CLASS = SYS + 0xC8, CLASS_CLASS = SYS + 0x128;

	/**
	 * An archive of two processes, their threads, libraries and environment, and a Java runtime
	 * (described by the typedefs it carries) whose one Java thread "main" runs on thread 7, holds
	 * the flat lock of a Hello object and runs Hello.main, which the JIT compiled; a second Java
	 * thread "idle" (execenv and thread object at IDLE) has no Java frames, no JSTACKTR section.
	 */
	public static SdffArchiveWriter archive() throws IOException {
		// The 64-byte little-endian block at 0x30000. readsAnSdffArchive reads back the int at 0,
		// the pointer at 8 and the byte at 16.
		ByteBuffer data = SdffArchiveWriter.little(64);
		data.putInt(0, 0x12345678).putLong(8, 0x30020L).put(16, (byte) 0x7f);
		// Process 4242 stops on signal 11 with thread 7 current; 4343 passes -1 for its current
		// thread, which the test expects to read as none. A thread's last argument is its execenv:
		// EE and IDLE make threads 7 and 10 Java threads, and 0 leaves threads 8 and 9 native
		// only.
		return new SdffArchiveWriter()
				.process(new SdffArchiveWriter.Process(4242, 11, "SIGSEGV", 7)
						.library("/lib/libc.so.6", 0x40000000L, 0x2000)
						.library("/opt/java/libjvm.so", 0x50000000L, 0x8000)
						.thread(new SdffArchiveWriter.Thread(7, 0x7000L, 0x40000100L, EE)
								.register("rip", 0x40000100L).register("efl", 0x246)
								.frame(0x40000100L, 0x7010L, "raise+0x10 (libc.so.6)")
								.frame(0x50000200L, 0x7080L, "main").javaFrame(METHOD, 0x7100L, "Hello.main(Hello.java:5)"))
						.thread(new SdffArchiveWriter.Thread(8, 0x7400L, 0x40000200L, 0)
								.register("rsp", 0x7400L))
						.thread(new SdffArchiveWriter.Thread(10, 0x7600L, 0x40000300L, IDLE)))
				.process(new SdffArchiveWriter.Process(4343, 6, "SIGABRT", -1)
						.thread(new SdffArchiveWriter.Thread(9, 0x7800L, 0x40000300L, 0)
								.register("rip", 0x40000300L)))
				.environment(0x10000L, "IBM_JAVA_COMMAND_LINE=java -Xmx64m Hello", "HOME=/home/dump")
				.typedefs(0x20000L, typedefs().zip())
				.memory(0x30000L, data.array())
				.memory(0x7000L, new byte[0x1000])
				.memory(B, jvmMemory())
				.memory(0x11000L, SdffArchiveWriter.little(8).putLong(JIT).array())
				.memory(IDLE, SdffArchiveWriter.little(0x90).putLong(0, JVM).putLong(8, IDLE + 0x48).putLong(0x40, 0x40)
						.putLong(0x48, MT + 8).putLong(0x58, IDLE + 0x80)
						.put(0x80, "idle".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).array());
	}

	/**
	 * Type ids of the structures the runtime looks up; the remaining ids in typedefs() are plain
	 * numbers used only there.
	 */
	static final int EXECENV = 100, JVM_T = 120, STGLOBAL = 130, LKGL = 140, OBJECT = 150, METHODTABLE = 151,
			CLASS = 152, CLASSCLASS = 153, FIELDBLOCK = 160, FIELDMEMBER = 161, THREAD_T = 170, EXTENT_T = 180;

	/** The structures the runtime reads, at the offsets jvmMemory lays them out at. */
	public static Typedefs typedefs() {
		Typedefs t = new Typedefs();
		// Shorthands for the primitive member types.
		int L = Typedefs.LONG, I = Typedefs.INT, S = Typedefs.SHORT;
		// A self-referencing struct: its next member has type 98, declared as a pointer to 99.
		t.struct(100 - 1, "Sample", 24, Typedefs.member("count", I, 0, 4), Typedefs.member("next", 98, 8, 8),
				Typedefs.member("flag", Typedefs.CHAR, 16, 1)).pointer(98, 99);
		// Pointer types: 200 points to Jvm, 201 to a Thread handle, 207 to a char string, and so
		// on, so members typed with these ids are followed as pointers.
		t.pointer(200, JVM_T).pointer(201, THREAD_T).pointer(203, STGLOBAL).pointer(204, LKGL)
				.pointer(205, METHODTABLE).pointer(206, CLASS).pointer(207, Typedefs.CHAR).pointer(208, FIELDBLOCK);
		// Matches what jvmMemory writes at EE: jvmP is JVM, thread is THREAD, and the inline
		// lk_thread_local chain ends in thread_ident, which holds 3 << 16.
		t.struct(EXECENV, "execenv", 64, Typedefs.member("jvmP", 200, 0, 8), Typedefs.member("thread", 201, 8, 8),
				Typedefs.member("lk_thread_local", 110, 16, 8), Typedefs.member("sys_thr", 113, 24, 16));
		t.struct(110, "LkThreadLocal", 8, Typedefs.member("lk", 111, 0, 8));
		t.struct(111, "LkLocal", 8, Typedefs.member("flc", 112, 0, 8));
		t.struct(112, "Flc", 8, Typedefs.member("thread_ident", L, 0, 8));
		t.struct(113, "sys_thread", 16, Typedefs.member("mon_enter", L, 0, 8), Typedefs.member("state", I, 8, 4));
		// The 96-byte facade lies inline at 0, and fullVersion at 96 points at the "1.4.2 sample"
		// string that getVersion returns.
		t.struct(JVM_T, "Jvm", 104, Typedefs.member("facade", 121, 0, 96), Typedefs.member("fullVersion", 207, 96, 8));
		t.struct(121, "JvmFacade", 96, Typedefs.member("st", 122, 0, 8), Typedefs.member("lk", 123, 8, 8),
				Typedefs.member("cl", 124, 16, 80));
		t.struct(122, "StFacade", 8, Typedefs.member("dataP", 203, 0, 8));
		t.struct(123, "LkFacade", 8, Typedefs.member("dataP", 204, 0, 8));
		// the class loaders: ClData's list of shadows, one a loader, each with a table of 101 buckets of
		// class cache entries; the void and primitive classes past the table of primitive array classes
		t.struct(124, "ClFacade", 80, Typedefs.member("class_tables", 125, 0, 72), Typedefs.member("dataP", L, 72, 8));
		// Places primitive_classes at CLDATA + 0x30. ClassTables starts at JVM + 16, inside the
		// facade's cl member, so the offset is 0x1430 - 0x100 - 16 = 0x1320 from it.
		int primitives = (int) (CLDATA + 0x30 - JVM - 16);
		t.struct(125, "ClassTables", primitives + 72, Typedefs.member("primitive_array_classes", L, 0, 8),
				Typedefs.member("primitive_classes", L, primitives, 8));
		// jvmMemory points both members at CLDATA + 16, so the shadow list holds only the system
		// loader's shadow.
		t.struct(126, "ClData", 16, Typedefs.member("class_loader_shadows", L, 0, 8),
				Typedefs.member("system_loader_shadow", L, 8, 8));
		// The shadow at CLDATA + 16 has loader 0, loadedCount 4, next 0, and a cache whose first
		// bucket (at BUCKETS) points at CACHE.
		t.struct(127, "ClassLoaderShadow", 32, Typedefs.member("loader", L, 0, 8), Typedefs.member("loadedCount", L, 8, 8),
				Typedefs.member("next", L, 16, 8), Typedefs.member("cache", 128, 24, 8));
		t.struct(128, "ClassCache", 8, Typedefs.member("utf8_bucket", L, 0, 8));
		// Sixteen bytes per entry: the next entry, then the class handle. jvmMemory chains four of
		// these.
		t.struct(129, "ClassCacheEntry", 16, Typedefs.member("next", L, 0, 8), Typedefs.member("cb", 206, 8, 8));
		t.struct(132, "MirroredData", 8, Typedefs.member("loader", L, 0, 8));
		t.struct(133, "Classjava_lang_Class", 56, Typedefs.member("mirrored_data", 132, 48, 8));
		t.struct(134, "Hjava_lang_ClassLoader", 24, Typedefs.member("methods", 205, 0, 8),
				Typedefs.member("locknflags", I, 8, 4), Typedefs.member("obj", 135, 16, 8));
		t.struct(135, "ClassLoaderData", 8, Typedefs.member("loaderCachePointer", L, 0, 8));
		// jvmMemory fills curHeapMin and curHeapMax (the middleware heap HEAP to HEAP + 0x400),
		// allocbits, markbits, the two random words and st_jab. TH_heapbase and TH_heaplimit stay
		// zero.
		t.struct(STGLOBAL, "STGlobal", 128, Typedefs.member("TH_heapbase", L, 0, 8), Typedefs.member("TH_heaplimit", L, 8, 8),
				Typedefs.member("curHeapMin", L, 16, 8), Typedefs.member("curHeapMax", L, 24, 8),
				Typedefs.member("allocbits", L, 32, 8), Typedefs.member("allocmax", L, 40, 8),
				Typedefs.member("markbits", L, 48, 8), Typedefs.member("markmax", L, 56, 8),
				Typedefs.member("random1", I, 64, 4), Typedefs.member("random2", I, 68, 4),
				Typedefs.member("loadedSystemClasses", L, 72, 8), Typedefs.member("loadedClasses", L, 80, 8),
				Typedefs.member("loadedACSClasses", L, 88, 8), Typedefs.member("weakRefList", L, 96, 8),
				Typedefs.member("pendingRefs", L, 104, 8), Typedefs.member("st_jab", 131, 112, 16));
		// this_extent is EXTENT, whose base and limit bound the system heap; next is SYS + 0x180,
		// just past the fourth class chunk.
		t.struct(131, "StJab", 16, Typedefs.member("system_heap_this_extent", L, 0, 8),
				Typedefs.member("system_heap_next", L, 8, 8));
		// The reg word at LK points at LK + 0x20, which jvmMemory leaves zero; micb's count and
		// table stay zero as well.
		t.struct(LKGL, "_lkgldata", 24, Typedefs.member("reg", L, 0, 8), Typedefs.member("micb", 141, 8, 16));
		t.struct(141, "Micb", 16, Typedefs.member("count", L, 0, 8), Typedefs.member("table", L, 8, 8));
		t.struct(142, "reg_mon", 24, Typedefs.member("name", 207, 0, 8), Typedefs.member("mid", L, 8, 8),
				Typedefs.member("next", L, 16, 8));
		t.struct(143, "infl_mon", 24, Typedefs.member("_sysmon", L, 0, 8), Typedefs.member("object", L, 8, 8),
				Typedefs.member("next", L, 16, 8));
		// Handle layout: method table at 0, lock word at 8, instance data at 16. object() puts the
		// handle 8 bytes into its chunk, so HELLO = HEAP + 8.
		t.struct(OBJECT, "Hjava_lang_Object", 24, Typedefs.member("methods", 205, 0, 8),
				Typedefs.member("locknflags", I, 8, 4), Typedefs.member("obj", L, 16, 8));
		t.struct(METHODTABLE, "methodtable", 8, Typedefs.member("classdescriptor", 206, 0, 8));
		// The ClassClass lies inline at 16, which is where klass() writes it (chunk + 8 + 16).
		t.struct(CLASS, "Hjava_lang_Class", 80, Typedefs.member("methods", 205, 0, 8),
				Typedefs.member("locknflags", I, 8, 4), Typedefs.member("obj", CLASSCLASS, 16, 64));
		// klass() writes name at 0, fields_count at 26, access at 28 and fields at 40. Only Hello
		// gets methods_count at 30 and methods at 56, which points at the methodblock at METHOD.
		t.struct(CLASSCLASS, "ClassClass", 64, Typedefs.member("name", 207, 0, 8), Typedefs.member("superclass", 206, 8, 8),
				Typedefs.member("constantpool", L, 16, 8), Typedefs.member("constantpool_count", S, 24, 2),
				Typedefs.member("fields_count", S, 26, 2), Typedefs.member("access", S, 28, 2),
				Typedefs.member("shared_class_id", I, 32, 4), Typedefs.member("fields", 208, 40, 8),
				Typedefs.member("mirrored_data", 132, 48, 8), Typedefs.member("methods_count", S, 30, 2),
				Typedefs.member("methods", 209, 56, 8)).pointer(209, 190);
		// The fieldmember lies inline at 0, and field() writes the instance offset into value at
		// 24.
		t.struct(FIELDBLOCK, "fieldblock", 32, Typedefs.member("member", FIELDMEMBER, 0, 24),
				Typedefs.member("value", 162, 24, 8), Typedefs.member("shared_class_id", I, 28, 4));
		t.struct(FIELDMEMBER, "fieldmember", 24, Typedefs.member("name", 207, 0, 8), Typedefs.member("signature", 207, 8, 8),
				Typedefs.member("access", S, 16, 2), Typedefs.member("flags", S, 18, 2));
		// All three members sit at offset 0, so the same bytes serve as an instance offset or as a
		// static value.
		t.struct(162, "FieldValue", 8, Typedefs.member("instance_offset", I, 0, 4),
				Typedefs.member("nonshared_static", L, 0, 8), Typedefs.member("shared_static_offset", I, 0, 4));
		// Like the object handle, but ThreadData lies inline at 16, so the thread's name pointer
		// is the word at handle + 16.
		t.struct(THREAD_T, "Hjava_lang_Thread", 24, Typedefs.member("methods", 205, 0, 8),
				Typedefs.member("locknflags", I, 8, 4), Typedefs.member("obj", 171, 16, 8));
		t.struct(171, "ThreadData", 8, Typedefs.member("name", 207, 0, 8));
		// EXTENT holds base SYS and limit SYS + 0x400.
		t.struct(EXTENT_T, "heap_extent_info", 24, Typedefs.member("base", L, 0, 8), Typedefs.member("limit", L, 8, 8),
				Typedefs.member("prev", L, 16, 8));
		// Hello.main's method block, and the JIT's list of committed code that names it: the RAS
		// block's jitRas (past its environment) and the jit_ras_t's avl_tree_root each point at a pointer
		t.struct(190, "methodblock", 56, Typedefs.member("member", 191, 0, 32), Typedefs.member("xe", 192, 32, 8),
				Typedefs.member("code", L, 40, 8), Typedefs.member("code_length", S, 48, 2));
		// METHOD's first words, as jvmMemory writes them: the class HELLO_CLASS, the signature
		// string, the name "main", and the access flags.
		t.struct(191, "methodmember", 32, Typedefs.member("clazz", L, 0, 8), Typedefs.member("signature", 207, 8, 8),
				Typedefs.member("name", 207, 16, 8), Typedefs.member("access", S, 24, 2));
		t.struct(192, "MethodXe", 8, Typedefs.member("jit_data", 193, 0, 8));
		t.struct(193, "JitData", 8, Typedefs.member("CompiledCodeFlags", I, 0, 4));
		// The ras member sits 0x1000 past the struct's start. Taking that start as the environment
		// block at 0x10000, the word is at 0x11000, where archive() stores JIT.
		t.struct(194, "jvm_ras_t", 0x1008, Typedefs.member("ras", 195, 0x1000, 8));
		t.struct(195, "JvmRas", 8, Typedefs.member("data", 196, 0, 8));
		t.struct(196, "JvmRasData", 8, Typedefs.member("jitRas", L, 0, 8));
		t.struct(197, "jit_ras_t", 8, Typedefs.member("ras", 198, 0, 8));
		t.struct(198, "JitRas", 8, Typedefs.member("data", 199, 0, 8));
		t.struct(199, "JitRasData", 8, Typedefs.member("avl_tree_root", L, 0, 8));
		// jvmMemory writes one entry at JIT + 24: mb is METHOD, and start to end is 0x50000400 to
		// 0x50000440, inside libjvm's text at 0x50000000 of size 0x8000.
		t.struct(185, "committed_code", 32, Typedefs.member("next", L, 0, 8), Typedefs.member("mb", L, 8, 8),
				Typedefs.member("start", L, 16, 8), Typedefs.member("end", L, 24, 8));
		return t;
	}

	/** The runtime's memory, from B: the structures typedefs() describes, filled in. */
	public static byte[] jvmMemory() {
		// 0x2400 bytes reach exactly SYS + 0x400 = B + 0x2400, the end of the system heap extent.
		ByteBuffer m = SdffArchiveWriter.little(0x2400);
		m.putLong(at(EE), JVM).putLong(at(EE + 8), THREAD).putLong(at(EE + 16), 3L << 16);
		// Jvm's facade: st.dataP is ST, lk.dataP is LK, primitive array slot 5 is INTS_CLASS, and
		// fullVersion (at 96) is VERSION.
		m.putLong(at(JVM), ST).putLong(at(JVM + 8), LK).putLong(at(JVM + 16 + 5 * 8), INTS_CLASS).putLong(at(JVM + 96), VERSION);
		// The middleware heap spans HEAP to HEAP + 0x400. The last two words fill StJab with the
		// system heap's extent and its next free address.
		m.putLong(at(ST + 16), HEAP).putLong(at(ST + 24), HEAP + 0x400).putLong(at(ST + 32), ALLOC)
				.putLong(at(ST + 48), MARK).putInt(at(ST + 64), 0x1234).putInt(at(ST + 68), 0x5678)
				.putLong(at(ST + 112), EXTENT).putLong(at(ST + 120), SYS + 0x180);
		m.putLong(at(LK), LK + 0x20);
		string(m, VERSION, "1.4.2 sample");
		// live chunks at HEAP + 0, 0x40, 0x80, 0xC0 (bits 0, 8, 16, 24); the first two marked
		m.putInt(at(ALLOC), 1 | 1 << 8 | 1 << 16 | 1 << 24).putInt(at(MARK), 1 | 1 << 8);
		m.putLong(at(EXTENT), SYS).putLong(at(EXTENT + 8), SYS + 0x400);

		// the system loader (its loader object null) of the four classes, all in bucket 0
		m.putLong(at(JVM + 88), CLDATA).putLong(at(CLDATA), CLDATA + 16).putLong(at(CLDATA + 8), CLDATA + 16)
				.putLong(at(CLDATA + 24), 4).putLong(at(CLDATA + 40), BUCKETS).putLong(at(BUCKETS), CACHE);
		long[] classes = { HELLO_CLASS, INTS_CLASS, THREAD_CLASS, CLASS_CLASS };
		for (int i = 0; i < classes.length; i++) {
			// Each entry's next points at the entry 16 bytes on, and the last entry's next is 0,
			// ending the chain after four classes.
			m.putLong(at(CACHE + 16 * i), i < classes.length - 1 ? CACHE + 16 * i + 16 : 0).putLong(at(CACHE + 16 * i + 8), classes[i]);
		}

		// Each method table is a single word, its classdescriptor; handles reach their class
		// through it.
		long mtHello = MT, mtThread = MT + 8, mtClass = MT + 16;
		m.putLong(at(mtHello), HELLO_CLASS).putLong(at(mtThread), THREAD_CLASS).putLong(at(mtClass), CLASS_CLASS);
		// string() relies on the buffer being zeroed for the terminating NUL and returns the first
		// address past it, so each string follows the one before.
		long s = STRINGS;
		long hello = s; s = string(m, s, "Hello");
		long ints = s; s = string(m, s, "[I");
		long thread = s; s = string(m, s, "java/lang/Thread");
		long clazz = s; s = string(m, s, "java/lang/Class");
		long count = s; s = string(m, s, "count");
		long signatureI = s; s = string(m, s, "I");
		long other = s; s = string(m, s, "other");
		long signatureHello = s; s = string(m, s, "LHello;");
		long main = s; s = string(m, s, "main");
		long signatureMain = s; s = string(m, s, "([Ljava/lang/String;)V");
		// public static main, compiled (full optimisation) to 0x40 bytes of libjvm's text, its bytecodes at JIT
		m.putLong(at(METHOD), HELLO_CLASS).putLong(at(METHOD + 8), signatureMain).putLong(at(METHOD + 16), main)
				.putShort(at(METHOD + 24), (short) (0x0009 | 0x4000)).putInt(at(METHOD + 32), 8)
				.putLong(at(METHOD + 40), JIT).putShort(at(METHOD + 48), (short) 5);
		// JvmRasData at JIT points to JIT + 8, and the chain goes on to JIT + 16 and JIT + 24,
		// where the committed code entry starts.
		m.putLong(at(JIT), JIT + 8).putLong(at(JIT + 8), JIT + 16).putLong(at(JIT + 16), JIT + 24);
		m.putLong(at(JIT + 32), METHOD).putLong(at(JIT + 40), 0x50000400L).putLong(at(JIT + 48), 0x50000440L);
		// Hello's fields: int count at data offset 0, Hello other at 8 (a reference)
		field(m, FIELDS, count, signatureI, 0x0001, 0, 0);
		field(m, FIELDS + 32, other, signatureHello, 0x0002, 2, 8);

		// middleware heap: two Hello objects, an int[3] and the thread object, then free space
		object(m, HEAP, 0x40, mtHello, 3 << 16);
		// count = 42 at data offset 0 and other = OTHER at offset 8, the values getFields returns.
		m.putInt(at(HELLO + 16), 42).putLong(at(HELLO + 24), OTHER);
		object(m, HEAP + 0x40, 0x40, mtHello, 0);
		m.putInt(at(OTHER + 16), 7);
		// The int[3] chunk. Its method-table word 3 is not an MT address; the test expects its
		// class to come from the runtime's primitive array classes.
		object(m, HEAP + 0x80, 0x40, 3, 2 | 10 << 3);
		m.putInt(at(INTS + 16), 1).putInt(at(INTS + 20), 2).putInt(at(INTS + 24), 3);
		object(m, HEAP + 0xC0, 0x40, mtThread, 0);
		m.putLong(at(THREAD + 16), main);
		// A free chunk of 0x300 bytes that fills HEAP + 0x100 to HEAP + 0x400. Its allocation bit
		// (32) is clear, so the heap lists four objects.
		m.putLong(at(HEAP + 0x100), 0x300);

		// system heap: the classes
		klass(m, SYS, mtClass, hello, 2, FIELDS);
		// One method, the methodblock at METHOD, as counted at ClassClass offset 30 and pointed to
		// from offset 56.
		m.putShort(at(SYS + 24 + 30), (short) 1).putLong(at(SYS + 24 + 56), METHOD);
		// outside the heaps, the void and primitive classes and the other primitive array classes
		String[] primitives = { "void", "boolean", "byte", "char", "short", "int", "long", "float", "double",
				"[Z", "[B", "[C", "[S", "[J", "[F", "[D" };
		// The primitive_classes table, at the offset typedefs() computes.
		long table = CLDATA + 0x30;
		for (int i = 0; i < primitives.length; i++) {
			// Each class chunk is 0x60 bytes; each name is appended after the strings already
			// written.
			long chunk = PRIMITIVES + 0x60 * i, name = s;
			s = string(m, s, primitives[i]);
			klass(m, chunk, mtClass, name, 0, 0);
			// The first nine entries (void to double) fill table slots 0–8. The array classes go
			// to Jvm + 16 slots i - 8, plus one past index 12, which keeps slot 5 for [I: [Z→1,
			// [B→2, [C→3, [S→4, [J→6, [F→7, [D→8. Each slot holds the handle at chunk + 8.
			m.putLong(at(i < 9 ? table + 8 * i : JVM + 16 + 8 * (i - 8 + (i > 12 ? 1 : 0))), chunk + 8);
		}
		klass(m, SYS + 0x60, mtClass, ints, 0, 0);
		klass(m, SYS + 0xC0, mtClass, thread, 0, 0);
		klass(m, SYS + 0x120, mtClass, clazz, 0, 0);
		return m.array();
	}

	/**
	 * Converts a runtime address into an index into the buffer, which is valid only from B to B +
	 * 0x2400.
	 */
	private static int at(long address) {
		return (int) (address - B);
	}

	private static long string(ByteBuffer m, long address, String text) {
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
		for (int i = 0; i < bytes.length; i++) m.put(at(address) + i, bytes[i]);
		return address + bytes.length + 1;
	}

	/**
	 * Writes a fieldblock: the name and signature pointers, the access and flags shorts at 16 and
	 * 18, and the instance offset at 24.
	 */
	private static void field(ByteBuffer m, long address, long name, long signature, int access, int flags, int offset) {
		m.putLong(at(address), name).putLong(at(address + 8), signature).putShort(at(address + 16), (short) access)
				.putShort(at(address + 18), (short) flags).putInt(at(address + 24), offset);
	}

	/** A heap chunk: its olink (the length), then the handle's methods and locknflags. */
	private static void object(ByteBuffer m, long chunk, long length, long methods, int locknflags) {
		m.putLong(at(chunk), length).putLong(at(chunk + 8), methods).putInt(at(chunk + 16), locknflags);
	}

	/**
	 * A 0x60 chunk whose handle is at chunk + 8, with the ClassClass 16 bytes further on. Every
	 * class gets access 1 at ClassClass offset 28.
	 */
	private static void klass(ByteBuffer m, long chunk, long methods, long name, int fields, long fieldBlocks) {
		object(m, chunk, 0x60, methods, 0);
		long data = chunk + 8 + 16;
		m.putLong(at(data), name).putShort(at(data + 26), (short) fields).putShort(at(data + 28), (short) 1)
				.putLong(at(data + 40), fieldBlocks);
	}

	/**
	 * Drains a raw iterator into a list so that counts and positions can be asserted.
	 */
	private static List<Object> list(Iterator it) {
		List<Object> list = new ArrayList<Object>();
		while (it.hasNext()) list.add(it.next());
		return list;
	}

	@Test
	public void readsAnSdffArchive() throws Exception {
		File file = archive().write(tmp.newFile("b1.sdff"), DUMP_TIME);
		Image image = new ImageFactory().getImage(file);

		assertEquals("Linux", image.getSystemType());
		assertEquals("REDHAT", image.getSystemSubType());
		assertEquals("Intel processor", image.getProcessorType());
		assertEquals("Pentium IV", image.getProcessorSubType());
		assertEquals(2, image.getProcessorCount());
		assertEquals(DUMP_TIME, image.getCreationTime());

		List<Object> spaces = list(image.getAddressSpaces());
		assertEquals(1, spaces.size());
		ImageAddressSpace space = (ImageAddressSpace) spaces.get(0);

		List<Object> sections = list(space.getImageSections());
		// The environment, the typedefs and five memory blocks make seven sections, in the order
		// archive() adds them, so index 2 is the 64-byte block at 0x30000.
		assertEquals(7, sections.size());
		ImageSection data = (ImageSection) sections.get(2);
		assertEquals(0x30000L, data.getBaseAddress().getAddress());
		assertEquals(64, data.getSize());

		ImagePointer pointer = space.getPointer(0x30000L);
		assertEquals(0x12345678, pointer.getIntAt(0));
		assertEquals(0x30020L, pointer.getPointerAt(8).getAddress());
		assertEquals(0x7f, pointer.getByteAt(16));
		List<Object> processes = list(space.getProcesses());
		assertEquals(2, processes.size());
		ImageProcess first = (ImageProcess) processes.get(0);
		ImageProcess second = (ImageProcess) processes.get(1);
		assertSame(first, space.getCurrentProcess());
		assertEquals("4242", first.getID());
		assertEquals("4343", second.getID());
		assertEquals(11, first.getSignalNumber());
		assertEquals("SIGSEGV", first.getSignalName().trim());
		assertEquals("SIGABRT", second.getSignalName().trim());
		// Taken from the environment's command-line variable, not from any process record.
		assertEquals("java -Xmx64m Hello", first.getCommandLine());
		assertEquals("/home/dump", first.getEnvironment().getProperty("HOME"));

		List<Object> libraries = list(first.getLibraries());
		assertEquals(2, libraries.size());
		ImageModule jvm = (ImageModule) libraries.get(1);
		assertEquals("/opt/java/libjvm.so", jvm.getName());
		ImageSection text = (ImageSection) jvm.getSections().next();
		assertEquals(0x50000000L, text.getBaseAddress().getAddress());
		assertEquals(0x8000, text.getSize());

		List<Object> threads = list(first.getThreads());
		assertEquals(3, threads.size());
		ImageThread thread = (ImageThread) threads.get(0);
		assertEquals("7", thread.getID());
		assertEquals("7", first.getCurrentThread().getID());
		assertNull(second.getCurrentThread());
		List<Object> registers = list(thread.getRegisters());
		// Register names are upper-cased, and "efl" is reported as "FLAGS".
		assertEquals("RIP", ((ImageRegister) registers.get(0)).getName());
		assertEquals(0x40000100L, ((ImageRegister) registers.get(0)).getValue().longValue());
		assertEquals("FLAGS", ((ImageRegister) registers.get(1)).getName());
		List<Object> frames = list(thread.getStackFrames());
		// Only the two native frames are listed here; thread 7's Java frame does not appear among
		// its stack frames.
		assertEquals(2, frames.size());
		ImageStackFrame top = (ImageStackFrame) frames.get(0);
		assertEquals(0x40000100L, top.getProcedureAddress().getAddress());
		// "raise+0x10 (libc.so.6)" is reported as module::symbol; "main", which names no module,
		// gets an empty module part.
		assertEquals("libc.so.6::raise+0x10", top.getProcedureName());
		assertEquals("::main", ((ImageStackFrame) frames.get(1)).getProcedureName());
		assertEquals("8", ((ImageThread) threads.get(1)).getID());

		// the second process is read from its own place in the header
		List<Object> secondThreads = list(second.getThreads());
		assertEquals(1, secondThreads.size());
		assertEquals("9", ((ImageThread) secondThreads.get(0)).getID());

	}

	@Test
	public void readsTheJavaRuntimeOfAnSdffArchive() throws Exception {
		Image image = new ImageFactory().getImage(archive().write(tmp.newFile("java.sdff"), DUMP_TIME));
		ImageAddressSpace space = (ImageAddressSpace) image.getAddressSpaces().next();
		ImageProcess process = space.getCurrentProcess();
		List<Object> runtimes = list(process.getRuntimes());
		assertEquals(1, runtimes.size());
		JavaRuntime runtime = (JavaRuntime) runtimes.get(0);
		assertEquals(JVM, runtime.getJavaVM().getAddress());
		assertEquals("1.4.2 sample", runtime.getVersion());

		List<Object> heaps = list(runtime.getHeaps());
		// The system heap comes first, then an empty heap, then the middleware heap.
		assertEquals(3, heaps.size());
		JavaHeap system = (JavaHeap) heaps.get(0);
		assertEquals("System Heap", system.getName());
		// The four class chunks at SYS, SYS + 0x60, SYS + 0xC0 and SYS + 0x120.
		assertEquals(4, list(system.getObjects()).size());
		assertEquals(0, list(((JavaHeap) heaps.get(1)).getObjects()).size());
		JavaHeap middleware = (JavaHeap) heaps.get(2);
		assertEquals("Middleware Heap", middleware.getName());
		ImageSection heapSection = (ImageSection) middleware.getSections().next();
		assertEquals(HEAP, heapSection.getBaseAddress().getAddress());
		// The section size 0x400 is curHeapMax minus curHeapMin.
		assertEquals(0x400, heapSection.getSize());

		List<Object> objects = list(middleware.getObjects());
		assertEquals(4, objects.size());
		JavaObject hello = (JavaObject) objects.get(0);
		assertEquals(HELLO, hello.getID().getAddress());
		assertEquals("Hello", hello.getJavaClass().getName());
		assertEquals(0x40, hello.getSize());
		assertSame(middleware, hello.getHeap());
		// Flat-locked because the lock word is nonzero; marked through bit 0 of the mark bits,
		// while the int[3] at bit 16 is not marked.
		assertTrue(((SovJavaObject) hello).isFlatLocked());
		assertTrue(((SovJavaObject) hello).isMarked());
		assertFalse(((SovJavaObject) objects.get(2)).isMarked());
		assertEquals(hello, runtime.getObjectAtAddress(space.getPointer(HELLO)));

		// fields, read through the class's field blocks, and the references they make
		JavaObjectProxy proxy = (JavaObjectProxy) hello;
		List<Object> fields = list(proxy.getFields());
		assertEquals(2, fields.size());
		assertEquals("count", ((ObjectFieldImpl) fields.get(0)).getName());
		assertEquals(42L, ((ObjectFieldImpl) fields.get(0)).getValue());
		assertEquals(OTHER, ((ObjectFieldImpl) fields.get(1)).getValue());
		List<Object> references = list(hello.getReferences());
		assertEquals(2, references.size());
		// The first reference is to the object's class; the second comes from the other field and
		// leads to the object at OTHER.
		assertEquals(hello.getJavaClass(), ((JavaReference) references.get(0)).getTarget());
		assertEquals(objects.get(1), ((JavaReference) references.get(1)).getTarget());
		// a handle in the free space: its header reads, its method table (at 0) does not
		JavaObjectImpl bad = JavaObjectImpl.getInstance(HEAP + 0x108, ((JavaObjectImpl) hello).getContext(), false);
		assertEquals(0, bad.getFlatThread());
		try {
			bad.getJavaClass();
			fail("a class from an unreadable method table");
		} catch (CorruptDataException expected) {
		}

		// an int[3]: its class from the runtime's primitive array classes
		JavaObject ints = (JavaObject) objects.get(2);
		assertTrue(ints.isArray());
		assertEquals("[I", ints.getJavaClass().getName());
		assertEquals(3, ints.getArraySize());
		int[] values = new int[3];
		ints.arraycopy(0, values, 0, 3);
		assertArrayEquals(new int[] {1, 2, 3}, values);

		// the Java thread on native thread 7, and the flat lock it holds; "idle" has no Java frames
		List<Object> threads = list(runtime.getThreads());
		// One Java thread for each native thread with an execenv: thread 7 (main) and thread 10
		// (idle).
		assertEquals(2, threads.size());
		JavaThread main = (JavaThread) threads.get(0), idle = (JavaThread) threads.get(1);
		assertEquals("main", main.getName());
		assertEquals("idle", idle.getName());
		assertFalse(idle.getStackFrames().hasNext());
		// main's thread object is the fourth heap object, THREAD, whose inline ThreadData names it
		// "main".
		assertEquals(objects.get(3), main.getObject());
		List<Object> monitors = list(runtime.getMonitors());
		assertEquals(1, monitors.size());
		JavaMonitor lock = (JavaMonitor) monitors.get(0);
		// The monitor is named after its object's class and the object's address in hex.
		assertEquals("Hello@0x" + Long.toHexString(HELLO), lock.getName());
		assertEquals(hello, lock.getObject());
		assertEquals(main, lock.getOwner());
	}

	/** Format 1 records no entry sizes: each entry is extracted whole. */
	@Test
	public void readsAFormatOneArchive() throws Exception {
		byte[] big = new byte[100000];
		big[big.length - 1] = 0x5a;
		// Version 1 with a 100000-byte block; the last byte is found only if the whole entry is
		// extracted.
		File file = archive().memory(0x200000L, big).version(1).write(tmp.newFile("v1.sdff"), DUMP_TIME);
		ImageAddressSpace space = (ImageAddressSpace) new ImageFactory().getImage(file).getAddressSpaces().next();
		assertEquals(0x5a, space.getPointer(0x200000L + big.length - 1).getByteAt(0));
	}

	/** Two memory ranges in one cache line: each is read from its own bytes, not the other's line. */
	@Test
	public void readsTwoRangesOfOneCacheLine() throws Exception {
		// A second range at 0x30100 added to the archive; each address must read its own block's
		// bytes.
		File file = archive().memory(0x30100L, SdffArchiveWriter.little(8).putInt(0x0BADF00D).array())
				.write(tmp.newFile("line.sdff"), DUMP_TIME);
		ImageAddressSpace space = (ImageAddressSpace) new ImageFactory().getImage(file).getAddressSpaces().next();
		assertEquals(0x12345678, space.getPointer(0x30000L).getIntAt(0));
		assertEquals(0x0BADF00D, space.getPointer(0x30100L).getIntAt(0));
	}

	/**
	 * An SVC dump whose TCB 2000 is a Java thread: its TCB chain leads to a thread id 512 bytes
	 * past the execenv, which names a JVM and a last frame, the top save area.
	 */
	@Test
	public void readsAnSvcDump() throws Exception {
		SvcDumpWriter w = new SvcDumpWriter("JAVA DUMP", DUMP_TIME);
		// The thread id lies 512 bytes past the execenv, so ee = 0x5000 - 512 = 0x4E00.
		int asid = 1, tcb = 0x2000, stcb = 0x3000, otcb = 0x3100, thli = 0x3200, tid = 0x5000, ee = tid - 512;
		w.putTcbChain(asid, 0x1000, 0x1100, tcb, 0x2400);
		// TCB + 312 leads to 0x3000, then +216 to 0x3100, then +188 to 0x3200, then +52 to the
		// thread id at 0x5000.
		w.putInt(asid, tcb + 312, stcb);
		w.putInt(asid, stcb + 216, otcb);
		w.putInt(asid, otcb + 188, thli);
		w.putInt(asid, thli + 52, tid);
		w.putInt(asid, tid + 40, 0);
		// The execenv names a JVM at 0x9000 (at +452) and its last frame, the save area at 0x6000
		// (at +412).
		w.putInt(asid, ee + 452, 0x9000);
		w.putInt(asid, ee + 412, 0x6000);
		w.putInt(asid, 0x6000 + 12, 0x11111111);
		// The test expects R15 to come from save area offset 16 (0x12340) and R0 from offset 20
		// (0x77).
		w.putInt(asid, 0x6000 + 16, 0x12340);
		w.putInt(asid, 0x6000 + 20, 0x77);
		File file = tmp.newFile("java.dmp");
		w.write(file);

		Image image = new ImageFactory().getImage(file);
		assertEquals(DUMP_TIME, image.getCreationTime());
		List<Object> spaces = list(image.getAddressSpaces());
		assertEquals(1, spaces.size());
		ImageProcess process = (ImageProcess) ((ImageAddressSpace) spaces.get(0)).getProcesses().next();
		List<Object> threads = list(process.getThreads());
		assertEquals(2, threads.size());
		ImageThreadProxy java = (ImageThreadProxy) threads.get(0);
		assertEquals("2000", java.getID());
		assertTrue(java.getIsJava());
		assertEquals(ee, java.getEEAddress());
		assertFalse(((ImageThreadProxy) threads.get(1)).getIsJava());
		List<Object> registers = list(java.getRegisters());
		assertEquals(16, registers.size());
		assertEquals("R0", ((ImageRegister) registers.get(0)).getName());
		assertEquals(0x77L, ((ImageRegister) registers.get(0)).getValue().longValue());
		assertEquals(0x12340L, ((ImageRegister) registers.get(15)).getValue().longValue());
		ImageStackFrame top = (ImageStackFrame) java.getStackFrames().next();
		assertEquals(0x12340L, top.getProcedureAddress().getAddress());
		// With no symbol known, the frame is named by its address in hex.
		assertTrue(top.getProcedureName(), top.getProcedureName().startsWith("(unknown function at 12340)"));
	}

	@Test
	public void refusesAFileThatIsNeither() throws Exception {
		File file = tmp.newFile("neither.dmp");
		// 4160 zero bytes are neither an archive nor an SVC dump, so opening fails with the SVC
		// reader's message and an UnsupportedFormatException as the cause.
		java.nio.file.Files.write(file.toPath(), new byte[4160]);
		try {
			new ImageFactory().getImage(file);
			fail("a file that is neither an SDFF archive nor an SVC dump was opened");
		} catch (IOException e) {
			assertEquals("Unable to open file as SVC dump.", e.getMessage());
			assertTrue(e.getCause() instanceof UnsupportedFormatException);
		}
	}

	@Test
	public void refusesAJarThatIsNoSdffArchive() throws Exception {
		File file = tmp.newFile("plain.jar");
		// A valid jar that lacks the SDFF manifest still has to be refused as an unsupported
		// format.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
			jar.putNextEntry(new ZipEntry("a.txt"));
			jar.write(1);
		}
		try {
			new ImageFactory().getImage(file);
			fail("a jar with no SDFF manifest was opened");
		} catch (IOException e) {
			assertTrue(e.getCause() instanceof UnsupportedFormatException);
		}
	}
}
