/*
 * Builds operator expression nodes for the code generator and turns them into Janino AST. The
 * static factories at the top are the usual entry point: they fold literal operands into a single
 * literal where they can (ADD, MATHMIN, MATHMAX, TERNARY, AND, OR) and otherwise create a node.
 * The nested node classes render themselves through createRValue and createLValue. Their
 * refactorStatement overrides pass refactoring down to children that are not yet refactored.
 * Negation is pushed into the tree: relational nodes flip to their complement and And/Or apply De
 * Morgan. BinaryOpCalculator maps each arithmetic operator string to its int, long, float, double
 * and boolean folding code, and BinArithOp checks its operator against that table.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Class representing an operator expression - generally handled by Janino as a binary operator.
 * The concrete types are specified inline here.  There are several generators at the top of
 * this class that build these expression types.  Some of them have optimizations.
 */
public abstract class Op extends Expr {

    /**
     * Passes a null Type to the one-argument constructor, leaving the expression without a stored
     * type.
     */
    protected Op() {
        this(null);
    }

    public Op(Type type) {
        super(type);
    }

    /**
     * GT_0 and LT_0 dispatch on arg, so arg's own greaterThan or lessThan override decides what
     * node is built.
     */
    public static Expr GT_0(Expr arg) { return GT(arg, CG.INT_0); }
    public static Expr LT_0(Expr arg) { return LT(arg, CG.INT_0); }
    /**
     * The zero literal is the receiver here, so EQ_0(x) runs CG.INT_0.isEqualTo(x), not
     * x.isEqualTo(zero).
     */
    public static Expr EQ_0(Expr arg) { return EQ(CG.INT_0, arg); }

    /**
     *  arg1 &gt; arg2 
     */
    public static Expr GT(Expr arg1, Expr arg2) { return arg1.greaterThan(arg2); }
    /**
     *  arg1 &gt;= arg2 
     */
    public static Expr GTE(Expr arg1, Expr arg2) { return arg1.greaterThanOrEqual(arg2); }
    /**
     *  arg1 &lt; arg2 
     */
    public static Expr LT(Expr arg1, Expr arg2) { return arg1.lessThan(arg2); }
    /**
     *  arg1 &lt;= arg2 
     */
    public static Expr LTE(Expr arg1, Expr arg2) { return arg1.lessThanOrEqual(arg2); }
    
    /**
     *  min(arg1, arg2)
     */
    public static Expr MATHMIN(Expr arg1, Expr arg2) {
        // When both arguments are literals the minimum is computed now. The common type picks the
        // Math.min overload: if it is DOUBLE, both are read with doubleValue, so literals 3 and
        // 2.5 would fold to 2.5.
        if ((arg1 instanceof Literal) && (arg2 instanceof Literal)) {
            Literal arg1s = (Literal) arg1;
            Literal arg2s = (Literal) arg2;
            Type type = BinaryOp.commonType(arg1s, arg2s);
            if (type.equals(Type.INT)) {
                return CG.literal(Math.min(arg1s.intValue(), arg2s.intValue()));
            } else if (type.equals(Type.DOUBLE)) {
                return CG.literal(Math.min(arg1s.doubleValue(), arg2s.doubleValue()));
            } else if (type.equals(Type.LONG)) {
                return CG.literal(Math.min(arg1s.longValue(), arg2s.longValue()));
            } else {
                // Any common type other than INT, DOUBLE or LONG ends here, a FLOAT common type
                // included.
                throw new Error(Msg.format("MATHMIN({0}, {1}) called with non-numeric type {2}", arg1, arg2, type));
            }
        }
        // Non-literal operands become a generated call to Math.min, and Janino chooses the
        // overload when it compiles the call.
        return new StaticMethodCall(Math.class, "min", arg1, arg2);
    }

    /**
     *  max(arg1, arg2)
     */
    public static Expr MATHMAX(Expr arg1, Expr arg2) {
        // Same scheme as MATHMIN: two literals fold through the INT, DOUBLE or LONG branch, and
        // anything else becomes a generated Math.max call.
        if ((arg1 instanceof Literal) && (arg2 instanceof Literal)) {
            Literal arg1s = (Literal) arg1;
            Literal arg2s = (Literal) arg2;
            Type type = BinaryOp.commonType(arg1s, arg2s);
            if (type.equals(Type.INT)) {
                return CG.literal(Math.max(arg1s.intValue(), arg2s.intValue()));
            } else if (type.equals(Type.DOUBLE)) {
                return CG.literal(Math.max(arg1s.doubleValue(), arg2s.doubleValue()));
            } else if (type.equals(Type.LONG)) {
                return CG.literal(Math.max(arg1s.longValue(), arg2s.longValue()));
            } else {
                throw new Error(Msg.format("MATHMAX({0}, {1}) called with non-numeric type {2}", arg1, arg2, type));
            }
        }
        return new StaticMethodCall(Math.class, "max", arg1, arg2);
    }

