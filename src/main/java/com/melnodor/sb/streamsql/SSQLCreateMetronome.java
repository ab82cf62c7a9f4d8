/*
 * Builds a metronome operator that emits tuples on a fixed timestamp period into a new stream. The
 * constructor reads an optional dropdelayed parameter, which defaults to false and is then located
 * at the statement's name. modifyApp adds the output stream and parses the period as a TIMESTAMP
 * interval, rejecting any period that is not positive. It then builds a one-field schema from
 * fieldName and creates the operator with no input stream.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Optional;

/**
 * Encapsulates information about an SSQL CREATE_METRONOME operator component.
 *
 * 
 */
public class SSQLCreateMetronome extends SSQLStatement 
{
    private final AST name;
    private final String fieldName;
    private final SBExpr period;
    private final Loc<Boolean> dropDelayed;

    public SSQLCreateMetronome(
            AST name,
            String fieldName,
            SBExpr period,
            SSQLParameterList paramList)
    {
        this.name = name;
        this.fieldName = fieldName;
        this.period = period;
        
        LocatedString param = null;
        if(paramList != null) {
            // The lookup key is wrapped with the parameter list's location, so it matches an entry
            // keyed "dropdelayed".
            param = paramList.getParametersAsMap().get(LocUtil.wrap("dropdelayed", paramList.getLocation()));
        }
        // A missing parameter or a null value means false; Boolean.parseBoolean gives true only
        // for "true" in any case, so "yes" or "1" also give false.
        if(param == null || param.getValue() == null) {
            this.dropDelayed = Loc.wrap(Boolean.FALSE, LocUtil.fromAST(name));
        } else {
          this.dropDelayed = Loc.wrap(Boolean.parseBoolean(param.getValue()), param.getLocation());
        }
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // The stream is added without a schema, and its location is set from the name token on the
        // next line.
        Stream stream = app.addStream(LocUtil.wrap(name), (String) null);
        stream.setLocation(LocUtil.fromAST(this.name));
        // The period is evaluated during typecheck in a context that has no dynamic variables.
        ExprContext intervalCtxt = app.newExprContextWithNoDynamicVariables();
        IntervalExpr interval = new IntervalExpr(intervalCtxt,
                                                 LocatedString.wrap(this.period.getStringRep(), period),
                                                 Optional.empty(),
                                                 CType.TIMESTAMP); 
        
        // The test is <= 0, so a zero period is rejected as well as a negative one.
        if (interval.getIntervalEvaluatedForTypecheck().compareTo(Interval.zero(CType.TIMESTAMP)) <= 0)
        {
            throw new TypecheckException(Msg.format("Invalid metronome interval {0}. Interval must be a positive integer", this.period.getStringRep()));
        }
        Schema schema =  MetronomeTypecheckInfo.makeSchema(LocatedString.wrap(fieldName));
		MetronomeTypecheckInfo ti = new MetronomeTypecheckInfo(
			schema,
			interval,
			app.getTypecheckEnv().getNowImpl(),
			this.dropDelayed,
                        -1,
                        StorageMethod.HEAP
        );
        // There is no input stream; the metronome only writes to the new stream.
        createOperator(app, "metronome", ti, (Stream) null, stream);
    }
}
