/*
 * Generates code that opens a range cursor in a direction and sets its bounds. Each bound is a key
 * built by its populator when its prefix is positive, or null for an open end.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/**
 * A cursor over the rows of an index between two bounds: the first lowerPrefix key fields at
 * least the lower bound's and the first upperPrefix at most the upper bound's (a prefix of 0
 * leaves the end open), in the direction.
 */
public class FactoriedRangeCursorGen extends TableCursorGen {
    private final RowPopulator lower;
    /**
     * The number of leading key fields the lower bound constrains; 0 means there is no lower
     * bound.
     */
    private final int lowerPrefix;
    private final RowPopulator upper;
    private final int upperPrefix;
    private final Direction direction;

    public FactoriedRangeCursorGen(TableConsumerGen tc, int indexNum, RowPopulator lower, int lowerPrefix,
                                   RowPopulator upper, int upperPrefix, Direction direction, QueryScope queryScope) {
        super(tc, indexNum, queryScope);
        this.lower = lower;
        this.lowerPrefix = lowerPrefix;
        this.upper = upper;
        this.upperPrefix = upperPrefix;
        this.direction = direction;
    }

    @Override
    public String uniqueString() {
        // A populator's hash is included only when its prefix is positive, so two cursors that are
        // open at the same end match whatever that populator holds. With lowerPrefix 2 and
        // upperPrefix 0, the string has "lower=2:" followed by the lower hash, and "upper=0:" with
        // nothing after it.
        return "RANGE index=" + indexNum + " " + direction + " lower=" + lowerPrefix + ":"
            + (lowerPrefix > 0 ? lower.stringHash() : "") + " upper=" + upperPrefix + ":"
            + (upperPrefix > 0 ? upper.stringHash() : "");
    }

    @Override
    public Expr generate(GenerationContext genCtxt, Expr table) {
        Expr c = openCursor(genCtxt, table, "createRangeCursor", CG.literal(direction));
        // A zero prefix never calls newKey, so no key object is built for an open end.
        Expr lo = lowerPrefix > 0 ? newKey(genCtxt, lower) : CG.Null;
        Expr hi = upperPrefix > 0 ? newKey(genCtxt, upper) : CG.Null;
        // Each bound is passed with its prefix length, which tells the cursor how many leading key
        // fields of that key count.
        genCtxt.add(c.call("setRange", lo, CG.literal(lowerPrefix), hi, CG.literal(upperPrefix)));
        return c;
    }
}
