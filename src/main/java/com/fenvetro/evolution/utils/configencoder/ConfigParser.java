/*
 * Parses a one-line text encoding of objects and builds the objects as it reads. readCurLexeme
 * scans strIn from marker into the single mutable curLexeme, and the recursive-descent read
 * methods turn lexemes into MutableExpression objects that getValue hands at once to the decoder's
 * value resolver. Expressions labelled ':name' are kept in environment so '@name' can reuse them.
 * A '{...}' block pushes its owning expression on expStack, so eval() supplies that expression as
 * the target of each inner statement. Class names pass through nameConverter and the decoder's
 * class resolver, and '%n.' prefixes expand from aliases. parse must run before getObject, which
 * hands back the top-level results in order.
 */
package com.fenvetro.evolution.utils.configencoder;

import java.beans.Expression;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The read methods communicate through marker and curLexeme rather than parameters: each expects
 * curLexeme on its first lexeme and leaves it on the first lexeme after what it consumed (readName
 * and readAlias excepted).
 */
public class ConfigParser {
    private final Hashtable<String, MutableExpression> environment = new Hashtable<String, MutableExpression>();
    /**
     * Expressions whose statement block or dotted property chain is being read; the last entry is
     * the target eval() evaluates for each statement, and every push is matched by a pop in the
     * same method.
     */
    private final ArrayList<MutableExpression> expStack = new ArrayList<MutableExpression>();
    private final ConfigDecoder decoder;
    /**
     * Package prefixes from the '%...%' header in definition order; readAlias uses the number
     * before the dot as an index into this list.
     */
    private final ArrayList<String> aliases = new ArrayList<String>();

    /**
     * Passed to the class resolver with every name; stays null when the one-argument constructor
     * is used.
     */
    private ClassLoader ldr;
    /**
     * Index of the next top-level value getObject returns.
     */
    private int itemsRead = 0;
    /**
     * Holds only the first line of the stream; all lexing works on this string.
     */
    private String strIn;
    /**
     * Index in strIn of the next unread character.
     */
    private int marker = 0;
    /**
     * Top-level values from parse, null until parse finishes.
     */
    private ArrayList<Object> objects;
    /**
     * One Lexeme object overwritten in place by each readCurLexeme call; null once the input is
     * used up.
     */
    private Lexeme curLexeme = null;
    /**
     * Applied to every class name before resolution and handed to each MutableExpression when it
     * is created.
     */
    private NameConverter nameConverter = new NothingNameConverter();

    public ConfigParser(ConfigDecoder decoder) {
        // The decoder supplies the value resolver, class resolver and exception listener used
        // throughout, so it is required.
        if (decoder == null) {
            throw new NullPointerException("ConfigDecoder");
        }
        this.decoder = decoder;
    }

    public ConfigParser(ConfigDecoder decoder, ClassLoader ldr) {
        this(decoder);
        this.ldr = ldr;
    }

    private boolean isCurSym(char ch) {
        // String.charAt throws StringIndexOutOfBoundsException when marker is at the end of strIn.
        return strIn.charAt(marker) == ch;
    }

    private String curSym(int number) {
        return strIn.substring(marker, marker + number);
    }

    private boolean curPrefixIs(String prefix) {
        // regionMatches returns false instead of throwing when the prefix runs past the end of
        // strIn.
        return strIn.regionMatches(marker, prefix, 0, prefix.length());
    }

    private String nextSymOffset(int offset, int number) {
        // Offset and count are relative to marker, not to the start of strIn.
        return strIn.substring(marker + offset, marker + offset + number);
    }

    private boolean isNextSymOffset(int offset, char ch) {
        return strIn.charAt(marker + offset) == ch;
    }

    private int lengthOfRest() {
        return strIn.length() - marker;
    }

    /**
     * Decodes the stream as UTF-8 and reads a single line, so anything after the first line break
     * is ignored. An IOException is rethrown as ParseError without its cause.
     */
    public void parse(final InputStream in) throws ParseError {
        try {
            BufferedReader bufIn = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            strIn = bufIn.readLine();
            // readLine returns null only when the stream has no characters at all.
            if (strIn == null) {
                throw new ParseError("Empty file or stream");
            }
            // A fresh Lexeme per parse, since readCurLexeme sets the field to null when the
            // previous input ran out.
            curLexeme = new Lexeme();
            readCurLexeme();
            objects = readExpressions();
        } catch (IOException e) {
            throw new ParseError("File or stream reading error");
        }
    }

