/*
 * Adds a named stream to the application and optionally feeds it from an expression, then applies
 * the declared attributes. The name is checked against existing items first, the stream is added
 * before the expression's operators are built, and only after that are schema, output flag,
 * predicate, scope and connection applied. The schema comes from the stream itself if the
 * expression set one, otherwise from the declared schema, otherwise from the expression's output
 * schema.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * CREATE [OUTPUT] STREAM name [schema] [PREDICATE ...] [WITH PARAMETERS (...)] [AS expression],
 * and {@code expression => CREATE STREAM name}. Without an expression the stream is only
 * declared, to be fed later (SELECT ... INTO name).
 */
public class SSQLCreateStream extends SSQLStatement {

    private final AST name;
    private final Schema schema;
    private final SSQLExpression expr;
    private final boolean isOutput;
    private final StreamPredicate predicate;
    private final Module.Scope scope;
    private final SSQLParameterList params;

    public SSQLCreateStream(AST name, Schema schema, SSQLExpression expr, boolean isOutput,
            StreamPredicate predicate, Module.Scope scope, SSQLParameterList params) {
        this.name = name;
        this.schema = schema;
        this.expr = expr;
        this.isOutput = isOutput;
        this.predicate = predicate;
        this.scope = scope;
        this.params = params;
        setLocationFrom(name);
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        LocatedString streamName = LocUtil.wrap(name);
        Location loc = LocUtil.fromAST(name);
        // Any existing item of that name, not only a stream, makes this a duplicate error reported
        // at the name token.
        if (app.getItem(streamName.getString()) != null) {
            throw new SSQLException(Msg.format("Duplicate name {0}", streamName), loc);
        }
        // The stream has its name before the expression writes into it: an operator that expands
        // into a module reference (gather, merge) binds its output by the name it sees then.
        Stream stream = app.addStream(streamName, (String) null);
        stream.setLocation(loc);
        if (expr != null) {
            expr.modifyApp(app, stream);
        }
        stream.setNamed(true);
        // Example: with a declared schema and an expression that already set the stream's schema,
        // the expression's schema stays, because the declared one is used only while the stream
        // has none.
        if (stream.getSchema() == null) {
            Schema s = schema != null ? schema : (expr != null ? expr.getOutputSchema() : null);
            if (s != null) {
                stream.setSchema(s);
            }
        }
        if (isOutput) {
            stream.setExplicitOutputStream(true);
        }
        if (predicate != null) {
            stream.setStreamPredicate(predicate);
        }
        if (scope != null) {
            stream.setScope(scope);
        }
        if (params != null) {
            // connectionWhere is read only when a connection parameter is present; on its own it
            // is ignored.
            SSQLParameterPair connection = params.get("connection");
            if (connection != null) {
                SSQLParameterPair where = params.get("connectionWhere");
                stream.setConnection(connection.getValue(), where == null ? null : where.getValue());
            }
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        if (expr != null) {
            expr.setErrorStream(s, l);
        }
    }
}
