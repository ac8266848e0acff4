package de.cydaria.bioinf.sirius.utils;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflective equals and hashCode over the fields of an object and its superclasses. Static and
 * transient fields, and fields that are not stored (XStreamOmitField, the back references from a
 * run to its project), take no part, so that object cycles do not recurse.
 */
public final class EqualingUtils {

    private EqualingUtils() {
    }

    public static boolean reflectionEquals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        try {
            for (Field field : fields(a.getClass())) {
                Object va = field.get(a);
                Object vb = field.get(b);
                if (va == null ? vb != null : !valueEquals(va, vb)) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public static int reflectionHashCode(Object o) {
        if (o == null) {
            return 0;
        }
        int hash = 17;
        try {
            for (Field field : fields(o.getClass())) {
                Object v = field.get(o);
                hash = hash * 37 + valueHash(v);
            }
        } catch (IllegalAccessException e) {
            // fields are made accessible; nothing to add
        }
        return hash;
    }

    private static boolean valueEquals(Object va, Object vb) {
        if (va.getClass().isArray() && vb != null && vb.getClass().isArray()) {
            return java.util.Objects.deepEquals(va, vb);
        }
        return va.equals(vb);
    }

    private static int valueHash(Object v) {
        if (v == null) {
            return 0;
        }
        if (v.getClass().isArray()) {
            return java.util.Arrays.deepHashCode(new Object[]{v});
        }
        return v.hashCode();
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isAnnotationPresent(XStreamOmitField.class)) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }
}
