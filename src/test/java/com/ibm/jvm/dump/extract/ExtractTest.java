/*
 * Builds ELF cores with ElfCoreWriter and turns them into SDFF files by calling Extract.main in
 * this JVM, capturing its standard error. Each resulting dump is then opened by the console in a
 * separate JVM, which reads a command file. The tests check the raw SDFF bytes and the console's
 * text. They cover a full core with an executable, a core whose notes start with an odd-length
 * note, status notes of fixed sizes, and input that Extract must refuse.
 */
package com.ibm.jvm.dump.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ELF core written by ElfCoreWriter goes through Extract's start into an SDFF file that
 * the newer console opens.
 */
public class ExtractTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the console on the dump with the commands, in its own process (quit ends it). */
  static String console(File dump, String... commands) throws Exception {
    // The command file sits beside the dump, so the temporary folder removes both.
    File cmds = File.createTempFile("cmds", ".txt", dump.getParentFile());
    Files.write(cmds.toPath(), (String.join("\n", commands) + "\nquit\n").getBytes());
    // The child uses this JVM's java.home and class path. Merging stderr into stdout puts console
    // errors into the returned text.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "com.ibm.jvm.dump.format.DvConsole",
        "-d" + dump, "-i" + cmds).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from stalling on a full output pipe.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  /**
   * Runs Extract in this process and returns only what it writes to System.err, not stdout. The
   * finally block restores the original stream even when main throws.
   */
  static String run(String... args) {
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try {
      Extract.main(args);
    } finally {
      System.setErr(err);
    }
    return buf.toString();
  }

  @Test
  public void coreBecomesAnSdffDumpTheConsoleShows() throws Exception {
    File core = tmp.newFile("core");
    File exe = tmp.newFile("java");
    File sdff = new File(tmp.getRoot(), "core.sdff");
    ElfCoreWriter.write(core.getPath(), ElfCoreWriter.core());
    ElfCoreWriter.write(exe.getPath(), ElfCoreWriter.exe());
    run(core.getPath(), sdff.getPath(), exe.getPath());

    // ISO-8859-1 maps every byte to one char, so binary SDFF content can be searched for ASCII
    // text without decoding errors.
    String raw = new String(Files.readAllBytes(sdff.toPath()), StandardCharsets.ISO_8859_1);
    // Each section tag is padded to eight characters, so the trailing spaces are part of the
    // match.
    for (String section : Arrays.asList("PROCESS ", "THREAD  ", "REGISTER", "LOADED  ",
        ElfCoreWriter.LIBRARY, ElfCoreWriter.TYPEDEF_TEXT, ElfCoreWriter.COMMAND_LINE)) {
      assertTrue(section, raw.contains(section));
    }

    // The address space and process are set before "dis proc" and "dis t *", which then report on
    // that process.
    String out = console(sdff, "dis sys", "set asid=0", "set pid=" + ElfCoreWriter.PID, "dis proc",
        "dis t *", "dis mem " + Long.toHexString(ElfCoreWriter.STRINGS) + ",16");
    // For example, the ExecEnv is THREAD + EE_OFF = 0x8000340, and ESP 0x8000600 gains a leading
    // zero to show as 08000600.
    for (String shown : Arrays.asList("Number of Processes     : 1",
        "AddressSpace: 0   Process: " + ElfCoreWriter.PID, "Signal      : SIGSEGV",
        "Thread: " + Integer.toHexString(ElfCoreWriter.TID) + "  ExecEnv: "
            + Long.toHexString(ElfCoreWriter.THREAD + ElfCoreWriter.EE_OFF),
        // the thread's registers, eight hex digits each, and the module of the link map
        "esp     0" + Long.toHexString(ElfCoreWriter.ESP), "ebp     0" + Long.toHexString(ElfCoreWriter.EBP),
        "eip     " + Long.toHexString(ElfCoreWriter.EIP),
        "ebx     000000" + Integer.toHexString(ElfCoreWriter.EBX),
        ElfCoreWriter.LIBRARY + "\n\t\t at 0x" + Long.toHexString(ElfCoreWriter.TEXT),
        // the first string pointer, 0x09000200, little endian
        Long.toHexString(ElfCoreWriter.STRINGS) + ": 00020009")) {
      // The whole console output is the failure message, so a miss shows what was printed.
      assertTrue(out, out.contains(shown));
    }
  }

  @Test
  public void notesAfterOneOfOddLengthAreRead() throws Exception {
    File core = tmp.newFile("core");
    File sdff = new File(tmp.getRoot(), "core.sdff");
    // core(5) inserts a 5-byte note padded to 8 bytes ahead of the status note. Reading the ebx
    // register back proves the padding was skipped before the status note was read.
    ElfCoreWriter.write(core.getPath(), ElfCoreWriter.core(5));
    run(core.getPath(), sdff.getPath());
    String out = console(sdff, "set asid=0", "set pid=" + ElfCoreWriter.PID, "dis t *");
    assertTrue(out, out.contains("ebx     000000" + Integer.toHexString(ElfCoreWriter.EBX)));
  }

  @Test
  public void statusNotesAreReadFromTheirFlags() throws Exception {
    // a process status note (1232 bytes on a 32-bit core) and an LWP status note (896 bytes)
    for (int[] note : new int[][] {{10, 1232}, {16, 896}}) {
      // newFile() with no name gives each loop pass its own file.
      File core = tmp.newFile();
      // Both sizes are multiples of 4, so the zeroed note needs no padding before the status note.
      ElfCoreWriter.write(core.getPath(), ElfCoreWriter.core(note[0], note[1]));
      String err = run(core.getPath(), core.getPath() + ".sdff");
      // Extract must report no offset mismatch after skipping a note of that size.
      assertFalse(err, err.contains("Expected to be at offset"));
    }
  }

  @Test
  public void refusesWhatIsNotAnElfCore() throws Exception {
    File text = tmp.newFile("notes.txt");
    Files.write(text.toPath(), "plain text, not a core".getBytes());
    File out = new File(tmp.getRoot(), "a.sdff");
    // A text file is rejected by message and no output file is created.
    assertTrue(run(text.getPath(), out.getPath()).contains("Not an ELF core file"));
    assertFalse(out.exists());

    // A missing core shows up as FileNotFoundException text on stderr, and again no output is
    // written.
    String missing = run(new File(tmp.getRoot(), "nocore").getPath(), out.getPath());
    assertTrue(missing, missing.contains("FileNotFoundException"));
    assertFalse(out.exists());
    // A single argument gets only the usage line; trim drops the line break.
    assertEquals("Usage: Extract <core> <out> [exe] [-t<n>]", run("only-one").trim());
  }
}