    /**
     * Delegates to negate, so for the nodes in this file the result is usually a rewritten node
     * rather than a '!' wrapper: a GT becomes an LTE, and an And becomes an Or of negated sides.
     */
    public static Expr NOT(Expr expr) { return expr.negate(); }
    /**
     * Both go through getInstance, which collapses operands that are the canonical CG.BOOL_TRUE or
     * CG.BOOL_FALSE instances.
     */
    public static Expr AND(Expr left, Expr right) { return And.getInstance(left, right); }
    public static Expr OR (Expr left, Expr right) { return Or.getInstance(left, right); }

    /**
     *  arg1 == arg2 
     */
    public static Expr EQ(Expr left, Expr right) { return left.isEqualTo(right); }
    
    /**
     * Each delegates to the operand, which decides whether a PreIncr or PreDecr node is valid for
     * it.
     */
    public static Expr PREINCR(Expr expr) { return expr.preIncr(); }
    public static Expr PREDECR(Expr expr) { return expr.preDecr(); }

    /**
     * Never folds: ADD_NO_FOLD(literal 1, literal 2) stays as the node 1 + 2, whereas ADD would
     * produce literal 3.
     */
    public static Expr ADD_NO_FOLD(Expr left, Expr right) { return new BinArithOp("+" , left, right); }
    
    /**
     * Folds constants into the sum. ADD(2, 3) becomes literal 5 through ADD_CALC. ADD(x, 1)
     * becomes the node 1 + x, because foldAddExprs always puts the literal on the left.
     */
    public static Expr ADD(final Expr left, final Expr right) {
        boolean leftLiteral = (left instanceof Literal);
        boolean rightLiteral = (right instanceof Literal);
        // Two literals fold under binary numeric promotion, so int 2 plus long 3 gives a long
        // literal 5 when promotion yields LONG.
        if (leftLiteral && rightLiteral) return BinaryOpCalculator.ADD_CALC.calculate((Literal)left, (Literal)right);
        
        // Whichever operand is the literal is passed first, so the operands are reordered when the
        // literal was on the right.
        if (leftLiteral) return foldAddExprs((Literal)left, right);
        if (rightLiteral) return foldAddExprs((Literal)right, left);
        
        return new BinArithOp("+" , left, right);
    }
    
    /**
     * Merges a literal into a '+' node that already holds a literal child. Trace for ADD(1, ADD(x,
     * 2)): the inner sum is 2 + x, so foldAddExprs(1, 2 + x) adds 1 and 2 and recurses into ADD(3,
     * x), which yields 3 + x.
     */
    private static Expr foldAddExprs(Literal left, Expr right) {
        BinArithOp arithRight;
        // Only BinArithOp nodes whose operator is exactly "+" are merged; a '-' node is never
        // reassociated.
        if ((right instanceof BinArithOp) && "+".equals((arithRight = (BinArithOp)right).op)) {
            if (arithRight.left instanceof Literal) {
                // Each recursion removes one '+' node from the right side, so repeated folding
                // ends.
                return ADD(BinaryOpCalculator.ADD_CALC.calculate(left, (Literal) arithRight.left), arithRight.right);
            }
            if (arithRight.right instanceof Literal) {
                return ADD(BinaryOpCalculator.ADD_CALC.calculate(left, (Literal) arithRight.right), arithRight.left);
            }
        }        
        // No literal child to merge, so the literal stays as the left operand.
        return  new BinArithOp("+" , left, right);
    }

    /**
     * Folds from left to right, so ADD(1, x, 2) first gives 1 + x, and adding 2 then merges the
     * literals into 3 + x. With no extra arguments arg0 is returned as is.
     */
    public static Expr ADD(final Expr arg0, final Expr...rest) {
        Expr sum = arg0;
        for(Expr arg : rest) {
            sum = ADD(sum, arg);
        }
        return sum;
    }

    /**
     * An empty list yields the literal zero, and a single element is returned unchanged. Longer
     * lists are chained through ADD, so their literals fold as in ADD.
     */
    public static Expr SUM(List<Expr> exprList) {
        if (exprList.isEmpty()) return CG.INT_0;
        Iterator<Expr> exprs = exprList.iterator();
        Expr sum = exprs.next();
        while(exprs.hasNext()) {
            sum = ADD(sum, exprs.next());
        }
        return sum;
    }

    /**
     * Varargs form, viewed as a list without copying the array.
     */
    public static Expr SUM(Expr ...exprs) { return SUM(Arrays.asList(exprs));}
    /**
     * Parentheses are stripped so that a wrapped constant condition is still recognised. The
     * comparison is by identity, so only the canonical CG.BOOL_TRUE and CG.BOOL_FALSE instances
     * select a branch directly.
     */
    public static Expr TERNARY(Expr cond, Expr t, Expr f) {
        Expr cond1 = cond.removeParenthesis();
        return (cond1 == CG.BOOL_TRUE) ? t :
            (cond1 == CG.BOOL_FALSE) ? f : new Ternary(cond1, t, f);
    }

