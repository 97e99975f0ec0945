/*
 * Selects the next client area through ClientAreaManager; KeyActionManager binds it to F6.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectNextScreenAction extends AbstractAction {
    public void actionPerformed(ActionEvent event) {
        ClientAreaManager.instance().selectNext();
    }
}
