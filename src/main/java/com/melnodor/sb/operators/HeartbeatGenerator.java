/*
 * Generates a Heartbeat operator from three generated pieces that share one HeartbeatClock field
 * on the module. The beat class emits a tuple whose heartbeat field holds the time it is given.
 * The idle class's tick forwards the module clock's time to onClock. The input method calls
 * beforeData with each tuple's time and then forwards the tuple. The start method creates the
 * clock, wrapping a beat instance, only when the field is still null. It then replaces the Ticker,
 * which reads its period from the clock, so the clock assignment must come first.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.HeartbeatClock;
import com.melnodor.sb.runtime.Ticker;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;

import java.lang.reflect.Modifier;

/**
 * Generates a Heartbeat: input tuples pass through unchanged; in between, heartbeat tuples (all
 * fields null but the heartbeat field, which holds the heartbeat's time) are sent at the
 * multiples of the period, paced by the heartbeat field of the data and, when data stops coming,
 * by the module's clock after the slack (see {@link HeartbeatClock}).
 */
public class HeartbeatGenerator extends OpGenerator {

    @Override
    protected void generateForwards() {
        HeartbeatTypecheckInfo info = (HeartbeatTypecheckInfo) getTypecheckInfo();
        Expr periodMs = MetronomeGenerator.intervalMillis(this, info.getPeriod(), "heartbeat");
        // A missing slack is 0 ms. A static slack is converted from seconds and rounded, so 2.5
        // becomes 2500. Any other slack is evaluated in the start method. A static slack gets no
        // positivity check here, so 0 is accepted.
        Expr slackMs = info.getSlack() == null ? CG.literal(0L) : info.getSlack().isStaticallyEvaluatable()
            ? CG.literal(Math.round(info.getSlack().getIntervalEvaluatedForTypecheck().getDoubleValue() * 1000.0))
            : MetronomeGenerator.intervalMillis(this, info.getSlack(), "heartbeat slack");
        int field = info.getFieldIndex();
        Schema out = info.getOutputSchema(0);

        // the heartbeat: an inner class of the module class sending a tuple of nulls with the time
        InnerClassDecl beatClass = new InnerClassDecl(getClassDecl(), createName("HeartbeatBeat"), Modifier.PUBLIC);
        beatClass.addImplements(Ticker.Tick.class);
        getClassDecl().add(beatClass);
        VarDecl msecs = new VarDecl(Type.LONG, "msecs");
        MethodDecl beat = beatClass.add(new MethodDecl("tick", Modifier.PUBLIC, void.class, msecs));
        beat.addThrows(EvalException.class);
        GenerationContext beatCtxt = newGenerationContext(beat);
        CValue[] values = new CValue[out.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            // Only the heartbeat field carries data: Timestamp.msecs(0, msecs) built from the tick
            // argument. Every other field is a null of its own type.
            values[i] = i == field
                ? CType.TIMESTAMP.fromExternalExpression(beatCtxt, CG.staticCall(Timestamp.class, "msecs", CG.literal(0L), msecs))
                : CValue.nullValue(out.getField(i));
        }
        // Heartbeat tuples leave only through this beat method, which the clock calls through the
        // instance it was constructed with.
        callOutputs(beatCtxt, OUTPUT(0), values);

        // the pacing state (made when the module starts, once the intervals are known) and the idle clock
        FieldDecl clockField = getClassDecl().add(new FieldDecl(HeartbeatClock.class, createName("heartbeat"), Modifier.PUBLIC));
        FieldDecl tickerField = getClassDecl().add(new FieldDecl(Ticker.class, createName("heartbeatTicker"), Modifier.PUBLIC));
        // The clock is reached through This of the module class type because it is also used
        // inside the idle inner class's tick. The ticker is only used in module methods, so plain
        // This serves there.
        Expr clock = new FieldRef(new This(getClassDecl().getType()), clockField.getName());
        Expr ticker = new FieldRef(new This(), tickerField.getName());

        InnerClassDecl idleClass = new InnerClassDecl(getClassDecl(), createName("HeartbeatIdle"), Modifier.PUBLIC);
        idleClass.addImplements(Ticker.Tick.class);
        getClassDecl().add(idleClass);
        VarDecl now = new VarDecl(Type.LONG, "msecs");
        MethodDecl idle = idleClass.add(new MethodDecl("tick", Modifier.PUBLIC, void.class, now));
        idle.addThrows(EvalException.class);
        idle.add(clock.call("onClock", now));

        MethodDecl start = getItemGenerationContext().getStartMethod();
        // The clock is created only while the field is null, so a later start reuses the existing
        // clock and its pacing state. The ticker, by contrast, is rebuilt on every start.
        GenerationContext startCtxt = newGenerationContext(start).startIf(clock.isNull());
        startCtxt.add(clockField.assign(new This(), new New(HeartbeatClock.class, periodMs, slackMs, beatClass.newInstance(new This()))));
        startCtxt.endIf();
        // Any earlier ticker is stopped before the field is overwritten, so a repeated start does
        // not leave two tickers running.
        start.add(CG.staticCall(Ticker.class, "stopIfAny", ticker));
        // The period comes from the clock assigned just above. The -1 sits where the Metronome
        // passes its maximum tuple count, and true where it passes drop-delayed.
        start.add(tickerField.assign(new This(), new New(Ticker.class, new This(), clock.call("getPeriod"), CG.literal(-1L),
            CG.literal(true), idleClass.newInstance(new This()))));
        start.add(ticker.call("start"));
        // The ticker follows the module's lifecycle: it is paused on suspend, started again on
        // resume and stopped at shutdown.
        getItemGenerationContext().getSuspendMethod().add(CG.staticCall(Ticker.class, "pauseIfAny", ticker));
        getItemGenerationContext().getResumeMethod().add(CG.staticCall(Ticker.class, "startIfAny", ticker));
        getItemGenerationContext().getShutdownBlock().add(CG.staticCall(Ticker.class, "stopIfAny", ticker));

        // the input: heartbeats due before the tuple's time, then the tuple itself
        GenerationContext ctxt = newGenerationContext(INPUT(0));
        CValue time = getInputArgs(INPUT(0)).getCValues()[field];
        // A tuple whose heartbeat field is null does not move the clock, but it is still forwarded
        // below.
        GenerationContext known = ctxt.startIf(Op.NOT(time.nullExpr()));
        known.add(clock.call("beforeData", time.toExternalExpression(known).call("toMsecs")));
        ctxt = known.endIf();
        // Forwarding comes after beforeData, so any heartbeats due before the tuple's time are
        // sent ahead of it.
        callOutputs(ctxt, OUTPUT(0), getInputArgs(INPUT(0)));
    }
}
