package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundDefExpr;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundFunctionBody;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Parser for StreamSQL
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {
  public final SBExpr  between_expr(AST _t, Location loc ) throws RecognitionException, ExprException {
    SBExpr ret = null ;;
    
    AST between_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST b = null;
    SBExpr x, y, z;
    
    Location exprLoc = LocUtil.fromAST(loc,between_expr_AST_in);
    
    // The three operands are the children of the "between" node, in the order x, y, z.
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
    // Go back to the "between" node and step to its sibling. Without this, _t would be left inside
    // the node's children and the caller would resume in the wrong place.
    _t = __t928;
    _t = _t.getNextSibling();
    
    // Actions run only when not guessing; during a syntactic-predicate guess this returns null and
    // only the tree position advances.
    if ( inputState.guessing==0 ) {
      
      // x BETWEEN y AND z  ==>  (y <= x) AND (x <= z)
      Sugar sugar = new Sugar(b.getText(), x,y, z);
      // x appears in both comparisons as the same object, so the tree is no longer strictly a
      // tree. Token 34 is LE and 28 is "and" in _tokenNames, so "a between 1 and 5" becomes (1 <=
      // a) AND (a <= 5).
      SBExpr left = new UnboundOp(new ExprToken(34), Arrays.asList(new SBExpr[] {y, x}), exprLoc, sugar, 60d);
      SBExpr right = new UnboundOp(new ExprToken(34), Arrays.asList(new SBExpr[] {x, z}), exprLoc, sugar, 60d);
      ret =  new UnboundOp(new ExprToken(28), Arrays.asList(new SBExpr[] {left, right}), exprLoc, sugar, 60d);
      // The string form keeps the source wording, such as "(a between 1 AND 5)", rather than the
      // expanded comparisons, so messages show what the user wrote.
      ret.setStringRep("(" + x + " " + b + " " + y +" AND " + z +")");
      
    }
    
    _retTree = _t;
    return ret;
  }
  
  /**
   * The "as" node holds the expression and then the target name as children. Unlike
   * optional_as_expr, the target is required.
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
   * Children are taken while their type is in _tokenSet_3. An empty LITERAL_LIST yields an empty
   * list literal, not null.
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
        // At the end of a sibling chain _t is null. Mapping it to ASTNULL lets getType() be called
        // and the loop end normally.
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
   * base has already been walked by the caller. The selector nodes follow it as siblings, not as
   * its children.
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
      // The argument expressions and RPAREN are siblings after the FUNCTIONCALL node. Zero
      // arguments is allowed and gives an empty parms list.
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
          
          // The call's location spans every argument, the callee and the closing paren. With no
          // arguments it still runs from base to RPAREN.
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
                // The member name is wrapped with its own position, so errors point at the
                // identifier rather than the base.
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
   * Here the expression and any "as" clauses are siblings. Each pass of the loop overwrites n, so
   * with repeated clauses only the last target is used.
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
      
      // With no "as" clause the expression is returned unchanged, not wrapped.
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
   * At least one expression or definition is required; _cnt208 counts them. Any number of
   * semicolons may follow each one, including none.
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
            // These labels must cover every type in _tokenSet_5 except 22. A type in the set but
            // not listed here throws NoViableAltException rather than ending the loop.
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
            
            // A LinkedList keeps the body in source order, which is the order handed to
            // UnboundFunctionBody.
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
   * Form: AT "define" LPAREN as_expr (COMMA as_expr)* RPAREN. At least one entry is required, and
   * each must carry an "as" target.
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
   * An IDENTIFIER gives a named target. Otherwise the form is an optional PREFIX, a required STAR,
   * and an optional SUFFIX.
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
          // Unlike the prefix and suffix, the name goes through the identifier-validating wrapper.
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
            // With no prefix, nothing is consumed here, and the STAR below is matched directly.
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
            // These are the tokens allowed to follow a star with no suffix. Anything else is
            // rejected here instead of by the caller.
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
          
          // p and su stay null when the prefix or suffix is absent.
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
  
  public final ParentSchemasIr  parent_schemas_list(AST _t, Location loc ) throws RecognitionException, ExprException {
    ParentSchemasIr ret = null ;;
    
    AST parent_schemas_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
    AST c = null;
    AST l = null;
    
    
    // The result is built outside the guessing check, so it is created even during a guess. There
    // it stays empty.
    ret = new ParentSchemasIr(LocUtil.wrap(parent_schemas_list_AST_in));
    SchemaIr scm = null;  ParentSchemaIr par = null;
    
    
    // The "extends" keyword must come first; one or more parent schemas follow.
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
              // Keep the definition node before schema_def advances _t. It supplies this parent's
              // own location.
              c = _t == ASTNULL ? null : (AST)_t;
              scm=schema_def(_t, loc, null);
              _t = _retTree;
              
              if ( inputState.guessing==0 ) {
                
                // An inline parent is named by the schema it defines. A named parent uses the
                // identifier for both name and location.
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
   * Only the keyword node is consumed; nothing is built.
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
   * The index is the token type. The numeric match and case values in this class depend on this
   * order; for example, 18 is IDENTIFIER and 37 is "between". Inserting or removing an entry
   * shifts every later type.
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
   * Each long holds 64 token types, lowest bit first, so type t is bit t % 64 of word t / 64.
   * Words not listed count as empty.
   */
  private static final long[] mk_tokenSet_0() {
    long[] data = { 0L, 7009430798336L, 25266178L, 0L, 0L, 0L};
    return data;
  }
  public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
  private static final long[] mk_tokenSet_1() {
    long[] data = { 0L, 2199056809984L, 34818L, 0L, 0L, 0L};
    return data;
  }
  public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
  private static final long[] mk_tokenSet_2() {
    long[] data = { 310717585682776496L, 1082130432L, 34L, 0L, 0L, 0L};
    return data;
  }
  public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
  private static final long[] mk_tokenSet_3() {
    long[] data = { 310717585682776496L, 0L, 0L};
    return data;
  }
  public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
  private static final long[] mk_tokenSet_4() {
    long[] data = { 262144L, 598211637542912L, 120271691796L, 0L, 0L, 0L};
    return data;
  }
  public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
  private static final long[] mk_tokenSet_5() {
    long[] data = { 310717585686970800L, 0L, 0L};
    return data;
  }
  public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());
  
}
