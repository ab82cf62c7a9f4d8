/*
 * Records a sequence operator's inputs, id field, optional polling settings and storage method,
 * and derives every output schema in the constructor. There is one data output per input, plus a
 * poll output last when a period and an order field are given and there is at least one input. The
 * generator adds one counter member, and one OrderPoll member when polling, to the generated
 * class. For each input it then increments the counter, polls when needed, and forwards the tuple.
 * Port getInputCount() is the poll port, matching the poll schema's place at the end of the output
 * schemas.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operators.OrderPoll;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.gen.CounterGen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.util.LocatedString;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence operator (used by patterns): every tuple of input i goes out on output i with one
 * more field, a long sequence id counting the tuples of all inputs. With a period and a
 * sequence (order) field, one more output polls: each time the order field's value has advanced
 * by the period it emits (orderField, deltaField), the order value reached and the period.
 */
public class SequenceTypecheckInfo extends TypecheckInfo {

    /**
     * A copy, so later changes to the caller's list do not change the operator's inputs.
     */
    private final List<Schema> inputSchemas;
    private final LocatedString idField;
    private final Interval period;
    private final String sequenceField;
    private final boolean option;
    private final String deltaField;
    private final StorageMethod storageMethod;

    public SequenceTypecheckInfo(List<Schema> inputSchemas, LocatedString idField, StorageMethod storageMethod) {
        this(inputSchemas, idField, null, null, false, null, storageMethod);
    }

    /**
     * @param option the fifth argument of AppBuilder.addSequenceId (always false there); kept for
     *            the generator
     */
    public SequenceTypecheckInfo(List<Schema> inputSchemas, LocatedString idField, Interval period, String sequenceField,
            boolean option, String deltaField, StorageMethod storageMethod) {
        this.inputSchemas = new ArrayList<Schema>(inputSchemas);
        this.idField = idField;
        this.period = period;
        this.sequenceField = sequenceField;
        this.option = option;
        this.deltaField = deltaField;
        this.storageMethod = storageMethod;
        // With input (time, price) and id field "seq", the data output is (time, price, seq) with
        // seq a long.
        List<Schema> outs = new ArrayList<Schema>();
        for (Schema in : inputSchemas) {
            List<Schema.Field> fields = new ArrayList<Schema.Field>(java.util.Arrays.asList(in.getFields()));
            fields.add(new Schema.Field(idField.getString(), com.melnodor.sb.CompleteDataType.forLong()));
            outs.add(new Schema(null, fields));
        }
        // The order field is looked up only in the first input's schema, and there is no poll
        // output when the input list is empty.
        if (period != null && sequenceField != null && !inputSchemas.isEmpty()) {
            Schema.Field order = inputSchemas.get(0).findField(sequenceField);
            List<Schema.Field> poll = new ArrayList<Schema.Field>();
            // When the first input has no field of that name, the poll schema leaves it out and
            // may hold only the delta field, or no field at all.
            if (order != null)
                poll.add(new Schema.Field(sequenceField, order.getCompleteDataType()));
            // The delta field's type comes from the period's type, not from the order field's
            // type.
            if (deltaField != null)
                poll.add(new Schema.Field(deltaField, period.type().createCompleteDataType()));
            outs.add(new Schema(null, poll));
        }
        setOutputSchemas(outs);
    }

    public List<Schema> getInputSchemas() {
        return inputSchemas;
    }

    public LocatedString getIdField() {
        return idField;
    }

    /** The polling period, or null when the operator does not poll. */
    public Interval getPeriod() {
        return period;
    }

    public String getSequenceField() {
        return sequenceField;
    }

    public boolean getOption() {
        return option;
    }

    public String getDeltaField() {
        return deltaField;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        // One counter shared by all inputs: each tuple takes the next id (the first is 1) and goes
        // out on the output of the same number with the id appended. A polling operator first
        // sends (order value, advance) on its last output when the order value has advanced by
        // more than the period since the last poll.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                // Created once, outside the per-input loop, so all inputs draw from one count:
                // tuples arriving on input 0, then input 1, then input 0 get ids 1, 2, 3.
                CounterGen counter = new CounterGen(getClassDecl(), createName("sequenceId"), 0L);
                boolean polls = period != null && sequenceField != null;
                // The OrderPoll is a public member built from the period as a double; poll stays
                // null when not polling and is used only inside the polling branch.
                Expr poll = !polls ? null : new FieldRef(new This(getClassDecl().getType()), getClassDecl().add(
                    new FieldDecl(OrderPoll.class, createName("orderPoll"), Modifier.PUBLIC,
                        new New(OrderPoll.class, CG.literal(period.getDoubleValue())))).getName());
                for (int i = 0; i < getInputCount(); i++) {
                    GenerationContext c = newGenerationContext(INPUT(i));
                    TupleItem in = getInputTupleItem(INPUT(i));
                    // The increment comes before the id is read with counter.cExpr(), so the tuple
                    // carries the new value.
                    counter.increment(c);
                    CExprList values = new CExprList();
                    for (Schema.Field f : in.getSchema().getFields())
                        values.add(new TupleFieldRef(in.getTupleHandle(), f));
                    values.add(counter.cExpr());
                    // the poll goes first: the order value reached must not prune what it releases
                    if (polls) {
                        // The order field is found by name in each input's own schema, so the poll
                        // reads the same field from whichever input the tuple came from.
                        Schema.Field order = in.getSchema().findField(sequenceField);
                        CValue value = new TupleFieldRef(in.getTupleHandle(), order).calculate(c);
                        // advance returns null when the order value has not moved far enough and
                        // nothing is emitted; otherwise its result is converted back using the
                        // order field's type.
                        VarDecl advance = c.add(new VarDecl(Object.class, null,
                            poll.call("advance", value.toExternalExpression(c, Object.class))));
                        GenerationContext emit = c.startIf(Op.NOT(Op.EQ(advance, CG.Null)));
                        CType type = CUtil.toCType(order);
                        // The poll tuple goes to the port one past the last data output, the port
                        // whose schema the constructor appended last.
                        callOutputs(emit, OUTPUT(getInputCount()), new CValue[] { value,
                            type.fromJavaObject(emit, advance) });
                        emit.endIf();
                    }
                    callOutputs(c, OUTPUT(i), values);
                }
            }
        };
    }
}
