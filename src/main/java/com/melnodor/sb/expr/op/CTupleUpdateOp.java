/*
 * Builds a copy of a tuple value in which some fields are replaced by named argument expressions.
 * score accepts any call whose first argument has a tuple type. instantiate then checks the
 * remaining arguments: each needs a name, no name may appear twice, each name must match a base
 * field unless ALLOW_EXTRA is set, and each value must coerce to its field's type. Unless
 * ALLOW_MISSING is set, every field of the base schema must be named. The resulting
 * CTupleUpdateExpr copies the base into a fresh variable and assigns the overrides in argument
 * order.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class CTupleUpdateOp extends COp{
    /**
     * ALLOW_EXTRA lets arguments name fields the base tuple lacks; ALLOW_MISSING lets fields go
     * without an update.
     */
    enum Options {
        ALLOW_EXTRA,
        ALLOW_MISSING,
    }

    private final String name;
    @Override
    protected String getFunctionName() {
        return name;
    }

    private final EnumSet<Options> options;

    public CTupleUpdateOp(String name, EnumSet<Options> options) {
        this.name = name;
        this.options = options;
    }

    /**
     * Only the first argument is checked here; names, types and field coverage of the rest are
     * checked in instantiate, which reports errors instead of a score.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length < 1) {
            return Long.MAX_VALUE;
        }
        CType tuple = args[0].getType();
        if (! (tuple instanceof CTupleType)) {
            return Long.MAX_VALUE;
        }
        return 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt,
            AggregateExpr[] args) throws ExprException {
        // Holds because score rejects an empty argument list.
        assert args.length >= 1;
        AggregateExpr parentExpr = args[0];
        CTupleType resType = (CTupleType)parentExpr.getType();
        Schema resSchema = resType.getSchema();
        // Insertion order follows the arguments, and both the child order in CTupleUpdateExpr and
        // copyWithDifferentChildren depend on it.
        LinkedHashMap<Field, AggregateExpr> namedExprs = new LinkedHashMap<Field, AggregateExpr>(args.length);
        Set<String> seenFields = new HashSet<String>();
        for (int i = 1; i < args.length; ++i) {
            AggregateExpr expr = args[i];
            String name = expr.getNameString();
            if (Util.isEmpty(name)) {
                throw new ExprException(expr.getLocation(), Msg.format(
                    "{0} argument ''{1}'' requires a name.  Try naming it with an AS clause.", getFunctionName(), expr.getStringRep()));
            }
            // Duplicates are caught before the schema lookup, so a repeated name is rejected even
            // when it is not a field.
            if (seenFields.contains(name)) {
                throw new ExprException(expr.getLocation(),
                        Msg.format("{0} updates field ''{1}'' multiple times", getFunctionName(), name));
            }
            seenFields.add(name);

            // A negative index means the base schema has no such field. Under ALLOW_EXTRA such an
            // argument is left out of namedExprs, so it never becomes a child and is never
            // evaluated.
            int fieldIndex = resSchema.getFieldIndex(name);
            if (fieldIndex >= 0) {
                Field f = resSchema.getField(fieldIndex);
                CType destType = CUtil.toCType(f);
                if (!Coercer.canCoerce(expr.getType(), destType)) {
                    throw new ExprException(expr.getLocation(),
                            Msg.format("new_tuple argument ''{0}'' is of type ''{1}'' which cannot be coerced to type ''{2}''",
                                    expr.getStringRep(), expr.getType(), destType));
                }
                // The stored value is the coerced expression, so the later assignment already has
                // the field's type.
                namedExprs.put(f, Coercer.coerce(expr, destType));
            } else if (! options.contains(Options.ALLOW_EXTRA)) {
                throw new ExprException(expr.getLocation(),
                        Msg.format("{0} base tuple has no field named ''{1}''", getFunctionName(), name));
            }
        }
        if (! options.contains(Options.ALLOW_MISSING)) {
            // The set is sorted, so the message lists fields in name order. For example, with
            // schema fields a, b, c and a single argument named b, it reads "... fails to update
            // the fields: a, c".
            TreeSet<String> missing = new TreeSet<String>(Arrays.asList(resSchema.getFieldNames()));
            missing.removeAll(seenFields);
            if (! missing.isEmpty()) {
                throw new ExprException(loc,
                        Msg.format("{0} fails to update the field{1}: {2}",
                            getFunctionName(),
                            missing.size() == 1 ? "" : "s",
                            Util.join(", ", missing)));
            }
        }
        return new CTupleUpdateExpr(loc, parentExpr, namedExprs);
    }

    /**
     * Inner class so that getStringRepImpl can reach the enclosing operator's function name.
     */
    private class CTupleUpdateExpr extends CExpr {

        private final AggregateExpr base;
        private final LinkedHashMap<Field, AggregateExpr> overrides;

        public CTupleUpdateExpr(LocatedItem loc, AggregateExpr base, LinkedHashMap<Field, AggregateExpr> overrides) {
            // Children are the base followed by the override values in map order;
            // copyWithDifferentChildren reads them back in that order.
            super(loc, base.getType(), Util.concat(base, overrides.values().toArray(new AggregateExpr[0])));
            this.base = base;
            this.overrides = overrides;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Copies the whole base tuple into a new variable, marks it not null, and then writes
            // each override into its field through a sub-declaration for that field.
            CVarDecl res = new CVarDecl(getType(), genCtxt);
            res.assignFrom(genCtxt, base.calculate(genCtxt));
            res.setNotNull(genCtxt);
            for (Entry<Field, AggregateExpr> e : overrides.entrySet()) {
                CLValue lhs = ((CTupleType)getType()).createSubDecl(genCtxt, res, e.getKey());
                lhs.assignFrom(genCtxt, e.getValue().calculate(genCtxt));
            }
            return res;
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        /**
         * Renders the function name, the base, and then each override value in argument order.
         */
        @Override
        protected String getStringRepImpl() {
            StringBuilder sb = new StringBuilder();
            sb.append(CTupleUpdateOp.this.getFunctionName()).append('(');
            sb.append(base.getStringRep());
            for (Entry<Field, AggregateExpr> e : overrides.entrySet()) {
                sb.append(", ").append(e.getValue().getStringRep());
            }
            sb.append(')');
            return sb.toString();
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Index 0 is the new base. The next children pair up with the fields in overrides
            // order, and each is given back its field's name, since instantiate required every
            // override to be named.
            int i = 0;
            AggregateExpr newBase = children.get(i++);
            LinkedHashMap<Field, AggregateExpr> newOverrides = new LinkedHashMap<Field, AggregateExpr>();
            for (Entry<Field, AggregateExpr> e : overrides.entrySet()) {
                newOverrides.put(e.getKey(), children.get(i++).createNamedExpr(e.getKey().getName()));
            }

            return new CTupleUpdateExpr(getLocation(), newBase, newOverrides);
        }
    }
}
