package com.ibm.jvm.dump.format;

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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A2: the newer viewer in its own JVM opens SdffWriter's dump with its JVM through the File>Open
 * item's method; then Memory>Display, Format..as and Classes>Class Summary open their frames. Needs a
 * display (.ci/run uses xvfb-run).
 */
public class DumpviewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensDumpThroughPluginMenus() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless());
        File dump = SdffWriter.write(tmp.getRoot(), true);
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + tmp.getRoot(), "-cp", cp,
            Driver.class.getName(), dump.getPath());
        File log = new File(tmp.getRoot(), "viewer.log");
        pb.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log);
        Process p = pb.start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        p.destroyForcibly();
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue("viewer did not end:\n" + out, ended);
        String[] expected = {"menus: File Edit Memory System Format Classes JIT Trace Windows",
            "Memory: Map Display Find", "ASID 1", "Process 4242 (2 threads)", "Thread 1a1", "Thread 1a2",
            "menus after open: File Edit Memory System Format Classes JIT Trace Objects Locks Windows",
            "Memory Scroller 10000", "10020: 48454C4C 4F205344 46462044 554D5000 | HELLO SDFF DUMP.",
            "history: " + dump.getPath(), "tree Jvm @ 0x40000", "tree   fullVersion = " + JvmImage.VERSION,
            "tree Classes\ntree java\ntree java/lang/Object\ntree test\ntree test/Main"};
        for (String e : expected) assertTrue(e + " in\n" + out, out.contains(e));
    }

    public static class Driver {
        public static void main(String[] args) throws Exception {
            SwingUtilities.invokeAndWait(() -> new Dumpviewer().setVisible(true));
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
            DvMenuItem open = (DvMenuItem) Dumpviewer.guiItems.get("Open");
            SwingUtilities.invokeAndWait(() -> {
                try {
                    Class.forName(open.className).getMethod(open.method, String.class).invoke(null, args[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            print(Dvifm.findDvifmFrame("Asid-Process-Threads").jtree);
            StringBuilder bar = new StringBuilder("menus after open:");
            for (int i = 0; i < Dumpviewer.mainmenubar.getMenuCount(); i++) {
                bar.append(' ').append(Dumpviewer.mainmenubar.getMenu(i).getText());
            }
            System.out.println(bar);
            SwingUtilities.invokeAndWait(() -> {
                ((DvMenuItem) Dumpviewer.guiItems.get("Display")).invoke();
                JInternalFrame scroller = Dvifm.findDvifmFrame("Memory Scroller ????????").iframe;
                ((JTextField) find(scroller, JTextField.class, null)).setText("10000");
                ((AbstractButton) find(scroller, AbstractButton.class, "GO!")).doClick();
                System.out.println(scroller.getTitle());
                System.out.println(((JTextArea) find(scroller, JTextArea.class, null)).getText());
                JMenu file = Dumpviewer.mainmenubar.getMenu(0);
                System.out.println("history: " + file.getItem(file.getItemCount() - 1).getText().substring(2));
                ((DvMenuItem) Dumpviewer.guiItems.get("Format .. as ..")).invoke();
                JInternalFrame dialog = Dvifm.findDvifmFrame("Format As input").iframe;
                java.util.List<Component> fields = findAll(dialog, JTextField.class);
                ((JTextField) fields.get(0)).setText("40000");
                ((JTextField) fields.get(1)).setText("Jvm");
                ((AbstractButton) findAll(dialog, AbstractButton.class).get(0)).doClick();
                print(Dvifm.findDvifmFrame("Format Jvm @0x40000").jtree);
                ((DvMenuItem) Dumpviewer.guiItems.get("Class Summary (tree)")).invoke();
            });
            for (int i = 0; i < 100 && Dvifm.findDvifmFrame("Class Summary").jtree == null; i++) Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> print(Dvifm.findDvifmFrame("Class Summary").jtree));
            System.exit(0);
        }

        static void print(JTree tree) {
            for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
            for (int row = 0; row < tree.getRowCount(); row++) {
                System.out.println("tree " + tree.getPathForRow(row).getLastPathComponent());
            }
        }

        static Component find(Container c, Class<?> type, String text) {
            for (Component k : findAll(c, type)) {
                if (text == null || text.equals(((AbstractButton) k).getText())) return k;
            }
            return null;
        }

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
