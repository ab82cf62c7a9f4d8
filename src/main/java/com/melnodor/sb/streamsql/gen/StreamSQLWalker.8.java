package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLArrowExpr;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLLockExpression;
import com.melnodor.sb.streamsql.SSQLMergeExpression;
import com.melnodor.sb.streamsql.SSQLPatternExpression;
import com.melnodor.sb.streamsql.SSQLSelectWithTable;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamConsumer;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTjoinExpression;
import com.melnodor.sb.streamsql.SSQLUnionExpression;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tree walker that turns a parsed StreamSQL syntax tree into schema and expression objects. Each
 * rule starts at a subtree root, walks its children, and leaves _retTree on the root's next
 * sibling so the caller can continue from there. Semantic actions sit inside
 * inputState.guessing==0 checks, so they only run on the real pass and never during lookahead
 * guessing.
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

	/**
	 * Builds a SchemaIr from a schema subtree. A null name leaves the name unset. Parent schemas
	 * are optional, and the field list may be empty.
	 */
	public final SchemaIr  schema_def(AST _t,
		Location outerLoc, String name
	) throws RecognitionException, ExprException {
		SchemaIr ret;
		
		AST schema_def_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST s=null;
		
		ret = new SchemaIr(LocUtil.fromAST(outerLoc, schema_def_AST_in));
		if (name != null) { ret.name().set(name); }
		ParentSchemasIr pschemas = null;
		
		
		AST __t273 = _t;
		s = _t == ASTNULL ? null :(AST)_t;
		match(_t,16);
		_t = _t.getFirstChild();
		{
		// At the end of a child list _t is null. Swapping in ASTNULL lets getType() be called and
		// pick the empty alternative instead of throwing.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 24:
		{
			break;
		}
		case 59:
		{
			pschemas=parent_schemas_list(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret.parentSchemas().set(pschemas);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp149_AST = null;
		match(_t,24);
		_t = _t.getNextSibling();
		{
		// Fields are added in tree order, so the schema keeps their declared order.
		_loop275:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==18)) {
				SchemaFieldIr field;
				field=schema_field(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					ret.fields().add(field);
				}
			}
			else {
				break _loop275;
			}
			
		} while (true);
		}
		AST tmp150_AST = null;
		match(_t,25);
		_t = _t.getNextSibling();
		// Go back to the subtree root and step to its sibling. Without this the caller would
		// resume inside this subtree.
		_t = __t273;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a join between exactly one stream and one table, given in either order. Any other
	 * pair throws SSQLException at the select node.
	 */
	public final SSQLAbstractSelect  select_with_table(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect ret;
		
		AST select_with_table_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST select=null;
		AST e2=null;
		AST e3=null;
		
		ret = null;
		boolean outer = false;
		AggregateContext aggCtxt = new AggregateContext(app.newExprContext());
		ExprContext exprCtxt = app.newExprContext();
		List<TargetedExpr> target = null;
		CExpr where = null;
		SSQLStream stream = null;
		SSQLTable table = null;
		OrderDefinition orderBy = OrderDefinition.NONE;
		CExpr limit = null;
		SSQLAliasedTupleItem i1 = null, i2 = null;
		ArrayList groupby = null;
		CExpr foreach = null;
		
		AST __t340 = _t;
		select = _t == ASTNULL ? null :(AST)_t;
		match(_t,163);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 118:
		{
			AST tmp180_AST = null;
			tmp180_AST = _t;
			match(_t,118);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				outer = true;
			}
			break;
		}
		case 165:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		i1=table_source_decl(_t,app);
		_t = _retTree;
		i2=table_source_decl(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			if (i1 instanceof SSQLStream && i2 instanceof SSQLTable) {
				stream = (SSQLStream) i1;
				table = (SSQLTable) i2;
			} else if (i1 instanceof SSQLTable && i2 instanceof SSQLStream) {
				table = (SSQLTable) i1;
				stream = (SSQLStream) i2;
			} else {
				throw new SSQLException(Msg.format( "Only a stream and a table can be joined. {0} " +
						    "and {1} are not a stream and a table.", i1.getName(), i2.getName()), select);
			}
			
			exprCtxt.addFieldReferences(stream);
			exprCtxt.addFieldReferences(table);
			// Both contexts receive the table's fields a second time through QueryMetaData. If
			// either call is dropped, those names will not resolve in the expressions walked
			// later.
			QueryMetaData.addFieldReferences(table.getTable(), exprCtxt, 2);
			
			aggCtxt.addFieldReferences(stream);
			aggCtxt.addFieldReferences(table);
			QueryMetaData.addFieldReferences(table.getTable(), aggCtxt, 2);
			// Stream fields are marked constant only in the aggregate context. The WHERE clause
			// uses exprCtxt and is not affected.
			aggCtxt.markFieldReferencesConstant(stream);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 95:
		case 159:
		{
			break;
		}
		case 98:
		{
			// The group-by list is resolved against exprCtxt and then passed to the aggregate
			// context. It must exist before table_target_list runs, which also learns whether
			// grouping is present.
			groupby=groupby_expr_list(_t,exprCtxt);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				aggCtxt.addGroupByEntries(groupby);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 95:
		{
			AST __t343 = _t;
			e2 = _t == ASTNULL ? null :(AST)_t;
			match(_t,95);
			_t = _t.getFirstChild();
			foreach=simple_expr(_t,exprCtxt,null);
			_t = _retTree;
			AST tmp181_AST = null;
			tmp181_AST = _t;
			match(_t,20);
			_t = _t.getNextSibling();
			e3 = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			// Outside guessing, e2 is always the matched node here. A parsed FOREACH clause
			// therefore always ends in this exception.
			if ( inputState.guessing==0 ) {
				if (e2 != null)	{
				    throw new SSQLException(Msg.format("FOREACH is not supported on table joins"), e2);
				}
			}
			_t = __t343;
			_t = _t.getNextSibling();
			break;
		}
		case 159:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// The tokens each optional clause accepts shrink after every step. This enforces a fixed
		// clause order: WHERE, then ORDER BY, then LIMIT.
		target=table_target_list(_t,aggCtxt,groupby != null);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 145:
		{
			AST __t345 = _t;
			match(_t,145);
			_t = _t.getFirstChild();
			where=simple_expr(_t,exprCtxt,null);
			_t = _retTree;
			_t = __t345;
			_t = _t.getNextSibling();
			break;
		}
		case 3:
		case 108:
		case 117:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		case 108:
		{
			break;
		}
		case 117:
		{
			orderBy=order_by_clause(_t,table,2);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		{
			break;
		}
		case 108:
		{
			limit=limit_clause(_t,app,stream);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			ret = (SSQLAbstractSelect) new SSQLSelectWithTable(app, stream, table, outer, target, where, 
                                       groupby, orderBy, limit).setLocationFrom(select);
		}
		_t = __t340;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Scope comes from at most one of two alternative tokens. Both stay null when neither is
	 * present, and parseScope receives both.
	 */
	public final SSQLExpression  create_input_stream_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST create_input_stream_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST create=null;
		AST scopePub=null;
		AST scopePri=null;
		AST i=null;
		
		ret = null;
		Schema schema;
		
		AST __t331 = _t;
		create = _t == ASTNULL ? null :(AST)_t;
		match(_t,85);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 128:
		{
			scopePub = _t;
			match(_t,128);
			_t = _t.getNextSibling();
			break;
		}
		case 127:
		{
			scopePri = _t;
			match(_t,127);
			_t = _t.getNextSibling();
			break;
		}
		case 104:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp182_AST = null;
		tmp182_AST = _t;
		match(_t,104);
		_t = _t.getNextSibling();
		AST tmp183_AST = null;
		tmp183_AST = _t;
		match(_t,136);
		_t = _t.getNextSibling();
		i = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		schema=schema(_t,app,null);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			LocatedString sName = LocUtil.wrap(i);
			// The application may replace the parsed schema by stream name. The override is
			// applied before the stream object is built, so the stream carries the replacement.
			schema = app.getSchemaOverride(sName, schema);
			ret = new SSQLCreateInputStream(sName, schema, SSQLUtil.parseScope(scopePub, scopePri)).setLocationFrom(create);
		}
		_t = __t331;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Both windowed sources must be registered in exprCtxt before the WHERE clause is walked, or
	 * its field references will not resolve.
	 */
	public final SSQLExpression  select_with_tuple_join(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST select_with_tuple_join_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST select=null;
		AST s7=null;
		AST s8=null;
		
		ret = null;
		ExprContext exprCtxt = app.newExprContext();
		CExpr where = null;
		SSQLWinSourceDecl source1 = null;
		SSQLWinSourceDecl source2 = null;
		
		AST __t349 = _t;
		select = _t == ASTNULL ? null :(AST)_t;
		match(_t,164);
		_t = _t.getFirstChild();
		s7 = _t == ASTNULL ? null :(AST)_t;
		source1=win_source_decl(_t,app);
		_t = _retTree;
		s8 = _t == ASTNULL ? null :(AST)_t;
		source2=win_source_decl(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			exprCtxt.addFieldReferences(source1.stream.getName(), source1.stream);
			exprCtxt.addFieldReferences(source2.stream.getName(), source2.stream);
		}
		TargetList target;
		target=target_list(_t);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 145:
		{
			AST __t351 = _t;
			match(_t,145);
			_t = _t.getFirstChild();
			where=simple_expr(_t,exprCtxt,null);
			_t = _retTree;
			_t = __t351;
			_t = _t.getNextSibling();
			break;
		}
		case 3:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			try {
                // The expression's location spans both source declarations. A failure is reported
                // at the select node.
                ret = new SSQLTjoinExpression(app, exprCtxt, source1, source2, where, target, 
                                           Location.superSet(LocUtil.wrap(s7), LocUtil.wrap(s8))
                                                            ).setLocationFrom(select);
            } catch (SSQLException  e) {
                // SSQLException is rethrown as is, so the next clause does not wrap it again with
                // the select location.
                throw e;
            } catch (StreamBaseException  e2) {
                throw new SSQLException(e2, select);
            }
		}
		_t = __t349;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	public final SSQLExpression  select_with_pattern(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST select_with_pattern_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST select=null;
		AST p=null;
		AST s=null;
		AST itm = null;
		AST m = null;
		AST id = null;
		
		ret = null;
		ExprContext ctxt = app.newExprContext();
		TargetList target = null;
		CExpr where = null;
		
		AST __t353 = _t;
		select = _t == ASTNULL ? null :(AST)_t;
		match(_t,162);
		_t = _t.getFirstChild();
		AST __t354 = _t;
		p = _t == ASTNULL ? null :(AST)_t;
		match(_t,123);
		_t = _t.getFirstChild();
		Template template;
		template=pattern_template(_t,app.getTemplateParseContext());
		_t = _retTree;
		AST tmp190_AST = null;
		tmp190_AST = _t;
		match(_t,148);
		_t = _t.getNextSibling();
		s = _t == ASTNULL ? null :(AST)_t;
		number(_t);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// itm is either the identifier node or, in the second branch, the node before it. id is
		// set only in the second branch and is null otherwise.
		case 18:
		{
			itm = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 116:
		{
			m = _t;
			match(_t,116);
			_t = _t.getNextSibling();
			id = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				itm = m;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_t = __t354;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// The template must set up ctxt before the WHERE clause is walked. The clause's field
			// references resolve through this context.
			template.setupExprContext(ctxt);
		}
		target=target_list(_t);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 145:
		{
			AST __t359 = _t;
			match(_t,145);
			_t = _t.getFirstChild();
			where=simple_expr(_t,ctxt,null);
			_t = _retTree;
			_t = __t359;
			_t = _t.getNextSibling();
			break;
		}
		case 3:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_t = __t353;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			try {
                // Errors are located at the pattern node p, not at the select node.
                ret = new SSQLPatternExpression(ctxt, template, s, itm, id, target, where);
                ret.setLocation(p);
			} catch (StreamBaseException  e) {
              ExprUtil.throwWithLocation(new SSQLException(e), p);
			}		
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Creates an anonymous stream between the upstream expression and its consumer. During
	 * guessing s stays null and is passed on to stream_consumer as null.
	 */
	public final SSQLExpression  arrow_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST arrow_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST arrow=null;
		
		ret = null;
		Stream s = null;
		
		AST __t337 = _t;
		arrow = _t == ASTNULL ? null :(AST)_t;
		match(_t,151);
		_t = _t.getFirstChild();
		SSQLExpression patom;
		patom=stream_expression(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			s = app.createAnonymousStream("arrow", LocUtil.fromAST(arrow));
			try {
                            // The schema must be set before stream_consumer walks the consumer,
                            // since that walk receives this stream. A type error becomes an
                            // SSQLException at the arrow node.
                            s.setSchema(patom.getOutputSchema());
                        } catch (TypecheckException  e) {
                            throw new SSQLException(e, arrow);
                        }
		}
		SSQLStreamConsumer sink;
		sink=stream_consumer(_t,app,s);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = new SSQLArrowExpr(patom, s, sink).setLocationFrom(arrow);
		}
		_t = __t337;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * A union always has exactly two operands.
	 */
	public final SSQLExpression  union_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST union_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST u = null;
		
		ret = null;
		SSQLStream o1 = null, o2 = null;
		
		AST __t376 = _t;
		u = _t == ASTNULL ? null :(AST)_t;
		match(_t,141);
		_t = _t.getFirstChild();
		o1=stream_or_subquery_no_alias(_t,app,null);
		_t = _retTree;
		o2=stream_or_subquery_no_alias(_t,app,null);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			try {
                            ret = new SSQLUnionExpression(o1, o2).setLocationFrom(u);
        		} catch (StreamBaseException  e) {
        		    throw new SSQLException(e, u);
        		}
		}
		_t = __t376;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	public final SSQLExpression  merge_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST merge_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST m=null;
		AST mfld = null;
		
		ret = null;
		List exprs = new ArrayList();
		// Without a group-by clause, groupby is an empty list rather than null.
		List groupby = Collections.EMPTY_LIST;
		SSQLStream o = null;
		
		
		AST __t378 = _t;
		m = _t == ASTNULL ? null :(AST)_t;
		match(_t,113);
		_t = _t.getFirstChild();
		{
		// Takes zero or more operands and stops at the first token outside _tokenSet_4. Operands
		// keep their tree order.
		_loop380:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_4.member(_t.getType()))) {
				o=stream_or_subquery_no_alias(_t,app,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					exprs.add(o);
				}
			}
			else {
				break _loop380;
			}
			
		} while (true);
		}
		AST tmp193_AST = null;
		tmp193_AST = _t;
		match(_t,144);
		_t = _t.getNextSibling();
		mfld = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		{
			break;
		}
		case 98:
		{
			groupby=groupby_ident_list(_t);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			try {
                            ret = new SSQLMergeExpression(exprs, LocUtil.wrap(mfld), groupby);
                            ret.setLocationFrom(m);
                        } catch (StreamBaseException  e) {
                            throw new SSQLException(e, m);
                        }
		}
		_t = __t378;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * The lock expression is built before its key loop, because each key is added to it. If
	 * construction fails, the exception leaves the rule before the loop. During guessing ret stays
	 * null, but addKey is skipped.
	 */
	public final SSQLLockExpression  lock_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLLockExpression ret;
		
		AST lock_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST l=null;
		
		ret = null;
		ExprContext exprCtxt = app.newExprContext();
		SSQLStream idStream = null;
		LockSet lockChoice = null;
		
		AST __t366 = _t;
		l = _t == ASTNULL ? null :(AST)_t;
		match(_t,109);
		_t = _t.getFirstChild();
		lockChoice=lockset(_t,app);
		_t = _retTree;
		idStream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			// Lock key expressions resolve field names from the locked stream through this
			// context.
			exprCtxt.addFieldReferences(idStream);
			try {
				ret = new SSQLLockExpression(idStream, lockChoice);
			    ret.setLocationFrom(l);
			} catch (StreamBaseException  e) {
				throw new SSQLException(e, l);
			}
		}
		{
		// zero or more lock key expressions
		_loop369:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_3.member(_t.getType()))) {
				CExpr lockKey;
				lockKey=simple_expr(_t,exprCtxt,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					ret.addKey(lockKey);
				}
			}
			else {
				break _loop369;
			}
			
		} while (true);
		}
		_t = __t366;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Token sets used by the operand loops. They are built once, when the class loads.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	}
