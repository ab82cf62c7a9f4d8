/*
 * Base class for what typechecking learned about an operator. Subclasses supply output schemas
 * through a constructor or the setters, and must implement createGenerator and
 * getDataStorageMethod. The other methods are defaults that subclasses override as needed.
 * printStreamSQL is final and always delegates to printStreamSQLImpl, whose default throws, so
 * operators gain a StreamSQL form only by overriding it. createValidatedSchema is a static helper
 * for subclasses that build a schema from named output expressions.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What typechecking an operator found out: its output schemas, where it keeps its data, and
 * whatever its code generator needs. An operator that is really a group of simpler ones
 * rewrites itself into them in {@link #expand(Operator, App)}.
 */
public abstract class TypecheckInfo implements LocatedItem {

    /**
     * Indexed by output port, and an entry may be null for a port whose schema has not been set.
     */
    private Schema[] outputSchemas;
    private boolean hasErrors;
    /**
     * Starts as NOWHERE, and setLocation(null) puts it back to NOWHERE.
     */
    private Location location = Location.NOWHERE;

    protected TypecheckInfo() {
        this(new Schema[0]);
    }

    protected TypecheckInfo(Schema outputSchema) {
        // A null schema means no output ports, not one port with a null schema.
        this(outputSchema == null ? new Schema[0] : new Schema[] { outputSchema });
    }

    protected TypecheckInfo(Schema... outputSchemas) {
        // A null array becomes an empty one, and a non-null array is kept by reference, not
        // copied.
        this.outputSchemas = outputSchemas == null ? new Schema[0] : outputSchemas;
    }

    protected TypecheckInfo(List<Schema> outputSchemas) {
        this(outputSchemas.toArray(new Schema[outputSchemas.size()]));
    }

    /** The generator of the operator's code. */
    public abstract OpGenerator createGenerator();

    /** Where the operator keeps its state. */
    public abstract StorageMethod getDataStorageMethod();

    /** Where the operator keeps queued tuples; like its data unless it says otherwise. */
    public StorageMethod getQueueStorageMethod() {
        return getDataStorageMethod();
    }

    public Schema getOutputSchema(int port) {
        // A port past the end gives null instead of an exception.
        return port < outputSchemas.length ? outputSchemas[port] : null;
    }

    public Schema[] getOutputSchemas() {
        return outputSchemas;
    }

    public int getOutputSchemaCount() {
        return outputSchemas.length;
    }

    public void setOutputSchemas(Schema... outputSchemas) {
        this.outputSchemas = outputSchemas;
    }

    public void setOutputSchemas(List<Schema> outputSchemas) {
        this.outputSchemas = outputSchemas.toArray(new Schema[outputSchemas.size()]);
    }

    /** Sets the schema of output port 0. */
    public void setOutputSchema(Schema schema) {
        setOutputSchema(0, schema);
    }

    public void setOutputSchema(int port, Schema schema) {
        // The array grows to port + 1 and the gap stays null: with one schema, setOutputSchema(3,
        // s) gives length 4 with ports 1 and 2 null.
        if (port >= outputSchemas.length)
            outputSchemas = Arrays.copyOf(outputSchemas, port + 1);
        outputSchemas[port] = schema;
    }

    public boolean getHasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(LocatedItem loc) {
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
    }

    /**
     * The items that replace the operator, for operators made of simpler ones; null (the
     * default) keeps the operator as it is.
     */
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        return null;
    }

    /** True when the operator is expanded inside a module of its own. */
    public boolean expandInSubmodule() {
        return false;
    }

    /** True when StreamSQL output declares the operator's output streams before the operator. */
    public boolean declareOutputsInSQL() {
        return true;
    }

    public final void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        printStreamSQLImpl(rep, operator);
    }

    /** Prints the operator as StreamSQL; operators without a StreamSQL form throw. */
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        throw new NoSQLRepException(operator, Msg.format("Operator {0} has no StreamSQL representation", operator.getName()));
    }

    /**
     * Runs the printer with identifiers that are keywords or not plain names quoted (#"name"),
     * so that the StreamSQL reads back the same.
     */
    protected final void printStreamSQLHonorKeywords(GenerateSSQL<?> printer) throws NoSQLRepException {
        // The previous setting is saved and restored in finally, so nested calls and exceptions
        // leave the shared flag as it was.
        boolean was = ExprUtil.isHandleExoticIdentifiers();
        ExprUtil.setIsHandleExoticIdentifiers(true);
        try {
            printer.generate();
        } finally {
            ExprUtil.setIsHandleExoticIdentifiers(was);
        }
    }

    /** True for operators that run concurrently unless configured otherwise. */
    public boolean isConcurrentByDefault() {
        return false;
    }

    /** True when the operator's output schemas must be checked against the module's capture fields. */
    public boolean checkForCaptureFieldConflict() {
        return false;
    }

    /**
     * Reports warnings about how the operator is set to run (concurrently, in parallel regions)
     * given what it does; operators without such constraints report none.
     */
    public void checkForWarningsFromConcurrencySettings(ModuleDispatchDescriptor settings, App app) {
    }

    /**
     * The schema of named output expressions, after checking that each name is a valid
     * identifier and used once. With withLocations, fields carry their expressions' locations.
     */
    public static Schema createValidatedSchema(Location loc, List<? extends TargetedExpr> exprs, boolean withLocations)
            throws TypecheckException {
        // Every name is checked before the schema is built, and the first bad name throws; names
        // a, b, a fail on the second a with a duplicate-name error.
        Set<String> seen = new HashSet<String>();
        for (TargetedExpr e : exprs) {
            String name = e.getNameString();
            if (!Util.isValidIdentifier(name))
                throw new TypecheckException(e.getLocation() == null ? loc : e.getLocation(),
                        Msg.format("Invalid field name: {0}", name));
            if (!seen.add(name))
                throw new TypecheckException(e.getLocation() == null ? loc : e.getLocation(),
                        Msg.format("Duplicate output field name: {0}", name));
        }
        return withLocations ? CUtil.getSchemaWithLocations(exprs, null) : CUtil.getSchema(exprs, null);
    }
}
