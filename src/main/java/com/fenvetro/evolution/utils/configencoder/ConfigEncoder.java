/*
 * Writes JavaBeans object graphs as one compact line of text, using the java.beans Encoder and its
 * persistence delegates to learn how each object is built and set up. Each object a caller passes
 * in becomes a root statement on the encoder itself. While the delegates run, each expression and
 * statement is recorded per object in an identity map, and marking counts the uses of each value
 * and attaches getter-made values to their owner's body. flush renders the roots, naming any value
 * used more than once, writes the package alias header before the first text and clears the
 * recorded values; close ends the line.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.Introspector;
import java.beans.Statement;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

public class ConfigEncoder extends Encoder {

    /**
     * Per-value record. refs counts uses as a statement argument, plus one for being written in an
     * owner's body, and a value with more than one gets a name. marked stops marking from
     * following a value twice. exp is the expression that makes the value, and statements are
     * written, in the order added, inside the value's braces.
     */
    private static class ValueData {
        private int refs = 0;
        private boolean marked = false;
        private String name = null;
        private Expression exp = null;
        private final ArrayList<Statement> statements = new ArrayList<Statement>();
    }

    private final Writer out;
    /**
     * Keyed by identity so equal but distinct objects are kept apart; the encoder itself is also a
     * key, and its statements are the roots that flush writes.
     */
    private final Map<Object, ValueData> valueData = new IdentityHashMap<Object, ValueData>();
    /**
     * A package's position in this list is the number used in %index.Class and in the header; the
     * list only grows until the first text is written.
     */
    private final ArrayList<String> aliases = new ArrayList<String>();
    private NameConverter nameConverter = new NothingNameConverter();
    /**
     * True while the base Encoder is running, so writeObject calls made by persistence delegates
     * go to super.writeObject instead of becoming new roots.
     */
    private boolean internal = false;
    /**
     * Once text is on the line, flush starts with a comma instead of a header, no new aliases are
     * added, and close ends the line.
     */
    private boolean lineStarted = false;
    /**
     * Never reset by flush, so names such as o1 and o2 stay unique along the whole line.
     */
    private int nameCount = 0;

    public ConfigEncoder(OutputStream out) {
        this(new OutputStreamWriter(out, Charset.forName("UTF-8")));
    }

    public ConfigEncoder(Writer out) {
        this.out = out;
    }

    public void writeObject(Object o) {
        if (internal) {
            super.writeObject(o);
        } else {
            // A caller's object becomes a statement on this encoder, so it lands in
            // data(this).statements and flush later writes it as a root.
            writeStatement(new Statement(this, "writeObject", new Object[]{o}));
        }
    }

    @Override
    public void writeStatement(Statement oldStm) {
        // Saving and restoring the flag keeps nested calls internal while a top-level call ends
        // with it cleared again.
        boolean wasInternal = internal;
        internal = true;
        try {
            // The base Encoder writes the target and the arguments first, so their expressions and
            // statements are recorded before this statement is marked.
            super.writeStatement(oldStm);
            Object target = oldStm.getTarget();
            // A statement aimed at a class or a field has no object body to go in, so it is
            // reported and dropped.
            if (target instanceof Class || target instanceof Field) {
                getExceptionListener().exceptionThrown(new Exception("ConfigEncoder: no config form for " + oldStm));
            } else {
                // Marking first puts the getter expressions this statement relies on into their
                // owners' bodies; when the owner is this target, they come before the statement
                // itself.
                mark(oldStm);
                data(target).statements.add(oldStm);
            }
        } catch (Exception e) {
            // A failure drops only this statement, and the cause stays attached for the listener.
            getExceptionListener().exceptionThrown(new Exception("ConfigEncoder: discarding statement " + oldStm, e));
        }
        internal = wasInternal;
    }

    @Override
    public void writeExpression(Expression oldExp) {
        boolean wasInternal = internal;
        internal = true;
        try {
            Object oldValue = oldExp.getValue();
            // The making expression is recorded only for a value the base Encoder has not yet
            // bound; a value it already knows keeps its record.
            if (get(oldValue) == null) {
                data(oldValue).exp = oldExp;
                super.writeExpression(oldExp);
            }
        } catch (Exception e) {
            getExceptionListener().exceptionThrown(e);
        }
        internal = wasInternal;
    }

    public void flush() {
        StringBuilder text = new StringBuilder();
        // Each root is the single object a caller passed to writeObject, so it is taken from
        // argument 0; roots are separated by commas.
        for (Statement root : data(this).statements) {
            text.append(text.length() == 0 ? "" : ",");
            outputValue(text, root.getArguments()[0]);
        }
        try {
            // With no roots nothing is written, so an empty flush neither starts the line nor
            // writes a header.
            if (text.length() > 0) {
                if (lineStarted) {
                    // A later flush continues the same line, because the header was fixed by the
                    // first one.
                    out.write(',');
                } else if (!aliases.isEmpty()) {
                    // The header is built after rendering because className collects aliases
                    // during it; aliases [a.b, c] give %0:a.b,1:c%.
                    StringBuilder header = new StringBuilder();
                    for (int i = 0; i < aliases.size(); i++) {
                        header.append(i == 0 ? '%' : ',').append(i).append(':').append(aliases.get(i));
                    }
                    out.write(header.append('%').toString());
                }
                lineStarted = true;
                out.write(text.toString());
            }
            out.flush();
        } catch (IOException e) {
            getExceptionListener().exceptionThrown(e);
        }
        // Dropping each value from the base Encoder's bindings and clearing the map means an
        // object written after this flush is encoded from scratch.
        for (Object value : valueData.keySet()) {
            remove(value);
        }
        valueData.clear();
    }

    public void close() {
        flush();
        try {
            // The newline is written only when the line holds text, so closing an unused encoder
            // leaves the output empty.
            if (lineStarted) {
                out.write('\n');
            }
            out.close();
        } catch (IOException e) {
            getExceptionListener().exceptionThrown(e);
        }
    }

    public NameConverter getNameConverter() {
        return nameConverter;
    }

    public void setNameConverter(NameConverter nameConverter) {
        this.nameConverter = nameConverter;
    }

    /**
     * Returns the record for an object, creating an empty one on first use, so callers never get
     * null.
     */
    private ValueData data(Object o) {
        ValueData d = valueData.get(o);
        if (d == null) {
            d = new ValueData();
            valueData.put(o, d);
        }
        return d;
    }

    /**
     * Literals are written inline and are never counted, named or given a body; o must not be
     * null.
     */
    private static boolean isLiteral(Object o) {
        return o instanceof String || o instanceof Class || o instanceof Enum || Utils.isPrimitiveWrapper(o.getClass());
    }

    // a value made by a getter or an indexed get on another object is written in that object's body
    private static boolean isOwned(ValueData d) {
        // Needs d.exp to be set. Arrays made by Array.newInstance have the Array class as target,
        // so they are not owned.
        return !(d.exp.getTarget() instanceof Class || d.exp.getTarget() instanceof Field);
    }

    private void mark(Statement stm) {
        // Arguments count as uses; the target does not, since the statement is written inside its
        // body.
        for (Object arg : stm.getArguments()) {
            mark(arg, true);
        }
        mark(stm.getTarget(), false);
    }

    private void mark(Object o, boolean isArgument) {
        // The encoder stands for the list of roots and is never written as a value.
        if (o == null || o == this || isLiteral(o)) {
            return;
        }
        ValueData d = data(o);
        if (isArgument) {
            d.refs++;
        }
        // Refs are still counted on later visits, but the making expression is followed only once,
        // which keeps cyclic graphs from looping.
        if (d.marked) {
            return;
        }
        d.marked = true;
        mark(d.exp);
        // A getter-made value is written where its owner's body runs the getter, and that place
        // counts as one more use; a list that is also passed once as an argument reaches refs 2
        // and gets a name.
        if (isOwned(d)) {
            data(d.exp.getTarget()).statements.add(d.exp);
            d.refs++;
        }
    }

    // true where the value must be written as expr@name, which only a list of expressions reads
    private boolean needsRef(Object value) {
        // A value that already has a name is written as @name, so it never needs this form.
        return value != null && !isLiteral(value) && data(value).name == null && isOwned(data(value));
    }

    private String className(String name) {
        // With java.util at alias index 1, java.util.ArrayList becomes %1.ArrayList; a class in
        // the default package comes back unchanged.
        String mapped = nameConverter.mapClassName(name);
        String packageName = Utils.extractPackageName(mapped);
        if (packageName.length() == 0) {
            return mapped;
        }
        // New packages are added only before the header is written; after that an unaliased
        // package gets index -1 and stays fully qualified.
        if (!lineStarted && !aliases.contains(packageName)) {
            aliases.add(packageName);
        }
        int index = aliases.indexOf(packageName);
        return index == -1 ? mapped : "%" + index + "." + Utils.extractClassName(mapped);
    }

    private void outputValue(StringBuilder text, Object value) {
        if (value == null) {
            text.append("null");
        } else if (value instanceof String) {
            text.append('"').append(escape((String) value)).append('"');
        } else if (value instanceof Character) {
            text.append('\'').append(escape(value.toString())).append('\'');
        } else if (value instanceof Boolean) {
            text.append((Boolean) value ? "<T" : "<F");
        } else if (value instanceof Class) {
            text.append('*').append(className(((Class<?>) value).getName())).append(".class");
        } else if (value instanceof Enum) {
            Enum<?> e = (Enum<?>) value;
            text.append('&').append(className(e.getDeclaringClass().getName())).append('.').append(e.name());
        } else if (Utils.isNanOrInfinity(value)) {
            double d = ((Number) value).doubleValue();
            text.append('*').append(className(value.getClass().getName())).append('.')
                    .append(Double.isNaN(d) ? "NaN" : d > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY");
        } else if (Utils.isPrimitiveWrapper(value.getClass())) {
            Class<?> primitive = Utils.primitiveTypeFor(value.getClass());
            // The suffix is the first letter of the primitive type, with none for int: 5L gives
            // 5l, (byte) 5 gives 5b and 1.5f gives 1.5f.
            text.append(value).append(primitive == Integer.TYPE ? "" : primitive.getName().substring(0, 1));
        } else {
            outputObject(text, value, data(value));
        }
    }

    private void outputObject(StringBuilder text, Object value, ValueData d) {
        // A value that was already written and named on this line is referred to by its name.
        if (d.name != null) {
            text.append('@').append(d.name);
            return;
        }
        Object target = d.exp.getTarget();
        String methodName = d.exp.getMethodName();
        Object[] args = d.exp.getArguments();
        // Array.newInstance takes the component type and the length. For a two-row int[][] the
        // component is int[], which gives #int[2] and then one [] for each further dimension:
        // #int[2][].
        if (target == Array.class) {
            Class<?> component = (Class<?>) args[0];
            text.append('#').append(className(Utils.getArrayComponentClass(component).getName()))
                    .append('[').append(args[1]).append(']');
            // The name comes before the dimension suffix and the body, so the statements inside
            // can already refer back to it.
            outputName(text, d);
            for (Class<?> c = component; c.isArray(); c = c.getComponentType()) {
                text.append("[]");
            }
        } else if (target instanceof Class) {
            String name = ((Class<?>) target).getName();
            // new gives #Class, and any other static call gives !Class.method.
            if (methodName.equals("new")) {
                text.append('#').append(className(name));
            } else {
                text.append('!').append(className(name)).append('.').append(nameConverter.mapMethodName(name, methodName));
            }
            // Naming before the arguments and body lets them refer back to this value, as a
            // child's parent=@o1 does inside its parent's own body.
            outputName(text, d);
            outputArgs(text, args);
        } else if (target instanceof Field) {
            Field field = (Field) target;
            // A static field is a constant with no body; an instance field has no config form.
            if (Modifier.isStatic(field.getModifiers())) {
                text.append('*').append(className(field.getDeclaringClass().getName())).append('.').append(field.getName());
            } else {
                getExceptionListener().exceptionThrown(new Exception("ConfigEncoder: no config form for " + d.exp));
                text.append("null");
            }
            return;
        } else {
            // the target's body names the value: write the target, then yield the value
            data(target).refs++;
            outputValue(text, target);
            text.append('@').append(d.name);
            return;
        }
        outputBody(text, value);
    }

    private void outputName(StringBuilder text, ValueData d) {
        // Only values used more than once get a name; the rest are written once and need no label.
        if (d.refs > 1) {
            d.name = "o" + (++nameCount);
            text.append(':').append(d.name);
        }
    }

    private void outputArgs(StringBuilder text, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            text.append(i == 0 ? '(' : ',');
            outputValue(text, args[i]);
        }
        // With no arguments nothing is written, not (), so #Class alone means the no-argument
        // constructor.
        text.append(args.length == 0 ? "" : ")");
    }

    private void outputBody(StringBuilder text, Object value) {
        ArrayList<Statement> statements = data(value).statements;
        for (int i = 0; i < statements.size(); i++) {
            text.append(i == 0 ? '{' : ',');
            outputStatement(text, value, statements.get(i));
        }
        text.append(statements.isEmpty() ? "" : "}");
    }

    private void outputStatement(StringBuilder text, Object target, Statement stm) {
        String methodName = stm.getMethodName();
        Object[] args = stm.getArguments();
        // The indexed check below uses the original method name, while the add, put and property
        // forms use the mapped one.
        String mapped = nameConverter.mapMethodName(target.getClass().getName(), methodName);
        // Indexed means get(int) as an expression or set(int, value) as a statement, as in
        // 0=#int[3] or 0:{1=7}.
        boolean indexed = methodName.equals(stm instanceof Expression ? "get" : "set")
                && args.length == (stm instanceof Expression ? 1 : 2) && args[0] instanceof Integer;
        if (stm instanceof Expression) {
            Object value = valueOf((Expression) stm);
            if (indexed) {
                // An indexed get is written as index: followed by an optional name and a body, so
                // 0:{1=7} sets element 1 of element 0.
                text.append(args[0]).append(':');
                outputName(text, data(value));
            } else {
                // Only a getter with no arguments becomes a bare property such as kids; anything
                // else is written as !method with its arguments.
                String property = propertyName(mapped, "get", args.length == 0);
                text.append(property == null ? "!" + mapped : property);
                outputName(text, data(value));
                outputArgs(text, args);
            }
            outputBody(text, value);
        } else if (indexed && !needsRef(args[1])) {
            text.append(args[0]).append('=');
            outputValue(text, args[1]);
        } else if (mapped.equals("add") || mapped.equals("put")) {
            // add and put get the short forms + and ^ whatever their number of arguments.
            text.append(mapped.equals("add") ? '+' : '^');
            outputArgs(text, args);
        } else {
            // setTitle("h") gives title="h", while setKids with a value that needs a reference
            // gives !setKids(...).
            String property = propertyName(mapped, "set", args.length == 1 && !needsRef(args[0]));
            if (property == null) {
                text.append('!').append(mapped);
                outputArgs(text, args);
            } else {
                text.append(property).append('=');
                outputValue(text, args[0]);
            }
        }
    }

    // the property that the parser turns back into the method name, or null where there is none
    private static String propertyName(String methodName, String prefix, boolean applies) {
        // setTitle with the prefix set gives title; set alone, or a case where the property does
        // not apply, gives null.
        if (!applies || !methodName.startsWith(prefix) || methodName.length() == prefix.length()) {
            return null;
        }
        char first = methodName.charAt(prefix.length());
        String property = Introspector.decapitalize(methodName.substring(prefix.length()));
        // The letter after the prefix must not be lowercase, so setup is not read as a property;
        // the property null is refused, but nullHeading is allowed.
        return Character.isJavaIdentifierStart(first) && !Character.isLowerCase(first)
                && !property.equals("null") ? property : null;
    }

    private static Object valueOf(Expression exp) {
        try {
            // Expression.getValue returns a value that was already set, or else invokes the
            // method; its checked exception is rethrown unchecked.
            return exp.getValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // The two strings line up: a character at index i of the first is written as a
            // backslash plus index i of the second, so a newline becomes backslash n. Other
            // characters pass through unchanged.
            int i = "\"'\\\n\r".indexOf(c);
            if (i == -1) {
                sb.append(c);
            } else {
                sb.append('\\').append("\"'\\nr".charAt(i));
            }
        }
        return sb.toString();
    }

}
