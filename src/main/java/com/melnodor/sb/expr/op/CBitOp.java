/*
 * Bitwise and shift operators that keep a Java operator for evaluation but print as named function
 * calls such as bitand(a, b). INT2 and LONG2 are two-argument int and long signatures. Each binary
 * operator carries its function name, which also decides equality and hashing.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

public class CBitOp {
    public static final CType[] INT2 = new CType[] { CType.INT, CType.INT };
    public static final CType[] LONG2 = new CType[] { CType.LONG, CType.LONG };

    private static class CBitArithOp extends CArithOp {
        protected String name;

        protected CBitArithOp(Location loc, String name,
                AggregateExpr left, AggregateExpr right, String javaOp) {
            // Precedence 0 goes to the superclass, but the overrides below replace both precedence
            // methods.
            super(loc, left, right, javaOp, 0);
            this.name = name;
        }

        @Override
        public String getStringRepImpl() {
            // Prints as a call, name(left, right), rather than in infix form.
            return Msg.formatSourceCode("{0}({1}, {2})",
                    name, getLeftChild().getStringRep(), getRightChild().getStringRep());
        }

        @Override
        public CArithOp copyWithDifferentChildren(List<AggregateExpr> newChildren)
        throws ExprException {
            // Keeps this operator's name and javaOp and takes the first two new children.
            return new CBitArithOp(getLocation(), name, newChildren.get(0), newChildren.get(1),
                    javaOp);
        }

        @Override
        public boolean exprEquals(TypedExpr o) {
            // Equality requires another CBitArithOp with the same name on top of the superclass
            // check.
            if (o instanceof CBitArithOp) {
                CBitArithOp that = (CBitArithOp) o;
                // javaOp is implicit in our name
                return super.exprEquals(o) && Util.equals(name, that.name);
            }
            return false;
        }

        /**
         * The computed flag caches the hash: the first call stores the superclass hash XOR
         * name.hashCode(), and later calls return the stored value.
         */
        private boolean computed = false;
        private int hashVal = 0;

        @Override
        public int exprHashCode() {
            if (computed) return hashVal;
            hashVal = super.exprHashCode() ^ name.hashCode();
            computed = true;
            return hashVal;
        }

        // these operations always need parenthesis
        @Override
        public double getPrecedence() { return Double.MAX_VALUE; }
        /**
         * Neither child needs a minimum precedence, since each is printed as a separate argument
         * inside the call's own parentheses.
         */
        @Override
        public double getPrecedenceRequiredForChild(int childNum) {
            return 0;
        }
    }

    public static class And extends CBitArithOp {
        public static final String NAME = "bitand";
        public And(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "&");
        }
    }

    public static class Or extends CBitArithOp {
        public static final String NAME = "bitor";
        public Or(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "|");
        }
    }

    public static class Xor extends CBitArithOp {
        public static final String NAME = "bitxor";
        public Xor(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "^");
        }
    }

    public static class LShift extends CBitArithOp {
        public static final String NAME = "lshift";
        public LShift(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, "<<");
        }
    }

    public static class RShift extends CBitArithOp {
        public static final String NAME = "rshift";
        public RShift(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, ">>");
        }
    }

    /**
     * Java >>> shifts in zero bits, unlike >> which copies the sign bit.
     */
    public static class UnsignedRShift extends CBitArithOp {
        public static final String NAME = "unsignedrshift";
        public UnsignedRShift(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, NAME, left, right, ">>>");
        }
    }

    /**
     * Bitwise complement using Java ~, printed as bitnot(x) instead of a prefix operator.
     */
    public static class Not extends CUnaryOp {
        public static final String NAME = "bitnot";

        public Not(Location loc, AggregateExpr right) {
            super(loc, right, "~");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren)
        throws ExprException {
            // qualified: the plain name would be the inherited CUnaryOp.Not (logical not)
            return new CBitOp.Not(getLocation(), newChildren.get(0));
        }

        @Override
        public String getStringRepImpl() {
            // Same call-style rendering as the binary operators, using the single child.
            return NAME + "(" + getOnlyChild().getStringRep() + ")";
        }
    }
}
