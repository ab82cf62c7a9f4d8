/*
 * Emits a single primary-key lookup in place of a scan. The key populator fills a key of the row
 * class, getPrimary fetches the match, and generate lays out the unconditional, match and no-match
 * blocks. Callers fill those blocks before finishSetup, usually through genUpdate. genUpdate picks
 * the block for a Case and appends a write through genWrite, which marks the cursor as writing and
 * inserts a copy of the base row with new values. genUnregisterCursor only records cases in
 * released.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

import java.util.EnumSet;

/**
 * A query that finds at most one row, by its primary key, and may write the table:
 * <pre>
 * Row key = new Row(); key fields = ...;
 * Row row = (Row) table.getPrimary(key, scope);
 * unconditional block
 * boolean m = row != null [&amp;&amp; predicate];
 * if (m) { match (FOUND) block; [table.delete(row, scope);] } else { no-match (NOT_FOUND) block }
 * after block
 * </pre>
 * {@link #genUpdate} writes a row in one of the cases: a new row made of the found row (FOUND)
 * or of the key (otherwise), with the populator's fields set, replaces the found row or is
 * inserted.
 */
public class PrimaryKeyUpdater extends QueryCursor {

    /** When a write happens: always, when the key is found, or when it is not. */
    public enum Case {
        UNCONDITIONAL, FOUND, NOT_FOUND
    }

    private final RowPopulator keyPopulator;
    private final CExpr predicate;
    private final QueryScope queryScope;
    /**
     * Created in the constructor but added to the code only when generate runs, so keyValue can be
     * used in blocks filled beforehand.
     */
    private final VarDecl key;
    private final Block unconditionalBlock = new Block();
    /**
     * The cases recorded by genUnregisterCursor; generate does not read this set.
     */
    private final EnumSet<Case> released = EnumSet.noneOf(Case.class);

    public PrimaryKeyUpdater(TableConsumerGen tc, CursorContext cursorCtxt, RowPopulator keyPopulator, CExpr predicate,
                             QueryScope queryScope) {
        super(tc, cursorCtxt);
        this.keyPopulator = keyPopulator;
        this.predicate = predicate;
        this.queryScope = queryScope == null ? QueryScope.LOCAL_NODE : queryScope;
        this.key = tc.getRowDataClass().newVarDecl(null);
    }

    /** @return the block of a case */
    public Block caseBlock(Case c) {
        switch (c) {
        case FOUND:
            return matchBlock();
        case NOT_FOUND:
            return noMatchBlock();
        // UNCONDITIONAL maps to the block placed right after the lookup and before the match test,
        // so it runs whether or not a row was found.
        default:
            return unconditionalBlock;
        }
    }

    /**
     * Marks the end of the query's use of the table in a case: the lookup takes no lock a case
     * would have to release, so this only records it (see {@link #isReleased}).
     */
    public void genUnregisterCursor(Case c) {
        released.add(c);
    }

    public boolean isReleased(Case c) {
        return released.contains(c);
    }

    /**
     * Adds to the block of the case (genCtxt giving the values around it) the write of a row: the
     * found row (FOUND) or the key (otherwise) with the fields of valuePopulator set.
     *
     * @return the row written (a local of the case's block, of the table's row class)
     */
    public Expr genUpdate(GenerationContext genCtxt, Case c, RowPopulator valuePopulator) {
        GenerationContext g = genCtxt.push(caseBlock(c));
        // Only the FOUND block defines the row's fields, with operations 2, because only there is
        // the row known to exist.
        if (c == Case.FOUND) {
            defineFields(g, 2);
        }
        // FOUND copies the found row and replaces it. The other cases start from the key and pass
        // null as the old row.
        return genWrite(g, c == Case.FOUND ? row.ref() : key.ref(), c == Case.FOUND ? row.ref() : CG.Null,
            valuePopulator);
    }

    /**
     * Adds to genCtxt (code inside one of the case blocks) the write of a new row made of base
     * (the key or the found row) with the fields of valuePopulator set, replacing old (the found
     * row, or null: the row with its key, if any).
     *
     * @return the row written
     */
    public Expr genWrite(GenerationContext genCtxt, Expr base, Expr old, RowPopulator valuePopulator) {
        // Marks the cursor as writing as soon as any write is generated, so isWriteCursor reflects
        // it.
        setWriteCursor();
        VarDecl newRow = genCtxt.add(tc.getRowDataClass().newVarDecl(null));
        // The new row starts as a copy of base, and the populator then overwrites only the fields
        // it sets. For FOUND, untouched columns keep their stored values.
        genCtxt.add(newRow.ref().call("assignThis", base));
        valuePopulator.populate(genCtxt, newRow.ref());
        // insert receives the row being replaced (or null) together with the new row.
        genCtxt.add(table().call("insert", old, newRow.ref()));
        return newRow.ref();
    }

    /** @return the key looked up (a row of the table's row class with the key fields set) */
    public Expr keyValue() {
        return key.ref();
    }

    @Override
    protected void generate(GenerationContext genCtxt) {
        Expr table = table();
        genCtxt.add(key);
        keyPopulator.populate(genCtxt, key.ref());
        // The lookup result is cast to the row class. It is null when no row has this key.
        genCtxt.add(row.assign(table.call("getPrimary", key.ref(), CG.literal(queryScope))
            .cast(tc.getRowDataClass().getType())));
        genCtxt.add(unconditionalBlock);
        // m starts as found or not found. With a predicate it is recomputed only inside the found
        // branch, so a missing row never evaluates the predicate.
        VarDecl m = genCtxt.add(new VarDecl(boolean.class, null, new Op.NotEqual(row.ref(), CG.Null)));
        if (predicate != null) {
            GenerationContext test = genCtxt.push(genCtxt.add(new If()).addCondition(m.ref()));
            defineFields(test, 2);
            test.add(m.assign(predicateTest(test, predicate)));
        }
        If ifFound = genCtxt.add(new If());
        Block found = ifFound.addCondition(m.ref());
        found.add(matchBlock());
        if (isDeleteCursor()) {
            // The delete comes after the match block so that block can still read the row.
            found.add(table.call("delete", row.ref(), CG.literal(queryScope)));
        }
        ifFound.getElseBlock().add(noMatchBlock());
        genCtxt.add(afterBlock());
    }
}
