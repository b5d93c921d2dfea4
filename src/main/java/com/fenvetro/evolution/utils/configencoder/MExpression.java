/*
 * Expression whose target, method and arguments start as null, plus a property slot that
 * subclasses use to derive accessor names.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.Expression;

public class MExpression extends Expression {

    protected Object property;

    public MExpression() {
        super(null, null, null);
    }

    public Object getProperty() {
        return property;
    }

    public void setProperty(Object property) {
        this.property = property;
    }
}
