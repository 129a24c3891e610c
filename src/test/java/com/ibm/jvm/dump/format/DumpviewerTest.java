package com.ibm.jvm.dump.format;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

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
 * A2: the newer viewer in its own JVM opens SdffWriter's dump through the File>Open item's method,
 * then Memory>Display shows bytes at an address. Needs a display (.ci/run uses xvfb-run).
 */
public class DumpviewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensDumpThroughPluginMenus() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless());
        File dump = SdffWriter.write(tmp.getRoot());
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
        String[] expected = {"menus: File Edit Memory System Windows", "Memory: Map Display Find", "ASID 1",
            "Process 4242 (2 threads)", "Thread 1a1", "Thread 1a2", "Memory Scroller 10000",
            "HELLO SDFF DUMP", "history: " + dump.getPath()};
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
            JTree asids = Dvifm.findDvifmFrame("Asid-Process-Threads").jtree;
            for (int row = 0; row < asids.getRowCount(); row++) {
                System.out.println("tree " + asids.getPathForRow(row).getLastPathComponent());
            }
            SwingUtilities.invokeAndWait(() -> {
                ((DvMenuItem) Dumpviewer.guiItems.get("Display")).invoke();
                JInternalFrame scroller = Dvifm.findDvifmFrame("Memory Scroller ????????").iframe;
                ((JTextField) find(scroller, JTextField.class, null)).setText("10000");
                ((AbstractButton) find(scroller, AbstractButton.class, "GO!")).doClick();
                System.out.println(scroller.getTitle());
                System.out.println(((JTextArea) find(scroller, JTextArea.class, null)).getText());
                JMenu file = Dumpviewer.mainmenubar.getMenu(0);
                System.out.println("history: " + file.getItem(file.getItemCount() - 1).getText().substring(2));
            });
            System.exit(0);
        }

        static Component find(Container c, Class<?> type, String text) {
            for (Component k : c.getComponents()) {
                if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return k;
                if (k instanceof Container) {
                    Component f = find((Container) k, type, text);
                    if (f != null) return f;
                }
            }
            return null;
        }
    }
}