    private void readCurLexeme() throws ParseError { // reads the next lexeme into curLexeme, or sets it to null at the end
        char cur;

        // Types set below: 15 '#', 21 '(', 22 ')', 19 '{', 20 '}', 18 ',', 24 '=', 17 '@', 13 '%',
        // 1 boolean, 2 to 7 numbers, 8 char, 9 String, 10 null, 14 name, 23 ':', 28 '[]' run, 16
        // '[n]', 12 '*', 25 '+', 26 '^', 27 '!', 11 '&'. The read methods dispatch on these
        // numbers.
        if (lengthOfRest() > 0) {
            if (isCurSym('#')) {
                marker++;
                curLexeme.setType(15);
                curLexeme.setValue("#");

                return;
            }
            if (isCurSym('(')) {
                marker++;
                curLexeme.setType(21);
                curLexeme.setValue("(");

                return;
            }
            if (isCurSym(')')) {
                marker++;
                curLexeme.setType(22);
                curLexeme.setValue(")");

                return;
            }
            if (isCurSym('{')) {
                marker++;
                curLexeme.setType(19);
                curLexeme.setValue("{");

                return;
            }
            if (isCurSym('}')) {
                marker++;
                curLexeme.setType(20);
                curLexeme.setValue("}");

                return;
            }
            if (isCurSym(',')) {
                marker++;
                curLexeme.setType(18);
                curLexeme.setValue(",");

                return;
            }
            if (isCurSym('=')) {
                marker++;
                curLexeme.setType(24);
                curLexeme.setValue("=");

                return;
            }
            if (isCurSym('@')) {
                marker++;
                curLexeme.setType(17);
                curLexeme.setValue("@");

                return;
            }
            if (isCurSym('%')) {
                marker++;
                curLexeme.setType(13);
                curLexeme.setValue("%");

                return;
            }
            // A boolean is '<' followed by 'T' or 'F', two characters in all, stored as '<T' or
            // '<F'; readExpression maps '<T' to true.
            if (isCurSym('<')) {
                curLexeme.setType(1);
                String bool = curSym(2);
                if (!isNextSymOffset(1, 'F') && !isNextSymOffset(1, 'T')) {
                    throw new ParseError("Incorrect of boolean at position " + marker + ". Expected '<F' or '<T'," +
                    		" but was '" + bool + "'  t '");
                }
                curLexeme.setValue(bool);
                marker += 2;

                return;
            }
            // A '-' always starts a number, so no other lexeme can begin with it; a lone '-'
            // becomes an int lexeme '-' that readExpression rejects as a bad integer.
            if (isCurSym('-') || Character.isDigit(charAt(0))) {
                readNumberLexeme();

                return;
            }
            // A char literal holds exactly one character or one escape among \" \' \r \\ \n, then
            // a closing quote; e.g. 'a' advances marker by 3 and '\n' by 4.
            if (isCurSym('\'')) {
                int i = 1;
                if (i >= lengthOfRest()) {
                    throw new ParseError("Incorrect char: the end of the file is reached, but there is no sign '");
                }
                StringBuilder value = new StringBuilder();
                cur = charAt(i);
                // A backslash that is the last character of the input is kept literally, and the
                // length check below then fails for want of a closing quote.
                if (cur == '\\' && i + 1 < lengthOfRest()) {
                    i++;
                    char c2 = charAt(i);
                    if (c2 == '"') {
                        cur = '"';
                    } else if (c2 == '\'') {
                        cur = '\'';
                    } else if (c2 == 'r') {
                        cur = '\r';
                    } else if (c2 == '\\') {
                        cur = '\\';
                    } else if (c2 == 'n') {
                        cur = '\n';
                    } else {
                        throw new ParseError("Incorrect char: the sign " + charAt(i) + " at position " + (marker + i)
                                + " should not follow sign \\");
                    }
                }
                value.append(cur);
                i++;
                if (i >= lengthOfRest()) {
                    throw new ParseError("Incorrect char: the end of the file is reached, but there is no sign '");
                }
                if (!isNextSymOffset(i, '\'')) {
                    throw new ParseError("Incorrect char at position " + (marker + i));
                }
                marker = marker + i + 1;
                curLexeme.setType(8);
                curLexeme.setValue(value.toString());

                return;
            }
            // Reads up to the first unescaped double quote, e.g. "ab" appends a and b, finds the
            // quote at offset 3 and advances marker by 4. An immediately following quote gives the
            // empty string with i still 1, so marker moves past both quotes.
            if (isCurSym('"')) {
                int i = 1;
                if (i >= lengthOfRest()) {
                    throw new ParseError("Incorrect String: the end of the file is reached, but there is no sign \"");
                }
                StringBuilder value = new StringBuilder();
                if (!isNextSymOffset(i, '"')) {
                    boolean isEnd = false;
                    while (i < lengthOfRest() && !isEnd) {
                        cur = charAt(i);
                        if (cur == '\\' && i + 1 < lengthOfRest()) {
                            i++;
                            char c2 = charAt(i);
                            if (c2 == '"') {
                                cur = '"';
                            } else if (c2 == '\'') {
                                cur = '\'';
                            } else if (c2 == 'r') {
                                cur = '\r';
                            } else if (c2 == '\\') {
                                cur = '\\';
                            } else if (c2 == 'n') {
                                cur = '\n';
                            } else {
                                throw new ParseError("Incorrect String: the sign " + charAt(i) + " at position "
                                        + (marker + i) + " should not follow sign \\");
                            }
                        }
                        value.append(cur);
                        i++;
                        if (i >= lengthOfRest()) {
                            throw new ParseError(
                                    "Incorrect String: the end of the file is reached, but there is no sign \"");
                        }
                        // An escaped quote was already consumed with its backslash, so only a bare
                        // quote at the new offset ends the string.
                        if (isNextSymOffset(i, '"')) {
                            isEnd = true;
                        }
                    }

                }
                marker = marker + i + 1;
                curLexeme.setType(9);
                curLexeme.setValue(value.toString());

                return;
            }
            // 'null' counts only when no identifier character follows, so 'nullable' falls through
            // to readName as a name.
            if (lengthOfRest() > 3 && curPrefixIs("null")
                    && (lengthOfRest() == 4 || !Character.isJavaIdentifierPart(charAt(4)))) {
                marker += 4;
                curLexeme.setType(10);
                curLexeme.setValue("null");

                return;
            }
            // readName also takes dots, spaces and symbols such as '+' and '!', so
            // 'java.util.ArrayList' or 'list.+' each become one name lexeme.
            if (Character.isJavaIdentifierStart(charAt(0))) {
                readName();

                return;
            }
            if (isCurSym(':')) {
                marker++;
                curLexeme.setType(23);
                curLexeme.setValue(":");

                return;
            }
            // A run of '[]' pairs becomes one lexeme whose value is the pair count, e.g. '[][]'
            // gives '2'. It is tested before '[n]' so that '[' directly followed by ']' is not
            // read as an empty length.
            if (lengthOfRest() > 1 && curPrefixIs("[]")) {
                int count = 1;
                marker = marker + 2;
                while (lengthOfRest() > 1 && curPrefixIs("[]")) {
                    count++;
                    marker = marker + 2;
                }
                curLexeme.setType(28);
                curLexeme.setValue(String.valueOf(count));

                return;
            }
            // Yields the unchecked text between the brackets as a type-16 lexeme, which
            // readNewInstance parses as an array length; the guard requires at least '[', one
            // character and ']'.
            if (lengthOfRest() > 2 && isCurSym('[')) {
                marker++;
                int i = 0;
                String num = "";
                for (i = 0; i < lengthOfRest() && !isNextSymOffset(i, ']'); i++) {
                    num = num + charAt(i);
                }
                marker = marker + i + 1;
                curLexeme.setType(16);
                curLexeme.setValue(num);

                return;
            }
            if (isCurSym('*')) {
                marker++;
                curLexeme.setType(12);
                curLexeme.setValue("*");

                return;
            }
            if (isCurSym('+')) {
                marker++;
                curLexeme.setType(25);
                curLexeme.setValue("+");

                return;
            }
            if (isCurSym('^')) {
                marker++;
                curLexeme.setType(26);
                curLexeme.setValue("^");

                return;
            }
            if (isCurSym('!')) {
                marker++;
                curLexeme.setType(27);
                curLexeme.setValue("!");

                return;
            }
            if (isCurSym('&')) {
                marker++;
                curLexeme.setType(11);
                curLexeme.setValue("&");

                return;
            }
            // A character matched by none of the branches above ends the parse, reporting its
            // position.
            throw new ParseError("The lexeme beginning with \"" + curSym(1) + "\" at position " + marker
                    + " doesn't exist");
        } else {
            // End of input is signalled by curLexeme becoming null, which the read methods test to
            // stop loops and report missing lexemes.
            curLexeme = null;
        }
    }

