/*
 * Recursive-descent parser over one string that moves a single cursor, pos, through it. The two
 * entry points go down through schema, fields, type and ident, and each step skips whitespace
 * before it looks at a character. Since pos only moves forward, apart from the reset that points
 * an error at a bad type word, each instance reads its text once. Errors carry the whole text and
 * the cursor position at the point of failure.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the text form of a schema or type (see {@link Schema}):
 * <pre>
 * schema := [name] "(" [field ("," field)*] ")"
 * field  := name type
 * type   := simple | ["tuple"] schema | "list" "(" type ")" | "function" "(" fields ")" "-&gt;" type | "@" name
 * </pre>
 * Names are identifiers or #"quoted" text; type keywords are case-insensitive.
 */
final class SchemaTextParser {
    private final String text;
    /**
     * Index of the next unread character, shared and advanced by every method below.
     */
    private int pos;

    SchemaTextParser(String text) {
        this.text = text;
    }

    /** Reads a whole schema; the text must hold nothing else. */
    Schema parseSchema(String name) throws StreamBaseException {
        skip();
        String n = name;
        // A leading name is read only when the text does not open with '(': "point(x int)" is
        // named point, while "(x int)" takes the name parameter.
        if (pos < text.length() && text.charAt(pos) != '(')
            n = ident();
        Schema s = schema(n);
        skip();
        if (pos != text.length())
            throw error("unexpected text after the schema");
        return s;
    }

    /** Reads a whole type; the text must hold nothing else. */
    CompleteDataType parseType() throws StreamBaseException {
        CompleteDataType t = type();
        skip();
        if (pos != text.length())
            throw error("unexpected text after the type");
        return t;
    }

    private Schema schema(String name) throws StreamBaseException {
        return new Schema(name, fields());
    }

    private List<Schema.Field> fields() throws StreamBaseException {
        expect('(');
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        skip();
        // "()" gives an empty field list.
        if (peek() == ')') {
            pos++;
            return fields;
        }
        while (true) {
            String fname = ident();
            CompleteDataType t = type();
            fields.add(new Schema.Field(fname, t));
            skip();
            // The separator is consumed before it is checked. At the end of the text peek gives
            // '\0', so a truncated list fails the ',' test.
            char c = peek();
            pos++;
            if (c == ')')
                return fields;
            if (c != ',')
                throw error("expected ',' or ')'");
        }
    }

    private CompleteDataType type() throws StreamBaseException {
        skip();
        char c = peek();
        // A bare '(' opens an unnamed tuple. If "->" follows its ')', the fields were a function's
        // arguments instead, as in "(a int) -> long".
        if (c == '(') {
            List<Schema.Field> fs = fields();
            skip();
            if (text.startsWith("->", pos)) {
                pos += 2;
                return CompleteDataType.forFunction(new Schema(null, fs), type());
            }
            return CompleteDataType.forTuple(new Schema(null, fs));
        }
        if (c == '@') {
            pos++;
            return CompleteDataType.forCapture(ident());
        }
        int start = pos;
        String word = ident();
        DataType dt = DataType.forName(word);
        if (dt == null) {
            // The cursor goes back to the start of the word so the error position points at the
            // unknown name, not past it.
            pos = start;
            throw error("unknown type \"" + word + "\"");
        }
        switch (dt) {
        case TUPLE:
            return CompleteDataType.forTuple(schema(null));
        case LIST: {
            expect('(');
            CompleteDataType et = type();
            expect(')');
            return CompleteDataType.forList(et);
        }
        case FUNCTION: {
            List<Schema.Field> fs = fields();
            skip();
            if (!text.startsWith("->", pos))
                throw error("expected '->' and the return type");
            pos += 2;
            return CompleteDataType.forFunction(new Schema(null, fs), type());
        }
        case CAPTURE:
            // After its keyword a capture still needs '@' and a name, giving the same type as the
            // short "@name" form.
            expect('@');
            return CompleteDataType.forCapture(ident());
        default:
            skip();
            // string(30) and the like: an old size, ignored
            if (dt == DataType.STRING && peek() == '(') {
                // For "string(30)" the '(' is at 6 and close is 9; "30" matches, so pos becomes
                // 10. "\\d*" also accepts "string()". For other contents pos stays on '(' and the
                // caller then fails on it.
                int close = text.indexOf(')', pos);
                if (close > 0 && text.substring(pos + 1, close).trim().matches("\\d*")) {
                    pos = close + 1;
                }
            }
            return CompleteDataType.forSimpleType(dt);
        }
    }

    private String ident() throws StreamBaseException {
        skip();
        // A quoted name is returned with its #" and closing quote included. It ends at the first
        // '"' after the opening, so it cannot hold a quote itself.
        if (text.startsWith("#\"", pos)) {
            int end = text.indexOf('"', pos + 2);
            if (end < 0)
                throw error("unterminated quoted name");
            String s = text.substring(pos, end + 1);
            pos = end + 1;
            return s;
        }
        int start = pos;
        // An unquoted name is letters, digits and '_', and may start with a digit.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
            pos++;
        if (start == pos)
            throw error("expected a name");
        return text.substring(start, pos);
    }

    private char peek() {
        // Returning '\0' at the end lets callers compare characters without a bounds check.
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws StreamBaseException {
        skip();
        if (peek() != c)
            throw error("expected '" + c + "'");
        pos++;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private StreamBaseException error(String what) {
        return new SchemaValidationException("Bad schema text \"" + text + "\" at position " + pos + ": " + what);
    }
}
