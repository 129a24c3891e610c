/*
 * Launches Driver in a separate JVM whose output goes to a log file. Driver drives the viewer's
 * menus step by step on the Swing event thread and prints what each frame shows. The parent waits
 * for that JVM to end, then checks the log for every expected line and checks the history file
 * under the redirected home directory. A second test builds a Dvifm frame in this JVM to check how
 * a table is found beside a text area. Driver's helpers print expanded trees and search component
 * trees by type and button text.
 */
package com.ibm.jvm.dump.format;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.jvm.dump.sdff.JvmImage;
import com.ibm.jvm.dump.sdff.SdffWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The newer viewer in its own JVM opens two of SdffWriter's dumps with a JVM through the File>Open
 * item's method; then Memory>Display, Format..as and Classes>Class Summary open their frames, the Locks
 * and Objects items walk the heap, Preferences applies a SET value, Set FormatFile and Set WorkDir open
 * a chooser, Memory>Find and Find Next end, Trace>Extract and Display trace show the trace, and Quit
 * keeps both dumps in the file history. Needs a display (.ci/run uses xvfb-run).
 */
public class DumpviewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensDumpThroughPluginMenus() throws Exception {
        // assumeTrue skips the test rather than failing it when no display exists.
        assumeTrue(!GraphicsEnvironment.isHeadless());
        // The second dump goes in its own subfolder so the two paths differ in the history.
        File dump = SdffWriter.write(tmp.getRoot(), true);
        File first = SdffWriter.write(tmp.newFolder("first"), true);
        // The Surefire class path is preferred, falling back to java.class.path outside Surefire.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The trace format file holds one entry, 0x100, whose %d appears filled as "Trace started
        // with 3" in the expected output. ibm.dg.trc.format points the viewer at this folder.
        Files.write(new File(tmp.getRoot(), "TraceFormat.dat").toPath(), "0x100 dg Trace started with %d\n".getBytes());
        // user.home is the temporary folder, so .dumpviewer.history is written there. Driver
        // receives dump first and first second, but opens them in reverse order.
        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + tmp.getRoot(),
            "-Dibm.dg.trc.format=" + tmp.getRoot(), "-cp", cp,
            Driver.class.getName(), dump.getPath(), first.getPath());
        // Writing to a file rather than a pipe means the child never waits on unread output.
        File log = new File(tmp.getRoot(), "viewer.log");
        pb.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log);
        Process p = pb.start();
        // A viewer still running after 120 seconds is killed. The log is read before the assertion
        // so the failure message includes it.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue("viewer did not end:\n" + out, ended);
        // Because dump is opened last, it is history entry 1 and first is entry 2.
        String[] expected = {"menus: File Edit Memory System Format Classes JIT Trace Windows",
            "Memory: Map Display Find", "ASID 1", "Process 4242 (2 threads)", "Thread 1a1", "Thread 1a2",
            "menus after open: File Edit Memory System Format Classes JIT Trace Objects Locks Windows",
            "Memory Scroller 10000", "10020: 48454C4C 4F205344 46462044 554D5000 | HELLO SDFF DUMP.",
            "history: 1 " + dump.getPath() + "\nhistory: 2 " + first.getPath(), "tree Jvm @ 0x40000", "tree   fullVersion = " + JvmImage.VERSION,
            "tree Classes\ntree java\ntree java/lang/Object\ntree test\ntree test/Main",
            "Lock Summary (text): \n\nLOCKING INFORMATION:", "inflated lock owned by      0x1a1 \"main\"",
            "tree Objects\ntree     (0x42008) test/Main\ntree         inflated lock owned by      0x1a1 \"main\"",
            "tree Threads\ntree 0x1a1 \"main\"\ntree         Owns Objects:",
            "Object Summary (text): ", "Total number of objects found via all Heaps     = 2",
            "java/lang/Object : 1   16 bytes\ntest/Main : 1   24 bytes\n\nTotal number of objects = 2",
            "tree Objects\ntree java\ntree java/lang/Object\ntree instances: 1   16 bytes\ntree test\n"
                + "tree test/Main\ntree instances: 1   24 bytes",
            "Heap Analysis: test/Main : 1   24 bytes\njava/lang/Object : 1   16 bytes\n\nTotal number of objects = 2",
            "WIDTH=100", "chooser Set FormatFile", "chooser Set WorkDir", "find 10020: 48454C4C",
            "find next  \n No occurrence of search string found.", "Trace: Extract: ", "There are 2 buffers",
            "Trace Scroller lines 1-4 of 4", "[1] 1a2 80 0x100 Trace started with 3"};
        for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
        // The history file lists dump before first, matching the menu order.
        String history = new String(Files.readAllBytes(new File(tmp.getRoot(), ".dumpviewer.history").toPath()));
        assertTrue(history, history.contains(dump.getPath() + "\n" + first.getPath()));
    }

    @Test
    public void tableBesideTextIsFoundAgain() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless());
        // The frame has a table and a text area side by side. findTable and getJTable(0) must both
        // return that same table.
        Dvifm ifm = new Dvifm();
        JInternalFrame jif = ifm.createNewFrame("Table and text", ifm.getDefaultProperties(), 0);
        JTable table = new JTable(1, 1);
        ifm.addContentToFrame(jif, table, new JTextArea());
        assertSame(table, ifm.findTable(jif));
        assertSame(table, ifm.getJTable(0));
    }

    /**
     * Every GUI step runs through invokeAndWait, so Swing is touched on its own thread and each
     * step finishes before the next begins. Waits for asynchronous results run on this thread
     * between steps.
     */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            SwingUtilities.invokeAndWait(() -> new Dumpviewer().setVisible(true));
            // Prints each menu's item line, then the menu bar line. JMenu.getItem returns null for
            // separators, so those are skipped.
            SwingUtilities.invokeAndWait(() -> {
                StringBuilder bar = new StringBuilder("menus:");
                for (int i = 0; i < Dumpviewer.mainmenubar.getMenuCount(); i++) {
                    JMenu m = Dumpviewer.mainmenubar.getMenu(i);
                    bar.append(' ').append(m.getText());
                    StringBuilder items = new StringBuilder(m.getText() + ":");
                    for (int j = 0; j < m.getItemCount(); j++) {
                        if (m.getItem(j) != null) items.append(' ').append(m.getItem(j).getText());
                    }
                    System.out.println(items);
                }
                System.out.println(bar);
            });
            // args[1] is opened before args[0], so the last-opened dump heads the history. The
            // Open item names a class and a static method taking the path, called reflectively.
            // Any failure is rethrown unchecked, which makes invokeAndWait throw and ends main.
            for (String dump : new String[] {args[1], args[0]}) {
                SwingUtilities.invokeAndWait(() -> {
                    DvMenuItem open = (DvMenuItem) Dumpviewer.guiItems.get("Open");
                    try {
                        Class.forName(open.className).getMethod(open.method, String.class).invoke(null, dump);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            print(Dvifm.findDvifmFrame("Asid-Process-Threads").jtree);
            // After a dump is open, the bar is expected to gain the Objects and Locks menus.
            StringBuilder bar = new StringBuilder("menus after open:");
            for (int i = 0; i < Dumpviewer.mainmenubar.getMenuCount(); i++) {
                bar.append(' ').append(Dumpviewer.mainmenubar.getMenu(i).getText());
            }
            System.out.println(bar);
            // The scroller's title holds question marks until an address is entered. Typing 10000
            // and pressing GO! retitles it "Memory Scroller 10000" and fills its text area.
            SwingUtilities.invokeAndWait(() -> {
                ((DvMenuItem) Dumpviewer.guiItems.get("Display")).invoke();
                JInternalFrame scroller = Dvifm.findDvifmFrame("Memory Scroller ????????").iframe;
                ((JTextField) find(scroller, JTextField.class, null)).setText("10000");
                ((AbstractButton) find(scroller, AbstractButton.class, "GO!")).doClick();
                System.out.println(scroller.getTitle());
                System.out.println(((JTextArea) find(scroller, JTextArea.class, null)).getText());
                // The last two File items are the history entries, newest first.
                JMenu file = Dumpviewer.mainmenubar.getMenu(0);
                System.out.println("history: " + file.getItem(file.getItemCount() - 2).getText());
                System.out.println("history: " + file.getItem(file.getItemCount() - 1).getText());
                ((DvMenuItem) Dumpviewer.guiItems.get("Format .. as ..")).invoke();
                JInternalFrame dialog = Dvifm.findDvifmFrame("Format As input").iframe;
                // The first field takes the address 40000 and the second the type name Jvm; the
                // first button submits them.
                java.util.List<Component> fields = findAll(dialog, JTextField.class);
                ((JTextField) fields.get(0)).setText("40000");
                ((JTextField) fields.get(1)).setText("Jvm");
                ((AbstractButton) findAll(dialog, AbstractButton.class).get(0)).doClick();
                print(Dvifm.findDvifmFrame("Format Jvm @0x40000").jtree);
                ((DvMenuItem) Dumpviewer.guiItems.get("Class Summary (tree)")).invoke();
            });
            // The class summary tree is filled asynchronously. This polls every 100 ms for up to
            // 10 seconds off the event thread, so the tree can be built meanwhile.
            for (int i = 0; i < 100 && Dvifm.findDvifmFrame("Class Summary").jtree == null; i++) Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                print(Dvifm.findDvifmFrame("Class Summary").jtree);
                // Each item opens a frame titled after it, except Find, whose frame is "Memory
                // Find". A frame prints its tree, its text, or both, whichever it has.
                for (String item : new String[] {"Lock Summary (text)", "Locked Objects", "Locked Threads",
                        "Object Summary (text)", "Object tree", "Heap Analysis", "Preferences", "Find"}) {
                    ((DvMenuItem) Dumpviewer.guiItems.get(item)).invoke();
                    DvifmFrame frame = Dvifm.findDvifmFrame(item.equals("Find") ? "Memory Find" : item);
                    if (null != frame.jtree) print(frame.jtree);
                    if (null != frame.jtext) System.out.println(item + ": " + frame.jtext.getText());
                }
                Container prefs = Dvifm.findDvifmFrame("Preferences").iframe;
                // The WIDTH field is taken to be the component right after its label within the
                // same parent.
                for (Component k : findAll(prefs, javax.swing.JLabel.class)) {
                    if (((javax.swing.JLabel) k).getText().equals("WIDTH")) {
                        java.util.List<Component> row = java.util.Arrays.asList(k.getParent().getComponents());
                        ((JTextField) row.get(row.indexOf(k) + 1)).setText("100");
                    }
                }
                ((AbstractButton) find(prefs, AbstractButton.class, "OK")).doClick();
                // Reading WIDTH back confirms that OK applied the value typed into the field.
                System.out.println("WIDTH=" + DvUtils.getValue("WIDTH"));
                // Searching for "HELLO SDFF" opens a result frame titled after the search string;
                // found polls that frame from outside the event thread.
                JInternalFrame findFrame = Dvifm.findDvifmFrame("Memory Find").iframe;
                ((JTextField) findAll(findFrame, JTextField.class).get(0)).setText("HELLO SDFF");
                ((AbstractButton) find(findFrame, AbstractButton.class, "Find")).doClick();
            });
            System.out.println("find " + found("Memory Find - HELLO SDFF"));
            // Find Next resumes from the first hit; the expected text says no further occurrence
            // exists.
            SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(Dvifm.findDvifmFrame(
                "Memory Find - HELLO SDFF").iframe, AbstractButton.class, "Find Next")).doClick());
            System.out.println("find next " + found("Memory Find - HELLO SDFF"));
            SwingUtilities.invokeAndWait(() -> {
                // The three trace items run in this order. Afterwards, every internal frame whose
                // title starts with "Trace" prints its text area.
                for (String item : new String[] {"Extract", "Format", "Display trace"}) {
                    ((DvMenuItem) Dumpviewer.guiItems.get(item)).invoke();
                }
                for (Component k : findAll(Dumpviewer.selfRef.getLayeredPane(), JInternalFrame.class)) {
                    String title = ((JInternalFrame) k).getTitle();
                    if (title.startsWith("Trace")) {
                        System.out.println(title + ": " + ((JTextArea) find((Container) k, JTextArea.class, null)).getText());
                    }
                }
            });
            for (String item : new String[] {"Set FormatFile", "Set WorkDir"}) {
                // invokeLater leaves this thread free to poll for the chooser while the chooser
                // holds the event thread. Polling checks every 100 ms for up to 10 seconds.
                // Cancelling closes the chooser, and setting i to 100 stops the wait. If no
                // chooser shows up, nothing is printed and the parent's "chooser" check fails.
                SwingUtilities.invokeLater(((DvMenuItem) Dumpviewer.guiItems.get(item))::invoke);
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(100);
                    for (java.awt.Window w : java.awt.Window.getWindows()) {
                        if (w.isShowing() && !findAll(w, javax.swing.JFileChooser.class).isEmpty()) {
                            System.out.println("chooser " + item);
                            SwingUtilities.invokeAndWait(((javax.swing.JFileChooser)
                                findAll(w, javax.swing.JFileChooser.class).get(0))::cancelSelection);
                            i = 100;
                        }
                    }
                }
            }
            // Clicking Quit must end this JVM; otherwise the parent's 120-second wait times out.
            SwingUtilities.invokeAndWait(() -> {
                JMenu file = Dumpviewer.mainmenubar.getMenu(0);
                for (int i = 0; i < file.getItemCount(); i++) {
                    if (null != file.getItem(i) && file.getItem(i).getText().equals("Quit")) file.getItem(i).doClick();
                }
            });
        }

        /** The text of a find's frame once the search has answered. */
        static String found(String title) throws Exception {
            // The one-element array lets the lambda store the text. Starting it at "Searching"
            // makes the loop poll at least once. Polling stops at the first text without
            // "Searching", or after 10 seconds with the last text seen.
            String[] text = {"Searching"};
            for (int i = 0; i < 100 && text[0].contains("Searching"); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> text[0] = Dvifm.findDvifmFrame(title).jtext.getText());
            }
            return text[0];
        }

        static void print(JTree tree) {
            // getRowCount is re-read on each pass, so rows added by expanding a node are expanded
            // in turn, opening the whole tree.
            for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
            for (int row = 0; row < tree.getRowCount(); row++) {
                // The "tree " prefix lets the parent match tree rows as consecutive lines of the
                // log.
                System.out.println("tree " + tree.getPathForRow(row).getLastPathComponent());
            }
        }

        /**
         * With null text, the first component of the type is returned with no cast. A non-null
         * text casts to AbstractButton, so it suits only button types. Returns null when nothing
         * matches.
         */
        static Component find(Container c, Class<?> type, String text) {
            for (Component k : findAll(c, type)) {
                if (text == null || text.equals(((AbstractButton) k).getText())) return k;
            }
            return null;
        }

        /**
         * Depth-first over all descendants in component order. A match is listed before any
         * matches inside it, so index 0 is the first match in that order.
         */
        static java.util.List<Component> findAll(Container c, Class<?> type) {
            java.util.List<Component> all = new java.util.ArrayList<>();
            for (Component k : c.getComponents()) {
                if (type.isInstance(k)) all.add(k);
                if (k instanceof Container) all.addAll(findAll((Container) k, type));
            }
            return all;
        }
    }
}
