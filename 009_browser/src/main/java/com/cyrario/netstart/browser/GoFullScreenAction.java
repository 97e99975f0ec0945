/*
 * Binds F10 to the browser frame's full-screen switch; it passes no name, so it carries no label
 * text.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class GoFullScreenAction extends AbstractAction {
    
    public GoFullScreenAction() {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
    }
    
    public void actionPerformed(ActionEvent event) {
        BrowserFrame.instance().switchFullScreenMode();
    }
}
