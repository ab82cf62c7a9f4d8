/*
 * Holds a named parameter with a left and a right located string. get(0) returns the left value
 * and get(1) the right, which lets callers loop over both sides by index.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

public final class ParamLeftRight {
    private final LocatedString name;
    private final LocatedString left;
    private final LocatedString right;

    public ParamLeftRight(LocatedString name, LocatedString left, LocatedString right) {
        this.name = name;
        this.left = left;
        this.right = right;
    }

    public LocatedString get(int i) {
        if (i == 0) {
            return getLeft();
        }
        if (i == 1) {
            return getRight();
        }
        // Any index other than 0 or 1 throws IllegalArgumentException, with a message built from a
        // join-generator message key.
        throw new IllegalArgumentException(Msg.format(com.melnodor.sb.operators.Messages.getString("JoinGenerator.IllegalArgumentInternalError"), new Integer(i))); //$NON-NLS-1$
    }

    /**
     * @return left
     */
    public LocatedString getLeft() {
        return left;
    }

    /**
     * @return name
     */
    public LocatedString getName() {
        return name;
    }

    /**
     * @return right
     */
    public LocatedString getRight() {
        return right;
    }

}
