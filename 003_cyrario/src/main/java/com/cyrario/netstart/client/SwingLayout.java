package com.cyrario.netstart.client;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Helper class to make some of the layout simpler. 
 * Use SwingLayout.createEmptyBorder() as the default border in 
 * all panels to maintain consistent look in the client
 */
public class SwingLayout 
{
	public static final int PADDING = 5;
	
	public static Border createEmptyBorder()
	{
		return new EmptyBorder(PADDING,PADDING,PADDING,PADDING);
	}

	/**
	 * Position the dialog window in the middle of parent,
	 * if parent is null window will be centered on the default screen
	 * @param parent the window to center on, or null for the screen
	 * @param window the window to position
	 */
	public static void centerWindow(Window parent, Window window)
	{
		Rectangle bounds;
		if(parent == null)
		{
		Toolkit tk = Toolkit.getDefaultToolkit();
		bounds = new Rectangle(tk.getScreenSize());
		}
		else bounds= parent.getBounds();
		 
		Dimension dialog = window.getSize();
		// Centers within the bounds, then offsets by the bounds' origin. For example, bounds 1024
		// wide at x=0 and a window 400 wide give x = 312.
		int x = (bounds.width - dialog.width) /2;
		int y = (bounds.height - dialog.height) /2;
		x+=bounds.x;
		y+=bounds.y;
		
		// Only the left and top edges are clamped, so a window larger than its bounds stays
		// anchored at 0 rather than going negative.
		if(x<0)x=0;
		if(y<0)y=0;
		window.setBounds(x, y, dialog.width, dialog.height);
	}
}
