/*
 * Base for types whose layout depends on parameters. Subclasses supply comparison and hashing for
 * non-null values, and the wrappers here generate the null checks around them. As a result, the
 * subclass code runs only where both sides, or the single value, are non-null. compareWithNulls
 * writes each comparison result to a fresh int local, in either the plain form or the with-return
 * form.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

/**
 * A type whose representation depends on its parameters (the element type of a list, the schema
 * of a tuple). Comparison and hashing deal with null here (null sorts first and hashes to
 * {@link CType#NULL_HASH_VALUE}) and leave non-null values to the subclass.
 */
public abstract class CParameterizedRepType extends CType {

    protected CParameterizedRepType(Class<?> valueClass, DataType dataType, Class<?>[] classes) {
        super(valueClass, dataType, classes);
    }

    /** The comparison (negative, 0, positive) of two non-null values. */
    protected abstract Expr compareToExprImpl(CValue lft, CValue rgt, GenerationContext genCtxt);

    /**
     * Defaults to the plain comparison; compareToExprWithReturn uses this hook instead of
     * compareToExprImpl.
     */
    protected Expr compareToExprImplWithReturn(CValue lft, CValue rgt, GenerationContext genCtxt) {
        return compareToExprImpl(lft, rgt, genCtxt);
    }

    /** The hash of a non-null value. */
    protected abstract Expr hashExprImpl(IStmtContainer block, CValue value);

    /** Like {@link #hashExprImpl}, for flattened code (statements may go to outerBlock). */
    protected Expr hashExprImplFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr parentNotNullExpr) {
        return hashExprImpl(block, value);
    }

    @Override
    public Expr hashExprFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr parentNotNullExpr) {
        // A null hashes to the constant without evaluating the subclass hash, since the ternary
        // evaluates only one branch.
        return Op.TERNARY(value.nullExpr(), CG.literal(NULL_HASH_VALUE), hashExprImplFlat(outerBlock, block, value, parentNotNullExpr));
    }

    @Override
    public Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        return compareWithNulls(lft, rgt, genCtxt, false);
    }

    @Override
    public Expr compareToExprWithReturn(CValue lft, CValue rgt, GenerationContext genCtxt) {
        return compareWithNulls(lft, rgt, genCtxt, true);
    }

    private Expr compareWithNulls(CValue lft, CValue rgt, GenerationContext genCtxt, boolean withReturn) {
        // Starts at 0 and is overwritten in both branches below.
        VarDecl result = new VarDecl(Type.INT, CG.unique("compared"), CG.literal(0)).addTo(genCtxt);
        GenerationContext bothSet = genCtxt.startIf(Op.AND(Op.NOT(lft.nullExpr()), Op.NOT(rgt.nullExpr())));
        // The subclass comparison is generated inside the if, so any statements it adds run only
        // when both values are non-null.
        bothSet.add(result.assign(withReturn ? compareToExprImplWithReturn(lft, rgt, bothSet) : compareToExprImpl(lft, rgt, bothSet)));
        GenerationContext someNull = bothSet.addElse();
        // Null ordering: both null gives 0, a null left side gives -1, and a null right side with
        // a set left side gives 1; for example, null against 5 gives -1.
        someNull.add(result.assign(Op.TERNARY(lft.nullExpr(), Op.TERNARY(rgt.nullExpr(), CG.literal(0), CG.literal(-1)), CG.literal(1))));
        someNull.endIf();
        return result.ref();
    }

    @Override
    public Expr hashExpr(IStmtContainer block, CValue value) {
        // Starts as the null hash, which is kept when the value is null.
        VarDecl hash = new VarDecl(Type.INT, CG.unique("hash"), CG.literal(NULL_HASH_VALUE));
        block.add(hash);
        com.melnodor.sb.codegen.cg.control.If notNull = new com.melnodor.sb.codegen.cg.control.If();
        block.add(notNull);
        // The subclass hash is built inside the branch, so its statements run only for non-null
        // values.
        IStmtContainer set = notNull.addCondition(Op.NOT(value.nullExpr()));
        set.add(hash.assign(hashExprImpl(set, value)));
        return hash.ref();
    }
}
