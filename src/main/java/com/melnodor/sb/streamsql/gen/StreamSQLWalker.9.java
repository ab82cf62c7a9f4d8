package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLBSortExpression;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLGatherExpression;
import com.melnodor.sb.streamsql.SSQLHeartbeatExpression;
import com.melnodor.sb.streamsql.SSQLSelectWithWindowExpr;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLUnlockExpression;
import com.melnodor.sb.streamsql.SSQLVjoinExpression;
import com.melnodor.sb.streamsql.SSQLWinSourceDecl;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

    /**
     * Token types that can start another key expression in unlock_expression's key loop; any other
     * type ends the loop.
     */
    public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());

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

		// Semantic actions run only when inputState.guessing is 0, so a speculative pass over the
		// same tree builds nothing and has no side effects.
		if (inputState.guessing==0) {
		exprCtxt.addFieldReferences(stream);
		// The expression is built before the key loop because each key is added to it. A
		// StreamBaseException is rethrown with the unlock node as its location.
		try {
			ret = new SSQLUnlockExpression(stream, lockset);
			ret.setLocationFrom(unlock);
		} catch (StreamBaseException e) {
			throw new SSQLException(e, unlock);
		} 
		}
		{ // ( ... )*
			// Zero or more keys. The loop stops at the first node whose type is not in
			// _tokenSet_3, and that includes the end of the children.
			for (;;) {
				// At the end of a child list a null node is replaced by ASTNULL so that getType()
				// can still be called.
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
		// Go back to the node saved before descending and step to its sibling. Callers then resume
		// after the whole subtree, and they read that position from _retTree.
		_t = __t59;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}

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
			// Targets are bound in the statement's own context before preserveInputs, which may
			// reject them.
			List<TargetedExpr> entries = target.bindExprs(ctxt,null);
			try {
				entries = mod.preserveInputs(entries);
			} catch (SSQLException ex) {
				// Only a schema-validation cause gets the duplicate-field message. Any other
				// SSQLException is rethrown unchanged.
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
		// The three nodes of type 18 and the two numbers are consumed in a fixed order and passed
		// positionally as n, nn, nnn, f1 and f2.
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
			// The predicate is optional and stays null when absent. The types listed next are the
			// ones allowed to follow.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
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
			// The trailing number is optional, so `to` stays null when it is absent.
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
				// An SSQLException gets the vjoin node attached through
				// ExprUtil.throwWithLocation.
				ExprUtil.throwWithLocation(e, vjoin);
			} catch (StreamBaseException e) {
				// A StreamBaseException that already carries a location is wrapped without
				// replacing that location. Only one without a location gets the vjoin node.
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
		// Starts as an empty list so the constructor receives an empty list, not null, when there
		// is no group-by.
		ArrayList groupEntries = new ArrayList();

		AST size = null;

		AST __t62 = _t;
		bsort = _t==ASTNULL ? null :(AST)_t;
		match(_t,83);
		_t = _t.getFirstChild();
		// Field references are added before orderOn is walked, so the ordering expression can
		// resolve the stream's fields.
		stream=stream_or_subquery_no_alias(_t,app,null);
		_t = _retTree;

		if (inputState.guessing==0) {
		exprCtxt.addFieldReferences(stream);
		}
		CExpr orderOn=simple_expr(_t, exprCtxt, null);
		_t = _retTree;
		{
			// Exactly one of three node types gives the size. Whichever node matched is kept in
			// `size` and handed on as an AST.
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
					// byValue defaults to true and is cleared only when a node of type 140 is
					// present.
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

	public final SSQLExpression  gather_expression(AST _t, SSQLApplication app
			) throws RecognitionException, SSQLException, TypecheckException {
		SSQLExpression ret_;

		AST gather_expression_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST gather = null;
		AST timeout = null;
		AST timeout_field = null;
		AST field = null;
		SSQLExpression ret = null;

		// Location of the whole gather node. It is used for the default target list when none is
		// given.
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
			// The timeout clause is optional. When it is absent, timeout and timeout_field stay
			// null and are passed as null.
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
			// One or more sources. _cnt84 counts them, and a node that is not a source before the
			// first one raises NoViableAltException.
			int _cnt84=0;
			for (;;) {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==165)) {
					stream=source_stream_or_subquery(_t,app);
					_t = _retTree;

					if (inputState.guessing==0) {
						// Every source's fields are added to the same context, so the target list
						// and key field resolve across all of them.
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
			// The target list is optional. Without it, target keeps the empty TargetList created
			// at the gather location.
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
				// Slack is optional and stays null when the clause is missing.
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

	public final SSQLSelectWithWindowExpr  select_with_window(AST _t,
		SSQLApplication app, AST selectAST, SSQLWinSourceDecl sourceDecl
	) throws RecognitionException, SSQLException, TypecheckException {
		SSQLSelectWithWindowExpr ret_;

		AST select_with_window_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST foreachToken = null;
		AST instanceVariableName = null;
		SSQLSelectWithWindowExpr ret = null;

		SSQLStream stream = sourceDecl.stream;
		// An aggregate context wraps a fresh expression context, so group-by, target, FOREACH and
		// WHERE expressions are all resolved in it.
		AggregateContext ctxt = new AggregateContext(app.newExprContext());
		Window window = null;
		// Empty by default. No group-by passes an empty list, not null.
		List groupEntries = Collections.emptyList();
		CExpr where = null;
		// HAVING is resolved in its own context, set up by the expression before the HAVING
		// condition is walked.
		TupleHandle havingHandle = new TupleHandle("SSQLHaving");
		ExprContext havingCtxt = app.newExprContext();
		CExpr having = null;
		CExpr listExpr = null;

		{
			if (inputState.guessing==0) {
				// The stream's fields must be registered before group-by expressions are walked,
				// because those expressions refer to them.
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
				ret = new SSQLSelectWithWindowExpr(app, sourceDecl, stream, groupEntries);
				ret.setLocationFrom(selectAST);
			} catch (SSQLException e) {
				ExprUtil.throwWithLocation(e, selectAST);
			}
			// The aggregate context is set up only after the expression exists, because the
			// expression needs the group entries. It must happen before the target list and WHERE
			// are walked in the same context.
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
			// The target list is bound before WHERE and HAVING are set.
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
		// This rule walks siblings at the caller's level and never descends as a whole. The
		// current position is therefore returned as is, with no restore or step to a next sibling.
		_retTree = _t;
		ret_ = ret;
		return ret_;
	}
}
