/*
 * Generates code that turns a string into a timestamp by parsing it with a SimpleDateFormat built
 * from a format pattern and, in the five-argument form, a Locale made from language, region and
 * variant strings. If the data or the format is null, the result is null; otherwise parsing runs
 * in the else branch of that null check. When the format (and any locale parts) are statically
 * evaluatable, the formatter is kept in cached state instead of being built on each evaluation.
 * The parsed Date's milliseconds go through TimestampOps.Timestamp_msecs_absolute, and a
 * ParseException surfaces as an EvalException.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Parses time according to a specified format.
 */
public class ParseTime extends CFunction
{
	private static final boolean DEBUG = false;
    public static final String NAME = "parse_time";

    /**
     * Two-argument form: the data string and the format pattern, with no explicit locale.
     */
    public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString)
    {
        super(loc, CType.TIMESTAMP, data, formatString);
    }

    /**
     * Five-argument form; the locale children sit at indices 2 to 4, which calculateImpl reads
     * only when more than two children exist.
     */
    public ParseTime(Location loc, AggregateExpr data, AggregateExpr formatString,
            AggregateExpr language, AggregateExpr region, AggregateExpr variant)
    {
        super(loc, CType.TIMESTAMP, data, formatString, language, region, variant);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional()
    {
        return true;
    }

    /**
     * The order matters: the result variable is declared first so both the null branch and the
     * parse path can assign it, and both children are calculated before the If so their null tests
     * can be combined in one condition.
     */
    protected CValue calculateImpl(GenerationContext block)
    {
        CVarDecl out = new CVarDecl(getLocation(), getType()).add(block);
        
        CValue dataValue = getChild(0).calculate(block);
        CValue fmtValue = getChild(1).calculate(block);

        If ifstmt = new If().addTo(block);
        IStmtContainer nullBlock = ifstmt.addCondition(Op.OR(dataValue.nullExpr(), fmtValue.nullExpr()));
        			out.setNull(nullBlock);
        // From here on, every statement goes into the else block, so formatter creation and
        // parsing run only when both data and format are non-null.
        block = block.push(ifstmt.getElseBlock());

        VarDecl timeFormatDecl = null;
        // This external form of the format is used directly only in the static path; the
        // non-static path replaces it with a local variable below.
        Expr fmtExpr = fmtValue.toExternalExpression(block);
        if (fmtValue.isStaticallyEvaluatable()) {
        	if (getChildCount() > 2 ) {
	            // One-element array used as an out-parameter: genLocale writes true into it when
	            // all three locale parts are statically evaluatable.
	            boolean[] localeConst = new boolean[] {false};
	            Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), localeConst);
	            
	            // genLocale returns null when a static locale part is null or fails static
	            // evaluation. The generated code then sets the result to null and throws
	            // EvalException with the same message that is logged as a warning here.
	            if (localeDecl == null) {
	            	    timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
	                Msg.warn("Locale info is null"); 
	                block = block.startIf(CG.Null.isNull());
	                    out.setNull(block);
	                    block.add(new Throw( EvalException.class, "Locale info is null"));
	                    block = block.endIf();
	            } else if( localeConst[0] )
	            {
	                // Both the format and the locale are constant, so one formatter can be held in
	                // cached state and reused across evaluations.
	                timeFormatDecl = block.addCachedState(SimpleDateFormat.class,
	                	new New(SimpleDateFormat.class, new Expr[] {fmtExpr, localeDecl}), true );
	                block = block.startIf(timeFormatDecl.isNull());
	                block.add(CG.wrapInTryCatch(new New(SimpleDateFormat.class, new Expr[] {fmtExpr, localeDecl}), null, false));
	                block = block.endIf();
	            } else 
	            {
	                // The locale can change between evaluations, so a fresh formatter is built
	                // each time inside a try/catch, even though the format is constant.
	                timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
	                block.add(CG.wrapInTryCatch(timeFormatDecl.assign( new New(SimpleDateFormat.class, new Expr[] {fmtExpr, localeDecl})), null, false));
	            }
        	} else {
	            // Hang on to the same one each time, assuming it's static.
	            timeFormatDecl = block.addCachedState(SimpleDateFormat.class,
	                  new New(SimpleDateFormat.class, new Expr[] {fmtExpr}), true);
	        	        block = block.startIf( timeFormatDecl.isNull());
	    	        block.add(CG.wrapInTryCatch(new New(SimpleDateFormat.class, new Expr[] {fmtExpr}), null, false));
	    	        block = block.endIf();
        	}
        } else {
            // A non-constant format is copied into a local String once, so every constructor call
            // below uses that single evaluated value.
            fmtExpr = block.addVariable(String.class, "formatStr", fmtValue.toExternalExpression(block));
            
            if (getChildCount() > 2) {
	            // The static flag is ignored here, because a per-call format already forces a new
	            // formatter on every evaluation.
	            Expr localeDecl = genLocale(block, getChild(2), getChild(3), getChild(4), new boolean[1]);
	            if (localeDecl == null) {
	            	    timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
	                Msg.warn("Locale info is null"); 
	                block = block.startIf(CG.Null.isNull());
                    out.setNull(block);
                    block.add(new Throw( EvalException.class, "Locale info is null"));
                    block = block.endIf();
	            } else 
	            {
	                timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
	                block.add(CG.wrapInTryCatch(timeFormatDecl.assign( new New(SimpleDateFormat.class, new Expr[] {fmtExpr, localeDecl})), null, false));
	            }
            } else {
                timeFormatDecl = block.addVariable(SimpleDateFormat.class, "timeFormatDecl", CG.Null);
                block.add(CG.wrapInTryCatch(timeFormatDecl.assign( new New(SimpleDateFormat.class, new Expr[] {fmtExpr})), null, false));
            }
        }

        // Chain built here: parse(data) gives a Date, getTime() gives epoch milliseconds, and
        // Timestamp_msecs_absolute turns those into a timestamp. promoteException rethrows a
        // ParseException as EvalException.
        Try parseTry = new Try();
        MethodCall date = timeFormatDecl.call("parse", dataValue.toExternalExpression(block));
        MethodCall msecs = date.call("getTime");
        StaticMethodCall timestamp = new StaticMethodCall(com.melnodor.sb.codegen.cg.Type.forClass(TimestampOps.class), "Timestamp_msecs_absolute",
                com.melnodor.sb.codegen.cg.Type.LONG, msecs);
        parseTry.promoteException(ParseException.class, EvalException.class);
        block.add(parseTry);
        // The assignment sits inside the try block, so out is written only after a successful
        // parse.
        out.assignFrom(parseTry.getBlock(), getType().fromMethodCallOpType( block.push(parseTry.getBlock()), timestamp));  

        return out;
    }

    /**
     * Calculates the three locale children in order. If all three are static, it checks their
     * static values for null and builds the Locale once in cached state. Otherwise it builds the
     * Locale per evaluation from three local String variables. It returns null only in the static
     * case, when a value is null or evaluation throws.
     */
    private static Expr genLocale(GenerationContext block, AggregateExpr langExpr,
            AggregateExpr regionExpr, AggregateExpr variantExpr, boolean[] localeConst)
    {
        CValue langValue = langExpr.calculate(block);
        CValue regionValue = regionExpr.calculate(block);
        CValue variantValue = variantExpr.calculate(block);

        final Expr localeDecl;
        // The assignment inside the condition records the static result in the caller's array
        // before any return, so the flag is set even on the null-return paths.
        if (localeConst[0] = (	langValue.isStaticallyEvaluatable() && 
        				   	regionValue.isStaticallyEvaluatable() && 
        				   	variantValue.isStaticallyEvaluatable()) ) {
            try
            {
            	// No values.
                if (langValue.getStaticValue() == null || regionValue.getStaticValue() == null || variantValue.getStaticValue() == null) {
                    return null;
                }
            }
            catch (ExprException e)
            {
                Msg.debug("error while statically eval locale", e);
                return null;
            }
            catch (EvalException e)
            {
	            Msg.debug("error while statically eval locale", e);
	            return null;
            }

            localeDecl = block.addCachedState(Locale.class,
                    new New(Locale.class, new Expr[] {
                            langValue.toExternalExpression(block),
                            regionValue.toExternalExpression(block),
                            variantValue.toExternalExpression(block)
                    }), false);
        }
        else
        {
        	final VarDecl languageVar = block.addVariable(String.class, "language", langValue.toExternalExpression(block));
        	final VarDecl regionVar = block.addVariable(String.class, "region", regionValue.toExternalExpression(block));
        	final VarDecl variantVar = block.addVariable(String.class, "variant", variantValue.toExternalExpression(block));
            localeDecl = block.addVariable(Locale.class, "localeDecl",
                    new New(Locale.class, new Expr[] {
                        languageVar,
                        regionVar,
                        variantVar
            }));
        }
        return localeDecl;
    }

    /**
     * Rebuilds with the same arity: two children give the short form, and any other count is
     * asserted to be exactly five.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren)
            throws ExprException
    {
        if (newChildren.size() == 2) {
            return new ParseTime(getLocation(), newChildren.get(0), newChildren.get(1));
        } else {
            assert newChildren.size() == 5 : "wrong arity, expecting 5 but got " + newChildren.size();
            return new ParseTime(getLocation(),
                    newChildren.get(0), newChildren.get(1), newChildren.get(2),
                    newChildren.get(3), newChildren.get(4));
        }
    }
}
