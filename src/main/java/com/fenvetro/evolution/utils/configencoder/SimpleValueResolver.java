/*
 * Resolves an expression by calling its own getValue, which evaluates it once and caches the
 * result.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.Expression;

public class SimpleValueResolver implements ValueResolver {

    public Object getValue(Expression exp) throws Exception {
        return exp.getValue();
    }
  
}
