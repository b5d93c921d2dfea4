/*
 * Lets callers choose how a type name and loader become a class.
 */
package com.fenvetro.evolution.utils.configencoder;

public interface ClassResolver {

    public Class<?> classForName(String name, ClassLoader ldr) throws ClassNotFoundException;

}
