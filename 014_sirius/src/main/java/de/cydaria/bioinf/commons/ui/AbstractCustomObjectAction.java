package de.cydaria.bioinf.commons.ui;

import javax.swing.Icon;

/**
 * An action that acts on an object set before it runs, e.g. the selected tree node.
 *
 * @param <T> type of the object acted on
 */
public abstract class AbstractCustomObjectAction<T> extends AbstractCustomAction {

    private static final long serialVersionUID = 1L;

    protected T objectToActOn;

    public AbstractCustomObjectAction() {
        super();
    }

    public AbstractCustomObjectAction(String name, int mnemonic) {
        super(name, mnemonic);
    }

    public AbstractCustomObjectAction(String name, String tooltip) {
        super(name, tooltip);
    }

    public AbstractCustomObjectAction(String name, String tooltip, int mnemonic) {
        super(name, tooltip, mnemonic);
    }

    public AbstractCustomObjectAction(String name, String tooltip, Icon icon) {
        super(name, tooltip, icon);
    }

    public AbstractCustomObjectAction(String name, String tooltip, Icon icon, int mnemonic) {
        super(name, tooltip, icon, mnemonic);
    }

    public void setObject(T object) {
        this.objectToActOn = object;
    }

    public T getObject() {
        return objectToActOn;
    }
}
