/*
 * Static factory for the code-generation tree. It builds Expr and Stmt nodes, such as literals,
 * static and instance calls, println and Msg logging calls, try/catch wrappers, and schema and
 * path constants. Those nodes later become Janino syntax through createRValue or
 * createBlockStatement. Common literals are shared instances that the literal overloads hand back,
 * and string literals are first checked against the predefined CGStrings set, with hits and misses
 * counted in CGStats. Some nodes are anonymous Expr subclasses that leave the actual Janino
 * literal to the OptimizationContext given at generation time. All state is static, and the
 * private constructor keeps the class from being instantiated.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Literal;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Null;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.optimization.CGStats;
import com.melnodor.sb.codegen.optimization.CGStrings;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Java Code Generation
 *
 */
public final class CG {

    private CG() {
    }

    /**
     * Package and name-space words kept as public constants; nothing in this class reads them
     * itself.
     */
    public static final String GEN_PACKAGE_NAME = "sb";
    public static final String XML_TESTS_PACKAGE_NAME = "test";

    public static final String OPERATOR_NAME_SPACE = "operator";
    public static final String STREAM_NAME_SPACE = "stream";
    public static final String SCHEMA_NAME_SPACE = "schema";
    public static final String QUERY_TABLE_NAME_SPACE = "table";
    public static final String DATA_CLASS_NAME_SPACE = "data";
    public static final String FUNCTION_NAME_SPACE = "function";
    public static final String DYNVAR_NAME_SPACE = "dynvar";
    public static final String DEBUG_NAME_SPACE = "debug";

    /**
     * Shared do-nothing statement, aliasing the empty comment.
     */
    public static final Stmt EMPTY_STATEMENT = Comment.EMPTY_COMMENT;
    /**
     * Shared null literal; in expressions within this class the name Null means this field, while
     * in new Null() it names the class.
     */
    public static final Expr Null = new Null();

    public static final Expr BOOL_TRUE = new Literal(Type.BOOLEAN, true);
    public static final Expr BOOL_FALSE = new Literal(Type.BOOLEAN, false);
    public static final Expr INT_0 = new Literal(Type.INT, 0);

    /**
     * Maps each primitive Type to its zero-value literal for getDefaultValue; it is filled by the
     * static block below.
     */
    private static final Map<Type, Expr> _PRIMITIVE_TYPES = new HashMap<>();

    // Cached literals; declared before the static block below, which uses them
    private static final Expr INT_M1 = new Literal(Type.INT, -1);
    private static final Expr INT_1 = new Literal(Type.INT, 1);
    private static final Expr INT_2 = new Literal(Type.INT, 2);
    private static final Expr INT_3 = new Literal(Type.INT, 3);
    private static final Expr INT_4 = new Literal(Type.INT, 4);

    private static final Expr INT_32 = new Literal(Type.INT, 32);

    private static final Expr LONG_M1 = new Literal(Type.LONG, -1L);
    private static final Expr LONG_0 = new Literal(Type.LONG, 0L);
    private static final Expr LONG_FFFFFFFF = new Literal(Type.LONG, 0xffffffffL);

    private static final Expr DOUBLE_0_0 = new Literal(Type.DOUBLE, 0d);

    static {
        // Boolean, int, long and double zeros come back as the cached instances, while byte and
        // char build fresh literals.
        _PRIMITIVE_TYPES.put(Type.BOOLEAN, literal(false));
        _PRIMITIVE_TYPES.put(Type.BYTE, literal((byte) 0));
        _PRIMITIVE_TYPES.put(Type.BYTEARRAY, Null);
        _PRIMITIVE_TYPES.put(Type.CHAR, literal((char) 0));
        _PRIMITIVE_TYPES.put(Type.DOUBLE, literal(0.0));
        // 0.0f widens to the double overload, so the FLOAT entry is the shared DOUBLE_0_0 literal
        // of Type.DOUBLE; likewise the short zero below widens to literal(int) and yields INT_0.
        _PRIMITIVE_TYPES.put(Type.FLOAT, literal(0.0f));
        _PRIMITIVE_TYPES.put(Type.INT, literal(0));
        _PRIMITIVE_TYPES.put(Type.LONG, literal((long) 0));
        _PRIMITIVE_TYPES.put(Type.SHORT, literal((short) 0));
    }

