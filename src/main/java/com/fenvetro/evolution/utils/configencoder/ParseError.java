/*
 * Checked exception that carries only a message describing the failure.
 */
package com.fenvetro.evolution.utils.configencoder;

class ParseError extends Exception {

    ParseError(String message) {
        super(message);
    }

}
