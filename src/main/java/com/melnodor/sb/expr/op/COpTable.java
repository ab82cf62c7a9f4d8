/*
 * Keeps the overloads of each operator or function key and resolves a call to one of them. find
 * checks that the key exists. findBest then scores every overload in up to two rounds, first
 * without and then with coerce-all conversions, and keeps the lowest score; the winner's
 * instantiate builds the expression. A table made by extend holds only the new bindings and falls
 * back on its parent, whose overloads are listed after its own. getTypeForFunction and
 * bindToFunction run the same lookup on references to the fields of an argument schema, to type a
 * call or to wrap it as a function value.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The operators or functions of the expression language, by key (a name, or an operator token):
 * each key has one or more overloads ({@link COp}). A lookup scores every overload against the
 * arguments and applies the best one. A child table (from {@link #extend}) adds bindings on top
 * of its parent, which it consults for keys it does not have.
 */
public abstract class COpTable<K> {

    /** A key with one overload, as added by {@link #extend}. */
    public static class Binding<K> {
        private final K key;
        private final COp op;

        public Binding(K key, COp op) {
            this.key = key;
            this.op = op;
        }

        public K getKey() {
            return key;
        }

        public COp getOp() {
            return op;
        }

        /** True when both bind the same key with the same signature. */
        public boolean matches(Binding<K> other) {
            // The keys must be equal. Then two typed overloads compare their argument types
            // element by element, and two Java-call overloads compare both their data types and
            // their vararg flag. Any other pair counts as matching, including a typed overload
            // paired with a Java-call one.
            if (!key.equals(other.key))
                return false;
            if (op instanceof CTypedOp && other.op instanceof CTypedOp)
                return java.util.Arrays.equals(((CTypedOp) op).getTypes(), ((CTypedOp) other.op).getTypes());
            if (op instanceof CallJavaAliasedOpBase && other.op instanceof CallJavaAliasedOpBase)
                return java.util.Arrays.equals(((CallJavaAliasedOpBase) op).dataTypes, ((CallJavaAliasedOpBase) other.op).dataTypes)
                        && ((CallJavaAliasedOpBase) op).isVararg == ((CallJavaAliasedOpBase) other.op).isVararg;
            return true;
        }

        @Override
        public String toString() {
            return key + " -> " + op;
        }
    }

    public static final CType[] NO_ARGS = new CType[0];
    /** One argument of any type. */
    public static final CType[][] UNARY_ANY_TYPES = { { null } };
    public static final CType[][] UNARY_NUMERIC_TYPES = { { CType.INT }, { CType.LONG }, { CType.DOUBLE } };
    /** Numbers, and timestamps (whose sums, averages and deviations are intervals). */
    public static final CType[][] UNARY_STDDEV_TYPES = { { CType.INT }, { CType.LONG }, { CType.DOUBLE }, { CType.TIMESTAMP } };
    public static final CType[][] UNARY_LIST_TYPES = { { CListType.forType(CType.INT) }, { CListType.forType(CType.LONG) },
            { CListType.forType(CType.DOUBLE) }, { CListType.forType(CType.TIMESTAMP) } };
    /** One list argument, whatever its element type (checked by the operator). */
    public static final CType[][] UNARY_ANY_LIST_TYPES = { { null } };

    private final String description;
    private final COpTable<K> parent;
    /**
     * The LinkedHashMap keeps keys in first-added order, which toString prints. Each list keeps
     * its overloads in insertion order, and that order breaks score ties in findBest.
     */
    private final Map<K, List<COp>> ops = new LinkedHashMap<K, List<COp>>();

    protected COpTable(String description) {
        this.description = description;
        this.parent = null;
    }

    protected COpTable(COpTable<K> parent) {
        // A child shares its parent's description, so its error messages name the same kind of
        // operator.
        this.description = parent.description;
        this.parent = parent;
    }

    /** A new, empty table whose lookups fall back to this one. */
    protected abstract COpTable<K> createChild();

    public String getDescription() {
        return description;
    }

    /**
     * Duplicates are not rejected: both overloads are kept, and the earlier one wins a tie.
     */
    public void add(K key, COp op) {
        List<COp> l = ops.get(key);
        if (l == null)
            ops.put(key, l = new ArrayList<COp>());
        l.add(op);
    }

    /** Adds the class as an overload: its public constructor takes the Location, then one AggregateExpr per type. */
    public void add(K key, Class<? extends AggregateExpr> opClass, CType... types) {
        // A null types array, as an explicit null passed to the varargs gives, is treated as no
        // arguments.
        add(key, new CClassOp(String.valueOf(key), opClass, types == null ? NO_ARGS : types));
    }

    /** A table with the bindings added on top of this one. */
    public COpTable<K> extend(List<Binding<K>> bindings) {
        // With no bindings the same table is returned, not a new child.
        if (bindings.isEmpty())
            return this;
        COpTable<K> child = createChild();
        for (Binding<K> b : bindings)
            child.add(b.getKey(), b.getOp());
        return child;
    }

    public boolean containsKey(K key) {
        // Walks up the whole parent chain, so a key bound only in an ancestor still counts as
        // known.
        return ops.containsKey(key) || (parent != null && parent.containsKey(key));
    }

