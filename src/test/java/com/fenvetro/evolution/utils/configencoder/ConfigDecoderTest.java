/*
 * Checks ConfigDecoder against hand-written text in the format ConfigEncoder writes: literal
 * suffixes and escapes, bean bodies with back references, arrays, static fields, enums and
 * aliases, an owner object, caller-supplied resolvers, and bad input. Most tests build their
 * decoder with decoder(), whose listener turns any reported exception into a failure. The last
 * test collects the reports so it can count them.
 */
package com.fenvetro.evolution.utils.configencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.ExceptionListener;
import java.beans.Expression;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ConfigDecoderTest {

    /**
     * Alias header that maps %0 to the package of Node and the tests; ConfigEncoderTest also uses
     * it to check its own output.
     */
    static final String HEADER = "%0:com.fenvetro.evolution.utils.configencoder%";

    // a decoder whose listener fails the test on any exception
    static ConfigDecoder decoder(String text) throws UnsupportedEncodingException {
        ConfigDecoder decoder = new ConfigDecoder(new ByteArrayInputStream(text.getBytes("UTF-8")));
        decoder.setExceptionListener(new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                throw new AssertionError(e);
            }
        });
        return decoder;
    }

    /**
     * Records every report so a test can count them instead of failing on the first.
     */
    static ExceptionListener collector(final List<Exception> errors) {
        return new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                errors.add(e);
            }
        };
    }

    @Test
    public void readsLiteralsWithEscapes() throws Exception {
        // Suffixes pick the type: b for byte, s for short, none for int, l for long, f for float
        // and d for double. The string checks each escape in turn.
        ConfigDecoder d = decoder("<T,<F,5b,-5s,5,5l,1.5f,-2.5E-3d,'\\'',\"q\\\"a\\'b\\\\c\\nd\\re\",null");
        Object[] expected = {true, false, (byte) 5, (short) -5, 5, 5L, 1.5f, -2.5E-3d, '\'', "q\"a'b\\c\nd\re", null};
        for (Object value : expected) {
            assertEquals(value, d.readObject());
        }
    }

    @Test
    public void readsBeanGraphWithBackReferenceToRoot() throws Exception {
        // kids{...} is a body on the getter's value, kids.+(...) is a single call on it,
        // !setCount(3) is a plain method call, and shared.title sets a property on the Node just
        // assigned. parent=@root refers back to the root named by :root.
        Node root = (Node) decoder(HEADER + "#%0.Node:root{title=\"root\",kids{+(#%0.Node{parent=@root})},"
                + "kids.+(#%0.Node),map{^(\"k\",1)},!setCount(3),shared=#%0.Node,shared.title=\"deep\"}").readObject();
        assertEquals("root", root.getTitle());
        assertEquals(2, root.getKids().size());
        assertSame(root, root.getKids().get(0).getParent());
        assertEquals(Collections.singletonMap("k", 1), root.getMap());
        assertEquals(3, root.getCount());
        assertEquals("deep", root.getShared().getTitle());
    }

    @Test
    public void readsArraysStaticsAndAliases() throws Exception {
        // The outer array has two rows. 0=#int[3] fills row 0 and 0:{1=7} then sets its element 1,
        // which leaves {0,7,0} and a null second row. The last value is the named map yielded from
        // inside the list.
        ConfigDecoder d = decoder("%0:com.fenvetro.evolution.utils.configencoder,1:java.util%#int[2][]{0=#int[3],0:{1=7}},"
                + "*java.lang.Integer.MAX_VALUE,*java.lang.String.class,&%0.Node$Color.GREEN,"
                + "!%1.Collections.singletonList(\"x\"),#%1.ArrayList{+(#%1.HashMap:m)}@m");
        assertTrue(Arrays.deepEquals(new int[][]{{0, 7, 0}, null}, (int[][]) d.readObject()));
        assertEquals(Integer.MAX_VALUE, d.readObject());
        assertEquals(String.class, d.readObject());
        assertEquals(Node.Color.GREEN, d.readObject());
        assertEquals(Collections.singletonList("x"), d.readObject());
        assertEquals(new HashMap<Object, Object>(), d.readObject());
    }

    @Test
    public void ownerStatementReachesTheOwner() throws Exception {
        Node owner = new Node();
        // The text starts with a statement on the owner, which yields no value, so the first value
        // read is 5.
        ConfigDecoder d = new ConfigDecoder(new ByteArrayInputStream("owner.title=\"x\"5".getBytes("UTF-8")), owner);
        assertEquals(5, d.readObject());
        assertEquals("x", owner.getTitle());
    }

    @Test
    public void usesCallersResolvers() throws Exception {
        final List<String> methods = new ArrayList<String>();
        ConfigDecoder d = decoder("#Thing{title=\"t\"}");
        d.setClassResolver(new ClassResolver() {
            public Class<?> classForName(String name, ClassLoader ldr) throws ClassNotFoundException {
                // Only the name Thing is redirected to Node; every other name goes to the default
                // resolver.
                return name.equals("Thing") ? Node.class : new SimpleClassResolver().classForName(name, ldr);
            }
        });
        d.setValueResolver(new ValueResolver() {
            public Object getValue(Expression exp) throws Exception {
                methods.add(exp.getMethodName());
                return exp.getValue();
            }
        });
        assertEquals("t", ((Node) d.readObject()).getTitle());
        assertTrue(methods.contains("setTitle"));
    }

    @Test
    public void malformedAndEmptyInputReachTheListener() throws Exception {
        // An unclosed body and empty text should each give null and exactly one ParseError.
        for (String text : new String[]{"#java.util.ArrayList{+(1)", ""}) {
            List<Exception> errors = new ArrayList<Exception>();
            ConfigDecoder d = new ConfigDecoder(new ByteArrayInputStream(text.getBytes("UTF-8")));
            d.setExceptionListener(collector(errors));
            assertNull(d.readObject());
            assertEquals(1, errors.size());
            assertTrue(errors.get(0) instanceof ParseError);
        }
    }
}
