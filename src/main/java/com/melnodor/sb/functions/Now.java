package com.melnodor.sb.functions;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * now(): the current time. With the system implementation it is the wall clock; with the time
 * service it is the server's clock, which applications may move (tests, replays).
 */
public class Now extends COp {

    public static final String NAME = "now";

    /** The implementation used unless the configuration chooses one. */
    public static final NowImplementation IMPL_DEFAULT = NowImplementation.IMPL_SYSTEM;

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        return args.length == 0 ? 0 : Long.MAX_VALUE;
    }

    public CExpr instantiate(Location loc, ExprContext ctxt) throws ExprException {
        NowImplementation impl = ctxt == null || ctxt.getTypecheckEnv() == null ? IMPL_DEFAULT : ctxt.getTypecheckEnv().getNowImpl();
        return new NowExpr(loc, impl);
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return instantiate(loc, ctxt);
    }

    /** The call of now(); never cached, as its value changes. */
    public static class NowExpr extends CExpr {
        private final NowImplementation impl;

        public NowExpr(Location loc, NowImplementation impl) {
            super(loc, CType.TIMESTAMP);
            this.impl = impl;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            Expr now = impl == NowImplementation.IMPL_TIME_SERVICE
                    ? CG.staticCall(NowExpr.class, "timeServiceNow", genCtxt.getRuntimeEnv().call("getTargetTime"))
                    : CG.staticCall(Timestamp.class, "now");
            return CType.TIMESTAMP.fromExternalExpression(genCtxt, now);
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) {
            if (impl == NowImplementation.IMPL_TIME_SERVICE && env != null)
                return timeServiceNow(env.getTargetTime());
            return Timestamp.now();
        }

        /** @return the time service's target time, or the current time when it has none */
        public static Timestamp timeServiceNow(Long targetTime) {
            return targetTime != null ? Timestamp.msecs(Timestamp.ABSOLUTE, targetTime) : Timestamp.now();
        }

        @Override
        public boolean isCacheable() {
            return false;
        }

        @Override
        protected String getStringRepImpl() {
            return NAME + "()";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
            return this;
        }
    }
}
