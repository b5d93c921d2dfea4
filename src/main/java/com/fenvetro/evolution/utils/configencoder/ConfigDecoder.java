/*
 * Parses the whole input stream on the first readObject call, then returns one parsed object per
 * call from the parser. The parser receives this decoder, and the decoder keeps the owner and the
 * value and class resolvers. Name conversion is handed on to the parser. Parse and close failures
 * go to the exception listener instead of propagating.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.ExceptionListener;
import java.io.IOException;
import java.io.InputStream;

public class ConfigDecoder {

    private final InputStream in;
    private final ConfigParser parser;
    private Object owner;
    /**
     * This flag is set before parsing starts, so the stream is parsed at most once, even when that
     * parse fails.
     */
    private boolean parsed = false;
    private ValueResolver valueResolver = new SimpleValueResolver();
    private ClassResolver classResolver = new SimpleClassResolver();
    /**
     * The default listener prints the error and lets decoding carry on.
     */
    private ExceptionListener exceptionListener = new ExceptionListener() {
        public void exceptionThrown(Exception e) {
            System.err.println(e);
            System.err.println("Continuing ...");
        }
    };

    public ConfigDecoder(InputStream in) {
        this(in, null);
    }

    public ConfigDecoder(InputStream in, Object owner) {
        this(in, owner, null);
    }

    /**
     * The loader may be null; it is handed to the parser unchanged.
     */
    public ConfigDecoder(InputStream in, Object owner, ClassLoader ldr) {
        this.in = in;
        this.owner = owner;
        this.parser = new ConfigParser(this, ldr);
    }

    /**
     * If the listener returns after a ParseError, getObject is still called on whatever the parser
     * built.
     */
    public Object readObject() {
        if (!parsed) {
            parsed = true;
            try {
                parser.parse(in);
            } catch (ParseError e) {
                getExceptionListener().exceptionThrown(e);
            }
        }
        return parser.getObject();
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            getExceptionListener().exceptionThrown(e);
        }
    }

    public Object getOwner() {
        return owner;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public ValueResolver getValueResolver() {
        return valueResolver;
    }

    public void setValueResolver(ValueResolver valueResolver) {
        this.valueResolver = valueResolver;
    }

    public ClassResolver getClassResolver() {
        return classResolver;
    }

    public void setClassResolver(ClassResolver classResolver) {
        this.classResolver = classResolver;
    }

    public NameConverter getNameConverter() {
        return parser.getNameConverter();
    }

    public void setNameConverter(NameConverter nameConverter) {
        parser.setNameConverter(nameConverter);
    }

}
