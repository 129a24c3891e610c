/*
 * Runs the extractor's main on a synthetic core and on bad arguments, and compares what it prints.
 * For a valid core it also checks the XML written beside the core.
 */
package com.ibm.jvm.j9.dump.extract;

import static org.junit.Assert.*;

import com.ibm.jvm.j9.dump.systemdump.TestCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Captures what main prints by swapping System.out and restoring it in finally, so a failing
     * run cannot leave later tests writing into the buffer.
     */
    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void extractWritesTheXmlOfTheCore() throws Exception {
        // The core is 64-bit and little-endian, with one zero-filled 0x2000-byte segment at
        // 0x7f0000001000, which the XML memory element must report.
        File core = TestCore.writeCore(new File(dir.getRoot(), "core.9"), 0x7f0000001000L, new byte[0x2000]);
        String out = run(core.getPath());
        assertTrue(out, out.startsWith("Loading dump file...\n"));
        assertTrue(out, out.endsWith("jextract complete.\n"));
        String xml = new String(Files.readAllBytes(new File(core.getPath() + ".xml").toPath()));
        assertTrue(xml, xml.contains("wordsize=\"64\" endian=\"little\""));
        assertTrue(xml, xml.contains("<memory vaddr=\"0x7f0000001000\" size=\"0x2000\" asid=\"0x0\"/>"));
    }

    @Test
    public void wrongArgumentsAndFilesAreReported() throws Exception {
        assertEquals("Usage: jextract [dump name]\n", run());
        assertEquals("Only 1 parameter expected.\nUsage: jextract [dump name]\n", run("a", "b"));
        String missing = new File(dir.getRoot(), "none").getPath();
        // A missing file and a text file that is not a dump each end with an error line and then
        // jextract failed.
        assertTrue(run(missing).endsWith("Error. Could not find dump file: " + missing + "\njextract failed.\n"));
        File text = dir.newFile("notes.txt");
        try (FileWriter w = new FileWriter(text)) {
            w.write("not a dump at all");
        }
        assertTrue(run(text.getPath()).endsWith("Error. Dump type not recognised for dump: " + text.getPath()
                + "\njextract failed.\n"));
    }
}
