// Stand-in for ChemAxon's chemaxon.marvin.MolPrinter: draws a molecule into a rectangle of a
// Graphics2D through CDK's DepictionGenerator. Display options: bits 0-1 choose the carbon labels
// (0 none, 1 terminal carbons, 2 or 3 all carbons), bit 0x1000 shows atom map numbers. Atoms of
// a highlight set (MolAtom.setSetSeq) and bonds within one set are drawn in the set's colour.
package chemaxon.marvin;

import chemaxon.struc.CdkBridge;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.color.CDK2DAtomColors;

public class MolPrinter {
    /** Room around the structure, in coordinate units (one bond length). */
    private static final double MARGIN = 1.5;
    private Molecule mol;
    private double scale, atomsize = 0.5;
    private Color background = Color.white;
    private boolean cpk = true;
    private int dispopts = 0x1000;

    public void setMol(Molecule mol) { this.mol = mol; }
    /** Pixels per coordinate unit; 0 fits the rectangle. */
    public void setScale(double scale) { this.scale = scale; }
    /** Label height as a fraction of the bond length. */
    public void setAtomsize(double atomsize) { this.atomsize = atomsize; }
    /** The colour the rectangle is filled with first; its alpha is kept. */
    public void setBackgroundColor(Color c) { background = c; }
    /** "mono" draws every atom black, any other scheme colours atoms by element. */
    public void setColorScheme(String scheme) { cpk = !"mono".equals(scheme); }
    public int getDispopts() { return dispopts; }
    public void setDispopts(int opts) { dispopts = opts; }

    /** Sets the bits of opts that mask selects. */
    public void setDispopts(int opts, int mask) {
        dispopts = dispopts & ~mask | opts & mask;
    }

    /** The largest scale at which the molecule, with a margin, fits r. */
    public double maxScale(Rectangle r) {
        double[] b = bounds(layout());
        return Math.min(r.width / (b[2] - b[0] + MARGIN), r.height / (b[3] - b[1] + MARGIN));
    }

    public void paint(Graphics2D g, Rectangle r) {
        g.setColor(background);
        g.fill(r);
        IAtomContainer c = layout();
        if (c.isEmpty()) {
            return;
        }
        double[] b = bounds(c);
        double s = scale > 0 ? scale : maxScale(r);
        int w = (int) Math.min(r.width, (b[2] - b[0] + MARGIN) * s);
        int h = (int) Math.min(r.height, (b[3] - b[1] + MARGIN) * s);
        if (w < 1 || h < 1) {
            return;
        }
        DepictionGenerator dg = new DepictionGenerator(new Font(Font.SANS_SERIF, Font.PLAIN,
            (int) Math.max(1, Math.round(atomsize * 26)))).withSize(w, h).withFillToFit()
            .withBackgroundColor(new Color(0, 0, 0, 0));
        if (cpk) {
            dg = dg.withAtomColors(new CDK2DAtomColors());
        }
        if ((dispopts & 3) == 1) {
            dg = dg.withTerminalCarbons();
        } else if ((dispopts & 3) > 1) {
            dg = dg.withCarbonSymbols();
        }
        if ((dispopts & 0x1000) != 0) {
            dg = dg.withAtomMapNumbers();
        }
        for (Map.Entry<Integer, List<IChemObject>> e : CdkBridge.highlights(mol, c).entrySet()) {
            dg = dg.withHighlight(e.getValue(), Color.getHSBColor(e.getKey() * 0.618f % 1, 0.7f, 0.9f));
        }
        try {
            BufferedImage img = dg.depict(c).toImg();
            g.drawImage(img, r.x + (r.width - img.getWidth()) / 2,
                        r.y + (r.height - img.getHeight()) / 2, null);
        } catch (CDKException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The molecule as a CDK container with 2D coordinates, laid out when it has none. */
    private IAtomContainer layout() {
        IAtomContainer c = CdkBridge.toCdk(mol == null ? new Molecule() : mol);
        if (!c.isEmpty() && mol.getDim() < 2) {
            try {
                new StructureDiagramGenerator().generateCoordinates(c);
            } catch (CDKException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return c;
    }

    private static double[] bounds(IAtomContainer c) {
        return c.isEmpty() ? new double[4] : GeometryUtil.getMinMax(c);
    }
}
