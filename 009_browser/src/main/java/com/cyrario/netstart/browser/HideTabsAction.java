/*
 * Hides the client area's tab strip on F7; unlike the toggling actions, it only ever hides and
 * never shows.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class HideTabsAction extends AbstractAction {
    public HideTabsAction() {
        super("Hide Tabs");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
    }
    
    public void actionPerformed(ActionEvent event) {
        ClientAreaManager.instance().showTabbedPane(false);
    }
}