    /**
     * Fixed once per class load; together with the atomic counter it makes each unique() result
     * distinct within a run, even across threads.
     */
    private static final long loadTime = System.currentTimeMillis();
    private static final AtomicLong uniqueTypeCounter = new AtomicLong(0);

    /**
     * Only checks that some public method (inherited ones included) has this name and exactly as
     * many parameters as exprs; parameter types and the static modifier are not compared. The
     * found Method is not kept. For example, staticCall(Math.class, "max", a, b) passes because a
     * two-parameter max exists; a wrong arity throws a RuntimeException.
     */
    public static StaticMethodCall staticCall(Class<?> calleeClass, String method, Expr... exprs) {
        for (Method m : calleeClass.getMethods()) {
            if ((m.getName().equals(method)) && (m.getParameterTypes().length == exprs.length)) {
                return new StaticMethodCall(Type.forClass(calleeClass), method, exprs);
            }
        }
        throw new RuntimeException(MessageFormat.format(
                "Could not find method {0}.{1} with arity {2} to call", calleeClass
                        .getCanonicalName(), method, exprs.length));

    }

    public static EnumRef enumRef(Enum<?> e) {
        return new EnumRef(e);
    }

    public static Stmt println(Expr value) {
        // Builds System.out.println(value) as a field access on the System type followed by a
        // call; being an Expr, it serves directly as a statement.
        return new MethodCall(new FieldRef(Type.forClass(System.class), "out"), "println", value);
    }

    public static Stmt msgWarn(Expr value) {
        return new StaticMethodCall(Msg.class, "warn", value);
    }

    public static Stmt msgDebug(String label, Expr value) {
        // The label and the value are joined with Op.ADD, so the generated code prints label +
        // value as one string.
        return msgDebug(Op.ADD(literal(label), value));
    }

    public static Stmt msgDebug(Expr value) {
        return new StaticMethodCall(Msg.class, "debug", value);
    }

    public static Stmt msgWarn(String label) {
        return msgWarn(literal(label));
    }

    public static Stmt println(String label, Expr value) {
        return CG.println(Op.ADD(CG.literal(label), value));
    }

    public static Stmt println(String text) {
        return println(literal(text));
    }

    public static Stmt println() {
        return println(literal(""));
    }

