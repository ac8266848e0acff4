/*
 * Lets a test thread drive the Swing program. Every lookup runs on the event dispatch thread
 * through onEdt and is retried by waitFor until it yields a value or 30 seconds pass. Clicks are
 * queued with invokeLater, so a modal dialog they open cannot block the test. Component searches
 * walk the container tree depth first, and freshHome must run before the program starts so that it
 * sees the redirected home and preference directories.
 */
package de.cydaria.bioinf.sirius;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Test helpers for driving the Swing program: fresh home and preference directories, finding
 * windows and components, clicking on the event thread, waiting.
 */
final class Gui {

    private Gui() {
    }

    /**
     * Points user.home and the java.util.prefs root at a new temporary directory. Must run before
     * anything reads preferences.
     */
    static File freshHome() throws Exception {
        // Each call makes a new directory, so separate runs share no files or preferences.
        File home = Files.createTempDirectory("sirius-home").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.util.prefs.userRoot", new File(home, ".prefs").getAbsolutePath());
        return home;
    }

    /**
     * Polls every 100 ms, and null and Boolean.FALSE both mean not yet, so a supplier can return
     * either a component or a boolean condition. A RuntimeException from the supplier ends the
     * wait at once instead of being retried.
     */
    static <T> T waitFor(String what, Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(supplier);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so later code can see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    static <T> T onEdt(Supplier<T> supplier) {
        // Calling invokeAndWait from the event thread would throw an Error, so on that thread the
        // supplier runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        Object[] result = new Object[1];
        RuntimeException[] failure = new RuntimeException[1];
        try {
            // A RuntimeException from the supplier is carried back and rethrown unchanged on the
            // calling thread. Other throwables, such as an AssertionError, arrive wrapped by
            // invokeAndWait and then again in a RuntimeException.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = supplier.get();
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void run(Runnable r) {
        onEdt(() -> {
            r.run();
            return null;
        });
    }

    /** Runs later on the event thread, for actions that open modal dialogs. */
    static void later(Runnable r) {
        // invokeAndWait would block the test until a modal dialog opened by r is closed.
        SwingUtilities.invokeLater(r);
    }

    /** A showing window that satisfies the test. */
    static Window window(String what, Predicate<Window> test) {
        return waitFor(what, () -> {
            for (Window w : Window.getWindows()) {
                // Only showing windows count, so hidden or disposed ones that Window.getWindows
                // still lists are skipped.
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            return null;
        });
    }

    static JDialog dialog(String title) {
        return (JDialog) window("dialog " + title, w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            // The search is pre-order: a matching container is returned before any of its children
            // are searched, and the first match wins.
            if (type.isInstance(c) && test.test((T) c)) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Component> T named(Container root, Class<T> type, String name) {
        return waitFor(name, () -> find(root, type, c -> name.equals(c.getName())));
    }

    static AbstractButton button(Container root, String text) {
        return waitFor("button " + text, () -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
    }

    /** Clicks a button later on the event thread (it may open a modal dialog). */
    static void click(AbstractButton button) {
        later(button::doClick);
    }

    /** Press, release and click of the mouse button at x, y of the component, on the calling thread. */
    static void mouse(Component c, int x, int y, int button, int count) {
        // BUTTON3 gets the right-button mask and every other button the left-button mask; all
        // three events share one timestamp and one click count.
        int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        long now = System.currentTimeMillis();
        for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            c.dispatchEvent(new MouseEvent(c, id, now, mask, x, y, count, false, button));
        }
    }

    /** The item of the showing popup menu with the given text. */
    static JMenuItem popupItem(String text) {
        return waitFor("popup item " + text, () -> {
            for (Window w : Window.getWindows()) {
                // Lightweight popups live in a window's layered pane and heavyweight ones in a
                // window of their own, so each window is searched both ways. The layered-pane
                // search runs even on windows that are not showing.
                JPopupMenu popup = w instanceof RootPaneContainer
                        ? find(((RootPaneContainer) w).getLayeredPane(), JPopupMenu.class, JPopupMenu::isShowing) : null;
                if (popup == null && w.isShowing()) {
                    popup = find(w, JPopupMenu.class, JPopupMenu::isShowing);
                }
                JMenuItem item = popup == null ? null : find(popup, JMenuItem.class, i -> text.equals(i.getText()));
                if (item != null) {
                    return item;
                }
            }
            return null;
        });
    }

    /** The file chooser of a showing dialog. */
    static JFileChooser fileChooser() {
        return waitFor("file chooser", () -> {
            for (Window w : Window.getWindows()) {
                // Returns the chooser of the first showing dialog that contains one.
                JFileChooser c = w.isShowing() && w instanceof JDialog ? find((JDialog) w, JFileChooser.class, x -> true) : null;
                if (c != null) {
                    return c;
                }
            }
            return null;
        });
    }

    /** The item at the given path of menu texts, e.g. "Edit", "Delete". */
    static JMenuItem menuItem(JMenuBar bar, String... path) {
        return onEdt(() -> {
            JMenu menu = null;
            for (int i = 0; i < bar.getMenuCount(); i++) {
                // There is no break, so when several menus share the text the last one is used;
                // the same holds for items further down.
                if (path[0].equals(bar.getMenu(i).getText())) {
                    menu = bar.getMenu(i);
                }
            }
            if (menu == null) {
                // Thrown inside onEdt, so the caller receives it wrapped in a RuntimeException.
                throw new AssertionError("No menu " + path[0]);
            }
            // lets menu listeners refresh the items as on opening the menu
            menu.getPopupMenu();
            menu.setSelected(true);
            menu.setSelected(false);
            // A one-element path returns the menu itself. Each later step casts the current item
            // to JMenu, so every path element except the last must name a submenu.
            JMenuItem item = menu;
            for (int p = 1; p < path.length; p++) {
                JMenu current = (JMenu) item;
                item = null;
                for (int i = 0; i < current.getItemCount(); i++) {
                    JMenuItem candidate = current.getItem(i);
                    if (candidate != null && path[p].equals(candidate.getText())) {
                        item = candidate;
                    }
                }
                if (item == null) {
                    throw new AssertionError("No menu item " + String.join(" > ", path));
                }
            }
            return item;
        });
    }
}