    /**
     * Unlike ADD, this and the following factories never fold at construction. The BinArithOp
     * constructor still rejects an operator missing from BinaryOpCalculator.
     */
    public static Expr SUBSTRACT(Expr left, Expr right) {
        return new BinArithOp("-" , left, right);
    }
    
    public static Expr DIVIDE(Expr left, Expr right) {
        return new BinArithOp("/" , left, right);
    }

    public static Expr MULTIPLY(Expr left, Expr right) {
        return new BinArithOp("*" , left, right);
    }

    public static Expr MOD(Expr left, Expr right) {
        return new BinArithOp("%" , left, right);
    }

    public static Expr BIT_AND(Expr left, Expr right) {
        return new BinArithOp("&" , left, right);
    }

    public static Expr BIT_OR(Expr left, Expr right) {
        return new BinArithOp("|" , left, right);
    }

    public static Expr BIT_XOR(Expr left, Expr right) {
        return new BinArithOp("^" , left, right);
    }

    /**
     * The shift factories build BinArithOp rather than LShift or ShiftOp nodes. Their folding
     * therefore goes through the calculator table, which promotes both operands together, whereas
     * ShiftOp promotes only the left operand.
     */
    public static Expr LSHIFT(Expr left, Expr right) {
        return new BinArithOp("<<" , left, right);
    }

    public static Expr RSHIFT(final Expr left, final Expr right) {
        return new BinArithOp(">>" , left, right);
    }

    public static Expr UNSIGNED_RSHIFT(final Expr left, final Expr right) {
        return new BinArithOp(">>>" , left, right);
    }

    /**
     * Short-circuit logical AND node, always boolean, with operators simplified at construction
     * through getInstance.
     */
    public static final class And extends BinaryOp {
        public And(Expr left, Expr right) { super("&&", left, right); }
        /**
         * Simplifies by identity: false && x gives false, x && true gives x, and true && x gives
         * x. The form x && false is not simplified and stays an And node.
         */
        static Expr getInstance(Expr left, Expr right) {
            return (left == CG.BOOL_FALSE || right == CG.BOOL_TRUE) ? left :
                   (left == CG.BOOL_TRUE)                            ? right :
                   new And(left, right);
        }

        @Override public Type getType() { return Type.BOOLEAN; }
        /**
         * De Morgan: !(a && b) becomes !a || !b, built through Or.getInstance so that negated
         * constants collapse again.
         */
        @Override protected Expr negate() { return Or.getInstance(left.negate(), right.negate()); }

        /**
         * Three-valued folding: a false operand wins, then CG.Null, otherwise true. So (Null,
         * false) gives false and (Null, true) gives Null.
         */
        protected Expr calculate(String op, Literal left, Literal right) {
            return ((CG.BOOL_FALSE == left) || (right == CG.BOOL_FALSE)) ? CG.BOOL_FALSE :
                ((left == CG.Null) || (right == CG.Null)) ? CG.Null : CG.BOOL_TRUE;
        }
    }

    /**
     * Array element access with the array on the left and the index on the right. The operator is
     * null because the node renders as an ArrayAccessExpression, not as a binary operation.
     */
    public static final class ArrayRef extends BinaryOp implements IAssignable{
        public ArrayRef(Expr array, Expr index) {
            super(null, array, index);
            assert (array != null);
            assert (index != null);
        }

        /**
         * Valid only when the index expression is a VarDecl; the assert reports the actual index
         * if it is not.
         */
        public VarDecl getIndex() {
            assert (right instanceof VarDecl) : right;
            return (VarDecl)right;
        }
        
        public Expr getArrayReference() { return left;}

        /**
         * Wraps an assignment to this element in a Stmt. Refactoring runs on the array reference
         * before the assigned value, and code generation emits array[index] = value as an
         * expression statement.
         */
        @Override
        public Stmt assign(final Expr expr) {
            return new Stmt() {
                @Override
                protected void refactorStatement(final RefactorContext context,
                        Type type, Expr ins, boolean isStatic)
                {
                    // The isRefactored checks mean that an expression reached from several places
                    // is refactored only once.
                    if (!ArrayRef.this.isRefactored()) ArrayRef.this.doRefactorStatement(context, type, ins, isStatic);
                    if (!expr.isRefactored()) expr.doRefactorStatement(context, type, ins, isStatic);
                }
                @Override
                public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
                    return new Java.ExpressionStatement(new Java.Assignment(getLocation(),
                        ArrayRef.this.createLValue(opCtxt), "=", expr.createRValue(opCtxt)));
                }
            };
        }

        /**
         * The element type of the array expression's type, or null when the array's type is
         * unknown.
         */
        @Override public Type getType() {
            return (left.getType() == null) ? null : left.getType().arrayBaseType();
        }

