/*
 * Selects the previous client area through ClientAreaManager; KeyActionManager binds it to F5.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectPreviousScreenAction extends AbstractAction {
    public void actionPerformed(ActionEvent event) {
        ClientAreaManager.instance().selectPrevious();
    }
}
