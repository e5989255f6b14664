package gov.nih.ncgc.excelExport;

import chemaxon.marvin.MolPrinter;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/**
 * Draws a molecule into a box at the origin of a Graphics2D: the background, the structure fitted
 * into the box, then the border.
 */
public class MolRenderer {
    private Color background = Color.white;
    private Color borderColor = Color.gray;
    private boolean borderVisible = true;
    private MolPrinter printer = new MolPrinter();

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getBackground() {
        return background;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public boolean getBorderVisible() {
        return borderVisible;
    }

    /**
     * Draws mol into the box 0, 0, width, height of g2, with rounded corners when round is true.
     */
    public void renderMol(Graphics2D g2, Molecule mol, int width, int height, boolean round) {
        int arc = round ? Math.min(width, height) / 5 : 0;
        Shape box = new RoundRectangle2D.Float(0, 0, width - 1, height - 1, arc, arc);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(background);
        g2.fill(box);
        printer.setMol(mol);
        printer.setBackgroundColor(new Color(0, 0, 0, 0));
        printer.paint(g2, new Rectangle(arc / 2, arc / 2, width - arc, height - arc));
        if (borderVisible) {
            g2.setColor(borderColor);
            g2.draw(box);
        }
    }
}
