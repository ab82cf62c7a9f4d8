package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.UnboundFunctionLiteral;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateMaterializedWindow;
import com.melnodor.sb.streamsql.SSQLCreateTable;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableDefinition;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

	public final SBExpr  function_creation(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		// ret stays null when guessing.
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
		// At the end of a sibling list _t is null. ASTNULL lets getType() still be called and fall
		// to the default error.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 22:
		{
			AST tmp2_AST_in = _t;
			match(_t,22);
			_t = _t.getNextSibling();
			AST tmp3_AST_in = _t;
			match(_t,55);
			_t = _t.getNextSibling();
			// Actions run only when not guessing, so a speculative pass builds nothing and leaves
			// ret null.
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
			// f is set only in this branch. With an inline schema it stays null when passed to
			// UnboundFunctionLiteral.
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
		// Any of these tokens starts a body expression. Token 57 alone means the body is absent
		// and stays null.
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
		// Step back to the node that owns the children just walked, then continue from its next
		// sibling.
		_t = __t266;
		_t = _t.getNextSibling();
		if( inputState.guessing==0 ) {
		      	ret = new UnboundFunctionLiteral( loc, LocUtil.wrap( outerLoc, f ),
		      			scm, retType, body, isCacheable );
		}
		// Callers resume from _retTree, the node after this subtree.
		_retTree = _t;
		return ret;
	}
	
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
			HashMap<String, Schema.Field> fieldMap = new HashMap<String, Schema.Field>();
			List<TableIndex> keys = new ArrayList<TableIndex>();
			TableIndex key = null;
			// keyNum numbers keys in declaration order across table and column constraints,
			// starting at 0. It advances only when a key is added.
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
					Schema bound = tableSchema.createSchema( app );
					for( Schema.Field f : bound.getFields() ) {
						fields.add( f );
						fieldMap.put( f.getName(), f );
					}
					scmLoc = LocUtil.wrap( scm );
				}
				catch( TypecheckException ex )
				{
					// Schema type errors are rethrown as SSQLException so callers handle a single
					// exception type.
					throw new SSQLException( ex );
				}
			}
			{
			_loop285:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType()==124) || (_t.getType()==125))) {
					// Here the constraint's schema is created with the table name from
					// tableSchemaName[0]. The named-item branch below creates it without a name.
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
					    // This writes through the one-element array so the caller sees the
					    // referenced table schema's name in place of the name it passed in.
					    tableSchemaName[0] = anItem.getLocatedName();
					    tableSchema = new SchemaIr( anItem.getLocation(), ret.getSchema() );
					}
					else
					{
						// any_item must resolve to a named schema or a table schema. Any other
						// kind of item is rejected at the item's node.
						throw new SSQLException( MessageFormat.format( "Item {0} must be a named schema or table schema", it.getText() ), it );
					}
			}
			{
			_loop287:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType()==124) || (_t.getType()==125))) {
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
					// The schema is rebuilt for each constraint from the columns collected so far,
					// so a constraint's schema holds only the columns listed before it. It carries
					// the table name when one was given.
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
						// A column constraint gets the field just bound plus all fields seen so
						// far.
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
					// The column list must hold at least one column or constraint. The first
					// unmatched token fails only on the first pass and ends the loop after that.
					if ( _cnt291>=1 ) { break _loop291; } else {throw new NoViableAltException(_t);}
				}
				}
				_cnt291++;
			} while (true);
			
			if( inputState.guessing==0 ) {
				// For the inline column list the schema location covers only the keys. An empty
				// key list goes on to fail the primary key check below.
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
			
				// Only a table schema reference arrives with ret already set. Every other form
				// must declare at least one key, so an inline column list without constraints
				// fails here.
				if( keys.isEmpty() ) {
					throw new SSQLException( "A primary key is required.",
							table_definition_AST_in);
				}
				
				Schema rowSchema = SSQLUtil.newSchema( t, null, fields, null );
				ret = new TableSchema( Loc.wrap( rowSchema, scmLoc ), keys );
				
			}
			else
			{
				// A table schema reference brings its own keys, so any constraint added after it
				// is an error that points at the span of those keys.
				if( !keys.isEmpty() )
					throw new SSQLException( "May not specify additional keys on a table schema reference", 
							Location.superSet( keys ) );
			}
			
			assert ret != null;
		}
		_retTree = _t;
		return ret;
	}
	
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
	
	public final SSQLCreateTable  create_table_statement(AST _t,
		SSQLApplication app, AST tableType
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLCreateTable ret = null;
		
		AST create_table_statement_AST_in = (_t == ASTNULL) ? null : _t;
		AST tableName = null;
		
			TableSchema tableScm = null;
			SSQLParameterList paramList = null;
			LocatedString[] tableSchemaName = new LocatedString[1];
			
		
		// The table's own name doubles as the default schema name until table_definition replaces
		// it.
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
			    // tableScm is null when no table definition was given. The storage method is set
			    // only when a table type was passed in.
			    SSQLTableDefinition tableDef = new SSQLTableDefinition( tableScm, tableSchemaName[0], paramList );
			    if( tableType != null )
			        tableDef.setStorageMethod( LocUtil.wrap( tableType ) );
			        
			    ret = new SSQLCreateTable( LocUtil.wrap( tableName ), tableDef );
			}
		
		_retTree = _t;
		return ret;
	}
	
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
		// The storage type is optional and left unset when null.
		if( storageType != null )
		def.setStorageType( storageType );
		ret = new SSQLCreateMaterializedWindow( app, def );
		}
		_retTree = _t;
		return ret;
	}
	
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
				// Wildcard and list forms can't be bound as a single value, so they are rejected
				// before binding.
				if( unbound.isStarExpr() )
					throw new ExprException( "Wildcard expressions are only appropriate when there is a substitution context.", unbound.getLocation() );
				if ( unbound.isList() )
				    throw new ExprException( "Wildcard rules are only appropriate in contexts that expect lists of expressions.", unbound.getLocation() );
				    
				agg = unbound.bindSingle( ctxt );
				if( !agg.isSimpleExpr() )
				    throw new ExprException( "Not a valid simple expression", agg.getLocation() );
				    
			    // The cast is reached only after isSimpleExpr has passed.
			    ret = (CExpr)agg;
			}
		_retTree = _t;
		return ret;
	}
	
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
				// With no windows declared, only the underlying stream is passed on.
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
			// The first form is a bare stream or subquery. The second form adds a window name and
			// window specs after it.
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
				// An identifier is used as is, a quoted string is unquoted, and token 131
				// contributes its text unchanged.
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
			// The pair is created before its value so the value parsers can fill it in.
			pair = new SSQLParameterPair(param, loc);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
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
				// A schema value is stored as serialized XML under the location of the parameter
				// name.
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
			// A pair is added only after its value is set, and never while guessing.
			paramList.add(pair);
		}
		_t = __t384;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	}