    private char charAt(int i) {
        return strIn.charAt(marker + i);
    }

    /**
     * Takes every character up to the first of ':({,)}=@[%' or the end; it does not test the first
     * character, so callers decide when a name may start.
     */
    private void readName() {
        int i = 0;
        for (i = 0; i < lengthOfRest() && ":({,)}=@[%".indexOf(charAt(i)) == -1; i++) {
        }

        curLexeme.setType(14);
        // The value is taken before marker advances because nextSymOffset counts from marker.
        curLexeme.setValue(nextSymOffset(0, i));
        marker = marker + i;
    }

    /**
     * Reads an optional '-' and the digits, then a suffix picks the type: 'b' byte, 's' short, 'l'
     * long, 'f' float, 'd' double, none int; e.g. '12l' gives a long lexeme '12'. Conversion and
     * range checks happen later in readExpression.
     */
    private void readNumberLexeme() throws ParseError {
        StringBuilder num = new StringBuilder();
        int i = 0;
        if (isCurSym('-')) {
            i = 1;
            num.append('-');
        }
        while (i < lengthOfRest() && Character.isDigit(charAt(i))) {
            num.append(charAt(i));
            i++;
        }
        marker = marker + i;

        // i restarts at zero because marker now points just past the digits and charAt is relative
        // to marker.
        i = 0;

        if (marker < strIn.length()) {
            if (isCurSym('b')) {
                marker++;
                curLexeme.setType(2);
                curLexeme.setValue(num.toString());

                return;
            }
            if (isCurSym('s')) {
                marker++;
                curLexeme.setType(3);
                curLexeme.setValue(num.toString());

                return;
            }
            if (isCurSym('l')) {
                marker++;
                curLexeme.setType(5);
                curLexeme.setValue(num.toString());

                return;
            }
            if (isCurSym('f')) {
                marker++;
                curLexeme.setType(6);
                curLexeme.setValue(num.toString());

                return;
            }
            if (isCurSym('d')) {
                marker++;
                curLexeme.setType(7);
                curLexeme.setValue(num.toString());

                return;
            }
            // A fraction needs an f or d suffix: '3.5f' stops at the '.', appends it, moves marker
            // past it, collects '5', sees 'f' and yields float '3.5'. The loop also accepts 'E'
            // and '-', so '1.5E-3d' reads as double '1.5E-3'.
            if (isCurSym('.')) {
                num.append('.');
                marker++;
                while (i < lengthOfRest() && (Character.isDigit(charAt(i)) || charAt(i) == 'E' || charAt(i) == '-')) {
                    num.append(charAt(i));
                    i++;
                }
                // Reaching the end inside the fraction is an error even when the digits were
                // valid, since the suffix is mandatory.
                if (i >= lengthOfRest()) {
                    throw new ParseError("Incorrect float or double: the end of the file is reached, but there is no sign f or d");
                }
                marker = marker + i;
                if (isCurSym('f')) {
                    marker++;
                    curLexeme.setType(6);
                    curLexeme.setValue(num.toString());

                    return;
                }
                if (isCurSym('d')) {
                    marker++;
                    curLexeme.setType(7);
                    curLexeme.setValue(num.toString());

                    return;
                }

                throw new ParseError("Incorrect format of Float or Double at position " + marker);
            }
        }

        // Without a suffix the digits form an int lexeme, including when the input ends right
        // after them.
        curLexeme.setType(4);
        curLexeme.setValue(num.toString());
    }

