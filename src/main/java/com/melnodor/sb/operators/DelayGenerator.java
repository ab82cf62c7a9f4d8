package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.Delayer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.DelayTypecheckInfo;

import java.lang.reflect.Modifier;

/**
 * Generates a Delay operator: each input tuple goes out unchanged once its delay (evaluated when
 * the tuple arrives: a timestamp interval or a number of seconds) has passed, through a
 * {@link Delayer} of the module.
 */
public class DelayGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        DelayTypecheckInfo ti = (DelayTypecheckInfo) getTypecheckInfo();
        Schema schema = getInputSchema(INPUT(0));
        DataClassGen rowClass = DataClassCache.createSharedDataClass(schema);

        // the emission: an inner class of the module class sending a held row on output 0
        InnerClassDecl emitClass = new InnerClassDecl(getClassDecl(), createName("DelayEmit"), Modifier.PUBLIC);
        emitClass.addImplements(Delayer.Emit.class);
        getClassDecl().add(emitClass);
        VarDecl row = new VarDecl(DataClassBase.class, "row");
        MethodDecl emit = emitClass.add(new MethodDecl("emit", Modifier.PUBLIC, void.class, row));
        emit.addThrows(EvalException.class);
        GenerationContext emitCtxt = newGenerationContext(emit);
        VarDecl typed = emitCtxt.add(new VarDecl(rowClass.getType(), "typed", new Cast(rowClass.getType(), row)));
        CValue[] values = new CValue[schema.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rowClass.getValue(typed, i);
        }
        callOutputs(emitCtxt, OUTPUT(0), values);

        FieldDecl delayerField = getClassDecl().add(new FieldDecl(Delayer.class, createName("delayer"), Modifier.PUBLIC,
            new New(Delayer.class, new This(), emitClass.newInstance(new This()))));
        Expr delayer = new FieldRef(new This(getClassDecl().getType()), delayerField.getName());
        getItemGenerationContext().getShutdownBlock().add(CG.staticCall(Delayer.class, "stopIfAny", delayer));

        // the input: hold the tuple for its delay
        GenerationContext ctxt = newGenerationContext(INPUT(0));
        CValue delay = ti.getDelay().calculate(ctxt);
        Expr millis = CG.staticCall(Delayer.class, "toMillis", delay.toExternalExpression(ctxt, Object.class));
        // the tuple's values in a new row object (the delayer holds it; the input's may be reused)
        VarDecl held = ctxt.add(new VarDecl(rowClass.getType(), "held", rowClass.New()));
        CValue[] in = getInputArgs(INPUT(0)).getCValues();
        for (int i = 0; i < in.length; i++) {
            rowClass.assignValue(ctxt, i, held, in[i]);
        }
        ctxt.add(delayer.call("delay", held, millis));
    }
}
