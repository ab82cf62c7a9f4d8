/*
 * Builds runnable query objects for one runtime table. Every overload fills in defaults and
 * delegates to the ten-argument prepare. That method configures a PreparedQueryGen with the
 * table's typecheck environment and plannable table, has it generate a PreparedQuery subclass, and
 * then instantiates that class. The table given to the constructor is the only state and is shared
 * by every call.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.PreparedQueryGen;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Util;

public class PreparedQueryFactory {

	public PreparedQueryFactory(RuntimeTable table) {
		this.table = table;
	}
	
	/**
	 * Same as the full prepare, with shareable fixed to false.
	 */
	public PreparedQuery prepare(String predicate, Schema args, OrderDefinition orderBy, QueryPlanner.Flag flag, int limit, boolean delete, String[] aggregateExpressions, String[] groupByExpressions, QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
		return prepare(predicate, args, orderBy, flag, limit, delete, false, aggregateExpressions, groupByExpressions, queryScope);
	}

	public PreparedQuery prepare(String predicate, Schema args, OrderDefinition orderBy, QueryPlanner.Flag flag, int limit, boolean delete, boolean shareable, String[] aggregateExpressions, String[] groupByExpressions, QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
		// The typecheck environment comes from the table's containing module, so predicates are
		// checked against that module's definitions.
		TypecheckEnv typecheckEnv = table.getContainingModule().getEnv().getTypecheckEnv();
		PlannableTable pt = this.table.getPlannableTable();
		PreparedQueryGen pqg = new PreparedQueryGen(typecheckEnv, pt, queryScope).setDTMTable(table).setArgs(args).setPredicate(predicate).setLimit(limit).setOrder(orderBy)
		                                                           .setQueryPlannerFlag(flag).setDelete(delete).setAggregate(aggregateExpressions, groupByExpressions).setToBeShared(shareable).setAggregate(aggregateExpressions, groupByExpressions);
		// generate yields a class rather than an instance, so the table and argument schema are
		// bound separately below.
		Class<? extends PreparedQuery> plan = pqg.generate();
		// The generated class is constructed with the table and argument schema as constructor
		// arguments.
		return Util.newInstanceForClass(plan, table, args);
	}
	
	/**
	 * Simple predicate query: OrderDefinition.NONE, no planner flag, limit -1, no delete, not
	 * shared, and null aggregate and group-by arrays.
	 */
	public PreparedQuery prepare(String predicate, Schema args, QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
		return prepare(predicate, args, OrderDefinition.NONE, QueryPlanner.Flag.NONE, -1, false, false, null, null, queryScope);
	}
	
	public PreparedQuery prepare(String predicate, Schema args, boolean shareable, QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
	    return prepare(predicate, args, OrderDefinition.NONE, QueryPlanner.Flag.NONE, -1, false, shareable, null, null, queryScope);
	}
	
	/**
	 * Aggregate query with the same defaults as the simple form, except that the aggregate and
	 * group-by expressions are passed through.
	 */
	public PreparedQuery prepareAggregate(String predicate, Schema args, String[] aggregateExpressions, String[] groupByExpressions, QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
		return prepare(predicate, args, OrderDefinition.NONE, QueryPlanner.Flag.NONE, -1, false, false, aggregateExpressions, groupByExpressions, queryScope);
	}
	
	public PreparedQuery prepareAggregate(String predicate, Schema args, String[] aggregateExpressions, String[] groupByExpressions, boolean shareable, QueryTypecheckInfo.QueryScope queryScope) throws StreamBaseException {
		return prepare(predicate, args, OrderDefinition.NONE, QueryPlanner.Flag.NONE, -1, false, shareable, aggregateExpressions, groupByExpressions, queryScope);
	}
	
	private final RuntimeTable table;
}
