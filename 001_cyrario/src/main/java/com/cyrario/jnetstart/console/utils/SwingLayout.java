/*
 * Gathers shared spacing values and small helpers so that panels use one gap size. It provides
 * six-pixel empty borders and insets for each side or pair of sides, border layouts and struts
 * built from that size, and a titled border with custom title painting. It also has helpers that
 * size or place a window relative to the screen. All members are static.
 */
package com.cyrario.jnetstart.console.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class SwingLayout {
    /**
     * The single gap size in pixels behind every border, inset, layout gap and strut here.
     * Changing it changes the spacing of every panel that uses these helpers.
     */
    public static final int BORDER_SIZE = 6;
    public static final int PADDING = 6;

    public static final Border EMPTY_BORDER = new EmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE);
    public static final Border PADDING_BORDER = new EmptyBorder(PADDING, PADDING, PADDING, PADDING);
    public static final Border NORTH_BORDER = new EmptyBorder(BORDER_SIZE, 0, 0, 0);
    public static final Border WEST_BORDER = new EmptyBorder(0, BORDER_SIZE, 0, 0);
    public static final Border SOUTH_BORDER = new EmptyBorder(0, 0, BORDER_SIZE, 0);
    public static final Border EAST_BORDER = new EmptyBorder(0, 0, 0, BORDER_SIZE);
    public static final Border SW_BORDER = new EmptyBorder(0, BORDER_SIZE, BORDER_SIZE, 0);
    public static final Border SE_BORDER = new EmptyBorder(0, 0, BORDER_SIZE, BORDER_SIZE);
    public static final Border NW_BORDER = new EmptyBorder(BORDER_SIZE, BORDER_SIZE, 0, 0);
    public static final Border NE_BORDER = new EmptyBorder(BORDER_SIZE, 0, 0, BORDER_SIZE);
    public static final Border NS_BORDER = new EmptyBorder(BORDER_SIZE, 0, BORDER_SIZE, 0);
    public static final Border WE_BORDER = new EmptyBorder(0, BORDER_SIZE, 0, BORDER_SIZE);

    public static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);
    /**
     * One pixel on the left and right only, used for tight button margins.
     */
    public static final Insets SIDE_INSETS = new Insets(0, 1, 0, 1);
    public static final Insets PADDING_INSETS = new Insets(PADDING, PADDING, PADDING, PADDING);
    public static final Insets NORTH_INSETS = new Insets(BORDER_SIZE, 0, 0, 0);
    public static final Insets WEST_INSETS = new Insets(0, BORDER_SIZE, 0, 0);
    public static final Insets SOUTH_INSETS = new Insets(0, 0, BORDER_SIZE, 0);
    public static final Insets EAST_INSETS = new Insets(0, 0, 0, BORDER_SIZE);
    public static final Insets SW_INSETS = new Insets(0, BORDER_SIZE, BORDER_SIZE, 0);
    public static final Insets SE_INSETS = new Insets(0, 0, BORDER_SIZE, BORDER_SIZE);
    public static final Insets NW_INSETS = new Insets(BORDER_SIZE, BORDER_SIZE, 0, 0);
    public static final Insets NE_INSETS = new Insets(BORDER_SIZE, 0, 0, BORDER_SIZE);

    public static final BorderLayout createBorderLayout() {
        return new BorderLayout(BORDER_SIZE, BORDER_SIZE);
    }

    /**
     * Horizontal gap only, for components placed side by side.
     */
    public static final BorderLayout createHorizontalBorderLayout() {
        return new BorderLayout(BORDER_SIZE, 0);
    }

    /**
     * Vertical gap only, for sections stacked top to bottom.
     */
    public static final BorderLayout createVerticalBorderLayout() {
        return new BorderLayout(0, BORDER_SIZE);
    }

    public static final Component createHorizontalStrut() {
        return Box.createHorizontalStrut(BORDER_SIZE);
    }

    public static final Component createVerticalStrut() {
        return Box.createVerticalStrut(BORDER_SIZE);
    }

    /**
     * The titled border sits outside and the six-pixel empty border inside, so content is padded
     * away from the drawn frame.
     */
    public static final Border createTitledBorder(String title) {
        LayoutTitledBorder titledBorder = new LayoutTitledBorder(title);
        return new CompoundBorder(titledBorder, EMPTY_BORDER);
    }

    /**
     * Makes the window half the screen size in each direction and places it a quarter of the width
     * from the left and a sixth of the height from the top. On a 1920 by 1080 screen that is 960
     * by 540 at 480, 180.
     */
    public static final void resizeHalfScreen(Window wnd) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        wnd.setSize(screen.width / 2, screen.height / 2);
        wnd.setLocation(screen.width / 4, screen.height / 6);
    }

    /**
     * Centres the window horizontally but puts one third of the spare height above it; the window
     * must already have its size. An 800 by 600 window on a 1920 by 1080 screen lands at 560, 160.
     */
    public static final void centerWindow(Window wnd) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension wndSize = wnd.getSize();
        wnd.setLocation((screen.width - wndSize.width) / 2, (screen.height - wndSize.height) / 3);
    }

    private static class LayoutTitledBorder extends TitledBorder {
        public LayoutTitledBorder(String title) {
            super(title);
        }

        /**
         * Draws the inner border shifted down by half the text height, so its top edge runs
         * through the middle of the title. It then fills a rectangle in the component's background
         * colour to blank that edge behind the title, and draws the bold title on top in a fixed
         * colour. The extra 4 pixels of fill width leave 2 pixels clear on each side of the text,
         * which starts at x 7.
         */
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setFont(getTitleFont().deriveFont(Font.BOLD));
            FontMetrics metrics = g.getFontMetrics();
            int textHeight = metrics.getHeight();
            int ascent = metrics.getAscent();
            int titleWidth = metrics.stringWidth(title) + 4;
            getBorder().paintBorder(c, g, x, y + textHeight / 2, width, height - textHeight / 2);
            g.setColor(c.getBackground());
            g.fillRect(5, 0, titleWidth, textHeight);
            g.setColor(new Color(96, 128, 172));
            g.drawString(title, 7, y + ascent);
        }
    };
}
