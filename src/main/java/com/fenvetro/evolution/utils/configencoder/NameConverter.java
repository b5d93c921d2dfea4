/*
 * Two-way name mapping: the map methods turn old names into new ones, and the demap methods
 * reverse this.
 */
package com.fenvetro.evolution.utils.configencoder;

public interface NameConverter {

    public String mapClassName(String oldName);

    public String demapClassName(String newName);

    public String mapMethodName(String className, String oldName);

    public String demapMethodName(String className, String newName, Object target);

}
