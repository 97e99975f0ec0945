/*
 * Toggles the client area's tabbed pane on each action; unlike ShowTabsAction it sets no name or
 * shortcut.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SwitchShowTabsAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
        ClientAreaManager manager = ClientAreaManager.instance();
        manager.showTabbedPane(!manager.isTabbedPaneVisible());
    }
}
