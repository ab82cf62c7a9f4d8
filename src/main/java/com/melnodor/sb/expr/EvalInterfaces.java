/*
 * Groups empty abstract base classes for compiled run-time expressions, one per result type. All
 * of them derive from a common Base that extends RuntimeExprBase. They add no members of their
 * own, so which class a compiled expression extends is the only thing that marks its result kind.
 */
package com.melnodor.sb.expr;

/**
 * The kinds of compiled run-time expressions, one per result type: a compiled expression class
 * says through which of these it is cached and looked up.
 */
public final class EvalInterfaces {

    private EvalInterfaces() {
    }

    /** What a compiled run-time expression of any kind is: RuntimeExprBase with no result class of its own. */
    public abstract static class Base extends RuntimeExpr.RuntimeExprBase {
        @Override
        public Class<?> getResultClass() {
            // Returns null, so an expression built on these bases names no result class unless a
            // subclass overrides this.
            return null;
        }
    }

    public abstract static class IntEval extends Base {
    }

    public abstract static class LongEval extends Base {
    }

    public abstract static class DoubleEval extends Base {
    }

    public abstract static class BooleanEval extends Base {
    }

    public abstract static class StringEval extends Base {
    }

    public abstract static class TimestampEval extends Base {
    }

    public abstract static class BlobEval extends Base {
    }

    public abstract static class ListEval extends Base {
    }

    public abstract static class TupleEval extends Base {
    }

    public abstract static class FunctionEval extends Base {
    }

    public abstract static class ObjectEval extends Base {
    }
}
