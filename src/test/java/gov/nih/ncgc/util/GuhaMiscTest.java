/*
 * Checks GuhaMisc helpers: parsing of plate reader dates, content hashing of files, rounding,
 * joining, membership and transposition of arrays.
 */
package gov.nih.ncgc.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuhaMiscTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readerDates() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The leading space is accepted and the 12-hour time is converted, so 2:52:13 PM becomes
        // 14:52:13.
        assertEquals("2009-11-09 14:52:13", f.format(GuhaMisc.processEnvisionDate(" 11/9/2009 2:52:13 PM")));
        assertEquals("2009-07-22 14:05:33", f.format(GuhaMisc.processIncellDate("7/22/2009", "14:05:33")));
        try {
            // Text that is no date throws IOException, and the message includes the bad input.
            GuhaMisc.processEnvisionDate("N/A");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("N/A"));
        }
    }

    @Test
    public void fileHashFollowsContent() throws Exception {
        File a = tmp.newFile(), b = tmp.newFile(), c = tmp.newFile();
        Files.writeString(a.toPath(), "plate");
        Files.writeString(b.toPath(), "plate");
        Files.writeString(c.toPath(), "plate2");
        // Equal content gives equal hashes regardless of file name; one changed byte gives a
        // different hash.
        assertEquals(GuhaMisc.getFileHashCode(a.getPath()), GuhaMisc.getFileHashCode(b.getPath()));
        assertNotEquals(GuhaMisc.getFileHashCode(a.getPath()), GuhaMisc.getFileHashCode(c.getPath()));
    }

    @Test
    public void arrayAndTextHelpers() {
        // Rounds to the given places: 1.2351 to 2 places is 1.24, and -0.4999 to 1 place is -0.5.
        assertEquals(1.24, GuhaMisc.round(1.2351, 2), 0);
        assertEquals(-0.5, GuhaMisc.round(-0.4999, 1), 0);
        assertEquals("a,b,c", GuhaMisc.join(new String[]{"a", "b", "c"}, ","));
        // The separator goes only between items, so none is added at the ends.
        assertEquals("a', 'b", GuhaMisc.join(Arrays.asList("a", "b"), "', '"));
        assertTrue(GuhaMisc.isInArray(new String[]{"x", "y"}, "y"));
        // Membership is case-sensitive.
        assertFalse(GuhaMisc.isInArray(new String[]{"x", "y"}, "Y"));
        // A 2 by 3 array becomes 3 by 2, so row 2 holds the old column 2, {3, 6}.
        double[][] t = GuhaMisc.transpose(new double[][]{{1, 2, 3}, {4, 5, 6}});
        assertArrayEquals(new double[]{3, 6}, t[2], 0);
        String[][] s = GuhaMisc.transpose(new String[][]{{"a", "b"}});
        assertEquals(2, s.length);
        assertEquals("b", s[1][0]);
    }
}
