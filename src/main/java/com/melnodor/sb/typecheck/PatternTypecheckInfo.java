/*
 * Holds a pattern operator's inputs, names and planned Pattern, which is built once in the
 * constructor. The output schema is taken from the Pattern. expand asks the Pattern to build the
 * replacement operators into an AppBuilder on the app and returns the items it made. The operator
 * is never generated itself, and StreamSQL printing is delegated to the Pattern.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.ParsedPredicate;
import com.melnodor.sb.pattern.Pattern;
import com.melnodor.sb.pattern.PatternTargetList;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;

/**
 * A pattern operator: it matches the template (sequences, conjunctions and negations of input
 * tuples, within a window of time or of an order field's values, filtered by the predicate)
 * and outputs the target list (or, without one, the matched tuples' fields). It has no code
 * of its own: {@link #expand} replaces it by the operators {@link Pattern} plans (sequence ids,
 * maps, query-table caches, joins by queries, filters and unions).
 */
public class PatternTypecheckInfo extends TypecheckInfo {

    private final Schema[] inputSchemas;
    private final List<String> inputNames;
    private final Pattern pattern;

    public PatternTypecheckInfo(Schema[] inputSchemas, Loc<WindowTypes> windowType, Template template,
            List<String> inputNames, ParsedPredicate predicate, LocatedString windowSize, StorageMethod storageMethod,
            Interval pollingInterval, PatternTargetList output, LocatedString orderField) {
        // The schemas and names are copied, and null becomes empty, so later changes to the
        // caller's array or list do not reach this operator.
        this.inputSchemas = inputSchemas == null ? new Schema[0] : inputSchemas.clone();
        this.inputNames = inputNames == null ? new ArrayList<String>() : new ArrayList<String>(inputNames);
        this.pattern = new Pattern(template, predicate, windowType, windowSize, storageMethod, pollingInterval, output,
                orderField);
        // The output schema must be set here, once the Pattern has worked it out from the template
        // and target list, since the superclass constructor runs before it.
        setOutputSchema(pattern.getOutputSchema());
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Schema[] getInputSchemas() {
        // A copy is returned, so callers cannot replace the stored schemas.
        return inputSchemas.clone();
    }

    /** The names of the inputs in the template and expressions ("input1", ... unless aliased). */
    public List<String> getInputNames() {
        // The internal list itself is returned, not a copy.
        return inputNames;
    }

    @Override
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        try {
            AppBuilder builder = new AppBuilder(app);
            // The replacement operators read the operator's inputs and write to the stream that
            // output 0 feeds, so downstream operators stay connected.
            pattern.implementByPort(op.getInputs(), op.getOutput(0).getStream(), builder);
            return builder.getItems();
        } catch (TypecheckException e) {
            // A TypecheckException passes through unchanged. Any other StreamBaseException is
            // wrapped with this operator attached.
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(op, e);
        }
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        pattern.printStreamSQL(rep, operator);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        // Expanded before code generation (see expand), so never generated itself.
        throw new UnsupportedOperationException("A pattern operator is expanded into other operators before code generation");
    }
}
