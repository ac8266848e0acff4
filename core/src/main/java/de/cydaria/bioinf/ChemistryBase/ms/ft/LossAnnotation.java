package de.cydaria.bioinf.ChemistryBase.ms.ft;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A value of one type attached to the losses of a graph or tree, e.g. the scores of each loss.
 * Losses without a value give null.
 */
public class LossAnnotation<T> {
    private final Class<T> type;
    private final Map<Loss, T> values = new IdentityHashMap<>();

    LossAnnotation(Class<T> type) {
        this.type = type;
    }

    public Class<T> getAnnotationType() {
        return type;
    }

    public T get(Loss loss) {
        return values.get(loss);
    }

    public void set(Loss loss, T value) {
        if (value == null) values.remove(loss);
        else values.put(loss, value);
    }
}
