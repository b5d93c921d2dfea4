/*
 * Mutable token holder that pairs an int type with its text. The type starts at zero and the value
 * at null.
 */
package com.fenvetro.evolution.utils.configencoder;

class Lexeme {

    private int type;
    private String value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
