/*
 * Walks the tree built from a StreamSQL document and turns each top-level statement into SSQL
 * statement objects, registering schemas, constants, functions, dynamic variables, imports and
 * annotations on the SSQLApplication as it goes. Each rule method takes the current node, matches
 * the expected node types with match(), descends with getFirstChild(), moves along with
 * getNextSibling(), and hands the next unconsumed node back through the inherited _retTree field,
 * which every caller reads right after the call. Semantic actions run only while
 * inputState.guessing is zero, so syntactic predicates can trial-match nodes without side effects.
 * Expressions are first built as unbound SBExpr trees by expr and its helpers and are bound later
 * against an ExprContext, mostly through simple_expr.
 */
package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateLockSet;
import com.melnodor.sb.streamsql.SSQLCreateMetronome;
import com.melnodor.sb.streamsql.SSQLDeclareVariable;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLIntoStatement;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLUpdateVariable;
import com.melnodor.sb.streamsql.SSQLWhereAddable;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.streamsql.SSQLApply;
import com.melnodor.sb.streamsql.SSQLApplyJDBCStatement;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import java.text.MessageFormat;
import java.util.List;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.streamsql.SSQLAbstractInsertStatement;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLCreateErrorStream;
import com.melnodor.sb.streamsql.SSQLCreateInputStream;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateStream;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLDeleteStatement;
import com.melnodor.sb.streamsql.SSQLElement;
import com.melnodor.sb.streamsql.SSQLInsertStatement;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLTruncateStatement;
import com.melnodor.sb.streamsql.SSQLUpdateStatement;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.SSQLCreateIndex;
import com.melnodor.sb.streamsql.SSQLCreateParameters;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.UnboundFunctionLiteral;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.streamsql.SSQLTableDefinition;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Xml;
import java.util.HashMap;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.streamsql.SSQLUpdateSetList;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLArrowExpr;
import com.melnodor.sb.streamsql.SSQLLockExpression;
import com.melnodor.sb.streamsql.SSQLMergeExpression;
import com.melnodor.sb.streamsql.SSQLPatternExpression;
import com.melnodor.sb.streamsql.SSQLSelectWithTable;
import com.melnodor.sb.streamsql.SSQLStreamConsumer;
import com.melnodor.sb.streamsql.SSQLTjoinExpression;
import com.melnodor.sb.streamsql.SSQLUnionExpression;
import java.util.Collections;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.streamsql.SSQLBSortExpression;
import com.melnodor.sb.streamsql.SSQLGatherExpression;
import com.melnodor.sb.streamsql.SSQLHeartbeatExpression;
import com.melnodor.sb.streamsql.SSQLSelectWithWindowExpr;
import com.melnodor.sb.streamsql.SSQLUnlockExpression;
import com.melnodor.sb.streamsql.SSQLVjoinExpression;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.pattern.AndTemplate;
import com.melnodor.sb.pattern.NotTemplate;
import com.melnodor.sb.pattern.OrTemplate;
import com.melnodor.sb.pattern.StreamTemplate;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.pattern.ThenTemplate;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.streamsql.SSQLSelectConsumer;
import com.melnodor.sb.streamsql.SSQLSelectExpr;
import com.melnodor.sb.streamsql.SSQLSelectForeach;
import java.util.LinkedList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import java.util.Arrays;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundDefExpr;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundFunctionBody;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.ir.ParentSchemaIr;

/**
 * Tree walker over the StreamSQL AST. The numeric case labels are node types, and each one is the
 * index of its name in the _tokenNames table at the end of the class: 18 is IDENTIFIER, 26 is
 * SEMICOLON, 3 is NULL_TREE_LOOKAHEAD, the type ANTLR gives ASTNULL to mark the end of a sibling
 * list, and 1 is EOF. Reading a case label therefore means looking up that index in the table.
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {


	/**
	 * Lookahead set tested by application before each pass of its loop: while the current node's
	 * type is a member, another top-level statement is expected; any other type ends the document
	 * walk.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	/**
	 * Lookahead set used by statement when the update-variable predicate fails: a member type
	 * sends the node to table_modify_statement, and a non-member type is a syntax error.
	 */
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());

/**
 * Installs the token-name table so ANTLR's diagnostics, such as the text of a NoViableAltException
 * or a failed match, can print node names from _tokenNames instead of raw type numbers.
 */
