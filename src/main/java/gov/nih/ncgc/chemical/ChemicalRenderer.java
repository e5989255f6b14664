/*
 * Declares how an implementation draws a Chemical into a box of a Graphics2D, with background and
 * border settings it keeps.
 */
package gov.nih.ncgc.chemical;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws a Chemical into a box of a Graphics2D.
 */
public abstract class ChemicalRenderer {

    public abstract void setBackgroundColor(Color color);

    public abstract Color getBackgroundColor();

    public abstract Color getBorderColor();

    public abstract boolean getBorderVisible();

    /**
     * The box is placed by x and y and sized by width and height.
     */
    public abstract void renderChem(Graphics2D g2, Chemical c, int x, int y, int width, int height,
                                    boolean round);
}