    /**
     * Reads a comma-separated list and stops at '}', ')' or end of input without consuming the
     * terminator, so argList can check for ')' itself. The '%' header and a leading 'owner...'
     * statement are tried first whenever the list starts with them, argument lists included.
     */
    private ArrayList<Object> readExpressions() throws ParseError {
        ArrayList<Object> result = new ArrayList<Object>();

        if (curLexeme.getType() == 13) { // '%'
            readAliasDefinitions();
        }
        // With expStack empty, eval() gives the decoder itself as the target of this property
        // statement.
        if (curLexeme != null && curLexeme.getType() == 14 && curLexeme.getValue().startsWith("owner")) {
            readProperty();
        }

        result.add(readExpression());

        while (curLexeme != null && curLexeme.getType() != 20
                && curLexeme.getType() != 22) { // if current lexeme isn't equal to '}' or ')'
            if (curLexeme.getType() == 18) {
                readCurLexeme();
                result.add(readExpression());
            } else if (curLexeme.getType() == 17) {
                Object o = null;
                while (curLexeme != null && curLexeme.getType() == 17) {
                    o = readObjectRef();
                }
                result.set(result.size() - 1, o);
            } else {
                throw new ParseError("The lexeme at position " + (marker - curLexeme.getValue().length())
                        + " must be comma rather than " + curLexeme.getValue());
            }
        }

        return result;
    }

    /**
     * Reads '%n:package, n:package%', e.g. '%0:java.util,1:java.awt%' stores 'java.util' at index
     * 0 and 'java.awt' at index 1.
     */
    private void readAliasDefinitions() throws ParseError {
        readCurLexeme();
        readAliasDefinition();
        while (curLexeme != null && curLexeme.getType() != 13) {
            if (curLexeme.getType() != 18) {
                throw new ParseError("The lexeme at position " + (marker - curLexeme.getValue().length())
                        + " must be comma rather than " + curLexeme.getValue());
            }
            readCurLexeme();
            readAliasDefinition();
        }

        // Consumes the closing '%' so curLexeme lands on the first expression.
        readCurLexeme();
    }

