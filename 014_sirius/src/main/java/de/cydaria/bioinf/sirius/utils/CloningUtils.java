/*
 * Copies an object graph by recursing through cloneObject, which picks one strategy per value.
 * Immutable values and null are shared, arrays and collections are rebuilt element by element, and
 * other Cloneables go through their public clone method. Any other value, including a Cloneable
 * without a public clone, ends the whole copy with UnableToCloneException. Sorted collections keep
 * their comparator, and collections whose class lacks a public no-argument constructor are copied
 * into insertion-ordered standard types.
 */
package de.cydaria.bioinf.sirius.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Deep cloning of the domain objects' fields: immutables are shared, arrays, collections and
 * maps are copied with cloned elements, other Cloneables are cloned by their clone() method.
 */
public class CloningUtils {

    public CloningUtils() {
    }

    /** True for null, strings, boxed primitives, enums and classes. */
    public static boolean isImmutable(Object o) {
        return o == null || o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof Character || o instanceof Enum || o instanceof Class;
    }

    /** True for collections and maps. */
    public static boolean isCollection(Object o) {
        return o instanceof Collection || o instanceof Map;
    }

    public static boolean isArray(Object o) {
        return o != null && o.getClass().isArray();
    }

    public static boolean isCloneable(Object o) {
        // Cloneable is only a marker, so a true result here does not promise that cloneCloneable
        // will succeed.
        return o instanceof Cloneable;
    }

    /** Calls the object's public clone() method. */
    public static Object cloneCloneable(Object o) throws UnableToCloneException {
        if (o == null) {
            return null;
        }
        try {
            // getMethod sees only public methods, including inherited ones. Object's own clone is
            // protected, so the class must override it publicly or this throws
            // NoSuchMethodException.
            Method clone = o.getClass().getMethod("clone");
            return clone.invoke(o);
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown inside clone itself, is
            // wrapped with the object's class name.
            throw new UnableToCloneException("Couldn't clone " + o.getClass().getName(), e);
        }
    }

    /** A copy of the array with each element cloned. */
    public static Object cloneArray(Object array) throws UnableToCloneException {
        if (array == null) {
            return null;
        }
        int length = Array.getLength(array);
        // Using the source's component type keeps the runtime array type, so a String[] copy is
        // again a String[]. For primitive arrays, Array.get boxes each value, cloneObject returns
        // the box unchanged and Array.set unboxes it.
        Object copy = Array.newInstance(array.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Array.set(copy, i, cloneObject(Array.get(array, i)));
        }
        return copy;
    }

    /**
     * A new collection or map of the given class holding clones of the elements (of the keys and
     * values for a map); null for null.
     */
    @SuppressWarnings("unchecked")
    public static Object cloneCollection(Object collOrMap, Class impl) throws UnableToCloneException {
        if (collOrMap == null) {
            return null;
        }
        Object copy;
        try {
            copy = impl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new UnableToCloneException("Couldn't create a " + impl.getName(), e);
        }
        // Source and impl must both be maps or both be collections; copying a map into a list
        // class falls to the throw below.
        if (collOrMap instanceof Map && copy instanceof Map) {
            Map source = (Map) collOrMap;
            Map target = (Map) copy;
            for (Iterator iter = source.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Keys are cloned too, so the copy places its entries by the cloned keys' hashCode
                // and equals.
                target.put(cloneObject(entry.getKey()), cloneObject(entry.getValue()));
            }
        } else if (collOrMap instanceof Collection && copy instanceof Collection) {
            Collection target = (Collection) copy;
            for (Object element : (Collection) collOrMap) {
                target.add(cloneObject(element));
            }
        } else {
            throw new UnableToCloneException("Can't copy a " + collOrMap.getClass().getName() + " into a " + impl.getName());
        }
        return copy;
    }

    private static Object cloneObject(Object o) throws UnableToCloneException {
        // Checked first because isImmutable is true for null, so null values inside arrays and
        // collections stay null.
        if (isImmutable(o)) {
            return o;
        } else if (isArray(o)) {
            return cloneArray(o);
        } else if (isCollection(o)) {
            return cloneAnyCollection(o);
        } else if (isCloneable(o)) {
            return cloneCloneable(o);
        }
        throw new UnableToCloneException("Can't clone an element of type " + o.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static Object cloneAnyCollection(Object o) throws UnableToCloneException {
        // The comparator is carried over explicitly. A sorted map or set in natural order has none
        // and falls through to be copied into its own class.
        if (o instanceof SortedMap && ((SortedMap) o).comparator() != null) {
            SortedMap target = new TreeMap(((SortedMap) o).comparator());
            for (Object e : ((Map) o).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                target.put(cloneObject(entry.getKey()), cloneObject(entry.getValue()));
            }
            return target;
        }
        if (o instanceof SortedSet && ((SortedSet) o).comparator() != null) {
            SortedSet target = new TreeSet(((SortedSet) o).comparator());
            for (Object element : (Collection) o) {
                target.add(cloneObject(element));
            }
            return target;
        }
        try {
            // Only a public no-argument constructor counts. For example, a list wrapper from
            // Collections.unmodifiableList has none, so it is copied into a plain, modifiable
            // ArrayList.
            o.getClass().getConstructor();
        } catch (NoSuchMethodException e) {
            Class impl = o instanceof Map ? LinkedHashMap.class : o instanceof Set ? LinkedHashSet.class : ArrayList.class;
            return cloneCollection(o, impl);
        }
        return cloneCollection(o, o.getClass());
    }
}
