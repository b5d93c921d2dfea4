/*
 * Sends object graphs through ConfigEncoder or FastConfigEncoder and back through ConfigDecoder,
 * and fixes the exact text for renaming, reporting and reference cases. graph() builds a Node tree
 * that needs escapes, a NaN, an enum, a Class, a nested array, a map, a back reference to the
 * root, and one node shared by two children. assertGraph checks those values and identities after
 * decoding. encode writes each object and then closes the encoder, so the text ends with its
 * newline.
 */
package com.fenvetro.evolution.utils.configencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ConfigEncoderTest {

    /**
     * Has only a private constructor and a static factory, so it needs a persistence delegate that
     * builds it through of.
     */
    public static class Tag {
        private final String name;

        private Tag(String name) {
            this.name = name;
        }

        public static Tag of(String name) {
            return new Tag(name);
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A plain two-property bean; the delegate in the last test sets the order of its expressions
     * and statements.
     */
    public static class Pair {
        private Object first;
        private Object second;

        public Object getFirst() {
            return first;
        }

        public void setFirst(Object first) {
            this.first = first;
        }

        public Object getSecond() {
            return second;
        }

        public void setSecond(Object second) {
            this.second = second;
        }
    }

    private static Node graph() {
        Node root = new Node();
        root.setTitle("say \"hi\"\nto 'me'");
        root.setCount(7);
        root.setRatio(Double.NaN);
        root.setColor(Node.Color.GREEN);
        root.setType(String.class);
        root.setGrid(new int[][]{{1, 2}, {3}});
        root.getMap().put("k", 2.5f);
        Node kid = new Node();
        Node other = new Node();
        Node shared = new Node();
        // parent points back at root, a cycle the encoder has to close with a name.
        kid.setParent(root);
        shared.setTitle("shared");
        // Two children share one node, which must come back as the same instance.
        kid.setShared(shared);
        other.setShared(shared);
        root.getKids().add(kid);
        root.getKids().add(other);
        return root;
    }

    private static void assertGraph(Node root) {
        assertEquals("say \"hi\"\nto 'me'", root.getTitle());
        assertEquals(7, root.getCount());
        assertTrue(Double.isNaN(root.getRatio()));
        assertEquals(Node.Color.GREEN, root.getColor());
        assertEquals(String.class, root.getType());
        assertTrue(Arrays.deepEquals(new int[][]{{1, 2}, {3}}, root.getGrid()));
        assertEquals(2.5f, root.getMap().get("k"));
        assertSame(root, root.getKids().get(0).getParent());
        assertSame(root.getKids().get(0).getShared(), root.getKids().get(1).getShared());
        assertEquals("shared", root.getKids().get(1).getShared().getTitle());
    }

    private static String encode(ConfigEncoder encoder, StringWriter out, Object... objects) {
        for (Object o : objects) {
            encoder.writeObject(o);
        }
        encoder.close();
        return out.toString();
    }

    @Test
    public void graphRoundTripsThroughConfigEncoder() throws Exception {
        StringWriter out = new StringWriter();
        String text = encode(new ConfigEncoder(out), out, graph());
        assertGraph((Node) ConfigDecoderTest.decoder(text).readObject());
    }

    @Test
    public void fastEncoderWritesTheDelegatesExpression() throws Exception {
        StringWriter out = new StringWriter();
        FastConfigEncoder encoder = new FastConfigEncoder(out);
        // The delegate builds each Tag through Tag.of, which the text should show as a static
        // factory call.
        encoder.setPersistenceDelegate(Tag.class, new PersistenceDelegate() {
            protected Expression instantiate(Object oldInstance, Encoder out) {
                return new Expression(oldInstance, Tag.class, "of", new Object[]{((Tag) oldInstance).getName()});
            }
        });
        Node root = graph();
        root.getMap().put("tag", Tag.of("x"));
        String text = encode(encoder, out, root);
        assertTrue(text, text.contains("Tag.of(\"x\")"));
        Node decoded = (Node) ConfigDecoderTest.decoder(text).readObject();
        // The tag comes out of the map before assertGraph checks the rest.
        assertEquals("x", ((Tag) decoded.getMap().remove("tag")).getName());
        assertGraph(decoded);
    }

    @Test
    public void nameConverterRenamesClassesAndMethods() throws Exception {
        DefaultNameConverter converter = new DefaultNameConverter();
        // Renames the package to cfg, which gives the header %0:cfg%.
        converter.addPackageRule("com.fenvetro.evolution.utils.configencoder", "cfg");
        // a property may begin with the letters of null
        converter.addMethodRule("setTitle", "setNullHeading", Node.class);
        // assign has no set prefix, so it is written as the call !assign(4).
        converter.addMethodRule("setCount", "assign", Node.class);
        Node node = new Node();
        node.setTitle("h");
        node.setCount(4);
        StringWriter out = new StringWriter();
        ConfigEncoder encoder = new ConfigEncoder(out);
        encoder.setNameConverter(converter);
        // new Node[1][] is an outer array holding one Node[] row, written as #%0.Node[1][].
        String text = encode(encoder, out, node, new Node[1][]);
        assertEquals("%0:cfg%#%0.Node{!assign(4),nullHeading=\"h\"},#%0.Node[1][]\n", text);
        ConfigDecoder decoder = ConfigDecoderTest.decoder(text);
        // The decoder gets the same converter so the renamed names map back.
        decoder.setNameConverter(converter);
        Node decoded = (Node) decoder.readObject();
        assertEquals("h", decoded.getTitle());
        assertEquals(4, decoded.getCount());
        assertEquals(1, ((Node[][]) decoder.readObject()).length);
    }

    @Test
    public void statementWithoutFormIsReportedAndLaterFlushContinuesTheLine() throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        StringWriter out = new StringWriter();
        ConfigEncoder encoder = new ConfigEncoder(out);
        encoder.setExceptionListener(ConfigDecoderTest.collector(errors));
        encoder.writeObject(new Point(3, 4));
        // This flush writes the java.awt header and starts the line; the later one continues it
        // after a comma and writes java.util in full.
        encoder.flush();
        assertEquals("%0:java.awt%#%0.Point,#java.util.ArrayList{+(1)}\n",
                encode(encoder, out, new ArrayList<Object>(Collections.singletonList(1))));
        // Two reports in all reach the listener.
        assertEquals(2, errors.size());
    }

    @Test
    public void valueOwnedByALaterObjectIsYieldedByName() throws Exception {
        Node first = new Node();
        Node second = new Node();
        second.getKids().add(new Node());
        // first takes the list that comes from second, so the list's owner is second even though
        // first uses it first.
        first.setKids(second.getKids());
        Pair pair = new Pair();
        pair.setFirst(first);
        pair.setSecond(second);
        StringWriter out = new StringWriter();
        ConfigEncoder encoder = new ConfigEncoder(out);
        // binds second's kids to second before first refers to them
        encoder.setPersistenceDelegate(Pair.class, new DefaultPersistenceDelegate() {
            protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
                Pair p = (Pair) oldInstance;
                out.writeExpression(new Expression(p.getSecond(), p, "getSecond", new Object[0]));
                out.writeStatement(new Statement(p, "setFirst", new Object[]{p.getFirst()}));
                out.writeStatement(new Statement(p, "setSecond", new Object[]{p.getSecond()}));
            }
        });
        String text = encode(encoder, out, pair);
        // The list is written inside first by writing second inline, naming it o1 and the list o2,
        // and then yielding @o2. Since that form cannot follow =, setKids is written as a call,
        // and second later refers to @o1.
        assertEquals(ConfigDecoderTest.HEADER + "#%0.ConfigEncoderTest$Pair{first=#%0.Node{"
                + "!setKids(#%0.Node:o1{kids:o2{+(#%0.Node)}}@o2)},second=@o1}\n", text);
        Pair decoded = (Pair) ConfigDecoderTest.decoder(text).readObject();
        assertSame(((Node) decoded.getFirst()).getKids(), ((Node) decoded.getSecond()).getKids());
        assertEquals(1, ((Node) decoded.getSecond()).getKids().size());
    }
}
