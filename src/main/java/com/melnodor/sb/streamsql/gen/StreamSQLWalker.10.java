package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.AndTemplate;
import com.melnodor.sb.pattern.NotTemplate;
import com.melnodor.sb.pattern.OrTemplate;
import com.melnodor.sb.pattern.StreamTemplate;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.pattern.ThenTemplate;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLAbstractSelect;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLSelectConsumer;
import com.melnodor.sb.streamsql.SSQLSelectExpr;
import com.melnodor.sb.streamsql.SSQLSelectForeach;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamConsumer;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Walks StreamSQL syntax trees and builds application objects. Each rule starts at _t, leaves the
 * next unvisited node in _retTree, and treats ASTNULL as the end of a sibling list.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes
{

	/**
	 * Builds a select over an unwindowed stream, either a plain select or a foreach select when an
	 * iteration clause is present. GROUP BY and HAVING are rejected.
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
		
		// Field references must be registered before any expression below is parsed, because GROUP
		// BY, the iteration list, targets and WHERE all resolve names against this context. Like
		// every action here, it runs only when guessing is 0, so predicate trial passes build
		// nothing.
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
		// GROUP BY is still walked so the error can point at its node; any non-null entry list is
		// rejected, because this rule handles only selects without a window.
		if ( this.inputState.guessing==0 ) {
			if( groupEntries!=null )
			{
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
			// The iteration variable is injected before target_list and WHERE are walked, so both
			// can refer to it by instanceVariableName; moving this after those walks would leave
			// the name unresolved.
			if ( this.inputState.guessing==0 ) {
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
			// HAVING is rejected as soon as its node is matched, so its children are never walked;
			// _t is reset to the subtree root below only to keep the walk consistent.
			if ( this.inputState.guessing==0 ) {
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
         		// The location comes from the WHERE node when one exists, otherwise from
         		// selectAST; the foreach and plain branches share this rule.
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
	 * Collects the GROUP BY expressions, in order, as compiled expressions.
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
				// One or more entries are required; a GROUP BY node with no expression children
				// throws here instead of returning an empty list.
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
	 * Reads an optional alias and hands the rest to stream_or_subquery_no_alias.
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
		// A missing alias is passed on as null, not as an empty string.
		ret=stream_or_subquery_no_alias(_t,app, alias==null ? null : alias.getText());
		_t = _retTree;
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Resolves a named application item to a table or stream source; unknown names and other item
	 * types throw.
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
					    
					// A table always gets an alias, defaulting to its own name, while a stream
					// below gets null when no AS is given.
					String alias = as == null ? name.getText() : as.getText();
					Location loc = LocUtil.fromAST(source);
					
        
					if (item instanceof Relation) {
						AppQueryTable table = ((Relation) item).getDelegateAppQueryTable();
						// A schema can be null when the item is referenced before its schema is
						// defined, and building on it would fail later with no useful location.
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
	 * Binds the target list and enforces how aggregate and simple targets may mix; mustAgg forbids
	 * simple targets entirely.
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
				
				// A target that is both aggregate and simple sets neither flag, so it never causes
				// a mixing error.
				if( isAgg && isSimp ) {
					// ignore, it's ok
				}
				else if( isAgg ) {
					someAgg = true;
				}
				else if( isSimp ) {
					someSimple = true;
					firstSimple = e.getLocation();
				}
				else {
					// A target that is neither aggregate nor simple fails at once, and the message
					// depends on mustAgg.
					if( mustAgg ) {
						throw new SSQLException("Not a valid aggregate expression", e.getLocation() );
					}
					else {
						throw new SSQLException("Not a valid aggregate or simple expression", e.getLocation() );
					}
				}
				
			}
			
			// Example: with targets "a, sum(b)" and mustAgg false, someSimple and someAgg are both
			// true and the second message is thrown. With mustAgg true, any simple target fails,
			// even without aggregates.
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
	 * Parses one ORDER BY field, which may be qualified, and its direction.
	 */
	public final OrderDefinition.OrderElement  order_by_element(AST _t,
		SSQLTable table, int operations
	) throws RecognitionException, SSQLException {
		OrderDefinition.OrderElement ret;
		
		AST order_by_element_AST_in = (_t == ASTNULL) ? null : _t;
		AST ident1 = null;
		AST ident2 = null;
		ret = null;
		// With neither direction token present, the element stays ascending.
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
			
	      // Example: ident1 "t" and ident2 "price" give "t.price"; without ident2 the field is
	      // just "t".
	      String field =  ident1.getText() + (ident2 == null ? "" : "." +ident2.getText());	
			ret = new OrderDefinition.OrderElement(field, direction);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a consumer from a target list and an optional WHERE predicate over inputStream.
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
		// Input stream fields must be in the context before the target list and predicate are
		// bound.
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
		  // The consumer's location always comes from the select node, even when a WHERE clause is
		  // present.
		  ret = new SSQLSelectConsumer(exprCtxt,	target, predicate).setLocationFrom(select);
		}
		_t = __t193;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Collects GROUP BY identifiers as plain strings, in order.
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
				// The same one-or-more rule applies here: at least one identifier must follow.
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
	 * Resolves a LockSet by name; a missing one throws.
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
					
			// The lookup receives the identifier node itself; only the error message uses its
			// text.
			ret = app.getLockset(name);
			if (ret == null)
				throw new SSQLException(Msg.format("Could not find LockSet {0}", name.getText()), name);
			      
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Recursively builds a pattern template tree, with each node's location taken relative to the
	 * outer location.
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
					// With no AS, the stream name is also used as the template alias. A
					// TypecheckException from getStream is rethrown with the source location.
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
			// Both operands are walked in child order, and each call leaves _retTree at the next
			// sibling, so t2 starts where t1 ended; for THEN this order is the sequence order.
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
	
	public final List<SBExpr>  expr_list(AST _t) throws RecognitionException, TypecheckException, SSQLException {
		List<SBExpr> exprs;
		
		AST expr_list_AST_in = (_t == ASTNULL) ? null : _t;
		
		exprs = new LinkedList<SBExpr>();
		
		
		{ // ( ... )*
		// Zero or more entries: when the first node cannot start an expression, an empty list is
		// returned.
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
	
	/**
	 * Adds one bound target expression to exprs.
	 */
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
	 * Membership decides whether the current node can start an expression; groupby_expr_list and
	 * expr_list use it as their loop test.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
	}
