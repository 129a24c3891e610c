/*
 * Implements the javacompiledmethods command, which prints every compiled method that the runtime
 * reports. For each method run prints one line of class name, method name and signature, then its
 * bytecode and compiled-code sections through displayImageSections. That method skips corrupt
 * entries and prints each section with displayImageSection as a name line, an address line and a
 * flags line.
 */
package com.ibm.dtfj.tools.jdmpview.extensions;

import com.ibm.dtfj.image.CorruptData;
import com.ibm.dtfj.image.ImageSection;
import com.ibm.dtfj.java.JavaMethod;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.plugins.DTFJPlugin;
import com.ibm.dtfj.plugins.IDTFJContext;
import com.ibm.java.diagnostics.core.NumberUtils;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.CommandException;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * Display the compiled methods
 *
 */
@DTFJPlugin(
		version = "1.*",
		runtime = true
		)
@SuppressWarnings("unused")
public class BasicJavaCompiledMethods extends BaseIDDECommand {

	private static final String MY_COMMAND = "javacompiledmethods";

	public BasicJavaCompiledMethods() {
		addCommand(MY_COMMAND , "", "Display the compiled methods");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void run(String command, String[] args, IContext rawContext, PrintStream out) throws CommandException {		
		if (initCommand(command, args, rawContext, out)) return;

		JavaRuntime runtime = ctx.getRuntime();
		Iterator javaCompiledMethods = runtime.getCompiledMethods();
		// Corrupt entries are reported and skipped so the remaining methods still print.
		while (javaCompiledMethods.hasNext()) {
			Object oCompiledMethods = javaCompiledMethods.next();
			if (oCompiledMethods instanceof CorruptData) {
				out.println("Couldn't get this data from this dump. CorruptData: " + oCompiledMethods.toString());
				continue;
			}
			JavaMethod javaCompiledMethod = (JavaMethod) oCompiledMethods;
			StringBuffer sb = new StringBuffer();
			// Each part is read in its own try, so a failure in one puts handleException's text in
			// that slot while the other two parts still appear, separated by spaces.
			try {
				sb.append(javaCompiledMethod.getDeclaringClass().getName());
			} catch (Exception e) {
				sb.append(handleException(e));
			}
			sb.append(" ");
			try {
				sb.append(javaCompiledMethod.getName());
			} catch (Exception e) {
				sb.append(handleException(e));
			}
			sb.append(" ");
			try {
				sb.append(javaCompiledMethod.getSignature());
			} catch (Exception e) {
				sb.append(handleException(e));
			}
			out.println(sb.toString());
			out.println(" ByteCode Sections");
			displayImageSections(javaCompiledMethod.getBytecodeSections(), ctx, out);
			out.println(" CompiledCode Sections");
			displayImageSections(javaCompiledMethod.getCompiledSections(), ctx, out);
		}

	}
	
	private void displayImageSections(Iterator imageSections, IDTFJContext context, PrintStream out) {
		while (imageSections.hasNext()) {
			Object oImageSection = imageSections.next();
			if (oImageSection instanceof CorruptData) {
				out.println("Couldn't get this data from this dump. CorruptData: " + oImageSection.toString());
				continue;
			}
			// Sections are indented by two spaces, one more than the section headings printed by
			// run.
			displayImageSection((ImageSection)oImageSection, "  ", context, out);
		}
	}

	private void displayImageSection(ImageSection imageSection, String prefix, IDTFJContext context, PrintStream out) {
		out.println(prefix + imageSection.getName());
		// The second line is the base address and the size, both in hex, joined by ".".
		StringBuffer sb = new StringBuffer(prefix);
		sb.append(NumberUtils.toHexStringAddr(imageSection.getBaseAddress().getAddress()));
		sb.append(".");
		sb.append(NumberUtils.toHexString(imageSection.getSize()));
		out.println(sb.toString());
		sb = new StringBuffer(prefix);
		// The three flags share one try, so if one throws, the flags already appended stay on the
		// line and the exception text follows them.
		try {
			sb.append("isExecutable()=");
			sb.append(imageSection.isExecutable());
			sb.append(" isReadOnly()=");
			sb.append(imageSection.isReadOnly());
			sb.append(" isShared()=");
			sb.append(imageSection.isShared());
		} catch (Exception e) {
			sb.append(handleException(e));
		}
		out.println(sb.toString());
	}
	
	public void printDetailedHelp(PrintStream out) {
		out.println("Display the compiled methods");
	}

}
