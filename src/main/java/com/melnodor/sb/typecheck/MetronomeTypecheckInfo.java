package com.melnodor.sb.typecheck;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.MetronomeGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Type check information for Metronomes
 * <p>
 * This class can be used to create the type information that a Metronome exposes
 * to the EventFlow compiler.
 */
public class MetronomeTypecheckInfo extends TypecheckInfo
{
    /**
     * Indicates that the maximum number of tuples was not set.
     */
    public static final int UNSET = -1;

    private final IntervalExpr interval;
    private final NowImplementation nowImpl;
    private final Loc<Boolean> dropDelayedEvents;
    private final int maxTuples;
    private final boolean needReEval;
    private final StorageMethod dataStorageMethod;

    /**
     * maxTuples may be UNSET (-1).
     */
    public MetronomeTypecheckInfo(Schema schema, IntervalExpr interval, NowImplementation nowImpl, Loc<Boolean> dropDelayedEvents, int maxTuples, StorageMethod sm) {
        super(schema);
        this.interval = interval;
        this.nowImpl = nowImpl;
        this.dropDelayedEvents = dropDelayedEvents;
        this.maxTuples = maxTuples;
        this.dataStorageMethod = sm;
        // A null interval never needs re-evaluation. Otherwise re-evaluation is needed only when
        // typecheck produced no value and the expression cannot be evaluated statically.
        if (interval == null) {
            needReEval = false;
        } else {
            needReEval = (interval.getIntervalEvaluatedForTypecheck() == null && !interval.isStaticallyEvaluatable());
        }
    }

    /**
     * Return whether the interval has to be evaluated again later.
     * 
     * @return true if the interval was not evaluated during typecheck and
     * cannot be evaluated statically.
     */
    public boolean intervalNeedsReEvaluating() {
        return this.needReEval;
    }

    /**
     * Return the maximum number of tuples.
     * 
     * @return the maximum number of tuples, or {@code UNSET} if it was not set.
     */
    public int getMaxTuples() {
        return maxTuples;
    }
    
    /**
     * Return the frequency at which a Metronome should tick.
      * 
     * @return the frequency at which a Metronome should tick.
     */
    public IntervalExpr getInterval() {
        return interval;
    }
    
    /**
     * Return the implementation to be used for the NOW() function in queries that act on the 
     * Metronome.
     * 
     * @return the NOW() implementation used by the Metronome.
     */
    public NowImplementation getNowImpl() {
        return nowImpl;
    }
    
    /**
     * Whether the Metronome is configured to drop delayed events.
     * 
     * @return whether the Metronome should drop delayed events or not.
     */
    public Loc<Boolean> getDropDelayedEvents() {
        return dropDelayedEvents;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorageMethod;
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // The dropdelayed parameter is written only when it is true, so a false setting prints no
        // parameter.
        Map<String, String> paramMap = new HashMap<String, String>();
        if (dropDelayedEvents.getValue()) {
            paramMap.put("dropdelayed", String.valueOf(dropDelayedEvents.getValue()));
        }
        // Prints e.g. "CREATE METRONOME out (ts, <interval>)" followed by any parameters. The
        // first output field is printed as the timestamp field; for a schema built by makeSchema,
        // that is its only field.
        // A boundary stream is declared with the app's streams, so the metronome then gets a stream
        // of its own that a SELECT passes on into it.
        Stream out = operator.getOutput(0).getStream();
        String name = SQLRep.mangleStreamName(out) + (out.isBoundaryStream() ? "_metronome" : "");
        rep
                .print("CREATE METRONOME ")
                .printIdentifier(name)
                .print(" (")
                .printIdentifier(operator.getOutput(0).getStream().getSchema().getField(0).getName())
                .print(", ")
                .printIntervalExpr(interval)
                .print(")")
                .printWithParameters(paramMap);
        if (out.isBoundaryStream()) {
            rep.println(";").print("SELECT * FROM ").printIdentifier(name).print(" INTO ").printStreamName(out);
        }
    }

    /**
     * The CREATE METRONOME statement above already names the output stream and its field.
     */
    @Override
    public boolean declareOutputsInSQL() {
        return false;
    }

    /**
     * Builds a schema with exactly one field, a TIMESTAMP named fieldName.
     */
    public static Schema makeSchema(LocatedString fieldName) throws TypecheckException {
        List<Field> fields = new ArrayList<Field>();
        fields.add(CType.TIMESTAMP.toField(fieldName));
        return new Schema(null, fields);
    }

    public CValue defaultTag() {
        return CIntValue.literal(0);
    }

    @Override
    public OpGenerator createGenerator() {
        return new MetronomeGenerator();
    }
}
