/*
 * Runs DvConsole in a child JVM on an SDFF dump that SdffWriter writes into a temporary folder,
 * feeds it a command file, and searches the merged output for expected text. Each test calls
 * console, which writes the dump for the current pids, writes the commands followed by quit, and
 * starts the process. It then reads all output, waits for exit and returns the text. The has
 * helper asserts each expected substring. console reads pids on each call, so a test that changes
 * pids must do so before calling console.
 */
package com.ibm.jvm.dump.format;

import static org.junit.Assert.assertTrue;

import com.ibm.jvm.dump.sdff.SdffWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the newer console on an SDFF dump written by SdffWriter, with commands from a file.
 */
public class DvConsoleTest {
    /**
     * Each test gets a fresh root that holds the dump and the command file, and serves as the
     * child's working directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The processes of the dump that console writes. */
    private long[] pids = {SdffWriter.PID};

    /**
     * With withDump false the -d option is left out, so the console starts with no dump open,
     * though the dump file is still written.
     */
    private String console(boolean withDump, String... commands) throws Exception {
        File dump = SdffWriter.write(tmp.getRoot(), false, pids);
        File cmds = new File(tmp.getRoot(), "cmds.txt");
        // Ending every script with quit closes the session after the last command.
        Files.write(cmds.toPath(), (String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        // Uses the Surefire test class path when it is set and otherwise falls back to this JVM's
        // own class path.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = withDump
            ? new ProcessBuilder("java", "-cp", cp, DvConsole.class.getName(), "-d" + dump, "-i", cmds.getPath())
            : new ProcessBuilder("java", "-cp", cp, DvConsole.class.getName(), "-i", cmds.getPath());
        // Standard error is merged into standard output, so error messages can be searched too and
        // only one pipe has to be drained.
        pb.directory(tmp.getRoot()).redirectErrorStream(true);
        Process p = pb.start();
        // Closing the child's standard input gives it end-of-file at once if it ever reads there.
        p.getOutputStream().close();
        // readAllBytes blocks until the child closes its output, so the timed wait below only
        // bounds the time between that point and process exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /**
     * On failure the message includes the whole console output.
     */
    private static void has(String out, String what) {
        assertTrue("missing <" + what + "> in:\n" + out, out.contains(what));
    }

    /**
     * With the default single pid, the dump shows one address space and one process, whose threads
     * are listed after set asid=1.
     */
    @Test
    public void opensDumpAndShowsSystemProcessThreads() throws Exception {
        String out = console(true, "set", "dis sys", "dis mmap", "set pid=4242", "dis proc",
            "set asid=1", "dis t *");
        has(out, "Dump successfully opened");
        has(out, "DUMP = ");
        has(out, "Number of Address Spaces: 1");
        has(out, "Number of Processes     : 1");
        has(out, "System                  : " + DvDump.SYSTEM_DESCRIPTION[3]);
        has(out, "Address:10000   Length :256");
        has(out, "Address:20000   Length :128");
        has(out, "AddressSpace: 1   Process: 4242");
        has(out, "Signal      : SIGSEGV");
        has(out, "Thread: 1a1  ExecEnv: 10080");
        has(out, "Thread: 1a2  Not a java thread");
        has(out, "Id     : 1a1");
        has(out, "eip     08048123");
        has(out, "esp     bfffe000");
    }

    @Test
    public void showsEachProcessOfTheDump() throws Exception {
        // Two pids make the dump hold two processes, and set pid=4343 selects the second one.
        pids = new long[] {SdffWriter.PID, 4343};
        String out = console(true, "dis sys", "set asid=1", "set pid=4343", "dis proc");
        has(out, "Number of Processes     : 2");
        has(out, "AddressSpace: 1   Process: 4343");
    }

    @Test
    public void memoryFindAndWhatIs() throws Exception {
        // dis mem takes a decimal length: 20 bytes from 10020 give a full 16-byte row at 10020 and
        // a 4-byte row at 10030. The pointer read at 10040 is 10020, which matches the findptr hit
        // expected below.
        String out = console(true, "set asid=1", "set pid=4242", "dis mem 10020,16", "+", "-",
            "dis int 20010", "dis p 10040", "find HELLO", "findnext", "findptr 10020", "whatis 10020",
            "whatis 30000", "find", "dis mem 10020,20");
        has(out, "10020: 48454C4C 4F205344 46462044 554D5000 | HELLO SDFF DUMP.");
        has(out, "10030: 00000000");
        has(out, "Memory as Integer: " + SdffWriter.INT_VALUE);
        has(out, "Memory as Pointer: 10020");
        has(out, "Tip: Use FINDNEXT (FN) command");
        has(out, "No occurrence of search string found");   // FINDNEXT: the text is there once
        has(out, "10040: 20000100");                        // FINDPTR of 10020, little endian
        has(out, "Address \"10020\" is present in this dump");
        has(out, "Address \"30000\" is not an address present in this dump");
        has(out, "FIND text|0xhex");
        has(out, "10030: 00000000 | ....");                 // a last row shorter than the width
    }

    @Test
    public void findTriesAlignedCandidatesAndWholeText() throws Exception {
        // From 0x10021 on 4-byte boundaries the candidates are 0x10024, 0x10028, 0x1002c ("UMP");
        // range 1 ends in zeros, only the start of 000000AB.
        String out = console(true, "set asid=1", "set pid=4242", "find UMP,10021,,4", "find 0x000000AB");
        has(out, "1002c: 554D5000");
        has(out, "No occurrence of search string found");
    }

    /**
     * Runs with no dump open: comment lines starting with * are echoed, and dis mem fails with the
     * no-dump message.
     */
    @Test
    public void helpCommentsAndMistakes() throws Exception {
        String out = console(false, "*a comment line", "help", "dis mem 10020", "bogus");
        has(out, "*a comment line");
        has(out, "DIS SYS | MMAP | PROC");
        has(out, "Cannot display memory if no dump identified");
        has(out, "Invalid Command");
    }

    /**
     * The embedded newlines in the expected help lines check which line directly follows another,
     * not just that both are present.
     */
    @Test
    public void helpOfEachPlugin() throws Exception {
        String out = console(true, "help", "help format", "help cl", "help obj", "help js");
        has(out, "DIS INT | LONG | POINTER addr");
        has(out, "DIS HINTS                   values found in the Jvm structure\nDIS CB");
        has(out, "HELP CL                     the class commands\nDIS OS");
        assertTrue(out, !out.contains("FORMAT EE"));           // the oldest console's commands
        has(out, "DIS CBO name                a structure's field offsets (DIS CONTROLBLOCKOFFSETS)");
        has(out, "DIS CL(name,...) [me] [st] [fld] [nof]");
        has(out, "DEADLOCK [V]                find deadlocks (V: VERBOSE)");
        has(out, "DIS INS start[,end]         instructions at hex addresses");
    }
}
