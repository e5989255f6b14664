/*
 * Provides a tab pane whose tabs are toggle buttons in a scrollable header strip above a
 * card-layout content panel. Each button stores its content component as a client property, and
 * cards are named by the tab title, so title and card name must stay together. Clicking a button,
 * directly or through doClick, reaches actionPerformed, which shows the matching card and tells
 * the change listeners. The buttons share one ButtonGroup, so at most one is selected, and tab
 * indexes are the buttons' positions in the header. TabButtonUI paints each button as a grey
 * gradient pill while it is pressed, hovered or selected.
 */
package tripod.ui.base;

import com.explodingpixels.macwidgets.ITunesNavigationHeader;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import tripod.ui.util.ColorUtil;

public class XTabPane extends JPanel implements ActionListener
{
    private static final int BORDER_WIDTH = 1;
    private static final int TOP_AND_BOTTOM_MARGIN = 2;
    private static final int LEFT_AND_RIGHT_MARGIN = 13;
    private static final float FONT_SIZE = 11f;
	
	
    private static final Color BACKGROUND = Color.white;
    private static final Color FOREGROUND = ColorUtil.ForegroundXRef;
    private static final Color TOP_COLOR = new Color (0xbbbbbb);
    private static final Color BOTTOM_COLOR = new Color (0x969696);
    private static final Color BORDER_COLOR = new Color (190, 190, 190);

    private static final String CONTENT_COMP = "ContentComponent";
    
    private JComponent xpane;
    private JPanel content;
    private CardLayout layout = new CardLayout ();
    private ButtonGroup group = new ButtonGroup ();
    /**
     * Change listeners, notified in the order they were added.
     */
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    
    public XTabPane ()
    {
	init ();
    }

    public void addChangeListener (ChangeListener l) {
        listeners.add (l);
    }

    public void removeChangeListener (ChangeListener l) {
        listeners.remove(l);
    }

    public ChangeListener[] getChangeListeners () {
        return listeners.toArray(new ChangeListener[0]);
    }

    protected void fireStateChanged ()  {
        for (ChangeListener l : listeners) {
            // A fresh event is built for each listener, with this pane as its source.
            l.stateChanged(new ChangeEvent (this));
        }
    }
    
    protected void init ()
    {
		setLayout (new BorderLayout ());
		setBorder (null);
		
		xpane = new ITunesNavigationHeader ();
		xpane.setLayout(new FlowLayout (FlowLayout.LEADING));
		SimpleScrollPane ssp = new SimpleScrollPane (xpane);
		ssp.setBackground(BORDER_COLOR);
		// Fixes the header strip at 30 pixels high; -1 leaves the width to the layout.
		ssp.getViewport().setPreferredSize(new Dimension (-1, 30));
		ssp.setBorder(BorderFactory.createMatteBorder
					  (0, 0, BORDER_WIDTH, 0, BORDER_COLOR));
		add (ssp, BorderLayout.NORTH);
		add (content = new JPanel (layout));
    }

    /**
     * The new tab becomes selected and its card is shown at once, so after several adds the last
     * added tab is the current one.
     */
    protected AbstractButton createTab (String title, Component comp)
    {
		JToggleButton btn = new JToggleButton (title);
		
		btn.setUI(new TabButtonUI ());
		btn.addActionListener(this);
		btn.setRolloverEnabled(true);
		btn.putClientProperty(CONTENT_COMP, comp);
		group.add(btn);
		btn.setSelected(true);
		
		content.add(comp, title);
		layout.show(content, title);
		
		return btn;
    }
    
    public void addTab (String tab, Component comp)
    {
		// A title that already exists reuses its button and card, with comp in place of the old
		// content, and selects it instead of adding a second one. The cast assumes xpane holds
		// only toggle buttons.
		Component[] comps = xpane.getComponents();
		int len = comps.length;
		for (int i = 0; i < len; ++i) {
			JToggleButton b = (JToggleButton)comps[i];
			String text = b.getText();
			if (tab.equals(text)) {
				content.remove((Component)b.getClientProperty(CONTENT_COMP));
				b.putClientProperty(CONTENT_COMP, comp);
				content.add(comp, tab);
				// doClick fires the button's action, so actionPerformed shows the replaced card
				// and notifies listeners.
				b.doClick(10);
				return;
			}
		}
		
		// A new title gets a fresh button appended at the end of the header.
		AbstractButton b = createTab (tab, comp);
		xpane.add(b);
    }

	public Component getComponentAt (int tab)
	{
		AbstractButton b = (AbstractButton)xpane.getComponent(tab);
		return (Component)b.getClientProperty(CONTENT_COMP);
	}

	/**
	 * Returns the first selected button's position, or -1 when no button is selected.
	 */
	public int getSelectedIndex ()
	{
		for (int i = 0; i < xpane.getComponentCount(); ++i) {
			AbstractButton btn = (AbstractButton)xpane.getComponent(i);
			if (btn.isSelected()) return i;
		}
		return -1;
	}
	
	public Component getTabComponentAt (int tab)
	{ return xpane.getComponent(tab); }
	
