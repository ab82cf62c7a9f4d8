package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateIndex;
import com.melnodor.sb.streamsql.SSQLCreateParameters;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree walker over the parsed StreamSQL AST. Each rule method consumes the subtree starting at _t
 * and leaves the position after it in _retTree. The caller must read _retTree before matching
 * further siblings. Semantic actions run only when inputState.guessing is 0, so during a syntactic
 * guess no objects are built and rule results stay null.
 */
public class StreamSQLWalker extends TreeParser       implements StreamSQLWalkerTokenTypes
 {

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
        
        // The schema is first built as intermediate IR under the given name. It is turned into a
        // Schema against app only outside a guess, so ret is null while guessing.
        ir = schema_ir(_t,null,name);
        _t = _retTree;
        
        if ( inputState.guessing==0 ) {

            try {
                ret = ir.createSchema(app);
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }       
        }
        this._retTree = _t;
        return ret;
    }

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
        
        boolean mustBeInfinite = true;
        boolean validSet = false;
        
        SBExpr emitExpr = null;
        SBExpr size = null;
        SBExpr advance = null;
        SBExpr offset = null;
        Loc<Boolean> partial = null;
        
        // optional size / advance
        if (_t==null) _t=ASTNULL;
        // Clauses are read in a fixed order: size/advance, window type, partition (122), VALID
        // (149), OFFSET (115), TIMEOUT (138). Each switch lists the tokens that may legally follow
        // when its clause is absent, so these sets shrink as clauses are consumed. Any other token
        // is a NoViableAltException.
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
                        
                        // With no advance given, the window advances by its full size: a size of
                        // 10 and no advance gives advance 10.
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
        case 18:
            id = _t;
            match(_t,18);
            _t = _t.getNextSibling();
            if ( inputState.guessing==0 ) {
                // This alternative takes its name from the matched node, not from window_name, and
                // passes no type, size or advance.
                ret = new SSQLCreateWindow(app, LocUtil.wrap(id));
                ret.setLocationFrom(id);
                
                mustBeInfinite = false;
            }
            break;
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
        case 126:
            {
                predAST = _t;
                match(_t,126);
                _t = _t.getNextSibling();
                if ( inputState.guessing==0 ) {
                    // A PREDICATE window is built without size, advance or partial flag, even if a
                    // size was parsed earlier.
                    ret = new SSQLCreateWindow(app, window_name,
                            Loc.wrap(WindowTypes.PREDICATE, LocUtil.fromAST(predAST)), null,null, null);
                    
                    mustBeInfinite = false;
                }
                // At least one open/close/emit entry (token types 169 to 171) must follow the
                // PREDICATE node. Otherwise a NoViableAltException is thrown. During a guess ret
                // is null when passed to open_close_emit.
                int _cnt681=0;
                while (true) {
                    if (_t==null) _t=ASTNULL;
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
        case 122:
            {
                AST tmp61_AST_in = _t;
                match(_t,122);
                _t = _t.getNextSibling();
                // The partition clause requires at least one attribute after token 122. Attributes
                // are added in source order.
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
                        // An interval emit is rejected for PREDICATE windows. Those windows take
                        // their emit entries from the open/close/emit list instead.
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
                            // A window accepts only one emit predicate. A second one is an error
                            // rather than a replacement.
                            if ( ret.isEmitPredicateSet() ) {
                                throw new SSQLException("EMIT value is already set on this window", LocUtil.fromAST(emit));
                            }
                            ret.setEmitPredicate(emitExpr);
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
                if ( inputState.guessing==0 ) {
                    // Type errors in the offset are reported at the offset expression.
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
                // number() only validates the node. Its text is then wrapped with its location as
                // the timeout.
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
        // At least one indexed field is required. Fields keep their source order.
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
        if (_cnt591 >= 1) {
            if (inputState.guessing == 0) {

                // The method is null when the optional 144 clause was omitted.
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
        // Every 31 child of the 24 node is applied in order into paramList. An empty group is
        // accepted.
        while (true) {
            if (_t == null) _t = ASTNULL;
            if (_t.getType() != 31) {
                break;
            }
            apply_parameter(_t, app, paramList);
            _t = _retTree;
        }
        // Step back to the 24 node and move to its sibling, so the walk resumes after the whole
        // parameter group rather than inside it.
        _t = __t582;
        _t = _t.getNextSibling();
        if (inputState.guessing == 0) {
            // validParams is passed on unchanged to SSQLParameterList.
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


        // Only one CREATE PARAMETERS block is allowed per application. This check runs even while
        // guessing, because it is not guarded by inputState.guessing.
        if (app.hasParameterDefinitions()) {
            throw new SSQLException("Duplicate CREATE PARAMETERS statement", LocUtil.wrap(createParametersAstIn));
        }
        List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
        SSQLParameterList params = null;
        SSQLParameterPair p = null;

        // Each 160 node is one definition: a name child, then an optional 88 child holding its
        // scalar value. At least one definition is required.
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
                // pdef holds the last definition matched, so the list and statement take their
                // location from that definition.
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
            // The expression is bound in a fresh context from the application before it is
            // registered. Registration happens during the walk, so the returned statement is a
            // NoOp.
            CExpr bound = (CExpr)e.bindSingle (app.newExprContext());
            try {
                app.addConstant(LocUtil.wrap(name),bound, null);
            } catch (StreamBaseException ex) {
                throw new SSQLException(ex, LocUtil.fromAST(createConstantAstIn));
            }
            ret = new SSQLStatement.NoOp();
        }
        this._retTree = _t;
        return ret;
    }

    public final SSQLStatement  create_table_schema(AST _t, SSQLApplication app) throws RecognitionException, SSQLException, TypecheckException
 {

        AST createTableSchemaAstIn = (_t == ASTNULL) ? null : _t;
        AST tableName = null;
        // ret is a NoOp from the start, so this method returns non-null even while guessing. The
        // table schema is registered as a side effect of the walk.
        SSQLStatement ret = new SSQLStatement.NoOp();
        TableSchema tableDef = null;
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
                // The TypecheckException is rewrapped, keeping its message and passing it as the
                // error location.
                throw new SSQLException(ex.getMessage(), ex, ex);
            }
        }
        this._retTree = _t;

        return ret;
    }

}
