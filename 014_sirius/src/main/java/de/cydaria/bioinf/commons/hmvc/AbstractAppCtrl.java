package de.cydaria.bioinf.commons.hmvc;

import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.VetoedException;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Controller of the hierarchical model-view-controller scheme: each controller has a parent
 * (null for the root) and children, handles the application events sent to it, and may pass an
 * event on to all its children.
 */
public abstract class AbstractAppCtrl {

    private final AbstractAppCtrl parent;
    private final List<AbstractAppCtrl> children = new ArrayList<AbstractAppCtrl>();

    public AbstractAppCtrl(AbstractAppCtrl parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** Handles one application event. */
    public abstract void handleAppEvent(AppEvent event) throws VetoedException;

    /** The view this controller drives, e.g. the main frame. */
    public abstract Object getView();

    public abstract void setView(Object view);

    public AbstractAppCtrl getParent() {
        return parent;
    }

    /** Passes the event on to every child controller (and theirs). */
    protected void broadcastToAll(AppEvent event) {
        for (AbstractAppCtrl child : new ArrayList<AbstractAppCtrl>(children)) {
            try {
                child.handleAppEvent(event);
            } catch (VetoedException e) {
                // a child's veto does not stop the others
            }
        }
    }

    /**
     * The frame of this controller's view, or of the nearest ancestor that has one; null if
     * there is none.
     */
    public JFrame getParentFrame() {
        Object view = getView();
        if (view instanceof JFrame) {
            return (JFrame) view;
        }
        if (view instanceof Component) {
            Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, (Component) view);
            if (frame instanceof JFrame) {
                return (JFrame) frame;
            }
        }
        return parent != null ? parent.getParentFrame() : null;
    }
}
