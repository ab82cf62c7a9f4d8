package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLApply;
import com.melnodor.sb.streamsql.SSQLApplyJDBCStatement;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterList;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStatement;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLTableModifyStatement;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks a StreamSQL syntax tree and turns each statement subtree into an SSQL statement object.
 * Every rule method takes the subtree at _t and leaves the next unread sibling in _retTree, so a
 * caller must read _retTree right after each call. Actions guarded by inputState.guessing==0 run
 * only when the walker is not trying alternatives, so any side effect on the application must stay
 * inside such a guard.
 */
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

    /**
     * Walks an apply subtree in this order: an optional parallel clause, an optional multiplicity
     * with an optional instance number, the kind and name of what is applied, and an optional
     * alias. Then comes at most one of a parameter list, an instance list or an id clause, then
     * optional from and into lists. Returns null while guessing.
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
        
        
        // The root is saved so that, once its children are consumed, the walk can return to it and
        // step to its sibling.
        AST __t28 = _t;
        apply = (_t == ASTNULL) ? null : _t;
        match(_t,81);
        _t = _t.getFirstChild();
        {    // ( ... )?
            // A null child is swapped for ASTNULL so getType() can be called; a missing optional
            // part then falls into one of the empty cases or raises NoViableAltException.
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
                // Leave the multiplicity subtree and continue after it, whether or not an instance
                // number was present.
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
        
        // The dispatch descriptor must be built before the name, parameter and from/into parts are
        // walked, because instance_list, id_clause, apply_from_list and apply_into_list all
        // receive it. While guessing it stays null, and those rules get null.
        if (inputState.guessing==0) {
            
            MultiplicityIr.MultiplicityType mulType;
            int    parallelCount = 1; // default to serial, if no parallel clause
            LocatedString parallelKey = null;
            
            LocatedString multString = LocUtil.wrap(mult);
            
            // Text that does not name a multiplicity type is rejected here with its own location;
            // SINGLE is the fallback passed to extractEnum.
            if(!Util.fitsEnum(MultiplicityIr.MultiplicityType.class, multString)) {
                throw new SSQLException(MessageFormat.format("Unknown multiplicity type: {0}",
                                                             multString),
                                        multString);
            }
            
            mulType = Util.extractEnum(MultiplicityIr.MultiplicityType.class,
                                       multString,
                                       MultiplicityIr.MultiplicityType.SINGLE);
            
            if(parallel != null) {
                parallelCount = parallel.getDataParallelCount();
                parallelKey   = parallel.getDataParallelKey();
                
                // A data-parallel count above 1 implies a concrete multiplicity, so also giving an
                // explicit multiplicity is an error. A count of 1 leaves the multiplicity as
                // parsed.
                if(parallelCount > 1) {
                    mulType = MultiplicityIr.MultiplicityType.CONCRETE;
                    if(mult != null) {
                        throw new SSQLException("Specifiying a multiplicity style is incompatible with implied multiplicity from parallel clause",
                                                LocUtil.wrap(mult));
                    }
                }
            }
            
            // An instance number can only appear inside the multiplicity subtree, so num implies
            // mult. It is accepted only for CONCRETE and then replaces the count: a CONCRETE
            // multiplicity with instance number 3 gives parallelCount 3. Integer.parseInt throws
            // NumberFormatException for text outside the int range, and that is not caught here.
            if(num != null) {
                if(mulType != MultiplicityIr.MultiplicityType.CONCRETE) {
                    throw new SSQLException("Found instance number for non-multiple module",
                                            LocUtil.wrap(num));
                }
                parallelCount = Integer.parseInt(num.getText());
            } else {
                // CONCRETE named explicitly needs an instance number. CONCRETE implied by a
                // parallel clause does not, because mult is null then.
                if((mult != null) && (mulType == MultiplicityIr.MultiplicityType.CONCRETE)) {
                    throw new SSQLException("Missing instance number for multiple module",
                                            LocUtil.wrap(mult));
                }
            }
            
            // The first argument records only whether a parallel clause was present, independent
            // of its count.
            mdd = new ModuleDispatchDescriptor(parallel != null,
                                               parallelCount,
                                               parallelKey,
                                               LocUtil.wrap(apply),
                                               Loc.wrap(mulType,
                                                        LocUtil.coalesce(multString)));
        }
        
        // The kind word decides below whether a module reference or a quoted name follows. It is
        // also passed to the from and into list rules as a module flag.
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
            // The list is created even when no parameters follow, so SSQLParameterList always gets
            // a list outside guessing. Each apply_parameter call receives this same list.
            if (inputState.guessing==0) {
                paramList = new ArrayList<SSQLParameterPair>();
            }
            {
                if (_t==null) _t=ASTNULL;
                switch ( _t.getType()) {
                // Parameters, an instance list and an id clause are alternatives: at most one of
                // them can follow the name and alias.
                case 24:
                {
                    AST __t44 = _t;
                    AST tmp10_AST_in = (AST)_t;
                    match(_t,24);
                    _t = _t.getFirstChild();
                    {
                        // Consume parameter children until a child of another type or the end of
                        // the list.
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
            
            params = new SSQLParameterList(paramList, LocUtil.fromAST(apply));
            
            // The returned statement is located at the apply node.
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
        // Return to the apply root and leave _retTree on its sibling for the caller.
        _t = __t28;
        _t = _t.getNextSibling();
        _retTree = _t;
        return ret;
    }
    
    /**
     * Walks a JDBC apply: an optional parallel clause, a data source name, a quoted SQL text, an
     * optional schema and an optional target list. These are followed by one input stream or
     * subquery and one output name. Returns null while guessing.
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
            // The SQL is kept without its surrounding quotes; the data source name above is kept
            // as written.
            sql = Util.unquote(s.getText());
        }
        
        {    // ( ... )?
            if (_t==null) _t=ASTNULL;
            switch ( _t.getType()) {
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
        // Both of the following subtrees are required: the first holds one input stream or
        // subquery, the second one output name.
        AST __t61 = _t;
        AST tmp15_AST_in = (AST)_t;
        match(_t,96);
        _t = _t.getFirstChild();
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
        // The into child and the statement root are closed in this order, inner first, before
        // _retTree is set.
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
                // With a parallel clause, its own descriptor is used, so its settings replace the
                // serial defaults above.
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
                // A rejected output port is reported to the caller as an SSQLException.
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
     * Walks a stream expression followed by its target: an optional private or public scope, the
     * optional marker held in out, and the stream name. An optional predicate follows, and a
     * parameter list only when that marker is present. Returns null while guessing.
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
            // Private and public are alternatives, so at most one of the two scope nodes is set
            // when parseScope is called.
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
            // A parameter list is accepted only when the marker in out was matched; otherwise a
            // parameter list raises NoViableAltException.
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
        // Close the target subtree first, then the statement root.
        _t = __t148;
        _t = _t.getNextSibling();
        _t = __t147;
        _t = _t.getNextSibling();
        
        if (inputState.guessing==0) {
            if(outputPredicate != null) {
                // The predicate is built from the first child of the predicate node, not from the
                // node itself.
                pred = app.newStreamPredicate(outputPredicate.getFirstChild());
            }
            // The third argument tells createStatement whether the marker in out was present.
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
     * Dispatches on the root type to one of five table modification rules. Each rule consumes the
     * whole subtree and sets _retTree, which is passed on unchanged. Any other root raises
     * NoViableAltException.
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
     * Walks an import in one of two forms. The first takes everything from a module, with an
     * optional clause made of an optional prefix, a required middle token and an optional postfix.
     * The second takes one named item with an optional alias. The import is applied to app while
     * walking, so the returned NoOp carries only the location.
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
                // ASTNULL is recorded as null. Only the branch taken sets its reference node:
                // refAST2 stays null in this form, and refAST1 stays null in the other.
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
        
        // Resolution and import run only outside guessing, because importing changes app.
        if (inputState.guessing==0) {
            App importedApp = null;
            try {
                // Both branches set refName before this point.
                importedApp = app.getAppParseContext().resolveModuleForImport(refName,
									  app.getModuleParseContext(),
									  null);
            } catch(StreamBaseException ex) {
                // Only one of refAST1 and refAST2 is non-null, depending on the form; both are
                // passed to superSet.
                Location refLocation = Location.superSet(LocUtil.fromAST(refAST1), LocUtil.fromAST(refAST2));
                throw new SSQLException(MessageFormat.format("Error parsing imported file \"{0}\": {1}",
                                                             refName,
                                                             ex.getMessage()),
                                        ex,
                                        refLocation);
            }
            
            try {
                // In the everything form, thing and alias stay null; in the single-item form,
                // prefix and postfix stay null.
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
            
            // The statement is a NoOp located at the import node, since the import was already
            // applied to app above.
            ret = new SSQLStatement.NoOp();
            ret.setLocationFrom(import_statement_AST_in);
        }
        _retTree = _t;
        return ret;
    }
    
    /**
     * Walks an implements clause naming one module reference. The interface is resolved and
     * applied to app while walking, so the returned NoOp carries only the location.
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
                // A resolution failure is located at the reference name.
                throw new SSQLException(MessageFormat.format("Error parsing interface file \"{0}\": {1}",
                                                             refName,
                                                             ex.getMessage()),
                                        ex,
                                        refName);
            }
            
            try {
                app.implementsInterface(implementedApp, refName, app.getModuleParseContext());
            } catch(StreamBaseException ex) {
                // A failure inside implementsInterface keeps the location carried by the
                // exception, not the reference name.
                throw new SSQLException(ex.getMessage(), ex, ex.getLocation());
            }
            
            ret = new SSQLStatement.NoOp();
            ret.setLocationFrom(implements_statement_AST_in);
            
        }
        _retTree = _t;
        return ret;
    }
    
}
