/*
 * Holds an interval value for an operator parameter, either fixed or computed at run time in
 * generated code. The parsing constructor parses the text, limits its type to double, int, long or
 * timestamp, and adapts it to the required type. A literal then yields a static value; anything
 * else gets a CFieldDecl that initializeValue adds and assigns, and that reCalculateValue updates
 * behind a negativity check. getValue returns the static value or a selection of that field, and a
 * separately evaluated Interval, possibly null, serves type checking and toString.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.HashSet;
import java.util.Optional;

public class IntervalExpr implements LocatedItem {
    /**
     * The parsed expression's own type must be one of these, else the constructor throws
     * IntervalFormatException.
     */
    private static final HashSet<CType> VALID_TYPES = new HashSet<CType>();
    static {
        VALID_TYPES.add(CType.DOUBLE);
        VALID_TYPES.add(CType.INT);
        VALID_TYPES.add(CType.LONG);
        VALID_TYPES.add(CType.TIMESTAMP);
    }

    private final LocatedString exprStr;
    private final CType type;
    /**
     * Not final because evaluation for typecheck may leave it null.
     */
    private Interval interval;

    private final CExpr expectedTypeExpr;
    private final CFieldDecl field;
    private final CValue staticValue;
    private final Optional<String> name;

    /**
     * Wraps an already evaluated Interval: its value becomes the static value and source string,
     * with no field, so isStaticallyEvaluatable is true.
     */
    public IntervalExpr(Interval interval) {
        staticValue = interval.value();
        this.exprStr = LocUtil.wrap(staticValue.getStringRep());
        this.type = staticValue.getType();
        this.interval = interval;
        this.expectedTypeExpr = null;
        this.field = null;
        this.name = Optional.empty();
    }

    public IntervalExpr(ExprContext exprCtxt, LocatedString exprStr, Optional<String> name, CType type) throws EvalException, ExprException {
        this.exprStr = exprStr;
        this.name = name;
        CExpr cexpr = null;
        try {
            cexpr = exprCtxt.parse(exprStr);
        } catch (ExprException e) {
            throw new IntervalFormatException(Msg.format("Invalid interval \"{0}\"", exprStr), exprStr.getLocation(), e);
        }

        if (!VALID_TYPES.contains(cexpr.getType()))
            throw new IntervalFormatException(Msg.format("{0} type cannot be used as interval value", cexpr.getType()), exprStr.getLocation());
        
        // type is assigned before getExpectedTypeExpr, which reads it, and expectedTypeExpr before
        // maybeCreateFieldDecl, which reads that; reordering these steps breaks both.
        this.type = type;
        expectedTypeExpr = getExpectedTypeExpr(cexpr, exprCtxt);
        this.field = maybeCreateFieldDecl();
        if (this.field == null) {
            this.staticValue = expectedTypeExpr.getStaticCValue();
        } else {
            this.staticValue = null; 
        }
        try {
            // Evaluation for typecheck may reference a field not available at this stage;
            // DereferenceNonExistentFieldException then leaves interval null and toString falls
            // back to the source text.
            this.interval = Interval.parse(expectedTypeExpr, exprStr.getLocation(), RuntimeEnv.createForUseDuringTypecheck(exprCtxt, true));
        } catch(DereferenceNonExistentFieldException e) {
            this.interval = null;
        } catch (StreamBaseException e) {
            throw new EvalException("Error evaluating interval expr", e);
        }
    }

    private CFieldDecl maybeCreateFieldDecl() {
        // interval literal
        if (expectedTypeExpr.isLiteral()) {
            return null;
        } else {
            return name.isPresent()?
                   new CFieldDecl(expectedTypeExpr.getType(), name.get(), 1):
                   new CFieldDecl(expectedTypeExpr.getType(), 1);
        }
    }

    public boolean isStaticallyEvaluatable() {
        return field == null;
    }

    /**
     * A timestamp expression is accepted only when a timestamp is required; a matching type is
     * used as is; a numeric expression for a timestamp is wrapped in seconds(...), passing its
     * static value when one exists; other types are coerced when Coercer allows it. Example:
     * required TIMESTAMP and text "5" give seconds(5).
     */
    private CExpr getExpectedTypeExpr(CExpr cexpr, ExprContext exprCtxt) throws IntervalFormatException {
        if (type != CType.TIMESTAMP && cexpr.getType() == CType.TIMESTAMP)
            throw(new IntervalFormatException(Msg.format(
                " Expected {0}. Found {1} of type {2}.", 
                type, exprStr, CType.TIMESTAMP), exprStr.getLocation()));
        else if (type == cexpr.getType())
            return cexpr;
        else if (type == CType.TIMESTAMP && cexpr.getType() != CType.TIMESTAMP) {
            try {
                return (CExpr) exprCtxt.apply(cexpr.getLocation(), "seconds", cexpr.isStaticallyEvaluatable() ? cexpr.getStaticCValue() : cexpr);
            } catch (ExprException e) {
                throw new IntervalFormatException(Msg.format("\"{0}\" cannot be used as timestamp interval", exprStr), exprStr.getLocation(), e);
            }
        }
        if (!Coercer.canCoerce(cexpr.getType(), type))
            throw new IntervalFormatException(Msg.format("Invalid interval {0} for the required type {1}", exprStr, type), exprStr.getLocation());

        return Coercer.coerce(cexpr, type);
    }

    /**
     * Only non-static intervals need this: the field is added to containingClass and assigned the
     * expression's value; unlike reCalculateValue, no negativity check is generated.
     */
    public void initializeValue(ClassDecl containingClass, Expr objRef, GenerationContext initCtxt) {
        if (field != null) {
            field.addTo(containingClass);
            CValue value = expectedTypeExpr.calculate(initCtxt);
            field.select(objRef).assignFrom(initCtxt, value);
        }
    }

    public GenerationContext reCalculateValue(GenerationContext genCtxt, Expr objRef) {
        if (field == null)
            return null;
        else {
             // Generated code stores the new value in a uniquely named local, throws EvalException
             // with the value appended if it compares below the type's zero, and otherwise assigns
             // it to the field.
             CVarDecl newValue = new CVarDecl(expectedTypeExpr.getType(), CG.unique("newValue"), genCtxt, expectedTypeExpr.calculate(genCtxt));
             genCtxt = genCtxt.startIf(Op.LT_0(newValue.compareToExpr(expectedTypeExpr.getType().zero(), genCtxt)));
             Block preErr = new Block();
             genCtxt.add(preErr);
             // The returned context points into preErr, an empty block inside the negative branch
             // placed before the throw, so callers can insert code that runs just before the
             // exception.
             GenerationContext preErrGen = genCtxt.push(preErr);
             genCtxt.add(new Throw(new New(EvalException.class, new Expr[]{Op.ADD(CG.literal("Negative interval is not valid"), newValue.toExternalExpression(genCtxt))})));
             genCtxt = genCtxt.addElse();

             field.select(objRef).assignFrom(genCtxt, newValue);
             genCtxt = genCtxt.endIf();
             return preErrGen;
        }
    }

    /**
     * With no field the static value is returned; otherwise the field is read from containingObj,
     * or from this when containingObj is null.
     */
    public CValue getValue(Expr containingObj) {
        if (field == null)
            return staticValue;
        else if (containingObj != null)
            return field.select(containingObj);
        else
            return field.selectThis();
    }

    public LocatedString getExprString() {
        return exprStr;
    }

    public CType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return exprStr.getLocation();
    }

    public Interval getIntervalEvaluatedForTypecheck() {
        return interval;
    }

    @Override
    public String toString() {
        return interval != null ? interval.toString() : exprStr.toString();
    }
}
