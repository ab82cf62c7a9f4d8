/*
 * Registers functions that build typed null or empty values: one zero-argument function per scalar
 * type, named after that type's data type, plus nulllist, emptylist, nulltuple and emptytuple.
 * Every function is an Op whose score accepts a call only when all arguments have a complete data
 * type, the argument count matches and, for nulltuple, every argument is named. instantiate
 * switches on the name. nulllist and nulltuple return null constants, emptytuple builds a tuple
 * with no fields, and emptylist builds an EmptyList expression, which produces an empty list both
 * in generated code and in the interpreter.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Values given by their type, the forms in which typed nulls print themselves: int(), string(), ...
 * (a null of that type), nulllist(e) (a null list of e's type), emptylist(e) (an empty list of e's
 * type), nulltuple(e1 AS n1, ...) (a null tuple of those fields) and emptytuple() (a tuple without fields).
 */
public final class CTypedValues {

    /**
     * Holds only static registration; instances are never made.
     */
    private CTypedValues() {
    }

    /** Registers the functions of this class in table. */
    static void addTo(COpTable<String> table) {
        // Each scalar function takes no arguments and keeps its CType, so its default branch can
        // return a null of that type.
        for (CType t : new CType[] { CType.INT, CType.LONG, CType.DOUBLE, CType.BOOL, CType.STRING, CType.TIMESTAMP, CType.BLOB })
            table.add(t.getDataType().getName(), new Op(t.getDataType().getName(), 0, t));
        table.add("nulllist", new Op("nulllist", 1, null));
        table.add("emptylist", new Op("emptylist", 1, null));
        // argCount -1 marks nulltuple as variadic; its argument types come from the named
        // arguments, so no CType is stored.
        table.add("nulltuple", new Op("nulltuple", -1, null));
        table.add("emptytuple", new Op("emptytuple", 0, null));
    }

    /** One of the functions; argCount -1 takes any number of named arguments. */
    static final class Op extends COp {
        private final String name;
        private final int argCount;
        private final CType type;

        Op(String name, int argCount, CType type) {
            this.name = name;
            this.argCount = argCount;
            this.type = type;
        }

        @Override
        protected String getFunctionName() {
            return name;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // a bare null or a function name gives no type to take
            for (TypedExpr a : args)
                if (a.getType().createCompleteDataType() == null)
                    return Long.MAX_VALUE;
            // A fixed-arity function matches only the exact count, at cost 0.
            if (argCount >= 0)
                return args.length == argCount ? 0 : Long.MAX_VALUE;
            // For the variadic nulltuple every argument needs a name, because each name becomes a
            // field name of the tuple.
            for (TypedExpr a : args)
                if (a.getName() == null)
                    return Long.MAX_VALUE;
            return 0;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The name picks the behaviour; every scalar type function falls through to the
            // default branch.
            switch (name) {
            case "nulllist":
                // Only the argument's type is used, so nulllist(e) never evaluates e.
                return CValue.nullValue(CListType.forType(args[0].getType()));
            case "emptylist":
                return new EmptyList(loc, CListType.forType(args[0].getType()));
            case "emptytuple":
                // A schema with no fields and no values gives a non-null tuple without fields.
                return new CTupleExpr(loc, new Schema(null, new Schema.Field[0]), new AggregateExpr[0]);
            case "nulltuple": {
                List<Schema.Field> fields = new ArrayList<Schema.Field>();
                for (AggregateExpr a : args) {
                    LocatedString n = a.getName();
                    // The name is non-null when score has accepted these arguments. The field type
                    // is the argument's complete data type, which score has checked is not null.
                    fields.add(new Schema.Field(n.getString(), a.getType().createCompleteDataType()));
                }
                return CValue.nullValue(CTupleType.forSchema(new Schema(null, fields)));
            }
            default:
                // type is the CType stored at registration, so int() yields a null of INT.
                return CValue.nullValue(type);
            }
        }
    }

    /** An empty, non-null list of a given type. */
    static final class EmptyList extends InstanceNamedCFunction {
        EmptyList(Location loc, CListType type) {
            super("emptylist", loc, type, new AggregateExpr[0]);
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Generated code builds the value from Collections.emptyList() through the list type's
            // conversion from a Java object.
            return getType().fromJavaObject(genCtxt,
                    new StaticMethodCall(Type.forClass(Collections.class), "emptyList", Type.forClass(List.class)));
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) {
            // The interpreter returns a fresh, empty ArrayList on each evaluation.
            return new ArrayList<Object>();
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
            // The expression has no children, so the given list is ignored and only the location
            // and type are kept.
            return new EmptyList(getLocation(), (CListType) getType());
        }
    }
}