    private void readAliasDefinition() throws ParseError {
        if (curLexeme == null) {
            throw new ParseError("There is no number following sign %");
        }
        // The number is only checked to be an int lexeme; its value is never used.
        if (curLexeme.getType() != 4) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be a number");
        }
        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no colon following number");
        }
        if (curLexeme.getType() != 23) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be a colon");
        }
        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no package name following colon");
        }
        if (curLexeme.getType() != 14) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be a package name");
        }
        // Appended in order, so the list position, not the number read earlier, is what readAlias
        // looks up.
        aliases.add(curLexeme.getValue());
        readCurLexeme();
    }

    /**
     * Literal branches convert the lexeme text and then advance; compound branches hand over to a
     * reader that advances itself. Conversion failures become ParseError, so '300b' fails here
     * rather than in the lexer.
     */
    private Object readExpression() throws ParseError {
        if (curLexeme.getType() == 15) {
            return readNewInstance();
        }
        if (curLexeme.getType() == 17) {
            return readObjectRef();
        }
        if (curLexeme.getType() == 1) {
            // Any value other than '<T' is false; the lexer admits only '<T' and '<F'.
            boolean b = curLexeme.getValue().equals("<T");
            readCurLexeme();
            return b;
        }
        if (curLexeme.getType() == 2) {
            byte by;
            try {
                by = Byte.parseByte(curLexeme.getValue());
            } catch (NumberFormatException e) {
                throw new ParseError("Incorrect format of byte " + curLexeme.getValue());
            }
            readCurLexeme();
            return by;
        }
        if (curLexeme.getType() == 3) {
            short sh;
            try {
                sh = Short.parseShort(curLexeme.getValue());
            } catch (NumberFormatException e) {
                throw new ParseError("Incorrect format of short " + curLexeme.getValue());
            }
            readCurLexeme();
            return sh;
        }
        if (curLexeme.getType() == 4) {
            int i;
            try {
                i = Integer.parseInt(curLexeme.getValue());
            } catch (NumberFormatException e) {
                throw new ParseError("Incorrect format of integer " + curLexeme.getValue());
            }
            readCurLexeme();
            return i;
        }
        if (curLexeme.getType() == 5) {
            long l;
            try {
                l = Long.parseLong(curLexeme.getValue());
            } catch (NumberFormatException e) {
                throw new ParseError("Incorrect format of long " + curLexeme.getValue());
            }
            readCurLexeme();
            return l;
        }
        if (curLexeme.getType() == 6) {
            float f;
            try {
                f = Float.parseFloat(curLexeme.getValue());
            } catch (NumberFormatException e) {
                throw new ParseError("Incorrect format of float " + curLexeme.getValue());
            }
            readCurLexeme();
            return f;
        }
        if (curLexeme.getType() == 7) {
            double d;
            try {
                d = Double.parseDouble(curLexeme.getValue());
            } catch (NumberFormatException e) {
                throw new ParseError("Incorrect format of double " + curLexeme.getValue());
            }
            readCurLexeme();
            return d;
        }
        if (curLexeme.getType() == 8) {
            // A char lexeme always holds exactly one character.
            char c = curLexeme.getValue().charAt(0);
            readCurLexeme();
            return c;
        }
        if (curLexeme.getType() == 9) {
            String s = curLexeme.getValue();
            readCurLexeme();
            return s;
        }
        // Advances and returns null, which callers add to lists as an ordinary element.
        if (curLexeme.getType() == 10) {
            readCurLexeme();
            return null;
        }
        if (curLexeme.getType() == 12) {
            return readClassOrField();

        }
        if (curLexeme.getType() == 11) {
            return readEnum();
        }
        if (curLexeme.getType() == 27) {
            return readObjectReturnedByStaticMethod();
        }

        throw new ParseError("The expression beginning with lexeme " + curLexeme.getValue() + " at position "
                + (marker - curLexeme.getValue().length()) + " does not exist");
    }

    /**
     * Reads '!pkg.Cls.method' or '!%n.Cls.method', then an optional ':name', optional '(args)' and
     * optional '{statements}', and evaluates a call whose target is the class object. The name
     * splits at its last dot: 'java.lang.Integer.valueOf' gives class 'java.lang.Integer' and
     * method 'valueOf'.
     */
    private Object readObjectReturnedByStaticMethod() throws ParseError {
        String className;
        String methodName;

        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no static method name following sign !");
        }
        if (curLexeme.getType() != 14 && curLexeme.getType() != 13) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be the name of the static method");
        }
        if (curLexeme.getType() == 13) {
            String fullName = readAlias();
            // readAlias joins package and name with a dot, so the split always finds one;
            // '%0.Math.max' with alias 'java.lang' gives class 'java.lang.Math' and method 'max'.
            className = fullName.substring(0, fullName.lastIndexOf('.'));
            methodName = fullName.substring(fullName.lastIndexOf('.') + 1);
        } else {
            if (curLexeme.getValue().lastIndexOf('.') == -1) { // at least one dot necessary
                throw new ParseError("Incorrect name of the static method: " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()));
            }
            className = curLexeme.getValue().substring(0, curLexeme.getValue().lastIndexOf('.'));
            methodName = curLexeme.getValue().substring(curLexeme.getValue().lastIndexOf('.') + 1);
        }
        // A trailing or leading dot leaves an empty method or class name, rejected here.
        if (methodName == null || className == null || methodName.equals("") || className.equals("")) {
            throw new ParseError("Incorrect name of the static method: " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()));
        }
        readCurLexeme();

        // The ':name' comes before the arguments, and the expression is registered before its
        // statement block is read, so statements inside the block can refer to it with '@name'.
        String defRef = readDefRef();

        MutableExpression e = new MutableExpression(nameConverter);
        ArrayList<Object> args = argList();

        // The class is resolved after the arguments are read; a failed lookup goes to the
        // exception listener and leaves a null target.
        e.setTarget(classForName(nameConverter.demapClassName(className)));
        e.setMethodName(methodName);
        if (args != null) {
            for (Object arg : args) {
                e.addArg(arg);
            }
        }
        if (defRef != null) {
            environment.put(defRef, e);
        }
        e = getExpressionWithStatements(e);

        // Evaluation failures also go to the listener and make the call's value null.
        return getValue(e);
    }

    private Object readObjectRef() throws ParseError {
        Expression e;

        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no object reference name following sign @");
        }
        if (curLexeme.getType() != 14) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be the name of the object reference");
        }
        e = environment.get(curLexeme.getValue());
        readCurLexeme();

        return getValue(e);
    }

    /**
     * '&pkg.Enum.CONST' builds valueOf on the enum class with the class and the constant name as
     * arguments, e.g. '&java.util.concurrent.TimeUnit.SECONDS'. Unlike the '!' form, no ':name',
     * arguments or block are read here.
     */
    private Object readEnum() throws ParseError {
        String className;
        String enumName;

        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no enum name following sign &");
        }
        if (curLexeme.getType() != 14 && curLexeme.getType() != 13) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be the name of enum");
        }
        // fully-qualified name of enum has at least one dot. Therefore find last dot
        if (curLexeme.getType() == 13) {
            String fullName = readAlias();
            className = fullName.substring(0, fullName.lastIndexOf('.'));
            enumName = fullName.substring(fullName.lastIndexOf('.') + 1);
        } else {
            if (curLexeme.getValue().lastIndexOf('.') == -1) {
                throw new ParseError("Incorrect name of enum: " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()));
            }
            className = curLexeme.getValue().substring(0, curLexeme.getValue().lastIndexOf('.'));
            enumName = curLexeme.getValue().substring(curLexeme.getValue().lastIndexOf('.') + 1);
        }

        MutableExpression e = new MutableExpression(nameConverter);
        e.setTarget(classForName(nameConverter.demapClassName(className)));
        e.setMethodName("valueOf");
        e.addArg(classForName(nameConverter.demapClassName(className)));
        e.addArg(enumName);
        readCurLexeme();

        return getValue(e);
    }

    /**
     * '*pkg.Cls.class' becomes a Class.forName call on the name before '.class'; any other
     * '*pkg.Cls.NAME', e.g. '*java.lang.Integer.MAX_VALUE', reads the public field NAME at once
     * and stores its value on the expression.
     */
    private Object readClassOrField() throws ParseError {
        String fullName;

        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no class or field name following sign *");
        }
        if (curLexeme.getType() != 14 && curLexeme.getType() != 13) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be the name of class or field");
        }
        fullName = curLexeme.getValue();
        if (curLexeme.getType() == 13) {
            fullName = readAlias();
        } else if (curLexeme.getValue().lastIndexOf('.') == -1) {
            throw new ParseError("Incorrect name of class or field " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()));
        }
        MutableExpression e = new MutableExpression(nameConverter);

        // fully-qualified name has at least one dot. -> find last dot
        int lastDotIndex = fullName.lastIndexOf('.');
        // Here the class is named by a string argument to forName rather than resolved through
        // classForName, so ldr is not passed for this form.
        if (fullName.endsWith(".class")) {
            e.setTarget(Class.class);
            e.setMethodName("forName");
            e.addArg(nameConverter.demapClassName(fullName.substring(0, lastDotIndex))); // class name without ".class"
        } else {
            String className = fullName.substring(0, lastDotIndex);
            String fieldName = fullName.substring(lastDotIndex + 1);
            e.setTarget(classForName(nameConverter.demapClassName(className)));
            // The field is read now, during parsing; a missing class or field is reported to the
            // listener and leaves the value null.
            e.setValue(getFieldValue(e.getTarget(), fieldName));
        }
        readCurLexeme();

        return getValue(e);
    }

    /**
     * Reads comma-separated statements up to '}', ')' or end without consuming the terminator;
     * getExpressionWithStatements checks that it is '}'.
     */
    private void readStatements() throws ParseError {
        readStatement();

        while (curLexeme != null && curLexeme.getType() != 20
                && curLexeme.getType() != 22) {
            if (curLexeme.getType() != 18) {
                throw new ParseError("The lexeme at position " + (marker - curLexeme.getValue().length())
                        + " must be comma rather than " + curLexeme.getValue());
            }
            readCurLexeme();
            readStatement();
        }
    }

    /**
     * All statement kinds act on the value of the expression on top of expStack, or on the decoder
     * when the stack is empty.
     */
    private void readStatement() throws ParseError {
        if (curLexeme.getType() == 14) {
            readProperty();
        } else if (curLexeme.getType() == 4) {
            readIndexedGetterOrSetter();
        } else if (curLexeme.getType() == 25 || curLexeme.getType() == 26
                || curLexeme.getType() == 27) {
            readMethod();
        } else {
            throw new ParseError("The statement beginning with lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " does not exist");
        }
    }

    /**
     * '+' calls add, '^' calls put, '!name' calls name, e.g. '+("x")' calls add("x"). A type-27
     * lexeme with a longer value comes from readProperty, which stores '!clear' from a dotted name
     * such as 'list.!clear'. The result is evaluated but not returned, so the call runs for its
     * effect on the target.
     */
    private void readMethod() throws ParseError {
        String methodName;

        if (curLexeme.getType() == 25) {
            methodName = "add";
        } else if (curLexeme.getType() == 26) {
            methodName = "put";
        } else if (curLexeme.getType() == 27 && curLexeme.getValue().length() > 1) {
            String lexemeValue = curLexeme.getValue();
            methodName = lexemeValue.substring(1, lexemeValue.length());
        } else {
            // A plain '!' from the lexer is followed by the method name as its own lexeme.
            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("There is no method name at the end of the file");
            }
            if (curLexeme.getType() != 14) {
                throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()) + " must be the name of the method");
            }
            methodName = curLexeme.getValue();
        }
        // Moves past the operator or name lexeme so that ':name' and '(' can follow.
        readCurLexeme();
        String defRef = readDefRef();
        MutableExpression e = new MutableExpression(nameConverter);
        ArrayList<Object> args = argList();

        // The target is the current top of expStack, or the decoder when the stack is empty.
        e.setTarget(eval());
        e.setMethodName(methodName);
        if (args != null) {
            for (Object arg : args) {
                e.addArg(arg);
            }
        }
        if (defRef != null) {
            environment.put(defRef, e);
        }
        e = getExpressionWithStatements(e);

        getValue(e);

    }

    /**
     * A plain name 'p' reads or writes property p of the current target: 'p=expr' adds expr as the
     * argument, otherwise p may carry ':name' and '{statements}'. A dotted 'a.b.p' first pushes a
     * property expression for each segment but the last, each targeting the value of the one
     * before, so p applies to the value of a.b; these are popped and evaluated afterwards.
     */
    private void readProperty() throws ParseError {
        String propName = curLexeme.getValue();
        String properties[] = null;

        if (curLexeme.getValue().indexOf('.') != -1) {
            properties = curLexeme.getValue().split("\\.");
            // split drops trailing empty strings, so a name like 'a.' yields one part and is
            // rejected.
            if (properties.length == 1) {
                throw new ParseError("Incorrect lexeme " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()));
            }
            for (int i = 0; i < properties.length - 1; i++) {
                MutableExpression e = new MutableExpression(nameConverter);
                e.setProperty(properties[i]);
                e.setTarget(eval());
                expStack.add(e);
            }
            // A final segment starting with '+', '^' or '!' turns the dotted name into a method
            // call on the chained target, e.g. 'items.+(1)' calls add(1) on the value of property
            // items.
            char c = properties[properties.length - 1].charAt(0);
            if (c == '+') {
                curLexeme.setType(25);
            } else if (c == '^') {
                curLexeme.setType(26);
            } else if (c == '!') {
                curLexeme.setType(27);
                curLexeme.setValue(properties[properties.length - 1]);
            }
            if (c == '+' || c == '^' || c == '!') {
                // '+' and '^' must stand alone in the last segment, while '!' may carry the method
                // name.
                if (!(c == '+' || c == '^') || properties[properties.length - 1].length() <= 1) {
                    readMethod();
                    for (int i = 0; i < properties.length - 1; i++) {
                        getValue(pop(expStack));
                    }
                } else {
                    throw new ParseError("Incorrect lexeme " + curLexeme.getValue() + " at position "
                            + (marker - curLexeme.getValue().length()));
                }
                return;
            }
            propName = properties[properties.length - 1];
        }

        readCurLexeme();
        // The ':name' is registered before '=' or the statement block is read, so later lexemes in
        // the same statement can refer to it.
        String defRef = readDefRef();
        MutableExpression e = new MutableExpression(nameConverter);
        e.setProperty(propName);
        e.setTarget(eval());

        if (defRef != null) {
            environment.put(defRef, e);
        }

        if (curLexeme != null && curLexeme.getType() == 24) {

            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("At the end of the file there must be an expression following sign =");
            }
            // With '=', the right-hand expression becomes the argument and no statement block is
            // read.
            Object sExp = readExpression();

            e.addArg(sExp);
        } else {
            e = getExpressionWithStatements(e);
        }

        getValue(e);
        // Pops and evaluates the segment expressions pushed for a dotted name, innermost first.
        if (properties != null) {
            for (int i = 0; i < properties.length - 1; i++) {
                getValue(pop(expStack));
            }
        }
    }

    /**
     * An int lexeme n starts an indexed statement on the current target, carrying n as both
     * property and first argument. 'n=expr' adds the value as a second argument; 'n:' evaluates
     * with n alone and may be followed by a statement block acting on the element.
     */
    private void readIndexedGetterOrSetter() throws ParseError {
        int index;
        try {
            index = Integer.parseInt(curLexeme.getValue());
        } catch (NumberFormatException e) {
            throw new ParseError("Incorrect format of integer " + curLexeme.getValue());
        }

        readCurLexeme();

        MutableExpression e = new MutableExpression(nameConverter);
        e.setProperty(index);
        e.setTarget(eval());
        e.addArg(index);

        if (curLexeme.getType() == 24) {
            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("At the end of the file there must be an expression following sign =");
            }
            Object sExp = readExpression();

            e.addArg(sExp);
            getValue(e);
        } else if (curLexeme.getType() == 23) {
            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("At the end of the file there must be an object reference following sign :");
            }
            String defRef = readDefRef();
            if (defRef != null) {
                environment.put(defRef, e);
            }
            e = getExpressionWithStatements(e);
            getValue(e);
        } else {
            throw new ParseError("The lexeme at position " + (marker - curLexeme.getValue().length())
                    + " must be = or : rather than " + curLexeme.getValue());
        }
    }

    /**
     * '#Cls(args)' builds a 'new' expression on the resolved class. '#Cls[len]' builds one on
     * Array.class with element class and length, and a '[]' run after the optional ':name' makes
     * the element an array type: '#int[3][]' gives element class name '[I' and length 3. A
     * '{statements}' block may follow either form.
     */
    private Object readNewInstance() throws ParseError {
        String arrayDimension = null;

        readCurLexeme();
        if (curLexeme == null) {
            throw new ParseError("There is no object or array name following sign #");
        }
        if (curLexeme.getType() != 14 && curLexeme.getType() != 13) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be the name of the object class");
        }
        String className = curLexeme.getValue();
        if (curLexeme.getType() == 13) {
            className = readAlias();
        }

        readCurLexeme();

        if (curLexeme != null && curLexeme.getType() == 16) {
            arrayDimension = curLexeme.getValue();
            readCurLexeme();
        }
        String defRef = readDefRef();
        MutableExpression e = new MutableExpression(nameConverter);

        e.setMethodName("new");
        if (arrayDimension != null) {

            if (curLexeme != null && curLexeme.getType() == 28) {
                // The count cannot fail to parse, since the lexer writes it from a counter.
                int dim = Integer.parseInt(curLexeme.getValue());
                readCurLexeme();
                className = processMultidimensionalArrayType(nameConverter.demapClassName(className), dim);
            }

            e.setTarget(Array.class);
            e.addArg(classForName(nameConverter.demapClassName(className)));
            try {
                e.addArg(Integer.parseInt(arrayDimension)); // create array of this length
            } catch (NumberFormatException e1) {
                throw new ParseError("Incorrect format of integer dimension " + arrayDimension);
            }
        } else {
            e.setTarget(classForName(nameConverter.demapClassName(className)));
            ArrayList<Object> args = argList();
            if (args != null) {
                for (Object arg : args) {
                    e.addArg(arg);
                }
            }
        }
        if (defRef != null) {
            environment.put(defRef, e);
        }
        e = getExpressionWithStatements(e);

        return getValue(e);
    }

    /**
     * Called with curLexeme on '%' and marker just past it. Reads 'n.' straight from strIn, then
     * the class name with readName, and joins the aliased package to it: '%1.Color' with aliases
     * 'java.util' and 'java.awt' gives 'java.awt.Color'. curLexeme is left on the name, so callers
     * still call readCurLexeme.
     */
    private String readAlias() throws ParseError {
        String packageName;
        String str;
        str = readIntAndDot();
        try {
            int number = Integer.parseInt(str);
            // Only digits are collected, so the number is never negative; an empty digit run fails
            // parseInt and is reported as a bad integer.
            if (number >= aliases.size()) {
                throw new ParseError("Alias definition with number " + number + " does not exist");
            }
            packageName = aliases.get(number);
        } catch (NumberFormatException e) {
            throw new ParseError("Incorrect format of integer " + str);
        }
        readName();
        if (curLexeme == null) {
            throw new ParseError("There is no object or array name following number");
        }
        if (curLexeme.getType() != 14) {
            throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                    + (marker - curLexeme.getValue().length()) + " must be the name of the object class");
        }

        return packageName + "." + curLexeme.getValue();
    }

    /**
     * Collects the digits at marker, requires a '.' after them and at least one character after
     * the dot, and leaves marker on that character.
     */
    private String readIntAndDot() throws ParseError {
        String num = "";
        int i = 0;
        for (i = 0; i < lengthOfRest() && Character.isDigit(charAt(i)); i++) {
            num = num + charAt(i);
        }
        if (i >= lengthOfRest()) {
            throw new ParseError("Incorrect format of alias: the end of the file is reached, but there is no sign . or number");
        }
        marker = marker + i;
        if (isCurSym('.')) {
            marker++;
        } else {
            throw new ParseError("The sign " + curSym(1) + " at position " + marker + " must be a dot");
        }
        if (lengthOfRest() == 0) {
            throw new ParseError("Incorrect format of alias: the end of the file is reached, but there is no object name");
        }

        return num;
    }

    /**
     * Builds a JVM array class name with dim dimensions: primitives map to their one-letter codes,
     * other classes to 'L' name ';', e.g. ('java.lang.String', 2) gives '[[Ljava.lang.String;'.
     */
    private String processMultidimensionalArrayType(String className, int dim) {
        String name = "";

        for (int i = 0; i < dim; i++) {
            name = name + "[";
        }
        if (className.equals("boolean")) {
            name = name + "Z";
        } else if (className.equals("byte")) {
            name = name + "B";
        } else if (className.equals("char")) {
            name = name + "C";
        } else if (className.equals("double")) {
            name = name + "D";
        } else if (className.equals("float")) {
            name = name + "F";
        } else if (className.equals("int")) {
            name = name + "I";
        } else if (className.equals("long")) {
            name = name + "J";
        } else if (className.equals("short")) {
            name = name + "S";
        } else {
            name = name + "L" + className + ";";
        }

        return name;
    }

    /**
     * Returns the name of an optional ':name' at curLexeme, consuming both lexemes, or null with
     * nothing consumed when curLexeme is not ':'.
     */
    private String readDefRef() throws ParseError {
        String defRef = null;

        if (curLexeme != null && curLexeme.getType() == 23) {
            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("There is no object reference name following sign :");
            }
            if (curLexeme.getType() != 14) {
                throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()) + " must be the name of the reference to an object");
            }
            defRef = curLexeme.getValue();
            readCurLexeme();
        }

        return defRef;
    }

    /**
     * Returns null when no '(' follows, which callers treat as no arguments; otherwise the closing
     * ')' is required. An empty '()' reaches readExpression on ')' and fails, since
     * readExpressions always reads one expression.
     */
    private ArrayList<Object> argList() throws ParseError {
        ArrayList<Object> args = null;

        if (curLexeme != null && curLexeme.getType() == 21) {
            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("There are no expressions following sign (");
            }
            args = readExpressions();
            if (curLexeme == null) {
                throw new ParseError("The last lexeme must be )");
            }
            if (curLexeme.getType() == 22) {
                readCurLexeme();
            } else {
                throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()) + " must be )");
            }
        }

        return args;
    }

    /**
     * When '{' follows, pushes e so eval() gives its value as the target of each statement, reads
     * the statements, requires '}' and pops the top entry, which is e again when the statements
     * push and pop evenly. Without '{', e is returned unchanged.
     */
    private MutableExpression getExpressionWithStatements(MutableExpression e) throws ParseError {
        MutableExpression d = e;

        if (curLexeme != null && curLexeme.getType() == 19) {
            expStack.add(d);
            readCurLexeme();
            if (curLexeme == null) {
                throw new ParseError("There are no statements following sign {");
            }

            readStatements();
            if (curLexeme == null) {
                throw new ParseError("The last lexeme must be }");
            }
            if (curLexeme.getType() == 20) {
                readCurLexeme();
            } else {
                throw new ParseError("The lexeme " + curLexeme.getValue() + " at position "
                        + (marker - curLexeme.getValue().length()) + " must be }");
            }
            d = pop(expStack);
        }

        return d;
    }

    /**
     * Returns the top-level values in input order, one per call; calling it more times than there
     * were values makes the list throw IndexOutOfBoundsException.
     */
    public Object getObject() {
        if (objects == null) {
            return null;
        }
        return objects.get(itemsRead++);
    }

    /**
     * Any exception from the value resolver goes to the decoder's exception listener and becomes
     * null, so parsing continues with a null value instead of stopping.
     */
    private Object getValue(Expression exp) {
        try {
            return decoder.getValueResolver().getValue(exp);
        } catch (Exception e) {
            decoder.getExceptionListener().exceptionThrown(e);
            return null;
        }
    }

    /**
     * Removes and returns the last entry; on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    private MutableExpression pop(ArrayList<MutableExpression> v) {
        final int last = v.size() - 1;
        MutableExpression result = v.get(last);
        v.remove(last);

        return result;
    }

    /**
     * The value of the innermost open expression, or the decoder itself at top level.
     */
    private Object eval() {
        if (expStack.isEmpty()) {
            return decoder;
        } 

        return getValue(expStack.get(expStack.size() - 1));
    }

    /**
     * For a Class target the public field is looked up on that class, and Field.get ignores the
     * target argument for static fields. A null target throws inside the try and is reported like
     * any other failure.
     */
    private Object getFieldValue(Object target, String fieldName) {
        try {
            Class<? extends Object> type = target.getClass();

            if (type == Class.class) {
                type = (Class<?>)target;
            }
            Field f = type.getField(fieldName);
            
            return f.get(target);
        } catch (Exception e) {
            decoder.getExceptionListener().exceptionThrown(e);

            return null;
        }
    }

    /**
     * Only ClassNotFoundException is caught and turned into null after reporting; other exceptions
     * from the resolver propagate.
     */
    private Object classForName(String name) {
        try {
            return decoder.getClassResolver().classForName(name, ldr);
        } catch (ClassNotFoundException e) {
            decoder.getExceptionListener().exceptionThrown(e);

            return null;
        }
    }

    public NameConverter getNameConverter() {
        return nameConverter;
    }

    /**
     * Affects only expressions and names read afterwards, since each MutableExpression receives
     * the converter when created.
     */
    public void setNameConverter(NameConverter nameConverter) {
        this.nameConverter = nameConverter;
    }

}
