/*
 * Builds, at typecheck time, a union operator's output schema and one FieldMapStrategy per input.
 * The mapper list stays index-aligned with the inputs and holds null for an input with no schema
 * or whose mapping failed. Of the three constructors, the first derives the output schema from the
 * inputs. The second maps onto a required schema under coercion options, and the third turns a
 * lenient flag into those options for the second. Errors go to the given TypecheckErrors rather
 * than being thrown. The generator then forwards each input directly or through its mapper, and
 * printStreamSQLImpl prints one UNION statement.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A union (or field map) operator: the tuples of every input on one output, each mapped by
 * field name onto the output schema. Without a required schema the output schema comes from
 * the inputs: strictly, every input must have the same fields (in any order; the output has
 * the first input's order); leniently, the output has the
 * fields of all inputs and each input's missing ones are null. With a required schema every
 * input is mapped onto it under the given coercion options. Problems go into errors.
 */
public class UnionTypecheckInfo extends TypecheckInfo {

    private final Schema[] inputSchemas;
    private final StorageMethod storageMethod;
    /**
     * Filled by the constructors with one entry per input in input order, which getMapper and the
     * generator rely on.
     */
    private final List<FieldMapStrategy> mappers = new ArrayList<FieldMapStrategy>();

    /** The output schema from the inputs; lenient allows inputs with different fields. */
    public UnionTypecheckInfo(LocatedItem loc, Schema[] inputSchemas, boolean lenient, StorageMethod storageMethod,
            TypecheckErrors errors) {
        // Cloned so later changes to the caller's array do not reach this operator;
        // getInputSchemas hands out a clone too.
        this.inputSchemas = inputSchemas.clone();
        this.storageMethod = storageMethod;
        setLocation(loc);
        Schema out = null;
        try {
            if (lenient) {
                // The builder sees only the inputs that have a schema, and nonNull reports each
                // one that does not.
                FieldMapBuilder builder = FieldMapUtil.strictUnion(loc, nonNull(errors));
                out = builder.getOutputSchema();
                buildMappers(builder, errors);
            } else {
                out = strictOutput(loc, errors);
                // out is null only when no input has a schema; then no mappers are built, and the
                // operator gets one port whose schema is null.
                if (out != null)
                    buildMappers(new FieldMapBuilder(where(loc), out, "output", EnumSet.noneOf(CoercionOptions.class),
                            new com.melnodor.sb.internal.CapturedSchemas()), errors);
            }
        } catch (TypecheckException e) {
            // The output schema still set below is whatever was computed before the exception, or
            // null if nothing was.
            errors.error(e);
        }
        setOutputSchemas(out);
    }

    /** Every input mapped onto required under options. */
    public UnionTypecheckInfo(LocatedItem loc, Schema[] inputSchemas, Schema required, Set<CoercionOptions> options,
            StorageMethod storageMethod, TypecheckErrors errors) {
        this.inputSchemas = inputSchemas.clone();
        this.storageMethod = storageMethod;
        setLocation(loc);
        // Set before the null check, so a missing required schema still leaves one port, with a
        // null schema.
        setOutputSchemas(required);
        if (required == null) {
            errors.error(where(loc), "The union has no output schema");
            return;
        }
        // Each input adds exactly one entry to mappers, null on failure, keeping indices aligned
        // with the inputs.
        for (int i = 0; i < inputSchemas.length; i++) {
            if (inputSchemas[i] == null) {
                errors.error(where(loc), "Input " + (i + 1) + " of the union has no schema");
                mappers.add(null);
                continue;
            }
            try {
                // FieldMapUtil.getDefaultInputName(i) gives the name this input goes by in mapping
                // messages.
                mappers.add(FieldMapUtil.map(loc, inputSchemas[i], FieldMapUtil.getDefaultInputName(i), required, "output",
                        options, null));
            } catch (TypecheckException e) {
                errors.error(e);
                mappers.add(null);
            }
        }
    }

    /** Every input mapped onto required: leniently (fields may be missing or extra) or exactly. */
    public UnionTypecheckInfo(LocatedItem loc, Schema[] inputSchemas, Schema required, boolean lenient,
            StorageMethod storageMethod, TypecheckErrors errors) {
        // Lenient means SUBSET and SUPERSET: an input may have fewer or more fields than the
        // required schema.
        this(loc, inputSchemas, required,
                lenient ? EnumSet.of(CoercionOptions.SUBSET, CoercionOptions.SUPERSET) : EnumSet.noneOf(CoercionOptions.class),
                storageMethod, errors);
    }

    private static LocatedItem where(LocatedItem loc) {
        return loc == null ? Location.NOWHERE : loc;
    }