    /**
     * @param doSomething
     *            try block
     * @param handleExc
     *            catch block
     */
    public static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, boolean withWarning) {
        return wrapInTryCatch(doSomething, handleExc, null, withWarning);
    }

    /**
     * The catch block always catches Exception into a variable named exc. With no handler, it
     * throws rethrownExc (or EvalException when that is null, which is always the case from the
     * public overload) built around the caught exception, and withWarning is ignored. With a
     * handler and withWarning set, Msg.warn(exc.getMessage()) runs before the handler.
     */
    private static Try wrapInTryCatch(Stmt doSomething, Stmt handleExc, Class<?> rethrownExc,
            boolean withWarning) {
        final Try tryBlock = new Try();
        tryBlock.getBlock().add(doSomething);
        final Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, "exc");
        if (handleExc == null) {
            catchBlock.add(new Throw(((rethrownExc == null) ? EvalException.class : rethrownExc),
                    catchBlock.getException()));
        } else {
            if (withWarning) {
                catchBlock.add(new StaticMethodCall(Msg.class, "warn", new MethodCall(catchBlock
                        .getException(), "getMessage")));
            }
            catchBlock.add(handleExc);
        }
        return tryBlock;
    }

    /**
     * Each name becomes a zero-argument call on the previous result, so (o, "a", "b") gives
     * o.a().b(); with no names, obj comes back unchanged.
     */
    public static Expr chainMethodCalls(Expr obj, String... methods) {
        Expr cur = obj;
        for (final String method : methods) {
            cur = new MethodCall(cur, method);
        }
        return cur;
    }

    /** Literal for boolean data value. */
    public static Expr literal(boolean value) {
        return value ? BOOL_TRUE : BOOL_FALSE;
    }

    /** Literal for some enum constant. */
    public static Expr literal(Enum<?> value) {
        return new EnumRef(value);
    }

    /** Literal for a signed double-length floating point data value. */
    public static Expr literal(double value) {
        // Double.compare tells -0.0 apart from 0.0, so only positive zero reuses DOUBLE_0_0; -0.0
        // and NaN get fresh literals.
        if (Double.compare(value, 0d) == 0) {
            return DOUBLE_0_0;
        }
        return new Literal(Type.DOUBLE, value);
    }

    /** Literal for a signed eight-byte integer value. */
    public static Expr literal(long value) {
        if (value == -1) {
            return LONG_M1;
        }
        if (value == 0) {
            return LONG_0;
        }
        // 0xffffffffL, the low 32 bits all set, is cached next to -1 and 0; any other long gets a
        // new Literal.
        if (value == 0xffffffffl) {
            return LONG_FFFFFFFF;
        }

        return new Literal(Type.LONG, value);
    }

    /** Literal for a signed four-byte integer value. */
    public static Expr literal(final int value) {
        // Only -1, 0 through 4, and 32 return shared instances; for example, literal(5) builds a
        // new Literal each time.
        switch (value) {
        case -1:
            return CG.INT_M1;
        case 0:
            return CG.INT_0;
        case 1:
            return CG.INT_1;
        case 2:
            return CG.INT_2;
        case 3:
            return CG.INT_3;
        case 4:
            return CG.INT_4;
        case 32:
            return CG.INT_32;
        default:
            break;
        }

        return new Literal(Type.INT, value);
    }

    /** Literal for single-byte integer value. */
    public static Expr literal(byte value) {
        return new Literal(Type.BYTE, value);
    }

    public static Expr literal(final char value) {
        return new Literal(Type.CHAR, value);
    }

    /** Literal for a class name. */
    public static Expr literal(Class<?> value) {
        // Delegates to Type.toClassExpr, so the generated code refers to the class object of
        // value.
        return Type.forClass(value).toClassExpr();
    }

    /**
     * Unlike literal(CharSequence), this skips the CGStrings lookup and does no escaping: the text
     * sits unchanged between double quotes, so callers must pass characters that are already valid
     * inside a Java string literal.
     */
    public static Expr inlinedLiteral( final CharSequence string ) {
        return string == null ? Null : new Expr(Type.STRING) {
            @Override
            public void refactorStatement(RefactorContext context, Type type, Expr ins,
                    boolean isStatic) {
            }

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
                return new Java.StringLiteral(getLocation(), "\"" + string.toString() + "\"");
            }
        };
    }

    /** Literal for any sequence of characters -- typically a string. */
    public static Expr literal(final CharSequence string) {
        if (string == null) {
            return Null;
        }

        // Hit and miss counts are kept under the CGStrings class name, so they measure how often
        // the predefined string table is used.
        final CGStats.CacheStatData stats = CGStats.get(CGStrings.class.getSimpleName());

        if (CGStrings.isPredefined(string.toString())) {
            stats.hit();
            return CGStrings.toExpression(string.toString());
        }

        stats.miss();

        return new Expr(Type.STRING) {
            @Override
            public void refactorStatement(RefactorContext context, Type type, Expr ins,
                    boolean isStatic) {
            }

            /**
             * Returns a java.lang.String expression enclosing the entire string value.
             */
            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
                // Escaping and quoting run when the rvalue is built and read the CharSequence at
                // that moment, so a mutable sequence changed after this call yields the changed
                // text.
                return opCtxt.getStringLiteral(getLocation(), CG.processString("\"", string));
            }
        };
    }

    /**
     * Quotes the string to be used in a String constant.
     * 
     * @throws NullPointerException
     *             if string is null
     */
    public static String quote(final CharSequence str) {
        return processString("\"", str);
    }

    /**
     * Wraps str in del and escapes the quote characters, backslash, and \b, \f, \n, \r, \t; all
     * other characters, including other control or non-ASCII ones, are copied as they are. For
     * example, the input a"b followed by a newline becomes "a\"b\n", where \n is a backslash and
     * an n.
     */
    static String processString(final String del, final CharSequence str) {
        if (str == null) {
            throw new NullPointerException("string to be quoted must not be null");
        }

        final StringBuilder bd = new StringBuilder(del);
        for (int n = 0, max = str.length(); n < max; n++) {
            switch (str.charAt(n)) {

            case '"':
                bd.append("\\\"");
                break;
            case '\'':
                bd.append("\\'");
                break;

            case '\\':
                bd.append("\\\\");
                break;

            case '\b':
                bd.append("\\b");
                break;
            case '\f':
                bd.append("\\f");
                break;
            case '\n':
                bd.append("\\n");
                break;
            case '\r':
                bd.append("\\r");
                break;
            case '\t':
                bd.append("\\t");
                break;
            default:
                bd.append(str.charAt(n));
                break;
            }
        }
        // The delimiter is appended at both ends, so an empty input with del "\"" gives two quote
        // characters.
        return bd.append(del).toString();
    }

    public static Expr literalPath( final Path path ) {
        if (path == null) {
            return Null;
        }
        // Emits new Path("...") from the path's string form, reusing the escaping of
        // literal(CharSequence).
        return new New(Path.class, new Expr[] {CG.literal(path.toString())});
    }

    private static final Expr EMPTY_SCHEMA = new StaticVarRef(Schema.class, "EMPTY_SCHEMA");

    /**
     * A schema with no fields maps to the shared Schema.EMPTY_SCHEMA reference; any other schema
     * becomes a typeless Expr whose Janino form comes from OptimizationContext.getSchemaLiteral. A
     * null schema throws from getFieldCount.
     */
    public static Expr literal(final Schema schema) {
        if (schema.getFieldCount() == 0) {
            return EMPTY_SCHEMA;
        }

        return new Expr() {
            @Override
            public void refactorStatement(RefactorContext context, Type type, Expr ins,
                    boolean isStatic) {
            }

            @Override
            public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
                return opCtxt.getSchemaLiteral(getLocation(), schema);
            }
        };
    }

    /**
     * Wraps cdt in a one-field schema literal and emits schema.getField(0).getCompleteDataType(),
     * so the data type needs no literal form of its own.
     */
    public static Expr literal(final CompleteDataType cdt) {
        // extract it from a real field - nice and easy
        return literal(new Schema("dummy", new Schema.Field("dummy", cdt))).call("getField",
                literal(0)).call("getCompleteDataType");
    }

    /** Generates a String made unique by the load time and a running counter. */
    @Deprecated
    public static String unique(CharSequence base) {
        // For example, unique("Foo") yields Foo_, the load time in milliseconds, an underscore,
        // then 0, with the count rising by one on each later call.
        return base.toString() + "_" + loadTime + "_" + uniqueTypeCounter.getAndIncrement();
    }

    /**
     * Primitive types get their zero literal from the map and everything else gets CG.Null; a
     * primitive type that has no map entry yields Java null rather than a node.
     */
    public static Expr getDefaultValue(final Type t) {
        if (t.isPrimitive()) {
            return _PRIMITIVE_TYPES.get(t);
        }
        return Null;
    }

}
