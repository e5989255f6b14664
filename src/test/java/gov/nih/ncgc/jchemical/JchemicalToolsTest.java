/*
 * Tests JchemicalReader as a factory for chemicals, matchers, readers and renderers. The matcher
 * is run through its main and on a two-site target; the reader walks SMILES and SD fixtures from
 * the classpath; the renderer draws phenol into an ARGB image whose pixels are checked. Console
 * output is captured with JchemicalTest.run.
 */
package gov.nih.ncgc.jchemical;

import static org.junit.Assert.*;

import gov.nih.ncgc.chemical.Chemical;
import gov.nih.ncgc.chemical.ChemicalMatcher;
import gov.nih.ncgc.chemical.ChemicalReader;
import gov.nih.ncgc.chemical.ChemicalRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class JchemicalToolsTest {
    static String resource(String name) throws Exception {
        // Going through toURI decodes escaped characters; this needs the resources as files rather
        // than inside a jar.
        return new File(JchemicalToolsTest.class.getResource("/jchemical/" + name).toURI()).getPath();
    }

    @Test public void matcherMainPrintsBenzeneOnBenzeneUnderEveryAutomorphism() {
        String out = JchemicalTest.run(() -> {
            try {
                JchemicalMatcher.main(new String[0]);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Set<String> maps = new HashSet<String>(out.lines().toList());
        // Benzene maps onto itself 12 ways, six rotations times two reflections, each printed once
        // as a distinct line.
        assertEquals(12, out.lines().count());
        assertEquals(12, maps.size());
        assertTrue(maps.contains("[0, 1, 2, 3, 4, 5]") && maps.contains("[5, 4, 3, 2, 1, 0]"));
    }

    @Test public void matcherFindsTheQueryInALargerTarget() throws Exception {
        ChemicalReader f = new JchemicalReader();
        ChemicalMatcher m = f.createChemicalMatcher();
        m.setType(1);
        m.setQuery(f.createChemical("C(=O)O", 0));
        m.setTarget(f.createChemical("OC(=O)CC(=O)O", 0));
        List<int[]> hits = new ArrayList<int[]>();
        m.getMatches().forEach(hits::add);
        assertEquals(2, hits.size()); // two carboxyl groups; the acid has no automorphism but itself
        // In OC(=O)CC(=O)O the carbonyl carbons are atoms 1 and 4, the first query atom of each
        // hit.
        assertEquals(Set.of(1, 4), Set.of(hits.get(0)[0], hits.get(1)[0]));
        m.setTarget(f.createChemical("CCO", 0));
        // With no match the result is null rather than an empty iterable.
        assertNull(m.getMatches());
    }

    @Test public void readerWalksSmilesAndSdFiles() throws Exception {
        ChemicalReader r = new JchemicalReader();
        r.load(resource("three.smi"));
        assertEquals(3, r.estimateNumber());
        List<String> names = new ArrayList<String>();
        for (Chemical c : r) {
            names.add(((Jchemical) c).getName() + " " + c.export(0));
        }
        assertEquals(List.of("benzene c1ccccc1", "ethanol CCO", "acetic acid CC(=O)O"), names);
        // Iteration consumes the reader, so nothing is left afterwards.
        assertFalse(r.hasNext());

        ChemicalReader sd = r.createChemicalReader();
        sd.load(JchemicalToolsTest.class.getResourceAsStream("/jchemical/two.sdf"));
        assertEquals(2, sd.estimateNumber());
        Jchemical first = (Jchemical) sd.next(), second = (Jchemical) sd.next();
        assertEquals("ethanol", first.getName());
        assertEquals("1", first.getProperty("ID"));
        assertEquals("L-alanine", second.getName());
        assertEquals("QNAYBMKLOCPYGJ-REOHCLBHSA-N", second.export(4));
        assertFalse(sd.hasNext());
        // Past the last record, next returns null instead of throwing.
        assertNull(sd.next());

        assertEquals(0, r.createChemical().getAtomArray().length);
        assertEquals("CCO", r.createChemical("OCC", 5).export(0));
        assertTrue(r.createChemicalRenderer() instanceof JchemicalRenderer);
        assertTrue(r.createChemical().getChemicalFactory() instanceof JchemicalReader);
    }

    @Test public void rendererDrawsIntoAnImage() throws Exception {
        ChemicalRenderer r = new JchemicalReader().createChemicalRenderer();
        r.setBackgroundColor(Color.yellow);
        assertEquals(Color.yellow, r.getBackgroundColor());
        // The border is visible by default.
        assertTrue(r.getBorderVisible());
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        r.renderChem(g, new JchemicalReader().createChemical("c1ccccc1O", 0), 0, 0, 200, 150, true);
        g.dispose();
        // Alpha 0: the rounded corner leaves this pixel unpainted.
        assertEquals(0, img.getRGB(0, 0) >>> 24); // outside the rounded corner
        assertEquals(Color.yellow.getRGB(), img.getRGB(100, 5));
        // The border runs along the top edge at y = 0, just above the yellow fill at y = 5.
        assertEquals(r.getBorderColor().getRGB(), img.getRGB(100, 0));
        int drawn = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                Color c = new Color(img.getRGB(x, y));
                // Yellow has full red and green, so only dark strokes of the drawing count.
                drawn += c.getRed() < 100 && c.getGreen() < 100 ? 1 : 0;
            }
        }
        assertTrue(drawn > 100);
    }
}
