/*
 * Generates a Metronome operator. The interval is turned into milliseconds, and a tick inner class
 * sends a one-field tuple holding the tick's time. A Ticker field, rebuilt in the start method
 * from the interval, the maximum tuple count and the drop-delayed flag, drives that tick class.
 * Heartbeat also reuses intervalMillis to convert its period. The Ticker is paused, resumed and
 * stopped by the module's suspend, resume and shutdown.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Delayer;
import com.melnodor.sb.runtime.Ticker;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;

/**
 * Generates a Metronome: an operator without input that emits, every interval by the module's
 * clock, a tuple whose only field is the current time. The ticking is done by a
 * {@link Ticker} the module creates and starts when it starts (paused while the module is
 * suspended, stopped at shutdown); the generated tick method sends the tuple under the module
 * lock. A maximum number of tuples stops it; delayed ticks are dropped when configured so.
 */
public class MetronomeGenerator extends OpGenerator {

    /**
     * @return the period in milliseconds of interval: a literal, or for an interval over
     *         constants code in the start method evaluating it (checked positive by the ticker)
     */
    static Expr intervalMillis(OpGenerator gen, IntervalExpr interval, String what) {
        // A null interval goes to the static overload, which throws, so a null interval never
        // reaches code generation.
        if (interval == null || interval.isStaticallyEvaluatable())
            return CG.literal(intervalMillis(interval, what));
        Try t = new Try();
        // The try block is appended to the start method when this is called. Callers must
        // therefore call this before adding start code that uses the returned expression, as both
        // generators do.
        gen.getItemGenerationContext().getStartMethod().add(t);
        // Any exception while evaluating the interval at start is rethrown as a
        // StreamBaseRuntimeException whose message names the interval.
        t.promoteException(Exception.class, StreamBaseRuntimeException.class,
            CG.literal(Msg.format("Cannot evaluate the {0} interval {1}", what, interval.getExprString())));
        GenerationContext start = gen.newGenerationContext(t.getBlock());
        Expr module = new This(gen.getClassDecl().getType());
        interval.initializeValue(gen.getClassDecl(), module, start);
        // The expression is built in the try block's context, and its value is converted by
        // Delayer.toMillis.
        return CG.staticCall(Delayer.class, "toMillis", interval.getValue(module).toExternalExpression(start, Object.class));
    }

    /** @return the period in milliseconds of a static interval (seconds) */
    static long intervalMillis(IntervalExpr interval, String what) {
        Interval value = interval == null ? null : interval.getIntervalEvaluatedForTypecheck();
        if (value == null) {
            throw new IllegalStateException(Msg.format(
                "The {0} interval {1} must be known when the application is compiled", what,
                interval == null ? null : interval.getExprString()));
        }
        // The typecheck value is in seconds: 0.25 becomes 250 ms, while 0.0004 rounds to 0 and is
        // rejected below.
        long ms = Math.round(value.getDoubleValue() * 1000.0);
        if (ms <= 0) {
            throw new IllegalStateException(Msg.format("The {0} interval {1} must be positive", what,
                interval.getExprString()));
        }
        return ms;
    }

    @Override
    protected void generateForwards() {
        MetronomeTypecheckInfo info = (MetronomeTypecheckInfo) getTypecheckInfo();
        Expr intervalMs = intervalMillis(this, info.getInterval(), "metronome");
        // Only an explicit Boolean.TRUE enables dropping; an absent property or any other value
        // leaves it false.
        boolean dropDelayed = info.getDropDelayedEvents() != null && Boolean.TRUE.equals(info.getDropDelayedEvents().getValue());

        // the tick: an inner class of the module class, sending the time on output 0
        InnerClassDecl tickClass = new InnerClassDecl(getClassDecl(), createName("MetronomeTick"), Modifier.PUBLIC);
        tickClass.addImplements(Ticker.Tick.class);
        getClassDecl().add(tickClass);
        VarDecl msecs = new VarDecl(Type.LONG, "msecs");
        MethodDecl tick = tickClass.add(new MethodDecl("tick", Modifier.PUBLIC, void.class, msecs));
        tick.addThrows(EvalException.class);
        GenerationContext ctxt = newGenerationContext(tick);
        // The tuple's time comes from the tick argument via Timestamp.msecs(0, msecs), not from a
        // fresh clock read.
        Expr now = CG.staticCall(Timestamp.class, "msecs", CG.literal(0L), msecs);
        CValue time = CType.TIMESTAMP.fromExternalExpression(ctxt, now);
        callOutputs(ctxt, OUTPUT(0), new CValue[] { time });

        // the ticker, made and started when the module starts
        FieldDecl tickerField = getClassDecl().add(new FieldDecl(Ticker.class, createName("metronome"), Modifier.PUBLIC));
        Expr ticker = new FieldRef(new This(), tickerField.getName());
        MethodDecl start = getItemGenerationContext().getStartMethod();
        // Any previous ticker is stopped before the field is replaced, so restarting the module
        // never leaves two tickers running.
        start.add(CG.staticCall(Ticker.class, "stopIfAny", ticker));
        // The maximum tuple count from typecheck is widened to a long literal for the Ticker
        // constructor.
        start.add(tickerField.assign(new This(), new New(Ticker.class, new This(), intervalMs,
            CG.literal((long) info.getMaxTuples()), CG.literal(dropDelayed), tickClass.newInstance(new This()))));
        start.add(ticker.call("start"));
        getItemGenerationContext().getSuspendMethod().add(CG.staticCall(Ticker.class, "pauseIfAny", ticker));
        getItemGenerationContext().getResumeMethod().add(CG.staticCall(Ticker.class, "startIfAny", ticker));
        getItemGenerationContext().getShutdownBlock().add(CG.staticCall(Ticker.class, "stopIfAny", ticker));
    }
}
