/*
 * Static helpers that split dotted names, unwrap array types, and check for primitive wrappers and
 * non-finite floating-point values.
 */
package com.fenvetro.evolution.utils.configencoder;

class Utils {

    static String extractPackageName(String name) {
        int pos = name.lastIndexOf('.');
        return pos == -1 ? "" : name.substring(0, pos);
    }

    static String extractClassName(String name) {
        int pos = name.lastIndexOf('.');
        // When there is no dot this returns an empty string rather than the whole name, so Foo
        // gives an empty string.
        return pos == -1 ? "" : name.substring(pos + 1);
    }

    static Class getArrayComponentClass(Class componentClass) {
        // Strips every array dimension, so int[][] yields int.
        while (componentClass.isArray()) {
            componentClass = componentClass.getComponentType();
        }
        return componentClass;
    }

    /**
     * Returns null for any class that is not one of the nine wrappers, Void included.
     */
    static Class primitiveTypeFor(Class<?> wrapper) {
        if (wrapper == Boolean.class) return Boolean.TYPE;
        if (wrapper == Byte.class) return Byte.TYPE;
        if (wrapper == Character.class) return Character.TYPE;
        if (wrapper == Short.class) return Short.TYPE;
        if (wrapper == Integer.class) return Integer.TYPE;
        if (wrapper == Long.class) return Long.TYPE;
        if (wrapper == Float.class) return Float.TYPE;
        if (wrapper == Double.class) return Double.TYPE;
        if (wrapper == Void.class) return Void.TYPE;
        return null;
    }

    static boolean isNanOrInfinity(Object value) {
        // The value must be non-null. Only a Float or a Double can return true, and the infinity
        // comparisons unbox so the values are compared numerically.
        Class primitiveType = primitiveTypeFor(value.getClass());
        if (primitiveType != null) {
            if (primitiveType == Float.TYPE) {
                Float f = (Float) value;
                if (f.isNaN() || f == Float.POSITIVE_INFINITY || f == Float.NEGATIVE_INFINITY)    return true;
            } else if (primitiveType == Double.TYPE) {
                Double d = (Double) value;
                if (d.isNaN() || d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY)    return true;
            }
        }
        return false;
    }

    /**
     * Void counts as a wrapper here too, in line with primitiveTypeFor.
     */
    static boolean isPrimitiveWrapper(Class clazz) {
        return clazz == Boolean.class || clazz == Byte.class ||
                clazz == Character.class || clazz == Short.class ||
                clazz == Integer.class || clazz == Long.class ||
                clazz == Float.class || clazz == Double.class ||
                clazz == Void.class;
    }

}
