/*
 * Expression built step by step: callers set the target and the method name and then append
 * arguments. The getters report these values instead of the nulls given to the super constructor.
 * The stored method name is turned back into its real name through the name converter each time it
 * is read.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.util.ArrayList;

class MutableExpression extends MExpression {

    private Object target;
    private String methodName;
    private ArrayList<Object> argV = new ArrayList<Object>();

    private NameConverter nameCon;

    public MutableExpression(NameConverter nameConverter) {
        nameCon = nameConverter;
    }

    public Object[] getArguments() {
        return argV.toArray();
    }

    public String getMethodName() {
        if (property == null) {
            if (target instanceof Class) {
                return nameCon.demapMethodName(((Class) target).getName(), methodName, null);
            } else if (target == null) {
                throw new NullPointerException("target");
            } else if (nameCon == null) {
                throw new NullPointerException("nameCon");
            } else {
                return nameCon.demapMethodName(target.getClass().getName(), methodName, target);
            }
        } else {
            // With a String property, one argument means a setter. With any other property, two
            // arguments mean a setter. Otherwise the result is a getter. For example, property
            // "color" with one argument gives setColor before demapping. For a non-String
            // property, plain "set" or "get" is returned without demapping.
            int setterArgs = (property instanceof String) ? 1 : 2;
            String methodName = (argV.size() == setterArgs) ? "set" : "get";
            if (property instanceof String) {
                return nameCon.demapMethodName(target.getClass().getName(), methodName + capitalize((String)property), target);
            } else {
                return methodName;
            }
        }
    }

    public void addArg(Object arg) {
        argV.add(arg);
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setValue(Object value) {
        super.setValue(value);
    }

    public Object getValue() throws Exception {
        return super.getValue();
    }

    private String capitalize(String propertyName) {
        // An empty name or one that already starts with an uppercase letter is returned unchanged.
        if (!(propertyName.length() == 0 || Character.isUpperCase(propertyName.charAt(0)))) {
            char chars[] = propertyName.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            return new String(chars);
        }
        return propertyName;
    }

}
