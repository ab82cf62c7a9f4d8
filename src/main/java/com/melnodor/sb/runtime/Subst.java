/*
 * A static helper that rewrites every match of a regular expression with text computed by a
 * callback.
 */
package com.melnodor.sb.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular-expression substitution where the replacement of each match is computed.
 */
public final class Subst {
    private Subst() {
    }

    /** Computes the replacement text of one match. */
    public interface Substitution {
        String substitute(Matcher matcher);
    }

    /** @return input with every match of pattern replaced by what subst gives for it (taken literally) */
    public static String subst(CharSequence input, Pattern pattern, Substitution subst) {
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String r = subst.substitute(m);
            // quoteReplacement makes '$' and '\' in the computed text literal instead of group
            // references. A null result deletes the match. For example, with \d+ and a callback
            // that doubles the number, "a2b10" becomes "a4b20".
            m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? "" : r));
        }
        // Copies the text after the last match, or the whole input when nothing matched.
        m.appendTail(sb);
        return sb.toString();
    }
}
