/*
 * Helpers for tests that act on Swing windows: each read or change of a component runs on the
 * event dispatch thread through onEdt. Lookups walk every window's component tree depth first and
 * keep only showing components that pass a test, and find polls these lookups until something
 * appears. Buttons are matched by text or tooltip, text fields by the label that precedes them in
 * the same parent, and tables are read or selected by row and column index.
 */
package com.cyrario.iris.dist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives Swing components the way a user does: by label, text or tooltip, on the event thread. */
public class Swing {

    /**
     * Blocks until call has run on the event thread; an Exception it throws is captured and
     * rethrown on the calling thread. invokeAndWait fails when called from the event thread
     * itself, so callers must be on another thread.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> found) {
        // A parent is added before its children, and non-matching containers are still searched,
        // so the list follows tree order.
        if (type.isInstance(c) && c.isShowing() && test.test(type.cast(c)))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                collect(child, type, test, found);
    }

    /** The showing components of every window that pass the test, now. */
    public static <T extends Component> List<T> all(Class<T> type, Predicate<T> test) throws Exception {
        return onEdt(() -> {
            List<T> list = new ArrayList<>();
            for (Window w : Window.getWindows())
                collect(w, type, test, list);
            return list;
        });
    }

    /** Waits up to 10 s for a showing component. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        // 100 polls with 100 ms pauses give the 10 s limit; each poll takes a fresh snapshot.
        for (int i = 0; i < 100; i++) {
            List<T> found = all(type, test);
            if (!found.isEmpty())
                return found.get(found.size() - 1);
            Thread.sleep(100);
        }
        throw new AssertionError("not found: " + type.getSimpleName());
    }

    public static AbstractButton button(String name) throws Exception {
        return find(AbstractButton.class, b -> name.equals(b.getText()) || name.equals(b.getToolTipText()));
    }

    public static void click(String name) throws Exception {
        AbstractButton b = button(name);
        // doClick runs the action listeners synchronously on the event thread, so a modal dialog
        // opened here would block this call until it closes.
        onEdt(() -> { b.doClick(); return null; });
    }

    /** Clicks without waiting, for actions that open a modal dialog. */
    public static void clickLater(String name) throws Exception {
        AbstractButton b = button(name);
        // invokeLater returns at once, leaving the caller free to find and use the dialog while
        // the click is still open.
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void check(String name, boolean selected) throws Exception {
        AbstractButton b = button(name);
        // setSelected changes the state directly, without the action events a user click fires.
        onEdt(() -> { b.setSelected(selected); return null; });
    }

    /** The text field that follows a label. */
    public static JTextComponent field(String label) throws Exception {
        JLabel l = find(JLabel.class, x -> label.equals(x.getText()));
        return onEdt(() -> {
            Container parent = l.getParent();
            // The z-order index is the label's position among its parent's children, so the scan
            // covers the siblings after it, each searched down its own subtree.
            for (int i = parent.getComponentZOrder(l) + 1; i < parent.getComponentCount(); i++) {
                List<JTextComponent> found = new ArrayList<>();
                collect(parent.getComponent(i), JTextComponent.class, x -> true, found);
                if (!found.isEmpty())
                    return found.get(0);
            }
            // AssertionError is an Error, so onEdt does not capture it; invokeAndWait reports it
            // wrapped in an InvocationTargetException.
            throw new AssertionError("no field after " + label);
        });
    }

    public static void type(String label, String text) throws Exception {
        JTextComponent f = field(label);
        onEdt(() -> { f.setText(text); return null; });
    }

    public static JTable table() throws Exception {
        return find(JTable.class, t -> true);
    }

    public static List<String> column(int col) throws Exception {
        JTable t = table();
        return onEdt(() -> {
            List<String> values = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++)
                values.add(String.valueOf(t.getValueAt(r, col)));
            return values;
        });
    }

    public static void selectRows(int... rows) throws Exception {
        JTable t = table();
        onEdt(() -> {
            // Any old selection is cleared first, and each row is added as a one-row interval, so
            // the rows need not be adjacent; with no rows nothing stays selected.
            t.clearSelection();
            for (int r : rows)
                t.addRowSelectionInterval(r, r);
            return null;
        });
    }
}
