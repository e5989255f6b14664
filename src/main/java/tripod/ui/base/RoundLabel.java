/*
 * Draws a JLabel's text inside a light-filled rounded rectangle with a blue outline. The corner
 * diameter follows the component height, so the ends are nearly semicircular. Horizontal padding
 * comes from an empty border, and icons are ignored. main shows one label per command-line
 * argument.
 */
package tripod.ui.base;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * a round rectangular label
 */
public class RoundLabel extends JLabel {
    private static final Color COLOR_OUTLINE = new Color (100, 150, 250);
    private static final Color COLOR_FILL = new Color (241, 245, 250);
    
    /**
     * Padding is applied once, as an empty border in the constructor; changing these fields later
     * has no effect on the border.
     */
    private int padx = 12;
    private int pady = 0;
    RoundRectangle2D.Double rect = new RoundRectangle2D.Double ();
    /**
     * The stroke width is subtracted from the rectangle's size so the outline stays inside the
     * component bounds.
     */
    float strokeWidth = 1.f;
    BasicStroke stroke = new BasicStroke (strokeWidth);

    public RoundLabel () {
        this ("");
    }

    public RoundLabel (String text) {
        this (text, LEADING);
    }

    public RoundLabel (String text, int alignment) {
        super (text, null, alignment);
        setBorder(BorderFactory.createEmptyBorder(pady, padx, pady, padx));
        setOpaque(false);
    }

    public RoundLabel (String text, Color bg) {
        this (text, LEADING);
        setBackground(bg);
    }

    /**
     * Overridden to drop any icon, so only the text and the rounded shape are drawn.
     */
    @Override public void setIcon (Icon icon) {
        // ignore icon for now
    }

    @Override
    protected void paintComponent (Graphics g) {
        // Only width and height of the bounds are used; the shape is placed at the local origin.
        Rectangle r = getBounds();
        Graphics2D g2 = (Graphics2D)g;
        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint
            (RenderingHints.KEY_RENDERING, 
             RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint
            (RenderingHints.KEY_ANTIALIASING,
             RenderingHints.VALUE_ANTIALIAS_ON);

        // The corner diameter tracks height. For example, h=20 gives 20, and h=25 rounds to 25 and
        // is then made even, giving 24.
        int rdia = getRoundedDiameter (r.height);
        rect.setRoundRect(0f, 0f, r.width-strokeWidth, 
                          r.height-strokeWidth, rdia, rdia);

        g2.setColor(COLOR_FILL);
        g2.setComposite(AlphaComposite.SrcAtop);
        g2.fill(rect);
        
        // The text is painted after the fill and before the outline, so it sits on the fill and
        // under the border stroke.
        super.paintComponent(g2);

        g2.setStroke(stroke);
        g2.setColor(COLOR_OUTLINE);
        g2.draw(rect);

    }

    /**
     * Returns 98% of h rounded to the nearest integer, then reduced to an even number.
     */
    private int getRoundedDiameter (int h) {
        int rdia = (int)(h*0.98+0.5);
        rdia = rdia - rdia%2;
        return rdia;
    }

    /**
     * unit test
     */
    public static void main (final String[] argv) throws Exception {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    JFrame f = new JFrame ("Test of RoundLabel");
                    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    
                    JPanel pane = new JPanel (new FlowLayout 
                                              (FlowLayout.LEFT, 2, 1));
                    pane.setBackground(Color.white);
                    f.getContentPane().add(pane);
                    
                    // One label per argument; with no arguments the frame is empty.
                    for (String a : argv) {
                        pane.add(new RoundLabel (a));
                    }
                    f.pack();
                    f.setSize(400, 400);
                    f.setVisible(true);
                }
            });
    }
}