    /** The overloads of key, this table's first. */
    public List<COp> getOps(K key) {
        // The child's overloads come before the parent's, so in a tie on score a child overload
        // beats a parent one.
        List<COp> ret = new ArrayList<COp>();
        List<COp> mine = ops.get(key);
        if (mine != null)
            ret.addAll(mine);
        if (parent != null)
            ret.addAll(parent.getOps(key));
        return ret;
    }

    /** The overload of key that fits args best, or null when none does. */
    public COp findBest(K key, TypedExpr[] args) {
        List<COp> candidates = getOps(key);
        // The second round runs only when nothing scored below Long.MAX_VALUE in the first.
        // Example: with args (int) and overloads scoring 0 and 2, the first round picks the one
        // scoring 0. If every overload returns Long.MAX_VALUE, best stays null and the second
        // round lets coerce-all overloads compete.
        for (boolean canCoerceAll : new boolean[] { false, true }) {
            COp best = null;
            long bestScore = Long.MAX_VALUE;
            for (COp op : candidates) {
                long s = op.score(args, canCoerceAll);
                // The comparison is strictly lower, so an overload scoring Long.MAX_VALUE never
                // becomes best, and on equal scores the earlier overload is kept.
                if (s < bestScore) {
                    bestScore = s;
                    best = op;
                }
            }
            if (best != null)
                return best;
        }
        return null;
    }

    /**
     * Applies the overload of key that fits args best. Fails when key is unknown or no overload
     * takes such arguments; the message names the argument types.
     */
    public AggregateExpr find(Location loc, K key, ExprContext ctxt, AggregateExpr[] args, String[] betterMessage)
            throws ExprException {
        // Checked before scoring, so an unknown key gets its own message instead of the
        // no-matching-overload one.
        if (!containsKey(key))
            throw new ExprException(loc, Msg.format("Unknown {0} \"{1}\"", description, key));
        COp op = findBest(key, args);
        if (op == null) {
            String types = CType.formatTypeList(CUtil.toCTypes(args));
            // betterMessage is an optional one-slot array. Its first element, when present and not
            // null, replaces the default message.
            throw new ExprException(loc, betterMessage != null && betterMessage.length > 0 && betterMessage[0] != null
                    ? betterMessage[0]
                    : Msg.format("The {0} \"{1}\" cannot take arguments of type ({2})", description, key, types));
        }
        return op.instantiate(loc, ctxt, args);
    }

    public Object findOp(Location loc, K key, ExprContext ctxt, AggregateExpr... args) throws ExprException {
        return find(loc, key, ctxt, args, null);
    }

    /** Like {@link #find}, for a call in an aggregate context: the result must be an aggregate or be built from them. */
    public AggregateExpr findAggregate(Location loc, K key, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return find(loc, key, ctxt, args, null);
    }

    /** The result type of calling key with arguments of the schema's field types. */
    public CType getTypeForFunction(K key, Schema argTypes) throws ExprException {
        return instantiateWithArgs(key, argTypes).getType();
    }

    /**
     * The function value for key taking arguments of argSchema and giving returnType: a call of
     * the best overload on the arguments, made into a function.
     */
    public FunctionGen bindToFunction(K key, Schema argSchema, CType returnType) throws ExprException {
        // The same handle backs the argument references and is passed to FunctionGen, so the body
        // reads the function's own arguments.
        TupleHandle args = new TupleHandle("args_" + key);
        AggregateExpr call = instantiateWithArgs(key, argSchema, args);
        // The call's result type must coerce to returnType; otherwise this fails with no source
        // location.
        if (!com.melnodor.sb.expr.Coercer.canCoerce(call.getType(), returnType))
            throw new ExprException(Location.NOWHERE, Msg.format("{0} returns {1}, not {2}", key, call.getType(), returnType));
        // The call is coerced to returnType, so the body has exactly the declared type even when
        // the overload returns something narrower.
        CExpr body = com.melnodor.sb.expr.Coercer.coerce(new com.melnodor.sb.expr.CExprWithStringRep(call, null), returnType);
        // The environment schema is empty, so the body can use only its arguments; the other
        // handles are named after the key.
        return new FunctionGen(argSchema, returnType, SchemaUtil.EMPTY_SCHEMA, body, new TupleHandle("env_" + key), args,
                new TupleHandle("recursion_" + key), new TupleHandle("metadata_" + key), String.valueOf(key), false);
    }

    private AggregateExpr instantiateWithArgs(K key, Schema argSchema) throws ExprException {
        // A fresh handle is enough here, because the callers of this overload use only the
        // resulting expression or its type.
        return instantiateWithArgs(key, argSchema, new TupleHandle("args_" + key));
    }

    private AggregateExpr instantiateWithArgs(K key, Schema argSchema, TupleHandle args) throws ExprException {
        Schema.Field[] fields = argSchema.getFields();
        AggregateExpr[] refs = new AggregateExpr[fields.length];
        for (int i = 0; i < fields.length; i++)
            refs[i] = new TupleFieldRef(args, fields[i]);
        // There is no location and no context, so errors report NOWHERE and the chosen overload
        // gets a null context.
        return find(Location.NOWHERE, key, null, refs, null);
    }

    /** The expression converted to a string (its value's text); strings are returned as they are. */
    public static AggregateExpr coerceToString(AggregateExpr expr) {
        // Strings are returned as they are; any other value is converted by its own type.
        if (expr.getType().equals(CType.STRING))
            return expr;
        return expr.getType().coerceToString(expr);
    }

    @Override
    public String toString() {
        return description + ops.keySet();
    }
}