	public String getTitleAt (int tab) 
	{
		AbstractButton b = (AbstractButton)xpane.getComponent(tab);
		return b.getText();
	}
	public void setTitleAt (int tab, String title) {
		AbstractButton b = (AbstractButton)xpane.getComponent(tab);
		b.setText(title);
		// The card is renamed too, by adding its content again under the new title.
		content.add((Component)b.getClientProperty(CONTENT_COMP), title);
		if (b.isSelected()) layout.show(content, title);
	}
	
	/**
	 * Selects by simulating a 10 ms click, which goes through actionPerformed and so notifies
	 * listeners.
	 */
	public void setSelectedIndex (int tab)
	{
		AbstractButton b = (AbstractButton)xpane.getComponent(tab);
		b.doClick(10);
	}
	
	public void actionPerformed (ActionEvent e) {
		AbstractButton b = (AbstractButton)e.getSource();
		Component comp = (Component)b.getClientProperty(CONTENT_COMP);
		// The card name is the tab's title; setTitleAt renames the card with the button.
		layout.show(content, b.getText()); // REVISIT: Should we use the actual 
										   // component instead?
		fireStateChanged();
    }

	/**
	 * Counts header buttons, which is the number of tabs.
	 */
	public int getTabCount () { return xpane.getComponentCount(); }

	/**
	 * Builds ten labelled tabs, selects the first and shows the pane in a frame.
	 */
	public static void main (String[] argv) throws Exception
	{
		EventQueue.invokeLater(new Runnable () {
				public void run () {
					XTabPane xp = new XTabPane();
					for (int i = 0; i < 10; ++i) {
						xp.addTab("Tab "+i, new JLabel ("Content of tab "+i));
					}
					xp.setSelectedIndex(0);
					
					JFrame f = new JFrame ("XTabPane test");
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					f.getContentPane().add(xp);
					f.setSize(400, 400);
					f.pack();
					f.setVisible(true);
				}
			});
	}

    /**
     * One UI object is made per button, so the active flag set in paint and read in paintText
     * belongs to one button only.
     */
    static class TabButtonUI extends BasicButtonUI
    {
	boolean active;
	RoundRectangle2D rect = new RoundRectangle2D.Double ();
	
	protected void installDefaults (AbstractButton b)
	    {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setHorizontalTextPosition(SwingConstants.CENTER);
		b.setBorder(BorderFactory.createEmptyBorder
		    (BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH));
		// This call replaces the border set just above, leaving 2 pixels of inset on top, 13 on
		// each side and 1 below.
		b.setBorder(BorderFactory.createEmptyBorder
		    (TOP_AND_BOTTOM_MARGIN, LEFT_AND_RIGHT_MARGIN,
		     BORDER_WIDTH, LEFT_AND_RIGHT_MARGIN));
		b.setFont(UIManager.getFont("Button.font")
		    .deriveFont(Font.BOLD, FONT_SIZE));
		b.setForeground(FOREGROUND);
	    }

	public void paint (Graphics g, JComponent comp)
	    {
		AbstractButton b = (AbstractButton)comp;
		Graphics2D g2 = (Graphics2D)g;
		
		if (!comp.isEnabled()) {
		    // A disabled tab is drawn at half opacity.
		    g2.setComposite(AlphaComposite.getInstance
			(AlphaComposite.SRC_OVER,0.5f));
		}
		
		g2.setRenderingHint
		    (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		ButtonModel model = b.getModel();
		// super.paint below calls paintText, which reads this flag to pick white text.
		active = model.isPressed() || model.isRollover() || model.isSelected();
	
		if (active) {
		    // The pill fills the button less one border width on each side; the outline is one
		    // pixel smaller so its stroke stays within the fill.
		    int width = comp.getWidth()-BORDER_WIDTH*2;
		    int height = comp.getHeight()-BORDER_WIDTH*2;
		    int round = getRoundedDiameter(height);
		    rect.setRoundRect (BORDER_WIDTH, BORDER_WIDTH, width, height,
				       round, round);
		    g2.setPaint (new GradientPaint
			(0, BORDER_WIDTH, TOP_COLOR, 0, height, BOTTOM_COLOR));
		    g2.fill(rect);
		    rect.setRoundRect(BORDER_WIDTH, BORDER_WIDTH,
				      width-BORDER_WIDTH, height-BORDER_WIDTH,
				      round, round);
		    g2.setColor(ColorUtil.DarkShadow);
		    g2.draw(rect);
		}

		super.paint(g, comp);
	    }

	/**
	 * Same rule as the token pane: 98% of the height, rounded, made even, so a height of 15 gives
	 * 14.
	 */
	private int getRoundedDiameter (int h)
	    {
		int rdia = (int)(h*.98 + 0.5);
		return rdia - rdia % 2;
	    }       

	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
	{
	    FontMetrics fm = g.getFontMetrics(b.getFont());
	    int mnemonicIndex = b.getDisplayedMnemonicIndex();
	    // The mnemonic character is underlined, and the text is moved by the look-and-feel's
	    // pressed offset.
	    g.setColor(active ? Color.white : b.getForeground());
	    BasicGraphicsUtils.drawStringUnderlineCharAt
		(g, text, mnemonicIndex,
		 textRect.x + getTextShiftOffset(),
		 textRect.y + fm.getAscent() + getTextShiftOffset ());
	}
    }
}
