/*
 * Despite its name, F8 toggles the toolbar: each press flips the browser frame's current toolbar
 * visibility, hiding it if shown and showing it if hidden.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class HideToolbarAction extends AbstractAction {
    public HideToolbarAction() {
        super("Hide Toolbar");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
    }
    
    public void actionPerformed(ActionEvent event) {
        BrowserFrame bf = BrowserFrame.instance();
        bf.showToolBar(!bf.isToolBarVisible());
    }
}
