/*
 * Stand-in for com.explodingpixels.macwidgets.ITunesNavigationHeader of Mac Widgets for Java,
 * which the served mac_widgets 0.9.5 jar does not contain. XTabPane uses it as the background
 * of its tab strip: a component painting a gray gradient that lays out the children it is given.
 */
package com.explodingpixels.macwidgets;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class ITunesNavigationHeader extends JComponent {
    private static final Color TOP_COLOR = new Color (0xe6e6e6);
    private static final Color BOTTOM_COLOR = new Color (0xc2c2c2);

    public ITunesNavigationHeader () {
        setOpaque (true);
    }

    @Override
    protected void paintComponent (Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setPaint(new GradientPaint (0, 0, TOP_COLOR, 0, getHeight(), BOTTOM_COLOR));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
