package de.cydaria.bioinf.ChemistryBase.ms.ft;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A value of one type attached to the fragments of a graph or tree, e.g. the peak each fragment
 * explains. Fragments without a value give null.
 */
public class FragmentAnnotation<T> {
    private final Class<T> type;
    private final Map<Fragment, T> values = new IdentityHashMap<>();

    FragmentAnnotation(Class<T> type) {
        this.type = type;
    }

    public Class<T> getAnnotationType() {
        return type;
    }

    public T get(Fragment fragment) {
        return values.get(fragment);
    }

    public void set(Fragment fragment, T value) {
        if (value == null) values.remove(fragment);
        else values.put(fragment, value);
    }
}
