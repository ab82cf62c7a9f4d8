/*
 * Generates code and StreamSQL for an iterate operator, which emits zero or more output tuples per
 * input tuple, one for each list element that passes. The constructor fixes every part of the
 * operator except the item alias, which setItemAlias adds afterwards. Both createGenerator and
 * printStreamSQLImpl read that alias, so it must be set before either runs. createGenerator emits
 * the per-tuple loop code, in which the item fields, the optional aggregate state and the
 * condition and where tests all share one generation context per element. printStreamSQLImpl
 * prints the same operator as a FOREACH statement, but only when the condition is absent or the
 * literal true.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Util;

/**
 * An iterate operator: for each input tuple it goes through the elements of a list-valued
 * expression (each element is the tuple item "each"), while the iterate condition holds
 * (evaluated over the elements seen so far when it contains aggregates), and for every element
 * where the where-expression holds it outputs the target list.
 */
public class IterateOpTypecheckInfo extends TypecheckInfo {

    private final CExpr listExpr;
    private final AggregateExpr iterateCondition;
    /**
     * When true, the condition is evaluated through a per-tuple aggregate state that the generator
     * builds, rather than directly in the loop context.
     */
    private final boolean conditionIsAggregate;
    private final CExpr where;
    private final TupleHandle item;
    private final TargetList targetList;
    private final CExprList targetExprs;
    private final AggregateContext aggregateContext;
    private final StorageMethod dataStorage;
    private final StorageMethod queueStorage;
    /** The name the element also goes by in the item (StreamSQL FOREACH ... AS name), or null. */
    private String itemAlias;

    /**
     * @param aggregateContext the context the condition's aggregates were bound in (null when it
     *            has none)
     */
    public IterateOpTypecheckInfo(Schema outputSchema, CExpr listExpr, AggregateExpr iterateCondition,
            boolean conditionIsAggregate, CExpr where, TupleHandle item, TargetList targetList, CExprList targetExprs,
            AggregateContext aggregateContext, StorageMethod dataStorage, StorageMethod queueStorage) {
        super(outputSchema);
        this.listExpr = listExpr;
        this.iterateCondition = iterateCondition;
        this.conditionIsAggregate = conditionIsAggregate;
        this.where = where;
        this.item = item;
        this.targetList = targetList;
        this.targetExprs = targetExprs;
        this.aggregateContext = aggregateContext;
        this.dataStorage = dataStorage;
        this.queueStorage = queueStorage;
    }

    /** The list whose elements are iterated. */
    public CExpr getListExpr() {
        return listExpr;
    }

    /** Iteration goes on while this holds. */
    public AggregateExpr getIterateCondition() {
        return iterateCondition;
    }

    public boolean isConditionAggregate() {
        return conditionIsAggregate;
    }

    /** Elements for which this holds are output (null: all). */
    public CExpr getWhere() {
        return where;
    }

    public void setItemAlias(String itemAlias) {
        this.itemAlias = itemAlias;
    }

    /** The tuple item of the current element ("each"). */
    public TupleHandle getItem() {
        return item;
    }

    public TargetList getTargetList() {
        return targetList;
    }

    /** The output values per element, in output field order. */
    public CExprList getTargetExprs() {
        return targetExprs;
    }

    public AggregateContext getAggregateContext() {
        return aggregateContext;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorage;
    }

    @Override
    public StorageMethod getQueueStorageMethod() {
        return queueStorage;
    }

