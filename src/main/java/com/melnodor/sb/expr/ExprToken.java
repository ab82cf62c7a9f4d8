/*
 * Identifies an expression-language operator by its grammar token type, plus lower-cased text for
 * general infix operators, and maps it back to its written form. Equality and hashing use both
 * parts, so it can key an operator table.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.gen.ExprTokenTypes;

import java.util.Objects;

/**
 * The operator of an {@link UnboundOp}: a token type of the expression grammar, plus the text for
 * general infix operators (whose type alone does not say which operator it is). It is the key of
 * the operator table.
 */
public final class ExprToken {

    private final int type;
    private final String text;

    public ExprToken(int type) {
        this(type, null);
    }

    public ExprToken(int type, String text) {
        this.type = type;
        // Text is kept only for GENERAL_INFIX tokens and is lower-cased, so "IN" and "in" make
        // equal keys. For every other type the text is dropped, and equality rests on the type
        // alone.
        this.text = type == ExprTokenTypes.GENERAL_INFIX && text != null ? text.toLowerCase() : null;
    }

    public int getType() {
        return type;
    }

    /** The operator as written in expressions ("+", "and", "in", ...). */
    public String getText() {
        // Stored text wins; other types are spelled from the fixed table below.
        if (text != null)
            return text;
        switch (type) {
        case ExprTokenTypes.PLUS: return "+";
        case ExprTokenTypes.MINUS: return "-";
        case ExprTokenTypes.TIMES: return "*";
        case ExprTokenTypes.DIV: return "/";
        case ExprTokenTypes.MOD: return "%";
        case ExprTokenTypes.LITERAL_or: return "or";
        case ExprTokenTypes.LITERAL_and: return "and";
        case ExprTokenTypes.LITERAL_not: return "not";
        case ExprTokenTypes.LITERAL_if: return "if";
        case ExprTokenTypes.EQ: return "==";
        case ExprTokenTypes.EQ3: return "===";
        case ExprTokenTypes.NE: return "!=";
        case ExprTokenTypes.LANGLE: return "<";
        case ExprTokenTypes.LE: return "<=";
        case ExprTokenTypes.RANGLE: return ">";
        case ExprTokenTypes.GE: return ">=";
        // A type without a spelling prints as its number in angle brackets, for example "<57>" for
        // type 57.
        default: return "<" + type + ">";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExprToken))
            return false;
        ExprToken that = (ExprToken) o;
        return type == that.type && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: tokens with equal type and text always get equal hashes.
        return type * 31 + (text == null ? 0 : text.hashCode());
    }

    @Override
    public String toString() {
        return getText();
    }
}
