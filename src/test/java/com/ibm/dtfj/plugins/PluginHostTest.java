package com.ibm.dtfj.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.dtfj.image.sov.ImageFactoryTest;
import com.ibm.dtfj.sov.sdffReader.SdffArchiveWriter.Typedefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in commands of 003_ibm, run through the example host over the SDFF archive ImageFactoryTest writes. */
public class PluginHostTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static PluginHost host;

	/** The Hello objects, the int[3] and the thread object, as the commands' links show them (chunk addresses). */
	static final String HELLO = "0x0000000000101000", OTHER = "0x0000000000101040", INTS = "0x0000000000101080",
			THREAD = "0x00000000001010c0";

	@BeforeClass
	public static void open() throws Exception {
		// ImageFactoryTest's typedefs, with the field block members that a class's declared fields are read through
		Method typedefs = ImageFactoryTest.class.getDeclaredMethod("typedefs");
		typedefs.setAccessible(true);
		Typedefs t = ((Typedefs) typedefs.invoke(null))
				.struct(160, "fieldblock", 32, Typedefs.member("member", 161, 0, 24), Typedefs.member("value", 162, 24, 8),
						Typedefs.member("shared_class_id", Typedefs.INT, 28, 4))
				.struct(162, "FieldValue", 8, Typedefs.member("instance_offset", Typedefs.INT, 0, 4),
						Typedefs.member("nonshared_static", Typedefs.LONG, 0, 8), Typedefs.member("shared_static_offset", Typedefs.INT, 0, 4));
		File dump = ImageFactoryTest.archive().typedefs(0x20000L, t.zip()).write(tmp.newFile("plugins.sdff"), 1700000000000L);
		host = new PluginHost(dump);
	}

	static String run(String... lines) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		for (String line : lines) {
			host.execute(line, out);
		}
		return bytes.toString();
	}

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
		assertHas(run("hexdump 4096"), "Address not in memory - 0x1000");
		assertHas(run("hexdump zz"), "Specified address is invalid");
		assertHas(run("hexdump help"), "Command : hexdump", "Arguments : <hex address> [size]");
	}

	@Test
	public void heapsAndObjects() {
		assertHas(run("javaheaps"), " Heap name: System Heap", " Heap name: Middleware Heap", "!javaheap \"Middleware Heap\" detail");
		assertHas(run("javaheap \"Middleware Heap\" detail"), " Hello !javaobject " + HELLO, " Hello !javaobject " + OTHER,
				" [I !javaobject " + INTS, " java/lang/Thread !javaobject " + THREAD);
		assertHas(run("javaobjects Hello"), "Hello !javaobject " + HELLO, "Hello !javaobject " + OTHER, "2 objects found");
		assertHas(run("javaobjects *ell* where count=42"), "Hello !javaobject " + HELLO + " <=== count=42", "1 objects found");
		assertHas(run("javaobject " + HELLO), "!javaclass Hello 0x0000000000102008", "In heap: !javaheap Middleware Heap",
				"Object size: 0x40", "int count = (0x2a) 42", "Hello other = !javaobject " + OTHER);
		assertHas(run("javaobject 0x99"), "No Java object found at address 0x99");
		assertHas(run("javaobject ffff"), "\"ffff\" is not a number");
	}

	@Test
	public void classesAndClassLoaders() {
		// the archive's runtime describes no class loader structures, so it lists no loaders and no classes
		assertHas(run("javaclassloaders"), "0 classloaders found");
		assertHas(run("javaclass Nope"), "No classes were found that match the criteria");
		assertHas(run("javaclassloader 0x99"), "No matching classloader found.");
		assertHas(run("javaclassloader 0xZZ"), "0xZZ is not a valid hex address, if looking for the classname OxZZ:");
	}

	@Test
	public void threadsAndMonitors() {
		assertHas(run("javathreads list"), "!javathread main");
		assertHas(run("javathread nobody"), "nobody not found");
		assertEquals("", run("javalangthread 0x99"));
		assertHas(run("javamonitors"), "List of Object monitors:", " !javamonitor Hello 0x0000000000101008");
		assertHas(run("javamonitor " + HELLO), "Hello !javaobject 0x0000000000101008", " Owner:", "  !javathread main");
		assertHas(run("javamonitor " + OTHER), "Monitor not found.");
	}

	@Test
	public void heapRootsArguments() {
		String help = run("javaheaproots help");
		assertHas(help, "Format is !javaheaproots");
		assertEquals(-1, help.indexOf("Unknown arg"));
		assertHas(run("javaheaproots summary displayall"), "Can't have summary and displayall");
	}

	@Test
	public void memInfo() {
		String info = run("javameminfo");
		assertHas(info, "Middleware Heap  1.0 KB", "Number of objects       8", "Number of classes       0",
				"java/lang/Class              4", "Hello                        2", "Hello                   128 bytes");
	}

	@Test
	public void classSpecificCommands() {
		// the archive's heap holds no String, Properties, Hashtable or ReentrantLock objects
		assertHas(run("javalangstring Hello"), "0 objects found that match this criteria");
		assertHas(run("javautilproperties " + HELLO), "No properties found, use !javaobject " + HELLO);
		assertHas(run("javautilproperties 0x99"), "Unable to find an object at 0x99");
		assertEquals(-1, run("javautilconcurrentlocksreentrantlock list").indexOf("!javaobject"));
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
