/*
 * Wraps a prepared and compiled Evaluator.Holder and runs it once per tuple. Each call copies the
 * first fieldCount fields of the input into an argument array, makes a fresh evaluable bound to
 * the module's environment, computes, and stores the value in field 0 of a one-field result tuple.
 * The result schema is fixed at construction from the holder's type, so callers can build or reuse
 * output tuples of that schema across calls.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A compiled expression over the fields of tuples of one schema (see
 * {@link SimpleExpressionCalculatorFactory}): it computes the expression for a tuple and returns
 * the value as field 0 of a result tuple.
 */
public class SimpleExprsCalculator {
    private final String expression;
    private final Evaluator.Holder holder;
    private final int fieldCount;
    private final Schema resultSchema;

    SimpleExprsCalculator(String expression, Evaluator.Holder holder, int fieldCount) {
        this.expression = expression;
        this.holder = holder;
        this.fieldCount = fieldCount;
        // When the holder reports no type, the single result field falls back to a STRING field
        // named result.
        this.resultSchema = holder.getType() == null
            ? new Schema(null, Schema.createField(DataType.STRING, "result"))
            : new Schema(null, holder.getType().createField("result"));
    }

    public String getExpression() {
        return expression;
    }

    /** @return the schema of the result tuples (one field, of the expression's type) */
    public Schema getResultSchema() {
        return resultSchema;
    }

    /**
     * Computes the expression for the fields of t.
     * @param output a tuple of the result schema to fill, or null for a new one
     * @param module the module evaluating, whose environment the expression runs in (may be null)
     * @param dynvars the module's dynamic variables (not visible to these expressions)
     * @param constants the module's constants (not visible to these expressions)
     */
    public Tuple calculateWithTuple(Tuple t, Tuple output, com.melnodor.sb.runtime.Module module,
                                    DataClassBase dynvars, DataClassBase constants) throws EvalException {
        Object[] args = new Object[fieldCount];
        try {
            for (int i = 0; i < fieldCount; i++) {
                args[i] = t.getField(i);
            }
            // A new evaluable is made on every call, so no evaluation state carries over from one
            // tuple to the next; a null module gives a null environment.
            Evaluator.Evaluable ev = holder.createEvaluable(module == null ? null : module.getEnv());
            ev.calculate(args);
            // A supplied output tuple is reused and only its field 0 is overwritten, so it must
            // have the result schema; without one, a fresh tuple is created.
            Tuple out = output != null ? output : resultSchema.createTuple();
            out.setField(0, ev.getResult());
            return out;
        } catch (EvalException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    @Override
    public String toString() {
        return "SimpleExprsCalculator(" + expression + ")";
    }
}
