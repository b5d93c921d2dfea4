/*
 * Immutable rule pairing an old name with a new one, plus either a class name or a "class" or
 * "package" marker.
 */
package com.fenvetro.evolution.utils.configencoder;

public class MappingRule {

    protected final String oldName;
    protected final String newName;
    protected final String className;

    public MappingRule(String oldName, String newName, String className) {
        this.newName = newName;
        this.oldName = oldName;
        this.className = className;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Compares only the text after the last dot and ignores target. Two names that both lack a dot
     * each give an empty string and so match.
     */
    protected boolean demapMethodMatchClass(String className, Object target) {
        return DefaultNameConverter.getClassSimpleName(this.className).equals(DefaultNameConverter.getClassSimpleName(className));
    }
}
