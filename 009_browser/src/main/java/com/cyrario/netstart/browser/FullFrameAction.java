/*
 * Toggles a full-frame view on F9: when both the tab strip and the toolbar are hidden it shows
 * both, and otherwise it hides both.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class FullFrameAction extends AbstractAction 
{
    public FullFrameAction() {
        super("Full Frame");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
    }
    
    public void actionPerformed(ActionEvent event) {
        ClientAreaManager cam = ClientAreaManager.instance();
        boolean tabsVisible = cam.isTabbedPaneVisible();
        
        BrowserFrame bf = BrowserFrame.instance();
        boolean toolBarVisible = bf.isToolBarVisible();
        
        // show both only when both are hidden, otherwise hide both
        boolean showAll = !tabsVisible && !toolBarVisible;
        // E.g. with the toolbar shown and the tabs hidden, showAll is false, so both end up
        // hidden.
        cam.showTabbedPane(showAll);
        bf.showToolBar(showAll);
    }
}
