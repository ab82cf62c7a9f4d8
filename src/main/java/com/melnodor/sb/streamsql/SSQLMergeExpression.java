/*
 * Type checks a MERGE once, in the constructor, and reuses the result: the input schemas, the
 * merge field and the group fields go into the merge type check information, whose first output
 * schema is this expression's schema. modifyApp resolves each input to its stream in list order
 * and creates one merge operator writing to the output, giving the output that schema if it has
 * none.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.MergeTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * {@code MERGE a, b, ... USING field [GROUP BY f, ...]}: the inputs merged in the order of the
 * field (per group).
 */
public class SSQLMergeExpression extends SSQLExpression {

    private final List<SSQLStream> inputs = new ArrayList<SSQLStream>();
    private final MergeTypecheckInfo typecheckInfo;

    public SSQLMergeExpression(List<?> streams, LocatedString mergeField, List<?> groupBy)
            throws StreamBaseException {
        Schema[] schemas = new Schema[streams.size()];
        for (int i = 0; i < schemas.length; i++) {
            // Every element must be an SSQLStream; the cast fails otherwise.
            SSQLStream s = (SSQLStream) streams.get(i);
            inputs.add(s);
            schemas[i] = s.getSchema();
        }
        // Checked after the loop, so fewer than two inputs, including none, is reported at the
        // merge field.
        if (schemas.length < 2) {
            throw new SSQLException("MERGE needs at least two inputs", mergeField);
        }
        List<LocatedString> groups = new ArrayList<LocatedString>();
        for (Object g : groupBy) {
            // Each group name is its string form, located at the merge field.
            groups.add(LocatedString.wrap(g.toString(), mergeField));
        }
        TypecheckErrors errors = new TypecheckErrors();
        // The field mapper is based on the first input's schema, with no coercion options.
        FieldMapBuilder mapper = new FieldMapBuilder(mergeField, schemas[0], "merge",
                EnumSet.noneOf(CoercionOptions.class), new CapturedSchemas());
        typecheckInfo = new MergeTypecheckInfo(mapper, schemas, mergeField, groups, StorageMethod.NONE, errors);
        errors.throwFirstError();
    }

    @Override
    public Schema getOutputSchema() {
        return typecheckInfo.getOutputSchema(0);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Stream[] in = new Stream[inputs.size()];
        for (int i = 0; i < in.length; i++) {
            in[i] = inputs.get(i).getStream(app);
        }
        createOperator(app, "merge", typecheckInfo, in, toStreamArray(output));
        if (output.getSchema() == null) {
            output.setSchema(getOutputSchema());
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        for (SSQLStream in : inputs) {
            in.setErrorStream(s, l);
        }
    }
}
