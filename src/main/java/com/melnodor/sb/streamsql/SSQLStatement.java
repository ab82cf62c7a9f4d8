/*
 * Base class of statements. Subclasses add their items in modifyApp and use the createOperator
 * overloads, which all lead to one call that registers the operator with this statement's error
 * stream. The one-stream form drops null ends through toStreamArray, so an operator can be created
 * with no input or no output. The array form names the operator with app.genName from its kind and
 * this statement.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;

/**
 * One StreamSQL statement. Once the tree is walked, {@link SSQLApplication#add} calls
 * {@link #modifyApp} to add what the statement says (streams, operators, tables, ...) to the
 * application.
 */
public abstract class SSQLStatement extends SSQLElement {

    /** A statement that took effect while the tree was walked and adds nothing later. */
    public static class NoOp extends SSQLStatement {
    }

    /** Takes the location of the given node and returns this statement. */
    public SSQLStatement setLocationFrom(AST root) {
        // Returns this so the call can be chained on the statement just built.
        setLocation(LocUtil.fromAST(root));
        return this;
    }

    /**
     * Adds this statement's items to the application. Subclasses call this first.
     */
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
    }

    /** Adds an operator with a generated name, one input and one output (either may be null). */
    protected void createOperator(SSQLApplication app, String kind, TypecheckInfo ti,
            Stream input, Stream output) throws StreamBaseException {
        // A null input or output becomes an empty array. For example, (in, null) gives inputs [in]
        // and no outputs.
        createOperator(app, kind, ti, toStreamArray(input), toStreamArray(output));
    }

    /** Adds an operator with a generated name. */
    protected void createOperator(SSQLApplication app, String kind, TypecheckInfo ti,
            Stream[] inputs, Stream[] outputs) throws StreamBaseException {
        // No parallel dispatch descriptor is passed on this path.
        createOperator(app, app.genName(kind, this), kind, ti, inputs, outputs, null);
    }

    /** Adds an operator that reports to this statement's error stream. */
    protected void createOperator(SSQLApplication app, LocatedString name, String kind,
            TypecheckInfo ti, Stream[] inputs, Stream[] outputs, ModuleDispatchDescriptor parallel)
            throws StreamBaseException {
        // The error stream is read when the operator is created, so it must already be set by then
        // for the operator to report there.
        app.createOperator(name, kind, ti, inputs, outputs, getErrorStream(), parallel);
    }

    /** The given streams as an array, leaving out nulls. */
    protected static Stream[] toStreamArray(Stream... streams) {
        // Works in two passes. The first counts the non-null streams so the array is exactly that
        // long; the second fills it in order.
        int n = 0;
        for (Stream s : streams) {
            if (s != null) {
                n++;
            }
        }
        Stream[] ret = new Stream[n];
        int i = 0;
        for (Stream s : streams) {
            if (s != null) {
                ret[i++] = s;
            }
        }
        return ret;
    }
}