public StreamSQLWalker() {
	tokenNames = _tokenNames;
}

	/**
	 * Walks every top-level statement under the root and adds each built statement to app. Errors
	 * do not stop the walk: each failing statement, and each failing app.add, adds its exception
	 * to a list and the walk resumes at the next statement, so one pass over a document can report
	 * several typecheck problems together. The collected errors are thrown only after the last
	 * statement has been seen.
	 */
	public final void application(AST _t,
		SSQLApplication app
	) throws RecognitionException, StreamBaseException {
		
		AST application_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		
		SSQLStatement stmt = null;
		// Errors from statement and from app.add accumulate here in document order; an empty list
		// after the loop means the whole document was accepted.
		ArrayList<StreamBaseException> errors = new ArrayList<StreamBaseException>();
		
		
		{
		_loop3:
		do {
			// ANTLR marks a missing node with ASTNULL so getType() can still be called; this
			// null-to-ASTNULL guard comes before every lookahead in this class, and ASTNULL's type
			// is 3, which is why 3 appears in so many case lists as the end-of-children choice.
			if (_t==null) _t=ASTNULL;
			// Membership in _tokenSet_0 means the current node can start a statement; the first
			// node outside the set ends the loop and falls through to the error report.
			if ((_tokenSet_0.member(_t.getType()))) {
				try      {
					s = (_t == ASTNULL) ? null : _t;
					stmt=statement(_t,app);
					_t = _retTree;
				}
				catch (StreamBaseException ex){
					// While guessing inside a syntactic predicate the exception must propagate so
					// the predicate fails as a whole; only a real walk records the error and
					// recovers.
					if (inputState.guessing!=0) {
						throw ex;
					}
					// The failed statement has left _t somewhere inside it; the loop below skips
					// siblings up to the SEMICOLON (26) that ends every statement, and the stmt ==
					// null branch further down then steps past that semicolon, so the next pass
					// starts at the following statement.
					errors.add(ex);				
					Msg.debug(ex);
					
					// find the next simple statement
					while((_t != null) 
					       && (_t.getType() != 26)){
					    _t = _t.getNextSibling();
					}
					
				}
				if ( inputState.guessing==0 ) {
					
					// After a statement succeeds stmt is set; the finally block resets it to null,
					// so a stale statement cannot be added a second time if the next statement
					// throws before assigning stmt.
					if(stmt != null){
					 try {
					        // app.add can itself reject a statement; that error joins the same
					        // list and the walk carries on with the next statement.
					        app.add(stmt);
					 } catch (StreamBaseException ex) {
					   Msg.debug(ex);
					   errors.add(ex);
					 }finally{
					        stmt = null;
					 }					
					} else {
					    // Reached when stmt is null, normally after the recovery loop has stopped
					    // on the closing SEMICOLON; this step moves past that semicolon to the
					    // next statement's node.
					    _t = _t.getNextSibling();
					}						
					
				}
				
			}
			else {
				break _loop3;
			}
			
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			
				// One error is rethrown unchanged so its own message and location reach the
				// caller; two or more are wrapped together. Example: three failing statements
				// produce a single SSQLException whose message is the multiple-errors text and
				// which carries the list of all three.
				if(! errors.isEmpty()){
				  if(errors.size() == 1){
				      throw errors.get(0);
				  } else {
					throw new SSQLException("Multiple errors while typechecking document ", errors);
				  }
				  
				}	
			
		}
		// _retTree carries the next unconsumed node back to the caller, the convention every rule
		// method in this class follows; callers copy it into their own cursor immediately after
		// the call.
		_retTree = _t;
	}
	
	/**
	 * Dispatches one top-level statement on its root node type, then accepts an optional ERROR
	 * INTO clause and requires the closing SEMICOLON. The statement it returns is whatever the
	 * chosen rule built, which is null while guessing because rules build objects only outside
	 * guessing.
	 */
	public final SSQLStatement  statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException,TypecheckException {
		SSQLStatement ret;
		
		AST statement_AST_in = (_t == ASTNULL) ? null : _t;
		
			ret = null;
		
		
		if (_t==null) _t=ASTNULL;
		// Labels by node type from _tokenNames: 81 apply, 85 create, 102 import, 101 implements,
		// 144 using, 151 ARROW, 152 APPLY_JDBC, 87 declare and 106 into. Any other type goes to
		// the default branch.
		switch ( _t.getType()) {
		case 81:
		{
			ret=apply_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 85:
		{
			ret=create_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 102:
		{
			ret=import_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 101:
		{
			ret=implements_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 144:
		{
			ret=using_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 151:
		{
			ret=arrow_create_stream_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 152:
		{
			ret=apply_jdbc_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 87:
		{
			ret=declare_variable(_t,app);
			_t = _retTree;
			break;
		}
		case 106:
		{
			ret=into_statement(_t,app);
			_t = _retTree;
			break;
		}
		default:
			// An update node (143) can begin either a variable update or a table UPDATE. The
			// predicate trial-matches update, IDENTIFIER and from (143, 18, 96) in sequence; if
			// all three match the node is a variable update, otherwise _tokenSet_1 decides whether
			// it is a table modification.
			boolean synPredMatched8 = false;
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==143))) {
				AST __t8 = _t;
				synPredMatched8 = true;
				// guessing is incremented rather than set, so predicates nested inside other
				// predicates unwind correctly; the matching decrement runs after _t is restored.
				inputState.guessing++;
				try {
					{
					AST tmp27_AST_in = (AST)_t;
					match(_t,143);
					_t = _t.getNextSibling();
					AST tmp28_AST_in = (AST)_t;
					match(_t,18);
					_t = _t.getNextSibling();
					AST tmp29_AST_in = (AST)_t;
					match(_t,96);
					_t = _t.getNextSibling();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched8 = false;
				}
				// Restoring _t undoes the trial advance whether or not the trial matched, so the
				// rule chosen next starts at the update node itself.
				_t = __t8;
inputState.guessing--;
			}
			if ( synPredMatched8 ) {
				ret=update_variable(_t,app);
				_t = _retTree;
			}
			else if ((_tokenSet_1.member(_t.getType()))) {
				ret=table_modify_statement(_t,app);
				_t = _retTree;
			}
		else {
			throw new NoViableAltException(_t);
		}
		}
		// After the statement body, an error node (92) means an ERROR INTO clause that attaches an
		// error stream to the statement just built; a SEMICOLON (26) means there is none; any
		// other node is a syntax error.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 92:
		{
			error_into(_t,app,ret);
			_t = _retTree;
			break;
		}
		case 26:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		AST tmp30_AST_in = (AST)_t;
		// Every statement must end at a SEMICOLON sibling; application's error recovery searches
		// for this same node type to find the end of a failed statement.
		match(_t,26);
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds an SSQLUpdateVariable from the flat sibling sequence update NAME from ( select ): the
	 * select inside the parentheses supplies the variable's new value. The node sequence is
	 * exactly the one the predicate in statement checked, so the three leading matches cannot fail
	 * when this rule is reached from there.
	 */
	public final SSQLStatement  update_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException,TypecheckException {
		SSQLStatement ret;
		
		AST update_variable_AST_in = (_t == ASTNULL) ? null : _t;
		AST update = null;
		AST name = null;
		
		app.newExprContext();
		SSQLExpression updateExpression = null;
		ret = null;
		
		
		update = (AST)_t;
		match(_t,143);
		_t = _t.getNextSibling();
		name = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		AST tmp31_AST_in = (AST)_t;
		match(_t,96);
		_t = _t.getNextSibling();
		AST tmp32_AST_in = (AST)_t;
		match(_t,24);
		_t = _t.getNextSibling();
		// Only a plain select node (132) is accepted between the parentheses;
		// stream_select_expression throws NoViableAltException for any other root.
		updateExpression=stream_select_expression(_t,app);
		_t = _retTree;
		AST tmp33_AST_in = (AST)_t;
		match(_t,25);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
					// The location comes from the update node so errors about the update point at
					// the start of the statement rather than at the select.
					ret = new SSQLUpdateVariable(name.getText(),updateExpression);
					ret.setLocationFrom(update);
				
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Handles each CREATE form by dispatching on the first child of the create node: functions,
	 * streams, tables and materialized windows, error streams, indexes, lock sets, constants,
	 * windows, metronomes, parameters, named schemas and table schemas. Forms that only register
	 * something on app return SSQLStatement.NoOp, so application still receives a statement to
	 * add; after the children, the create node supplies the location of any statement that has
	 * none.
	 */
	public final SSQLStatement  create_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST create_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST create = null;
		AST lockName = null;
		AST schemaName = null;
		AST window_name = null;
		AST metName = null;
		AST metField = null;
		AST exprAST = null;
		
		ret = null;
		Schema schema = null;
		SBExpr expr = null;
		SSQLParameterList paramList = null;
		
		
		// __t15 remembers the create node so the walk can return to it after its children are
		// consumed and continue with its next sibling; this save, descend and restore pattern
		// appears wherever a rule enters a subtree.
		AST __t15 = _t;
		create = _t==ASTNULL ? null :(AST)_t;
		match(_t,85);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// CREATE FUNCTION: the function literal is bound once in a fresh context and stored as a
		// named constant on app, so later expressions can refer to it by that name.
		case 54:
		{
			exprAST = (_t == ASTNULL) ? null : _t;
			expr=function_creation(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
						LocatedString name = expr.getName();
						// Function literals without a name are accepted inside expressions, but
						// here the name is the key the constant is stored under, so it is
						// required.
						if(name == null){
						  throw new SSQLException("Functions created using CREATE FUNCTION must have a name",
						                          LocUtil.fromAST(exprAST));
						}
						// bindSingle resolves the unbound literal against a new context, and the
						// result is cast to CExpr, the form addConstant takes.
						CExpr bound = (CExpr) expr.bindSingle(app.newExprContext()); 
						try {
						    app.addConstant(name,bound, null);
						} catch (StreamBaseException e){
						    // Registration failures are rewrapped with the location of the
						    // function node so the message points into the document rather than at
						    // app internals.
						    throw new SSQLException(e,LocUtil.fromAST(exprAST));
						}
						ret = new SSQLStatement.NoOp();
									
			}
			break;
		}
		case 18:
		case 104:
		case 112:
		case 119:
		case 127:
		case 128:
		case 136:
		case 137:
		{
			// Streams, tables and materialized windows share one rule; the labels are the node
			// types that may start that form: IDENTIFIER for a storage name, input, materialized,
			// output, private, public, stream and table.
			ret=io_creation_item(_t,app);
			_t = _retTree;
			break;
		}
		case 92:
		{
			// The error node (92) introduces CREATE ERROR INPUT or OUTPUT STREAM.
			ret=create_error_item(_t,app);
			_t = _retTree;
			break;
		}
		case 103:
		{
			ret=create_index_statement(_t,app);
			_t = _retTree;
			break;
		}
		case 110:
		{
			// CREATE LOCKSET NAME schema: the schema is built without a name and the lock set
			// object is made from the identifier's text.
			AST tmp34_AST_in = (AST)_t;
			match(_t,110);
			_t = _t.getNextSibling();
			lockName = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			schema=schema(_t,app,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new SSQLCreateLockSet(lockName.getText(),schema);
			}
			break;
		}
		case 86:
		{
			AST tmp35_AST_in = (AST)_t;
			match(_t,86);
			_t = _t.getNextSibling();
			// CREATE CONSTANT: the constant node is consumed here and create_constant reads the
			// name and value that follow it.
			ret=create_constant(_t,app);
			_t = _retTree;
			break;
		}
		case 146:
		{
			AST tmp36_AST_in = (AST)_t;
			match(_t,146);
			_t = _t.getNextSibling();
			// The window name is wrapped with its location and passed down; window_spec uses it as
			// the name of the window it creates, except when the spec names an existing window.
			window_name = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			ret=window_spec(_t,app,LocUtil.wrap(window_name));
			_t = _retTree;
			break;
		}
		case 114:
		{
			AST tmp37_AST_in = (AST)_t;
			match(_t,114);
			_t = _t.getNextSibling();
			// CREATE METRONOME NAME FIELD interval, with an optional with-parameters list in which
			// dropdelayed is the only name passed as valid.
			metName = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			metField = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			SBExpr time=expr(_t,null);
			_t = _retTree;
			{
			if (_t==null) _t=ASTNULL;
			// with (147) starts the parameter list; 3 means the create node has no more children,
			// so paramList stays null.
			switch ( _t.getType()) {
			case 147:
			{
				paramList=create_parameter_list(_t,app, "dropdelayed");
				_t = _retTree;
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
				// metName is passed as the node itself, while the field is passed as plain text.
				ret = new SSQLCreateMetronome(metName,metField.getText(),time, paramList);
			}
			break;
		}
		case 121:
		{
			AST tmp38_AST_in = (AST)_t;
			match(_t,121);
			_t = _t.getNextSibling();
			// CREATE PARAMETERS: the parameters node is consumed here; create_parameters reads the
			// PARAM_DEF children that follow.
			ret=create_parameters(_t,app);
			_t = _retTree;
			break;
		}
		case 131:
		{
			AST tmp39_AST_in = (AST)_t;
			match(_t,131);
			_t = _t.getNextSibling();
			schemaName = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			// The schema subtree is walked with its own name, then rebuilt as a named schema and
			// registered on app; any failure is reported at the create node.
			schema=schema(_t,app,schemaName.getText());
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
						try{
							schema = SchemaUtil.createSchema(schemaName.getText(), schema);
							app.addNamedSchema(schema, LocUtil.wrap(schemaName));
						}catch(StreamBaseException e){
							throw new SSQLException(e, LocUtil.fromAST(create));
						}
						ret = new SSQLStatement.NoOp();
					
			}
			break;
		}
		case 172:
		{
			AST tmp40_AST_in = (AST)_t;
			match(_t,172);
			_t = _t.getNextSibling();
			// CREATE TABLE SCHEMA: the table schema node (172) is consumed here and
			// create_table_schema reads the name and definition.
			ret=create_table_schema(_t,app);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_t = __t15;
		_t = _t.getNextSibling();
		 
					if(inputState.guessing == 0){
							// Sub-rules that set no location get the create node's, so each
							// created statement points at its CREATE keyword unless a sub-rule
							// already recorded a more precise location.
							if(! ret.hasLocation()){
								ret.setLocationFrom(create);
							}
						}
					
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Declares a module-level dynamic variable: a typed field, a default value and an optional
	 * update clause. The variable is registered on app as soon as the default has been bound,
	 * before the update clause is walked, and the returned SSQLDeclareVariable carries the field,
	 * the default and the update expression.
	 */
	public final SSQLStatement  declare_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException,TypecheckException {
		SSQLStatement ret;
		
		AST declare_variable_AST_in = (_t == ASTNULL) ? null : _t;
		AST declare = null;
		
		SSQLExpression updateExpression = null;
		// The default value is bound in this fresh context.
		ExprContext ctxt = app.newExprContext();
		ret = null;
		
		
		AST __t86 = _t;
		declare = _t==ASTNULL ? null :(AST)_t;
		match(_t,87);
		_t = _t.getFirstChild();
		SchemaFieldIr variable= schema_field(_t,null);
		_t = _retTree;
		AST tmp41_AST_in = (AST)_t;
		// default (88) separates the field declaration from its default value; the default is
		// required by this rule.
		match(_t,88);
		_t = _t.getNextSibling();
		CExpr defaultValue= simple_expr(_t,ctxt,null);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			try{
						// The field reference ties a field, built from the declared name and type,
						// to the module's dynamic-variable handle. Example: a long variable with
						// default 5 has the int constant 5 coerced to long before registration;
						// when canCoerce reports no coercion, the default is passed unchanged.
						TupleFieldRef fieldRef = new TupleFieldRef(app.getModuleDynamicVariableHandle(),
						                                           variable.createSchemaField(app));
						// the variable takes its declared type, to which its default value is coerced
						app.addModuleDynamicVariable(fieldRef, Coercer.canCoerce(defaultValue.getType(), fieldRef.getType())
						        ? Coercer.coerce(defaultValue, fieldRef.getType()) : defaultValue, app.getModuleStorageMethod());
					}catch(StreamBaseException ex){
						// Any StreamBaseException from building or registering the variable is
						// rewrapped as an SSQLException built from that cause.
						throw new SSQLException(ex);
					}
				    
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// An update node (143) introduces UPDATE FROM ( select ), the expression that recomputes
		// the variable; 3 means the declaration ends after the default and updateExpression stays
		// null.
		case 143:
		{
			AST tmp42_AST_in = (AST)_t;
			match(_t,143);
			_t = _t.getNextSibling();
			AST tmp43_AST_in = (AST)_t;
			match(_t,96);
			_t = _t.getNextSibling();
			AST tmp44_AST_in = (AST)_t;
			match(_t,24);
			_t = _t.getNextSibling();
			updateExpression=stream_select_expression(_t,app);
			_t = _retTree;
			AST tmp45_AST_in = (AST)_t;
			match(_t,25);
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
			
					// The declaration's location is the declare node, so errors refer to the start
					// of the DECLARE statement.
					ret =new SSQLDeclareVariable(variable.createSchemaField(app),defaultValue,updateExpression,LocUtil.fromAST(declare));
				
		}
		_t = __t86;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds an SSQLIntoStatement: a stream expression whose output goes into a named stream,
	 * followed by any number of nested into nodes, each adding a where condition and another
	 * target stream to that expression. The targets are validated as they are read; the extra
	 * clauses are attached one by one through SSQLWhereAddable.
	 */
	public final SSQLStatement  into_statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStatement ret;
		
		AST into_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST into = null;
		AST streamName = null;
		AST whereToken = null;
		AST otherStreamN = null;
		
		ret =null;
		Stream otherStream = null;
		ExprContext ctxt = null;
		CExpr where = null;
		SSQLWhereAddable whereAdd = null;
		
		
		AST __t110 = _t;
		into = _t==ASTNULL ? null :(AST)_t;
		match(_t,106);
		_t = _t.getFirstChild();
		SSQLExpression expr=stream_expression(_t,app);
		_t = _retTree;
		streamName = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
					// The target stream must already be declared, and an explicit input stream is
					// rejected as a target; both checks report at the stream name.
					Stream stream = app.getStream(streamName.getText());
					if(stream == null){
						throw new SSQLException(Msg.format("Undeclared stream {0}", streamName.getText()),
						                        streamName);
					}else if (stream.isExplicitInputStream()){
						throw new SSQLException(Msg.format("Stream {0} is an input stream", streamName.getText()),
						                        streamName);  
					}	
					ret = new SSQLIntoStatement(expr, stream,LocUtil.fromAST(streamName)).setLocationFrom(into);
				
		}
		{
		_loop112:
		do {
			if (_t==null) _t=ASTNULL;
			// Each further into child holds a where subtree and a stream name, and the loop
			// continues while such children follow.
			if ((_t.getType()==106)) {
				AST __t111 = _t;
				AST tmp46_AST_in = (AST)_t;
				match(_t,106);
				_t = _t.getFirstChild();
				if ( inputState.guessing==0 ) {
					
							// The where-addable check and context lookup run before the where
							// subtree is walked, so ctxt holds the expression's own where context
							// when simple_expr binds the condition.
							if(expr instanceof SSQLWhereAddable){
								whereAdd = (SSQLWhereAddable) expr;
								ctxt = whereAdd.getWhereContext();
							}else{
								throw new SSQLException(Msg.format("Statement cannot have an additional where " 
						                                 + "clause"),
								expr);  
							}
				            
				}
				AST __t113 = _t;
				whereToken = _t==ASTNULL ? null :(AST)_t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t,ctxt,null);
				_t = _retTree;
				_t = __t113;
				_t = _t.getNextSibling();
				otherStreamN = (AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								// The extra target stream gets the same two checks as the main
								// target: it must be declared and must not be an explicit input
								// stream.
								otherStream = app.getStream(otherStreamN.getText());
								if(otherStream == null){
									throw new SSQLException(Msg.format("Undeclared stream {0}",
							                            otherStreamN.getText()),
							                        otherStreamN);
								}else if (otherStream.isExplicitInputStream()){
									throw new SSQLException(Msg.format("Stream {0} is an input stream",
							                            otherStreamN.getText()),
							                        otherStreamN);  
								}		
				            
				}
				_t = __t111;
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					            // The where node's location is passed with the bound condition so
					            // errors about this extra clause point at its WHERE.
					            whereAdd.addWhereInto(LocUtil.fromAST(whereToken),
					                 where,otherStream);		
				            
				}
			}
			else {
				break _loop112;
			}
			
		} while (true);
		}
		_t = __t110;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	


    /**
     * Parses APPLY: an optional parallel clause, an optional using multiplicity with an instance
     * count, the kind word, a module reference or quoted name, an optional alias, then parameters,
     * an instance list or an id clause, then optional from and into lists. A
     * ModuleDispatchDescriptor is built as soon as the multiplicity is known and is filled in by
     * the instance, id, from and into rules before SSQLApply.createStatement assembles the
     * statement.
     */
    public final SSQLStatement  apply_statement(AST _t,
     SSQLApplication app
) throws RecognitionException, SSQLException, TypecheckException {
        
        AST apply_statement_AST_in = (_t == ASTNULL) ? null : _t;
        AST apply = null;
        AST mult = null;
        AST num = null;
        AST mKind = null;
        AST mName = null;
        AST alias = null;
        
        SSQLStatement                   ret             = null;
        SSQLParameterList               params          = null;
        List<SSQLParameterPair>         paramList       = null;
        List<LocatedString>             fromOuter       = new ArrayList<LocatedString>();
        List<LocatedString>             intoOuter       = new ArrayList<LocatedString>();
        SSQLParallelClause              parallel        = null;
        @SuppressWarnings("unused")
        String                          parallelName    = null;
        LocatedString                    aliasText      = null;
        LocatedString                    name           = null;
        ModuleDispatchDescriptor        mdd             = null;
        
        
        AST __t28 = _t;
        apply = (_t == ASTNULL) ? null : _t;
        match(_t,81);
        _t = _t.getFirstChild();
        {    // ( ... )?
            // parallel (120) starts a parallel clause; IDENTIFIER or using mean there is none.
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            case 120:
            {
                parallel=parallel_clause(_t);
                _t = _retTree;
                break;
            }
            case 18:
            case 144:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            // A using subtree (144) holds an IDENTIFIER naming the multiplicity style and an
            // optional INTEGER instance count.
            switch ( _t.getType()) {
            case 144:
            {
                AST __t31 = _t;
                AST tmp2_AST_in = (AST)_t;
                match(_t,144);
                _t = _t.getFirstChild();
                mult = _t;
                match(_t,18);
                _t = _t.getNextSibling();
                {
                    if (_t==null) _t=ASTNULL;
                    switch ( _t.getType()) {
                    case 3:
                    {
                        break;
                    }
                    case 45:
                    {
                        num = _t;
                        match(_t,45);
                        _t = _t.getNextSibling();
                        break;
                    }
                    default:
                    {
                        throw new NoViableAltException(_t);
                    }
                     }
                }
                _t = __t31;
                _t = _t.getNextSibling();
                break;
            }
            case 18:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        
        // Multiplicity is validated before the rest of the apply is walked, because the descriptor
        // built here is handed to the instance, id, from and into rules that follow.
        if (inputState.guessing==0) {
            
            MultiplicityIr.MultiplicityType mulType;
            int    parallelCount = 1; // default to serial, if no parallel clause
            LocatedString parallelKey = null;
            
            LocatedString multString = LocUtil.wrap(mult);
            
            // A style word that is not a MultiplicityType constant is rejected at that word;
            // extractEnum's third argument, SINGLE, is the default value it may return.
            if(!Util.fitsEnum(MultiplicityIr.MultiplicityType.class, multString)) {
                throw new SSQLException(MessageFormat.format("Unknown multiplicity type: {0}",
                                                             multString),
                                        multString);
            }
            
            mulType = Util.extractEnum(MultiplicityIr.MultiplicityType.class,
                                       multString,
                                       MultiplicityIr.MultiplicityType.SINGLE);
            
            // A parallel clause with a count above 1 implies CONCRETE multiplicity, so an explicit
            // style word alongside it is a conflict. Example: a parallel count of 4 sets
            // parallelCount to 4 and the type to CONCRETE, and any using style word then throws.
            if(parallel != null) {
                parallelCount = parallel.getDataParallelCount();
                parallelKey   = parallel.getDataParallelKey();
                
                if(parallelCount > 1) {
                    mulType = MultiplicityIr.MultiplicityType.CONCRETE;
                    if(mult != null) {
                        throw new SSQLException("Specifiying a multiplicity style is incompatible with implied multiplicity from parallel clause",
                                                LocUtil.wrap(mult));
                    }
                }
            }
            
            // An explicit instance count is valid only for CONCRETE and overrides the parallel
            // count; a style word naming CONCRETE must carry a count. Example: a CONCRETE style
            // with 3 sets parallelCount to 3. A count too large for an int makes Integer.parseInt
            // throw NumberFormatException.
            if(num != null) {
                if(mulType != MultiplicityIr.MultiplicityType.CONCRETE) {
                    throw new SSQLException("Found instance number for non-multiple module",
                                            LocUtil.wrap(num));
                }
                parallelCount = Integer.parseInt(num.getText());
            } else {
                if((mult != null) && (mulType == MultiplicityIr.MultiplicityType.CONCRETE)) {
                    throw new SSQLException("Missing instance number for multiple module",
                                            LocUtil.wrap(mult));
                }
            }
            
            // The descriptor records whether a parallel clause appeared, the instance count, the
            // partition key, the apply node's location and the multiplicity together with the
            // location of its style word.
            mdd = new ModuleDispatchDescriptor(parallel != null,
                                               parallelCount,
                                               parallelKey,
                                               LocUtil.wrap(apply),
                                               Loc.wrap(mulType,
                                                        LocUtil.coalesce(multString)));
        }
        
        // mKind is the kind word, such as module; its text decides below whether a module
        // reference is parsed and whether tables are allowed in the from and into lists.
        mKind = _t;
        match(_t,18);
        _t = _t.getNextSibling();
        {
            if (_t==null) _t=ASTNULL;
            // A module reference is only parsed for "module" applies; otherwise a quoted name is expected
            if (((_t.getType()==18||_t.getType()==47) && (mKind.getText().equalsIgnoreCase("module")))) {
                name=module_reference(_t, app);
                _t = _retTree;
            }
            else if ((_t.getType()==47)) {
                mName = _t;
                match(_t,47);
                _t = _t.getNextSibling();
                if (inputState.guessing==0) {
                    name = LocUtil.wrap(mName);
                }
            }
            else {
                throw new NoViableAltException(_t);
            }
        }
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            // as followed by an IDENTIFIER gives the alias; the other labels are the node types
            // that may follow when there is no alias.
            case 20:
            {
                AST tmp9_AST_in = (AST)_t;
                match(_t,20);
                _t = _t.getNextSibling();
                alias = _t;
                match(_t,18);
                _t = _t.getNextSibling();
                if (inputState.guessing==0) {
                    aliasText = LocUtil.wrap(alias);
                }
                break;
            }
            case 3:
            case 24:
            case 96:
            case 106:
            case 157:
            case 158:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        {    // ( ... )?
            // paramList is created before the switch so it is non-null even when no parenthesized
            // parameter list follows; only the LPAREN branch fills it.
            if (inputState.guessing==0) {
                paramList = new ArrayList<SSQLParameterPair>();
            }
            {
                if (_t==null) _t=ASTNULL;
                switch ( _t.getType()) {
                // LPAREN (24) holds zero or more EQ1 pairs, each read by apply_parameter into
                // paramList.
                case 24:
                {
                    AST __t44 = _t;
                    AST tmp10_AST_in = (AST)_t;
                    match(_t,24);
                    _t = _t.getFirstChild();
                    {
                        _loop46:
                        do {
                            if (_t==null) _t=ASTNULL;
                            if ((_t.getType()==31)) {
                                apply_parameter(_t, app, paramList);
                                _t = _retTree;
                            }
                            else {
                                break _loop46;
                            }
                            
                        } while (true);
                    }
                    _t = __t44;
                    _t = _t.getNextSibling();
                    break;
                }
                // INSTANCES (157) lists concrete instances and ID (158) names an extension point;
                // both write straight into the descriptor rather than into paramList.
                case 157:
                {
                    instance_list(_t, app, mdd);
                    _t = _retTree;
                    break;
                }
                case 158:
                {
                    id_clause(_t, app, mdd);
                    _t = _retTree;
                    break;
                }
                case 3:
                case 96:
                case 106:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
                 }
            }
        }
        {    // ( ... )?
            {
                if (_t==null) _t=ASTNULL;
                switch ( _t.getType()) {
                case 96:
                {
                    AST __t48 = _t;
                    AST tmp11_AST_in = (AST)_t;
                    match(_t,96);
                    _t = _t.getFirstChild();
                    // Tables are accepted in the from list only when the kind word is module,
                    // compared without regard to case.
                    apply_from_list(_t, app, mdd, fromOuter, mKind.getText().equalsIgnoreCase("module"));
                    _t = _retTree;
                    _t = __t48;
                    _t = _t.getNextSibling();
                    break;
                }
                case 3:
                case 106:
                {
                    break;
                }
                default:
                {
                    throw new NoViableAltException(_t);
                }
                 }
            }
        }
        {    // ( ... )?
            {
                if (_t==null) _t=ASTNULL;
                switch ( _t.getType()) {
                case 106:
                {
                    AST __t50 = _t;
                    AST tmp12_AST_in = (AST)_t;
                    match(_t,106);
                    _t = _t.getFirstChild();
                    // The into list follows the same rule: tables are accepted as targets only for
                    // the module kind.
                    apply_into_list(_t, app, mdd, intoOuter, mKind.getText().equalsIgnoreCase("module"));
                    _t = _retTree;
                    _t = __t50;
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
        }
        
        if (inputState.guessing==0) {
            
            // params is built even when empty, located at the apply node.
            params = new SSQLParameterList(paramList, LocUtil.fromAST(apply));
            
            // The outer names gathered by the from and into rules are passed along with the
            // descriptor they populated.
            ret = SSQLApply.createStatement(app,
                                            apply,
                                            mdd,
                                            mKind.getText(),
                                            name,
                                            aliasText,
                                            params,
                                            fromOuter,
                                            intoOuter).setLocationFrom(apply);
            
        }
        _t = __t28;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }
    
    /**
     * Parses the APPLY_JDBC form: apply, an optional parallel clause, a data source IDENTIFIER, a
     * quoted SQL string, an optional schema, an optional returning target list, then from a stream
     * or subquery and into a stream name. The input and output are registered on a dispatch
     * descriptor the same way a module apply registers its ports, and the statement carries the
     * unquoted SQL text.
     */
    public final SSQLStatement  apply_jdbc_statement(AST _t,
     SSQLApplication app
) throws RecognitionException, SSQLException, TypecheckException {
        
        AST apply_jdbc_statement_AST_in = (_t == ASTNULL) ? null : _t;
        AST apply = null;
        AST dsource = null;
        AST s = null;
        AST i = null;
        
        SSQLStatement                   ret             = null;
        SSQLParallelClause              parallel        = null;
        String                          dataSource      = null;
        String                          sql             = null;
        SSQLStream                      inStream        = null;
        String                          into            = null;
        Schema                          schema          = null;
        ModuleDispatchDescriptor        mdd             = null;
        TargetList                      tl              = null;
        
        AST __t55 = _t;
        AST tmp13_AST_in = (AST)_t;
        match(_t,152);
        _t = _t.getFirstChild();
        apply = _t;
        match(_t,81);
        _t = _t.getNextSibling();
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            case 120:
            {
                parallel=parallel_clause(_t);
                _t = _retTree;
                break;
            }
            case 18:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        dsource = _t;
        match(_t,18);
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            dataSource = dsource.getText();
        }
        
        s = _t;
        match(_t,47);
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            // unquote strips the surrounding quotes, so sql holds the statement text itself.
            sql = Util.unquote(s.getText());
        }
        
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            // A schema is either an inline definition (16) or a named one (18); from (96) or
            // returning (132) mean it was omitted and schema stays null.
            case 16:
            case 18:
            {
                schema=schema(_t, app, null);
                _t = _retTree;
                break;
            }
            case 96:
            case 132:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            // returning (132) introduces a TARGET_LIST, kept as tl; from (96) means there is none.
            case 132:
            {
                AST tmp14_AST_in = (AST)_t;
                match(_t,132);
                _t = _t.getNextSibling();
                tl=target_list(_t);
                _t = _retTree;
                break;
            }
            case 96:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        AST __t61 = _t;
        AST tmp15_AST_in = (AST)_t;
        match(_t,96);
        _t = _t.getFirstChild();
        // The source takes no alias here: an IDENTIFIER is looked up as a validated stream and any
        // other accepted root is walked as a stream expression.
        inStream=stream_or_subquery_no_alias(_t, app, null);
        _t = _retTree;
        _t = __t61;
        _t = _t.getNextSibling();
        AST __t62 = _t;
        AST tmp16_AST_in = (AST)_t;
        match(_t,106);
        _t = _t.getFirstChild();
        i = _t;
        match(_t,18);
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            into = i.getText();
        }
        
        _t = __t62;
        _t = _t.getNextSibling();
        _t = __t55;
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            
            // Without a parallel clause, fabricate a plain
            // non-partitioned, non-data-parallel, non-task-parallel
            // descriptor for the JDBC statement.
            if (parallel == null) {
                mdd = new ModuleDispatchDescriptor(false,
                                                   1,
                                                   null,
                                                   LocUtil.wrap(apply),
                                                   null);
            } else {
                // With a parallel clause, the clause supplies its own dispatch descriptor instead
                // of the plain one above.
                mdd = parallel.getDispatchDescriptor();
            }
            
            // Dummy apply to add the inStreams to the destination
            SSQLUtil.applyFromPairHelper(
                    app,
                    mdd,
                    null,
                    inStream.getLocatedName(),
                    inStream.getLocatedName(),
                    null,
                    false);
            
            // Add the destination
            try {
                mdd.addPort(
                        new ModuleDispatchDescriptor.BasicOutputStreamDispatch(LocUtil.wrap(i),
									   LocUtil.wrap(i)));
            } catch(TypecheckException e) {
                throw new SSQLException(e);
            }
            
            // Finally build the structure and set the file and line to the _t of apply
            ret = new SSQLApplyJDBCStatement(apply,
                                             mdd,
                                             dataSource,
                                             sql,
                                             inStream,
                                             into,
                                             schema,
                                             tl).setLocationFrom(apply);
        }
        _retTree = _t;
        return ret;
    }
    
    /**
     * Handles an ARROW whose right side is a create stream clause: the left stream expression is
     * walked first, then an optional private or public scope, an optional output marker, the
     * stream keyword, a name, an optional predicate node and an optional with-parameters list. The
     * left expression builds the statement through its own createStatement.
     */
    public final SSQLStatement  arrow_create_stream_statement(AST _t,
     SSQLApplication app
) throws RecognitionException, SSQLException, TypecheckException {
        
        AST arrow_create_stream_statement_AST_in = (_t == ASTNULL) ? null : _t;
        AST scopePublic = null;
        AST scopePrivate = null;
        AST out = null;
        AST outputStreamName = null;
        AST outputPredicate = null;
        
        SSQLStatement           ret             = null;
        StreamPredicate         pred            = null;
        SSQLParameterList       paramList       = null;
        
        AST __t147 = _t;
        AST tmp17_AST_in = (AST)_t;
        match(_t,151);
        _t = _t.getFirstChild();
        SSQLExpression expr=stream_expression(_t, app);
        _t = _retTree;
        AST __t148 = _t;
        AST tmp18_AST_in = (AST)_t;
        match(_t,85);
        _t = _t.getFirstChild();
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            case 127:
            {
                scopePrivate = _t;
                match(_t,127);
                _t = _t.getNextSibling();
                break;
            }
            case 128:
            {
                scopePublic = _t;
                match(_t,128);
                _t = _t.getNextSibling();
                break;
            }
            case 119:
            case 136:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            case 119:
            {
                out = _t;
                match(_t,119);
                _t = _t.getNextSibling();
                break;
            }
            case 136:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
             }
        }
        AST tmp19_AST_in = (AST)_t;
        match(_t,136);
        _t = _t.getNextSibling();
        outputStreamName = _t;
        match(_t,18);
        _t = _t.getNextSibling();
        {
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            case 126:
            {
                outputPredicate = _t;
                match(_t,126);
                _t = _t.getNextSibling();
                break;
            }
            case 3:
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
            if (_t==null) _t=ASTNULL;
            // A with clause is accepted only when output was given, and connection is the only
            // name passed as valid; without output the next node must be the end of the create
            // node's children.
            if (((_t.getType()==147) && (out != null))) {
                paramList=create_parameter_list(_t, app, "connection" );
                _t = _retTree;
            }
            else if ((_t.getType()==3)) {
            }
            else {
                throw new NoViableAltException(_t);
            }
            
        }
        _t = __t148;
        _t = _t.getNextSibling();
        _t = __t147;
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            if(outputPredicate != null) {
                // The predicate node's first child is the predicate body, which app turns into a
                // StreamPredicate.
                pred = app.newStreamPredicate(outputPredicate.getFirstChild());
            }
            // out != null tells createStatement whether the stream was marked output; the scope
            // comes from whichever of public or private was present.
            ret = expr.createStatement(app,
                                       outputStreamName,
                                       out != null,
                                       pred,
                                       SSQLUtil.parseScope(scopePublic, scopePrivate),
                                       paramList);
        }
        _retTree = _t;
        return ret;
    }
    
    /**
     * Routes table modifications by root type: 105 insert, 129 replace, 89 delete, 143 update and
     * 139 truncate. table_modify_expression reuses this rule for its returning form.
     */
    public final SSQLTableModifyStatement  table_modify_statement(AST _t,
     SSQLApplication app
) throws RecognitionException, SSQLException, TypecheckException {
        SSQLTableModifyStatement ret;
        
        AST table_modify_statement_AST_in = (_t == ASTNULL) ? null : _t;
        
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType()) {
        case 105:
        {
            ret=insert_statement(_t, app);
            _t = _retTree;
            break;
        }
        case 129:
        {
            ret=replace_statement(_t, app);
            _t = _retTree;
            break;
        }
        case 89:
        {
            ret=delete_statement(_t, app);
            _t = _retTree;
            break;
        }
        case 143:
        {
            ret=update_statement(_t, app);
            _t = _retTree;
            break;
        }
        case 139:
        {
            ret=truncate_statement(_t, app);
            _t = _retTree;
            break;
        }
        default:
        {
            throw new NoViableAltException(_t);
        }
         }
        _retTree = _t;
        return ret;
    }
    
    /**
     * Handles two import forms: everything from a module, with optional PREFIX and SUFFIX nodes
     * around the star, or a single named item from a module with an optional alias. The module is
     * resolved first and the import applied second; each step's failure is rewrapped with a
     * message naming the module and the location of the reference. The statement returned is a
     * NoOp because the import has already taken effect on app.
     */
    public final SSQLStatement  import_statement(AST _t,
     SSQLApplication app
) throws RecognitionException, SSQLException {
        
        AST import_statement_AST_in = (_t == ASTNULL) ? null : _t;
        AST refAST1 = null;
        AST prefix = null;
        AST postfix = null;
        AST thing = null;
        AST refAST2 = null;
        AST alias = null;
        
        SSQLStatement                   ret           = null;
        boolean                         everything    = false;
        LocatedString                   refName = null;
        
        
        AST __t389 = _t;
        AST tmp20_AST_in = (AST)_t;
        match(_t,102);
        _t = _t.getFirstChild();
        {
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
            // TIMES (17) starts the everything form: from, the module reference, then optionally
            // as followed by PREFIX?, STAR and SUFFIX?.
            case 17:
            {
                AST tmp14_AST_in = (AST)_t;
                match(_t,17);
                _t = _t.getNextSibling();
                
                if (inputState.guessing==0) {
                    everything = true;
                }
                
                AST tmp15_AST_in = (AST)_t;
                match(_t,96);
                _t = _t.getNextSibling();
                refAST1 = (_t == ASTNULL) ? null : _t;
                refName=module_reference(_t, app);
                _t = _retTree;
                {
                    if (_t==null) _t=ASTNULL;
                    switch ( _t.getType()) {
                    case 20:
                    {
                        AST tmp16_AST_in = (AST)_t;
                        match(_t,20);
                        _t = _t.getNextSibling();
                        {
                            if (_t==null) _t=ASTNULL;
                            switch ( _t.getType()) {
                            case 11:
                            {
                                prefix = _t;
                                match(_t,11);
                                _t = _t.getNextSibling();
                                break;
                            }
                            case 8:
                            {
                                break;
                            }
                            default:
                            {
                                throw new NoViableAltException(_t);
                            }
                            }
                        }
                        AST tmp17_AST_in = (AST)_t;
                        match(_t,8);
                        _t = _t.getNextSibling();
                        {
                            if (_t==null) _t=ASTNULL;
                            switch ( _t.getType()) {
                            case 12:
                            {
                                postfix = _t;
                                match(_t,12);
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
                break;
            }
            // IDENTIFIER starts the single-item form: the item name, from, the module reference
            // and optionally as followed by an alias IDENTIFIER.
            case 18:
            {
                thing = _t;
                match(_t,18);
                _t = _t.getNextSibling();
                AST tmp18_AST_in = (AST)_t;
                match(_t,96);
                _t = _t.getNextSibling();
                refAST2 = (_t == ASTNULL) ? null : _t;
                refName=module_reference(_t, app);
                _t = _retTree;
                {
                    if (_t==null) _t=ASTNULL;
                    switch ( _t.getType()) {
                    case 20:
                    {
                        AST tmp19_AST_in = (AST)_t;
                        match(_t,20);
                        _t = _t.getNextSibling();
                        alias = _t;
                        match(_t,18);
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
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
            }
        }
        _t = __t389;
        _t = _t.getNextSibling();
        
        // Resolution uses the module parse context of the importing application.
        if (inputState.guessing==0) {
            App importedApp = null;
            try {
                importedApp = app.getAppParseContext().resolveModuleForImport(refName,
									  app.getModuleParseContext(),
									  null);
            } catch(StreamBaseException ex) {
                // Only one of refAST1 and refAST2 is set, by whichever form was parsed; superSet
                // combines them into the location of the module reference.
                Location refLocation = Location.superSet(LocUtil.fromAST(refAST1), LocUtil.fromAST(refAST2));
                throw new SSQLException(MessageFormat.format("Error parsing imported file \"{0}\": {1}",
                                                             refName,
                                                             ex.getMessage()),
                                        ex,
                                        refLocation);
            }
            
            try {
                // everything is set only by the TIMES branch; the prefix and postfix nodes are
                // wrapped with their locations and the final false argument is fixed in this rule.
                if(everything) {
                    app.importEverything(importedApp,
                                         LocUtil.wrap(prefix),
                                         LocUtil.wrap(postfix),
                                         refName,
                                         false);
                } else {
                    app.importOneThing(importedApp,
                                       LocUtil.wrap(thing),
                                       LocUtil.wrap(alias),
                                       refName);
                }
            } catch(StreamBaseException ex) {
                Location refLocation = Location.superSet(LocUtil.fromAST(refAST1), LocUtil.fromAST(refAST2));
                throw new SSQLException(MessageFormat.format("Error importing item from file \"{0}\": {1}",
                                                             refName,
                                                             ex.getMessage()),
                                        ex,
                                        refLocation);
            }
            
            // The import has already been applied to app, so the statement itself is a NoOp
            // located at the import node.
            ret = new SSQLStatement.NoOp();
            ret.setLocationFrom(import_statement_AST_in);
        }
        _retTree = _t;
        return ret;
    }
    
    /**
     * Resolves the interface module named after IMPLEMENTS and checks this application against it
     * through app.implementsInterface. Like import, it returns a NoOp once the check has run,
     * located at the implements node.
     */
    public final SSQLStatement  implements_statement(AST _t,
     SSQLApplication app
) throws RecognitionException, SSQLException {
        
        AST implements_statement_AST_in = (_t == ASTNULL) ? null : _t;
        AST refAST = null;
        
        SSQLStatement ret = null;
        LocatedString refName = null;
        
        
        AST __t401 = _t;
        AST tmp21_AST_in = (AST)_t;
        match(_t,101);
        _t = _t.getFirstChild();
        refAST = (_t == ASTNULL) ? null : _t;
        refName=module_reference(_t, app);
        _t = _retTree;
        _t = __t401;
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            App implementedApp = null;
            try {
                implementedApp = app.getAppParseContext().resolveModuleForImplement(refName,
												app.getModuleParseContext(),
												null);
            } catch(StreamBaseException ex) {
                // Resolution failures are reported at the module reference with the interface name
                // in the message.
                throw new SSQLException(MessageFormat.format("Error parsing interface file \"{0}\": {1}",
                                                             refName,
                                                             ex.getMessage()),
                                        ex,
                                        refName);
            }
            
            try {
                app.implementsInterface(implementedApp, refName, app.getModuleParseContext());
            } catch(StreamBaseException ex) {
                // Failures from the interface check keep their own message and location.
                throw new SSQLException(ex.getMessage(), ex, ex.getLocation());
            }
            
            ret = new SSQLStatement.NoOp();
            ret.setLocationFrom(implements_statement_AST_in);
            
        }
        _retTree = _t;
        return ret;
    }
    



	/**
	 * USING IDENTIFIER names an App.AppAnnotation constant that is added to app. Example: an
	 * identifier whose text names no AppAnnotation makes extractEnum return null, and the
	 * statement fails at that identifier.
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
		if ( inputState.guessing==0 ) {
			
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
	 * Parses error into IDENTIFIER after a statement and attaches the named stream to that
	 * statement as its error stream, together with the identifier's location.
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
	 * INSERT INTO table, an optional column list, a select, and an optional duplicate clause.
	 * Columns are collected as plain names, the input select is walked, and
	 * SSQLUtil.replaceOrInsert builds the statement with two fresh contexts, one for returning
	 * expressions and one for update expressions. A duplicate node then supplies the set list
	 * applied through onDuplicateUpdate.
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
		
		
		AST __t74 = _t;
		insert = (_t == ASTNULL) ? null : _t;
		match(_t,105);
		_t = _t.getFirstChild();
		SSQLTable table=table(_t,app);
		_t = _retTree;
		// optional column list
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
		case 155:
		{
			AST __t75 = _t;
			AST tmp4_AST_in = _t;
			match(_t,155);
			_t = _t.getFirstChild();
			{
			// _cnt76 counts the column names; a COLUMN_LIST with no IDENTIFIER child is a syntax
			// error rather than an empty list.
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
					if ( _cnt76>=1 ) { break _loop76; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt76++;
			} while (true);
			}
			_t = __t75;
			_t = _t.getNextSibling();
			break;
		}
		// Without a column list the next node must already be the select, either select (132) or
		// SELECT_WITH_TABLE (163).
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
			// false selects insert behaviour; replace_statement passes true to the same helper.
			ret = SSQLUtil.replaceOrInsert(false,
			  table, columns, input, returningCtxt,
			  updateCtxt, insert);
		}
		{
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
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
			// The set list is bound in updateCtxt, the same context already handed to
			// replaceOrInsert, and update_set_list checks it against the table's columns.
			List<TargetedSimpleExpr> setList=update_set_list(_t,lc,table,updateCtxt);
			_t = _retTree;
			_t = __t77;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				// preserveInputs may return a changed list, and that returned list is what
				// onDuplicateUpdate receives.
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
	 * Same shape as insert_statement without the duplicate clause; passing true to replaceOrInsert
	 * selects replace behaviour, and the two contexts are built the same way.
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
	 * DELETE FROM table USING source WHERE condition, with optional order by and limit. The where
	 * context is given the table's fields, the source stream's fields and the query metadata
	 * fields before the condition is bound, so the condition can name columns of both the table
	 * and the incoming tuple.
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
		OrderDefinition orderBy = OrderDefinition.NONE;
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
		// Field references must be added before the where subtree is walked; otherwise names in
		// the condition would have nothing to resolve against when simple_expr binds them.
		if ( inputState.guessing==0 ) {
			whereCtxt.addFieldReferences(table.getTable(), 
			          table.getSchema(), table.getName());
			whereCtxt.addFieldReferences(stream);
			// The literal 2 is passed through as given; order_by_clause below receives the same
			// value.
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
		// order (117) starts an order by clause; limit (108) or the end of children mean none, and
		// orderBy keeps OrderDefinition.NONE.
		if (_t == null) {_t = ASTNULL;}
		switch ( _t.getType() ) {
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
			// LIMIT is bound in its own context that holds only the source stream's fields, not
			// the table's.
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
	 * UPDATE table USING source SET list WHERE condition. One context serves both the set list and
	 * the where clause, and it is seeded with table, stream and metadata fields before either is
	 * walked.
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
		// The set list is checked against the table's columns inside update_set_list once all
		// entries are bound.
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
	 * TRUNCATE table USING source: there is no condition. The context receives the stream's fields
	 * and the query metadata fields, but unlike delete and update not the table's own fields, and
	 * it is kept for returning expressions.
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
		// A quoted literal is unquoted, so both forms yield the bare module name carrying the
		// location of the node it came from.
		if ( inputState.guessing==0 ) {
			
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
	 * Parses the create forms for streams, tables and materialized windows: an optional public or
	 * private scope, an optional output or input marker, then either an optional storage
	 * IDENTIFIER followed by materialized window or table, or stream NAME with an optional schema,
	 * predicate, with-parameters list and as expression. Markers and scope are applied to the
	 * built object after its sub-rule returns.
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
		// An IDENTIFIER before materialized or table names a storage method and is passed down as
		// the raw node.
		case 18:
		case 112:
		case 137:
		{
			{
			if (_t == null) {_t = ASTNULL;}
			switch ( _t.getType() ) {
			case 18:
			{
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
					// Scope is applied to tables here; a materialized window is not given one in
					// this rule.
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
				// A schema is either an inline definition or a named schema; the following labels
				// mean it was omitted.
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
			// connection and connectionWhere are the only names passed as valid. Example: a
			// with-parameters list on a stream that is neither input nor output does not take this
			// branch and fails as a syntax error.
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
				
				// An input stream needs a schema and may not be defined by an as expression; the
				// schema may then be replaced by an override app holds for that stream name.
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
				// streamPredicate is still null on this path because only the non-input branch
				// reads the predicate node.
				ret = cis.createStatement(app, name, false, streamPredicate, SSQLUtil.parseScope(scopePublic, scopePrivate), paramList);
				
				}
				else {
				// Other streams take an optional schema, an optional as expression and an optional
				// predicate; isOutput records whether the output marker was present.
				boolean isOutput = (out != null);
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
	 * CREATE ERROR INPUT|OUTPUT STREAM NAME: the switch requires one of the two markers, and the
	 * flag passed to SSQLCreateErrorStream is true for input.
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
			// The switch above throws unless one marker matched, so this assertion holds for every
			// tree that reaches it.
			assert (out != null || in != null);				
			ret = new SSQLCreateErrorStream(name, (in != null));				
		}
		_retTree = _t;
		return ret;
	}
	




    /**
     * Parse a schema and create it against the given schema provider.
     */
    public final Schema schema(AST _t, SchemaUtil.SchemaProvider app,
                        String name) throws RecognitionException, SSQLException,
                        ExprException
 {
        AST schemaAstIn = _t == ASTNULL ? null : _t;
        
        SchemaIr          ir  = null;
        Schema        ret = null;
        
        // The schema is first built as IR from the tree and then created against the provider; a
        // schema given only by name is resolved during that second step.
        ir = schema_ir(_t,null,name);
        _t = _retTree;
        
        if ( inputState.guessing==0 ) {

            try {
                // Type errors from creation are rewrapped as SSQLExceptions built from the cause.
                ret = ir.createSchema(app);
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }       
        }
        this._retTree = _t;
        return ret;
    }

    /**
     * Parses one window specification: an optional size with advance, a window type (a named
     * window, on FIELD, predicate with OPEN/CLOSE/EMIT clauses, tuples or time) with an optional
     * partial flag, optional partition by fields, an optional valid clause, an optional offset and
     * an optional timeout. mustBeInfinite tracks whether the window ended up unbounded, and such a
     * window must carry a valid clause.
     */
    public final SSQLCreateWindow  window_spec(AST _t, SSQLApplication app, LocatedString window_name) throws RecognitionException, SSQLException, TypecheckException
 {

        AST w_spec = _t == ASTNULL ? null : _t;
        
        AST id = null;
        AST time = null; AST tuples = null;
        AST byValueField = null;
        AST predAST = null;
        AST attr = null;
        AST every = null;
        AST emit = null;
        AST timeout = null;
        SSQLCreateWindow ret = null;
        
        // Starts true; a size clause or any explicit window type clears it, and the fallback
        // unbounded tuple window sets it back to true.
        boolean mustBeInfinite = true;
        boolean validSet = false;
        
        SBExpr emitExpr = null;
        SBExpr size = null;
        SBExpr advance = null;
        SBExpr offset = null;
        Loc<Boolean> partial = null;
        
        // optional size / advance
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType() ) {
            case 3:
            case 18:
            case 21:
            case 115:
            case 116:
            case 122:
            case 126:
            case 138:
            case 140:
            case 149:
            case 168:
                break;
            // size (134) is followed by an expression and optionally advance with another; a
            // missing advance takes the size's value. Example: a size of 10 with no advance yields
            // size 10 and advance 10.
            case 134:
                {
                    AST tmp58_AST_in = _t;
                    match(_t,134);
                    _t = _t.getNextSibling();
                    size=expr(_t,null);
                    _t=_retTree;
                    if (_t==null) _t=ASTNULL;
                    switch ( _t.getType() ) {
                    case 3:
                    case 18:
                    case 21:
                    case 115:
                    case 116:
                    case 122:
                    case 126:
                    case 138:
                    case 140:
                    case 149:
                    case 168:
                        break;
                    case 79:
                        {
                            AST tmp59_AST_in = _t;
                            match(_t,79);
                            _t = _t.getNextSibling();
                            advance=expr(_t,null);
                            _t=_retTree;
                            break;
                        }
                    default:
                        throw new NoViableAltException(_t);
                    }
                    if (inputState.guessing==0) {
                        
                        if(advance == null) {
                            advance = size;
                        }
                        mustBeInfinite = false;
                    }
                    break;
                }
            default:
                throw new NoViableAltException(_t);
        }
        // window type
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType() ) {
        case 3:
        case 21:
        case 115:
        case 122:
        case 138:
        case 149:
            break;
        // An IDENTIFIER names an existing window; the window is built from that identifier alone,
        // without size, advance or window_name.
        case 18:
            id = _t;
            match(_t,18);
            _t = _t.getNextSibling();
            if ( inputState.guessing==0 ) {
                ret = new SSQLCreateWindow(app, LocUtil.wrap(id));
                ret.setLocationFrom(id);
                
                mustBeInfinite = false;
            }
            break;
        // on FIELD gives a value-based window keyed on that field, with the size and advance
        // parsed above and an optional partial flag.
        case 116:
            {
                AST tmp60_AST_in = _t;
                match(_t,116);
                _t = _t.getNextSibling();
                byValueField = _t;
                match(_t,18);
                _t = _t.getNextSibling();
                if (_t==null) _t=ASTNULL;
                switch ( _t.getType() ) {
                case 3:
                case 21:
                case 115:
                case 122:
                case 138:
                case 149:
                    break;
                case 161:
                    partial=partial_spec(_t);
                    _t=_retTree;
                    break;
                default:
                    throw new NoViableAltException(_t);
                }
                if ( inputState.guessing==0 ) {
                    ret = new SSQLCreateWindow(app, window_name,
                            Loc.wrap(WindowTypes.VALUE, LocUtil.fromAST(byValueField)), size,advance, Loc.unwrap(partial));
                    ret.setByValueField(LocUtil.wrap(byValueField));
                    
                    mustBeInfinite = false;
                }
                break;
            }
        // Predicate windows take no size or advance; they need one or more OPEN, CLOSE or EMIT
        // clauses (types 169 to 171), and zero such clauses is a syntax error.
        case 126:
            {
                predAST = _t;
                match(_t,126);
                _t = _t.getNextSibling();
                if ( inputState.guessing==0 ) {
                    ret = new SSQLCreateWindow(app, window_name,
                            Loc.wrap(WindowTypes.PREDICATE, LocUtil.fromAST(predAST)), null,null, null);
                    
                    mustBeInfinite = false;
                }
                int _cnt681=0;
                while (true) {
                    if (_t==null) _t=ASTNULL;
                    // Types 169 to 171 are OPEN, CLOSE and EMIT; the first node outside that range
                    // ends the clause list.
                    if (_t.getType() < 169 || _t.getType() > 171) {
                        break;
                    }
                    open_close_emit(_t,ret);
                    _t=_retTree;
                    _cnt681++;
                }
                if ( _cnt681>=1 ) {
                    break;
                }
                throw new NoViableAltException(_t);
            }
        // tuples (140) gives a tuple-count window with the size, advance and optional partial flag
        // parsed above.
        case 140:
            tuples = _t;
            match(_t,140);
            _t = _t.getNextSibling();
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType() ) {
            case 3:
            case 21:
            case 115:
            case 122:
            case 138:
            case 149:
                break;
            case 161:
                partial=partial_spec(_t);
                _t=_retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            if ( inputState.guessing==0 ) {
                ret = new SSQLCreateWindow(app, window_name,
                        Loc.wrap(WindowTypes.TUPLE, LocUtil.fromAST(tuples)), size,advance, Loc.unwrap(partial));
                
                mustBeInfinite = false;
            }
            break;
        // TIME (168) gives a time-based window built the same way as the tuple window.
        case 168:
            time = _t;
            match(_t,168);
            _t = _t.getNextSibling();
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType() ) {
            case 3:
            case 21:
            case 115:
            case 122:
            case 138:
            case 149:
                break;
            case 161:
                partial=partial_spec(_t);
                _t=_retTree;
                break;
            default:
                throw new NoViableAltException(_t);
            }
            if ( inputState.guessing==0 ) {
                ret = new SSQLCreateWindow(app, window_name,
                        Loc.wrap(WindowTypes.TIME, LocUtil.fromAST(time)), size,advance, Loc.unwrap(partial));
                
                mustBeInfinite = false;
            }
            break;
        default:
                throw new NoViableAltException(_t);
        }
        // no window type given: unbounded tuple window
        if ( inputState.guessing==0 && ret == null ) {
            // mustBeInfinite is set to true on this path, so the valid check below applies to
            // every window that reaches this fallback.
            ret = new SSQLCreateWindow(app, window_name,
                    Loc.wrap(WindowTypes.TUPLE, Location.NOWHERE), null,null, null);
            mustBeInfinite = true;
        }
        // partition attributes
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType() ) {
        case 3:
        case 21:
        case 115:
        case 138:
        case 149:
            break;
        // partition (122) must be followed by one or more IDENTIFIERs, each added to the window as
        // a partition attribute in order.
        case 122:
            {
                AST tmp61_AST_in = _t;
                match(_t,122);
                _t = _t.getNextSibling();
                int _cnt684=0;
                while (true) {
                    if (_t==null) _t=ASTNULL;
                    if (_t.getType() != 18) {
                        break;
                    }
                    attr = _t;
                    match(_t,18);
                    _t = _t.getNextSibling();
                    if ( inputState.guessing==0 ) {
                        ret.addPartitionAttribute( LocUtil.wrap(attr) );
                    }
                    _cnt684++;
                }
                if ( _cnt684>=1 ) {
                    break;
                }
                throw new NoViableAltException(_t);
            }
        default:
                throw new NoViableAltException(_t);
        }
        // VALID clause
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType() ) {
        case 3:
        case 21:
        case 115:
        case 138:
            break;
        // valid (149) is followed by always, every with an interval expression, or on with an emit
        // expression; each form sets validSet.
        case 149:
            {
                AST tmp62_AST_in = _t;
                match(_t,149);
                _t = _t.getNextSibling();
                if (_t==null) _t=ASTNULL;
                switch ( _t.getType() ) {
                case 80:
                    {
                        AST tmp63_AST_in = _t;
                        match(_t,80);
                        _t = _t.getNextSibling();
                        if ( inputState.guessing==0 ) {
                            ret.setValidAlways(true);
                            validSet = true;
                        }
                        break;
                    }
                case 93:
                    every = _t;
                    match(_t,93);
                    _t = _t.getNextSibling();
                    emit = _t==ASTNULL ? null:_t;
                    emitExpr=expr(_t,null);
                    _t=_retTree;
                    if ( inputState.guessing==0 ) {
                        // An every interval is rejected on predicate windows, which emit through
                        // an EMIT expression instead.
                        if ( Loc.equalsValue(ret.getType(),WindowTypes.PREDICATE) ) {
                            throw new SSQLException(
                                "PREDICATE windows emit on expressions rather than intervals", LocUtil.fromAST(every)
                            ); 
                        }
                        ret.setEmitInterval(emitExpr);
                        validSet = true;
                    }
                    break;
                case 116:
                    {
                        AST tmp64_AST_in = _t;
                        match(_t,116);
                        _t = _t.getNextSibling();
                        emitExpr=expr(_t,null);
                        _t=_retTree;
                        if ( inputState.guessing==0 ) {
                            // EMIT may already have been set by an EMIT clause in the predicate
                            // section; a second setting is an error at the on node.
                            if ( ret.isEmitPredicateSet() ) {
                                throw new SSQLException("EMIT value is already set on this window", LocUtil.fromAST(tmp64_AST_in));
                            }
                            ret.setEmitPredicate(emitExpr);
                            validSet = true;
                        }
                        break;
                    }
                default:
                    throw new NoViableAltException(_t);
                }
                break;
            }
        default:
                throw new NoViableAltException(_t);
        }
        // windows without a size need a VALID clause
        if ( inputState.guessing==0 && mustBeInfinite && !validSet ) {
            // Example: a window with no size and no type falls back to the infinite tuple window
            // and, without a valid clause, fails here.
            throw new SSQLException(
                "Infinite windows in Stream SQL must have a VALID clause");
        }
        // OFFSET clause
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType() ) {
        case 3:
        case 21:
        case 138:
            break;
        case 115:
            {
                AST tmp65_AST_in = _t;
                match(_t,115);
                _t = _t.getNextSibling();
                offset=expr(_t,null);
                _t=_retTree;
                // setOffset validates the offset expression and its type errors are reported at
                // the offset expression.
                if ( inputState.guessing==0 ) {
                    try {
                        ret.setOffset(offset); 
                    } catch (TypecheckException e) {
                        throw new SSQLException(e, offset);
                    }
                }
                break;
            }
        default:
                throw new NoViableAltException(_t);
        }
        // TIMEOUT clause
        if (_t==null) _t=ASTNULL;
        switch ( _t.getType() ) {
        case 3:
        case 21:
            break;
        case 138:
            {
                AST tmp66_AST_in = _t;
                match(_t,138);
                _t = _t.getNextSibling();
                timeout = _t==ASTNULL ? null:_t;
                // The timeout must be a literal number (DOUBLE, INTEGER or LONG); the node itself
                // is wrapped and validated by setTimeout rather than built into an expression.
                number(_t);
                _t=_retTree;
                if ( inputState.guessing==0 ) {
                    try {
                        ret.setTimeout( LocUtil.wrap(timeout) ); 
                        } 
                    catch (TypecheckException e) {
                        throw new SSQLException(e, timeout);
                    }
                }
                break;
            }
        default:
            throw new NoViableAltException(_t);
        }
        _retTree = _t;
        return ret;
    }

    /**
     * CREATE INDEX NAME on table, an optional using method, then one or more field IDENTIFIERs.
     * The method text is passed as given, or null when absent, and each field keeps its location.
     */
    public final SSQLStatement  create_index_statement(AST _t, SSQLApplication app) throws RecognitionException, SSQLException, TypecheckException
 {

        AST createIndexStatementAstIn = _t == ASTNULL ? null : _t;

        AST indexName = null;
        AST methodName = null;
        AST field = null;
        SSQLStatement ret = null;
        SSQLTable table;
        ArrayList<LocatedString> fields = new ArrayList<LocatedString>();

        AST tmp67_AST_in = _t;
        match(_t, 103);
        _t = _t.getNextSibling();
        indexName = _t;
        match(_t, 18);
        _t = _t.getNextSibling();
        AST tmp68_AST_in = _t;
        match(_t, 116);
        _t = _t.getNextSibling();
        table = table(_t, app);
        _t = _retTree;
        if (_t == null) _t = ASTNULL;
        switch (_t.getType()) {
            case 18: {
                break;
            }
            case 144: {
                AST tmp69_AST_in = _t;
                match(_t, 144);
                _t = _t.getNextSibling();
                methodName = _t;
                match(_t, 18);
                _t = _t.getNextSibling();
                break;
            }
            default: {
                throw new NoViableAltException(_t);
            }
        }
        int _cnt591 = 0;
        while (true) {
            if (_t == null) _t = ASTNULL;
            if (_t.getType() != 18) {
                break;
            }
            field = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {
                fields.add(LocUtil.wrap(field));
            }
            _cnt591++;
        }
        // _cnt591 counts field identifiers; zero fields falls through to the NoViableAltException
        // below.
        if (_cnt591 >= 1) {
            if (inputState.guessing == 0) {

                String method = (methodName == null) ? null : methodName.getText();

                ret = new SSQLCreateIndex(
                        LocUtil.wrap(indexName),
                        table,
                        method,
                        fields);
            }
            _retTree = _t;
            return ret;
        }
        throw new NoViableAltException(_t);
    }

    /**
     * Builds an unbound expression from one node by dispatching on its type to constants, unary,
     * capture-null, variable references, infix operators, list literals, as, between, if or
     * function literals. It then absorbs any following FUNCTIONCALL, DOT or LBRACKET siblings as
     * selectors applied left to right, each wrapping the result so far; for a base followed by DOT
     * then LBRACKET, the element reference wraps the member reference.
     */
    public final SBExpr  expr(AST _t, Location outerLoc) throws RecognitionException, ExprException
 {

        AST expr_ast_in = (_t == ASTNULL) ? null : _t;
        SBExpr ret = null;

        if (_t == null) _t = ASTNULL;
        switch (_t.getType()) {
            case 4:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50: {
                ret = constant(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 5: {
                ret = unary_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 7: {
                ret = capturenull_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 8:
            case 18:
            case 58: {
                ret = variable_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 14:
            case 17:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 41: {
                ret = infix_operator_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 15: {
                ret = literal_list(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 20: {
                ret = as_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 37: {
                ret = between_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 51: {
                ret = if_expr(_t, outerLoc);
                _t = _retTree;
                break;
            }
            case 54: {
                ret = function_creation(_t, outerLoc);
                _t = _retTree;
                break;
            }
            default: {
                throw new NoViableAltException(_t);
            }
        }
        // trailing selectors
        while (true) {
            if (_t == null) _t = ASTNULL;
            if (_t.getType() != 6 && _t.getType() != 19 && _t.getType() != 42) {
                this._retTree = _t;
                return ret;
            }
            ret = selector_expr(_t, ret, outerLoc);
            _t = _retTree;
        }
    }

    /**
     * Parse a list of parameter pairs, which is value and name pairs using the
     * '=' symbol.
     * Ex: x=1.2,y=3.4,apple="x"
     * @return the SSQLParameterList for the supplied arguments
     */
    public final SSQLParameterList  create_parameter_list(AST _t, SSQLApplication app, String... validParams) throws RecognitionException, SSQLException, TypecheckException {

        SSQLParameterList ssqlParamList = null;

        AST createParameterListAstIn = (_t == ASTNULL) ? null : _t;
        AST params = null;
        List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();

        // with (147), then parameters (121), then an LPAREN subtree whose children are EQ1 pairs.
        AST tmp70_AST_in = _t;
        match(_t, 147);
        _t = _t.getNextSibling();
        params = _t;
        match(_t, 121);
        _t = _t.getNextSibling();
        AST __t582 = _t;
        AST tmp71_AST_in = _t;
        match(_t, 24);
        _t = _t.getFirstChild();
        while (true) {
            if (_t == null) _t = ASTNULL;
            if (_t.getType() != 31) {
                break;
            }
            apply_parameter(_t, app, paramList);
            _t = _retTree;
        }
        _t = __t582;
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            // validParams, the names the calling rule allows, is passed on to SSQLParameterList
            // together with the parameters node's location.
            ssqlParamList = (params == null) ? null : new SSQLParameterList(paramList, LocUtil.fromAST(params), validParams);
        }

        _retTree = _t;
        return ssqlParamList;
    }

    /**
     * Parses a set of parameters that are defined in a create parameters block.
     */
    public final SSQLStatement  create_parameters(AST _t, SSQLApplication app) throws RecognitionException, SSQLException {

        AST createParametersAstIn = (_t == ASTNULL) ? null : _t;
        AST pdef = null;
        AST name = null;
        SSQLStatement ret = null;


        // A second CREATE PARAMETERS in the same application is rejected before any node is read.
        if (app.hasParameterDefinitions()) {
            throw new SSQLException("Duplicate CREATE PARAMETERS statement", LocUtil.wrap(createParametersAstIn));
        }
        List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
        SSQLParameterList params = null;
        SSQLParameterPair p = null;

        // Each PARAM_DEF (160) holds a name and an optional default subtree; one or more
        // definitions are required.
        int _cnt727 = 0;
        while (true) {
            if (_t == null) _t = ASTNULL;
            if (_t.getType() != 160) {
                break;
            }
            AST __t724 = _t;
            pdef = (_t == ASTNULL) ? null : _t;
            match(_t, 160);
            _t = _t.getFirstChild();
            name = _t;
            match(_t, 18);
            _t = _t.getNextSibling();
            if (inputState.guessing == 0) {

                // The pair is added before its value is parsed, so a name with no default stays in
                // the list with no value.
                p = new SSQLParameterPair(name.getText(), LocUtil.fromAST(name));
                paramList.add(p);

            }
            if (_t == null) _t = ASTNULL;
            switch (_t.getType()) {
                case 3: {
                    break;
                }
                case 88: {
                    AST __t726 = _t;
                    AST tmp72_AST_in = _t;
                    match(_t, 88);
                    _t = _t.getFirstChild();
                    scalar_parameter_value(_t, p);
                    _t = _retTree;
                    _t = __t726;
                    _t = _t.getNextSibling();
                    break;
                }
                default: {
                    throw new NoViableAltException(_t);
                }
            }
            _t = __t724;
            _t = _t.getNextSibling();
            _cnt727++;
        }
        if (_cnt727 >= 1) {
            if (inputState.guessing == 0) {
                // The list's location is the last PARAM_DEF walked, since pdef is overwritten on
                // each pass.
                params = new SSQLParameterList(paramList, LocUtil.fromAST(pdef));
                ret = (new SSQLCreateParameters(params)).setLocationFrom(pdef);
            }

            this._retTree = _t;
            return ret;
        }
        throw new NoViableAltException(_t);
    }

    /**
     * Parses a single constant definition
     *
     */
    public final SSQLStatement create_constant(AST _t,
                SSQLApplication app) throws RecognitionException, SSQLException,
                                TypecheckException {
        AST createConstantAstIn = (_t == ASTNULL) ? null : _t;
        AST name = null;
        SSQLStatement ret = null;
        SBExpr e = null;
        
        name = _t;
        match(_t,18);
        _t = _t.getNextSibling();
        e=expr(_t,null);
        _t=_retTree;
        if (inputState.guessing==0) {
            // The constant is bound immediately in a fresh context and stored on app, so it is
            // available to statements later in the document.
            CExpr bound = (CExpr)e.bindSingle (app.newExprContext());
            try {
                app.addConstant(LocUtil.wrap(name),bound, null);
            } catch (StreamBaseException ex) {
                // Registration failures are reported at the constant's name node.
                throw new SSQLException(ex, LocUtil.fromAST(createConstantAstIn));
            }
            ret = new SSQLStatement.NoOp();
        }
        this._retTree = _t;
        return ret;
    }

    /**
     * CREATE TABLE SCHEMA NAME definition: registers a reusable TableSchema on app and returns a
     * NoOp.
     */
    public final SSQLStatement  create_table_schema(AST _t, SSQLApplication app) throws RecognitionException, SSQLException, TypecheckException
 {

        AST createTableSchemaAstIn = (_t == ASTNULL) ? null : _t;
        AST tableName = null;
        SSQLStatement ret = new SSQLStatement.NoOp();
        TableSchema tableDef = null;
        // A one-element array serves as an out parameter: table_definition stores the name of a
        // referenced table schema in slot 0.
        LocatedString[] tableSchemaName = new LocatedString[1];


        tableName = _t;
        match(_t, 18);
        _t = _t.getNextSibling();
        tableDef = table_definition(_t, app, tableSchemaName);
        _t = _retTree;
        if (inputState.guessing == 0) {
            try {
                app.addTableSchema(LocUtil.wrap(tableName), tableDef, null);
            } catch (TypecheckException ex) {
                // The TypecheckException is passed both as the cause and as the location source of
                // the new SSQLException.
                throw new SSQLException(ex.getMessage(), ex, ex);
            }
        }
        this._retTree = _t;

        return ret;
    }




	/**
	 * Builds an UnboundFunctionLiteral from function, an optional AT cacheable, an optional name
	 * with an argument schema, an optional then return type and a braced body that may be empty.
	 * After a name the argument schema is read by schema_ir, which accepts a definition or a
	 * schema name; without a name it must be an inline definition.
	 */
	public final SBExpr  function_creation(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST function_creation_AST_in = (_t == ASTNULL) ? null : _t;
		AST f = null;
		
			Location loc = LocUtil.fromAST( outerLoc, function_creation_AST_in );
			SchemaFieldTypeIr retType = null;
			SchemaIr scm = null;
			boolean isCacheable = false;
			SBExpr body = null;
			
		
		AST __t266 = _t;
		AST tmp1_AST_in = _t;
		match(_t,54);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// AT followed by cacheable marks the function cacheable.
		case 22:
		{
			AST tmp2_AST_in = _t;
			match(_t,22);
			_t = _t.getNextSibling();
			AST tmp3_AST_in = _t;
			match(_t,55);
			_t = _t.getNextSibling();
			if( inputState.guessing==0 ) {
				isCacheable = true;
			}
			break;
		}
		case 16:
		case 18:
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
		case 18:
		{
			f = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			scm = schema_ir(_t,outerLoc,null);
			_t = _retTree;
			break;
		}
		case 16:
		{
			scm = schema_def(_t,outerLoc,null);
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
		case 52:
		{
			AST tmp4_AST_in = _t;
			match(_t,52);
			_t = _t.getNextSibling();
			retType=field_type(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp5_AST_in = _t;
		match(_t,56);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 4:
		case 5:
		case 7:
		case 8:
		case 14:
		case 15:
		case 17:
		case 18:
		case 20:
		case 22:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			// The labels are the node types that can start a body expression or an AT definition;
			// RCURLY (57) means the body is empty and body stays null.
			body=body_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 57:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp6_AST_in = _t;
		match(_t,57);
		_t = _t.getNextSibling();
		_t = __t266;
		_t = _t.getNextSibling();
		if( inputState.guessing==0 ) {
		      	// The name is null for anonymous literals; create_statement rejects that case,
		      	// while expressions accept it.
		      	ret = new UnboundFunctionLiteral( loc, LocUtil.wrap( outerLoc, f ),
		      			scm, retType, body, isCacheable );
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Produces a TableSchema from one of three shapes: an inline schema followed by key
	 * constraints, an IDENTIFIER naming a schema or table schema, or a TABLE_DEFINITION of columns
	 * mixed with column and table constraints. Keys are numbered in order, number 0 being the
	 * primary key, and a table whose schema is built here must end with at least one key.
	 */
	public final TableSchema  table_definition(AST _t,
		SSQLApplication app, LocatedString[] tableSchemaName
	) throws RecognitionException, SSQLException, TypecheckException {
		TableSchema ret = null;
		
		AST table_definition_AST_in = (_t == ASTNULL) ? null : _t;
		AST t = null;
		AST scm = null;
		AST it = null;
		
			SchemaIr tableSchema = null;
			Schema.Field fieldBound   = null;
			ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
			// fieldMap indexes the collected fields by name for column constraints; fields keeps
			// their declared order for the row schema.
			HashMap<String, Schema.Field> fieldMap = new HashMap<String, Schema.Field>();
			List<TableIndex> keys = new ArrayList<TableIndex>();
			TableIndex key = null;
			int keyNum = 0;
			Item anItem = null;
			LocatedItem scmLoc = null;
			
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		{
			scm = _t==ASTNULL ? null : _t;
			tableSchema=schema_def(_t,null,null);
			_t = _retTree;
			if( inputState.guessing==0 ) {
				try
				{
					// The inline schema is created once to collect its fields in order.
					Schema bound = tableSchema.createSchema( app );
					for( Schema.Field f : bound.getFields() ) {
						fields.add( f );
						fieldMap.put( f.getName(), f );
					}
					scmLoc = LocUtil.wrap( scm );
				}
				catch( TypecheckException ex )
				{
					throw new SSQLException( ex );
				}
			}
			{
			_loop285:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType()==124) || (_t.getType()==125))) {
					// The schema is created again for each constraint, this time with the name
					// held in tableSchemaName[0], so keys are checked against the named row
					// schema.
					key=table_constraint(_t,app,tableSchema.createSchema( app,
				tableSchemaName[0] ),keyNum);
					_t = _retTree;
					if( inputState.guessing==0 ) {
						keyNum++;
						keys.add( key );
					}
				}
				else {
					break _loop285;
				}
				
			} while (true);
			}
			break;
		}
		case 18:
		{
			it = _t==ASTNULL ? null : _t;
			anItem=any_item(_t,app);
			_t = _retTree;
			if( inputState.guessing==0 ) {
				scmLoc = LocUtil.wrap( it );
					// A named schema contributes its fields; a table schema is reused whole and
					// its name is reported back through tableSchemaName[0]; any other item is
					// rejected.
					if( anItem instanceof NamedSchemaItem )
					{
					    Schema s = ((NamedSchemaItem)anItem).getSchema();
						for( Schema.Field f : s.getFields() ) {
							fields.add( f );
							fieldMap.put( f.getName(), f );
						}
						tableSchema = new SchemaIr( anItem.getLocation(), s );
					}
					else if( anItem instanceof TableSchemaItem )
					{
					    ret = ((TableSchemaItem)anItem).getTableSchema();
					    tableSchemaName[0] = anItem.getLocatedName();
					    tableSchema = new SchemaIr( anItem.getLocation(), ret.getSchema() );
					}
					else
					{
						throw new SSQLException( MessageFormat.format( "Item {0} must be a named schema or table schema", it.getText() ), it );
					}
			}
			{
			_loop287:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType()==124) || (_t.getType()==125))) {
					// Constraints after a named schema are checked against that schema; after a
					// table schema reference they are rejected at the end of the rule.
					key=table_constraint(_t,app,tableSchema.createSchema( app ),keyNum);
					_t = _retTree;
					if( inputState.guessing==0 ) {
					    keyNum++;
					    keys.add( key );
					}
				}
				else {
					break _loop287;
				}
				
			} while (true);
			}
			break;
		}
		case 153:
		{
			AST __t288 = _t;
			t = _t==ASTNULL ? null : _t;
			match(_t,153);
			_t = _t.getFirstChild();
			int _cnt291=0;
			_loop291:
			do {
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 124:
				case 125:
				{
					// Table constraints see only the columns declared before them, since the
					// schema is rebuilt from fields at that point. Example: with column a, then a
					// primary key, then column b, the key sees only a.
					key=table_constraint(_t,app,new Schema( tableSchemaName[0] == null ? null : tableSchemaName[0].getString(), fields ),keyNum);
					_t = _retTree;
					if( inputState.guessing==0 ) {
					    keyNum++;
					    keys.add( key );
					}
					break;
				}
				case 154:
				{
					AST __t290 = _t;
					AST tmp7_AST_in = _t;
					match(_t,154);
					_t = _t.getFirstChild();
					// Each COLUMN (154) holds a field declaration and an optional column
					// constraint.
					SchemaFieldIr field = schema_field(_t,null);
					_t = _retTree;
					if( inputState.guessing==0 ) {
						try
						{
							fieldBound = field.createSchemaField( app );
						}
						catch( TypecheckException ex )
						{
							throw new SSQLException( ex );
						}
						fields.add( fieldBound );
						fieldMap.put( fieldBound.getName(), fieldBound );
					}
					{
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case 124:
					{
						// A column constraint receives the current keyNum; column_constraint
						// rejects it unless no key has been declared yet.
						key=column_constraint(_t,fieldMap,fieldBound,keyNum);
						_t = _retTree;
						if( inputState.guessing==0 ) {
						      	keyNum++;
						      	keys.add( key );
						}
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
					_t = __t290;
					_t = _t.getNextSibling();
					break;
				}
				default:
				{
					if ( _cnt291>=1 ) { break _loop291; } else {throw new NoViableAltException(_t);}
				}
				}
				_cnt291++;
			} while (true);
			
			if( inputState.guessing==0 ) {
				// The location for this shape is the union of the keys' locations.
				scmLoc = Location.superSet( keys );
			}
			_t = __t288;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		
		if( inputState.guessing==0 ) {
			/*
			 * If ret == null, we know that we were not given a named table schema.
			 */
			
			if( ret == null )
			{
			
				// With no table schema reference, at least one key is needed: a schema-only table
				// without a primary key is rejected at the definition node.
				if( keys.isEmpty() ) {
					throw new SSQLException( "A primary key is required.",
							table_definition_AST_in);
				}
				
				// The row schema is assembled from the collected fields, whichever branch supplied
				// them.
				Schema rowSchema = SSQLUtil.newSchema( t, null, fields, null );
				ret = new TableSchema( Loc.wrap( rowSchema, scmLoc ), keys );
				
			}
			else
			{
				// A TableSchema reference already carries its keys, so any constraints written
				// after it are rejected, reported over the span of those keys.
				if( !keys.isEmpty() )
					throw new SSQLException( "May not specify additional keys on a table schema reference", 
							Location.superSet( keys ) );
			}
			
			assert ret != null;
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Dispatches a stream-valued expression on its root type: 83 bsort, 85 create input stream, 97
	 * gather, 100 heartbeat, 113 merge, 132 and 163 selects, 130 returning, 151 ARROW, 141 union,
	 * 150 vjoin, 162 pattern select, 164 tuple-join select, 109 lock and 142 unlock.
	 */
	public final SSQLExpression  stream_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret = null;
		
		AST stream_expression_AST_in = (_t == ASTNULL) ? null : _t;
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 83:
		{
			ret=bsort_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 85:
		{
			ret=create_input_stream_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 97:
		{
			ret=gather_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 100:
		{
			ret=heartbeat_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 113:
		{
			ret=merge_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 132:
		case 163:
		{
			ret=general_select_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 130:
		{
			ret=table_modify_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 151:
		{
			ret=arrow_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 141:
		{
			ret=union_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 150:
		{
			ret=vjoin_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 162:
		{
			ret=select_with_pattern(_t,app);
			_t = _retTree;
			break;
		}
		case 164:
		{
			ret=select_with_tuple_join(_t,app);
			_t = _retTree;
			break;
		}
		case 109:
		{
			ret=lock_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 142:
		{
			ret=unlock_expression(_t,app);
			_t = _retTree;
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
	 * CREATE TABLE NAME, an optional definition and an optional with-parameters list in which
	 * replicated and connection are the names passed as valid. The table name is placed in
	 * tableSchemaName before the definition is walked, so an inline definition names its row
	 * schema after the table, while a table schema reference replaces that name.
	 */
	public final SSQLCreateTable  create_table_statement(AST _t,
		SSQLApplication app, AST tableType
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLCreateTable ret = null;
		
		AST create_table_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST tableName = null;
		
			TableSchema tableScm = null;
			SSQLParameterList paramList = null;
			LocatedString[] tableSchemaName = new LocatedString[1];
			
		
		tableName = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if( inputState.guessing==0 ) {
			tableSchemaName[0] = LocUtil.wrap( tableName );
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		case 18:
		case 153:
		{
			tableScm=table_definition(_t,app,tableSchemaName);
			_t = _retTree;
			break;
		}
		case 3:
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
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 147:
		{
			paramList=create_parameter_list(_t,app,"replicated", "connection");
			_t = _retTree;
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
		
			if( inputState.guessing == 0 )
			{
			    SSQLTableDefinition tableDef = new SSQLTableDefinition( tableScm, tableSchemaName[0], paramList );
			    // A storage method, when given, is attached to the definition as the wrapped
			    // IDENTIFIER.
			    if( tableType != null )
			        tableDef.setStorageMethod( LocUtil.wrap( tableType ) );
			        
			    ret = new SSQLCreateTable( LocUtil.wrap( tableName ), tableDef );
			}
		
		_retTree = _t;
		return ret;
	}
	
	/**
	 * NAME as window source: the window source declaration supplies the stream and windows, and an
	 * optional storage type from io_creation_item is attached to the definition.
	 */
	public final SSQLCreateMaterializedWindow  create_materialized_window_statement(AST _t,
		SSQLApplication app, AST storageType
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLCreateMaterializedWindow ret = null;
		
		AST create_materialized_window_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		
			SSQLWinSourceDecl windowDecl = null;
			
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		AST tmp8_AST_in = _t;
		match(_t,20);
		_t = _t.getNextSibling();
		windowDecl=win_source_decl(_t,app);
		_t = _retTree;
		if( inputState.guessing==0 ) {
		SSQLMaterializedWindowDefinition def = new SSQLMaterializedWindowDefinition( name.getText(), windowDecl );
		if( storageType != null )
		def.setStorageType( storageType );
		ret = new SSQLCreateMaterializedWindow( app, def );
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds one SchemaFieldIr from an IDENTIFIER and a field type; its location spans the field
	 * node and the type, and name and type each keep their own locations.
	 */
	public final SchemaFieldIr  schema_field(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldIr ret = null;
		
		AST schema_field_AST_in = (_t == ASTNULL) ? null : _t;
		AST fname = null;
		
			SchemaFieldTypeIr ftype = null;
			
		
		fname = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		ftype=field_type(_t,outerLoc);
		_t = _retTree;
		if( inputState.guessing==0 ) {
			ret = new SchemaFieldIr( Location.superSet( LocUtil.fromAST( outerLoc, schema_field_AST_in ), ftype ) );
			ret.name().set( fname );
			ret.name().setLocation( LocUtil.fromAST( fname ) );
			ret.fieldType().set( ftype );
			ret.fieldType().setLocation( ftype );
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds and binds a single scalar expression in ctxt. Star expressions and expressions that
	 * expand into lists are refused, and so is a binding whose result reports itself as not
	 * simple.
	 */
	public final CExpr  simple_expr(AST _t,
		ExprContext ctxt, Location outerLoc
	) throws RecognitionException, ExprException {
		CExpr ret = null;
		
		AST simple_expr_AST_in = (_t == ASTNULL) ? null : _t;
		
			SBExpr unbound = null;
			AggregateExpr agg = null;
			
		
		unbound=expr(_t,outerLoc);
		_t = _retTree;
		
			if( inputState.guessing == 0 )
			{
				if( unbound.isStarExpr() )
					throw new ExprException( "Wildcard expressions are only appropriate when there is a substitution context.", unbound.getLocation() );
				if ( unbound.isList() )
				    throw new ExprException( "Wildcard rules are only appropriate in contexts that expect lists of expressions.", unbound.getLocation() );
				    
				// bindSingle returns an AggregateExpr; once isSimpleExpr holds, it is cast to the
				// CExpr callers receive.
				agg = unbound.bindSingle( ctxt );
				if( !agg.isSimpleExpr() )
				    throw new ExprException( "Not a valid simple expression", agg.getLocation() );
				    
			    ret = (CExpr)agg;
			}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * A select node whose first child is a window source declaration; the body that follows must
	 * begin with group, foreach or TARGET_LIST. Without windows the body goes to
	 * select_without_window with only the stream, otherwise select_with_window receives the whole
	 * declaration.
	 */
	public final SSQLAbstractSelect  stream_select_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect ret = null;
		
		AST stream_select_expression_AST_in = (_t == ASTNULL) ? null : _t;
		AST select = null;
		
			SSQLWinSourceDecl sourceDecl = null;
			
		
		AST __t410 = _t;
		select = _t==ASTNULL ? null : _t;
		match(_t,132);
		_t = _t.getFirstChild();
		sourceDecl=win_source_decl(_t,app);
		_t = _retTree;
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 95:
		case 98:
		case 159:
		{
			// a source with windows takes the windowed select
			if( Util.isEmpty( sourceDecl.getWindows() ) )
			{
				ret=select_without_window(_t,app,select,sourceDecl.stream);
				_t = _retTree;
			}
			else
			{
				ret=select_with_window(_t,app,select,sourceDecl);
				_t = _retTree;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_t = __t410;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * SOURCE (165) wraps a stream or subquery with no windows; SOURCE_WITH_WINDOW_DECL (166) adds
	 * a window name and one or more window specs, named after that name plus an index by
	 * window_specs.
	 */
	public final SSQLWinSourceDecl  win_source_decl(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLWinSourceDecl ret = null;
		
		AST win_source_decl_AST_in = (_t == ASTNULL) ? null : _t;
		AST windowDeclName = null;
		
			SSQLStream stream = null;
			List<SSQLCreateWindow> createWindow = null;
			
		
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 165:
		{
			AST __t413 = _t;
			AST tmp9_AST_in = _t;
			match(_t,165);
			_t = _t.getFirstChild();
			stream=stream_or_subquery(_t,app);
			_t = _retTree;
			if( inputState.guessing==0 ) {
			ret = new SSQLWinSourceDecl( stream, app );
			}
			_t = __t413;
			_t = _t.getNextSibling();
			break;
		}
		case 166:
		{
			AST __t414 = _t;
			AST tmp10_AST_in = _t;
			match(_t,166);
			_t = _t.getFirstChild();
			stream=stream_or_subquery(_t,app);
			_t = _retTree;
			windowDeclName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			createWindow=window_specs(_t,app,LocUtil.wrap( windowDeclName ));
			_t = _retTree;
			if( inputState.guessing==0 ) {
			ret = new SSQLWinSourceDecl( stream, createWindow );
			}
			_t = __t414;
			_t = _t.getNextSibling();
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
	 * Parses one EQ1 pair. The name is an IDENTIFIER, a quoted string that is unquoted here, or
	 * the schema keyword; the value is a scalar literal or a schema, which is created and
	 * serialized to XML text, so each stored value is a string.
	 */
	public final void  apply_parameter(AST _t,
		SSQLApplication app, List<SSQLParameterPair> paramList
	) throws RecognitionException, SSQLException, ExprException {
		
		AST apply_parameter_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		AST sName = null;
		AST schemaAST = null;
		
			String param = null;
			String value = null;
			SSQLParameterPair pair = null;
			Schema schema = null;
			Location loc = null;
			
		
		AST __t384 = _t;
		AST tmp11_AST_in = _t;
		match(_t,31);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			name = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if( inputState.guessing==0 ) {
				param = name.getText();
				loc = LocUtil.fromAST( name );
			}
			break;
		}
		case 47:
		{
			sName = _t;
			match(_t,47);
			_t = _t.getNextSibling();
			if( inputState.guessing==0 ) {
				param = Util.unquote( sName.getText() );
				loc = LocUtil.fromAST( sName );
			}
			break;
		}
		case 131:
		{
			schemaAST = _t;
			match(_t,131);
			_t = _t.getNextSibling();
			if( inputState.guessing==0 ) {
				param = schemaAST.getText();
				loc = LocUtil.fromAST( schemaAST );
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if( inputState.guessing==0 ) {
			pair = new SSQLParameterPair(param, loc);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// Scalar values are DOUBLE, INTEGER, LONG, STRING_LITERAL, true and false.
		case 4:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		{
			scalar_parameter_value(_t,pair);
			_t = _retTree;
			break;
		}
		case 16:
		case 18:
		{
			schema=schema(_t,app,null);
			_t = _retTree;
			if( inputState.guessing==0 ) {
				// A schema value is stored as its XML serialization and takes the name's location.
				value = Xml.serialize( schema.as_xml() );
				pair.setValue( value, pair.getLocation() );
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if( inputState.guessing==0 ) {
			paramList.add(pair);
		}
		_t = __t384;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	


	/**
	 * Looks up a table by IDENTIFIER; an unknown name is reported at the identifier. The result
	 * carries AppQueryTable.NO_ALIAS.
	 */
	public final SSQLTable table(AST t, SSQLApplication app) throws RecognitionException, SSQLException {
		SSQLTable tab;

		AST concreteAST_1 = t == ASTNULL ? null : t;
		AST a = null;
		tab = null;

		a = t;
		match(t, 18);
		t = t.getNextSibling();
		if (inputState.guessing == 0) {
			AppQueryTable table = app.getTable(a);
			if (table == null) {
				throw new SSQLException(Msg.format("Table {0} is not defined.", a.getText()), a);
			} else {
				tab = new SSQLTable(table, AppQueryTable.NO_ALIAS, LocUtil.fromAST(a));
			}
		}
		_retTree = t;
		return tab;
	}

	/**
	 * One from-list entry: a name, optionally followed by EQ1 and a second name, optionally using
	 * a dispatch IDENTIFIER, optionally on an expression. The entry's outer name is added to
	 * outers and everything is handed to SSQLUtil.applyFromPairHelper together with the
	 * descriptor.
	 */
	public final void apply_from_pair(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, TypecheckException,
			SSQLException {

		AST concreteAST_4 = t == ASTNULL ? null : t;
		AST inner = null;
		AST outer = null;
		AST dispatch = null;
		SBExpr whereExpr = null;

		inner = t;
		match(t, 18);
		t = t.getNextSibling();
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21: {

			// In this case, dispatch and onExpr are both null.

			break;
		}
		case 31: {

			{
				AST tmp45_AST_in = t;
				match(t, 31);
				t = t.getNextSibling();
			}

			outer = t;
			match(t, 18);
			t = t.getNextSibling();
			if (t == null)
				t = ASTNULL;
			switch (t.getType()) {
			case 3:
			case 21: {

				// In this case, dispatch and onExpr are both null.

				break;
			}
			case 144: {

				{
					AST tmp46_AST_in = t;
					match(t, 144);
					t = t.getNextSibling();
				}

				dispatch = t;
				match(t, 18);
				t = t.getNextSibling();
				if (t == null)
					t = ASTNULL;
				switch (t.getType()) {
				case 3:
				case 21: {

					// In this case, onExpr is still null.

					break;
				}
				case 116: {

					{
						AST tmp47_AST_in = t;
						match(t, 116);
						t = t.getNextSibling();
					}

					// The on expression is left unbound; applyFromPairHelper receives it as is.
					whereExpr = expr(t, null);
					t = _retTree;
					break;
				}
				default: {
					throw new NoViableAltException(t);
				}
				}
				break;
			}
			default: {
				throw new NoViableAltException(t);
			}
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}

		if (inputState.guessing == 0) {
			// With a single name, that name is the outer one and there is no inner name.
			LocatedString item = LocUtil.wrap(inner);
			LocatedString outerString = LocUtil.wrap(outer);
			// Example: a lone s gives outer s and no inner name; a first name p paired with s
			// gives inner p and outer s.
			if (Util.isEmpty(outerString)) {
				outerString = item;
				item = null;
			}
			// Outer names are collected for the caller, which later passes them to
			// SSQLApply.createStatement.
			outers.add(outerString);

			SSQLUtil.applyFromPairHelper(app, mdd, LocUtil.wrap(dispatch), outerString, item, whereExpr, allowTables);
		}
		_retTree = t;
	}

	/**
	 * One or more COMMA-separated from pairs, all recorded on the same descriptor and outers list.
	 */
	public final void apply_from_list(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, SSQLException,
			TypecheckException {

		AST concreteAST_7 = t == ASTNULL ? null : t;

		apply_from_pair(t, app, mdd, outers, allowTables);
		t = _retTree;
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				if ((t.getType() == 21)) {

					{
						AST tmp48_AST_in = t;
						match(t, 21);
						t = t.getNextSibling();
					}

					apply_from_pair(t, app, mdd, outers, allowTables);
					t = _retTree;
				} else {
					break;
				}
			}
		}

		_retTree = t;
	}

	/**
	 * One into entry: a name optionally followed by EQ1 and a second name. The item found under
	 * the outer name decides the port: a Stream becomes an output stream port, a Relation an
	 * output table port when tables are allowed, and anything else is an error.
	 */
	public final void apply_into_pair(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, SSQLException {

		AST concreteAST_9 = t == ASTNULL ? null : t;
		AST inner = null;
		AST out = null;

		inner = t;
		match(t, 18);
		t = t.getNextSibling();
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21: {
			break;
		}
		case 31: {
			{
				AST tmp49_AST_in = t;
				match(t, 31);
				t = t.getNextSibling();
			}

			out = t;
			match(t, 18);
			t = t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}

		if (inputState.guessing == 0) {
			LocatedString in = LocUtil.wrap(inner);
			LocatedString o = LocUtil.wrap(out);

			if (Util.isEmpty(o)) {
				o = in;
				in = null;
			}

			outers.add(o);
			Item i = app.getItem(o);
			try {
				if (i instanceof Stream) {
					mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(o, in));
				} else if (i instanceof Relation && allowTables) {
					mdd.addPort(new ModuleDispatchDescriptor.BasicOutputTableDispatch(o, in));
				} else {
					// The error message includes the words about tables only when tables were
					// allowed.
					throw new SSQLException(MessageFormat.format("Unknown stream {0}\"{1}\"", allowTables ? "or table "
							: "", o), o);
				}
			} catch (TypecheckException tce) {
				throw new SSQLException(tce);
			}
		}
		_retTree = t;
	}

	/**
	 * One or more COMMA-separated into pairs, all recorded on the same descriptor and outers list.
	 */
	public final void apply_into_list(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, SSQLException {

		AST concreteAST_11 = t == ASTNULL ? null : t;

		apply_into_pair(t, app, mdd, outers, allowTables);
		t = _retTree;
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				if ((t.getType() == 21)) {
					{
						AST tmp50_AST_in = t;
						match(t, 21);
						t = t.getNextSibling();
					}
					apply_into_pair(t, app, mdd, outers, allowTables);
					t = _retTree;
				} else {
					break;
				}
			}
		}

		_retTree = t;
	}

	/**
	 * One instance: a module reference, as, an id given as an IDENTIFIER or a quoted string, and
	 * an optional parenthesized parameter list. The parameters are copied into a Params and
	 * registered with the module as a concrete instance on the descriptor.
	 */
	public final void instance_list_item(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd)
			throws RecognitionException, SSQLException, ExprException {

		AST concreteAST_13 = t == ASTNULL ? null : t;
		AST i = null;
		AST idLit = null;
		LocatedString module = null;
		LocatedString id = null;
		List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
		Params par = new Params();

		module = module_reference(t, app);
		t = _retTree;
		{
			AST tmp51_AST_in = t;
			match(t, 20);
			t = t.getNextSibling();
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 18: {
			i = t;
			match(t, 18);
			t = t.getNextSibling();
			break;
		}
		case 47: {
			idLit = t;
			match(t, 47);
			t = t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21:
		case 96:
		case 106: {

			// In this case, the parameter list stays empty.

			break;
		}
		case 24: {

			{
				AST __t62 = t;
				AST tmp52_AST_in = t;
				match(t, 24);
				t = t.getFirstChild();
				{
					for (;;) {
						if (t == null)
							t = ASTNULL;
						if ((t.getType() == 31)) {
							apply_parameter(t, app, paramList);
							t = _retTree;
						} else {
							break;
						}
					}
				}
				t = __t62;
				t = t.getNextSibling();
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}

		if (inputState.guessing == 0) {
			if (i != null) {
				id = LocUtil.wrap(i);
			} else {
				// A quoted id is unquoted so both forms give the bare id text.
				id = Util.unquote(LocUtil.wrap(idLit));
			}

			for (SSQLParameterPair pair : paramList) {
				// Only the name and value of each pair are copied; their locations are not kept in
				// Params.
				par.addParam(pair.getName(), pair.getValue());
			}

			try {
				mdd.addConcreteInstance(id, module, par);
			} catch (TypecheckException tce) {
				throw new SSQLException(tce);
			}

		}
		_retTree = t;
	}

	/**
	 * INSTANCES (157) followed by one or more COMMA-separated instance items.
	 */
	public final void instance_list(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd)
			throws RecognitionException, SSQLException, ExprException {

		AST concreteAST_15 = t == ASTNULL ? null : t;

		AST tmp53_AST_in = t;
		match(t, 157);
		t = t.getNextSibling();
		instance_list_item(t, app, mdd);
		t = _retTree;
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				if ((t.getType() == 21)) {
					{
						AST tmp54_AST_in = t;
						match(t, 21);
						t = t.getNextSibling();
					}
					instance_list_item(t, app, mdd);
					t = _retTree;
				} else {
					break;
				}
			}
		}

		_retTree = t;
	}

	/**
	 * A parallel subtree with an optional LBRACKET holding a name, an optional INTEGER count and,
	 * after the count, an optional by key expression. The key is stored as the expression's string
	 * form with the key node's location, not as a bound expression.
	 */
	public final SSQLParallelClause parallel_clause(AST t) throws RecognitionException, SSQLException,
			TypecheckException {
		SSQLParallelClause retClause;

		AST concreteAST_17 = t == ASTNULL ? null : t;
		AST p = null;
		AST name = null;
		AST cnt = null;
		AST key = null;
		SSQLParallelClause ret = new SSQLParallelClause();
		SBExpr keyExpression;
		keyExpression = null;

		AST __t639 = t;
		p = t == ASTNULL ? null : t;
		match(t, 120);
		t = t.getFirstChild();
		if (inputState.guessing == 0) {
			ret.setLocation(p);
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 45: {

			// In this case, name is null.

			break;
		}
		case 42: {

			{
				AST __t92 = t;
				AST tmp55_AST_in = t;
				match(t, 42);
				t = t.getFirstChild();
				name = t;
				match(t, 18);
				t = t.getNextSibling();
				t = __t92;
				t = t.getNextSibling();
			}

			if (inputState.guessing == 0) {
				ret.setName(name.getText());
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3: {

			// In this case, cnt is null.

			break;
		}
		case 45: {

			cnt = t;
			match(t, 45);
			t = t.getNextSibling();

			if (inputState.guessing == 0) {
				// The count is parsed with the count node's location, so a malformed number is
				// reported there.
				int dataParallelCount = ExprUtil.parseInt(cnt.getText(), LocUtil.fromAST(cnt));
				ret.setDataParallelCount(dataParallelCount);
			}
			if (t == null)
				t = ASTNULL;
			switch (t.getType()) {
			case 3: {

				// In this case, key is still null.

				break;
			}
			case 84: {

				{
					AST tmp56_AST_in = t;
					match(t, 84);
					t = t.getNextSibling();
				}

				key = t == ASTNULL ? null : t;
				keyExpression = expr(t, null);
				t = _retTree;

				if (inputState.guessing == 0) {
					ret.setDataParallelKey(LocUtil.wrap(keyExpression.getStringRep(), LocUtil.fromAST(key)));
				}
				break;
			}
			default: {
				throw new NoViableAltException(t);
			}
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		t = __t639;
		t = t.getNextSibling();
		_retTree = t;
		retClause = ret;
		return retClause;
	}

	/**
	 * ID followed by a quoted string sets the descriptor's extension point id, stored unquoted.
	 */
	public final void id_clause(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd) throws RecognitionException,
			SSQLException {

		AST concreteAST_20 = t == ASTNULL ? null : t;
		AST i = null;

		AST tmp57_AST_in = t;
		match(t, 158);
		t = t.getNextSibling();

		i = t;
		match(t, 47);
		t = t.getNextSibling();

		if (inputState.guessing == 0) {
			mdd.setExtensionPointId(Util.unquote(LocUtil.wrap(i)));
		}

		_retTree = t;
	}

	/**
	 * Stores a literal as text on the pair: strings are unquoted, numbers keep their source text,
	 * and true and false become those lowercase words. Example: an INTEGER node with text 10 is
	 * stored as the text 10, located at that node.
	 */
	public final void scalar_parameter_value(AST t, SSQLParameterPair pair) throws RecognitionException {

		AST concreteAST_24 = t == ASTNULL ? null : t;
		AST l = null;
		AST i = null;
		AST d = null;
		AST n = null;
		AST tt = null;
		AST tf = null;
		String val = null;

		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 47: {
			l = t;
			match(t, 47);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = Util.unquote(l.getText());
				pair.setValue(val, LocUtil.fromAST(l));

			}
			break;
		}
		case 45: {
			i = t;
			match(t, 45);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = i.getText();
				pair.setValue(val, LocUtil.fromAST(i));

			}
			break;
		}
		case 4: {
			d = t;
			match(t, 4);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = d.getText();
				pair.setValue(val, LocUtil.fromAST(d));

			}
			break;
		}
		case 46: {
			n = t;
			match(t, 46);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = n.getText();
				pair.setValue(val, LocUtil.fromAST(n));

			}
			break;
		}
		case 48: {
			tt = t;
			match(t, 48);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = "true";
				pair.setValue(val, LocUtil.fromAST(tt));

			}
			break;
		}
		case 49: {
			tf = t;
			match(t, 49);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = "false";
				pair.setValue(val, LocUtil.fromAST(tf));

			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		_retTree = t;
	}

	/**
	 * TARGET_LIST subtree: each child whose type is in _tokenSet_2 is one entry folded into a new
	 * TargetList located at the subtree; the first other node ends the list.
	 */
	public final TargetList target_list(AST t) throws RecognitionException, TypecheckException, SSQLException {
		TargetList target;

		AST concreteAST_28 = t == ASTNULL ? null : t;
		AST n = null;
		Location loc = LocUtil.fromAST(null, concreteAST_28);
		TargetList ret = new TargetList(loc);

		AST __t879 = t;
		n = t == ASTNULL ? null : t;
		match(t, 159);
		t = t.getFirstChild();
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				if ((_tokenSet_2.member(t.getType()))) {
					target_list_entry(t, ret);
					t = _retTree;
				} else {
					break;
				}
			}
		}
		t = __t879;
		t = t.getNextSibling();
		_retTree = t;
		target = ret;
		return target;
	}

	/**
	 * An IDENTIFIER is a stream reference validated by app; any stream-expression root becomes a
	 * subquery. The alias, which may be null, is attached either way.
	 */
	public final SSQLStream stream_or_subquery_no_alias(AST t, SSQLApplication app, String alias)
			throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream str;

		AST concreteAST_62 = t == ASTNULL ? null : t;
		AST s = null;
		SSQLStream ret = null;
		Stream internal = null;
		SSQLExpression subq = null;

		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 18: {
			s = t == ASTNULL ? null : t;
			internal = stream(t, app);
			t = _retTree;
			if (inputState.guessing == 0) {
				ret = new SSQLStreamRef(internal, alias, LocUtil.fromAST(s));
			}
			break;
		}
		case 83:
		case 85:
		case 97:
		case 100:
		case 109:
		case 113:
		case 130:
		case 132:
		case 141:
		case 142:
		case 150:
		case 151:
		case 162:
		case 163:
		case 164: {
			subq = stream_expression(t, app);
			t = _retTree;
			if (inputState.guessing == 0)

			{
				ret = new SSQLStreamSubQuery(subq, alias);
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		_retTree = t;
		str = ret;
		return str;
	}

	/**
	 * One OPEN, CLOSE or EMIT clause of a predicate window, each written as the keyword, on, then
	 * an expression; giving the same clause twice is an error at the keyword.
	 */
	public final void open_close_emit(AST t, SSQLCreateWindow win) throws RecognitionException, SSQLException,
			TypecheckException {

		AST concreteAST_66 = t == ASTNULL ? null : t;
		AST o = null;
		AST c = null;
		AST e = null;
		SBExpr expr1 = null;
		SBExpr expr2 = null;
		SBExpr expr3 = null;

		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 169: {
			o = t;
			match(t, 169);
			t = t.getNextSibling();
			{
				AST tmp58_AST_in = t;
				match(t, 116);
				t = t.getNextSibling();
			}
			expr1 = expr(t, null);
			t = _retTree;
			if (inputState.guessing == 0) {
				if (win.isOpenSet())
					throw new SSQLException("OPEN value is already set on this window", LocUtil.fromAST(o));
				win.setOpen(expr1);
			}
			break;
		}
		case 170: {
			c = t;
			match(t, 170);
			t = t.getNextSibling();
			{
				AST tmp59_AST_in = t;
				match(t, 116);
				t = t.getNextSibling();
			}
			expr2 = expr(t, null);
			t = _retTree;
			if (inputState.guessing == 0) {
				if (win.isCloseSet())
					throw new SSQLException("CLOSE value is already set on this window", LocUtil.fromAST(c));
				win.setClose(expr2);
			}
			break;
		}
		case 171: {
			e = t;
			match(t, 171);
			t = t.getNextSibling();
			{
				AST tmp60_AST_in = t;
				match(t, 116);
				t = t.getNextSibling();
			}
			expr3 = expr(t, null);
			t = _retTree;
			if (inputState.guessing == 0) {
				if (win.isEmitPredicateSet())
					throw new SSQLException("EMIT value is already set on this window", LocUtil.fromAST(e));
				win.setEmitPredicate(expr3);
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		_retTree = t;
	}

	/**
	 * One or more COMMA-separated window specs, each named window_name followed by its zero-based
	 * index. Example: a name w with two specs gives w0 and w1.
	 */
	public final List<SSQLCreateWindow> window_specs(AST t, SSQLApplication app, LocatedString window_name)
			throws RecognitionException, SSQLException, TypecheckException {
		List<SSQLCreateWindow> windowList;

		AST concreteAST_70 = t == ASTNULL ? null : t;

		List<SSQLCreateWindow> windows = new ArrayList<SSQLCreateWindow>();
		SSQLCreateWindow c = null;
		Integer i = Integer.valueOf(0);

		c = window_spec(t, app, LocatedString.concat(window_name, i.toString()));
		t = _retTree;
		if (inputState.guessing == 0) {
			windows.add(c);
			// The index advances only outside guessing, in step with the list it numbers.
			i++;
		}
		for (;;) {
			if (t == null)
				t = ASTNULL;
			if ((t.getType() == 21)) {
				{
					AST tmp61_AST_in = t;
					match(t, 21);
					t = t.getNextSibling();
				}
				c = window_spec(t, app, LocatedString.concat(window_name, i.toString()));
				t = _retTree;
				if (inputState.guessing == 0) {
					windows.add(c);
					i++;
				}
			} else {
				break;
			}
		}

		_retTree = t;
		windowList = windows;
		return windowList;
	}

	/**
	 * PARTIAL optionally followed by true or false; a bare PARTIAL means true and is located at
	 * the PARTIAL node itself.
	 */
	public final Loc<Boolean> partial_spec(AST t) throws RecognitionException {
		Loc<Boolean> b;

		AST concreteAST_72 = t == ASTNULL ? null : t;
		AST p = null;
		AST t_ = null;
		AST f_ = null;
		Loc<Boolean> partial = null;

		p = t;
		match(t, 161);
		t = t.getNextSibling();
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21:
		case 115:
		case 122:
		case 138:
		case 149: {

			// In this case, t_ and f_ are both null.

			break;
		}
		case 48: {
			t_ = t;
			match(t, 48);
			t = t.getNextSibling();
			break;
		}
		case 49: {
			f_ = t;
			match(t, 49);
			t = t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		if (inputState.guessing == 0) {
			if (f_ != null) {
				partial = Loc.wrap(Boolean.FALSE, LocUtil.wrap(f_));
			} else if (t_ != null) {
				partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(t_));
			} else {
				partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(p));
			}
		}
		_retTree = t;
		b = partial;
		return b;
	}

	/**
	 * Lookahead set of node types that can start a target list entry, tested by target_list.
	 */
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());




	/**
	 * Matches one numeric literal node (DOUBLE, INTEGER or LONG) without building anything;
	 * callers keep the node itself.
	 */
	public final void number(AST _t) throws RecognitionException {
		
		AST number_AST_in = (_t == ASTNULL) ? null : _t;
		
		{
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 4:
		{
			AST tmp6_AST_in = (AST)_t;
			match(_t,4);
			_t = _t.getNextSibling();
			break;
		}
		case 45:
		{
			AST tmp7_AST_in = (AST)_t;
			match(_t,45);
			_t = _t.getNextSibling();
			break;
		}
		case 46:
		{
			AST tmp8_AST_in = (AST)_t;
			match(_t,46);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_retTree = _t;
	}
	
	/**
	 * Routes to a plain select (132) or a select joined with a table (163).
	 */
	public final SSQLAbstractSelect  general_select_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect ret;
		
		AST general_select_expression_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null; 
		
		{
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 132:
		{
			ret=stream_select_expression(_t,app);
			_t = _retTree;
			break;
		}
		case 163:
		{
			ret=select_with_table(_t,app);
			_t = _retTree;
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
	 * Zero or more EQ1 entries, each a column name and a value bound in ctxt; the completed list
	 * is checked against the table once all entries are bound.
	 */
	public final  List<TargetedSimpleExpr>  update_set_list(AST _t,
		AST root,
		SSQLTable table,
		ExprContext ctxt
	) throws RecognitionException, SSQLException, TypecheckException {
		 List<TargetedSimpleExpr> ret;
		
		AST update_set_list_AST_in = (_t == ASTNULL) ? null : _t;
		ret = new ArrayList<TargetedSimpleExpr>();
		TargetedSimpleExpr entry;
		
		{
		_loop186:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if ((_t.getType()==31)) {
				entry=update_set_list_entry(_t,ctxt);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					ret.add(entry);
				}
			}
			else {
				break _loop186;
			}
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			SSQLUpdateSetList.checkSetList(table, ret);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Unwraps a SOURCE node around stream_or_subquery and resumes after it.
	 */
	public final SSQLStream  source_stream_or_subquery(AST _t,
		SSQLApplication app
	) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST source_stream_or_subquery_AST_in = (_t == ASTNULL) ? null : _t;
		AST __t468 = _t;
		AST tmp9_AST_in = (AST)_t;
		match(_t,165);
		_t = _t.getFirstChild();
		ret=stream_or_subquery(_t,app);
		_t = _retTree;
		_t = __t468;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * An order subtree with one or more elements; the raw list is copied into the array
	 * OrderDefinition takes, in source order.
	 */
	public final OrderDefinition  order_by_clause(AST _t,
		SSQLTable table,
		int operations
	) throws RecognitionException, SSQLException {
		OrderDefinition ret;
		
		AST order_by_clause_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;
		OrderDefinition.OrderElement elt=null;
		ArrayList orderElements=new ArrayList();
		
		AST __t561 = _t;
		AST tmp10_AST_in = (AST)_t;
		match(_t,117);
		_t = _t.getFirstChild();
		{
		int _cnt563=0;
		_loop563:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if ((_t.getType()==18)) {
				elt=order_by_element(_t,table,operations);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					orderElements.add(elt);
				}
			}
			else {
				if ( _cnt563>=1 ) { break _loop563; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt563++;
		} while (true);
		}
		_t = __t561;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			OrderDefinition.OrderElement[] oes = (OrderDefinition.OrderElement[]) orderElements.toArray(new OrderDefinition.OrderElement[0]);
			ret = new OrderDefinition(oes);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Binds the limit expression in a fresh context holding only the stream's fields.
	 */
	public final CExpr  limit_clause(AST _t,
		SSQLApplication app,
		SSQLStream stream
	) throws RecognitionException, TypecheckException {
		CExpr ret;
		
		AST limit_clause_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;
		ExprContext ctxt = app.newExprContext();
		ctxt.addFieldReferences(stream);
		
		AST __t611 = _t;
		AST tmp11_AST_in = (AST)_t;
		match(_t,108);
		_t = _t.getFirstChild();
		ret=simple_expr(_t,ctxt,null);
		_t = _retTree;
		_t = __t611;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * EQ1 with an IDENTIFIER column and a value expression; the bound value is turned into a named
	 * simple expression targeting that column.
	 */
	public final TargetedSimpleExpr  update_set_list_entry(AST _t,
		ExprContext ctxt
	) throws RecognitionException, SSQLException, TypecheckException {
		TargetedSimpleExpr ret;
		
		AST update_set_list_entry_AST_in = (_t == ASTNULL) ? null : _t;
		AST col = null;
		AST tgt = null;
		ret = null;
		
		AST __t165 = _t;
		col = _t==ASTNULL ? null :(AST)_t;
		match(_t,31);
		_t = _t.getFirstChild();
		tgt = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		CExpr expr=simple_expr(_t,ctxt,null);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = expr.createNamedSimpleExpr(LocUtil.wrap(tgt));
		}
		_t = __t165;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * An inline definition yields its full IR; an IDENTIFIER yields an IR holding only a name and
	 * marked for lookup, resolved when the schema is created.
	 */
	public final SchemaIr  schema_ir(AST _t,
		Location outerLoc, String name
	) throws RecognitionException, ExprException {
		SchemaIr ret;
		
		AST schema_ir_AST_in = (_t == ASTNULL) ? null : _t;
		AST schema = null;
		ret = null;
		
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 16:
		{
			ret=schema_def(_t,outerLoc,name);
			_t = _retTree;
			break;
		}
		case 18:
		{
			schema = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new SchemaIr(LocUtil.fromAST(outerLoc, schema_ir_AST_in));
				ret.name().set(schema.getText());
				ret.lookup().set(true);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Looks up any item by IDENTIFIER on app; an unknown name is reported at the identifier.
	 */
	public final Item  any_item(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		Item ret;
		
		AST any_item_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		ret = null;
		
		id = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = app.getItem(id.getText());
			if (ret == null) {
				throw new SSQLException(Msg.format("Unknown item {0}", id.getText()), id);
			}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * A field type followed by EOF (1), so it parses a type given on its own; the IR becomes a
	 * CompleteDataType against the provider.
	 */
	public final CompleteDataType  toplevel_field_type(AST _t,
		SchemaUtil.SchemaProvider app
	) throws RecognitionException, SSQLException, ExprException {
		CompleteDataType ret;
		
		AST toplevel_field_type_AST_in = (_t == ASTNULL) ? null : _t;
		SchemaFieldTypeIr ftInfo = null; ret = null;
		
		ftInfo=field_type(_t,null);
		_t = _retTree;
		{
		AST tmp13_AST_in = (AST)_t;
		match(_t,1);
		_t = _t.getNextSibling();
		}
		if ( inputState.guessing==0 ) {
			try {
				ret = ftInfo.createCompleteDataType(app);
			} catch (TypecheckException e) {
				throw new SSQLException(e);
			}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a type IR. An inline schema gives a tuple type, or a function type when then follows
	 * with a return type. An IDENTIFIER is a type name optionally parenthesized with an element
	 * type or a size and optionally followed by then: built-in names map to their DataType, list
	 * needs an element type, the scalar names refuse parameters, and any other name is a tuple
	 * schema reference, or with then a function argument schema reference. AT IDENTIFIER is a
	 * capture type.
	 */
	public final SchemaFieldTypeIr  field_type(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldTypeIr ret;
		
		AST field_type_AST_in = (_t == ASTNULL) ? null : _t;
		AST type = null;
		AST size = null;
		AST eltTypeAST = null;
		AST cname = null;
		ret = new SchemaFieldTypeIr(LocUtil.fromAST(outerLoc, field_type_AST_in));
		SchemaIr schema = null;
		SchemaFieldTypeIr eltType = null;
		SchemaFieldTypeIr returnType = null;
		
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 18:
		case 16:
		{
			if (_t==null) {
				_t=ASTNULL;
			}
			switch ( _t.getType() ) {
			case 16:
			{
				schema=schema_def(_t,outerLoc,null);
				_t = _retTree;
				{
				if (_t==null) {
					_t=ASTNULL;
				}
				switch ( _t.getType() ) {
				case 1:
				case 3:
				case 18:
				case 25:
				case 56:
				case 88:
				case 124:
				{
					break;
				}
				case 52:
				{
					AST tmp14_AST_in = (AST)_t;
					match(_t,52);
					_t = _t.getNextSibling();
					returnType=field_type(_t,outerLoc);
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
					if (returnType == null) {
						// Without then the inline schema describes a tuple; with then it is the
						// function's argument schema and the return type is wrapped.
						ret.dataType().set(DataType.TUPLE);
						ret.tupleSchemaRef().setSchemaIr(schema);
					} else {
						ret.dataType().set(DataType.FUNCTION);
						ret.returnType().set(new ReturnTypeIr(returnType));
						ret.argumentSchemaRef().setSchemaIr(schema);
					}
				}
				break;
			}
			case 18:
			{
				type = (AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				{
				if (_t==null) {
					_t=ASTNULL;
				}
				switch ( _t.getType() ) {
				case 1:
				case 3:
				case 18:
				case 25:
				case 52:
				case 56:
				case 88:
				case 124:
				{
					break;
				}
				case 24:
				{
					AST tmp16_AST_in = (AST)_t;
					match(_t,24);
					_t = _t.getNextSibling();
					{
					if (_t==null) {
						_t=ASTNULL;
					}
					switch ( _t.getType() ) {
					case 16:
					case 18:
					case 22:
					{
						eltTypeAST = (_t==ASTNULL) ? null : (AST)_t;
						eltType=field_type(_t,outerLoc);
						_t = _retTree;
						break;
					}
					case 45:
					{
						size = (AST)_t;
						match(_t,45);
						_t = _t.getNextSibling();
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
					}
					AST tmp18_AST_in = (AST)_t;
					match(_t,25);
					_t = _t.getNextSibling();
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				{
				if (_t==null) {
					_t=ASTNULL;
				}
				switch ( _t.getType() ) {
				case 1:
				case 3:
				case 18:
				case 25:
				case 56:
				case 88:
				case 124:
				{
					break;
				}
				case 52:
				{
					AST tmp19_AST_in = (AST)_t;
					match(_t,52);
					_t = _t.getNextSibling();
					returnType=field_type(_t,outerLoc);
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
					// Type names are compared in lower case, so INT and int select the same type.
					String tt = type.getText().toLowerCase();
					
					ret.dataType().setLocation(LocUtil.fromAST(type));
					
					if (tt.equals(DataType.STRING.getSSQLName())) {
					  if (eltType != null) {
					    throw new ExprException(Msg.format("\"string\" type cannot be parameterized"), LocUtil.fromAST(eltTypeAST));
					  }
						ret.dataType().set(DataType.STRING);
					} else if (tt.equals(DataType.LIST.getSSQLName())) { 
					  if (eltType == null) {
					    throw new ExprException(Msg.format("\"list\" type must be parameterized by an element type"), LocUtil.fromAST(type));
					  }
						ret.dataType().set(DataType.LIST);
						
						// The element type keeps its own location, offset by the outer location.
						SchemaListElementTypeIr eltTypeCalc = new SchemaListElementTypeIr(LocUtil.wrap(outerLoc, eltTypeAST), eltType);
						ret.elementType().set(eltTypeCalc);
					} else {
				    if ((eltType != null) || (size != null)) {
				      throw new ExprException(Msg.format("\"{0}\" type cannot be parameterized", tt), LocUtil.fromAST(eltTypeAST));
				    } else if (tt.equals(DataType.INT.getSSQLName())) {
							ret.dataType().set(DataType.INT);
						} else if (tt.equals(DataType.DOUBLE.getSSQLName())) {
							ret.dataType().set(DataType.DOUBLE);
						} else if (tt.equals(DataType.LONG.getSSQLName())) {
							ret.dataType().set(DataType.LONG);
						} else if (tt.equals(DataType.BOOL.getSSQLName()) ||
						           tt.equals(DataType.BOOL.getName())) {
							ret.dataType().set(DataType.BOOL);
						} else if (tt.equals(DataType.TIMESTAMP.getSSQLName())) {
							ret.dataType().set(DataType.TIMESTAMP);
						} else if (tt.equals(DataType.BLOB.getSSQLName())) {
							ret.dataType().set(DataType.BLOB);
						} else if (returnType == null) {
							ret.dataType().set(DataType.TUPLE);
							ret.tupleSchemaRef().setRefName(LocUtil.wrap(outerLoc, type));
						} else {
							ret.dataType().set(DataType.FUNCTION);
							ret.returnType().set(new ReturnTypeIr(returnType));
							ret.argumentSchemaRef().setRefName(LocUtil.wrap(outerLoc, type));
						}
						// A scalar type followed by then is rejected, since functions need a
						// schema for their arguments. Example: int followed by then and a return
						// type sets INT and fails here.
						if (ret.dataType().get() != DataType.FUNCTION && returnType != null) {
						  throw new ExprException
						  (Msg.format("Functions must declare a schema for input, not a raw type like {0}", ret.dataType().get()),
						              LocUtil.fromAST(outerLoc, type));
						}
					}
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			break;
		}
		case 22:
		{
			AST tmp20_AST_in = (AST)_t;
			match(_t,22);
			_t = _t.getNextSibling();
			cname = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				// AT IDENTIFIER records a capture type named by that identifier.
				ret.dataType().set(DataType.CAPTURE);
				ret.captureName().set(LocUtil.wrap(cname));
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Maps an IDENTIFIER to an IndexType constant; BTREE is the value kept while guessing.
	 */
	public final IndexType  index_type(AST _t) throws RecognitionException, SSQLException {
		IndexType it;
		
		AST index_type_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		it = IndexType.BTREE;
		
		id = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			it = Util.extractEnum(IndexType.class, LocUtil.wrap(id));
		}
		_retTree = _t;
		return it;
	}
	
	/**
	 * primary key on a single column, optionally using an index type. It is allowed only as the
	 * first key (number 0) and builds an IndexImpl numbered 0 over a schema holding just that
	 * field.
	 */
	public final TableIndex  column_constraint(AST _t,
		HashMap fieldMap, Schema.Field field, int number
	) throws RecognitionException, SSQLException {
		TableIndex ret;
		
		AST column_constraint_AST_in = (_t == ASTNULL) ? null : _t;
		AST key = null;
		ret = null;
		IndexType type = IndexType.BTREE;
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		AST __t203 = _t;
		key = _t==ASTNULL ? null :(AST)_t;
		match(_t,124);
		_t = _t.getFirstChild();
		AST tmp30_AST_in = (AST)_t;
		match(_t,111);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			if (number != 0) {
			  throw new SSQLException("Primary key is already set", key);
			}
			fields.add(field);
		}
		{
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 3:
		{
			break;
		}
		case 144:
		{
			AST __t205 = _t;
			AST tmp31_AST_in = (AST)_t;
			match(_t,144);
			_t = _t.getFirstChild();
			type=index_type(_t);
			_t = _retTree;
			_t = __t205;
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
			ret = new IndexImpl(0, new Schema(null, fields), type, true, LocUtil.wrap(column_constraint_AST_in));
		}
		_t = __t203;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * primary or secondary key, then one or more key expressions and an optional using type. The
	 * primary key must be number 0 and a secondary key may not be; each key item is kept as its
	 * expression's string form and TableSchema.makeIndex builds the index against tableSchema.
	 * Example: a secondary key written before any primary key has number 0 and is rejected.
	 */
	public final TableIndex  table_constraint(AST _t,
		SSQLApplication app, Schema tableSchema, int number
	) throws RecognitionException, SSQLException, TypecheckException {
		TableIndex ret;
		
		AST table_constraint_AST_in = (_t == ASTNULL) ? null : _t;
		AST ucKey = null;
		AST kKey = null;
		ret = null;
		IndexType type = IndexType.BTREE;
		List<LocatedString> keyItems = new ArrayList<LocatedString>();
		SBExpr expr = null;
		
		{
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 124:
		{
			ucKey = (AST)_t;
			match(_t,124);
			_t = _t.getNextSibling();
			break;
		}
		case 125:
		{
			kKey = (AST)_t;
			match(_t,125);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp35_AST_in = (AST)_t;
		match(_t,111);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			if ((ucKey != null) && (number != 0)) {
			  throw new SSQLException(Msg.format("Primary key is already set."), ucKey);
		  } else if ((kKey != null) && (number == 0)) {
        throw new SSQLException(Msg.format("Primary key must be declared first."), kKey);
			}
		}
		{
		int _cnt211=0;
		_loop211:
		do {
			if (_t==null) {
				_t=ASTNULL;
			}
			if ((_tokenSet_3.member(_t.getType()))) {
				expr=expr(_t,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					// The key item carries the expression's location through LocatedString.wrap.
					String keyItem = expr.getStringRep();
					keyItems.add(LocatedString.wrap(keyItem, expr));
				}
			}
			else {
				if ( _cnt211>=1 ) { break _loop211; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt211++;
		} while (true);
		}
		{
		if (_t==null) {
			_t=ASTNULL;
		}
		switch ( _t.getType() ) {
		case 3:
		case 124:
		case 125:
		case 147:
		case 154:
		{
			break;
		}
		case 144:
		{
			AST __t214 = _t;
			AST tmp36_AST_in = (AST)_t;
			match(_t,144);
			_t = _t.getFirstChild();
			type=index_type(_t);
			_t = _retTree;
			_t = __t214;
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
			ret = TableSchema.makeIndex(tableSchema, keyItems, type, number,
			                            true, app.newExprContext());
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Lookahead set of node types that can start an expression, tested wherever a loop reads
	 * expressions until none follows.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
	


	/**
	 * SCHEMA_DEFINITION subtree: an optional extends list, then LPAREN, the fields and RPAREN. The
	 * name, when given, is set before the fields are read.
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
		_t = __t273;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Joins one stream with one table, in either order, with optional outer, group by, foreach,
	 * target list, where, order by and limit. Two contexts are seeded the same way from stream,
	 * table and metadata fields; in the aggregate context the stream's fields are also marked
	 * constant.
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
			// Example: a stream source followed by a table source, or the reverse, is accepted;
			// two streams or two tables are rejected at the select node.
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
			QueryMetaData.addFieldReferences(table.getTable(), exprCtxt, 2);
			
			aggCtxt.addFieldReferences(stream);
			aggCtxt.addFieldReferences(table);
			QueryMetaData.addFieldReferences(table.getTable(), aggCtxt, 2);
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
			// Group by entries are bound in the plain context and then registered on the aggregate
			// context.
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
			if ( inputState.guessing==0 ) {
				// The foreach node has just matched, so this check rejects any FOREACH here after
				// its subtree has been walked.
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
		// The flag is true when group by was given, which narrows what table_target_list accepts.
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
			// The limit expression sees only the stream's fields.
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
	 * create, an optional scope, input stream NAME and a schema, used as an expression; the schema
	 * may be replaced by an override app holds for that name.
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
			schema = app.getSchemaOverride(sName, schema);
			ret = new SSQLCreateInputStream(sName, schema, SSQLUtil.parseScope(scopePub, scopePri)).setLocationFrom(create);
		}
		_t = __t331;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Two window sources combined tuple by tuple: each stream's fields are added under its own
	 * name before the target list and optional where are read. The extra location passed to
	 * SSQLTjoinExpression spans both sources.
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
                ret = new SSQLTjoinExpression(app, exprCtxt, source1, source2, where, target, 
                                           Location.superSet(LocUtil.wrap(s7), LocUtil.wrap(s8))
                                                            ).setLocationFrom(select);
            } catch (SSQLException  e) {
                // SSQLExceptions pass through unchanged; other StreamBaseExceptions are wrapped at
                // the select node.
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
	
	/**
	 * A pattern subtree holds the template, within and a number, then either an IDENTIFIER or on
	 * followed by an IDENTIFIER. The template sets up the context before the target list and where
	 * are read.
	 */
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
				// In the on form, the on node itself is passed as itm and the identifier after it
				// as id.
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
			// The template registers its streams on the context before the where clause is bound
			// against it.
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
                ret = new SSQLPatternExpression(ctxt, template, s, itm, id, target, where);
                ret.setLocation(p);
			} catch (StreamBaseException  e) {
              // Construction failures are rethrown as SSQLExceptions carrying the pattern node's
              // location.
              ExprUtil.throwWithLocation(new SSQLException(e), p);
			}		
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * ARROW as an expression: the left side is walked, an anonymous stream takes its output
	 * schema, and a select consumer reads from that stream. The stream and its schema exist before
	 * stream_consumer seeds its context from it.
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
	 * union of two stream operands without aliases; construction errors are reported at the union
	 * node.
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
	
	/**
	 * merge of any number of operands, then using a field IDENTIFIER and an optional group by list
	 * of identifiers; groupby defaults to an empty list.
	 */
	public final SSQLExpression  merge_expression(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret;
		
		AST merge_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST m=null;
		AST mfld = null;
		
		ret = null;
		List exprs = new ArrayList();
		List groupby = Collections.EMPTY_LIST;
		SSQLStream o = null;
		
		
		AST __t378 = _t;
		m = _t == ASTNULL ? null :(AST)_t;
		match(_t,113);
		_t = _t.getFirstChild();
		{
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
	 * lock LOCKSET using a source, then zero or more key expressions bound against the source's
	 * fields and added to the lock in order.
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
	
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	



    /**
     * unlock LOCKSET using a source, then zero or more key expressions bound against the source's
     * fields and added in order, mirroring lock_expression.
     */
    public final SSQLUnlockExpression  unlock_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLUnlockExpression ret_;

		AST unlock_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST unlock = null;
		SSQLUnlockExpression ret = null;

		ExprContext exprCtxt = app.newExprContext();
		SSQLStream stream = null;
		LockSet lockset = null;

		AST __t59 = _t;
		unlock = _t==ASTNULL ? null :(AST)_t;
		match(_t,142);
		_t = _t.getFirstChild();
		lockset=lockset(_t,app);
		_t = _retTree;
		stream=source_stream_or_subquery(_t,app);
		_t = _retTree;

		if (inputState.guessing==0) {
		exprCtxt.addFieldReferences(stream);
		try {
			ret = new SSQLUnlockExpression(stream, lockset);
			ret.setLocationFrom(unlock);
		} catch (StreamBaseException e) {
			throw new SSQLException(e, unlock);
		} 
		}
		{ // ( ... )*
			for (;;) {
				if (_t==null) _t=ASTNULL;
				if ((_tokenSet_3.member(_t.getType()))) {
					CExpr key=null;

					key=simple_expr(_t, exprCtxt, null);
					_t = _retTree;

					if (inputState.guessing==0) {
						ret.addKey(key);
					}
				}
				else {
					break;
				}

			}
		}
		_t = __t59;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

	/**
	 * returning: a table modification followed by a target list. The targets are bound in the
	 * modification's own context, passed through preserveInputs, and turned into an expression by
	 * the modification. A schema validation failure from preserveInputs is rethrown with a message
	 * naming the duplicated field.
	 */
	public final SSQLExpression  table_modify_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret_;

		AST table_modify_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		SSQLExpression ret = null;

		SSQLTableModifyStatement mod = null;

		AST __t74 = _t;
		AST tmp17_AST_in = (AST)_t;
		match(_t,130);
		_t = _t.getFirstChild();
		{
			mod=table_modify_statement(_t,app);
			_t = _retTree;
			TargetList target=target_list(_t);
			_t = _retTree;

			if (inputState.guessing==0) { 
			ExprContext ctxt = mod.getExprContext();
			List<TargetedExpr> entries = target.bindExprs(ctxt,null);
			try {
				entries = mod.preserveInputs(entries);
			} catch (SSQLException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof SchemaValidationException) {
					SchemaValidationException c = (SchemaValidationException)cause;
					throw new SSQLException(
						Msg.format("Duplicate field name {0} is used in target list and body of table modification.", 
							c.getField()), (Throwable)ex);
				} else {
					throw ex;
				}
			}
			ret = mod.makeExpression(entries);

			}
		}
		_t = __t74;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

	public final SSQLExpression  vjoin_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret_;

		AST vjoin_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST vjoin = null;
		AST n = null;
		AST nn = null;
		AST f1 = null;
		AST nnn = null;
		AST f2 = null;
		AST to = null;
		SSQLExpression ret = null;

		ExprContext exprCtxt = app.newExprContext();
		SSQLStream leftStream = null;
		SSQLStream rightStream = null;

		CExpr predicate = null;
		TupleHandle rightStandin = null;	

		AST __t139 = _t;
		vjoin = _t==ASTNULL ? null :(AST)_t;
		match(_t,150);
		_t = _t.getFirstChild();
		leftStream=source_stream_or_subquery(_t,app);
		_t = _retTree;
		rightStream=source_stream_or_subquery(_t,app);
		_t = _retTree;

		if (inputState.guessing==0) {
		exprCtxt.addFieldReferences(leftStream);
		// a self join needs a separate handle for the right side
		if (leftStream.getTupleHandle().equals(rightStream.getTupleHandle())) {
			rightStandin = new TupleHandle("SSQLRightStandIn");
			exprCtxt.addFieldReferences(rightStandin, rightStream.getSchema(), rightStream.getName());
		} else {
			exprCtxt.addFieldReferences(rightStream);
		}
		}
		n = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		nn = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		f1 = (_t == ASTNULL) ? null : (AST)_t;
		number(_t);
		_t = _retTree;
		nnn = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		f2 = (_t == ASTNULL) ? null : (AST)_t;
		number(_t);
		_t = _retTree;
		TargetList target=target_list(_t);
		_t = _retTree;
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// and (28) introduces the join predicate; a number or the end of children means there
			// is none.
			case 28:
			{
				AST tmp19_AST_in = (AST)_t;
				match(_t,28);
				_t = _t.getNextSibling();
				predicate=simple_expr(_t, exprCtxt, null);
				_t = _retTree;
				break;
			}
			case 3:
			case 4:
			case 45:
			case 46:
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
			{
				break;
			}
			case 4:
			case 45:
			case 46:
			{
				to = (_t == ASTNULL) ? null : (AST)_t;
				number(_t);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}

		if (inputState.guessing==0) {
			try {
				ret = new SSQLVjoinExpression(exprCtxt, 
				 	leftStream, rightStream, 
				 	n, nn, nnn, f1, f2, predicate, to, target, rightStandin).setLocationFrom(vjoin);
			} catch (SSQLException e) {
				// Errors without a location are given the vjoin node's; errors that already carry
				// one are wrapped as they are.
				ExprUtil.throwWithLocation(e, vjoin);
			} catch (StreamBaseException e) {
				if (e.getLocation() == null) {
					throw new SSQLException(e, vjoin);
				} else {
					throw new SSQLException(e); 
				}
			}
		}
		_t = __t139;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

	/**
	 * bsort, a source, an order expression, a size, an optional tuples marker and an optional
	 * group by. The size is kept as its literal node; tuples switches byValue off; group by
	 * entries are bound in the same context as the order expression.
	 */
	public final SSQLExpression  bsort_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret_;

		AST bsort_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST bsort = null;
		AST isize = null;
		AST lsize = null;
		AST dsize = null;
		SSQLExpression ret = null;

		ExprContext exprCtxt = app.newExprContext();
		SSQLStream stream = null;
		boolean byValue = true;
		ArrayList groupEntries = new ArrayList();

		AST size = null;

		AST __t62 = _t;
		bsort = _t==ASTNULL ? null :(AST)_t;
		match(_t,83);
		_t = _t.getFirstChild();
		stream=stream_or_subquery_no_alias(_t,app,null);
		_t = _retTree;

		if (inputState.guessing==0) {
		exprCtxt.addFieldReferences(stream);
		}
		CExpr orderOn=simple_expr(_t, exprCtxt, null);
		_t = _retTree;
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 4:
			{
				dsize = _t;
				match(_t,4);
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					size = dsize;
				}
				break;
			}
			case 45:
			{
				isize = _t;
				match(_t,45);
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					size = isize;
				}
				break;
			}
			case 46:
			{
				lsize = _t;
				match(_t,46);
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					size = lsize;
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
			case 3:
			case 98:
			{
				break;
			}
			case 140:
			{
				AST tmp24_AST_in = (AST)_t;
				match(_t,140);
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					byValue = false;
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
			case 3:
			{
				break;
			}
			case 98:
			{
				groupEntries=groupby_expr_list(_t, exprCtxt);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}

		if (inputState.guessing==0) {
			ret = new SSQLBSortExpression(stream, orderOn, size, byValue, groupEntries);
			ret.setLocationFrom(bsort);
		}
		_t = __t62;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

	/**
	 * gather, an optional timeout number on an IDENTIFIER, from one or more sources, an optional
	 * target list, then using an IDENTIFIER. Each source adds its fields to one shared context;
	 * without a target list an empty one located at the gather node is used.
	 */
	public final SSQLExpression  gather_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret_;

		AST gather_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST gather = null;
		AST timeout = null;
		AST timeout_field = null;
		AST field = null;
		SSQLExpression ret = null;

		Location loc = LocUtil.fromAST(null, gather_expression_AST_in);
		ExprContext exprCtxt = app.newExprContext();
		SSQLStream stream = null;
		ArrayList streams = new ArrayList(); 
		TargetList target = new TargetList(loc);
		boolean bTimeout = false;

		AST __t78 = _t;
		gather = _t==ASTNULL ? null :(AST)_t;
		match(_t,97);
		_t = _t.getFirstChild();
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 96:
			{
				break;
			}
			case 138:
			{
				AST __t80 = _t;
				AST tmp26_AST_in = (AST)_t;
				match(_t,138);
				_t = _t.getFirstChild();
				timeout = (_t == ASTNULL) ? null : (AST)_t;
				number(_t);
				_t = _retTree;
				AST tmp27_AST_in = (AST)_t;
				match(_t,116);
				_t = _t.getNextSibling();
				timeout_field = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				_t = __t80;
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					bTimeout = true;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		AST __t82 = _t;
		AST tmp28_AST_in = (AST)_t;
		match(_t,96);
		_t = _t.getFirstChild();
		{ // ( ... )+
			int _cnt84=0;
			for (;;) {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==165)) {
					stream=source_stream_or_subquery(_t,app);
					_t = _retTree;

					if (inputState.guessing==0) {
						streams.add(stream); exprCtxt.addFieldReferences(stream); 
					}
				}
				else {
					if (_cnt84>=1) { break; } else {throw new NoViableAltException(_t);}
				}

				_cnt84++;
			}
		}
		_t = __t82;
		_t = _t.getNextSibling();
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 144:
			{
				break;
			}
			case 159:
			{
				target=target_list(_t);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		AST __t87 = _t;
		AST tmp25_AST_in = (AST)_t;
		match(_t,144);
		_t = _t.getFirstChild();
		field = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t87;
		_t = _t.getNextSibling();

		if (inputState.guessing==0) { 
			ret = new SSQLGatherExpression(exprCtxt, target, streams, field, timeout, timeout_field);
			ret.setLocation(gather);
		}
		_t = __t78;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

	/**
	 * heartbeat of a stream expression on an IDENTIFIER every period, with an optional slack
	 * expression; period and slack stay unbound expressions.
	 */
	public final SSQLExpression  heartbeat_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret_;

		AST heartbeat_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST heartbeat = null;
		AST k = null;
		SSQLExpression ret = null;

		SSQLExpression streamExpr;
		SBExpr slack = null;

		AST __t101 = _t;
		heartbeat = _t==ASTNULL ? null :(AST)_t;
		match(_t,100);
		_t = _t.getFirstChild();
		streamExpr=stream_expression(_t,app);
		_t = _retTree;
		AST tmp30_AST_in = (AST)_t;
		match(_t,116);
		_t = _t.getNextSibling();
		k = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		AST tmp32_AST_in = (AST)_t;
		match(_t,93);
		_t = _t.getNextSibling();
		SBExpr period=expr(_t,null);
		_t = _retTree;
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 3:
			{
				break;
			}
			case 135:
			{
				AST tmp33_AST_in = (AST)_t;
				match(_t,135);
				_t = _t.getNextSibling();
				slack=expr(_t,null);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}

		if (inputState.guessing==0) {
			ret = new SSQLHeartbeatExpression(app, streamExpr, k, period, slack);
			ret.setLocation(heartbeat);
		}
		_t = __t101;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

	/**
	 * Windowed select: stream fields and group by entries go into an aggregate context, the
	 * SSQLSelectWithWindowExpr is created and prepares that context, then the target list, where
	 * and having are attached in that order. having is bound in a separate context the select sets
	 * up.
	 */
	public final SSQLSelectWithWindowExpr  select_with_window(AST _t,
		SSQLApplication app, AST selectAST, SSQLWinSourceDecl sourceDecl
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLSelectWithWindowExpr ret_;

		AST select_with_window_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST foreachToken = null;
		AST instanceVariableName = null;
		SSQLSelectWithWindowExpr ret = null;

		SSQLStream stream = sourceDecl.stream;
		AggregateContext ctxt = new AggregateContext(app.newExprContext());
		Window window = null;
		List groupEntries = Collections.emptyList();
		CExpr where = null;
		TupleHandle havingHandle = new TupleHandle("SSQLHaving");
		ExprContext havingCtxt = app.newExprContext();
		CExpr having = null;
		CExpr listExpr = null;

		{
			if (inputState.guessing==0) {
				ctxt.addFieldReferences(stream);
			}
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 98:
			{
				groupEntries=groupby_expr_list(_t, ctxt);
				_t = _retTree;
				break;
			}
			case 95:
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

		if (inputState.guessing==0) {
			try {
				// Construction errors are rethrown with the select node's location.
				ret = new SSQLSelectWithWindowExpr(app, sourceDecl, stream, groupEntries);
				ret.setLocationFrom(selectAST);
			} catch (SSQLException e) {
				ExprUtil.throwWithLocation(e, selectAST);
			}
			// The aggregate context is prepared before the target list and where are bound against
			// it.
			ret.setupAggregateContext(ctxt);
		}
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 95:
			{
				AST __t143 = _t;
				foreachToken = _t==ASTNULL ? null :(AST)_t;
				match(_t,95);
				_t = _t.getFirstChild();
				listExpr=simple_expr(_t, ctxt, null);
				_t = _retTree;
				AST tmp40_AST_in = (AST)_t;
				match(_t,20);
				_t = _t.getNextSibling();
				instanceVariableName = _t;
				match(_t,18);
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					// FOREACH is rejected on windowed streams
					if (foreachToken != null) {
						throw new SSQLException(Msg.format("FOREACH only supported on non-windowed streams"), foreachToken); 
					}
				}
				_t = __t143;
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
		TargetList target=target_list(_t);
		_t = _retTree;

		if (inputState.guessing==0) {
			// The target list is bound by the select itself, using the prepared aggregate context.
			ret.setTargetList(target, ctxt);
		}
		{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 3:
			case 99:
			{
				break;
			}
			case 145:
			{
				AST __t150 = _t;
				AST tmp41_AST_in = (AST)_t;
				match(_t,145);
				_t = _t.getFirstChild();
				where=simple_expr(_t, ctxt, null);
				_t = _retTree;
				_t = __t150;
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					ret.setWhere(where);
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
			case 3:
			{
				break;
			}
			case 99:
			{
				AST __t153 = _t;
				AST tmp42_AST_in = (AST)_t;
				match(_t,99);
				_t = _t.getFirstChild();

				if (inputState.guessing==0) {
					// The having context is prepared immediately before the having expression is
					// bound.
					ret.setupHavingContext(havingCtxt);
				}
				having=simple_expr(_t, havingCtxt, null);
				_t = _retTree;
				_t = __t153;
				_t = _t.getNextSibling();

				if (inputState.guessing==0) {
					ret.setHaving(having);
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
		ret_ = ret;
		return ret_;
	}



	/**
	 * Plain select on one stream: GROUP BY and HAVING are rejected, an optional FOREACH injects a
	 * per-item variable into the context, and the result is an SSQLSelectForeach or an
	 * SSQLSelectExpr. The statement is located at the where node when one is present, otherwise at
	 * the select node.
	 */
	public final SSQLAbstractSelect  select_without_window(AST _t,
		SSQLApplication app, AST selectAST, SSQLStream stream
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAbstractSelect  ret;
		
		AST select_without_window_AST_in = (_t == ASTNULL) ? null : _t;
		AST groupby = null;
		AST foreachToken = null;
		AST instanceVariableName = null;
		AST whereToken = null;
		AST having = null;
		ret = null;
		ExprContext exprCtxt = app.newExprContext();
		ArrayList groupEntries = null;
		CExpr listExpr = null;
		CExpr where = null;
		TupleHandle foreachTupleHandle = null;
		
		if( this.inputState.guessing==0 ) {
			exprCtxt.addFieldReferences(stream);
		}
		
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 98:
		{
			groupby = (_t == ASTNULL) ? null : _t;
			groupEntries=groupby_expr_list(_t,exprCtxt);
			_t = _retTree;
			break;
		}
		case 95:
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
		if ( this.inputState.guessing==0 ) {
			if( groupEntries!=null )
			{
				// GROUP BY is rejected after its expressions have been walked and bound.
				throw new SSQLException(Msg.format("GROUP BY only supported on windowed streams"), groupby);
			}
		}
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 95:
		{
			AST __t127 = _t;
			foreachToken = _t==ASTNULL ? null :_t;
			match(_t,95);
			_t = _t.getFirstChild();
			listExpr=simple_expr(_t,exprCtxt, null);
			_t = _retTree;
			AST tmp19_AST_in = (AST)_t;
			match(_t,20);
			_t = _t.getNextSibling();
			instanceVariableName = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( this.inputState.guessing==0 ) {
				// The list expression, its string form and the variable name are registered on the
				// context before the target list and where are read.
				IterateOpTypechecker.injectEachItemIntoExprContext("iterate", exprCtxt, 
					listExpr, listExpr.toString(), instanceVariableName.getText());
					
			}
			_t = __t127;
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
		TargetList target=target_list(_t);
		_t = _retTree;
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 145:
		{
			AST __t129 = _t;
			whereToken = _t==ASTNULL ? null :_t;
			match(_t,145);
			_t = _t.getFirstChild();
			where=simple_expr(_t,exprCtxt, null);
			_t = _retTree;
			_t = __t129;
			_t = _t.getNextSibling();
			break;
		}
		case 3:
		case 99:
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
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 99:
		{
			AST __t131 = _t;
			having = _t==ASTNULL ? null :_t;
			match(_t,99);
			_t = _t.getFirstChild();
			if ( this.inputState.guessing==0 ) {
				// HAVING is rejected as soon as its node matches, without walking its expression.
				throw new SSQLException(Msg.format("HAVING only supported with aggregation"), having);
			}
			_t = __t131;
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
		if ( this.inputState.guessing==0 ) {
					
		        if (foreachToken != null) {
         		// The FOREACH form also receives the list expression and the variable name.
         		ret = (SSQLAbstractSelect) new SSQLSelectForeach(app, stream, exprCtxt, 
        											target, listExpr,
        											instanceVariableName.getText(), where).
        											setLocationFrom(where == null ? selectAST : whereToken);
		        }
			         else {
   	        ret = (SSQLAbstractSelect) new SSQLSelectExpr(app, stream, exprCtxt, target, where).
   	        			setLocationFrom(where == null ? selectAST : whereToken);
		        }
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * group subtree of one or more simple expressions bound in exprCtxt and returned in order.
	 */
	public final ArrayList  groupby_expr_list(AST _t,
		ExprContext exprCtxt
	) throws RecognitionException, SSQLException, TypecheckException {
		ArrayList groupby;
		
		AST groupby_expr_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		groupby = new ArrayList();
		CExpr groupExpr = null;
		
		
		AST __t113 = _t;
		AST tmp20_AST_in = (AST)_t;
		match(_t,98);
		_t = _t.getFirstChild();
		{ // ( ... )+
		int _cnt116=0;
		_loop116:
		do {
			if (_t == null) _t = ASTNULL;
			if ((_tokenSet_3.member(_t.getType()))) {
				groupExpr=simple_expr(_t,exprCtxt, null);
				_t = _retTree;
				if ( this.inputState.guessing==0 ) {
					groupby.add(groupExpr);
				}
			}
			else {
				if ( _cnt116>=1 ) { break _loop116; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt116++;
		} while (true);
		}
		_t = __t113;
		_t = _t.getNextSibling();
		_retTree = _t;
		return groupby;
	}
	
	/**
	 * An optional alias IDENTIFIER, then as, then the stream or subquery; the alias text is passed
	 * down, or null when absent.
	 */
	public final SSQLStream  stream_or_subquery(AST _t,
		SSQLApplication app
	) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream  ret;
		
		AST stream_or_subquery_AST_in = (_t == ASTNULL) ? null : _t;
		AST alias = null;
		ret = null;
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 18:
		{
			alias = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 20:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		
		AST tmp21_AST_in = (AST)_t;
		match(_t,20);
		_t = _t.getNextSibling();
		ret=stream_or_subquery_no_alias(_t,app, alias==null ? null : alias.getText());
		_t = _retTree;
		_retTree = _t;
		return ret;
	}
	
	/**
	 * A SOURCE holding an optional alias, as, and a NAME. The named item must be a table
	 * (Relation) or a stream and must already have a schema. A table's alias defaults to its name,
	 * while a stream keeps a null alias when none is given.
	 */
	public final SSQLAliasedTupleItem  table_source_decl(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLAliasedTupleItem  ret;
		
		AST table_source_decl_AST_in = (_t == ASTNULL) ? null : _t;
		AST source = null;
		AST as = null;
		AST name = null;
		ret = null;
		
		AST __t120 = _t;
		source = _t==ASTNULL ? null :_t;
		match(_t,165);
		_t = _t.getFirstChild();
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 18:
		{
			as = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 20:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp22_AST_in = (AST)_t;
		match(_t,20);
		_t = _t.getNextSibling();
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( this.inputState.guessing==0 ) {
					
					Item  item = app.getItem(name.getText());
					if (item == null)
						throw new SSQLException(new NoSuchComponentException(name.getText()), name);	  
					    
					String alias = as == null ? name.getText() : as.getText();
					Location loc = LocUtil.fromAST(source);
					
        
					if (item instanceof Relation) {
						AppQueryTable table = ((Relation) item).getDelegateAppQueryTable();
						// A table whose schema is not yet defined cannot be used, so a table must
						// be defined before it is referenced.
						if (table.getSchema() == null) {
							throw new SSQLException(Msg.format("Table {0} is used before the schema is defined",
		                                      table.getName()), name);
						}
						ret = new SSQLTable(table, alias, loc);
					}
					else if (item instanceof Stream) {
						Stream  stream = (Stream )item;
						if (stream.getSchema() == null) {
							throw new SSQLException(Msg.format("Stream {0} is used before the schema is defined", 
		                                      stream.getName()), name);
						}
						ret = new SSQLStreamRef(stream, as==null ? null : as.getText(), loc);
					}
					else {
						throw new SSQLException(Msg.format("Unexpected App Item type {0}", 
	                                               item.getClass().getName()), name);
					}
				
		}
		_t = __t120;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Binds the target list in the aggregate context and classifies each entry as aggregate,
	 * simple, both, or neither. Neither is always an error; an entry that is both is accepted; a
	 * simple-only entry fails when group by is present or when another entry aggregates. Example:
	 * with no group by, a plain field next to an aggregate fails.
	 */
	public final List<TargetedExpr>  table_target_list(AST _t,
		AggregateContext ctxt, boolean mustAgg
	) throws RecognitionException, TypecheckException, SSQLException {
		List<TargetedExpr> ret;
		
		AST table_target_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		ret = null;
		
		
		TargetList tl=target_list(_t);
		_t = _retTree;
		if( this.inputState.guessing==0 ) {
			ret = tl.bindExprs(ctxt, null);
			boolean someAgg = false, someSimple = false;
			Location firstSimple = null;
			
			for(TargetedExpr e : ret) {
				boolean isAgg = ctxt.isAggregateExpr(e);
				boolean isSimp = e.isSimpleExpr();
				
				if( isAgg && isSimp ) {
					// ignore, it's ok
				}
				else if( isAgg ) {
					someAgg = true;
				}
				else if( isSimp ) {
					someSimple = true;
					// firstSimple is reassigned on each simple-only entry, so errors point at the
					// last such entry seen.
					firstSimple = e.getLocation();
				}
				else {
					if( mustAgg ) {
						throw new SSQLException("Not a valid aggregate expression", e.getLocation() );
					}
					else {
						throw new SSQLException("Not a valid aggregate or simple expression", e.getLocation() );
					}
				}
				
			}
			
			if( someSimple ) {
				if( mustAgg ) {
					throw new SSQLException("Only aggregate functions and fields that appear in GROUP BY are permitted.", firstSimple );
				}
				else if( someAgg ) {
					throw new SSQLException("Only aggregate functions are permitted if aggregation is happening.", firstSimple );
				}
			}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * An IDENTIFIER with an optional second IDENTIFIER child and an optional asc or desc; the
	 * field name joins the two with a dot, and ascending is used when no direction is given.
	 * Example: t with child x and desc gives t.x descending.
	 */
	public final OrderDefinition.OrderElement  order_by_element(AST _t,
		SSQLTable table, int operations
	) throws RecognitionException, SSQLException {
		OrderDefinition.OrderElement ret;
		
		AST order_by_element_AST_in = (_t == ASTNULL) ? null : _t;
		AST ident1 = null;
		AST ident2 = null;
		ret = null;
		Direction direction = Direction.ASCENDING;
		
		
		AST __t208 = _t;
		ident1 = _t==ASTNULL ? null :_t;
		match(_t,18);
		_t = _t.getFirstChild();
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 18:
		{
			ident2 = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		case 82:
		case 90:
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
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 82:
		{
			AST tmp23_AST_in = (AST)_t;
			match(_t,82);
			_t = _t.getNextSibling();
			if ( this.inputState.guessing==0 ) {
				direction = Direction.ASCENDING;
			}
			break;
		}
		case 90:
		{
			AST tmp24_AST_in = (AST)_t;
			match(_t,90);
			_t = _t.getNextSibling();
			if ( this.inputState.guessing==0 ) {
				direction = Direction.DESCENDING;
			}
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
		_t = __t208;
		_t = _t.getNextSibling();
		if ( this.inputState.guessing==0 ) {
			
	      String field =  ident1.getText() + (ident2 == null ? "" : "." +ident2.getText());	
			ret = new OrderDefinition.OrderElement(field, direction);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * A select node used as the sink of an arrow: the input stream's fields are added, then the
	 * target list and an optional where predicate are read into an SSQLSelectConsumer.
	 */
	public final SSQLStreamConsumer  stream_consumer(AST _t,
		SSQLApplication app, Stream inputStream
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLStreamConsumer  ret;
		
		AST stream_consumer_AST_in = (_t == ASTNULL) ? null : _t;
		AST select = null;
		AST where = null;
		ret = null;
		ExprContext exprCtxt = app.newExprContext();
		CExpr predicate = null;
		
		
		AST __t193 = _t;
		select = _t==ASTNULL ? null :_t;
		match(_t,132);
		_t = _t.getFirstChild();
		if( this.inputState.guessing==0 ) {
			exprCtxt.addFieldReferences(inputStream);
		}
		TargetList target=target_list(_t);
		_t = _retTree;
		{
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 145:
		{
			AST __t196 = _t;
			where = _t==ASTNULL ? null :_t;
			match(_t,145);
			_t = _t.getFirstChild();
			predicate=simple_expr(_t,exprCtxt, null);
			_t = _retTree;
			_t = __t196;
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
		if ( this.inputState.guessing==0 ) {
		  ret = new SSQLSelectConsumer(exprCtxt,	target, predicate).setLocationFrom(select);
		}
		_t = __t193;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * group subtree of one or more IDENTIFIERs, returned as plain names in order.
	 */
	public final ArrayList  groupby_ident_list(AST _t) throws RecognitionException {
		ArrayList groupby;
		
		AST groupby_ident_list_AST_in = (_t == ASTNULL) ? null : _t;
		AST ident = null;
		
		groupby = new ArrayList();
		
		
		AST __t166 = _t;
		AST tmp25_AST_in = (AST)_t;
		match(_t,98);
		_t = _t.getFirstChild();
		{ // ( ... )+
		int _cnt168=0;
		_loop168:
		do {
			if (_t == null) _t = ASTNULL;
			if ((_t.getType()==18)) {
				ident = _t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( this.inputState.guessing==0 ) {
					groupby.add(ident.getText());
				}
			}
			else {
				if ( _cnt168>=1 ) { break _loop168; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt168++;
		} while (true);
		}
		_t = __t166;
		_t = _t.getNextSibling();
		_retTree = _t;
		return groupby;
	}
	
	/**
	 * Looks up a lock set by name; an unknown name is reported at the identifier.
	 */
	public final LockSet  lockset(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException {
		LockSet  ret;
		
		AST lockset_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		ret = null;
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( this.inputState.guessing==0 ) {
					
			ret = app.getLockset(name);
			if (ret == null)
				throw new SSQLException(Msg.format("Could not find LockSet {0}", name.getText()), name);
			      
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a pattern Template recursively: an IDENTIFIER stream named by itself, as with a
	 * stream and an alias, or, and, not, and then (52) combining sub-templates. Locations are
	 * offset by the parse context's outer location.
	 */
	public final Template  pattern_template(AST _t,
		TemplateParseContext ctxt
	) throws RecognitionException, SSQLException, TypecheckException {
		Template  ret;
		
		AST pattern_template_AST_in = (_t == ASTNULL) ? null : _t;
		AST then = null;
		AST or = null;
		AST and = null;
		AST not = null;
		AST as = null;
		AST stream = null;
		AST alias = null;
		AST id = null;
		ret = null;
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 18:
		{
			AST __t246 = _t;
			id = _t==ASTNULL ? null :_t;
			match(_t,18);
			_t = _t.getFirstChild();
			if( this.inputState.guessing==0 ) {
				try {
					// The stream is resolved through the template context; its type errors are
					// reported at the identifier.
					ret = new StreamTemplate(ctxt.getStream(id.getText() ), id.getText());
					ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(),id ));
					
				}
				catch(TypecheckException e) {
					throw new SSQLException(e, LocUtil.fromAST(ctxt.getOuterLocation(),id ));
				}
			}
			_t = __t246;
			_t = _t.getNextSibling();
			break;
		}
		case 20:
		{
			AST __t247 = _t;
			as = _t==ASTNULL ? null :_t;
			match(_t,20);
			_t = _t.getFirstChild();
			stream = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			alias = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if( this.inputState.guessing==0 ) {
				try {
					ret = new StreamTemplate(ctxt.getStream(stream.getText() ), alias.getText());
					ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(),as ));
					
				}
				catch(TypecheckException e) {
					throw new SSQLException(e, LocUtil.fromAST(ctxt.getOuterLocation(),as ));
				}
			}
			_t = __t247;
			_t = _t.getNextSibling();
			break;
		}
		case 27:
		{
			AST __t248 = _t;
			or = _t==ASTNULL ? null :_t;
			match(_t,27);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			Template t2=pattern_template(_t,ctxt);
			_t = _retTree;
			if( this.inputState.guessing==0 ) {
				ret = new OrTemplate(t1,t2);
				ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), or));
				
			}
			_t = __t248;
			_t = _t.getNextSibling();
			break;
		}
		case 28:
		{
			AST __t249 = _t;
			and = _t==ASTNULL ? null :_t;
			match(_t,28);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			Template t2=pattern_template(_t,ctxt);
			_t = _retTree;
			if( this.inputState.guessing==0 ) {
				ret = new AndTemplate(t1,t2);
				ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), and));
				
			}
			_t = __t249;
			_t = _t.getNextSibling();
			break;
		}
		case 44:
		{
			AST __t250 = _t;
			not = _t==ASTNULL ? null :_t;
			match(_t,44);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			if( this.inputState.guessing==0 ) {
				ret = new NotTemplate(t1);
				ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), not));
				
			}
			_t = __t250;
			_t = _t.getNextSibling();
			break;
		}
		case 52:
		{
			AST __t251 = _t;
			then = _t==ASTNULL ? null :_t;
			match(_t,52);
			_t = _t.getFirstChild();
			Template t1=pattern_template(_t,ctxt);
			_t = _retTree;
			Template t2=pattern_template(_t,ctxt);
			_t = _retTree;
			if( this.inputState.guessing==0 ) {
				ret = new ThenTemplate(t1,t2);
				ret.setLocation(LocUtil.fromAST(ctxt.getOuterLocation(), then));
			}
			
			_t = __t251;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Zero or more target expressions read while the node type is in _tokenSet_3, collected in
	 * order.
	 */
	public final List<SBExpr>  expr_list(AST _t) throws RecognitionException, TypecheckException, SSQLException {
		List<SBExpr> exprs;
		
		AST expr_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		exprs = new LinkedList<SBExpr>();
		
		
		{ // ( ... )*
		_loop337:
		do {
			if (_t == null) _t = ASTNULL;
			if ((_tokenSet_3.member(_t.getType()))) {
				expr_list_entry(_t,exprs);
				_t = _retTree;
			}
			else {
				break _loop337;
			}
			
		} while (true);
		}
		_retTree = _t;
		return exprs;
	}
	
	public final void expr_list_entry(AST _t,
		List<SBExpr> exprs
	) throws RecognitionException, TypecheckException, SSQLException {
		
		AST expr_list_entry_AST_in = (_t == ASTNULL) ? null : _t;
		AsTarget target = null;
		SBExpr expr = null;
		
		expr=target(_t,null);
		_t = _retTree;
		if( this.inputState.guessing==0 ) {
			exprs.add(expr);
		}
		_retTree = _t;
	}
	
	
	


	/**
	 * Bound expressions pass through. An unbound star expression is wrapped as UnboundAs with a
	 * StarTarget, and a star expression that already has a name is rejected; other unbound
	 * expressions pass through unchanged.
	 */
	public final SBExpr   target(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST target_AST_in = (_t == ASTNULL) ? null : _t;
		
		ret = null;
		SBExpr t;
		
		t=expr(_t, outerLoc);
		_t = _retTree;
		
		if ( inputState.guessing == 0 ) {
			if(t.isBound()) {
				ret = t;
			} else {
				UnboundExpr unbound = (UnboundExpr)t;
				LocatedString name = unbound.getName();
				if(unbound.isStarExpr()) {
					if(name != null) {
						throw new ExprException("Alias for * must contain *", t.getLocation());
					}
					ret = new UnboundAs(unbound, new StarTarget(unbound.getLocation()));
				} else {
					ret = unbound;
				}
			}
		}
		
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Plain expressions include a field; the declare, except, replace and set prefixes route to
	 * declareField, removeField, replaceField and setField. except is followed by a qualified name
	 * rather than an expression.
	 */
	public final void target_list_entry(AST _t, TargetList tl) throws RecognitionException, TypecheckException, SSQLException {
		
		AST target_list_entry_AST_in = (_t == ASTNULL) ? null : _t;
		
		AsTarget target=null;
		SBExpr expr=null;
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 4:
		case 5:
		case 7:
		case 8:
		case 14:
		case 15:
		case 17:
		case 18:
		case 20:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			expr=target(_t, null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.includeField(expr.getTarget(), expr);
			}
			break;
		}
		case 87:
		{
			AST tmp6_AST_in = (AST)_t;
			match(_t,87);
			_t = _t.getNextSibling();
			expr=target(_t, null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.declareField(expr.getTarget(), expr);
			}
			break;
		}
		case 94:
		{
			AST tmp7_AST_in = (AST)_t;
			match(_t,94);
			_t = _t.getNextSibling();
			target=qualified_name(_t, null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.removeField(target);
			}
			break;
		}
		case 129:
		{
			AST tmp8_AST_in = (AST)_t;
			match(_t,129);
			_t = _t.getNextSibling();
			expr=target(_t, null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.replaceField(expr.getTarget(), expr);
			}
			break;
		}
		case 133:
		{
			AST tmp9_AST_in = (AST)_t;
			match(_t,133);
			_t = _t.getNextSibling();
			expr=target(_t, null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				tl.setField(expr.getTarget(), expr);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
	}
	
	/**
	 * A base name, or a QUALIFIER with a left IDENTIFIER and a nested qualified name, so each
	 * qualifier level nests one QualifiedAsTarget around the rest.
	 */
	public final AsTarget  qualified_name(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		AsTarget ret;
		
		AST qualified_name_AST_in = (_t == ASTNULL) ? null : _t;
		AST left=null;
		AST q = qualified_name_AST_in;
		Location loc = LocUtil.fromAST(outerLoc, q); 
		
		ret = null;
		AsTarget right=null;
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 8:
		case 11:
		case 18:
		{
			ret=base_name(_t, outerLoc);
			_t = _retTree;
			break;
		}
		case 13:
		{
			AST __t53 = _t;
			AST tmp10_AST_in = (AST)_t;
			match(_t,13);
			_t = _t.getFirstChild();
			left = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			right=qualified_name(_t, outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new QualifiedAsTarget(LocUtil.wrap(outerLoc, left), right);
			}
			_t = __t53;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Looks up a stream by IDENTIFIER through app's validated lookup.
	 */
	public final Stream  stream(AST _t, SSQLApplication app) throws RecognitionException, SSQLException {
		Stream ret;
		
		AST stream_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		ret = null;
		
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = app.getValidatedStream(name);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Wraps any stream expression as an unaliased subquery.
	 */
	public final SSQLStream  subquery(AST _t, SSQLApplication app) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST subquery_AST_in = (_t == ASTNULL) ? null : _t;
		
		ret = null;
		SSQLExpression expr=null;
		
		expr=stream_expression(_t, app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = new SSQLStreamSubQuery(expr, null);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a binary UnboundOp from an infix node with a numeric rank per operator: or 30, and
	 * 40, GENERAL_INFIX 45, NE 50, EQ and EQ3 55, LANGLE, LE, RANGLE and GE 60, PLUS and MINUS 70,
	 * TIMES, DIV and MOD 80. Only GENERAL_INFIX also puts its node text into the ExprToken.
	 */
	public final SBExpr   infix_operator_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST infix_operator_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST b = infix_operator_expr_AST_in;
		// The token starts from the node type and the rank from Double.MAX_VALUE; each case that
		// matches overwrites the rank.
		ExprToken type = new ExprToken(b.getType()); double p = Double.MAX_VALUE;  
		
		ret = null;
		if (_t == null) _t = ASTNULL;
		SBExpr l,r;
		
		
		switch ( _t.getType() ) {
		case 14:
		{
			AST __t11 = _t;
			AST tmp11_AST_in = (AST)_t;
			match(_t,14);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				type = new ExprToken(b.getType(), b.getText()); p=45.0;
			}
			_t = __t11;
			_t = _t.getNextSibling();
			break;
		}
		case 17:
		{
			AST __t12 = _t;
			AST tmp12_AST_in = (AST)_t;
			match(_t,17);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t12;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=80.0;
			}
			break;
		}
		case 27:
		{
			AST __t13 = _t;
			AST tmp13_AST_in = (AST)_t;
			match(_t,27);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t13;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=30.0;
			}
			break;
		}
		case 28:
		{
			AST __t14 = _t;
			AST tmp14_AST_in = (AST)_t;
			match(_t,28);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t14;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=40.0;
			}
			break;
		}
		case 29:
		{
			AST __t15 = _t;
			AST tmp15_AST_in = (AST)_t;
			match(_t,29);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t15;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=50.0;
			}
			break;
		}
		case 30:
		{
			AST __t16 = _t;
			AST tmp16_AST_in = (AST)_t;
			match(_t,30);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t16;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=55.0;
			}
			break;
		}
		case 32:
		{
			AST __t17 = _t;
			AST tmp17_AST_in = (AST)_t;
			match(_t,32);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t17;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=55.0;
			}
			break;
		}
		case 33:
		{
			AST __t18 = _t;
			AST tmp18_AST_in = (AST)_t;
			match(_t,33);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t18;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=60.0;
			}
			break;
		}
		case 35:
		{
			AST __t20 = _t;
			AST tmp19_AST_in = (AST)_t;
			match(_t,35);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t20;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=60.0;
			}
			break;
		}
		case 34:
		{
			AST __t19 = _t;
			AST tmp20_AST_in = (AST)_t;
			match(_t,34);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t19;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=60.0;
			}
			break;
		}
		case 36:
		{
			AST __t21 = _t;
			AST tmp21_AST_in = (AST)_t;
			match(_t,36);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t21;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=60.0;
			}
			break;
		}
		case 38:
		{
			AST __t22 = _t;
			AST tmp22_AST_in = (AST)_t;
			match(_t,38);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t22;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=70.0;
			}
			break;
		}
		case 39:
		{
			AST __t23 = _t;
			AST tmp23_AST_in = (AST)_t;
			match(_t,39);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t23;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=70.0;
			}
			break;
		}
		case 40:
		{
			AST __t24 = _t;
			AST tmp24_AST_in = (AST)_t;
			match(_t,40);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t24;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=80.0;
			}
			break;
		}
		case 41:
		{
			AST __t25 = _t;
			AST tmp25_AST_in = (AST)_t;
			match(_t,41);
			_t = _t.getFirstChild();
			l=expr(_t, outerLoc);
			_t = _retTree;
			r=expr(_t, outerLoc);
			_t = _retTree;
			_t = __t25;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p=80.0;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if ( inputState.guessing==0 ) {
			ret = new UnboundOp(type, Arrays.asList(new SBExpr[] { l, r }), LocUtil.fromAST(outerLoc, b), null, p);
		}
		_retTree = _t;
		return ret;
	}
	
	public final SBExpr   capturenull_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST capturenull_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST idx = null;
		
		ret = null;
		Location loc = LocUtil.fromAST(outerLoc, capturenull_expr_AST_in);
		
		AST __t27 = _t;
		AST tmp26_AST_in = (AST)_t;
		match(_t,7);
		_t = _t.getFirstChild();
		idx = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t27;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// The capture name keeps its location, offset by the outer location.
			ret = new UnboundCaptureNull(LocUtil.wrap(outerLoc, idx)); 
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * if, condition, then-value and else-value: three child expressions combined into one
	 * UnboundOp of type 51 with rank 20.
	 */
	public final SBExpr   if_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST if_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST ifToken=null;
		AST a = if_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc, a);
		
		ret = null;
		
		AST __t29 = _t;
		ifToken = _t==ASTNULL ? null :(AST)_t;
		match(_t,51);
		_t = _t.getFirstChild();
		SBExpr l,r,e;
		l=expr(_t,outerLoc);
		_t = _retTree;
		r=expr(_t,outerLoc);
		_t = _retTree;
		e=expr(_t,outerLoc);
		_t = _retTree;
		_t = __t29;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = new UnboundOp(new ExprToken(51), Arrays.asList(new SBExpr[] { l, r, e }), loc, null, 20.0); 
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * UNARY holding PLUS, MINUS or not and an operand, built as a rank-100 UnboundOp. A MINUS
	 * directly before an INTEGER literal is folded into a negative constant instead of an
	 * operator.
	 */
	public final SBExpr   unary_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST unary_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST uplus = null;
		AST uminus = null;
		AST iival = null;
		AST unot = null;
		
		ret = null;
		SBExpr r=null;
		ExprToken type = null;
		Location loc = LocUtil.fromAST(outerLoc, unary_expr_AST_in);
		
		AST __t31 = _t;
		AST tmp27_AST_in = (AST)_t;
		match(_t,5);
		_t = _t.getFirstChild();
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 38:
		{
			uplus = _t;
			match(_t,38);
			_t = _t.getNextSibling();
			r=expr(_t, outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				type = new ExprToken(38);
			}
			break;
		}
		case 39:
		{
			uminus = _t;
			match(_t,39);
			_t = _t.getNextSibling();
			
			// a minus directly before an integer literal becomes a negative constant
			boolean synPredMatched34 = false;
			if (_t == null) _t = ASTNULL;
			if (((_t.getType()==45))) {
				AST __t34 = _t;
				synPredMatched34 = true;
				inputState.guessing++;
				try {
					{
					AST tmp28_AST_in = (AST)_t;
					match(_t,45);
					_t = _t.getNextSibling();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched34 = false;
				}
				_t = __t34;
				inputState.guessing--;
			}
			if ( synPredMatched34 ) {
				iival = _t;
				match(_t,45);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					// Example: MINUS over an INTEGER with text 5 yields the constant built from
					// the text -5, not an operator applied to 5.
					ret = ExprUtil.makeIntOrLong(LocUtil.wrap("-" + iival.getText(), LocUtil.fromAST(outerLoc, iival)));
				}
			}
			else if ((_tokenSet_3.member(_t.getType()))) {
				r=expr(_t, outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					type = new ExprToken(39);
				}
			}
			else {
				throw new NoViableAltException(_t);
			}
			
			break;
		}
		case 44:
		{
			unot = _t;
			match(_t,44);
			_t = _t.getNextSibling();
			r=expr(_t, outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				type = new ExprToken(44);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if ( inputState.guessing==0 ) {
			if(ret == null) {
				// ret is still null unless the negative-literal fold built a constant, so the
				// operator is built only for the other cases.
				ret = new UnboundOp(type, Arrays.asList(new SBExpr[] { r }), loc, null, 100.0);
			}
		}
		_t = __t31;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * IDENTIFIER becomes a field reference and STAR an unqualified star; DOLLARCURLY followed by
	 * an IDENTIFIER is always reported as a reference to an undefined parameter.
	 */
	public final SBExpr   variable_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST variable_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		AST name = null;
		
		ret = null;
		Location loc = LocUtil.fromAST(outerLoc, variable_expr_AST_in);
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 18:
		{
			id = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new UnboundFieldReference(LocUtil.wrap(outerLoc, id));
			}
			break;
		}
		case 8:
		{
			AST tmp29_AST_in = (AST)_t;
			match(_t,8);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new UnboundStar(null, loc);
			}
			break;
		}
		case 58:
		{
			AST tmp30_AST_in = (AST)_t;
			match(_t,58);
			_t = _t.getNextSibling();
			name = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				throw new ExprException(Msg.format("Reference to undefined parameter: \"{0}\"", name.getText()), LocUtil.fromAST(outerLoc, name));
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Turns a literal node into a constant value through ExprUtil: INTEGER, LONG, DOUBLE,
	 * STRING_LITERAL, true, false and null, each with its location offset by the outer location.
	 */
	public final CValue   constant(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		CValue ret;
		
		AST constant_AST_in = (_t == ASTNULL) ? null : _t;
		AST ival = null;
		AST lval = null;
		AST fval = null;
		AST sval = null;
		AST tokenTrue = null;
		AST tokenFalse = null;
		AST nullToken = null;
		
		ret = null;
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType() ) {
		case 45:
		{
			ival = _t;
			match(_t,45);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseInt(outerLoc, ival);
			}
			break;
		}
		case 46:
		{
			lval = _t;
			match(_t,46);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseLong(outerLoc, lval);
			}
			break;
		}
		case 4:
		{
			fval = _t;
			match(_t,4);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseDouble(outerLoc, fval);
			}
			break;
		}
		case 47:
		{
			sval = _t;
			match(_t,47);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseString(outerLoc, sval);
			}
			break;
		}
		case 48:
		{
			tokenTrue = _t;
			match(_t,48);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseTrue(outerLoc, tokenTrue);
			}
			break;
		}
		case 49:
		{
			tokenFalse = _t;
			match(_t,49);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseFalse(outerLoc, tokenFalse);
			}
			break;
		}
		case 50:
		{
			nullToken = _t;
			match(_t,50);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseNull(outerLoc, nullToken);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	
	

  public final SBExpr  between_expr(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST between_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST b = null;
    SBExpr x, y, z;
    
    Location exprLoc = LocUtil.fromAST(loc,between_expr_AST_in);
    
    AST __t928 = _t;
    b = (_t == ASTNULL) ? null : (AST)_t;
    match(_t,37); // "between"
    _t = _t.getFirstChild();
    x=expr(_t, loc);
    _t = _retTree;
    y=expr(_t, loc);
    _t = _retTree;
    z=expr(_t, loc);
    _t = _retTree;
    _t = __t928;
    _t = _t.getNextSibling();
    
    if ( inputState.guessing==0 ) {
      
      // x BETWEEN y AND z  ==>  (y <= x) AND (x <= z)
      Sugar sugar = new Sugar(b.getText(), x,y, z);
      // Both comparisons use LE (34) and the combining operator is and (28), each carrying the
      // Sugar so the original form can be recovered. Example: x 3, y 1, z 5 gives (1 LE 3) and (3
      // LE 5).
      SBExpr left = new UnboundOp(new ExprToken(34), Arrays.asList(new SBExpr[] {y, x}), exprLoc, sugar, 60d);
      SBExpr right = new UnboundOp(new ExprToken(34), Arrays.asList(new SBExpr[] {x, z}), exprLoc, sugar, 60d);
      ret =  new UnboundOp(new ExprToken(28), Arrays.asList(new SBExpr[] {left, right}), exprLoc, sugar, 60d);
      // The string form is rebuilt from x, the between node, y and z.
      ret.setStringRep("(" + x + " " + b + " " + y +" AND " + z +")");
      
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * An expression followed by a qualified name, turned into a targeted expression unconditionally.
   */
  public final SBExpr  as_expr(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    SBExpr x;  AsTarget n = null;
    
    LocUtil.fromAST(loc,as_expr_AST_in);
    
    AST __t941 = _t;
    match(_t,20); // "as"
    _t = _t.getFirstChild();
    x=expr(_t, loc);
    _t = _retTree;
    n=qualified_name(_t, loc);
    _t = _retTree;
    _t = __t941;
    _t = _t.getNextSibling();
    
    if ( inputState.guessing==0 ) {
      ret = x.unconditionallyCreateTargetedExpr(n);
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * LITERAL_LIST with zero or more expressions, collected in order into an UnboundListLiteral.
   */
  public final SBExpr  literal_list(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST literal_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    List<SBExpr> literals = new ArrayList<SBExpr>();  SBExpr e = null;
    
    AST __t920 = _t;
    match(_t,15); // LITERAL_LIST
    _t = _t.getFirstChild();
    {
      _loop920:
      do {
        if (_t==null) _t=ASTNULL;
        if ((_tokenSet_3.member(_t.getType()))) {
          e=expr(_t, loc);
          _t = _retTree;
          
          if ( inputState.guessing==0 ) {
            
            literals.add(e);
            
          }
        }
        else {
          break _loop920;
        }
        
      } while (true);
    }
    _t = __t920;
    _t = _t.getNextSibling();
    
    if ( inputState.guessing==0 ) {
      
      ret = new UnboundListLiteral(LocUtil.fromAST(loc, literal_list_AST_in), literals); 
      
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * One selector after a base. FUNCTIONCALL, arguments and RPAREN make a call; LBRACKET, an index
   * and RBRACKET make an element reference; DOT with an IDENTIFIER makes a member reference; DOT
   * with STAR makes a star over the base.
   */
  public final SBExpr  selector_expr(AST _t, SBExpr base, Location baseLoc ) throws RecognitionException, ExprException {
    SBExpr ret = null;
    
    AST selector_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST i = null;
    AST a = null;
    AST r = null;
    AST m = null;
    SBExpr child = null;
    
    ArrayList<SBExpr> parms = new ArrayList<SBExpr>();
    SBExpr  e=null;
    
    
    if (_t==null) _t=ASTNULL;
    switch ( _t.getType() ) {
      case 6: // FUNCTIONCALL
      {
        i = _t;
        match(_t,6);
        _t = _t.getNextSibling();
        {
          _loop249:
          do {
            if (_t==null) _t=ASTNULL;
            if ((_tokenSet_3.member(_t.getType()))) {
              e=expr(_t, baseLoc);
              _t = _retTree;
              
              if ( inputState.guessing==0 ) {
                
                parms.add(e);
                
              }
            }
            else {
              break _loop249;
            }
            
          } while (true);
        }
        a = _t;
        match(_t,25); // RPAREN
        _t = _t.getNextSibling();
        
        if ( inputState.guessing==0 ) {
          
          // The call's location spans the arguments, the base and the closing parenthesis.
          List<LocatedItem> toBound = new ArrayList<LocatedItem>(parms);
          toBound.add(base);
          toBound.add(LocUtil.fromAST(baseLoc, a));
          ret = new UnboundFunctionCall(parms, base, Location.superSet(toBound));
          
        }
        break;
      }
      case 42: // LBRACKET
      {
        a = _t;
        match(_t,42);
        _t = _t.getNextSibling();
        child=expr(_t, baseLoc);
        _t = _retTree;
        r = _t;
        match(_t,43); // RBRACKET
        _t = _t.getNextSibling();
        
        if ( inputState.guessing==0 ) {
          ret = new UnboundElementReference(base, child);
        }
        break;
      }
      
      case 19: // DOT
      {
        m = _t;
        match(_t,19);
        _t = _t.getNextSibling();
        {
          if (_t==null) _t=ASTNULL;
          switch ( _t.getType() ) {
            case 18: // IDENTIFIER
            {
              i = _t;
              match(_t,18);
              _t = _t.getNextSibling();
              
              if ( inputState.guessing==0 ) {
                ret = new UnboundMemberReference(base, LocUtil.wrap(i.getText(),  LocUtil.fromAST(baseLoc, i)));
              }
              break;
            }
            case 8: // STAR
            {
              a = _t;
              match(_t,8);
              _t = _t.getNextSibling();
              
              if ( inputState.guessing==0 ) {
                ret = new UnboundStar(base, LocUtil.fromAST(baseLoc, a));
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
      default:
      {
        throw new NoViableAltException(_t);
      }
    }
    _retTree = _t;
    return ret;
  }
  
  /**
   * An expression followed by zero or more as names; only the last name is kept, since it is
   * overwritten on each pass, and without one the expression is returned unchanged.
   */
  public final SBExpr  optional_as_expr(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST optional_as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST a = null;
    SBExpr x;  AsTarget n = null;
    
    LocUtil.fromAST(loc,optional_as_expr_AST_in);
    
    x=expr(_t, loc);
    _t = _retTree;
    {
      _loop240:
      do {
        if (_t==null) _t=ASTNULL;
        if ((_t.getType()==20)) { // "as"
          a = _t;
          match(_t,20);
          _t = _t.getNextSibling();
          n=qualified_name(_t, loc);
          _t = _retTree;
        }
        else {
          break _loop240;
        }
        
      } while (true);
    }
    
    if ( inputState.guessing==0 ) {
      
      if(n == null)
      {
        ret = x;
      }
      else
      {
        ret = x.unconditionallyCreateTargetedExpr(n);
      }
      
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * Function body: one or more expressions or AT definitions, each optionally followed by any
   * number of SEMICOLONs, collected in order into an UnboundFunctionBody.
   */
  public final SBExpr  body_expr(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST body_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST c = null;
    
    Location exprLoc = LocUtil.fromAST(loc,body_expr_AST_in);
    
    SBExpr x = null;  List<SBExpr> bodyExpressions = new LinkedList<SBExpr>();
    
    {
      int _cnt208=0;
      _loop208:
      do {
        if (_t==null) _t=ASTNULL;
        if ((_tokenSet_5.member(_t.getType()))) {
          {
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType() ) {
              case 4:
              case 5:
              case 7:
              case 8:
              case 14:
              case 15:
              case 17:
              case 18:
              case 20:
              case 27:
              case 28:
              case 29:
              case 30:
              case 32:
              case 33:
              case 34:
              case 35:
              case 36:
              case 37:
              case 38:
              case 39:
              case 40:
              case 41:
              case 45:
              case 46:
              case 47:
              case 48:
              case 49:
              case 50:
              case 51:
              case 54:
              case 58:
              {
                x=expr(_t, loc);
                _t = _retTree;
                break;
              }
              case 22: // AT, starts a definition
              {
                x=def_expr(_t, loc);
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
            
            bodyExpressions.add(x);
            
          }
          {
            _loop207:
            do {
              if (_t==null) _t=ASTNULL;
              if ((_t.getType()==26)) { // SEMICOLON
                c = _t;
                match(_t,26);
                _t = _t.getNextSibling();
              }
              else {
                break _loop207;
              }
              
            } while (true);
          }
        }
        else {
          if ( _cnt208>=1 ) { break _loop208; } else {throw new NoViableAltException(_t);}
        }
        
        _cnt208++;
      } while (true);
    }
    
    if ( inputState.guessing==0 ) {
      
      ret = new UnboundFunctionBody(exprLoc, bodyExpressions); 
      
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * AT, define, LPAREN, then one or more COMMA-separated as expressions and RPAREN, collected in
   * order into an UnboundDefExpr.
   */
  public final SBExpr  def_expr(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST def_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST a = null;
    AST d = null;
    AST lp = null;
    SBExpr x;  List<SBExpr> defExprs = new LinkedList<SBExpr>();  AST rp;
    
    Location exprLoc = LocUtil.fromAST(loc,def_expr_AST_in);
    
    a = _t;
    match(_t,22); // AT
    _t = _t.getNextSibling();
    d = _t;
    match(_t,23); // "define"
    _t = _t.getNextSibling();
    lp = _t;
    match(_t,24); // LPAREN
    _t = _t.getNextSibling();
    x=as_expr(_t, loc);
    _t = _retTree;
    
    if ( inputState.guessing==0 ) {
      defExprs.add(x);
    }
    
    {
      _loop211:
      do {
        if (_t==null) _t=ASTNULL;
        if ((_t.getType()==21)) { // COMMA
          a = _t;
          match(_t,21);
          _t = _t.getNextSibling();
          x=as_expr(_t, loc);
          _t = _retTree;
          
          if ( inputState.guessing==0 ) {
            defExprs.add(x);
          }
        }
        else {
          break _loop211;
        }
        
      } while (true);
    }
    rp = _t;
    match(_t,25); // RPAREN
    _t = _t.getNextSibling();
    
    if ( inputState.guessing==0 ) {
      
      ret = new UnboundDefExpr(exprLoc, defExprs); 
      
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * An IDENTIFIER becomes a NamedAsTarget after being wrapped as a valid identifier; otherwise an
   * optional PREFIX, a STAR and an optional SUFFIX form a StarTarget. The long label list is what
   * may follow a star without a suffix.
   */
  public final AsTarget  base_name(AST _t, Location loc ) throws RecognitionException, ExprException {
    AsTarget n = null ;;
    
    AST base_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST c = null;
    AST s = null;
    
    Location exprLoc = LocUtil.fromAST(loc,base_name_AST_in);
    
    LocatedString p = null; LocatedString su = null;
    
    if (_t==null) _t=ASTNULL;
    switch ( _t.getType() ) {
      case 18: // IDENTIFIER
      {
        c = _t;
        match(_t,18);
        _t = _t.getNextSibling();
        
        if ( inputState.guessing==0 ) {
          n = new NamedAsTarget(LocUtil.wrapValidIdentifier(loc, c));
        }
        break;
      }
      case 11: // PREFIX
      case 8: // STAR
      {
        {
          if (_t==null) _t=ASTNULL;
          switch ( _t.getType() ) {
            case 11:
            {
              c = _t;
              match(_t,11);
              _t = _t.getNextSibling();
              
              if ( inputState.guessing==0 ) {
                p = LocUtil.wrap(loc, c);
              }
              break;
            }
            case 8:
            {
              break;
            }
            default:
            {
              throw new NoViableAltException(_t);
            }
          }
        }
        s = _t;
        match(_t,8);
        _t = _t.getNextSibling();
        {
          if (_t==null) _t=ASTNULL;
          switch ( _t.getType() ) {
            case 12: // SUFFIX
            {
              c = _t;
              match(_t,12);
              _t = _t.getNextSibling();
              
              if ( inputState.guessing==0 ) {
                su = LocUtil.wrap(loc, c);
              }
              break;
            }
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
            case 27:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 54:
            case 58:
            case 87:
            case 94:
            case 129:
            case 133:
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
          
          n = new StarTarget(exprLoc, p, su); 
          
        }
        break;
      }
      default:
      {
        throw new NoViableAltException(_t);
      }
    }
    _retTree = _t;
    return n;
  }
  
  /**
   * extends, then one or more parents, each a named schema IDENTIFIER or an inline
   * SCHEMA_DEFINITION whose IR name and location label the parent.
   */
  public final ParentSchemasIr  parent_schemas_list(AST _t, Location loc ) throws RecognitionException, ExprException {
    ParentSchemasIr ret = null ;;
    
    AST parent_schemas_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST c = null;
    AST l = null;
    
    
    ret = new ParentSchemasIr(LocUtil.wrap(parent_schemas_list_AST_in));
    SchemaIr scm = null;  ParentSchemaIr par = null;
    
    
    inheritance(_t);
    _t = _retTree;
    {
      int _cnt291=0;
      _loop291:
      do {
        if (_t==null) _t=ASTNULL;
        if (((_t.getType()==16||_t.getType()==18))) {
          if (_t==null) _t=ASTNULL;
          switch ( _t.getType() ) {
            case 18: // IDENTIFIER, a named parent schema
            {
              l = _t;
              match(_t,18);
              _t = _t.getNextSibling();
              
              if ( inputState.guessing==0 ) {
                par = new ParentSchemaIr(LocUtil.wrap(l), LocUtil.wrap(l));
              }
              break;
            }
            case 16: // SCHEMA_DEFINITION, an inline parent schema
            {
              c = _t == ASTNULL ? null : (AST)_t;
              scm=schema_def(_t, loc, null);
              _t = _retTree;
              
              if ( inputState.guessing==0 ) {
                
                par = new ParentSchemaIr(LocUtil.wrap(c), LocUtil.wrap(scm.getName(), scm.getLocation()));
                
              }
              break;
            }
            default:
            {
              throw new NoViableAltException(_t);
            }
          }
          
          if ( inputState.guessing==0 ) {
            ret.add(par);
          }
        }
        else {
          if ( _cnt291>=1 ) { break _loop291; } else {throw new NoViableAltException(_t);}
        }
        
        _cnt291++;
      } while (true);
    }
    _retTree = _t;
    return ret;
  }
  
  /**
   * Matches the extends keyword (59) and nothing else.
   */
  public final void inheritance(AST _t) throws RecognitionException {
    
    AST inheritance_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST i = null;
    
    i = _t;
    match(_t,59); // "extends"
    _t = _t.getNextSibling();
    _retTree = _t;
  }
  
  
  /**
   * Index equals node type: this table makes the numeric case labels readable and supplies the
   * names ANTLR prints in diagnostics.
   */
  public static final String[] _tokenNames = {
    "<0>",
    "EOF",
    "<2>",
    "NULL_TREE_LOOKAHEAD",
    "DOUBLE",
    "UNARY",
    "FUNCTIONCALL",
    "CAPTURENULL",
    "STAR",
    "AS_STAR",
    "NO_FIX",
    "PREFIX",
    "SUFFIX",
    "QUALIFIER",
    "GENERAL_INFIX",
    "LITERAL_LIST",
    "SCHEMA_DEFINITION",
    "TIMES",
    "IDENTIFIER",
    "DOT",
    "\"as\"",
    "COMMA",
    "AT",
    "\"define\"",
    "LPAREN",
    "RPAREN",
    "SEMICOLON",
    "\"or\"",
    "\"and\"",
    "NE",
    "EQ",
    "EQ1",
    "EQ3",
    "LANGLE",
    "LE",
    "RANGLE",
    "GE",
    "\"between\"",
    "PLUS",
    "MINUS",
    "DIV",
    "MOD",
    "LBRACKET",
    "RBRACKET",
    "\"not\"",
    "INTEGER",
    "LONG",
    "STRING_LITERAL",
    "\"true\"",
    "\"false\"",
    "\"null\"",
    "\"if\"",
    "\"then\"",
    "\"else\"",
    "\"function\"",
    "\"cacheable\"",
    "LCURLY",
    "RCURLY",
    "DOLLARCURLY",
    "\"extends\"",
    "SL_COMMENT",
    "ML_COMMENT",
    "WS",
    "THEN_ARROW",
    "CLIKE_AND",
    "CLIKE_OR",
    "CLIKE_NOT",
    "DIGIT",
    "HEX_DIGIT",
    "HEX_INTEGER_LITERAL",
    "BIN_INTEGER_LITERAL",
    "OCT_INTEGER_LITERAL",
    "DEC_INTEGER_LITERAL",
    "LITERAL_SUFFIX",
    "LITERAL_CONTENTS",
    "NEWLINE_IN_STRING",
    "ESCAPED_CHAR",
    "ALPHA",
    "EXPONENT",
    "\"advance\"",
    "\"always\"",
    "\"apply\"",
    "\"asc\"",
    "\"bsort\"",
    "\"by\"",
    "\"create\"",
    "\"constant\"",
    "\"declare\"",
    "\"default\"",
    "\"delete\"",
    "\"desc\"",
    "\"duplicate\"",
    "\"error\"",
    "\"every\"",
    "\"except\"",
    "\"foreach\"",
    "\"from\"",
    "\"gather\"",
    "\"group\"",
    "\"having\"",
    "\"heartbeat\"",
    "\"implements\"",
    "\"import\"",
    "\"index\"",
    "\"input\"",
    "\"insert\"",
    "\"into\"",
    "\"join\"",
    "\"limit\"",
    "\"lock\"",
    "\"lockset\"",
    "\"key\"",
    "\"materialized\"",
    "\"merge\"",
    "\"metronome\"",
    "\"offset\"",
    "\"on\"",
    "\"order\"",
    "\"outer\"",
    "\"output\"",
    "\"parallel\"",
    "\"parameters\"",
    "\"partition\"",
    "\"pattern\"",
    "\"primary\"",
    "\"secondary\"",
    "\"predicate\"",
    "\"private\"",
    "\"public\"",
    "\"replace\"",
    "\"returning\"",
    "\"schema\"",
    "\"select\"",
    "\"set\"",
    "\"size\"",
    "\"slack\"",
    "\"stream\"",
    "\"table\"",
    "\"timeout\"",
    "\"truncate\"",
    "\"tuples\"",
    "\"union\"",
    "\"unlock\"",
    "\"update\"",
    "\"using\"",
    "\"where\"",
    "\"window\"",
    "\"with\"",
    "\"within\"",
    "\"valid\"",
    "\"vjoin\"",
    "ARROW",
    "APPLY_JDBC",
    "TABLE_DEFINITION",
    "COLUMN",
    "COLUMN_LIST",
    "DOTSTAR",
    "INSTANCES",
    "ID",
    "TARGET_LIST",
    "PARAM_DEF",
    "PARTIAL",
    "SELECT_WITH_PATTERN",
    "SELECT_WITH_TABLE",
    "SELECT_WITH_TUPLE_JOIN",
    "SOURCE",
    "SOURCE_WITH_WINDOW_DECL",
    "FUNCTIONCALL_STAR",
    "TIME",
    "OPEN",
    "CLOSE",
    "EMIT",
    "TABLE_SCHEMA"
  };
  
  /**
   * Each long holds 64 membership bits, word i covering types 64*i to 64*i+63, and BitSet.member
   * tests the bit for a node type; the same layout applies to every mk_tokenSet method below.
   */
  private static final long[] mk_tokenSet_0() {
    long[] data = { 0L, 7009430798336L, 25266178L, 0L, 0L, 0L};
    return data;
  }
  private static final long[] mk_tokenSet_1() {
    long[] data = { 0L, 2199056809984L, 34818L, 0L, 0L, 0L};
    return data;
  }
  private static final long[] mk_tokenSet_2() {
    long[] data = { 310717585682776496L, 1082130432L, 34L, 0L, 0L, 0L};
    return data;
  }
  private static final long[] mk_tokenSet_3() {
    long[] data = { 310717585682776496L, 0L, 0L};
    return data;
  }
  private static final long[] mk_tokenSet_4() {
    long[] data = { 262144L, 598211637542912L, 120271691796L, 0L, 0L, 0L};
    return data;
  }
  private static final long[] mk_tokenSet_5() {
    long[] data = { 310717585686970800L, 0L, 0L};
    return data;
  }
  /**
   * Lookahead set tested by body_expr to decide whether another body item follows.
   */
  public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
  

}
