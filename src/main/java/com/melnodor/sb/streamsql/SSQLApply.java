/*
 * Picks the statement class for an APPLY clause from its kind, compared without case. "module"
 * gives an SSQLApplyModuleStmt with the parameters as Params. "java" gives an SSQLApplyJavaStmt
 * with its FROM and INTO stream lists, and any other kind is an SSQLException at ast.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

public class SSQLApply {

    
    public static SSQLStatement createStatement(App app, AST ast,
            ModuleDispatchDescriptor mdd, String kind, LocatedString fName,
            LocatedString alias, SSQLParameterList params, 
            List<LocatedString> fromOuter,
            List<LocatedString> intoOuter) throws SSQLException {
        // Only the Java branch uses the unquoted name; the module branch receives fName as
        // written.
        LocatedString name = Util.unquote(fName);
        if (kind.equalsIgnoreCase("module")) {
            return new SSQLApplyModuleStmt(app, ast, fName,
                                new Params(params.getParametersAsMap()),
                                mdd, alias);
        } else if (kind.equalsIgnoreCase("java")) {
            return new SSQLApplyJavaStmt(app, ast, name, params, mdd, alias,
                    fromOuter, intoOuter);
        } else {
            throw new SSQLException(Msg.format("Unknown type \"{0}\" after \"apply\"", kind), ast);
        }
    }
} // end SSQLApply
