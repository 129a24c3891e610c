/*
 * Stand-in for the host program that loads the plug-in commands (not served): a short example that
 * does its part. It finds the classes of the program marked @DTFJPlugin or @NativePlugin, opens the
 * dump given first with com.ibm.dtfj.image.sov.ImageFactory, makes one context over it (image,
 * first address space, its process and that process's first Java runtime) and runs the command
 * lines given after the dump, or else read from standard input. A leading '!' is dropped, and an
 * argument may be quoted with " or '. "help" lists the commands. A command marked
 * @DTFJPlugin(runtime = true) runs only where the dump has a Java runtime.
 *
 *   java -cp <cp> com.ibm.dtfj.plugins.PluginHost <dump> ["command args" ...]
 */
package com.ibm.dtfj.plugins;

import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImageFactory;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.j9ddr.plugins.INativeContext;
import com.ibm.j9ddr.plugins.NativePlugin;
import com.ibm.j9ddr.view.dtfj.image.J9DDRImageProcess;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.BaseCommand;
import com.ibm.java.diagnostics.utils.commands.CommandDescription;
import com.ibm.java.diagnostics.utils.commands.CommandException;
import com.ibm.jvm.dtfjview.commands.BaseJdmpviewCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PluginHost implements IDTFJContext, INativeContext {
	private static final String FACTORY = "com.ibm.dtfj.image.sov.ImageFactory";
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

	private final Map<String, Class<?>> commands = new TreeMap<String, Class<?>>();
	private final Map<String, CommandDescription> descriptions = new HashMap<String, CommandDescription>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final Image image;
	private ImageAddressSpace addressSpace;
	private ImageProcess process;
	private JavaRuntime runtime;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: PluginHost <dump> [command line ...]");
			System.exit(1);
		}
		PluginHost host = new PluginHost(new File(args[0]));
		if (args.length > 1) {
			for (int i = 1; i < args.length; i++) {
				host.execute(args[i], System.out);
			}
		} else {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				host.execute(line, System.out);
			}
		}
		System.out.flush();
	}

	public PluginHost(File dump) throws Exception {
		findCommands();
		ImageFactory factory = (ImageFactory) Class.forName(FACTORY).getDeclaredConstructor().newInstance();
		image = factory.getImage(dump);
		// Only one context is built here: the first address space, its current process (or else
		// its first), and that process's first Java runtime. The jdmpview host instead makes a
		// context for each address space, process and runtime in the dump and lets the user switch
		// between them, so commands run through this host never see the others.
		for (Iterator<?> spaces = image.getAddressSpaces(); addressSpace == null && spaces.hasNext();) {
			Object space = spaces.next();
			if (space instanceof ImageAddressSpace) {
				addressSpace = (ImageAddressSpace) space;
			}
		}
		ImageProcess found = addressSpace == null ? null : addressSpace.getCurrentProcess();
		for (Iterator<?> processes = addressSpace == null ? null : addressSpace.getProcesses(); found == null && processes != null && processes.hasNext();) {
			Object next = processes.next();
			if (next instanceof ImageProcess) {
				found = (ImageProcess) next;
			}
		}
		if (found != null) {
			process = new J9DDRImageProcess(addressSpace, found);
			for (Iterator<?> runtimes = found.getRuntimes(); runtime == null && runtimes.hasNext();) {
				Object next = runtimes.next();
				if (next instanceof JavaRuntime) {
					runtime = (JavaRuntime) next;
				}
			}
		}
		String name = dump.getName().toLowerCase();
		properties.put(BaseJdmpviewCommand.ARTIFACT_TYPE, name.endsWith(".phd") ? BaseJdmpviewCommand.ArtifactType.phd
				: name.contains("javacore") || name.endsWith(".txt") ? BaseJdmpviewCommand.ArtifactType.javacore
				: BaseJdmpviewCommand.ArtifactType.core);
	}

	/** Registers the name of every command of every marked plug-in class of the program (the class path roots holding com/ibm). */
	private void findCommands() throws IOException, URISyntaxException {
		for (Enumeration<URL> roots = getClass().getClassLoader().getResources("com/ibm"); roots.hasMoreElements();) {
			URL root = roots.nextElement();
			if ("file".equals(root.getProtocol())) {
				Path dir = Paths.get(root.toURI()).getParent().getParent();
				try (Stream<Path> files = Files.walk(dir)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						String relative = dir.relativize(file).toString();
						if (relative.endsWith(".class")) {
							register(relative, Files.readAllBytes(file));
						}
					}
				}
			} else if ("jar".equals(root.getProtocol())) {
				String path = root.getPath();
				try (JarFile jar = new JarFile(new File(new URI(path.substring(0, path.indexOf("!/")))))) {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						JarEntry classFile = entries.nextElement();
						if (classFile.getName().endsWith(".class")) {
							try (InputStream in = jar.getInputStream(classFile)) {
								register(classFile.getName(), in.readAllBytes());
							}
						}
					}
				}
			}
		}
	}

	private void register(String classFile, byte[] bytes) {
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		if (!text.contains("Lcom/ibm/dtfj/plugins/DTFJPlugin;") && !text.contains("Lcom/ibm/j9ddr/plugins/NativePlugin;")) {
			return;
		}
		String className = classFile.substring(0, classFile.length() - ".class".length()).replace(File.separatorChar, '.').replace('/', '.');
		try {
			Class<?> plugin = Class.forName(className, false, getClass().getClassLoader());
			if ((plugin.isAnnotationPresent(DTFJPlugin.class) || plugin.isAnnotationPresent(NativePlugin.class))
					&& BaseCommand.class.isAssignableFrom(plugin)) {
				for (CommandDescription description : ((BaseCommand) plugin.getDeclaredConstructor().newInstance()).getCommandDescriptors()) {
					commands.put(description.getCommandName(), plugin);
					descriptions.put(description.getCommandName(), description);
				}
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			System.err.println("Plug-in " + className + " not loaded: " + e);
		}
	}

	public void execute(String line, PrintStream out) {
		String trimmed = line.trim();
		List<String> words = new ArrayList<String>();
		Matcher m = TOKEN.matcher(trimmed.startsWith("!") ? trimmed.substring(1) : trimmed);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		}
		if (words.isEmpty()) {
			return;
		}
		String name = words.get(0).toLowerCase();
		String[] args = words.subList(1, words.size()).toArray(new String[0]);
		if (name.equals("help") && args.length == 0) {
			for (CommandDescription d : new TreeMap<String, CommandDescription>(descriptions).values()) {
				out.println(d.getCommandName() + " " + d.getArgumentDescription() + ": " + d.getHelpDescription());
			}
			return;
		}
		if (name.equals("help")) {
			name = args[0].toLowerCase();
			args = new String[] { "help" };
		}
		Class<?> plugin = commands.get(name);
		if (plugin == null) {
			out.println("Unrecognised command: " + name);
			return;
		}
		if (runtime == null && plugin.isAnnotationPresent(DTFJPlugin.class) && plugin.getAnnotation(DTFJPlugin.class).runtime()) {
			out.println("Command " + name + " needs a Java runtime, and the dump has none");
			return;
		}
		try {
			((BaseCommand) plugin.getDeclaredConstructor().newInstance()).run(name, args, this, out);
		} catch (CommandException | ReflectiveOperationException | RuntimeException e) {
			out.println("Command " + name + " failed: " + e);
		}
	}

	public boolean isCommandRecognised(String command) {
		return commands.containsKey(command);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Image getImage() {
		return image;
	}

	public ImageAddressSpace getAddressSpace() {
		return addressSpace;
	}

	public ImageProcess getProcess() {
		return process;
	}

	public JavaRuntime getRuntime() {
		return runtime;
	}

	public IContext getParentContext() {
		return this;
	}

	public String getContextInfo() {
		return "";
	}
}
