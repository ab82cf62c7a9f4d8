/*
 * Records the keyword and operand expressions of a rewritten construct and prints them back in
 * source form. Only the keyword "between" (any case) with exactly three parts gets the infix
 * layout. Any other keyword or part count falls back to a function-call layout built from each
 * part's own text.
 */
package com.melnodor.sb.expr;

import java.util.Arrays;
import java.util.List;

/**
 * The form an expression was written in before the walker rewrote it, so that it can be printed
 * back the way the user wrote it: "x between a and b" becomes (a &lt;= x) and (x &lt;= b), with a
 * Sugar holding "between" and x, a, b.
 */
public class Sugar {

    private final String keyword;
    private final List<SBExpr> parts;

    public Sugar(String keyword, SBExpr... parts) {
        this.keyword = keyword;
        // Arrays.asList gives a fixed-size view backed by the varargs array, so parts cannot be
        // added or removed through getParts.
        this.parts = Arrays.asList(parts);
    }

    public String getKeyword() {
        return keyword;
    }

    public List<SBExpr> getParts() {
        return parts;
    }

    /** The text of the original form: "x between a and b"; other keywords as "keyword(a, b)". */
    public String getStringRep() {
        // The keyword is printed as stored, so "BETWEEN" keeps its case in the output.
        if ("between".equalsIgnoreCase(keyword) && parts.size() == 3)
            return parts.get(0).getStringRep() + " " + keyword + " " + parts.get(1).getStringRep() + " and "
                    + parts.get(2).getStringRep();
        // For keyword "in" with parts a and b this builds "in(a, b)"; with no parts it builds
        // "in()".
        StringBuilder sb = new StringBuilder(keyword).append('(');
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(parts.get(i).getStringRep());
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return getStringRep();
    }
}
