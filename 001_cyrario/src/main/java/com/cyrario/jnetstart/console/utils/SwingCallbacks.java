/*
 * Provides shared close and Escape-key handlers for Swing windows. Each install method binds the
 * Escape keystroke to one action name in an input map, and binds that name to an action in the
 * matching action map. The exit handlers end the whole JVM, while the dispose handlers close only
 * the dialog or frame they were given.
 */
package com.cyrario.jnetstart.console.utils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class SwingCallbacks {
    /**
     * All three install methods use this same action name. Installing a second Escape handler in
     * the same action map therefore replaces the first one.
     */
    private static final String KEY_ESCAPE_MAP = "escape_key";

    public static final WindowListener EXIT_ON_CLOSE = new ExitOnWindowClose();
    public static final Action EXIT_ACTION = new ExitAction();

    /**
     * WHEN_IN_FOCUSED_WINDOW lets Escape reach the component while anything in its window has
     * focus, not only when the component itself is focused. The shared EXIT_ACTION is reused
     * rather than created per component.
     */
    public static void addExitOnEscapeKeyAction(JComponent comp) {
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        Action escapeAction = SwingCallbacks.EXIT_ACTION;
        InputMap inputMap = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = comp.getActionMap();

        inputMap.put(escapeStroke, KEY_ESCAPE_MAP);
        actionMap.put(KEY_ESCAPE_MAP, escapeAction);
    }

    public static void addDisposeOnEscapeKeyAction(JDialog dlg) {
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        Action escapeAction = new DisposeDialogAction(dlg);
        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT catches Escape from
        // whichever child of the dialog has focus.
        InputMap inputMap = dlg.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = dlg.getRootPane().getActionMap();

        inputMap.put(escapeStroke, KEY_ESCAPE_MAP);
        actionMap.put(KEY_ESCAPE_MAP, escapeAction);
    }

    public static void addDisposeOnEscapeKeyAction(JFrame frame) {
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        Action escapeAction = new DisposeFrameAction(frame);
        // Same root-pane binding as for dialogs, but it disposes the frame.
        InputMap inputMap = frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = frame.getRootPane().getActionMap();

        inputMap.put(escapeStroke, KEY_ESCAPE_MAP);
        actionMap.put(KEY_ESCAPE_MAP, escapeAction);
    }

    private static class ExitOnWindowClose extends WindowAdapter {
        public void windowClosing(WindowEvent evt) {
            // Exits with status 0 as soon as the window's close is requested.
            System.exit(0);
        }
    }

    private static class ExitAction extends AbstractAction {
        public void actionPerformed(ActionEvent evt) {
            System.exit(0);
        }
    }

    private static class DisposeDialogAction extends AbstractAction {
        private JDialog dlg_;

        public DisposeDialogAction(JDialog dlg) {
            dlg_ = dlg;
        }

        public void actionPerformed(ActionEvent evt) {
            dlg_.dispose();
        }
    }

    private static class DisposeFrameAction extends AbstractAction {
        private JFrame frame_;

        public DisposeFrameAction(JFrame frame) {
            frame_ = frame;
        }

        public void actionPerformed(ActionEvent evt) {
            frame_.dispose();
        }
    }
}
