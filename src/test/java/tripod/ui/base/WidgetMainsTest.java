/*
 * Tests the demo main methods of several widgets and one XTabPane behaviour: one test captures
 * what EntityTableModel.main prints, another finds the frames opened by three mains by title and
 * checks their contents, and the last checks that adding a tab under an existing title replaces
 * that tab.
 */
package tripod.ui.base;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

public class WidgetMainsTest {
    @Test public void entityTableModelMainPrintsItsDemo () throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on so every println lands in bytes before the comparison.
        System.setOut(new PrintStream(bytes, true));
        try {
            EntityTableModel.main(new String[0]);
        }
        finally {
            // Restored in finally so a failing main still leaves System.out usable for later
            // tests.
            System.setOut(out);
        }
        // sorted on the second column ascending, ties on the third descending; then unsorted
        assertEquals(String.join("\n", "Table size: 5 x 3", "one 1 1234", "two 2 999",
                                 "four 3.1415926535 2.71", "three 3.1415926535 3.141592653589793",
                                 "null 3735928559 null", "--", "one 1 1234", "two 2 999",
                                 "three 3.1415926535 3.141592653589793",
                                 "four 3.1415926535 2.71", "null 3735928559 null", ""),
                     bytes.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test public void labelTokenAndTabMainsShowTheirWindows () throws Throwable {
        RoundLabel.main(new String[] {"alpha", "beta"});
        StringTokenPane.main(new String[] {"alpha", "beta"});
        XTabPane.main(new String[0]);
        GridTest.edt(() -> {
            // Only frames with these titles are checked, so unrelated frames that are already open
            // are ignored.
            List<String> titles = new ArrayList<>(), mains = List.of
                ("Test of RoundLabel", "Test frame for StringTokenPane", "XTabPane test");
            for (Frame f : Frame.getFrames()) {
                if (!f.isShowing() || !mains.contains(f.getTitle()))
                    continue;
                titles.add(f.getTitle());
                RoundLabel l = MolCellRendererTest.find(f, RoundLabel.class);
                StringTokenPane p = MolCellRendererTest.find(f, StringTokenPane.class);
                XTabPane x = MolCellRendererTest.find(f, XTabPane.class);
                // Each frame is judged by the first widget found, in the order token pane, tab
                // pane, label.
                if (p != null)
                    assertArrayEquals(new String[] {"alpha", "beta", "huh?"}, p.getTokens());
                else if (x != null)
                    assertEquals(10, x.getTabCount());
                else if (l != null)
                    assertEquals("alpha", l.getText());
                // Disposing each matched frame keeps later tests from finding it again.
                f.dispose();
            }
            // The title list as the message shows which windows were missing.
            assertTrue(titles.toString(), titles.containsAll(mains));
        });
    }

    @Test public void tabsShowTheirContentAfterReplacingAndRenaming () throws Throwable {
        GridTest.edt(() -> {
            XTabPane x = new XTabPane();
            JLabel a = new JLabel("a"), b = new JLabel("b"), c = new JLabel("c");
            x.addTab("A", a);
            x.addTab("B", b);
            // A second "A" replaces the first tab's content instead of adding a third tab, which
            // the next four asserts check: a is detached and b stays hidden while tab 0 is
            // selected.
            x.addTab("A", c);
            assertEquals(2, x.getTabCount());
            assertSame(c, x.getComponentAt(0));
            assertTrue(c.isVisible() && c.getParent() != null);
            assertFalse(a.getParent() != null || b.isVisible());

            // Renaming must not disturb which tab is shown.
            x.setTitleAt(1, "D");
            assertTrue(c.isVisible());
            x.setSelectedIndex(1);
            assertTrue(b.isVisible());
            assertFalse(c.isVisible());
        });
    }
}
