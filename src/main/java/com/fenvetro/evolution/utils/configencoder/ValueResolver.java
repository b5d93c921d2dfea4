/*
 * Strategy for computing an expression's value. Implementations may throw any exception.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.Expression;

public interface ValueResolver {

    public Object getValue(Expression exp) throws Exception;

}
