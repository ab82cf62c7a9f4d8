package com.melnodor.sb.expr;

/**
 * The kinds of compiled run-time expressions, one per result type: a compiled expression class
 * says through which of these it is cached and looked up.
 */
public final class EvalInterfaces {

    private EvalInterfaces() {
    }

    public interface IntEval {
    }

    public interface LongEval {
    }

    public interface DoubleEval {
    }

    public interface BooleanEval {
    }

    public interface StringEval {
    }

    public interface TimestampEval {
    }

    public interface BlobEval {
    }

    public interface ListEval {
    }

    public interface TupleEval {
    }

    public interface FunctionEval {
    }

    public interface ObjectEval {
    }
}