        /**
         * Janino's ArrayAccessExpression is both an Rvalue and an Lvalue, so reading the element
         * reuses the lvalue form.
         */
        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            return createLValue(opCtxt);
        }

        @Override
        public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
            return new Java.ArrayAccessExpression(getLocation(), left.createRValue(opCtxt), right.createRValue(opCtxt));
        }
    }

    /**
     * Assignment expression whose operator defaults to "="; the compound forms below only change
     * the operator text. The left side must support createLValue.
     */
    public static class Assign extends Expr {
        final private Expr left;
        final private String op;
        final private Expr right;
        public Assign(String op, Expr left, Expr right) { this.op = op; this.left = left; this.right = right; }
        public Assign(Expr left, Expr right) { this("=", left, right);}

        /**
         * Refactors the target before the value.
         */
        @Override
        protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            if (!left.isRefactored()) left.doRefactorStatement(context, type, ins, isStatic);
            if (!right.isRefactored()) right.doRefactorStatement(context, type, ins, isStatic);
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            // Janino's Assignment is an expression, so the result can be nested in a larger
            // expression as well as used as a statement.
            return new Java.Assignment(getLocation(), left.createLValue(opCtxt), op, right.createRValue(opCtxt));
        }
        
    }
    
    /**
     * Compound-assignment variants that differ only in the operator passed to Assign.
     */
    public static final class BitOrAssign extends Assign { public BitOrAssign(Expr left, Expr right) { super("|=", left, right); } }
    public static final class BitAndAssign extends Assign { public BitAndAssign(Expr left, Expr right) { super("&=", left, right); } }

    /**
     * Base for the equality comparisons; getType is final, so every subclass is boolean.
     */
    public static class EqualityOp extends BinaryOp {
        protected EqualityOp(String op, Expr left, Expr right) { super(op, left, right); }
        @Override public final Type getType() { return Type.BOOLEAN; }
    }

    /**
     * Null-aware equality. The "<=>" operator string only marks the node, and createRValue still
     * emits ==. When folding, two nulls compare equal, exactly one null compares unequal, and 5
     * compared with 5.0 is true through the double comparison.
     */
    public static final class EqualNotNull extends EqualityOp {
        EqualNotNull(Expr left, Expr right) { super("<=>", left, right); }
        /**
         * No inverse class exists for this node, so negation wraps it in Not.
         */
        @Override protected Expr negate() { return new Not(this); }

        protected Expr calculate(String op, Literal left, Literal right) {
            // Checks for identical literal objects first, then for identical values, which also
            // covers two null values.
            if (left == right) return CG.BOOL_TRUE;
            Object lval = left.getValue();
            Object rval = right.getValue();
            if (lval == rval) return CG.BOOL_TRUE;
            // Exactly one side is null, so the values differ.
            if ((lval == null ? 1 : 0) != (rval == null ? 1 : 0)) return CG.BOOL_FALSE;

            if (lval instanceof Number && rval instanceof Number) {
                // Numbers are compared as doubles, so an int 1 and a double 1.0 fold to true.
                return (((Number)lval).doubleValue() == ((Number)rval).doubleValue()) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
            }
            if (lval instanceof Boolean && rval instanceof Boolean) {
                return (lval == rval) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
            }
            // Mixed or non-numeric, non-boolean value pairs, such as strings, end in an Error.
            throw new Error("incompatible values " + lval + " " + rval);
        }

        /**
         * Rendered with Java's == operator.
         */
        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            return new Java.BinaryOperation(getLocation(), left.createRValue(opCtxt), "==", right.createRValue(opCtxt));
        }
        
    }
    
    /**
     * Plain equality. Negation builds a NotEqual directly. Folding handles numbers as doubles and
     * booleans; a null value that is not the same literal object has no branch and reaches the
     * Error.
     */
    public static final class Equal extends EqualityOp {
        public Equal(Expr left, Expr right) { super("==", left, right); }
        @Override protected Expr negate() { return new NotEqual(left, right);  }
    
        protected Expr calculate(String op, Literal left, Literal right) {
            if (left == right) return CG.BOOL_TRUE;
            Object lval = left.getValue();
            Object rval = right.getValue();
            if (lval instanceof Number && rval instanceof Number) {
                return (((Number)lval).doubleValue() == ((Number)rval).doubleValue()) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
            }
            if (lval instanceof Boolean && rval instanceof Boolean) {
                return (lval == rval) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
            }
            throw new Error("incompatible values " + lval + " " + rval);
        }
    }
    /**
     * Negation pairs are GTE with LT and GT with LTE, so negating a comparison creates its
     * complementary node instead of wrapping it in '!'.
     */
    public static final class GTE extends RelOp {public GTE(Expr left, Expr right) { super(">=", left, right); } @Override protected Expr negate() { return new LT(left, right); } @Override boolean calculate(double lft, double rgt) { return lft >= rgt; }}
    public static final class GT   extends RelOp { public GT  (Expr left, Expr right) { super(">", left, right); } @Override protected Expr negate() { return new LTE(left, right);} @Override boolean calculate(double lft, double rgt) { return lft  > rgt; }}

    /**
     * Type test node, always boolean. A Class argument is converted through Type.forClass, and
     * createRValue converts the Type into a Janino type with JaninoUtil.convertType.
     */
    public static final class InstanceOf extends Expr {
        private final Type compareType;
        private final Expr expr;

        public InstanceOf(Expr expr, Class<?> compareClass) {
            this.expr = expr;
            this.compareType = Type.forClass(compareClass);
        }
        public InstanceOf(Expr expr, Type compareType) {
            this.expr = expr;
            this.compareType = compareType;
        }

        /**
         * Only the tested expression is refactored; the compared type is not an expression.
         */
        @Override
        protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            if (!expr.isRefactored()) expr.doRefactorStatement(context, type, ins, isStatic);
        }

        @Override public final Type getType() { return Type.BOOLEAN; }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            return new Java.Instanceof(getLocation(), expr.createRValue(opCtxt), JaninoUtil.convertType(compareType, opCtxt));
        }
        
    }
    
    /**
     * Negates to GT, the other half of the GT/LTE pair.
     */
    public static final class LTE extends RelOp { public LTE(Expr left, Expr right) { super("<=", left, right); } @Override protected Expr negate() { return new GT(left, right);  } @Override boolean calculate(double lft, double rgt) { return lft <= rgt; }}
    /**
     * Left shift with separate long and int folding; ShiftOp chooses between them from the left
     * operand.
     */
    public static final class LShift extends ShiftOp {
        public LShift(Expr left, Expr right) { super("<<", left, right); }
        @Override long calculate(long lft, int rgt) { return lft << rgt; }
        @Override int calculate(int lft, int rgt) { return lft << rgt; }
    }

    /**
     * Folding casts both literal values to Number and compares them as doubles: literals 3 and 4.5
     * under LT fold to true. A non-numeric literal fails the cast.
     */
    static abstract class RelOp extends BinaryOp {
        RelOp(String op, Expr left, Expr right) { super(op, left, right); }
        @Override public final Type getType() { return Type.BOOLEAN; }
        protected Expr calculate(String op, Literal left, Literal right) {
            Number ln = (Number)left.getValue();
            Number rn = (Number)right.getValue();
            return CG.literal(calculate(ln.doubleValue(), rn.doubleValue()));
        }
        abstract boolean calculate(double lft, double rgt);

    }
    /**
     * Negates to GTE, the other half of the GTE/LT pair.
     */
    public static final class LT   extends RelOp { public LT  (Expr left, Expr right) { super("<", left, right); } @Override protected Expr negate() { return new GTE(left, right); } @Override boolean calculate(double lft, double rgt) { return lft < rgt; }}

    /**
     * Logical NOT. Negating a Not returns its operand, so the double negation NOT(new Not(x))
     * yields x.
     */
    public static final class Not extends UnaryOp {
        public Not(Expr expr) { super("!", expr); }
        @Override protected Expr negate() { return expr;}

        @Override
        protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            if (!expr.isRefactored()) expr.doRefactorStatement(context, type, ins, isStatic);
        }
        /**
         * Folding expects one of the canonical boolean constants, as the assert states, and
         * returns the opposite constant.
         */
        protected Expr calculate(String op, Literal value) {
            assert (value == CG.BOOL_FALSE || value == CG.BOOL_TRUE);
            return (value == CG.BOOL_FALSE) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
        }
    }
    /**
     * Negation goes through EQ, which calls left.isEqualTo, so an override such as Ternary's can
     * simplify the result.
     */
    public static final class NotEqual extends EqualityOp {
        public NotEqual(Expr left, Expr right) { super("!=", left, right); }
        @Override protected Expr negate() { return EQ(left, right); }
        protected Expr calculate(String op, Literal left, Literal right) {
            // Identical literal objects are never unequal. The value checks below mirror Equal
            // with the result inverted.
            if (left == right) return CG.BOOL_FALSE;
            Object lval = left.getValue();
            Object rval = right.getValue();
            if (lval instanceof Number && rval instanceof Number) {
                return (((Number)lval).doubleValue() != ((Number)rval).doubleValue()) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
            }
            if (lval instanceof Boolean && rval instanceof Boolean) {
                return (lval != rval) ? CG.BOOL_TRUE : CG.BOOL_FALSE;
            }
            throw new Error("incompatible values " + lval + " " + rval);
        }
        
    }

    /**
     * Short-circuit logical OR node, always boolean, with operators simplified at construction
     * through getInstance.
     */
    public static final class Or extends BinaryOp 
    {
        public Or(Expr left, Expr right) { super("||", left, right); }
        /**
         * Simplifies by identity: false || x gives x, true || x gives true, and x || false gives
         * x. The form x || true stays an Or node.
         */
        static Expr getInstance(Expr left, Expr right) {
            return (left  == CG.BOOL_FALSE) ? right :
                   (left  == CG.BOOL_TRUE || right == CG.BOOL_FALSE) ? left :
                   new Or(left, right);
        }

        /**
         * De Morgan: !(a || b) becomes !a && !b, built through And.getInstance.
         */
        @Override protected Expr negate() { return And.getInstance(left.negate(), right.negate());}
        /**
         * Three-valued folding: a true operand wins, then CG.Null, otherwise false.
         */
        protected Expr calculate(String op, Literal left, Literal right) {
            return ((left == CG.BOOL_TRUE) || (right == CG.BOOL_TRUE)) ? CG.BOOL_TRUE :
                ((left == CG.Null) || (right == CG.Null)) ? CG.Null : CG.BOOL_FALSE;
        }
        @Override public Type getType() { return Type.BOOLEAN; }
    }

    public static final class PlusAssign extends Assign { public PlusAssign(Expr left, Expr right) { super("+=", left, right); } }
    /**
     * Renders as Janino's prefix Crement on the operand's lvalue, so the operand must support
     * createLValue, as ArrayRef does.
     */
    public static final class PreDecr extends UnaryOp {
        public PreDecr(Expr expr) { super("--", expr); }
        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            return new Java.Crement(getLocation(), "--", expr.createLValue(opCtxt));
        }
        
    }
    /**
     * Prefix increment; same lvalue requirement as PreDecr.
     */
    public static final class PreIncr extends UnaryOp {
        public PreIncr(Expr expr) { super("++", expr); }
        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            return new Java.Crement(getLocation(), "++", expr.createLValue(opCtxt));
        }
        
    }

    /**
     * Shift folding decides the width from the left operand alone by unary promotion, and the
     * shift count is read with intValue. A byte 1 shifted by 3 promotes to INT and folds to 8, and
     * a long left operand takes the long overload.
     */
    public static abstract class ShiftOp extends BinaryOp {
        ShiftOp(String op, Expr left, Expr right) { super(op, left, right); }
        abstract long calculate(long lft, int rgt);
        abstract int  calculate(int lft, int rgt);
        protected Expr calculate(String op, Literal left, Literal right) {
            Type leftPromoType = Type.unaryNumericPromotion(left.getType());
            Number ln = (Number)left.getValue();
            Number rn = (Number)right.getValue();
            if (leftPromoType.equals(Type.LONG)) {
                return CG.literal(calculate(ln.longValue(), rn.intValue()));
            }
            if (leftPromoType.equals(Type.INT)) {
                return CG.literal(calculate(ln.intValue(), rn.intValue()));
            }
            // The left operand promoted to neither LONG nor INT, so the node is returned unfolded.
            return this;
        }
    }

    public static final class Ternary extends Expr {
    
        private final Expr cond;
        private final Expr t;
        private final Expr f;
    
        public Ternary(final Expr cond, final Expr t, final Expr f) {
            // The node's type is the branches' shared type when both report the same non-null
            // type; otherwise BinaryOp.commonType of the two branches.
            super((t.getType() != null && t.getType().equals(f.getType())) ? t.getType() : BinaryOp.commonType(t, f));
            this.cond = cond;
            this.t = t;
            this.f = f;
        }
    
        @Override
        protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
            if (!cond.isRefactored()) cond.doRefactorStatement(context, type, ins, isStatic);
            if (!t.isRefactored()) t.doRefactorStatement(context, type, ins, isStatic);
            if (!f.isRefactored()) f.doRefactorStatement(context, type, ins, isStatic);
        }

        /**
         * When both branches and the compared value are literals, the comparison collapses. (c ? 1
         * : 0) == 1 gives c, == 0 gives the negated c, == 2 gives false, and (c ? 1 : 1) == 1
         * gives true. Matching uses the literal's equals.
         */
        @Override
        public Expr isEqualTo(Expr right) {
            if ((right instanceof Literal) && (t instanceof Literal) && (f instanceof Literal)) {
                boolean tv = right.equals(t);
                boolean fv = right.equals(f);
                return (tv == fv) ? CG.literal(tv) : (tv ? cond : cond.negate());
            }
            return super.isEqualTo(right);
        }

    
        @Override
        public String toString() {
            // Readable form in which cond, t and f are each parenthesised.
            return "(COND (" + cond.toString() + ") ? (" + t.toString() + ") : (" +
            f.toString() + "))";
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            // Renders as Java's ?: with the condition and both branches rendered as rvalues.
            return new Java.ConditionalExpression(getLocation(), cond.createRValue(opCtxt), t.createRValue(opCtxt), f.createRValue(opCtxt));
        }
        
    }

    /**
     *  - expr
     */
    public static final class UMinus extends UnaryOp {
        /**
         * Only the operator string is supplied; all other behaviour is inherited from UnaryOp.
         */
        public UMinus(Expr expr) { super("-", expr); }
    }

    /**
     *  ~expr
     */
    public static final class BitNot extends UnaryOp {
        public BitNot(Expr expr) { super("~", expr); }
    }

    /**
     *  + expr
     */
    public static final class UPlus extends UnaryOp {
        public UPlus(Expr expr) { super("+", expr); }
    }

    /**
     * Class to perform the calculations needed for the binary operators.
     */
    public abstract static class BinaryOpCalculator {
        
        /**
         * Addition on the Java primitive types, so int overflow wraps exactly as at run time:
         * Integer.MAX_VALUE + 1 folds to Integer.MIN_VALUE. Boolean operands are rejected.
         */
        static BinaryOpCalculator ADD_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left + right; }
            @Override long calculate(long left, long right) { return left + right; }
            @Override float calculate(float left, float right) { return left + right; }
            @Override double calculate(double left, double right) { return left + right; }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return "+";}
        };
        
        static BinaryOpCalculator MINUS_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left - right; }
            @Override long calculate(long left, long right) { return left - right; }
            @Override float calculate(float left, float right) { return left - right; }
            @Override double calculate(double left, double right) { return left - right; }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return "-";}
        };
        
        static BinaryOpCalculator TIMES_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left * right; }
            @Override long calculate(long left, long right) { return left * right; }
            @Override float calculate(float left, float right) { return left * right; }
            @Override double calculate(double left, double right) { return left * right; }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return "*";}
        };
        
        /**
         * Folding an int or long division by zero throws ArithmeticException while the code is
         * being generated, whereas float and double give Infinity or NaN. 7 / 2 folds to 3.
         */
        static BinaryOpCalculator DIV_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left / right; }
            @Override long calculate(long left, long right) { return left / right; }
            @Override float calculate(float left, float right) { return left / right; }
            @Override double calculate(double left, double right) { return left / right; }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return "/";}
        };
        
        /**
         * Java remainder, whose sign follows the dividend: -7 % 3 folds to -1.
         */
        static BinaryOpCalculator MOD_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left % right; }
            @Override long calculate(long left, long right) { return left % right; }
            @Override float calculate(float left, float right) { return left % right; }
            @Override double calculate(double left, double right) { return left % right; }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return "%";}
        };
    
        /**
         * Boolean operands are allowed here and use the non-short-circuit &; float and double are
         * rejected.
         */
        static BinaryOpCalculator BIT_AND_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left & right; }
            @Override long calculate(long left, long right) { return left & right; }
            @Override float calculate(float left, float right) { throw up("float", "float"); }
            @Override double calculate(double left, double right) { throw up("double", "double"); }
            @Override boolean calculate(boolean left, boolean right) { return left & right; }
            @Override public String toString() {return "&";}
        };
        
        static BinaryOpCalculator BIT_OR_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left | right; }
            @Override long calculate(long left, long right) { return left | right; }
            @Override float calculate(float left, float right) { throw up("float", "float"); }
            @Override double calculate(double left, double right) { throw up("double", "double"); }
            @Override boolean calculate(boolean left, boolean right) { return left | right; }
            @Override public String toString() {return "|";}
        };
        
        static BinaryOpCalculator BIT_XOR_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left ^ right; }
            @Override long calculate(long left, long right) { return left ^ right; }
            @Override float calculate(float left, float right) { throw up("float", "float"); }
            @Override double calculate(double left, double right) { throw up("double", "double"); }
            @Override boolean calculate(boolean left, boolean right) { return left ^ right; }
            @Override public String toString() {return "^";}
        };
        
        /**
         * The long form narrows the count to int. Java then uses only its low 6 bits for long and
         * its low 5 bits for int, so int 1 << 33 folds to 2.
         */
        static BinaryOpCalculator LSHIFT_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left << right; }
            @Override long calculate(long left, long right) { return left << (int)right; }
            @Override float calculate(float left, float right) { throw up("float", "float"); }
            @Override double calculate(double left, double right) { throw up("double", "double"); }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return "<<";}
        };
        
        static BinaryOpCalculator RSHIFT_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left >> right; }
            @Override long calculate(long left, long right) { return left >> (int)right; }
            @Override float calculate(float left, float right) { throw up("float", "float"); }
            @Override double calculate(double left, double right) { throw up("double", "double"); }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return ">>";}
        };
        
        /**
         * Zero-fill shift: int -1 >>> 28 folds to 15.
         */
        static BinaryOpCalculator UNSIGNED_RSHIFT_CALC = new BinaryOpCalculator() {
            @Override int calculate(int left, int right) { return left >>> right; }
            @Override long calculate(long left, long right) { return left >>> (int)right; }
            @Override float calculate(float left, float right) { throw up("float", "float"); }
            @Override double calculate(double left, double right) { throw up("double", "double"); }
            @Override boolean calculate(boolean left, boolean right) { throw up("boolean", "boolean"); }
            @Override public String toString() {return ">>>";}
        };
        
        /**
         * Operator text mapped to its calculator, built once and read-only. It is declared after
         * all the calculators, so static initialisation has created them before collectCalculators
         * runs; moving it above them would store nulls.
         */
        private static final Map<String, BinaryOpCalculator> calcs = collectCalculators();
        
        private static Map<String, BinaryOpCalculator> collectCalculators() {
            Map<String, BinaryOpCalculator> ret = new HashMap<String, BinaryOpCalculator>();
            ret.put("+",  ADD_CALC);
            ret.put("-",  MINUS_CALC);
            ret.put("*",  TIMES_CALC);
            ret.put("/",  DIV_CALC);
            ret.put("%",  MOD_CALC);
            ret.put("&",  BIT_AND_CALC);
            ret.put("|",  BIT_OR_CALC);
            ret.put("^",  BIT_XOR_CALC);
            ret.put("<<", LSHIFT_CALC);
            ret.put(">>", RSHIFT_CALC);
            ret.put(">>>", UNSIGNED_RSHIFT_CALC);
            return Collections.unmodifiableMap(ret);
        }
    
        /**
         * Any operator missing from the map, such as "&&", throws IllegalArgumentException.
         */
        public static BinaryOpCalculator getInstance(String opName) {
            BinaryOpCalculator ret = calcs.get(opName);
            if (ret == null) throw new IllegalArgumentException("Unknown binary operator " + opName);
            return ret;
        }
        
        /**
         * Works on raw values with their declared Types and returns a boxed result.
         */
        public static Object calculate(String op, final Object left, final Type leftType, final Object right, final Type rightType) {
            return getInstance(op).calculate(left, leftType, right, rightType);
        }
    
        /**
         * Works on literal operands and returns a literal expression.
         */
        public static Expr calculate(String op, final Literal left, final Literal right) {
            return getInstance(op).calculate(left, right);
        }
    
        // Actual computation for supported values of operand types
        abstract int      calculate(int left, int right);
        abstract long     calculate(long left, long right);
        abstract float    calculate(float left, float right);
        abstract double   calculate(double left, double right);
        abstract boolean  calculate(boolean left, boolean right);
    
        /**
         * Both operands must be boolean or neither may be; a mix throws. Numeric operands are
         * converted to the promoted type: if binaryNumericPromotion gives LONG for INT and LONG,
         * both are read with longValue.
         */
        public Object calculate(final Object left, final Type leftType, final Object right, final Type rightType) {
            boolean isBoolType = leftType.equals(Type.BOOLEAN);
            if (isBoolType != rightType.equals(Type.BOOLEAN)) throw up("boolean", rightType.toString());
            if (isBoolType) return calculate(((Boolean)left).booleanValue(), ((Boolean)right).booleanValue());
    
            final Type promoType = Type.binaryNumericPromotion(leftType, rightType);
            if (promoType.equals(Type.INT))
                return calculate(((Number)left).intValue(), ((Number)right).intValue());
            if (promoType.equals(Type.DOUBLE))
                return calculate(((Number)left).doubleValue(), ((Number)right).doubleValue());
            if (promoType.equals(Type.LONG))
                return calculate(((Number)left).longValue(), ((Number)right).longValue());
            if (promoType.equals(Type.FLOAT))
                return calculate(((Number)left).floatValue(), ((Number)right).floatValue());
            // The promoted type is none of INT, DOUBLE, LONG or FLOAT.
            throw new IllegalArgumentException("Types (" + leftType + ", " + rightType + ") is not legal for function " + toString());
        }
    
        /**
         * Return the value of this with the given values.
         */
        public Expr calculate(final Literal left, final Literal right) {
            // Unlike the Object form, this has no boolean branch, so only numeric literals are
            // handled: each value is cast to Number and converted to the promoted type.
            final Type promoType = Type.binaryNumericPromotion(left.getType(), right.getType());
            Number ln = (Number)left.getValue();
            Number rn = (Number)right.getValue();
            if (promoType.equals(Type.INT))
                return CG.literal(calculate(ln.intValue(), rn.intValue()));
            if (promoType.equals(Type.DOUBLE))
                return CG.literal(calculate(ln.doubleValue(), rn.doubleValue()));
            if (promoType.equals(Type.LONG))
                return CG.literal(calculate(ln.longValue(), rn.longValue()));
            if (promoType.equals(Type.FLOAT))
                return CG.literal(calculate(ln.floatValue(), rn.floatValue()));
            throw new IllegalArgumentException("Types (" + left.getType() + ", " + right.getType() + ") is not legal for function " + toString());
        }
    
        /**
         * Builds the exception without throwing it, so that callers can write throw up(...) in
         * methods that must return a value. The message names the operator through toString.
         */
        protected RuntimeException up(String left, String right) {
            return new IllegalArgumentException("Types (" + left + ", " + right + ") is not legal for function " + toString());
        }
    }

    /**
     * General binary arithmetic or bitwise node, typed by BinaryOp.commonType of its operands and
     * folded through the calculator matching its operator.
     */
    public static final class BinArithOp extends BinaryOp {
        /**
         * Copy of the operator, read by foldAddExprs to recognise '+' nodes.
         */
        final String op;
        public BinArithOp(String op, Expr left, Expr right) { 
            super(op, left, right); 
            BinaryOpCalculator.getInstance(op); // this checks that op is one of the supported binary ops and throws if not
            this.op = op;
        }

        @Override
        public Type getType() { return commonType(left, right); }

        /**
         * Folds with the operator passed in, looked up in the BinaryOpCalculator table.
         */
        protected Expr calculate(String op, Literal left, Literal right) {
            return BinaryOpCalculator.calculate(op, left, right);
        }
    }
}
