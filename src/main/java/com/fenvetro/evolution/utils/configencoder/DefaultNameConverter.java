/*
 * Translates class and method names in both directions using rules registered before any lookup.
 * Class rules and package rules share one list and are told apart by the marker "class" or
 * "package" in the rule's class-name slot. Method rules keep the owning class name in that slot
 * instead. Each lookup scans its list in insertion order, stops at the first match, and returns
 * the input unchanged when nothing matches.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.util.ArrayList;

public class DefaultNameConverter implements NameConverter {

    /**
     * Holds class and package rules together, so registration order decides which rule wins when
     * several could match.
     */
    protected ArrayList<MappingRule> classRuleList = new ArrayList<MappingRule>();
    protected ArrayList<MappingRule> methodRuleList = new ArrayList<MappingRule>();

    public void addMethodRule(String oldName, String newName, String oldClassName) {
        addMethodRule(new MappingRule(oldName, newName, oldClassName));
    }

    public void addMethodRule(MappingRule rule) {
        methodRuleList.add(rule);
    }

    public void addMethodRule(String oldName, String newName, Class oldClassName) {
        addMethodRule(oldName, newName, oldClassName.getName());
    }

    public void addClassRule(String oldName, String newName) {
        classRuleList.add(new MappingRule(oldName, newName, "class"));
    }

    public void addClassRule(Class oldName, String newName) {
        addClassRule(oldName.getName(), newName);
    }

    public void addPackageRule(String oldPackageName, String newPackageName) {
        classRuleList.add(new MappingRule(oldPackageName, newPackageName, "package"));
    }

    /**
     * A class rule must match the whole name, while a package rule matches only the exact package.
     * For example, rule a.b to x.y turns a.b.Foo into x.y.Foo but leaves a.b.c.Foo alone.
     */
    public String mapClassName(String oldName) {
        String res = oldName;
        for (MappingRule rule : classRuleList) {
            if (rule.getClassName().equals("class")) {
                if (!oldName.equals(rule.getOldName())) continue;
                res = rule.getNewName();
            } else {
                if (!extractPackageName(oldName).equals(rule.getOldName())) continue;
                res = oldName.replaceFirst(rule.getOldName(), rule.getNewName());
            }
            break;
        }
        return res;
    }

    public String mapMethodName(String className, String oldName) {
        String res = oldName;
        for (MappingRule rule : methodRuleList) {
            // Both the method name and the fully qualified class name must match exactly.
            if (rule.getOldName().equals(oldName) && rule.getClassName().equals(className)) {
                res = rule.getNewName();
                break;
            }
        }
        return res;
    }

    public String demapClassName(String newName) {
        String res = newName;
        for (MappingRule rule : classRuleList) {
            if (rule.getClassName().equals("class")) {
                if (!newName.equals(rule.getNewName())) continue;
                res = rule.getOldName();
            } else {
                if (!extractPackageName(newName).equals(rule.getNewName())) continue;
                res = newName.replaceFirst(rule.getNewName(), rule.getOldName());
            }
            break;
        }
        return res;
    }

    public String demapMethodName(String className, String newName, Object target) {
        String res = newName;
        for (MappingRule rule : methodRuleList) {
            // Unlike mapping, the class check goes through the rule and compares only simple
            // names, so a rule for a.Foo also matches b.Foo.
            if (rule.getNewName().equals(newName) && rule.demapMethodMatchClass(className, target)) {
                res = rule.getOldName();
                break;
            }
        }
        return res;
    }

    private static String extractPackageName(String name) {
        int index = name.lastIndexOf('.');
        // A name with no dot has an empty package, which only a package rule whose old name is
        // empty can match.
        if (index == -1) return "";
        return name.substring(0, index);
    }

    public static String getClassSimpleName(String name) {
        int index = name.lastIndexOf('.');
        if (index == -1) return "";
        return name.substring(index + 1);
    }

}
