/*
 * Builds the application's menu bar with File, Edit, Project, View and Help menus. The first four
 * are filled with entries that ActionManager creates for the controller: once from the constructor
 * through updateMenu, and again on every later updateMenu call. The View menu is also refilled
 * each time it opens. Help is built once, with a demo-data import item, a help contents item and
 * an About item that opens a modal dialog.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.DefaultDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ui.actions.ActionManager;
import de.cydaria.bioinf.sirius.ui.actions.ExitApplication;
import de.cydaria.bioinf.sirius.ui.actions.ImportPolyDemoData;
import de.cydaria.bioinf.sirius.ui.actions.MenuActions;
import de.cydaria.bioinf.sirius.ui.actions.OpenHelpMainViewAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.logging.Log;

public class MainMenu extends JMenuBar {

    /**
     * The log is taken for the runtime class, so a subclass logs under its own name.
     */
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    private AbstractAppCtrl ctrl;
    private JMenu fileMenu = new JMenu("File"),
            editMenu = new JMenu("Edit"),
            projectMenu = new JMenu("Project"),
            viewMenu = new JMenu("View");
    /**
     * Kept in a field because updateMenu clears the File menu and appends this item again after
     * the action entries.
     */
    private JMenuItem exit;

    public MainMenu(AbstractAppCtrl ctrl) {
        this.ctrl = ctrl;
        // initializeMenu must run first, because updateMenu adds the exit item that initializeMenu
        // creates.
        initializeMenu();
        updateMenu();
    }

    private void initializeMenu() {

        fileMenu.setMnemonic(KeyEvent.VK_F);
        exit = new JMenuItem(new ExitApplication(ctrl));

        editMenu.setMnemonic(KeyEvent.VK_E);

        projectMenu.setMnemonic(KeyEvent.VK_T);

        viewMenu.setMnemonic(KeyEvent.VK_V);
        // The views' states change after the menu is built, so the view list is rebuilt each
        // time the menu opens.
        viewMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // Clears the menu before refilling it, so reopening it doesn't stack duplicate
                // entries.
                viewMenu.removeAll();
                ActionManager.getInstance(ctrl).createMenuItem(viewMenu, MenuActions.VIEW_ACTION);
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        JMenu importDemoData = new JMenu("Import Demo Data");
        importDemoData.setMnemonic(KeyEvent.VK_D);
        JMenuItem importPolyData = new JMenuItem(new ImportPolyDemoData(ctrl));
        importDemoData.add(importPolyData);
        helpMenu.add(importDemoData);
        helpMenu.addSeparator();
        Icon helpContentsIcon = null;
        URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("HelpContentsIcon");
        // A missing icon is only logged, and the menu item is then built with a null icon.
        if (iconUrl != null) {
            helpContentsIcon = new ImageIcon(iconUrl);
        } else {
            log.warn("Couldn't find an icon for action to Help Contents!");
        }
        JMenuItem helpContents = new JMenuItem(new OpenHelpMainViewAction(ctrl, helpContentsIcon));
        helpMenu.add(helpContents);
        Icon aboutIcon = null;
        iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("AboutIcon");
        if (iconUrl != null) {
            aboutIcon = new ImageIcon(iconUrl);
        } else {
            log.warn("Couldn't find an icon for action to About Dialog!");
        }
        JMenuItem about = new JMenuItem("About", aboutIcon);
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Queues the dialog's construction to run later on the event dispatch thread.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        JDialog dialog = DefaultDialog.createNewDialog();
                        dialog.setTitle("About PLUMS");
                        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                        AboutPanel panel = new AboutPanel(dialog);
                        dialog.getContentPane().add(panel, BorderLayout.CENTER);
                        dialog.setSize(500, 300);
                        dialog.setResizable(false);
                        int x = 0;
                        int y = 0;
                        // center on the parent if there is one, otherwise on the screen
                        if (dialog.getParent() != null) {
                            Container parent = dialog.getParent();
                            x = parent.getX() + parent.getWidth() / 2;
                            y = parent.getY() + parent.getHeight() / 2;
                        } else {
                            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                            x = d.width / 2;
                            y = d.height / 2;
                        }
                        // x and y hold the centre point, and half the dialog's size is subtracted
                        // from them. For example, a 1920 by 1080 screen and the 500 by 300 dialog
                        // give a location of (710, 390).
                        dialog.setLocation(x - dialog.getWidth() / 2, y - dialog.getHeight() / 2);
                        // Because the dialog is modal, setVisible blocks until the dialog is
                        // closed.
                        dialog.setModal(true);
                        owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                        dialog.setVisible(true);
                    }
                });
            }
        });
        helpMenu.add(about);

        // The order of these calls sets the left-to-right order of the menus.
        add(fileMenu);
        add(editMenu);
        add(projectMenu);
        add(viewMenu);
        add(helpMenu);
    }

    /**
     * Rebuilds File, Edit, Project and View from the ActionManager, clearing each menu first so
     * repeated calls don't pile up entries. The File menu always ends with a separator followed by
     * the Exit item.
     */
    public void updateMenu() {
        ActionManager manager = ActionManager.getInstance(ctrl);

        fileMenu.removeAll();
        manager.createMenuItem(fileMenu, MenuActions.FILE_ACTION);
        fileMenu.addSeparator();
        fileMenu.add(exit);

        editMenu.removeAll();
        manager.createMenuItem(editMenu, MenuActions.EDIT_ACTION);

        projectMenu.removeAll();
        manager.createMenuItem(projectMenu, MenuActions.PROJECT_ACTION);

        viewMenu.removeAll();
        manager.createMenuItem(viewMenu, MenuActions.VIEW_ACTION);
    }

}
