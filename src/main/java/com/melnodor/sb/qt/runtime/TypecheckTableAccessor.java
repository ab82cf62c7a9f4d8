/*
 * Stands in for a table accessor while queries are typechecked. Schema and primary-key questions
 * are answered from an AppQueryTable, with key fields computed once and cached. prepare parses and
 * plans the predicate so that bad or unplannable predicates fail early, then returns a placeholder
 * query. Every data operation and every method of that placeholder throws
 * UnsupportedOperationException.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.QueryPlanner.NoQueryPlanException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table accessor used for type checking only. Most of the methods below
 * throw an UnsupportedOperationException.
 */
public class TypecheckTableAccessor implements TableAccessor {
    /**
     * Returned by prepare once the predicate has parsed and planned; running it, building
     * arguments or asking whether it is shareable all throw.
     */
    private class TypecheckPreparedQuery implements PreparedQuery {
	private TypecheckPreparedQuery(Schema argSchema) {
	}

	@Override
	public void execute(CompiledTuple args, RowConsumer consumer)
		throws StreamBaseException {
	    throw new UnsupportedOperationException(
		    "This prepared query is for typechecking only.");
	}

	@Override
	public CompiledTuple createArgumentTuple() {
	    throw new UnsupportedOperationException(
		    "This prepared query is for typechecking only.");
	}

	@Override
	public void execute(CompiledTuple args, TableAccessor table,
		RowConsumer consumer) throws StreamBaseException {
	    throw new UnsupportedOperationException(
		    "This prepared query is for typechecking only.");
	}

	@Override
	public boolean isShareable() {
	    throw new UnsupportedOperationException(
		    "This prepared query is for typechecking only.");
	}
    }

    /**
     * Supplies the environment for the expression context that prepare builds.
     */
    private final TypecheckEnv typecheckEnv;
    private final AppQueryTable table;
    private List<Field> primaryKeyFields;

    public TypecheckTableAccessor(TypecheckEnv typecheckEnv, AppQueryTable table) {
	this.typecheckEnv = typecheckEnv;
	this.table = table;
    }

    @Override
    public Schema getSchema() {
	return table.getSchema();
    }

    @Override
    public List<Field> getPrimaryKeyFields() {
	if (primaryKeyFields == null) {
	    // Key fields are resolved by name against the full schema, so the list holds the table
	    // schema's Field objects in key order.
	    Schema keySchema = table.getKeySchema();
	    Schema schema = table.getSchema();
	    List<Field> list = new ArrayList<Field>(keySchema.getFieldCount());
	    for (Field f : keySchema) {
		try {
		    list.add(schema.getField(f.getName()));
		} catch (TupleException e) {
		    throw new RuntimeException(Msg.format(
			    "Key field {0} missing from schema {1}", f,
			    schema.toHumanString()), e);
		}
	    }
	    primaryKeyFields = Collections.unmodifiableList(list);
	}
	return primaryKeyFields;
    }

    @Override
    public PreparedQuery prepare(String predicate, Schema args)
	    throws StreamBaseException {
	// A null argument schema becomes the empty schema, so the input scope can still be built.
	if (args == null) {
	    args = Schema.EMPTY_SCHEMA;
	}
	ExprContext ctxt = new ExprContext(typecheckEnv);
	// The predicate may name table columns under the table's name and argument fields under
	// "input".
	ctxt.addFieldReferences(table.getName(), table);
	ctxt.addFieldReferences("input", TupleItemFactory.create(args, "input"));
	// An empty predicate is checked as "true", matching every row.
	if (predicate.isEmpty()) {
	    predicate = "true";
	}
	final CExpr where = ctxt.parse(LocatedString
		.wrap(predicate));
	try {
	    // The plan is discarded; planning runs only so an unplannable predicate fails here, with
	    // default order and flag and local scope.
	    QueryPlanner.plan(table, where, OrderDefinition.NONE,
		    QueryPlanner.Flag.NONE, QueryScope.LOCAL_NODE);
	} catch (NoQueryPlanException e) {
	    // Wrapped so callers see the same checked exception type as other prepare failures.
	    throw new StreamBaseException("Could not plan query", e);
	}
	return new TypecheckPreparedQuery(args);

    }

    @Override
    public Tuple createRow() {
	// No rows exist at typecheck time, so this method and all the data operations below throw.
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

    @Override
    public Tuple readPrimary(Tuple pkey) throws StreamBaseException {
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

    @Override
    public void insert(Tuple row) throws StreamBaseException {
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

    @Override
    public Tuple replace(Tuple row) {
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

    @Override
    public Tuple delete(Tuple pkey) {
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

    @Override
    public void truncate() {
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

    @Override
    public long size(boolean slowAndAccurate) {
	throw new UnsupportedOperationException(
		"This table accessor is for typechecking only.");
    }

}
