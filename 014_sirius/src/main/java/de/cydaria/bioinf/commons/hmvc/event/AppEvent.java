package de.cydaria.bioinf.commons.hmvc.event;

import java.util.EventObject;

/**
 * An application event: a source, an integer label naming what happened (see AppEvents) and an
 * optional content, e.g. the node to act on.
 */
public class AppEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int label;
    private final Object content;

    public AppEvent(Object source, int label) {
        this(source, label, null);
    }

    public AppEvent(Object source, int label, Object content) {
        super(source);
        this.label = label;
        this.content = content;
    }

    public int getLabel() {
        return label;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "AppEvent[" + label + ", " + content + "]";
    }
}
