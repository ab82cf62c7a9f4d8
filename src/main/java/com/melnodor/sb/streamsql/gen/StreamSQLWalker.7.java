package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLUpdateSetList;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

	/**
	 * Consumes exactly one numeric literal node of token type 4, 45 or 46 and returns nothing;
	 * callers only use the advanced position left in _retTree.
	 */
	public final void number(AST _t) throws RecognitionException {
		
		AST number_AST_in = (_t == ASTNULL) ? null : _t;
		
		{
		// A null node is swapped for ASTNULL so getType() can be called and a missing node ends in
		// NoViableAltException rather than a NullPointerException.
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
		// Callers read _retTree to continue at the node following the one this rule consumed.
		_retTree = _t;
	}
	
	/**
	 * Dispatches on the root token type; any other root raises NoViableAltException, so null is
	 * returned only while guessing.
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
	 * Zero or more entries of token type 31 are accepted, so an empty list still reaches
	 * checkSetList.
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
				// While inputState.guessing is non-zero only the tree shape is checked, so no
				// entries are collected and no checks run.
				if ( inputState.guessing==0 ) {
					ret.add(entry);
				}
			}
			else {
				break _loop186;
			}
		} while (true);
		}
		// The whole list is checked against the table only after every entry has been parsed.
		if ( inputState.guessing==0 ) {
			SSQLUpdateSetList.checkSetList(table, ret);
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStream  source_stream_or_subquery(AST _t,
		SSQLApplication app
	) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST source_stream_or_subquery_AST_in = (_t == ASTNULL) ? null : _t;
		// The root is remembered so that, after walking its children, the walk resumes at the
		// root's next sibling instead of inside the subtree.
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
		// _cnt563 makes the loop require at least one element; an ORDER BY with no elements raises
		// NoViableAltException.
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
		// During guessing ret stays null, so callers must not depend on an OrderDefinition there.
		if ( inputState.guessing==0 ) {
			OrderDefinition.OrderElement[] oes = (OrderDefinition.OrderElement[]) orderElements.toArray(new OrderDefinition.OrderElement[0]);
			ret = new OrderDefinition(oes);
		}
		_retTree = _t;
		return ret;
	}
	
	public final CExpr  limit_clause(AST _t,
		SSQLApplication app,
		SSQLStream stream
	) throws RecognitionException, TypecheckException {
		CExpr ret;
		
		AST limit_clause_AST_in = (_t == ASTNULL) ? null : _t;
		ret = null;
		// A fresh context is used, and only the stream's fields are resolvable inside the limit
		// expression.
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
	
	public final TargetedSimpleExpr  update_set_list_entry(AST _t,
		ExprContext ctxt
	) throws RecognitionException, SSQLException, TypecheckException {
		TargetedSimpleExpr ret;
		
		AST update_set_list_entry_AST_in = (_t == ASTNULL) ? null : _t;
		AST col = null;
		AST tgt = null;
		ret = null;
		
		AST __t165 = _t;
		// Only tgt, the identifier child, names the assigned column; the expression after it is
		// bound to that name.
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
		// An inline definition (type 16) is walked fully, while a bare identifier (type 18) yields
		// a SchemaIr that only names a schema to be looked up later.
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
				// The location covers the whole input node rather than just the identifier.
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
			// An unknown name becomes an SSQLException placed at the identifier node, so callers
			// never receive null outside guessing.
			if (ret == null) {
				throw new SSQLException(Msg.format("Unknown item {0}", id.getText()), id);
			}
		}
		_retTree = _t;
		return ret;
	}
	
	public final CompleteDataType  toplevel_field_type(AST _t,
		SchemaUtil.SchemaProvider app
	) throws RecognitionException, SSQLException, ExprException {
		CompleteDataType ret;
		
		AST toplevel_field_type_AST_in = (_t == ASTNULL) ? null : _t;
		SchemaFieldTypeIr ftInfo = null; ret = null;
		
		ftInfo=field_type(_t,null);
		_t = _retTree;
		{
		// ANTLR reserves token type 1 for end of input, so nothing may follow the top-level type.
		AST tmp13_AST_in = (AST)_t;
		match(_t,1);
		_t = _t.getNextSibling();
		}
		if ( inputState.guessing==0 ) {
			// Type check failures are rethrown as SSQLException, which is the type this method
			// declares.
			try {
				ret = ftInfo.createCompleteDataType(app);
			} catch (TypecheckException e) {
				throw new SSQLException(e);
			}
		}
		_retTree = _t;
		return ret;
	}
	
	public final SchemaFieldTypeIr  field_type(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldTypeIr ret;
		
		AST field_type_AST_in = (_t == ASTNULL) ? null : _t;
		AST type = null;
		AST size = null;
		AST eltTypeAST = null;
		AST cname = null;
		// ret is created before the walk, so during guessing a SchemaFieldTypeIr with no data type
		// set is returned.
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
				// A schema followed by token 52 and a second type describes a function whose
				// arguments use the schema; without token 52 it is a plain tuple.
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
				// An optional parameter follows the type name and is either a nested field type or
				// a size literal; it must be closed by token 25.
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
				// Token 52 may follow a named type too, which makes the name an argument schema
				// for a function.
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
					// Names are lowercased before comparison, so type names match in any case.
					String tt = type.getText().toLowerCase();
					
					ret.dataType().setLocation(LocUtil.fromAST(type));
					
					// A string type rejects an element type, but a size parameter is accepted and
					// not stored.
					if (tt.equals(DataType.STRING.getSSQLName())) {
					  if (eltType != null) {
					    throw new ExprException(Msg.format("\"string\" type cannot be parameterized"), LocUtil.fromAST(eltTypeAST));
					  }
						ret.dataType().set(DataType.STRING);
					} else if (tt.equals(DataType.LIST.getSSQLName())) { 
					  // A list needs an element type; a list with only a size fails here as well.
					  if (eltType == null) {
					    throw new ExprException(Msg.format("\"list\" type must be parameterized by an element type"), LocUtil.fromAST(type));
					  }
						ret.dataType().set(DataType.LIST);
						
						SchemaListElementTypeIr eltTypeCalc = new SchemaListElementTypeIr(LocUtil.wrap(outerLoc, eltTypeAST), eltType);
						ret.elementType().set(eltTypeCalc);
					} else {
				    // Every other type name takes no parameter at all.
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
						// A return type is allowed only when the name resolved to a schema, so for
						// example an int followed by a return type is rejected.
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
				// A capture type keeps only its name; no schema or element type is set.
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
	
	public final IndexType  index_type(AST _t) throws RecognitionException, SSQLException {
		IndexType it;
		
		AST index_type_AST_in = (_t == ASTNULL) ? null : _t;
		AST id = null;
		// BTREE is only the value returned while guessing; otherwise the identifier text must name
		// an IndexType constant.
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
			// A column-level primary key is accepted only as index number 0; any other number
			// means a key was already declared.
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
			// The index covers just this one column, built as a schema with no name.
			ret = new IndexImpl(0, new Schema(null, fields), type, true, LocUtil.wrap(column_constraint_AST_in));
		}
		_t = __t203;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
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
			// A primary key must have index number 0, and any other key must come after it, so
			// number 0 with a non-primary key is rejected.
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
			// At least one key expression is required, and each one is stored as its string form,
			// keeping its location for error reports.
			if ((_tokenSet_3.member(_t.getType()))) {
				expr=expr(_t,null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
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
		// The optional index-type clause may be skipped when the next token starts another
		// constraint or ends the list.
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
			// Key strings are resolved against the table schema there, with a fresh expression
			// context.
			ret = TableSchema.makeIndex(tableSchema, keyItems, type, number,
			                            true, app.newExprContext());
		}
		_retTree = _t;
		return ret;
	}
	
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
	}
