/*
 * Identity converter: every map and demap method returns its name argument unchanged and ignores
 * the class and target arguments.
 */
package com.fenvetro.evolution.utils.configencoder;

public class NothingNameConverter implements NameConverter {

    public String mapClassName(String oldName) {
        return oldName;    
    }

    public String demapClassName(String newName) {
        return newName;
    }

    public String mapMethodName(String className, String oldName) {
        return oldName;  
    }

    public String demapMethodName(String className, String newName, Object target) {
        return newName;
    }

}
