package com.ibm.jvm.findroots;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Shared by the graph classes and the heap-dump programs: logging, checks, and command-line
 * options. A program lists its options in options() (a value shown as "-name <value>"),
 * describes them in optionDescriptions() and handles them in parseOption; -verbose is handled
 * here. The input file is the last argument.
 */
public class Base {

    static DateFormat df = DateFormat.getTimeInstance();

    /** Set by -verbose; log prints only while it is set. */
    boolean verbose;

    String className() { return getClass().getSimpleName(); }

    String[] options() { return new String[0]; }

    String[] optionDescriptions() { return new String[0]; }

    /** Handles option name with its value (null when none follows); false if unknown. */
    public boolean parseOption(String name, String value) { return false; }

    /**
     * Parses every argument before the last. The following argument is offered as the value
     * and is used up when the option is known and the argument does not start with "-".
     */
    void parseOptions(String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
            String a = args[i];
            if ("-verbose".equals(a)) {
                verbose = true;
                continue;
            }
            String b = (i + 1 < args.length - 1 && !args[i + 1].startsWith("-")) ? args[i + 1] : null;
            if (!parseOption(a, b)) {
                System.err.println("unknown option " + a);
                usage();
            }
            if (b != null) i++;
        }
    }

    void usage() {
        String[] o = options();
        String[] d = optionDescriptions();
        System.err.print("usage: java com.ibm.jvm.findroots." + className());
        for (int i = 0; i < o.length; i++) System.err.print(" [" + o[i] + "]");
        System.err.println(" <file>");
        for (int i = 0; i < o.length; i++) System.err.println("\t" + o[i] + (i < d.length ? d[i] : ""));
        System.exit(1);
    }

    boolean verbose() { return verbose; }

    /** Extra consistency output; on with -verbose. */
    boolean debug() { return verbose; }

    public void log(String s) {
        if (verbose) {
            System.out.println(df.format(Calendar.getInstance().getTime()) + ": " + s);
        }
    }

    /** Throws Error rather than using assert, so the check runs even without -ea. */
    static void assert_(boolean b) {
        if (!b) throw new Error("assert failed!");
    }

    static void Assert(boolean b) {
        assert_(b);
    }

    static String hex(int i) {
        return Integer.toHexString(i);
    }
}
