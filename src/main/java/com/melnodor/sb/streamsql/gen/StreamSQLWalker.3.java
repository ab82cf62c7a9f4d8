package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.streamsql.SSQLAbstractInsertStatement;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateErrorStream;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateStream;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLDeleteStatement;
import com.melnodor.sb.streamsql.SSQLElement;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLInsertStatement;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTruncateStatement;
import com.melnodor.sb.streamsql.SSQLUpdateStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

	/**
	 * Reads an annotation statement and records the annotation on the application. It yields a
	 * no-op statement, so the annotation itself adds no runtime statement.
	 */
	public final SSQLStatement  using_statement(AST _t, SSQLApplication app) throws RecognitionException, SSQLException {
		SSQLStatement ret;
		
		AST using_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		ret = null;
		
		AST tmp1_AST_in = _t;
		match(_t,144);
		_t = _t.getNextSibling();
		id = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		// Semantic actions run only when not in syntactic-predicate guessing mode, so a trial
		// parse never adds annotations.
		if ( inputState.guessing==0 ) {
			
			// The identifier must name an App.AppAnnotation constant; any other text fails with an
			// error located at the identifier.
			App.AppAnnotation anno = Util.extractEnum(App.AppAnnotation.class, id.getText());
			if (anno == null) {
			throw new SSQLException(
				MessageFormat.format("Unknown app annotation: {0}", id.getText()), id);
			}
			app.addAnnotation(anno);
			ret = new SSQLStatement.NoOp().setLocationFrom(id);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Binds the element's error output to a stream already known to the application, keeping the
	 * name's source location for diagnostics.
	 */
	public final void  error_into(AST _t,
		SSQLApplication app, SSQLElement el
	) throws RecognitionException, SSQLException {
		
		AST error_into_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		
		AST tmp2_AST_in = _t;
		match(_t,92);
		_t = _t.getNextSibling();
		AST tmp3_AST_in = _t;
		match(_t,106);
		_t = _t.getNextSibling();
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			Stream stream = app.getStream(name.getText());
			el.setErrorStream(stream, LocUtil.fromAST(name));
			
		}
		_retTree = _t;
	}
	
	/**
	 * Walks an INSERT subtree: target table, optional column list, source select, then an optional
	 * duplicate-key update clause.
	 */
	public final SSQLAbstractInsertStatement  insert_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractInsertStatement ret;
		
		AST insert_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST insert = null;
		AST col = null;
		AST lc = null;
		
		ret = null;
		ArrayList<String> columns = new ArrayList<String>();
		ExprContext returningCtxt = app.newExprContext();
		ExprContext updateCtxt = app.newExprContext();
		
		
		// Keeps the subtree root so that, after walking its children, the walker can step to the
		// root's next sibling.
		AST __t74 = _t;
		insert = (_t == ASTNULL) ? null : _t;
		match(_t,105);
		_t = _t.getFirstChild();
		SSQLTable table=table(_t,app);
		_t = _retTree;
		// optional column list
		{
		// A null next node is replaced by ASTNULL so getType() can be called at the end of a child
		// list.
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 155:
		{
			AST __t75 = _t;
			AST tmp4_AST_in = _t;
			match(_t,155);
			_t = _t.getFirstChild();
			{
			int _cnt76=0;
			_loop76:
			do {
				if (_t == null) {_t = ASTNULL;}
				if ((_t.getType()==18)) {
					col = _t;
					match(_t,18);
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						columns.add(col.getText());
					}
				}
				else {
					// The column list needs at least one identifier; an empty list is rejected
					// rather than read as "no columns".
					if ( _cnt76>=1 ) { break _loop76; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt76++;
			} while (true);
			}
			_t = __t75;
			_t = _t.getNextSibling();
			break;
		}
		// These types mean no column list was given, so columns stays empty.
		case 132:
		case 163:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		SSQLAbstractSelect input=general_select_expression(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			// The statement must exist before the duplicate-key clause, because that clause's set
			// list is attached to it.
			ret = SSQLUtil.replaceOrInsert(false,
			  table, columns, input, returningCtxt,
			  updateCtxt, insert);
		}
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		// Type 3 is the ASTNULL lookahead, meaning no duplicate-key clause follows.
		case 3:
		{
			break;
		}
		case 91:
		{
			AST __t77 = _t;
			lc = _t == ASTNULL ? null : _t;
			match(_t,91);
			_t = _t.getFirstChild();
			List<TargetedSimpleExpr> setList=update_set_list(_t,lc,table,updateCtxt);
			_t = _retTree;
			_t = __t77;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				// Set expressions are passed through preserveInputs before being stored.
				setList = ret.preserveInputs(setList);
				((SSQLInsertStatement) ret).onDuplicateUpdate(setList);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_t = __t74;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Same shape as insert_statement, but passes true to replaceOrInsert and accepts no
	 * duplicate-key clause.
	 */
	public final SSQLAbstractInsertStatement  replace_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractInsertStatement ret;
		
		AST replace_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST replace = null;
		AST col = null;
		
		ret = null;
		ArrayList<String> columns = new ArrayList<String>();
		ExprContext returningCtxt = app.newExprContext();
		ExprContext updateCtxt = app.newExprContext();
		
		
		AST __t68 = _t;
		replace = (_t == ASTNULL) ? null : _t;
		match(_t,129);
		_t = _t.getFirstChild();
		SSQLTable table=table(_t,app);
		_t = _retTree;
		// optional column list
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 155:
		{
			AST __t69 = _t;
			AST tmp5_AST_in = _t;
			match(_t,155);
			_t = _t.getFirstChild();
			{
			int _cnt70=0;
			_loop70:
			do {
				if (_t == null) {_t = ASTNULL;}
				if ((_t.getType()==18)) {
					col = _t;
					match(_t,18);
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						columns.add(col.getText());
					}
				}
				else {
					if ( _cnt70>=1 ) { break _loop70; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt70++;
			} while (true);
			}
			_t = __t69;
			_t = _t.getNextSibling();
			break;
		}
		case 132:
		case 163:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		SSQLAbstractSelect input=general_select_expression(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = SSQLUtil.replaceOrInsert(true,
			  table, columns, input, returningCtxt,
			  updateCtxt, replace);
		}
		_t = __t68;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks a DELETE subtree. ORDER BY and LIMIT are optional, and ORDER BY may appear only before
	 * LIMIT.
	 */
	public final SSQLDeleteStatement  delete_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLDeleteStatement ret;
		
		AST delete_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST delete = null;
		
		ret = null;
		SSQLTable table = null;
		SSQLStream stream = null;
		ExprContext whereCtxt = app.newExprContext();
		// Stays NONE when no ORDER BY clause is present.
		OrderDefinition orderBy = OrderDefinition.NONE;
		// Stays null when no LIMIT clause is present.
		CExpr limit = null;
		
		
		AST __t86 = _t;
		delete = (_t == ASTNULL) ? null : _t;
		match(_t,89);
		_t = _t.getFirstChild();
		table=table(_t,app);
		_t = _retTree;
		AST tmp6_AST_in = _t;
		match(_t,144);
		_t = _t.getNextSibling();
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		// Table and stream fields are registered before the WHERE expression is walked, so the
		// expression can resolve names from both.
		if ( inputState.guessing==0 ) {
			whereCtxt.addFieldReferences(table.getTable(), 
			          table.getSchema(), table.getName());
			whereCtxt.addFieldReferences(stream);
			QueryMetaData.addFieldReferences(table.getTable(), whereCtxt, 2);
		}
		AST __t91 = _t;
		AST tmp7_AST_in = _t;
		match(_t,145);
		_t = _t.getFirstChild();
		CExpr where=simple_expr(_t,whereCtxt,null);
		_t = _retTree;
		_t = __t91;
		_t = _t.getNextSibling();
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		// Skipping ORDER BY is allowed both when nothing follows and when LIMIT follows directly.
		case 3:
		case 108:
		{
			break;
		}
		case 117:
		{
			orderBy=order_by_clause(_t, table,2);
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
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 3:
		{
			break;
		}
		case 108:
		{
			// The limit expression is resolved against the source stream rather than the WHERE
			// context.
			limit=limit_clause(_t,app, stream);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_t = __t86;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = new SSQLDeleteStatement(table, stream, whereCtxt, where,
			                              orderBy, limit);
			ret.setLocationFrom(delete);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks an UPDATE subtree. The SET list and the WHERE expression share one context, which
	 * holds both table and stream fields.
	 */
	public final SSQLUpdateStatement  update_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLUpdateStatement ret;
		
		AST update_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST update = null;
		AST lc = null;
		
		ret = null;
		SSQLTable table = null;
		SSQLStream stream = null;
		ExprContext ctxt = app.newExprContext();
		List<TargetedSimpleExpr> setList = null;
		
		
		AST __t93 = _t;
		update = (_t == ASTNULL) ? null : _t;
		match(_t,143);
		_t = _t.getFirstChild();
		table=table(_t,app);
		_t = _retTree;
		AST tmp8_AST_in = _t;
		match(_t,144);
		_t = _t.getNextSibling();
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		// References are added before the SET list is walked, so set expressions can name table
		// and stream fields.
		if ( inputState.guessing==0 ) {
			ctxt.addFieldReferences(table.getTable(), 
			        table.getSchema(), table.getName());
			ctxt.addFieldReferences(stream);
			QueryMetaData.addFieldReferences(table.getTable(), ctxt, 2);
		}
		AST __t96 = _t;
		lc = (_t == ASTNULL) ? null : _t;
		match(_t,133);
		_t = _t.getFirstChild();
		setList=update_set_list(_t,lc,table,ctxt);
		_t = _retTree;
		_t = __t96;
		_t = _t.getNextSibling();
		AST __t98 = _t;
		AST tmp9_AST_in = _t;
		match(_t,145);
		_t = _t.getFirstChild();
		CExpr where=simple_expr(_t,ctxt,null);
		_t = _retTree;
		_t = __t98;
		_t = _t.getNextSibling();
		_t = __t93;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = new SSQLUpdateStatement(table, stream, ctxt, setList, where);
			ret.setLocationFrom(update);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks a TRUNCATE subtree. Its context gets the stream's fields and the table metadata, but
	 * not the table's own field references.
	 */
	public final SSQLTruncateStatement  truncate_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLTruncateStatement ret;
		
		AST truncate_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST truncate = null;
		
		ret = null;
		SSQLTable table = null;
		SSQLStream stream = null;
		ExprContext returningCtxt = app.newExprContext();
		
		
		AST __t102 = _t;
		truncate = (_t == ASTNULL) ? null : _t;
		match(_t,139);
		_t = _t.getFirstChild();
		table=table(_t,app);
		_t = _retTree;
		AST tmp10_AST_in = _t;
		match(_t,144);
		_t = _t.getNextSibling();
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			returningCtxt.addFieldReferences(stream);
			QueryMetaData.addFieldReferences(table.getTable(), returningCtxt, 2);
			ret = new SSQLTruncateStatement(table, stream, returningCtxt);
			ret.setLocationFrom(truncate);
		}
		_t = __t102;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/** Module name given either as an identifier or as a quoted literal. */
	public final LocatedString  module_reference(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		LocatedString name;
		
		AST module_reference_AST_in = (_t == ASTNULL) ? null : _t;
		AST literal = null;
		AST id = null;
		name = null;
		
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 18:
		{
			id = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 47:
		{
			literal = _t;
			match(_t,47);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			
			// A quoted literal is unquoted; an identifier is used as written. Both keep the
			// location of their node.
			if (literal != null) {
			
				Location loc = LocUtil.fromAST(literal);
				name = LocatedString.wrap(Util.unquote(literal.getText()), loc);
			}
			else {
				Location loc = LocUtil.fromAST(id);
				name = LocatedString.wrap(id.getText(), loc);
			}
			
		}
		_retTree = _t;
		return name;
	}
	
	/**
	 * Walks a CREATE item: optional scope, an optional input/output marker, then either a table or
	 * materialized window, or a stream.
	 */
	public final SSQLStatement  io_creation_item(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST io_creation_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST scopePublic = null;
		AST scopePrivate = null;
		AST out = null;
		AST in = null;
		AST name = null;
		AST outputPredicate = null;
		AST storageType = null;
		ret = null;
		Schema schema = null;
		SSQLExpression expr = null;
		SSQLCreateTable createTable = null;
		SSQLCreateMaterializedWindow createMW = null;
		StreamPredicate streamPredicate = null;
		SSQLParameterList paramList = null;
		
		
		// optional scope
		{
		// Scope may be omitted. The listed types are what can legally follow when no scope is
		// given.
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 128:
		{
			scopePublic = _t;
			match(_t,128);
			_t = _t.getNextSibling();
			break;
		}
		case 127:
		{
			scopePrivate = _t;
			match(_t,127);
			_t = _t.getNextSibling();
			break;
		}
		case 18:
		case 136:
		case 119:
		case 137:
		case 112:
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
		// optional input/output marker
		{
		// At most one of the input and output markers can be present.
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 119:
		{
			out = _t;
			match(_t,119);
			_t = _t.getNextSibling();
			break;
		}
		case 104:
		{
			in = _t;
			match(_t,104);
			_t = _t.getNextSibling();
			break;
		}
		case 18:
		case 136:
		case 137:
		case 112:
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
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 18:
		case 112:
		case 137:
		{
			{
			if (_t == null) {_t = ASTNULL;}
			switch ( _t.getType() ) {
			case 18:
			{
				// An identifier here is taken as the storage type and is passed on to the table or
				// window walker.
				storageType = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				break;
			}
			case 112:
			case 137:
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
			if (_t == null) {_t = ASTNULL;}
			switch ( _t.getType() ) {
			case 112:
			{
				AST tmp11_AST_in = _t;
				match(_t,112);
				_t = _t.getNextSibling();
				AST tmp12_AST_in = _t;
				match(_t,146);
				_t = _t.getNextSibling();
				createMW=create_materialized_window_statement(_t,app,storageType);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					
					// A materialized window may be marked output but never input.
					if (in != null) {
						throw new SSQLException(
					    Msg.format("Materialized window {0} cannot be an input table",
					    createMW.getName()), in);
					}
					if (out != null) {
						createMW.makeOutputTable();
					}
					ret = createMW;
					
				}
				break;
			}
			case 137:
			{
				AST tmp13_AST_in = _t;
				match(_t,137);
				_t = _t.getNextSibling();
				createTable=create_table_statement(_t,app,storageType);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					
					if (in != null) {
						createTable.makeInputTable();
					}
					if (out != null) {
						createTable.makeOutputTable();
					}			   
					createTable.setScope(SSQLUtil.parseScope(scopePublic,
					                                         scopePrivate));			   
					ret = createTable;
					
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			break;
		}
		case 136:
		{
			AST tmp14_AST_in = _t;
			match(_t,136);
			_t = _t.getNextSibling();
			name = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			{
			if (_t == null) {_t = ASTNULL;}
			switch ( _t.getType() ) {
			case 16:
			case 18:
			{
				schema=schema(_t,app,null);
				_t = _retTree;
				break;
			}
			case 3:
			case 20:
			case 126:
			case 147:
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
			if (_t == null) {_t = ASTNULL;}
			switch ( _t.getType() ) {
			case 126:
			{
				outputPredicate = _t;
				match(_t,126);
				_t = _t.getNextSibling();
				break;
			}
			case 3:
			case 20:
			case 147:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			// parameter list is only allowed on input or output streams
			{
			if (_t == null) {_t = ASTNULL;}
			// A parameter list is accepted only when an input or output marker was seen; without
			// one, type 147 falls through to an error.
			if ((_t.getType()==147) && ((null != out || null != in))) {
				paramList=create_parameter_list(_t,app,"connection","connectionWhere");
				_t = _retTree;
			}
			else if ((_t.getType()==3||_t.getType()==20)) {
			}
			else {
				throw new NoViableAltException(_t);
			}
			
			}
			{
			if (_t == null) {_t = ASTNULL;}
			switch ( _t.getType() ) {
			case 3:
			{
				break;
			}
			case 20:
			{
				AST tmp15_AST_in = _t;
				match(_t,20);
				_t = _t.getNextSibling();
				expr=stream_expression(_t,app);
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
				
				// An input stream requires a schema and rejects an AS clause. Its schema may be
				// replaced by an application-level override for the same name.
				if (in != null) {
				if (schema == null) {
					throw new SSQLException("CREATE INPUT STREAM must provide a schema");
				}
				if (expr != null) {
					throw new SSQLException("CREATE INPUT STREAM must not provide an AS clause",
						expr.getLocation());
				}
				LocatedString sName = LocUtil.wrap(name);
				schema = app.getSchemaOverride(sName, schema);
				SSQLCreateInputStream cis =
					new SSQLCreateInputStream(sName, schema,
					                          SSQLUtil.parseScope(scopePublic, scopePrivate));
				cis.setLocationFrom(name);
				ret = cis.createStatement(app, name, false, streamPredicate, SSQLUtil.parseScope(scopePublic, scopePrivate), paramList);
				
				}
				else {
				boolean isOutput = (out != null);
				// The stream predicate is built from the first child of the predicate node.
				if (outputPredicate != null) {
					streamPredicate = app.newStreamPredicate(outputPredicate.getFirstChild());
				}
				ret = new SSQLCreateStream(name, schema, expr, isOutput, streamPredicate, SSQLUtil.parseScope(scopePublic, scopePrivate), paramList);
				
				}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks CREATE ERROR INPUT/OUTPUT STREAM. The switch already requires exactly one marker, so
	 * the assert cannot fail on a tree that reaches it.
	 */
	public final SSQLStatement  create_error_item(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST create_error_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST out = null;
		AST in = null;
		AST name = null;
		ret = null;
		
		AST tmp16_AST_in = _t;
		match(_t,92);
		_t = _t.getNextSibling();
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 119:
		{
			out = _t;
			match(_t,119);
			_t = _t.getNextSibling();
			break;
		}
		case 104:
		{
			in = _t;
			match(_t,104);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp17_AST_in = _t;
		match(_t,136);
		_t = _t.getNextSibling();
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			assert (out != null || in != null);				
			// The boolean is true for an error input stream and false for an error output stream.
			ret = new SSQLCreateErrorStream(name, (in != null));				
		}
		_retTree = _t;
		return ret;
	}
	

}
