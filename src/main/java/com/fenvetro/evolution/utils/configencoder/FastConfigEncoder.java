/*
 * Caches persistence delegates per class in a map owned by each encoder, and on a miss falls back
 * to the JDK's internal java.beans.MetaData lookup. Any non-null delegate found there is stored
 * for later calls. Setting a delegate replaces the cached or default one. Setting null removes the
 * entry, so the next lookup goes back to MetaData.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.PersistenceDelegate;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FastConfigEncoder extends ConfigEncoder {
    private static final Method METHOD;

    static {
        try {
            // MetaData is not a public class, so its method is fetched by name and made
            // accessible. If either step fails, loading this encoder class fails.
            METHOD = Class.forName("java.beans.MetaData").getMethod("getPersistenceDelegate", Class.class);
            METHOD.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Map<Object, Object> registry;

    public FastConfigEncoder(OutputStream out) {
        super(out);
        this.registry = Collections.synchronizedMap(new HashMap<Object, Object>());
    }

    public FastConfigEncoder(Writer out) {
        super(out);
        this.registry = Collections.synchronizedMap(new HashMap<Object, Object>());
    }

    private void register(Class<?> type, PersistenceDelegate delegate) {
        // The null check chooses between put and remove, and the block locks the same monitor the
        // synchronized map uses.
        synchronized (registry) {
            if (delegate != null) {
                registry.put(type, delegate);
            } else {
                registry.remove(type);
            }
        }
    }

    public PersistenceDelegate find(Class<?> type) {
        return (PersistenceDelegate) registry.get(type);
    }

    @Override
    public void setPersistenceDelegate(Class<?> type, PersistenceDelegate delegate) {
        register(type, delegate);
    }

    @Override
    public PersistenceDelegate getPersistenceDelegate(Class<?> type) {
        PersistenceDelegate pd = find(type);
        if (pd == null) {
            try {
                // The method is static, so the receiver is null. A null result is not cached, so
                // the same type is looked up again next time.
                pd = (PersistenceDelegate) FastConfigEncoder.METHOD.invoke(null, type);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call MetaData#getPersistenceDelegate with " + type, e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Cannot call MetaData#getPersistenceDelegate with " + type, e);
            }
            if (pd != null) {
                register(type, pd);
            }
        }
        return pd;
    }

}
