package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import java.util.Arrays;

/**
 * Walks the StreamSQL syntax tree and builds unbound expressions, targets and stream references;
 * each rule leaves the next node to read in _retTree.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes
 {

	public final SBExpr   target(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		// ASTNULL stands in for an absent node so that getType can be called; the _AST_in copy
		// maps it back to null.
		AST target_AST_in = (_t == ASTNULL) ? null : _t;
		
		ret = null;
		SBExpr t;
		
		t=expr(_t, outerLoc);
		_t = _retTree;
		
		// Actions only run outside syntactic-predicate guessing; while guessing, the tree is
		// matched but ret stays null.
		if ( inputState.guessing == 0 ) {
			if(t.isBound()) {
				ret = t;
			} else {
				UnboundExpr unbound = (UnboundExpr)t;
				LocatedString name = unbound.getName();
				// A star target may not carry an alias; a bare star is wrapped so it expands to
				// all fields at its location.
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
	
	public final void target_list_entry(AST _t, TargetList tl) throws RecognitionException, TypecheckException, SSQLException {
		
		AST target_list_entry_AST_in = (_t == ASTNULL) ? null : _t;
		
		AsTarget target=null;
		SBExpr expr=null;
		
		if (_t == null) _t = ASTNULL;
		// Each entry kind maps to one TargetList operation: a plain expression is included, and
		// the prefixed forms declare, remove, replace or set a field.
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
			// Removal names a field by qualified name, not by expression, so no value is computed
			// for it.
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
		// A dotted name is a node holding one identifier and the rest of the name, so a.b.c nests
		// as qualifier a around qualifier b around base name c.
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
			// Return to the parent node and step past it, so _retTree points at the sibling after
			// the whole subtree.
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
	
	public final Stream  stream(AST _t, SSQLApplication app) throws RecognitionException, SSQLException {
		Stream ret;
		
		AST stream_AST_in = (_t == ASTNULL) ? null : _t;
		AST name = null;
		ret = null;
		
		
		name = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			// Stream lookup and validation are delegated to the application by name.
			ret = app.getValidatedStream(name);
		}
		_retTree = _t;
		return ret;
	}
	
	public final SSQLStream  subquery(AST _t, SSQLApplication app) throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream ret;
		
		AST subquery_AST_in = (_t == ASTNULL) ? null : _t;
		
		ret = null;
		SSQLExpression expr=null;
		
		expr=stream_expression(_t, app);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			// The subquery wraps the parsed stream expression; no second argument is supplied.
			ret = new SSQLStreamSubQuery(expr, null);
		}
		_retTree = _t;
		return ret;
	}
	
	public final SBExpr   infix_operator_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST infix_operator_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST b = infix_operator_expr_AST_in;
		// Each matched operator sets its own precedence; the initial type and Double.MAX_VALUE are
		// only placeholders until a branch runs.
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
				// Only this operator keeps its token text in the type, the others are identified
				// by token type alone.
				type = new ExprToken(b.getType(), b.getText()); p=45.0;
			}
			// Higher p binds tighter: these operators range from 30 up to 80.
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
			// Both operands are always parsed, so every infix operator yields exactly two
			// arguments in left-to-right order.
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
		// The capture-null node must contain a single identifier child, whose text and location
		// are kept.
		match(_t,7);
		_t = _t.getFirstChild();
		idx = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t27;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = new UnboundCaptureNull(LocUtil.wrap(outerLoc, idx)); 
		}
		_retTree = _t;
		return ret;
	}
	
	public final SBExpr   if_expr(AST _t, Location outerLoc) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST if_expr_AST_in = (_t == ASTNULL) ? null : _t;
		AST ifToken=null;
		AST a = if_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc, a);
		
		ret = null;
		
		// The conditional node has exactly three children, read in order as condition, then-value
		// and else-value.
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
			// Precedence 20 is below every infix operator, so the conditional binds loosest of
			// all.
			ret = new UnboundOp(new ExprToken(51), Arrays.asList(new SBExpr[] { l, r, e }), loc, null, 20.0); 
		}
		_retTree = _t;
		return ret;
	}
	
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
			// A minus directly followed by an integer literal is folded into one signed constant;
			// this trial match runs in guessing mode and always restores _t, so nothing is
			// consumed or built if it fails.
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
					// The sign is glued onto the literal text, so "-" and "5" are read together as
					// "-5" rather than negating a positive constant.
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
			// The negative-literal branch has already set ret, which must not be wrapped in a
			// second minus operator.
			if(ret == null) {
				// Unary operators take precedence 100, above every infix operator (at most 80), so
				// they bind tightest.
				ret = new UnboundOp(type, Arrays.asList(new SBExpr[] { r }), loc, null, 100.0);
			}
		}
		_t = __t31;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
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
				// A star with no qualifier yields an unbound star at the location of the star
				// token.
				ret = new UnboundStar(null, loc);
			}
			break;
		}
		// Any parameter reference that reaches this walker is reported as undefined, with the
		// error placed at the parameter name.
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
				// Literal parsing and range checks are left to ExprUtil, which is given the outer
				// location for error reporting.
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
	
	/**
	 * Token types that can begin an operand after a unary minus that is not folded into a literal.
	 */
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
	}
