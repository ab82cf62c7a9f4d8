/*
 * Turns each tuple arriving on an error output stream into an EvalException that the module
 * reports to its parent. The generated input code builds the exception with the tuple's legacy
 * error text as its message and first points its operator path at the stream. It then copies every
 * non-null field whose name and type match an error field through the setter chosen by setter.
 * Because those setters run after the default path, a tuple's own operatorName replaces it. The
 * exception is handed to reportErrorToParent only after all fields are applied.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.appgen.TupleStringGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * Generates the error output operator of an error output stream: each tuple on the stream is
 * raised as an error of the module to its parent (the error port of the module reference, the
 * parent's error handling, or the server's). Fields named as in the error schema (type,
 * description, operatorName, inputPort, action, originalTuple, time, nodeName) fill the error;
 * the tuple's text is its message, the stream its operator unless the tuple names one.
 */
public class ErrorOutputGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        Schema schema = getInputSchema(INPUT(0));
        GenerationContext ctxt = newGenerationContext(INPUT(0));
        Expr module = new This(getClassDecl().getType());
        Expr text = TupleStringGen.createTupleString(module, getInputArgs(INPUT(0)).getDataClassInstance(ctxt),
            CG.literal(schema), TupleStringGen.Format.LEGACY_ERROR);
        // The message text is built once per tuple, before any field setter runs, so a description
        // field cannot replace it.
        VarDecl err = ctxt.add(new VarDecl(EvalException.class, createName("error"), new New(EvalException.class, text)));
        // raised from the error output stream, unless the tuple names an operator
        ctxt.add(err.ref().call("setOperatorPath", new New(Path.class, module.call("getPath"),
            CG.literal(getOperator().getInput(0).getStream().getName()))));
        // Values are paired with schema fields by index i, so getCValues must list the values in
        // the schema's field order.
        CValue[] in = getInputArgs(INPUT(0)).getCValues();
        for (int i = 0; i < in.length; i++) {
            String setter = setter(schema.getField(i).getName(), in[i].getType());
            if (setter == null)
                continue;
            // A null field emits no setter call, so the exception keeps its default; for example,
            // a null operatorName leaves the stream's path. Reassigning ctxt from endIf makes the
            // next setter follow this if block rather than nest inside it.
            GenerationContext set = ctxt.startIf(Op.NOT(in[i].nullExpr()));
            set.add(err.ref().call(setter, in[i].toExternalExpression(set)));
            ctxt = set.endIf();
        }
        ctxt.add(module.call("reportErrorToParent", err.ref()));
    }

    /** The EvalException setter a field of this name and type fills, or null. */
    private static String setter(String field, CType type) {
        // Both name and type must match. An INT field named "time" gets null and is skipped, and
        // only STRING fields can reach the switch below.
        if (type == CType.INT)
            return field.equals("inputPort") ? "setInputPort" : null;
        if (type == CType.TIMESTAMP)
            return field.equals("time") ? "setTime" : null;
        if (type != CType.STRING)
            return null;
        switch (field) {
        case "type":
            return "setType";
        case "description":
            return "setDescription";
        case "operatorName":
            // This setter runs after the default stream path has been set, so a non-null
            // operatorName in the tuple wins.
            return "setOperatorPath";
        case "action":
            return "setAction";
        case "originalTuple":
            return "setTupleString";
        case "nodeName":
            return "setNodeName";
        default:
            return null;
        }
    }
}