    /**
     * Inputs [A, null, B] produce the error "Input 2 of the union has no schema" and return [A,
     * B].
     */
    private Schema[] nonNull(TypecheckErrors errors) {
        List<Schema> ret = new ArrayList<Schema>();
        for (int i = 0; i < inputSchemas.length; i++) {
            if (inputSchemas[i] == null)
                errors.error(where(getLocation()), "Input " + (i + 1) + " of the union has no schema");
            else
                ret.add(inputSchemas[i]);
        }
        return ret.toArray(new Schema[ret.size()]);
    }

    /** The first input's schema, after checking that every other input has the same fields. */
    private Schema strictOutput(LocatedItem loc, TypecheckErrors errors) {
        Schema[] schemas = nonNull(errors);
        if (schemas.length == 0)
            return null;
        Schema first = schemas[0];
        // The loop runs over the original array from index 1 so error messages keep the original
        // 1-based input numbers.
        for (int i = 1; i < inputSchemas.length; i++) {
            Schema s = inputSchemas[i];
            if (s != null && !sameFieldsByName(s, first))
                errors.error(where(loc), "The schema of input " + (i + 1) + " of the union, " + s.toHumanString()
                        + ", differs from that of input 1, " + first.toHumanString());
        }
        return first;
    }

    /** Same field names with the same types, in any order (the mappers reorder by name). */
    private static boolean sameFieldsByName(Schema a, Schema b) {
        // The counts are checked first, so with equal counts a name match for every field of a
        // means b has no extra fields. (x int, y string) matches (y string, x int), but not (x
        // long, y string).
        if (a.getFieldCount() != b.getFieldCount())
            return false;
        for (Schema.Field f : a.getFields()) {
            Schema.Field g = b.findField(f.getName());
            if (g == null || !g.getCompleteDataType().equals(f.getCompleteDataType()))
                return false;
        }
        return true;
    }

    private void buildMappers(FieldMapBuilder builder, TypecheckErrors errors) {
        // A null entry keeps the alignment; nonNull has already reported the missing schema.
        for (int i = 0; i < inputSchemas.length; i++) {
            if (inputSchemas[i] == null) {
                mappers.add(null);
                continue;
            }
            try {
                mappers.add(builder.build(inputSchemas[i], FieldMapUtil.getDefaultInputName(i), i, getLocation()));
            } catch (TypecheckException e) {
                errors.error(e);
                mappers.add(null);
            }
        }
    }

    public Schema[] getInputSchemas() {
        return inputSchemas.clone();
    }

    /** The mapping of each input onto the output (null for an input that could not be mapped). */
    public List<FieldMapStrategy> getMappers() {
        return Collections.unmodifiableList(mappers);
    }

    public FieldMapStrategy getMapper(int input) {
        return mappers.get(input);
    }

    /** Whether input i needs no mapping (its schema is the output's). */
    public boolean isIdentity(int input) {
        FieldMapStrategy m = mappers.get(input);
        return m != null && m.sameAsOutputSchema();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each input's tuples go to the output, mapped onto the output schema where they differ.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                for (int i = 0; i < inputSchemas.length; i++) {
                    GenerationContext c = newGenerationContext(INPUT(i));
                    FieldMapStrategy m = mappers.get(i);
                    // Inputs with no mapper, as well as identity mappers, are forwarded with their
                    // own arguments, unmapped.
                    if (m == null || m.sameAsOutputSchema()) {
                        callOutputs(c, OUTPUT(0), getInputArgs(INPUT(i)));
                        continue;
                    }
                    TupleHandle h = getInputTupleItem(INPUT(i)).getTupleHandle();
                    // Values are stored by field index, so the mapper receives them in the input
                    // schema's own order.
                    CValue[] in = new CValue[inputSchemas[i].getFieldCount()];
                    for (Schema.Field f : inputSchemas[i].getFields())
                        in[f.getIndex()] = new TupleFieldRef(h, f).calculate(c);
                    callOutputs(c, OUTPUT(0), m.generateCValuesFromInput(in, c));
                }
            }
        };
    }

    /** UNION in1, in2 UNION in3 ... INTO out; inputs are matched by field name. */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // The statement names the first two inputs separated by a comma, so at least two are
        // needed; three inputs a, b, c print "UNION a, b UNION c".
        if (operator.getInputCount() < 2)
            throw new NoSQLRepException(operator, "A union of fewer than two inputs has no StreamSQL representation");
        rep.print("UNION ").printStreamName(operator.getInput(0).getStream()).print(", ")
            .printStreamName(operator.getInput(1).getStream());
        for (int i = 2; i < operator.getInputCount(); i++)
            rep.print(" UNION ").printStreamName(operator.getInput(i).getStream());
        rep.println();
        rep.printInto(operator);
    }
}