    @Override
    public OpGenerator createGenerator() {
        // For each input tuple: evaluate the list; unless it is null, define "each" (the list,
        // the element and its 0-based index) for every element in turn, stop at the first
        // element where the condition does not hold, and output the targets where the
        // where-expression holds. A condition with aggregates is taken over the elements up to
        // and including the current one, in a state made for each input tuple.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                GenerationContext c = newGenerationContext(INPUT(0));
                CValue list = listExpr.calculate(c);
                CListType listType = (CListType) listExpr.getType();
                // All the loop code sits inside this if, so a null list produces no output tuples
                // and no loop at all.
                GenerationContext notNull = c.startIf(Op.NOT(list.nullExpr()));
                VarDecl length = listType.createLengthInElementsDecl(list, notNull);
                VarDecl index = new VarDecl(Type.INT, null, CG.literal(0));
                notNull.add(index);
                // go is the flag that ends the loop early. It starts true, and once the condition
                // turns false it stays false, because the loop test reads it before the next
                // element.
                VarDecl go = new VarDecl(Type.BOOLEAN, null, CG.literal(true));
                notNull.add(go);
                VarDecl state = null;
                // The aggregate state is a generated data class. It is created and initialised
                // inside the not-null block, so every input tuple begins with fresh aggregates.
                if (conditionIsAggregate) {
                    DataClassWrapperGen inner = DataClassWrapperGen.createDataClassWrapper(getClassDecl(), null);
                    iterateCondition.setupInnerDataClass(inner, "");
                    inner.populate();
                    state = new VarDecl(inner.getType(), null, inner.New());
                    notNull.add(state);
                    iterateCondition.init(notNull.pushWindow(state));
                }
                // The loop visits index from 0 while go holds and index < length. For example,
                // with [a, b, c] and a condition that fails at b, a is emitted, b is tested but
                // not emitted, and c is never visited.
                GenerationContext loop = notNull.startFor(new For(index.assign(CG.literal(0)),
                        Op.AND(go, Op.LT(index, length)), new Op.PreIncr(index)));
                // These defines must come before the condition and where expressions are
                // calculated, because both may read the "each" item.
                loop.defineField(item, IterateOpTypechecker.EACH_ITEM_LIST_NAME, list);
                loop.defineField(item, IterateOpTypechecker.EACH_ITEM_ELEMENT_NAME, listType.getElementValue(list, index));
                if (itemAlias != null)
                    loop.defineField(item, Util.forceValidIdentifier(itemAlias), listType.getElementValue(list, index));
                loop.defineField(item, IterateOpTypechecker.EACH_ITEM_INDEX_NAME, CValue.simple(CType.INT, index));
                if (state != null) {
                    // incr runs before calculate, so the aggregate condition includes the current
                    // element. For example, with a running count of at most 2 over [a, b, c], the
                    // count is 1 at a, 2 at b and 3 at c, so a and b are emitted and c is not.
                    iterateCondition.incr(loop.pushWindow(state));
                    loop.add(go.assign(iterateCondition.calculate(loop.pushWindow(state)).asBool(false)));
                } else if (iterateCondition != null)
                    loop.add(go.assign(iterateCondition.calculate(loop).asBool(false)));
                // emit also requires go, so the element on which the condition first fails is not
                // output even if the where-expression holds for it.
                Expr emit = where == null ? go : Op.AND(go, where.calculate(loop).asBool(false));
                GenerationContext out = loop.startIf(emit);
                callOutputs(out, OUTPUT(0), targetExprs);
                out.endIf();
                loop.endFor();
                notNull.endIf();
            }
        };
    }

    /**
     * SELECT targets FROM input [WHERE where] FOREACH list AS element INTO output; an iterate
     * condition other than true has no StreamSQL form.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // A null condition or one whose text is exactly "true" can be printed. Any other
        // condition, and every aggregate condition, makes the whole operator unprintable.
        if (conditionIsAggregate || (iterateCondition != null && !"true".equals(iterateCondition.getStringRep())))
            throw new NoSQLRepException("An iterate condition has no StreamSQL representation");
        rep.print("SELECT ").print(targetExprs, operator, getOutputSchema(0), null, null).println();
        rep.print("FROM ").printStreamName(operator.getInput(0).getStream()).println();
        // A where-expression that is the literal true is left out, since without a WHERE clause
        // every element is output anyway.
        if (where != null && !"true".equals(where.getStringRep()))
            rep.print("WHERE ").print(where, operator).println();
        // The FOREACH alias must match the name the generator binds the element under: the alias
        // when one is set, otherwise the fixed element name.
        rep.print("FOREACH ").print(listExpr, operator).print(" AS ").print(itemAlias != null
                ? Util.forceValidIdentifier(itemAlias) : IterateOpTypechecker.EACH_ITEM_ELEMENT_NAME).println();
        rep.printInto(operator);
    }
}
