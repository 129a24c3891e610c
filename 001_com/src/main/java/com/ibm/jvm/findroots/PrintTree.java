/*
 * Prints the part of the graph below one object chosen with -root, given in hex. The exclude
 * options still work because other option names fall through to PrintBase.
 */
package com.ibm.jvm.findroots;

/** A class that prints a subtree, as for example below a root */

public class PrintTree extends PrintBase {

    int root = -1;
    int maxdepth = 50;
    int prune = 100;

    public static void main(String args[]) {
        PrintTree prog = new PrintTree();
        prog.start(args, "PrintTree" );
    }

    String[] options() {
    return new String[] { "-root <n>", };
    }

    String[] optionDescriptions() {
    return new String[] { "\tSpecify which root to print (in hex)", };
    }

    public boolean parseOption(String name, String value) {
        if ("-root".equals(name)) {
            try {
                root = Integer.parseUnsignedInt(value, 16);
            }
            catch (Exception e) {
                System.err.println(value + " is not a valid number");
                usage();
            }
            return true;
        }
        return super.parseOption(name, value);
    }

    void parseStart() {
        // -1 marks an unset root, so -root ffffffff, which also parses to -1, is rejected as well.
        if (root == -1)
            usage();
    }

    void parseEnd() {
        graph.print(this, root);
    }

}
