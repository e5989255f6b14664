/*
 * Quick checks of small helpers: the Hill curve, the static RnaiLogger, Functional's Filter and
 * Apply, and the ordering, equality and text of TypeIndex, LayerIndex and SelectionInfo.
 */
package gov.nih.ncgc.rnai;

import static org.junit.Assert.*;

import gov.nih.ncgc.rnai.apps.viewer.LayerIndex;
import gov.nih.ncgc.rnai.apps.viewer.SelectionInfo;
import gov.nih.ncgc.rnai.apps.viewer.TypeIndex;
import gov.nih.ncgc.rnai.data.HillParams;
import gov.nih.ncgc.util.functional.Functional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RnaiRulesTest {

    @Test
    public void hillCurve() {
        HillParams p = new HillParams(1, 0, 100, 1);
        // The values fit 100 / (1 + x): x = 1 gives 50 and x = 3 gives 25; the copy constructor
        // gives the same curve.
        assertEquals(50, p.getY(1), 1e-9);
        assertEquals(25, p.getY(3), 1e-9);
        assertEquals(25, new HillParams(p).getY(3), 1e-9);
    }

    @Test
    public void loggerLevelsAndText() {
        // The log is static, so it is cleared before and after to isolate the test.
        RnaiLogger.clearLog();
        RnaiLogger.addMessage("a");
        RnaiLogger.addMessage("b", RnaiLogger.LogLevel.WARN);
        RnaiLogger.addMessage("c", RnaiLogger.LogLevel.ERROR);
        RnaiLogger.addMessage("d", RnaiLogger.LogLevel.DEBUG);
        // No level means INFO, ERROR prints as FATAL, and entries are joined by the given
        // separator.
        assertEquals("INFO:a|WARN:b|FATAL:c|DEBUG:d", RnaiLogger.getLog("|"));
        assertEquals("DEBUG:d", RnaiLogger.getLatestMessage());
        RnaiLogger.clearLog();
        // An empty log gives "" even with a null separator.
        assertEquals("", RnaiLogger.getLog(null));
    }

    @Test
    public void filterAndApply() {
        List<Integer> in = Arrays.asList(3, 1, 4, 1, 5);
        // Filter keeps order and duplicates, and accepts arrays as well as lists.
        assertEquals(Arrays.asList(3, 4, 5), Functional.Filter(in, o -> o > 2));
        assertEquals(Arrays.asList(1, 1), Functional.Filter(new Integer[]{3, 1, 4, 1}, o -> o == 1));
        assertEquals(Arrays.asList("3", "1", "4", "1", "5"), Functional.Apply(in, o -> "" + o));
    }

    @Test
    public void indexOrderingAndEquality() {
        assertEquals("raw", new TypeIndex(0).toString());
        assertEquals("background (background)", new TypeIndex(12).toString());
        assertEquals("normalized (bscore)", new TypeIndex(20).toString());
        assertEquals("? (cluster)", new TypeIndex(40).toString());
        assertEquals(new TypeIndex(21), new TypeIndex(21));
        List<TypeIndex> types = new ArrayList<>(Arrays.asList(new TypeIndex(20), new TypeIndex(33), new TypeIndex(0)));
        Collections.sort(types);
        // TypeIndex sorts from high to low: 33, 20, 0.
        assertEquals(Arrays.asList(new TypeIndex(33), new TypeIndex(20), new TypeIndex(0)), types);

        // LayerIndex equality ignores the name; sorting is ascending by number and toString prints
        // "number name".
        assertEquals(new LayerIndex(1, "a"), new LayerIndex(1, "b"));
        List<LayerIndex> layers = new ArrayList<>(Arrays.asList(new LayerIndex(2, "a"), new LayerIndex(0, "b")));
        Collections.sort(layers);
        assertEquals("0 b", layers.get(0).toString());

        List<SelectionInfo> sels = new ArrayList<>(Arrays.asList(new SelectionInfo("a", "p", false, 0, 0),
                                                                 new SelectionInfo("b", "p", true, 0, 0)));
        Collections.sort(sels);
        // The entry with true sorts first, and toString gives its first argument.
        assertEquals("b", sels.get(0).toString());
    }
}
