/*
 * Runs Generator.main on an SDFF archive built by ImageFactoryTest.archive, captures the XML it
 * prints to standard output, and reads that XML back through DescriptorManager. The test therefore
 * checks that what one side writes, the other side reads back into the expected structure layout.
 */
package com.ibm.dtfj.sov.nativeXML;

import static org.junit.Assert.*;

import com.ibm.dtfj.image.sov.ImageFactoryTest;
import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.data.DescriptorMember;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheTypedefsOfADumpAsXml() throws Exception {
		// The long is the dump time stamped on the archive's dump entry.
		File file = ImageFactoryTest.archive().write(tmp.newFile("b2.sdff"), 1700000000000L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Generator.main(new String[] {file.getPath()});
		} finally {
			// Restored in finally, so a failing run does not leave standard output redirected.
			System.setOut(stdout);
		}
		// trim drops the trailing line separator, so endsWith can see the closing tag.
		String xml = out.toString("UTF-8").trim();
		assertTrue(xml, xml.startsWith("<?xml"));
		assertTrue(xml, xml.endsWith("</Map>"));

		DescriptorManager manager = new DescriptorManager();
		// Loaded from the captured bytes through the stream overload, with no file involved.
		manager.loadConfiguration(new ByteArrayInputStream(out.toByteArray()));
		DataObjectDescriptor sample = manager.getDescriptor("Sample");
		assertEquals(24, sample.getByteSize());
		assertEquals("int", sample.getMember("count").getType());
		DescriptorMember next = sample.getMember("next");
		assertEquals(8, next.getByteOffset());
		// next points to Sample itself, so its type is the pointed-to structure with one level of
		// indirection.
		assertEquals("Sample", next.getType());
		assertEquals(1, next.getIndirection());
		assertEquals(16, sample.getMember("flag").getByteOffset());
	}
}
