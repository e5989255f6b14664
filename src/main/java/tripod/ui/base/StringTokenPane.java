/*
 * Shows a row of string tokens as read-only text, each drawn inside a filled box with a rounded
 * blue outline. The pane is its own highlight painter: addToken appends padded text to the
 * document and registers a highlight over just the token's characters with this object as painter,
 * so paint later draws one box per highlight. getTokens reads the tokens back from the highlight
 * offsets, and clear drops both highlights and text so the two stay in step.
 */
package tripod.ui.base;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class StringTokenPane extends JTextPane implements Highlighter.HighlightPainter
{
	private static final Logger logger = Logger.getLogger(StringTokenPane.class.getName());

	private static final Color COLOR_OUTLINE = new Color (100, 150, 250);
	private static final Color COLOR_FILL = new Color (241, 245, 250);

	/**
	 * Outline stroke; the rounded rectangle is shifted by half this width when drawn so the
	 * stroke's edge lines up with the filled box.
	 */
	private ArrayList<String> tokens = new ArrayList<String>();
	private Highlighter highlighter = new DefaultHighlighter();
	float strokeWidth = 1.0f;
	private BasicStroke stroke = new BasicStroke (strokeWidth);
	RoundRectangle2D.Double rect = new RoundRectangle2D.Double();
	
	public StringTokenPane ()
	{
		init();
	}
	
	public StringTokenPane (String... tokens)
	{
		init();
		setTokens (tokens);
	}
	
	/**
	 * The pane's highlighter is replaced by the field instance so that addHighlight and
	 * removeAllHighlights below act on the highlights the pane paints.
	 */
	protected void init()
	{
		setOpaque (false);
		setHighlighter (highlighter);
		setEditable (false);
	}
	
	/**
	 * Replaces the current tokens; with no arguments the pane is left empty.
	 */
	public void setTokens (String... tokens) 
	{
		clear();
		
		for (String token : tokens)
			addToken (token);
	}
	
	/**
	 * Highlights are removed before the text, then setText(null) empties the document.
	 */
	public void clear()
	{
		highlighter.removeAllHighlights();
		setText (null);
	}
	
	/**
	 * Trace for a first token "ab": a space goes in at 0 so i is 1, two spaces make i 3, "ab"
	 * fills 3..5 so j is 5, two trailing spaces bring the length to 7, and the highlight spans
	 * 3..5. A second token "cd" then starts at i 7, gets no leading space, and is highlighted at
	 * 9..11. Only the token text is highlighted, never the padding.
	 */
	public void addToken (String token)
	{
		try {
			Document doc = getDocument();
			int i = doc.getLength();
			if (i == 0) doc.insertString (i++, " ", null); // leading space before the first token
			doc.insertString (i, "  ", null); // start token padding
			i += 2;
			doc.insertString (i, token, null);
			int j = doc.getLength();
			doc.insertString (j, "  ", null); // end token padding
			// The highlight is added after the trailing padding, so its range covers the token
			// alone.
			highlighter.addHighlight (i, j, this);
		} catch (BadLocationException ble) {
			logger.log(Level.SEVERE, "Bad location", ble);
		}
	}
	
	public String[] getTokens()
	{
		Highlighter.Highlight[] hs = highlighter.getHighlights();
		String[] tokens = new String[hs.length];
		
		try {
			Document doc = getDocument();

			for (int i = 0; i < hs.length; ++i) {
				int j = hs[i].getEndOffset();
				int k = hs[i].getStartOffset();
				// An empty range, as for an empty token, leaves that entry null in the result.
				if (j > k) tokens[i] = doc.getText (k, j - k);
				System.out.println(i+": \"" + tokens[i]+"\" " + k + " " + j);
			}
		} catch (BadLocationException ble) {
			logger.log(Level.SEVERE, "Bad location", ble);
		}
		return tokens;
	}
	
	/**
	 * Draws the box for one highlight range; a bad offset is swallowed and that range is then not
	 * drawn.
	 */
	public void paint (Graphics g, int start, int end, Shape c, JTextComponent text)
	{
		Graphics2D g2 = (Graphics2D)g;
		try {
			Rectangle r1 = text.modelToView (start),
				r2 = text.modelToView (end);
			
			// Src composite replaces the pixels under the box rather than blending with them.
			g2.setComposite(AlphaComposite.Src);
			g2.setRenderingHint
				(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle r = r1.union(r2);
			// The box grows 6 pixels to the left with its right edge unchanged, and shrinks by one
			// pixel at top and bottom.
			r.x -= 6;
			r.width += 6;
			++r.y;
			r.height -= 2;
			g2.setPaint (COLOR_FILL);
			g2.fill(r);
			
			g2.setStroke(stroke);
			g2.setColor (COLOR_OUTLINE);
			
			int round = getRoundedDiameter (r.height);
			rect.setRoundRect
				(r.x + strokeWidth/2.0, r.y + strokeWidth/2.0, r.width, r.height, round, round);
			g2.draw(rect);
			
		} catch (BadLocationException ble) {
		}
	}

	/**
	 * Diameter is 98% of the height, rounded, then made even: height 20 gives 20, height 15 gives
	 * 15 then 14.
	 */
	private int getRoundedDiameter(int h)
	{
		int rdia = (int)(h*.98 + 0.5);
		return rdia - rdia % 2;
	}
	
	
	/**
	 * Builds a pane from the program arguments plus one extra token and prints the tokens read
	 * back before showing it.
	 */
	public static void main(final String[] argv) throws Exception
	{
		SwingUtilities.invokeLater(new Runnable () {
				public void run () {
					JFrame f = new JFrame ("Test frame for StringTokenPane");
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					
					StringTokenPane pane = new StringTokenPane (argv);
					pane.addToken ("huh?");
					for (String t : pane.getTokens()) {
						System.err.println(t);
					}
					f.getContentPane().add(pane);
					f.pack();
					f.setSize(400, 400);
					f.setVisible (true);
				}
			});
	}
}
