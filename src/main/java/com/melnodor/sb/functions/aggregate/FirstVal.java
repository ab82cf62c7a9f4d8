/*
 * Keeps the first value an aggregate receives. The state is a tuple of val and first, and first
 * stays true until the first increment. Once first is false, later increments leave the state
 * unchanged. Every decrement throws an underflow. A merge keeps the left partial state unless that
 * state has seen no value, in which case it takes the right one.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

//Retains the first val seen.
//Decrement throws underflow.
@NeedsSubTupleTransform(true)
public class FirstVal extends BasicAgg {

    public static final String NAME = "firstval";

    public FirstVal(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // The starting state has a null val typed like the argument, with first true.
        return new CTupleValue(getLocation(),
                 makeStateType(args[0]),
                 new CValue[] {args[0].getType().createNullValue(), CValue.literal(true)});
    }

    @Override
    protected String getIncrExprImpl() {
        // Once first is false, the existing state is returned unchanged. A null _arg still clears
        // first and is then kept as the value.
        return MessageFormat.format("if {0}.first then tuple({1} as val, false as first) else {0}", 
                "_state", "_arg");
    }

    @Override
    protected String getDecrExprImpl() {
        // Every decrement reaches the underflow path, whatever the state is.
        return "_throwunderflow (\"no state remained for " + getFunctionName() + "\")";
    }

    @Override
    protected String getResultExprImpl() {
        return "_state.val";
    }

    @Override
    protected String getAggStateExprImpl() {
        // first is computed as count()==0, so it stays true only for an empty set of rows.
        return "tuple(firstval(_arg) as val, count()==0 as first)";
    }

    @Override
    protected String getMergeExprImpl() {
        // The left state wins unless it has seen nothing yet, so merge order decides which first
        // value survives.
        return "if _state1.first then _state2 else _state1";
    }

    /**
     * State schema: val has the argument's complete type, and first is a boolean.
     */
    private static CTupleType makeStateType(AggregateExpr arg) {
        //TODO here and elsewhere, figure out if there is more compatible way
        // to specify complete types generically.
        final Schema.Field valField = new Schema.Field("val", arg.getType().createCompleteDataType());
        final Schema.Field firstField = new Schema.Field("first", CompleteDataType.forBoolean());
        return CTupleType.forSchema(new Schema(null, valField, firstField));
    }

    @Override
    public int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children)
    throws ExprException {
        return new FirstVal(getLocation(), children.get(0));
    }

    @Override
    public AggregateExpr createSubTupleExpr(final Schema.Field field) {
        final AggregateExpr child = getOnlyChild();
        // The field selection is pushed into the argument, so firstval of a tuple field is the
        // firstval of the selected field.
        return new FirstVal(getLocation(), child.createSubTupleExpr(field));
    }

    @Override
    public boolean canOverflow() {
        return true;
    }


    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean isValidAggregateArgument() {
        // The argument to firstval must only consists of functions
        // that also must be valid aggregate arguments.
        final AggregateExpr child = getOnlyChild();
        return child.isValidAggregateArgument();
    }
}
