/*
 * Action named Show Tabs, bound to F7 with no modifier, that flips the client area's tabbed pane
 * between shown and hidden.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class ShowTabsAction extends AbstractAction {
    public ShowTabsAction() {
        super("Show Tabs");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
    }

    public void actionPerformed(ActionEvent e) {
        ClientAreaManager manager = ClientAreaManager.instance();
        manager.showTabbedPane(!manager.isTabbedPaneVisible());
    }
}
