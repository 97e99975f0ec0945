/*
 * A singleton that binds the browser's seven function-key shortcuts to a given component in one
 * call. Each binding uses WHEN_IN_FOCUSED_WINDOW, so the keys work while any component in that
 * component's window has focus. Each call creates fresh action instances.
 */
package com.cyrario.netstart.browser;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/*
 * Provides a convenient way to register keyboard actions
 * to any component 
 * 
 */
public class KeyActionManager {
    private static final KeyActionManager instance_ = new KeyActionManager();
    
    public static KeyActionManager instance() {
        return instance_;
    }
    
    private KeyActionManager() {}
    
    /**
     * Call once per root component; repeating a call on the same component replaces the earlier
     * bindings for the same keystrokes, and each action-command string arrives as its event's
     * command.
     */
    public void registerKeyboardActions(JComponent parentComp) {
        // Close Application
        parentComp.registerKeyboardAction(
                new CloseScreenAction(), 
                "close_application", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyEvent.CTRL_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // hide toolbar
        parentComp.registerKeyboardAction(
                new HideToolbarAction(), 
                "hide_toolbar", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // hide tabbed pane
        parentComp.registerKeyboardAction(
                new SwitchShowTabsAction(), 
                "hide_tabs", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // Selection of Applications
        parentComp.registerKeyboardAction(
                new SelectPreviousScreenAction(), 
                "previous_application", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Together with F5 above, F6 steps forward through the client areas by way of
        // ClientAreaManager.
        parentComp.registerKeyboardAction(
                new SelectNextScreenAction(), 
                "next_application", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // Full view
        parentComp.registerKeyboardAction(
                new FullFrameAction(), 
                "full_frame", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // Full screen
        parentComp.registerKeyboardAction(
                new GoFullScreenAction(), 
                "full_screen", 
                KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
