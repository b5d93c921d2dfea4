/*
 * Turns type names into classes. It checks primitive and void names first, then loads without
 * initializing.
 */
package com.fenvetro.evolution.utils.configencoder;

public class SimpleClassResolver implements ClassResolver {

    private static final Class<?>[] PRIMITIVES = {Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE,
            Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE};

    public Class<?> classForName(String name, ClassLoader ldr) throws ClassNotFoundException {
        // Names such as "int" match the primitive names from getName(). Class.forName cannot
        // resolve those names.
        for (Class<?> primitive : PRIMITIVES) {
            if (primitive.getName().equals(name)) {
                return primitive;
            }
        }
        // A null loader falls back to the current thread's context class loader.
        if (ldr == null) {
            ldr = Thread.currentThread().getContextClassLoader();
        }
        return Class.forName(name, false, ldr);
    }

}
