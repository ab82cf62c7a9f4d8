/*
 * Walks the tree built by the expression parser and turns it into unbound expression objects such
 * as UnboundOp, UnboundFieldReference and UnboundFunctionLiteral, and turns type and schema
 * declarations inside function literals into schema IR. Each rule method takes the current node
 * and an outer Location and matches a node pattern, calling child rules as it goes. It leaves the
 * node after the matched part in the inherited _retTree field, and every caller copies that into
 * its own cursor right after the call. Entry rules such as target, simple_expr and expr_list go
 * through expr, which picks the rule for the node type and then applies any trailing selectors.
 * Objects are built only while inputState.guessing is zero, so trial matches made for a syntactic
 * predicate check tree shape and build nothing.
 */
package com.melnodor.sb.expr.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundDefExpr;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundFunctionBody;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundFunctionLiteral;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A tree walker to be used after an expression has been parsed.
 */
public class ExprWalker extends TreeParser       implements ExprTokenTypes
 {
/**
 * Installs the shared token-name table, so the TreeParser base class can name tokens instead of
 * printing bare numbers when it reports a mismatch.
 */
public ExprWalker() {
	tokenNames = _tokenNames;
}

	/**
	 * Walks one expression for use as a target. Bound results and unbound non-star results come
	 * back unchanged, while an unbound star expression is wrapped so that the star becomes its own
	 * target. outerLoc shifts the locations of all walked nodes.
	 */
	public final SBExpr  target(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST target_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		ret = null;
		
		SBExpr t; LocatedString name;
		
		
		t=expr(_t,outerLoc);
		// expr has already stepped past the whole expression, trailing selectors included, and
		// reports where it stopped through _retTree.
		_t = _retTree;
		// Actions are skipped while a syntactic predicate is being tried (guessing above zero); in
		// that mode ret stays null and only the node shape is checked.
		if ( inputState.guessing==0 ) {
			
			if (t.isBound())
			{
			  ret = t;
			}
			else
			{
			  UnboundExpr unbound = (UnboundExpr)t;
			  // The name taken here is used only to reject an aliased star; the non-star branch
			  // ignores it.
			  name = unbound.getName();
			  if (unbound.isStarExpr())
			  {
			    // A star expression that already has an alias is refused, with the message that an
			    // alias for * must itself contain *.
			    if (name != null)
			      throw new ExprException("Alias for * must contain *",t.getLocation());
			    // An unaliased star gets a StarTarget at its own location, so a bare * comes back
			    // as UnboundAs(*, StarTarget).
			    ret = new UnboundAs(unbound,new StarTarget(unbound.getLocation()));
			  }
			  else
			  {
			    ret = unbound;
			  }
			}
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Picks the rule for the root node type, then folds any selector siblings that follow onto the
	 * result. Numbered cases are keyword tokens named in _tokenNames: 27 and 28 are "or" and
	 * "and", 37 is "between", 20 is "as", 48 to 50 are true, false and null, 51 is "if" and 54 is
	 * "function".
	 */
	public final SBExpr  expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		ret = null;
		
		
		// Past the last sibling the cursor is null. It is swapped for the ASTNULL sentinel so that
		// getType() can be called, and the sentinel then reaches the default branch, which throws
		// NoViableAltException.
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType()) {
		case GENERAL_INFIX:
		case PLUS:
		case MINUS:
		case TIMES:
		case DIV:
		case MOD:
		case 27:
		case 28:
		case EQ:
		case NE:
		case EQ3:
		case LANGLE:
		case LE:
		case RANGLE:
		case GE:
		{
			ret=infix_operator_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case CAPTURENULL:
		{
			ret=capturenull_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case UNARY:
		{
			ret=unary_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 37:
		{
			ret=between_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 20:
		{
			ret=as_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case IDENTIFIER:
		case STAR:
		case DOLLARCURLY:
		{
			ret=variable_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case INTEGER:
		case LONG:
		case DOUBLE:
		case STRING_LITERAL:
		case 48:
		case 49:
		case 50:
		{
			ret=constant(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case LITERAL_LIST:
		{
			ret=literal_list(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 51:
		{
			ret=if_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 54:
		{
			ret=function_creation(_t,outerLoc);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		{
		// Selectors are siblings after the expression, not its children, and they apply left to
		// right, each wrapping the previous result. For a.b[0](x) the loop builds a member
		// reference on a, then an element reference on that, then a call on that.
		_loopSelector:
		do {
			if (_t == null) _t = ASTNULL;
			if (_t.getType()==LBRACKET || _t.getType()==DOT || _t.getType()==FUNCTIONCALL) {
				ret=selector_expr(_t,ret,outerLoc);
				_t = _retTree;
			}
			else {
				break _loopSelector;
			}
			
		} while (true);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks one expression and binds it in ctxt. Only a single expression that is neither a star
	 * nor a list, and whose bound form is a simple expression, is accepted. Every other case
	 * raises ExprException at the location of the offending expression.
	 */
	public final CExpr  simple_expr(AST _t,
		ExprContext ctxt, Location outerLoc
	) throws RecognitionException, ExprException {
		CExpr ret;
		
		AST simple_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		ret = null;
		
		SBExpr unbound;
		AggregateExpr agg = null;
		
		
		unbound=expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
			// The star and list checks run before binding, so such expressions never reach
			// bindSingle.
			if (unbound.isStarExpr())
			{
			  throw new ExprException("Wildcard expressions are only appropriate when there is a substitution context.",unbound.getLocation());
			}
			if (unbound.isList())
			{
			  throw new ExprException("Wildcard rules are only appropriate in contexts that expect lists of expressions.",unbound.getLocation());
			}
			agg = unbound.bindSingle(ctxt);
			// bindSingle can return an aggregate that is not a simple expression, so the cast to
			// CExpr happens only after isSimpleExpr() confirms it.
			if (agg.isSimpleExpr())
			{
			  ret = (CExpr)agg;
			}
			else
			{
			  throw new ExprException("Not a valid simple expression",agg.getLocation());
			}
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a binary operator node with two child expressions and builds an UnboundOp from the
	 * operator token, the left and right operands, and a precedence value. The values are 80 for
	 * TIMES, DIV and MOD, 70 for PLUS and MINUS, 60 for the ordering comparisons, 55 for EQ and
	 * EQ3, 50 for NE, 45 for a general infix operator, 40 for "and" and 30 for "or". For a + b *
	 * c, the TIMES node therefore carries 80 and the PLUS node 70.
	 */
	public final SBExpr  infix_operator_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST infix_operator_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		// ast keeps the operator node itself because _t moves down into the children. type starts
		// as the bare node type, and the Double.MAX_VALUE starting precedence is replaced in every
		// branch that matches.
		AST ast = infix_operator_expr_AST_in;
		ExprToken type = new ExprToken(ast.getType());  double precedence = Double.MAX_VALUE;
		ret = null;
		
		SBExpr l; SBExpr r;
		
		
		if (_t == null) _t = ASTNULL;
		switch ( _t.getType()) {
		case PLUS:
		{
			// Each branch saves the operator node and descends into its first child to read both
			// operands. It then restores the saved node and steps to that node's next sibling, so
			// the caller resumes after the whole subtree.
			AST __t81 = _t;
			AST tmp63_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,PLUS);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t81;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 70;
			}
			break;
		}
		case MINUS:
		{
			AST __t82 = _t;
			AST tmp64_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,MINUS);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t82;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 70;
			}
			break;
		}
		case TIMES:
		{
			AST __t83 = _t;
			AST tmp65_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,TIMES);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t83;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 80;
			}
			break;
		}
		case DIV:
		{
			AST __t84 = _t;
			AST tmp66_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,DIV);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t84;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 80;
			}
			break;
		}
		case MOD:
		{
			AST __t85 = _t;
			AST tmp67_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,MOD);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t85;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 80;
			}
			break;
		}
		// Token 28 is "and" and token 27 is "or" in _tokenNames.
		case 28:
		{
			AST __t86 = _t;
			AST tmp68_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,28);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t86;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 40;
			}
			break;
		}
		case 27:
		{
			AST __t87 = _t;
			AST tmp69_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,27);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t87;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 30;
			}
			break;
		}
		case EQ:
		{
			AST __t88 = _t;
			AST tmp70_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,EQ);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t88;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 55;
			}
			break;
		}
		case NE:
		{
			AST __t89 = _t;
			AST tmp71_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,NE);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t89;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 50;
			}
			break;
		}
		case EQ3:
		{
			AST __t90 = _t;
			AST tmp72_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,EQ3);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t90;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 55;
			}
			break;
		}
		case LANGLE:
		{
			AST __t91 = _t;
			AST tmp73_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,LANGLE);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t91;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 60;
			}
			break;
		}
		case LE:
		{
			AST __t92 = _t;
			AST tmp74_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,LE);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t92;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 60;
			}
			break;
		}
		case RANGLE:
		{
			AST __t93 = _t;
			AST tmp75_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,RANGLE);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t93;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 60;
			}
			break;
		}
		case GE:
		{
			AST __t94 = _t;
			AST tmp76_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,GE);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t94;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				precedence = 60;
			}
			break;
		}
		case GENERAL_INFIX:
		{
			AST __t95 = _t;
			AST tmp77_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			match(_t,GENERAL_INFIX);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				
				// Only this branch keeps the operator's text in the ExprToken, because every
				// operator of this kind arrives under the one GENERAL_INFIX node type.
				type = new ExprToken(ast.getType(),ast.getText());
				precedence = 45;
				
			}
			_t = __t95;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if ( inputState.guessing==0 ) {
			
			// The location spans the operator node shifted by outerLoc. No Sugar is attached here,
			// unlike the ops that between_expr builds.
			ret = new UnboundOp(type,Arrays.asList(l,r),LocUtil.fromAST(outerLoc,ast),null,precedence);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a CAPTURENULL node that has a single IDENTIFIER child, and wraps that identifier,
	 * with its location, in an UnboundCaptureNull.
	 */
	public final SBExpr  capturenull_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST capturenull_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST idx = null;
		ret = null;
		
		Location loc = LocUtil.fromAST(outerLoc,capturenull_expr_AST_in);
		
		
		AST __t78 = _t;
		AST tmp60_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,CAPTURENULL);
		_t = _t.getFirstChild();
		idx = _t;
		match(_t,IDENTIFIER);
		_t = _t.getNextSibling();
		_t = __t78;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			ret = new UnboundCaptureNull(LocUtil.wrap(outerLoc,idx));
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches an "if" node (token 51) whose three children are read in order as condition,
	 * then-branch and else-branch. It builds a three-operand UnboundOp with precedence 20, which
	 * is lower than that of any infix operator.
	 */
	public final SBExpr  if_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST if_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ifToken = null;
		AST ast = if_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		ret = null;
		
		SBExpr l; SBExpr r; SBExpr e;
		
		
		AST __t102 = _t;
		ifToken = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,51);
		_t = _t.getFirstChild();
		l=expr(_t,outerLoc);
		_t = _retTree;
		r=expr(_t,outerLoc);
		_t = _retTree;
		e=expr(_t,outerLoc);
		_t = _retTree;
		_t = __t102;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			ret = new UnboundOp(new ExprToken(51),Arrays.asList(l,r,e),loc,null,20.0);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a UNARY node whose first child is the operator (PLUS, MINUS, or "not", token 44) and
	 * whose next child is the operand. The result is a one-operand UnboundOp with precedence 100,
	 * above every binary operator, except that a minus directly before an integer literal yields a
	 * constant instead.
	 */
	public final SBExpr  unary_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST unary_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST uplus = null;
		AST uminus = null;
		AST iival = null;
		AST unot = null;
		ret = null;
		
		Location loc = LocUtil.fromAST(outerLoc,unary_expr_AST_in);
		SBExpr r = null;
		ExprToken type = null;
		
		
		AST __t79 = _t;
		AST tmp61_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,UNARY);
		_t = _t.getFirstChild();
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case PLUS:
			{
				uplus = (AST)_t;
				match(_t,PLUS);
				_t = _t.getNextSibling();
				r=expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					type = new ExprToken(PLUS);
				}
				break;
			}
			case MINUS:
			{
				{
					uminus = (AST)_t;
					match(_t,MINUS);
					_t = _t.getNextSibling();
					{
						// A minus directly followed by an integer literal is folded into a negative constant
						boolean synPredMatched98 = false;
						// The trial match raises guessing so that no action fires, and the cursor
						// is put back afterwards in either outcome, so the real match below starts
						// from the same INTEGER node.
						if (_t==null) _t=ASTNULL;
						if (_t.getType()==INTEGER) {
							AST __t98 = _t;
							synPredMatched98 = true;
							inputState.guessing++;
							try {
								match(_t,INTEGER);
								_t = _t.getNextSibling();
							}
							catch (RecognitionException pe) {
								synPredMatched98 = false;
							}
							_t = __t98;
							inputState.guessing--;
						}
						if ( synPredMatched98 ) {
							iival = (AST)_t;
							match(_t,INTEGER);
							_t = _t.getNextSibling();
							if ( inputState.guessing==0 ) {
								// The minus is joined onto the literal's text before conversion,
								// so -42 is parsed from the string "-42" rather than built by
								// negating 42. The location is that of the integer node, not of
								// the minus.
								ret = ExprUtil.makeIntOrLong(LocUtil.wrap("-"+iival.getText(),LocUtil.fromAST(outerLoc,iival)));
							}
						}
						else if ((_tokenSet_0.member(_t.getType()))) {
							r=expr(_t,outerLoc);
							_t = _retTree;
							if ( inputState.guessing==0 ) {
								type = new ExprToken(MINUS);
							}
						}
						else {
							throw new NoViableAltException(_t);
						}
						
					}
				}
				break;
			}
			case 44:
			{
				unot = (AST)_t;
				match(_t,44);
				_t = _t.getNextSibling();
				r=expr(_t,outerLoc);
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
		}
		_t = __t79;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			// ret is already set only when the integer fold happened. In every other branch, type
			// and r were filled in, and the op is built here.
			if (ret==null)
			{
			ret = new UnboundOp(type,Arrays.asList(r),loc,null,100.0);
			}
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Turns a STAR node into an UnboundStar with no owner and an IDENTIFIER into an
	 * UnboundFieldReference. A DOLLARCURLY node followed by an IDENTIFIER sibling is always
	 * reported as a reference to an undefined parameter, so that form never yields an expression
	 * here.
	 */
	public final SBExpr  variable_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST variable_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		AST name = null;
		ret = null;
		
		Location loc = LocUtil.fromAST(outerLoc,variable_expr_AST_in);
		
		
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case STAR:
			{
				AST tmp80_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,STAR);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					// The null first argument marks a star with no owning expression, in contrast
					// to the aggr.* form built by selector_expr.
					ret = new UnboundStar(null,loc);
					
				}
				break;
			}
			case IDENTIFIER:
			{
				id = (AST)_t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					ret = new UnboundFieldReference(LocUtil.wrap(outerLoc,id));
					
				}
				break;
			}
			case DOLLARCURLY:
			{
				AST tmp81_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,DOLLARCURLY);
				_t = _t.getNextSibling();
				name = _t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					// The error points at the parameter's name node, not at the DOLLARCURLY
					// marker.
					throw new ExprException(Msg.format("Reference to undefined parameter: \"{0}\"",name.getText()),LocUtil.fromAST(outerLoc,name));
					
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
	 * Converts one literal node into a CValue through the matching ExprUtil parser, passing along
	 * outerLoc and the node. Tokens 48, 49 and 50 are true, false and null.
	 */
	public final CValue  constant(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		CValue ret;
		
		AST constant_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ival = null;
		AST lval = null;
		AST fval = null;
		AST sval = null;
		AST tokenTrue = null;
		AST tokenFalse = null;
		AST nullToken = null;
		ret = null;
		
		
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case INTEGER:
			{
				ival = (AST)_t;
				match(_t,INTEGER);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseInt(outerLoc,ival);
				}
				break;
			}
			case LONG:
			{
				lval = (AST)_t;
				match(_t,LONG);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseLong(outerLoc,lval);
				}
				break;
			}
			case DOUBLE:
			{
				fval = (AST)_t;
				match(_t,DOUBLE);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseDouble(outerLoc,fval);
				}
				break;
			}
			case STRING_LITERAL:
			{
				sval = (AST)_t;
				match(_t,STRING_LITERAL);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseString(outerLoc,sval);
				}
				break;
			}
			case 48:
			{
				tokenTrue = (AST)_t;
				match(_t,48);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseTrue(outerLoc,tokenTrue);
				}
				break;
			}
			case 49:
			{
				tokenFalse = (AST)_t;
				match(_t,49);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseFalse(outerLoc,tokenFalse);
				}
				break;
			}
			case 50:
			{
				nullToken = (AST)_t;
				match(_t,50);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = ExprUtil.parseNull(outerLoc,nullToken);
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
	 * Rewrites x between a and b as (a <= x) and (x <= b). The node's children arrive as the
	 * tested value first, then the lower bound, then the upper bound.
	 */
	public final SBExpr  between_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST between_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST betweenToken = null;
		AST ast = between_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		ret = null;
		
		SBExpr middle; SBExpr left; SBExpr right;
		
		
		AST __t104 = _t;
		betweenToken = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,37);
		_t = _t.getFirstChild();
		middle=expr(_t,outerLoc);
		_t = _retTree;
		left=expr(_t,outerLoc);
		_t = _retTree;
		right=expr(_t,outerLoc);
		_t = _retTree;
		_t = __t104;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			// The Sugar keeps the between node's text and all three operands. It is attached to
			// both comparisons and to the joining "and" (token 28), which also share one location
			// and precedence 60.
			Sugar sugar = new Sugar(betweenToken.getText(),middle,left,right);
			// The same middle object is placed in both comparisons, so it is shared between them
			// rather than copied.
			SBExpr comp1 = new UnboundOp(new ExprToken(LE),Arrays.asList(left,middle),loc,sugar,60.0);
			SBExpr comp2 = new UnboundOp(new ExprToken(LE),Arrays.asList(middle,right),loc,sugar,60.0);
			ret = new UnboundOp(new ExprToken(28),Arrays.asList(comp1,comp2),loc,sugar,60.0);
			// The printed form is replaced by the between syntax: the middle operand, the between
			// node, the lower bound, AND, and the upper bound, in parentheses.
			ret.setStringRep("("+middle+" "+betweenToken+" "+left+" AND "+right+")");
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches an "as" node (token 20) whose children are the aliased expression and a qualified
	 * name. The expression then builds its own targeted form through
	 * unconditionallyCreateTargetedExpr.
	 */
	public final SBExpr  as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = as_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		ret = null;
		
		SBExpr child=null; 
		AsTarget name=null;
		
		
		AST __t103 = _t;
		AST tmp85_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,20);
		_t = _t.getFirstChild();
		child=expr(_t,outerLoc);
		_t = _retTree;
		name=qualified_name(_t,outerLoc);
		_t = _retTree;
		_t = __t103;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			ret = child.unconditionallyCreateTargetedExpr(name);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Collects the children of a LITERAL_LIST node as expressions for as long as the next child's
	 * type is in _tokenSet_0. A node with no such children gives an UnboundListLiteral with an
	 * empty element list.
	 */
	public final SBExpr  literal_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST literal_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		List<SBExpr> expressions = new ArrayList<SBExpr>();  SBExpr e = null;
		ret = null;
		
		
		
		AST __t73 = _t;
		AST tmp14_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,LITERAL_LIST);
		_t = _t.getFirstChild();
		{
		_loop75:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_0.member(_t.getType()))) {
				e=expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					expressions.add(e);
				}
			}
			else {
				break _loop75;
			}
			
		} while (true);
		}
		_t = __t73;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			ret = new UnboundListLiteral(LocUtil.fromAST(outerLoc,literal_list_AST_in),expressions);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks a "function" node (token 54) whose children come in this order. First, an optional AT
	 * "cacheable" pair (tokens 22 and 55) that sets isCacheable. Next, either a name IDENTIFIER
	 * followed by a schema, or an anonymous SCHEMA_DEFINITION. Then an optional "then" (token 52)
	 * with the return field type, and finally a brace-enclosed body that may be empty. retType and
	 * body stay null when absent.
	 */
	public final SBExpr  function_creation(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST function_creation_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		ret = null;
		
		Location loc = LocUtil.fromAST(outerLoc,function_creation_AST_in);
		SchemaFieldTypeIr retType = null; 
		SchemaIr scm = null;
		boolean isCacheable = false;
		SBExpr body = null;
		
		
		AST __t108 = _t;
		AST tmp100_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,54);
		_t = _t.getFirstChild();
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case 22:
			{
				AST tmp101_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,22);
				_t = _t.getNextSibling();
				AST tmp102_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,55);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					isCacheable = true;
				}
				break;
			}
			// Without the cacheable pair, the next child must already be the name or the schema,
			// so nothing is consumed here.
			case IDENTIFIER:
			case SCHEMA_DEFINITION:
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
			switch ( _t.getType()) {
			case IDENTIFIER:
			{
				name = (AST)_t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				// After a name, schema_ir accepts either another identifier, which becomes a
				// schema looked up by name, or a full definition. null is passed as the schema
				// name, so an inline definition gets no name from this call.
				scm=schema_ir(_t,outerLoc,null);
				_t = _retTree;
				break;
			}
			case SCHEMA_DEFINITION:
			{
				scm=schema_def(_t,outerLoc,null);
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
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case 52:
			{
				AST tmp104_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,52);
				_t = _t.getNextSibling();
				retType=field_type(_t,outerLoc);
				_t = _retTree;
				break;
			}
			case LCURLY:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		AST tmp105_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,LCURLY);
		_t = _t.getNextSibling();
		{
		// The accepted starts here are the expression starts plus AT (token 22), which opens a
		// define statement. An immediate RCURLY means an empty body and leaves body null.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case DOUBLE:
		case UNARY:
		case CAPTURENULL:
		case STAR:
		case GENERAL_INFIX:
		case LITERAL_LIST:
		case TIMES:
		case IDENTIFIER:
		case 20:
		case 22:
		case 27:
		case 28:
		case NE:
		case EQ:
		case EQ3:
		case LANGLE:
		case LE:
		case RANGLE:
		case GE:
		case 37:
		case PLUS:
		case MINUS:
		case DIV:
		case MOD:
		case INTEGER:
		case LONG:
		case STRING_LITERAL:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case DOLLARCURLY:
		{
			body=body_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case RCURLY:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp106_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,RCURLY);
		_t = _t.getNextSibling();
		_t = __t108;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			// name is null when the schema was given as an anonymous definition.
			ret = new UnboundFunctionLiteral(loc,LocUtil.wrap(outerLoc,name),scm,retType,body,isCacheable);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Applies one selector to aggr, the expression built so far. A FUNCTIONCALL marker, argument
	 * expressions and RPAREN give a call on aggr. DOT with IDENTIFIER gives a member reference,
	 * and DOT with STAR gives aggr.*. LBRACKET, an expression and RBRACKET give an element
	 * reference. All of these parts are siblings, so this rule consumes a run of siblings rather
	 * than one subtree.
	 */
	public final SBExpr  selector_expr(AST _t,
		SBExpr aggr, Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST selector_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		AST s = null;
		AST rp = null;
		SBExpr idx = null;
		ret = null;
		
		ArrayList<SBExpr> args = new ArrayList<SBExpr>();
		SBExpr arg = null;
		
		
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case FUNCTIONCALL:
			{
				AST tmp108_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,FUNCTIONCALL);
				_t = _t.getNextSibling();
				{
				// Arguments are read until a node outside _tokenSet_0 appears, and that node must
				// be the closing RPAREN; a call with zero arguments is allowed.
				_loop112:
				do {
					if (_t==null) _t=ASTNULL;
					if ((_tokenSet_0.member(_t.getType()))) {
						arg=expr(_t,outerLoc);
						_t = _retTree;
						if ( inputState.guessing==0 ) {
							args.add(arg);
						}
					}
					else {
						break _loop112;
					}
					
				} while (true);
				}
				rp = _t;
				match(_t,RPAREN);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					// The call's location is the superset of the argument locations, the callee's
					// location and the closing parenthesis. For f(x, y), the span therefore runs
					// from f through ).
					List<LocatedItem> locs = new ArrayList<LocatedItem>(args);
					locs.add(aggr);
					locs.add(LocUtil.fromAST(outerLoc,rp));
					ret = new UnboundFunctionCall(args,aggr,Location.superSet(locs));
					
				}
				break;
			}
			case DOT:
			{
				AST tmp109_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,DOT);
				_t = _t.getNextSibling();
				{
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType()) {
					case IDENTIFIER:
					{
						id = (AST)_t;
						match(_t,IDENTIFIER);
						_t = _t.getNextSibling();
						if ( inputState.guessing==0 ) {
							// The member name keeps only the identifier's text and its shifted
							// location.
							ret = new UnboundMemberReference(aggr,LocUtil.wrap(id.getText(),LocUtil.fromAST(outerLoc,id)));
						}
						break;
					}
					case STAR:
					{
						s = (AST)_t;
						match(_t,STAR);
						_t = _t.getNextSibling();
						if ( inputState.guessing==0 ) {
							
							ret = new UnboundStar(aggr,LocUtil.fromAST(outerLoc,s));
							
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
			case LBRACKET:
			{
				AST tmp110_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,LBRACKET);
				_t = _t.getNextSibling();
				idx=expr(_t,outerLoc);
				_t = _retTree;
				AST tmp111_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,RBRACKET);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					ret = new UnboundElementReference(aggr,idx);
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
	 * Walks an expression optionally followed by "as" and a qualified name as siblings. The loop
	 * accepts repeated "as" clauses, but each one overwrites name, so for x as a as b only b is
	 * applied. With no clause, the expression is returned unchanged.
	 */
	public final SBExpr  optional_as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST optional_as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = optional_as_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		ret = null;
		
		SBExpr child=null; 
		AsTarget name=null;
		
		
		
		child=expr(_t,outerLoc);
		_t = _retTree;
		{
		_loop108:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==20)) {
				AST tmp99_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,20);
				_t = _t.getNextSibling();
				name=qualified_name(_t,outerLoc);
				_t = _retTree;
			}
			else {
				break _loop108;
			}
			
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			
			// A null name means no "as" sibling was seen.
			if (name == null)
			ret = child;
			else
			ret = child.unconditionallyCreateTargetedExpr(name);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds an alias target. Plain names, stars and prefixed stars go to base_name. A QUALIFIER
	 * node holds a leading IDENTIFIER and, recursively, the rest of the name, so QUALIFIER(a,
	 * QUALIFIER(b, c)) becomes QualifiedAsTarget(a, QualifiedAsTarget(b, NamedAsTarget(c))).
	 */
	public final AsTarget  qualified_name(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		AsTarget ret;
		
		AST qualified_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST left = null;
		AST ast = qualified_name_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		ret = null;
		
		AsTarget right=null;
		
		
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case IDENTIFIER:
			case PREFIX:
			case STAR:
			{
				ret=base_name(_t,outerLoc);
				_t = _retTree;
				break;
			}
			case QUALIFIER:
			{
				AST __t114 = _t;
				AST tmp113_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,QUALIFIER);
				_t = _t.getFirstChild();
				left = _t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				right=qualified_name(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					ret = new QualifiedAsTarget(LocUtil.wrap(outerLoc,left),right);
				}
				// Here the restore follows the action, but as in the other rules the cursor ends
				// on the QUALIFIER node's next sibling.
				_t = __t114;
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
	 * Reads one or more comma-separated expressions, each of which may carry an alias, from a run
	 * of siblings, and returns them in source order. The first expression is required.
	 */
	public final List<SBExpr>  expr_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		List<SBExpr> exprs;
		
		AST expr_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		exprs = new LinkedList<SBExpr>(); SBExpr child = null;
		
		
		
		child=optional_as_expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
			exprs.add(child);
			
		}
		{
		_loop106:
		do {
			if (_t==null) _t=ASTNULL;
			// Each COMMA must be followed by another expression; the first sibling that is not a
			// COMMA ends the list.
			if ((_t.getType()==COMMA)) {
				AST tmp98_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,COMMA);
				_t = _t.getNextSibling();
				child=optional_as_expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					exprs.add(child);
				}
			}
			else {
				break _loop106;
			}
			
		} while (true);
		}
		_retTree = _t;
		return exprs;
	}
	
	/**
	 * Reads the statements of a function body as one or more items, each followed by any number of
	 * SEMICOLON nodes. An item is an expression, or a define statement when it starts with AT
	 * (token 22). The items, in order, become an UnboundFunctionBody.
	 */
	public final SBExpr  body_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST body_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = body_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		SBExpr child=null;  
		List<SBExpr> kids=new LinkedList<SBExpr>();
		ret=null; 
		
		
		{
		// _cnt116 counts the items read. With none, a node outside _tokenSet_1 throws
		// NoViableAltException; after at least one, such a node simply ends the body.
		int _cnt116=0;
		_loop116:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_1.member(_t.getType()))) {
				{
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType()) {
					case DOUBLE:
					case UNARY:
					case CAPTURENULL:
					case STAR:
					case GENERAL_INFIX:
					case LITERAL_LIST:
					case TIMES:
					case IDENTIFIER:
					case 20:
					case 27:
					case 28:
					case NE:
					case EQ:
					case EQ3:
					case LANGLE:
					case LE:
					case RANGLE:
					case GE:
					case 37:
					case PLUS:
					case MINUS:
					case DIV:
					case MOD:
					case INTEGER:
					case LONG:
					case STRING_LITERAL:
					case 48:
					case 49:
					case 50:
					case 51:
					case 54:
					case DOLLARCURLY:
					{
						child=expr(_t,outerLoc);
						_t = _retTree;
						break;
					}
					case 22:
					{
						child=def_expr(_t,outerLoc);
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
					kids.add(child);
				}
				{
				// Semicolons are optional separators that leave no trace in kids, so x;; y gives
				// the same two items as x; y.
				_loop118:
				do {
					if (_t==null) _t=ASTNULL;
					if ((_t.getType()==SEMICOLON)) {
						AST tmp116_AST_in = (_t == ASTNULL) ? null : (AST)_t;
						match(_t,SEMICOLON);
						_t = _t.getNextSibling();
					}
					else {
						break _loop118;
					}
					
				} while (true);
				}
			}
			else {
				if ( _cnt116>=1 ) { break _loop116; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt116++;
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			ret = new UnboundFunctionBody(loc,kids);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a define statement as a run of siblings: AT, "define" (token 23), LPAREN, one or more
	 * entries separated by COMMA, and RPAREN. Each entry must be an "as" subtree, because as_expr
	 * matches token 20 at its root. The targeted expressions are collected in order into an
	 * UnboundDefExpr.
	 */
	public final SBExpr  def_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST def_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = def_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		SBExpr child=null;  
		List<SBExpr> kids=new LinkedList<SBExpr>();
		ret=null; 
		
		
		
		AST tmp79_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,22);
		_t = _t.getNextSibling();
		AST tmp80_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,23);
		_t = _t.getNextSibling();
		AST tmp81_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,LPAREN);
		_t = _t.getNextSibling();
		child=as_expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
			kids.add(child);
			
		}
		{
		_loop124:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==COMMA)) {
				AST tmp82_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,COMMA);
				_t = _t.getNextSibling();
				child=as_expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					kids.add(child);
				}
			}
			else {
				break _loop124;
			}
			
		} while (true);
		}
		AST tmp83_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,RPAREN);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
			ret =new UnboundDefExpr(loc,kids);
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads the last part of an alias target. A STAR with an optional PREFIX before it and an
	 * optional SUFFIX after it becomes a StarTarget holding whichever of the two are present; for
	 * example, PREFIX then STAR gives a prefix and a null suffix. A lone IDENTIFIER becomes a
	 * NamedAsTarget through LocUtil.wrapValidIdentifier.
	 */
	public final AsTarget  base_name(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		AsTarget ret;
		
		AST base_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		AST pre = null;
		AST suf = null;
		AST ast = base_name_AST_in;
		Location loc = LocUtil.fromAST(outerLoc,ast);
		ret = null;
		
		LocatedString prefix = null;
		LocatedString suffix = null;
		
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case PREFIX:
		case STAR:
		{
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case PREFIX:
			{
				{
				pre = (AST)_t;
				match(_t,PREFIX);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
							prefix = LocUtil.wrap(outerLoc,pre);
							
				}
				}
				break;
			}
			case STAR:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			AST tmp87_AST_in = (_t == ASTNULL) ? null : (AST)_t;
			// The star is required in this branch, whether or not a prefix came first.
			match(_t,STAR);
			_t = _t.getNextSibling();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case SUFFIX:
			{
				{
				suf = (AST)_t;
				match(_t,SUFFIX);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
							suffix = LocUtil.wrap(outerLoc,suf);
							
				}
				}
				break;
			}
			// Without a suffix, the star must be followed by another "as", a COMMA, or nothing.
			// Type 3 is NULL_TREE_LOOKAHEAD in _tokenNames, the type the ASTNULL sentinel reports
			// at the end of the siblings.
			case 20:
			case COMMA:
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
				
			ret = new StarTarget(loc,prefix,suffix);
			
			}
			break;
		}
		case IDENTIFIER:
		{
			name = (AST)_t;
			match(_t,IDENTIFIER);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
				ret = new NamedAsTarget(LocUtil.wrapValidIdentifier(outerLoc,name));
				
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
	 * Returns a schema either by reference or by definition. A bare IDENTIFIER gives a SchemaIr
	 * that carries only that name, with lookup set to true. A SCHEMA_DEFINITION is walked by
	 * schema_def, which receives the caller's name.
	 */
	public final SchemaIr  schema_ir(AST _t,
		Location outerLoc,String name
	) throws RecognitionException, ExprException {
		SchemaIr ret;
		
		AST schema_ir_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		ret = null;
		
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case IDENTIFIER:
		{
			id = (AST)_t;
			match(_t,IDENTIFIER);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				
				 ret = new SchemaIr(LocUtil.fromAST(outerLoc,schema_ir_AST_in));
						ret.name().set(id.getText()); 
						ret.lookup().set(true);
						
			}
			break;
		}
		case SCHEMA_DEFINITION:
		{
			ret=schema_def(_t,outerLoc,name);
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
	 * Walks a SCHEMA_DEFINITION node whose children are an optional EXTENDS parent list, LPAREN,
	 * zero or more fields and RPAREN, and fills one SchemaIr from them. The SchemaIr is created
	 * and named before any matching, so it exists even while guessing, but parents and fields are
	 * added only when not guessing.
	 */
	public final SchemaIr  schema_def(AST _t,
		Location outerLoc,String name
	) throws RecognitionException, ExprException {
		SchemaIr ret;
		
		AST schema_def_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST schema = null;
		ret=new SchemaIr(LocUtil.fromAST(outerLoc,schema_def_AST_in)); 
		// The name is applied only when one is given; callers that pass null leave it unset here.
		if(name != null)ret.name().set(name);
		ParentSchemasIr parentSchemas=null;
		
		
		
		AST __t127 = _t;
		schema = _t ==ASTNULL ? null :(AST)_t;
		match(_t,SCHEMA_DEFINITION);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case EXTENDS:
		{
			parentSchemas=parent_schemas_list(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret.parentSchemas().set(parentSchemas); 
			}
			break;
		}
		case LPAREN:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		AST tmp110_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,LPAREN);
		_t = _t.getNextSibling();
		{
		_loop133:
		do {
			if (_t==null) _t=ASTNULL;
			// Each field starts with its IDENTIFIER name. The first node of any other type ends
			// the list and must be RPAREN.
			if ((_t.getType()==IDENTIFIER)) {
				SchemaFieldIr field=schema_field(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					 ret.fields().add(field);
				}
			}
			else {
				break _loop133;
			}
			
		} while (true);
		}
		AST tmp111_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,RPAREN);
		_t = _t.getNextSibling();
		_t = __t127;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Turns one type declaration into a SchemaFieldTypeIr. It accepts three forms: AT plus an
	 * identifier, giving a CAPTURE type named by that identifier; an inline schema, optionally
	 * followed by "then" and a return type, giving a TUPLE or a FUNCTION; or a type IDENTIFIER
	 * with an optional parenthesised type or integer parameter and an optional "then" return type.
	 * Parameters and return types are read by calling this rule again, so types can nest, as in
	 * list(list(int)).
	 */
	public final SchemaFieldTypeIr  field_type(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldTypeIr ret;
		
		AST field_type_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST type = null;
		AST sizeParam = null;
		AST typeParamAST = null;
		AST param = null;
		ret=new SchemaFieldTypeIr(LocUtil.fromAST(outerLoc,field_type_AST_in)); 
		SchemaIr schema=null; SchemaFieldTypeIr typeParam = null;
		SchemaFieldTypeIr returnType = null;
		
		
		{
			if (_t == null) _t = ASTNULL;
			switch ( _t.getType()) {
			case 22:
			{
				AST tmp116_AST_in = (_t == ASTNULL) ? null : (AST)_t;
				match(_t,22);
				_t = _t.getNextSibling();
				param = _t;
				match(_t,IDENTIFIER);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
						      ret.dataType().set(DataType.CAPTURE);
						      ret.captureName().set(LocUtil.wrap(param));
						      
				}
				break;
			}
			case SCHEMA_DEFINITION:
			{
				schema=schema_def(_t,outerLoc,null);
				_t = _retTree;
				{
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType()) {
					case 52:
					{
						AST tmp118_AST_in = (_t == ASTNULL) ? null : (AST)_t;
						match(_t,52);
						_t = _t.getNextSibling();
						returnType=field_type(_t,outerLoc);
						_t = _retTree;
						break;
					}
					case IDENTIFIER:
					case RPAREN:
					case LCURLY:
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
					
							// With no "then" clause, the inline schema describes a tuple. With
							// one, it becomes the argument schema of a function that returns
							// returnType.
							if (returnType == null)
							{
								ret.dataType().set(DataType.TUPLE);
								ret.tupleSchemaRef().setSchemaIr(schema);
							}
							else
							{
								ret.dataType().set(DataType.FUNCTION);
								ret.returnType().set(new ReturnTypeIr(returnType));
								ret.argumentSchemaRef().setSchemaIr(schema);
							}
							
				}
				break;
			}
			case IDENTIFIER:
			{
				{
					type = (AST)_t;
					match(_t,IDENTIFIER);
					_t = _t.getNextSibling();
					{
						if (_t == null) _t = ASTNULL;
						switch ( _t.getType()) {
						case LPAREN:
						{
							// Inside the parentheses, a nested field type is kept as typeParam,
							// together with its node for error locations, while an integer is kept
							// only as sizeParam.
							AST ltAst = _t;
							match(_t,LPAREN);
							_t = _t.getNextSibling();
							{
								if (_t == null) _t = ASTNULL;
								switch ( _t.getType()) {
								case IDENTIFIER:
								case SCHEMA_DEFINITION:
								case 22:
								{
									typeParamAST = _t==ASTNULL ? null : (AST)_t;
									typeParam=field_type(_t,outerLoc);
									_t = _retTree;
									break;
								}
								case INTEGER:
								{
									sizeParam = (AST)_t;
									match(_t,INTEGER);
									_t = _t.getNextSibling();
									break;
								}
								default:
								{
									throw new NoViableAltException(_t);
								}
								}
							}
							AST gtAst = _t;
							match(_t,RPAREN);
							_t = _t.getNextSibling();
							break;
						}
						case RPAREN:
						case 52:
						case IDENTIFIER:
						case LCURLY:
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
						switch ( _t.getType()) {
						case 52:
						{
							AST tmp119_AST_in = (_t == ASTNULL) ? null : (AST)_t;
							match(_t,52);
							_t = _t.getNextSibling();
							returnType=field_type(_t,outerLoc);
							_t = _retTree;
							break;
						}
						case RPAREN:
						case IDENTIFIER:
						case LCURLY:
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
						
								// The written name is lower-cased and then compared with each
								// DataType's getSSQLName(); only BOOL also accepts its getName().
								String tt = type.getText().toLowerCase();
								ret.dataType().setLocation(LocUtil.fromAST(type));
								if (tt.equals(DataType.STRING.getSSQLName()))
								{
								   // "string" may take an integer in parentheses, but a nested
								   // type there raises ExprException.
								   if(typeParam!=null)throw new ExprException(Msg.format("\"string\" type cannot be parameterized"),LocUtil.fromAST(typeParamAST));
								   ret.dataType().set(DataType.STRING);
								}
								else if (tt.equals(DataType.LIST.getSSQLName()))
								{
								   // "list" must carry an element type, as in list(int), and that
								   // type is wrapped with its own node location. list(5) fails
								   // here because only a size parameter was given.
								   if(typeParam==null)throw new ExprException(Msg.format("\"list\" type must be parameterized by an element type"),LocUtil.fromAST(type));
									ret.dataType().set(DataType.LIST);
									SchemaListElementTypeIr eltType = new SchemaListElementTypeIr(LocUtil.wrap(outerLoc,typeParamAST),typeParam);
									ret.elementType().set(eltType);
								}
								else 
								{
								   // Every other type name rejects both kinds of parameter, so
								   // int(4) and int(string) both fail here.
								   if(typeParam!=null || sizeParam!=null)throw new ExprException(Msg.format("\"{0}\" type cannot be parameterized",(String)tt),LocUtil.fromAST(typeParamAST));
									if (tt.equals(DataType.INT.getSSQLName()))
									{
										ret.dataType().set(DataType.INT);
									}
									else if (tt.equals(DataType.DOUBLE.getSSQLName()))
									{
										ret.dataType().set(DataType.DOUBLE);
									}
									else if (tt.equals(DataType.LONG.getSSQLName()))
									{
										ret.dataType().set(DataType.LONG);
									}
									else if(tt.equals(DataType.BOOL.getSSQLName()) ||
											tt.equals(DataType.BOOL.getName()))
									{
										ret.dataType().set(DataType.BOOL);
									}
									else if(tt.equals(DataType.TIMESTAMP.getSSQLName()))
									{
										ret.dataType().set(DataType.TIMESTAMP);
									}
									else if(tt.equals(DataType.BLOB.getSSQLName()))
									{
										ret.dataType().set(DataType.BLOB);
									}
									else if (returnType == null)
									{
										ret.dataType().set(DataType.TUPLE);
										ret.tupleSchemaRef().setRefName(LocUtil.wrap(outerLoc,type));
									}
									else
									{
										ret.dataType().set(DataType.FUNCTION);
										ret.returnType().set(new ReturnTypeIr(returnType));
										ret.argumentSchemaRef().setRefName(LocUtil.wrap(outerLoc,type));
									}
									
									// A built-in type followed by "then" is rejected after its
									// type has been set. For example, int then string sets INT and
									// then fails, because only a schema may describe a function's
									// input.
									if (ret.dataType().get() != DataType.FUNCTION && returnType != null)
									{
										throw new ExprException(Msg.format("Functions must declare a schema for input, not a raw type like {0}",
																			ret.dataType().get()), LocUtil.fromAST(outerLoc,type));
									}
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
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a field as an IDENTIFIER name followed by its field type, and records the name and the
	 * type, each with its own location. The field's own location covers both the node shifted by
	 * outerLoc and the type's location.
	 */
	public final SchemaFieldIr  schema_field(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldIr ret;
		
		AST schema_field_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST fname = null;
		ret=null; SchemaFieldTypeIr ftype=null;
		
		
		
		fname = (AST)_t;
		match(_t,IDENTIFIER);
		_t = _t.getNextSibling();
		ftype=field_type(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
				ret = new SchemaFieldIr(Location.superSet(LocUtil.fromAST(outerLoc,schema_field_AST_in),ftype));
						ret.name().set(fname);
						ret.name().setLocation(LocUtil.fromAST(fname));
						ret.fieldType().set(ftype);
						ret.fieldType().setLocation(ftype);
						
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads EXTENDS followed by one or more parents, each either an inline SCHEMA_DEFINITION or an
	 * IDENTIFIER naming a schema. An inline parent is recorded with the name and location of the
	 * SchemaIr that schema_def built, and that schema gets no name from this call. A named parent
	 * uses its identifier for both parts.
	 */
	public final ParentSchemasIr  parent_schemas_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		ParentSchemasIr ret;
		
		AST parent_schemas_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST scm_ast = null;
		AST lookup = null;
		ret = new ParentSchemasIr(LocUtil.wrap(parent_schemas_list_AST_in)); SchemaIr scm = null; ParentSchemaIr par = null;
		
		
		
		// The EXTENDS node is only consumed, so that the parent loop starts on the first parent.
		inheritance(_t);
		_t = _retTree;
		{
		int _cnt137=0;
		_loop137:
		do {
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==IDENTIFIER||_t.getType()==SCHEMA_DEFINITION))) {
				{
					if (_t == null) _t = ASTNULL;
					switch ( _t.getType()) {
					case SCHEMA_DEFINITION:
					{
						scm_ast = _t ==ASTNULL ? null :(AST)_t;
						scm=schema_def(_t,outerLoc,null);
						_t = _retTree;
						if ( inputState.guessing==0 ) {
							par = new ParentSchemaIr(LocUtil.wrap(scm_ast), LocUtil.wrap(scm.getName(), scm.getLocation())); 
						}
						break;
					}
					case IDENTIFIER:
					{
						lookup = (AST)_t;
						match(_t,IDENTIFIER);
						_t = _t.getNextSibling();
						if ( inputState.guessing==0 ) {
							
							par = new ParentSchemaIr(LocUtil.wrap(lookup),LocUtil.wrap(lookup));
							
						}
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
				}
				if ( inputState.guessing==0 ) {
					ret.add(par);
				}
			}
			else {
				// _cnt137 requires at least one parent. EXTENDS with nothing usable after it
				// throws NoViableAltException.
				if ( _cnt137>=1 ) { break _loop137; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt137++;
		} while (true);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Consumes the single EXTENDS node that opens a parent list and builds nothing.
	 */
	public final void inheritance(AST _t) throws RecognitionException {
		
		AST inheritance_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		AST tmp121_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		match(_t,EXTENDS);
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	
	/**
	 * Token names indexed by token type, so entry 28 is the name of type 28. The numbered cases
	 * throughout the class can be read against this table, and quoted entries are keywords.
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
		"EXTENDS",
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
		"EXPONENT"
	};
	
	/**
	 * Each long holds one bit per token type, the ANTLR BitSet layout. _tokenSet_0 is the test for
	 * whether a node may start an expression in list elements, call arguments and after a unary
	 * minus.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 310717585682776496L, 0L};
		return data;
	}
	/**
	 * Built once when the class loads and shared by all instances.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	/**
	 * _tokenSet_1 is a separate set, used only in body_expr to decide whether a node may start a
	 * body item.
	 */
	private static final long[] mk_tokenSet_1() {
		long[] data = { 310717585686970800L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	
	}
