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

public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());

public StreamSQLWalker() {
	tokenNames = _tokenNames;
}

	public final void application(AST _t,
		SSQLApplication app
	) throws RecognitionException, StreamBaseException {
		
		// Errors from individual statements are collected so that every statement is typechecked
		// before anything is reported.
		AST application_AST_in = (_t == ASTNULL) ? null : _t;
		AST s = null;
		
		SSQLStatement stmt = null;
		ArrayList<StreamBaseException> errors = new ArrayList<StreamBaseException>();
		
		
		{
		_loop3:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_0.member(_t.getType()))) {
				try      {
					s = (_t == ASTNULL) ? null : _t;
					stmt=statement(_t,app);
					_t = _retTree;
				}
				catch (StreamBaseException ex){
					if (inputState.guessing!=0) {
						throw ex;
					}
					errors.add(ex);				
					Msg.debug(ex);
					
					// find the next simple statement
					while((_t != null) 
					       && (_t.getType() != 26)){
					    _t = _t.getNextSibling();
					}
					
				}
				if ( inputState.guessing==0 ) {
					
					// A non-null stmt only comes from a successful statement call. After a
					// failure, the cursor rests on the type-26 node, and the else branch steps
					// past it.
					if(stmt != null){
					 try {
					        app.add(stmt);
					 } catch (StreamBaseException ex) {
					   Msg.debug(ex);
					   errors.add(ex);
					 }finally{
					        stmt = null;
					 }					
					} else {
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
			
				if(! errors.isEmpty()){
				  // A single error is rethrown unchanged, keeping its own type and location. Two
				  // or more are wrapped together in one SSQLException.
				  if(errors.size() == 1){
				      throw errors.get(0);
				  } else {
					throw new SSQLException("Multiple errors while typechecking document ", errors);
				  }
				  
				}	
			
		}
		_retTree = _t;
	}
	
	public final SSQLStatement  statement(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException,TypecheckException {
		SSQLStatement ret;
		
		AST statement_AST_in = (_t == ASTNULL) ? null : _t;
		
			ret = null;
		
		
		if (_t==null) _t=ASTNULL;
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
			boolean synPredMatched8 = false;
			// A type-143 node is routed to update_variable only when it is followed by 18 and then
			// 96. The check runs with guessing incremented, and the cursor is then rewound to
			// __t8, so no input is consumed. Any other 143 node falls through to the _tokenSet_1
			// test.
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==143))) {
				AST __t8 = _t;
				synPredMatched8 = true;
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
		// Every statement may carry an optional error_into clause (92) and must then end with a
		// type-26 node. Anything else is rejected.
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
		match(_t,26);
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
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
		updateExpression=stream_select_expression(_t,app);
		_t = _retTree;
		AST tmp33_AST_in = (AST)_t;
		match(_t,25);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
					// ret is built only outside guessing, so during a prediction this returns
					// null.
					ret = new SSQLUpdateVariable(name.getText(),updateExpression);
					ret.setLocationFrom(update);
				
		}
		_retTree = _t;
		return ret;
	}
	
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
		
		
		// __t15 saves the CREATE node. The child list is walked here, and afterwards the cursor
		// returns to __t15's next sibling, so the walk continues after the whole subtree.
		AST __t15 = _t;
		create = _t==ASTNULL ? null :(AST)_t;
		match(_t,85);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 54:
		{
			exprAST = (_t == ASTNULL) ? null : _t;
			expr=function_creation(_t,null);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
						LocatedString name = expr.getName();
						// An anonymous function cannot be registered as a constant, because the
						// constant is looked up by this name.
						if(name == null){
						  throw new SSQLException("Functions created using CREATE FUNCTION must have a name",
						                          LocUtil.fromAST(exprAST));
						}
						// The function is bound in a fresh expression context and stored on the
						// application. The statement itself is a NoOp because its whole effect is
						// that registration.
						CExpr bound = (CExpr) expr.bindSingle(app.newExprContext()); 
						try {
						    app.addConstant(name,bound, null);
						} catch (StreamBaseException e){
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
			ret=io_creation_item(_t,app);
			_t = _retTree;
			break;
		}
		case 92:
		{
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
			ret=create_constant(_t,app);
			_t = _retTree;
			break;
		}
		case 146:
		{
			AST tmp36_AST_in = (AST)_t;
			match(_t,146);
			_t = _t.getNextSibling();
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
			switch ( _t.getType()) {
			// After the time expression, only an optional 147 parameter list or a type-3 node may
			// follow.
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
				ret = new SSQLCreateMetronome(metName,metField.getText(),time, paramList);
			}
			break;
		}
		case 121:
		{
			AST tmp38_AST_in = (AST)_t;
			match(_t,121);
			_t = _t.getNextSibling();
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
			// The schema is parsed first and then rebuilt under schemaName before it is
			// registered. Registration failures are reported at the CREATE node.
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
		 
					// Sub-rules may already have set a more precise location. The CREATE node is
					// used only as a fallback.
					if(inputState.guessing == 0){
							if(! ret.hasLocation()){
								ret.setLocationFrom(create);
							}
						}
					
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStatement  declare_variable(AST _t,
		SSQLApplication app
	) throws RecognitionException, SSQLException,TypecheckException {
		SSQLStatement ret;
		
		AST declare_variable_AST_in = (_t == ASTNULL) ? null : _t;
		AST declare = null;
		
		SSQLExpression updateExpression = null;
		ExprContext ctxt = app.newExprContext();
		ret = null;
		
		
		AST __t86 = _t;
		declare = _t==ASTNULL ? null :(AST)_t;
		match(_t,87);
		_t = _t.getFirstChild();
		SchemaFieldIr variable= schema_field(_t,null);
		_t = _retTree;
		AST tmp41_AST_in = (AST)_t;
		match(_t,88);
		_t = _t.getNextSibling();
		CExpr defaultValue= simple_expr(_t,ctxt,null);
		_t = _retTree;
		// The variable is registered with the application before the optional update clause is
		// walked. Its default value is checked in the ExprContext created at entry.
		if ( inputState.guessing==0 ) {
			try{
						TupleFieldRef fieldRef = new TupleFieldRef(app.getModuleDynamicVariableHandle(),
						                                           variable.createSchemaField(app));
						app.addModuleDynamicVariable(fieldRef, defaultValue, app.getModuleStorageMethod());
					}catch(StreamBaseException ex){
						throw new SSQLException(ex);
					}
				    
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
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
		// The update clause (143, 96, 24 ... 25) is optional. Without it, the child list must end
		// here (type 3), and updateExpression stays null.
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
			
					ret =new SSQLDeclareVariable(variable.createSchemaField(app),defaultValue,updateExpression,LocUtil.fromAST(declare));
				
		}
		_t = __t86;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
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
			
					// The target stream must already be declared and must not be an explicit input
					// stream. The same two checks are applied to every additional stream below.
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
			// Each nested 106 node adds a WHERE condition plus a further target stream to the same
			// statement. Any number of them may follow, including none.
			if ((_t.getType()==106)) {
				AST __t111 = _t;
				AST tmp46_AST_in = (AST)_t;
				match(_t,106);
				_t = _t.getFirstChild();
				if ( inputState.guessing==0 ) {
					
							// Extra WHERE clauses are accepted only when the source expression
							// implements SSQLWhereAddable. Its where-context becomes the scope in
							// which the condition is typechecked.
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
				// Return to the nested 106 node, then move to its next sibling. This makes the
				// loop test the next possible additional clause.
				_t = __t111;
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					            // This runs only after both the condition and the extra stream
					            // have been validated, so a rejected clause never reaches
					            // whereAdd.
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
	
	}
