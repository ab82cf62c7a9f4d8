package com.melnodor.sb.qt.gen;

import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * One end (lower or upper) of an index range, built from the per-key-field bounds a
 * {@link PredicateInspector.BoundSplit} found (one {@link RangeBoundSpec} per key field of the
 * index, in index order).
 * <p>
 * The index can only bound a prefix of its key: the leading fields fixed by an equality (EQ,
 * EQ_NOT_NULL at the lower end, NONE at the upper end, which carries the equality's value), then
 * at most one field bounded by a comparison (GT/GE, LT/LE); an open end (BEGIN/END) stops the
 * prefix. The range cursor compares that prefix of the key inclusively. Whatever it cannot
 * express is handed back as {@link #getExtraPredicate()}, which the query applies to the rows the
 * cursor returns: a strict comparison ending the prefix, and every bounded field after the
 * prefix.
 */
public class RangeBound {
    private final PlannableTable qt;
    private final TableIndex index;
    private final RangeBoundSpec[] specs;
    private final int prefixLength;
    private final boolean inclusive;
    private final CExpr extraPredicate;

    public RangeBound(PlannableTable qt, TableIndex index, RangeBoundSpec[] specs) {
        this.qt = qt;
        this.index = index;
        this.specs = specs;

        int prefix = 0;
        boolean incl = true;
        List<CExpr> extra = new ArrayList<CExpr>();
        for (int i = 0; i < specs.length; i++) {
            RangeBoundSpec spec = specs[i];
            if (spec == null || spec.getBound() == null || spec.getOp().isBeginEnd()) {
                break;
            }
            prefix++;
            RangeBoundOp op = spec.getOp();
            if (op.isEquality() || op == RangeBoundOp.NONE) {
                continue;
            }
            incl = op.isInclusive();
            if (!incl) {
                extra.add(relExpr(spec));
            }
            break;
        }
        for (int i = prefix; i < specs.length; i++) {
            RangeBoundSpec spec = specs[i];
            // NONE (the upper end of an equality) is covered by the lower end's EQ
            if (spec != null && spec.getBound() != null && !spec.getOp().isBeginEnd() && spec.getOp() != RangeBoundOp.NONE) {
                extra.add(relExpr(spec));
            }
        }
        this.prefixLength = prefix;
        this.inclusive = incl;
        this.extraPredicate = PredicateInspector.andTogether(extra);
    }

    /** The tuple item the index's key fields belong to (the metadata item for a metadata index). */
    private TupleItem keyItem() {
        return index.isMetaDataIndex() ? qt.getMetaDataTupleItem(2) : qt;
    }

    /** "field op bound" for a spec, over the table's row. */
    private CExpr relExpr(RangeBoundSpec spec) {
        Location loc = spec.getLocation();
        TupleFieldRef field;
        try {
            // a metadata index's key fields go by their names, which the metadata item (fields by alias) lacks
            field = index.isMetaDataIndex() ? new TupleFieldRef(keyItem().getTupleHandle(), index.getKeySchema().getField(spec.getField()))
                : new TupleFieldRef(keyItem(), spec.getField());
        } catch (TupleException e) {
            throw new IllegalStateException("Range bound on " + spec.getField() + ", which is not a field of " + qt.getName(), e);
        }
        AggregateExpr bound = spec.getBound();
        switch (spec.getOp()) {
        case EQ:
            return new CRelExpr.Equal(loc, field, bound);
        case EQ_NOT_NULL:
            return new CRelExpr.CNulSafeEqual(loc, field, bound);
        case GT:
            return new CRelExpr.GreaterThan(loc, field, bound);
        case GE:
            return new CRelExpr.GreaterThanOrEqual(loc, field, bound);
        case LT:
            return new CRelExpr.LessThan(loc, field, bound);
        case LE:
            return new CRelExpr.LessThanOrEqual(loc, field, bound);
        default:
            throw new IllegalArgumentException("No comparison for range bound op " + spec.getOp());
        }
    }

    /** @return how many leading key fields the cursor's bound key holds */
    public int getPrefixLength() {
        return prefixLength;
    }

    /** @return whether a key equal to the bound's prefix is inside the range */
    public boolean isInclusive() {
        return inclusive;
    }

    /** @return the conditions the range does not express (to filter the cursor's rows), or null */
    public CExpr getExtraPredicate() {
        return extraPredicate;
    }

    public RangeBoundSpec[] getSpecs() {
        return specs;
    }

    /** @return the bound key's values, by key field name, for the prefix */
    public NamedSimpleExprBindings getBindings() {
        List<TargetedSimpleExpr> exprs = new ArrayList<TargetedSimpleExpr>();
        for (int i = 0; i < prefixLength; i++) {
            exprs.add(specs[i].getBound().createNamedSimpleExpr(specs[i].getField()));
        }
        return new NamedSimpleExprBindings(keyItem(), exprs);
    }

    /** @return the populator that fills the cursor's bound key (the prefix fields) in tc's row class */
    public RowPopulator getRowPopulator(TableConsumerGen tc) {
        return tc.createRowPopulator(getBindings());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RangeBound[");
        for (int i = 0; i < prefixLength; i++) {
            sb.append(i == 0 ? "" : ", ").append(specs[i]);
        }
        sb.append(inclusive ? "] inclusive" : "] exclusive");
        if (extraPredicate != null) {
            sb.append(" extra=").append(extraPredicate);
        }
        return sb.toString();
    }
}
