package com.melnodor.sb.runtime;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.DereferenceNonExistentFieldException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions used to compile and evaluate expressions.
 * The major steps for evaluating expressions are to call
 * <br/>
 * {@link #prepare(String, ExprContext, com.melnodor.sb.expr.type.CType[])}
 * <br/>
 * and then
 * <br/>
 * {@link #evaluate(com.melnodor.sb.runtime.Evaluator.Holder[])}
 * 
 */
public class Evaluator {
    private static final Logger _LOGGER = LoggerFactory.getLogger(Evaluator.class);

    /**
     * Don't instantiate.
     */
    private Evaluator() {

    }

    private static final Object[] NO_ARGS = {};
    private static final String _CALC_METHOD_NAME = "calculateImpl";
    private static final String _INCR_METHOD_NAME = "incrImpl";


    /**
     * The base-class of anything that can be compiled and evaluated.
     *
     */
    public static abstract class Evaluable {
        /**
         * Construct.
         *
         * @param runtimeEnv runtime environment
         */
        public Evaluable(RuntimeEnv runtimeEnv) {
            // The generated subclass receives this environment through createEvaluable.
            this._runtimeEnv = runtimeEnv;
        }

        /**
         * Initialize the state of the expression.
         *
         * @throws EvalException exception
         */
        public void init() throws EvalException {}

        /**
         * Process {@code args}.
         *
         * @param args arguments
         * @throws StreamBaseException exception
         */
        public void incr(Object[] args) throws StreamBaseException {}

        /**
         * Calculate the value.
         *
         * @param args arguments
         * @throws StreamBaseException exception
         */
        public abstract void calculate(Object[] args) throws StreamBaseException;

        /**
         * Clean up remaining resources.
         *
         * @throws EvalException exception
         */
        public void release() throws EvalException {}

        /**
         * Returns the result.
         *
         * @return
         *         the result of the evaluation, wrapped in a StreamBase type (StreamBase
         *         type (String, int, Tuple, etc) or {@code null}).
         */
        public abstract Object getResult();

        /**
         * Get the runtime evaluation environment.
         *
         * @return the environment
         */
        public RuntimeEnv getEnv() {
            return _runtimeEnv;
        }

        private final RuntimeEnv _runtimeEnv;
    }

    /**
     * Used to store the result of a call to {@code evaluate}.
     * Accessors are provided to get the type and value of the original
     * expression as well as any warnings generated during compilation.
     * 
     * <br/><br/>
     * To print out the contents of a result (i.e. pretty-print), call
     * the {@code toString()} method on this object.
     * 
     */
    public static class Result {

        private final Object value;
        private final CType type;
        private final List<Warning> warnings = new ArrayList<Warning>();

        /**
         * Warnings are copied element by element because callers clear their collector right after
         * building a Result. Sharing the collector's list would empty this one.
         */
        private Result(Object value, CType type, List<Warning> warnings) {
            this.value = value;
            this.type = type;
            for (Warning w : warnings)
                this.warnings.add(new Warning(w.getKind(), w.getLocation(), w.getMessage()));
        }

        /** Is this result a throwable (i.e. an exception)? */
        public boolean isThrowable() {
            return value instanceof Throwable;
        }

        /** Get the throwable stored in this result. */
        public Throwable getThrowable() {
            // Call this only when isThrowable is true; any other non-null value fails the cast.
            return (Throwable)value;
        }

        /** Get the value as computed as a Java Object. */
        public Object getValue() {
            return value;
        }

        /** Get the type of the value as computed. */
        public CType getType() {
            return type;
        }

        /** String-ize this result.  This essentially pretty prints it. */
        @Override
        public String toString() {
            return "(" + type + ") " + value;
        }

        /** Does this Evaluator.Result have warnings? */
        public boolean hasWarning() {
            return ! warnings.isEmpty();
        }

        /** Get a list of warnings. */
        public List<Warning> getWarnings() {
            return warnings;
        }

    }

    /**
     * One collector is reused across all expressions in a batch and cleared between them.
     * clearWarnings always reports true.
     */
    private static class EvalWarningCollector implements WarningCollector {
        private final List<Warning> warnings = new ArrayList<Warning>();

        @Override
        public void addWarning(Warning.WarningKind kind, LocatedItem locItem, String message) {
            warnings.add(new Warning(kind, locItem, message));
        }

        @Override
        public List<Warning> getWarnings() {
            return warnings;
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        public void clear() {
            warnings.clear();
        }

        @Override
        public boolean clearWarnings() {
            clear();
            return true;
        }
    }

    private static Holder prepare(String expr, ExprContext ctxt, CType... argTypes) {
        assert  ctxt != null;

        // With no schema, the expression refers to these arguments as var0, var1, …. For example,
        // types {INT, STRING} give var0 and var1.
        List<CVarDecl> vars = CUtil.toVarDecls(argTypes);

        return new Holder(expr, ctxt, vars, null);
    }

    /**
     * Prepare an expression for evaluation that contains a call to a module
     * function. The expression is compiled but not run yet.
     *
     * @param mod mod
     * @param expr
     *            the expression to evaluate.
     * @param ctxt
     *            the expression context.
     * @param argTypes
     *            types of arguments that will be passed to the {@code calculate}
     *            call.
     * @return the holder containing the results of the prepare.
     */
    public static HolderWithModule prepare(Module mod, String expr, ExprContext ctxt,
                                           CType... argTypes) {
        assert  ctxt != null;
        return new HolderWithModule(expr, ctxt, null, argTypes);
    }

    /**
     * Create an aggregate expression.
     *
     * @param expr
     *            the expression to evaluate.
     * @param type
     *            the result type
     * @return the expression wrapped in a coercer node
     * @throws ExprException on expression error
     */
    public static AggregateExpr createAggExpr(String expr, CType type) throws ExprException {
        ExprContext exprContext = new ExprContext(new TypecheckEnv());
        exprContext.parse(expr);
        return Coercer.coerce(exprContext.parse(expr), type);
    }

    /**
     * Prepare an expression for evaluation.  The expression is compiled but not run yet.
     * 
     * @param expr
     *            the expression to evaluate.
     * @param ctxt
     *            the expression context.
     * @param argTypes
     *            types of arguments that will be passed to the {@code calculate}
     *            call.
     * @return the holder containing the results of the prepare.  It can be
     *         compiled and evaluated by calling
     *         {@link #evaluate(com.melnodor.sb.runtime.Evaluator.Holder[])}.
     */
    public static Holder prepareAggregate(String expr, AggregateContext ctxt, CType... argTypes) {
        // With no context, a fresh aggregate context is used. Because ctxt is an AggregateContext,
        // parsing goes through parseAggregate.
        if (ctxt == null) {
            ctxt = new AggregateContext(new ExprContext(new TypecheckEnv()));
        }
        return prepare(expr, ctxt, argTypes);
    }

    /**
     * Prepare an aggregate expression for evaluation.  The expression
     * is compiled but not run yet.
     * 
     * @param expr
     *            the expression to evaluate.
     * @param ctxt
     *            the expression context.
     * @param args
     *            the schema describing the input arguments
     * @return the holder containing the results of the prepare.  It can be
     *         compiled and evaluated by calling
     *         {@link #evaluate(com.melnodor.sb.runtime.Evaluator.Holder[])}.
     */
    public static Holder prepareAggregate(String expr, AggregateContext ctxt, Schema args) {
        if (ctxt == null) {
            throw new RuntimeException("Please provide a valid aggregate context");
        }

        // One variable per schema field, in schema order. The same schema names them during
        // parsing, so fields and arguments match by index.
        List<CVarDecl> vars = new ArrayList<CVarDecl>();
        for (Schema.Field f : args) {
            vars.add(new CVarDecl(CUtil.toCType(f), f.getName()));
        }

        return new Holder(expr, ctxt, vars, args);
    }

    /**
     * Prepare a non-aggregate expression for evaluation.
     * The expression is compiled but not run yet.
     *
     * @param expr
     *            the expression to evaluate.
     * @param ctxt
     *            the expression context.
     * @param args
     *            the schema describing the input arguments
     * @return the holder containing the results of the prepare.  It can be
     *         compiled and evaluated by calling
     *         {@link #evaluate(com.melnodor.sb.runtime.Evaluator.Holder[])}.
     */
    public static Holder prepare(String expr, ExprContext ctxt, Schema args) {
        if (ctxt == null) {
            throw new RuntimeException("Please provide a valid aggregate context");
        }

        List<CVarDecl> vars = new ArrayList<CVarDecl>();
        for (Schema.Field f : args) {
            vars.add(new CVarDecl(CUtil.toCType(f), f.getName()));
        }

        return new Holder(expr, ctxt, vars, args);
    }

    /**
     * Prepare an simple expression for evaluation.  The expression is compiled but not run yet.
     * 
     * @param expr
     *            the expression to evaluate.
     * @param ctxt
     *            the expression context.
     * @param argTypes
     *            types of arguments that will be passed to the {@code calculate}
     *            call.
     * @return the holder containing the results of the prepare.  It can be
     *         compiled and evaluated by calling
     *         {@link #evaluate(com.melnodor.sb.runtime.Evaluator.Holder[])}.
     */
    public static Holder prepareSimple(String expr, ExprContext ctxt, CType... argTypes) {

        // With no context, a fresh non-aggregate context over a new TypecheckEnv is used.
        if (ctxt == null) {
            ctxt = new ExprContext(new TypecheckEnv());
        }
        return prepare(expr, ctxt, argTypes);
    }

    /**
     * Prepare a module referencing expression.
     *
     * @param mod mod
     * @param expr
     *            the expression to evaluate.
     * @param ctxt
     *            the expression context.
     * @param argTypes
     *            types of arguments that will be passed to the {@code calculate}
     *            call.
     * @return the holder containing the results of the prepare.
     */
    public static HolderWithModule prepareSimple(Module mod, String expr,
                                             ExprContext ctxt, CType... argTypes) {
        if (ctxt == null) {
            ctxt = new ExprContext(new TypecheckEnv());
        }
        return prepare(mod, expr, ctxt, argTypes);
    }

    /**
     * Compile one or more preparations made with prepare().
     * 
     * @param holders
     *            result of one or more prepare()
     * @param loader ClassLoader
     * @throws CompilationException on compilation error
     */
    public static void compileHolders(Holder[] holders, ClassLoader loader) throws CompilationException {
        AppGenResults genResults = new AppGenResults();
        // Null holders, and holders that already failed, add nothing. All remaining generated
        // classes are compiled together into one class loader.
        for (Holder h : holders) {
            if (h != null) {
                h.addToGenResults(genResults);
            }
        }

        // When nothing was added, no compile happens and no holder is instantiated. Every non-null
        // holder then has an error, and evaluate reports that error.
        if (!genResults.isEmpty()) {
            ClassLoader classLoader =
                genResults.compile(loader,
                                   CompilationUnit.WhatToCompile.EVERYTHING).getClassLoader();
            for (Holder h : holders) {
                if (h != null) {
                    h.instantiate(classLoader);
                }
            }
        }
    }

    /**
     * Compile one or more preparations made with prepare().
     * You only need to call compile if you are going to call
     * a variant of evaluate() that takes an array of Holders.
     * Also, once compiled the holders should be reused with
     * multiple calls to evaluate.  Doing so truly saves compile
     * time.
     * @param holders result of one or more prepare()
     * @throws CompilationException on compilation error
     */
    public static void compileHolders(Holder[] holders) throws CompilationException {
        compileHolders(holders, null);
    }

    /**
     * Evaluate the expression with reference to a Module.
     * 
     * @param mod
     *            the module the expression refers to, provides the execution
     *            context.
     * @param expr
     *            the expression to evaluate
     * @param env
     *            runtime environment
     * @return the result of the evaluation
     * @throws CompilationException on compilation error
     */
    public static Result evaluateWithModule(Module mod, String expr, RuntimeEnv env) throws CompilationException {
        return evaluateWithModule(mod, expr, new ExprContext(env.getTypecheckEnv()));
    }

    /**
     * Evaluate the expression with reference to a Module.
     * 
     * @param mod
     *            the module the expression refers to, provides the execution
     *            context.
     * @param expr
     *            the expression to evaluate
     * @param ctxt
     *            expr context
     * @return the result of the evaluation
     * @throws CompilationException on compilation error
     */
    public static Result evaluateWithModule(Module mod, String expr,
                                            ExprContext ctxt)
        throws CompilationException {

        // Each call compiles a fresh class, so repeated evaluation should use prepare and
        // compileHolders instead.
        HolderWithModule holder= prepareSimple(mod, expr, ctxt);

        AppGenResults genResults = new AppGenResults();
        holder.addToGenResults(genResults);
        ClassLoader classLoader = genResults.compile(null,
                                   CompilationUnit.WhatToCompile.EVERYTHING).getClassLoader();
        holder.instantiate(classLoader);

        return evaluate(mod, holder);
    }

    /**
     * Evaluate the expression.
     * <p>
     * This method compiles the expression and executes it and returns the
     * result. It is far better to use the prepare(), compileHolders(), and then
     * evaluate functions. Doing so will allow re-use of compiled code.
     * </p>
     * <p>
     * If you are using this in a loop, replace it with one of the evaluate()
     * functions that take prepared holders.
     * </p>
     *
     * @param expr
     *            the expression to evaluate.
     * @param env
     *            runtime environment
     * @return the result of the evaluation.
     * @throws CompilationException on compilation error
     */
    public static Result evaluate(String expr, RuntimeEnv env) throws CompilationException {
        return evaluate(Optional.empty(), expr, env);
    }

    /**
     * Evaluate the expression.
     * <p>
     * This method compiles the expression and executes it and returns the
     * result. It is far better to use the prepare(), compileHolders(), and then
     * evaluate functions. Doing so will allow re-use of compiled code.
     * </p>
     * <p>
     * If you are using this in a loop, replace it with one of the evaluate()
     * functions that take prepared holders.
     * </p>
     * <p>
     * Uses the {@link TypecheckEnv} {@link ClassLoader} to compile the expression.
     * </p>
     * @param expr
     *             the expression to evaluate.
     * @param env
     *             runtime environment
     * @return the result of the evaluation.
     * @throws CompilationException on compilation error
     */
    public static Result evaluateUsingTypecheckEnvClassLoader(String expr, RuntimeEnv env) throws CompilationException {
        // This passes the typecheck environment's class loader to compile; the plain evaluate
        // passes null.
        return evaluate(Optional.of(env.getTypecheckEnv().getClassLoader()), expr, env);
    }

    private static Result evaluate(Optional<ClassLoader> loader, String expr, RuntimeEnv env) throws CompilationException {
        ExprContext ctxt = new ExprContext(env.getTypecheckEnv());
        Holder holder = prepareSimple(expr, ctxt);
        AppGenResults genResults = new AppGenResults();
        holder.addToGenResults(genResults);
        ClassLoader classLoader = genResults.compile(loader.orElse(null),
                CompilationUnit.WhatToCompile.EVERYTHING).getClassLoader();
        holder.instantiate(classLoader);
        return evaluate(holder);
    }

    /**
     * Evaluate multiple expressions. The expressions may not have any references
     * to variables, inputs, outputs, or operators.
     *
     * @param expressions
     *            array of expressions
     * @param env
     *            runtime environment
     * @return the evaluated expressions as strings
     */
    public static String[] evalAsStrings(String[] expressions, RuntimeEnv env) {
        String[] results = new String[expressions.length];
        Result[] evalresults;
        try {
            evalresults = Evaluator.evaluate(expressions, new ExprContext(env.getTypecheckEnv()));
        } catch (CompilationException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Compilation error: ");
            sb.append(e.getCompilerOutput());
            // A compile failure covers the whole batch, so every slot gets the same message.
            // Newlines are flattened to keep each entry on one line.
            String s = "(error) " + sb.toString().replace('\n', ' ');
            for (int j = 0; j < expressions.length; j++)
                results[j] = s;
            return results;
        }
        for (int i = 0; i < evalresults.length; i++) {
            Evaluator.Result result = evalresults[i];
            if (result.isThrowable()) {
                results[i] =
                    "error: " + ErrorFormatter.format(result.getThrowable());
            } else {
                // This uses the same "(type) value" format as Result.toString.
                results[i] =
                    "(" + result.getType().toString() + ") " + result.getValue();
            }
        }
        return results;
    }
    
    /**
     * Evaluate multiple expressions.
     * 
     * @param exprs
     *            the expressions to evaluate.
     * @param ctxt
     *            the expression context.
     * @return the result of the evaluation.
     * @throws CompilationException on compilation error
     */
    public static Result[] evaluate(String[] exprs, ExprContext ctxt) throws CompilationException {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        // Expressions compiled here have no module, so the TimeService clock is swapped for the
        // system clock for this call. The caller's setting is put back once the results are built.
        if (currentNowImpl == NowImplementation.IMPL_TIME_SERVICE) {
            _LOGGER.warn("dynamically compiled expressions without a reference to a module will NOT be able to use TimeService");
            ctxt.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);
        }
        Holder[] holders = new Holder[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            holders[i] = prepareSimple(exprs[i], ctxt);
        // Custom functions and calljava resolve classes through the typecheck env's loader.
        compileHolders(holders, ctxt.getTypecheckEnv().getClassLoader());
        Result[] ret = evaluate(holders);
        // This restores the typecheck environment's original now-implementation, since the context
        // belongs to the caller.
        ctxt.getTypecheckEnv().setNowImpl(currentNowImpl);
        return ret;
    }

    /**
     * Evaluate multiple expressions.  If we can simplify the expression, then simplify.
     *
     * @param exprs
     *        the expressions to evaluate.
     * @param ctxt
     *        the expression context.
     * @return the result of the evaluation.
     * @throws CompilationException on compilation error
     */
    public static Result[] evaluateSimplified(String[] exprs, ExprContext ctxt) throws CompilationException {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        if (currentNowImpl == NowImplementation.IMPL_TIME_SERVICE) {
            _LOGGER.warn("dynamically compiled expressions without a reference to a module will NOT be able to use TimeService");
            ctxt.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);
        }
        Holder[] holders = new Holder[exprs.length];
        Result[] ret = new Result[exprs.length];
        EvalWarningCollector wc = new EvalWarningCollector();
        ctxt.setWarningCollector(wc);
        for (int i = 0; i < exprs.length; i++) {
            try {
                AggregateExpr expr = ctxt.parse(exprs[i]);
                holders[i] = new Holder((CExpr) expr.simplify());
                if (wc.hasWarnings())
                    holders[i].addWarnings(wc.getWarnings());
            } catch (ExprException e) {
                // The holder at this index stays null, so compileHolders and evaluate(Holder[])
                // skip it. The parse error becomes this slot's result, with a null type.
                ret[i] = new Result(e, null, wc.getWarnings());
            } finally {
                wc.clear();
            }
        }
        ctxt.setWarningCollector(null);
        compileHolders(holders);
        Result[] evaluatedResults = evaluate(holders);
        // A slot already holds a Result only when parsing that expression threw. Every other slot
        // is filled from the compiled evaluation, whose entry at that index is non-null because
        // its holder was built.
        for (int i = 0; i < exprs.length; i++)
            if (ret[i] == null)
                ret[i] = evaluatedResults[i];
        ctxt.getTypecheckEnv().setNowImpl(currentNowImpl);
        return ret;
    }

    /**
     * Evaluate multiple expressions statically, without compiling them.
     *
     * @param exprs
     *            the expressions to evaluate.
     * @param ctxt
     *            the expression contexts.
     * @return An array of results for the exprs.
     */
    public static Result[] evaluateStatically(String[] exprs, ExprContext ctxt) {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        if (currentNowImpl == NowImplementation.IMPL_TIME_SERVICE) {
            _LOGGER.warn("dynamically compiled expressions without a reference to a module will NOT be able to use TimeService");
            ctxt.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);
        }
        Result[] ret = new Result[exprs.length];
        EvalWarningCollector wc = new EvalWarningCollector();
        ctxt.setWarningCollector(wc);
        for (int i = 0; i < exprs.length; i++) {
            try {
                // The collector is cleared before each expression, so each Result carries only the
                // warnings from its own parse.
                wc.clear();
                CExpr expr = ctxt.parse(exprs[i]);
                ret[i] = new Result(expr.getStaticValue(), expr.getType(), wc.getWarnings());
            } catch (ExprException | EvalException e) {
                ret[i] = new Result(e, null, wc.getWarnings());
            }
        }
        ctxt.getTypecheckEnv().setNowImpl(currentNowImpl);
        return ret;
    }

    /**
     * Get the current value of the expression, which might be dynamic.
     * This method does not compile code.
     *
     * @param exprs
     *            the expressions to evaluate.
     * @param ctxt
     *            the expression contexts.
     * @return An array of results for the exprs.
     */
    public static Result[] evaluateCurrentValue(String[] exprs, ExprContext ctxt) {
        NowImplementation currentNowImpl = ctxt.getTypecheckEnv().getNowImpl();
        if (currentNowImpl == NowImplementation.IMPL_TIME_SERVICE) {
            _LOGGER.warn("dynamically compiled expressions without a reference to a module will NOT be able to use TimeService");
            ctxt.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);
        }
        Result[] ret = new Result[exprs.length];
        EvalWarningCollector wc = new EvalWarningCollector();
        ctxt.setWarningCollector(wc);
        for (int i = 0; i < exprs.length; i++) {
            try {
                wc.clear();
                CExpr expr = ctxt.parse(exprs[i]);
                // The value is read in the default static runtime environment, without compiling.
                // Evaluation errors become the slot's result.
                ret[i] = new Result(expr.getCurrentValue(RuntimeEnv.DEFAULT_STATIC), expr.getType(), wc.getWarnings());
            } catch (ExprException | EvalException e) {
                ret[i] = new Result(e, null, wc.getWarnings());
            }
        }
        ctxt.getTypecheckEnv().setNowImpl(currentNowImpl);
        return ret;
    }

    /**
     * Evaluate the expressions encapsulated in {@code h}.
     *
     * @param h holders to evaluate
     * @return the result of the    evaluation.
     */
    private static Result[] evaluate(Holder[] h) {
        Result[] r = new Result[h.length];
        for (int i = 0; i < h.length; i++) {
            if (h[i] != null) {
                r[i] = evaluate(h[i]);
            }
        }
        return r;
    }

    /**
     * Evaluate an expression with a module reference.
     *
     * @param mod
     *          module the holder expressions depend on.
     * @param h
     *          holders for expressions to evaluate
     * @return the result of the evaluation.
     */
    private static Result evaluate(Module mod, HolderWithModule h) {
        assert h != null: "Holder not present";
        Object res = h.getThrowable();
        if (res == null) {
            try {
                Evaluable e = h.createEvaluable(mod.getEnv());
                // The module goes into slot MODULE_INDEX, which the generated wrapper casts back
                // to Module.
                e.calculate(new Object[]{mod});
                res = e.getResult();
            } catch (Throwable t) {
                // Check if this is a transaction exception from DTM
                res = DtmUtils.checkForTransactionException(t);
            }
        }
        return new Result(res, h.getType(), h.getWarnings());
    }

    /**
     * Evaluate a holder.
     * 
     * @param h
     *            the holder to evaluate.
     * @return the result of the evaluation.
     */
    private static Result evaluate(Holder h) {
        assert h != null : "Holder not present";
        // A prepare or load error is returned as the result value without running anything.
        // isThrowable then distinguishes it from a computed value.
        Object res = h.getThrowable();
        if (res == null) {
            try {
                Evaluable e = h.createEvaluable(RuntimeEnv.DEFAULT_STATIC);
                // No arguments are passed here, so only holders with arity 0 pass the generated
                // length check.
                e.calculate(NO_ARGS);
                res = e.getResult();
            } catch (Throwable t) {
                // Check if this is a transaction exception from DTM
                res = DtmUtils.checkForTransactionException(t);
            }
        }
        return new Result(res, h.getType(), h.getWarnings());
    }

    /**
     * Is the result of expr equal to eq?  This compares the result of the
     * expr expression to a Java object eq that represents the expected answer.
     *
     * @param expr
     *            an evaluatable expression.
     * @param eq
     *            Java object to compare the result against
     * @return
     *          does the result of expr match eq?
     *
     */
    public static boolean isStaticallyEqual(CExpr expr, Object eq) {
        try {
            // This never throws. A non-static expression, or one that fails to evaluate, compares
            // as not equal.
            if (!expr.isStaticallyEvaluatable())
                return false;
            return Util.equals(eq, expr.getStaticValue());
        } catch (EvalException | ExprException t) {
            return false;
        }
    }

    /**
     * Holds a prepared expression and the class generated for it.
     *
     */
    public static class Holder implements WarningCollector {
        private Class<? extends Evaluable>        compiled     = null;
        private Throwable                        error        = null;
        private final List<Warning>                warnings     = new ArrayList<Warning>();
        private final int                        arity;
        private final String                    expression;
        private final List<CVarDecl>             decls;
        private final MainClassDecl                genned;
        private final CMethodDecl                incr;
        private final CMethodDecl                calc;

        private final AggregateExpr                parsed;
        private final Schema                    schema;

        // handle inner class for stateful expressions
        private DataClassWrapperGen inner;

        public Holder(String expr, ExprContext ctxt, List<CVarDecl> decls,
                      Schema schema) {
            expression = expr;
            this.decls = decls;
            arity = decls.size();
            this.schema = schema;
            CType[] types = CUtil.toCTypes(decls);

            // Order matters. The class and the calc and incr declarations must exist before
            // parsing, because parse registers calc's arguments as the expression's variables. The
            // state field needs the parsed expression. Method generation needs the state field.
            genned = getMainClassDecl(expression);
            calc = getCalculateImplMethod(types, genned);
            incr = getIncrementImplMethod(types, genned);
            parsed = getParsedExpression(ctxt, expression);
            generateTopClassDecl();
            genMethods(ctxt);
        }

        private AggregateExpr getParsedExpression(ExprContext context, String expression) {
            AggregateExpr parsedExpression = null;
            try {
                // set up things to find problems during parsing
                context.setWarningCollector(this);
                // This holder collects parser warnings only while parsing. The collector is reset
                // in finally, so the caller's context never keeps a reference to the holder.
                parsedExpression = parse(CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING ? context.createChidContext(false, true, true) : context, calc);
            } finally {
                context.setWarningCollector(null);
            }
            return parsedExpression;
        }

        public Holder(CExpr expr, List<CVarDecl> decls, Schema schema) {
            expression = expr.getStringRep();
            this.decls = decls;
            arity = decls.size();
            this.schema = schema;

            genned = getMainClassDecl(expression);
            CType[] types = CUtil.toCTypes(decls);
            calc = getCalculateImplMethod(types, genned);
            incr = getIncrementImplMethod(types, genned);
            parsed = expr;
            generateTopClassDecl();
            genMethods(null);
        }

        public Holder(CExpr expr) {
            expression = expr.getStringRep();
            this.decls = Collections.emptyList();
            arity = decls.size();
            this.schema = null;
            genned = getMainClassDecl(expression);
            CType[] types = CUtil.toCTypes(decls);
            calc = getCalculateImplMethod(types, genned);
            incr = getIncrementImplMethod(types, genned);
            parsed = expr;
            generateTopClassDecl();
            genMethods(null);
        }

        private CMethodDecl getCalculateImplMethod(CType[] types, ClassDecl enclosingClass) {
            return MethodFactory.newDecl(void.class, _CALC_METHOD_NAME, 1, Type.NO_TYPES, types, enclosingClass, true, false);
        }

        private CMethodDecl getIncrementImplMethod(CType[] types, ClassDecl enclosingClass) {
            return MethodFactory.newDecl(void.class, _INCR_METHOD_NAME, 1, Type.NO_TYPES, types, enclosingClass, true, false);
        }

        private static MainClassDecl getMainClassDecl(String expression) {
            // Each holder gets a unique class name, so several holders can be compiled into the
            // same loader by compileHolders.
            MainClassDecl mainClass = new MainClassDecl(Type.unique("test.Eval"), 1, Type.forClass(Evaluable.class));
            mainClass.addSuperConstructorCall();
            mainClass.setDescription(expression);
            mainClass.addComment("Expression " + expression);
            return mainClass;
        }

        /**
         * Is this a simple expression holder?  A simple expression holder is
         * one that is statically resolvable (at compile time).
         *
         * @return
         *               true if this expression is statically resolvable, false
         *               otherwise
         */
        public boolean isSimple() {
            // A holder whose parse failed is never simple.
            return parsed != null && parsed.isSimpleExpr();
        }

        /**
         * Get the unparsed form of the expression used to create this holder.
         *
         * @return
         *               the unparsed expression
         */
        public String getUnparsed() {
            return expression;
        }

        /**
         * Get the exception generated when the expression was created.
         *
         * @return
         *               null if everything went according to plan; an exception
         *               otherwise
         */
        public Throwable getThrowable() {
            return error;
        }

        /**
         * Get the number of arguments to the expression.
         *
         * @return the arity of the expression
         */
        public int getArity() {
            return arity;
        }

        /**
         * Get the type of the expression. If this holder was
         * created with an error the result will be null.
         * 
         * @return the type of the expression or null if no such thing
         *    can be determined.
         */
        public CType getType() {
            return parsed == null ? null : parsed.getType();
        }

        /**
         * Creates an evaluable from a holder and a runtime environment
         *
         * @param env
         *            the runtime environment
         * @return the evaluatable.
         */
        public Evaluable createEvaluable(RuntimeEnv env) {
            // compiled is non-null only after instantiate succeeded. Callers check getThrowable
            // first, as evaluate does.
            return Util.newInstanceForClassUnchecked(compiled, env);
        }

        @Override
        public String toString() {
            return MessageFormat.format("Holder({0}) - arity {1}", expression, arity);
        }

        /**
         * Parses the expression.
         *
         * @param ctxt ExprContext
         * @param isAggregate is aggregate?
         * @return
         *                the parsed expression, or null if parsing failed
         */
        private AggregateExpr parseImpl(ExprContext ctxt, boolean isAggregate) {
            try {
                if (isAggregate) {
                    return ((AggregateContext) ctxt).parseAggregate(LocatedString.wrap(expression));
                } else {
                    AggregateExpr ret = ctxt.parse(expression);
                    assert ret.getStringRep() != null;
                    return ret;
                }
            } catch (ExprException e) {
                // On a parse error, parsed stays null and every later generation step returns
                // early. getType then reports null.
                error = e;
                return null;
            }
        }

        private void generateTopClassDecl() {
            if (error != null) {
                return;
            }
            try{
                // Only stateful (non-simple) expressions get an inner data class and a state
                // field. A failure here is kept as the holder's error, and genMethods then
                // generates nothing.
                if (!parsed.isSimpleExpr()) {
                    // generate the field for stateful expressions
                    inner = DataClassWrapperGen.createDataClassWrapper(genned, null);
                    parsed.setupInnerDataClass(inner,"");
                    inner.populate();

                    FieldDecl stateDecl = new FieldDecl(inner.getType(), "state", 16, inner.New());
                    genned.add(stateDecl);
                }
            } catch (Throwable e) {
                error = e;
            }
        }

        /**
         * Registers the arguments of the method as variables and parses
         * the expression.
         * 
         * @param ctxt ExprContext
         * @param meth method
         * @return parse
         */
        private AggregateExpr parse(ExprContext ctxt, CMethodDecl meth) {
            // Arguments are visible to the expression as var0, var1, … unless a schema was given;
            // then field i's name is used. A schema must therefore have at least as many fields as
            // the method has arguments.
            CValue[] vals = meth.getCArgs();
            for (int i = 0; i < vals.length; i++) {
                if (schema == null)
                    ctxt.addVariable("var" + i, vals[i]);
                else
                    ctxt.addVariable(schema.getField(i).getName(), vals[i]);
            }
            return parseImpl(ctxt, ctxt instanceof AggregateContext);
        }

        /** A failure to generate is this expression's error, as a parse error is. */
        private void genMethods(ExprContext ctxt) {
            try {
                genMethodsImpl(ctxt);
            } catch (DereferenceNonExistentFieldException e) {
                // a field not there at typecheck time is the caller's to handle (IntervalExpr)
                throw e;
            } catch (RuntimeException e) {
                error = e;
            }
        }

        private void genMethodsImpl(ExprContext ctxt) {
            if (error != null) {
                return;
            }
            // a builtin function named without a call has no value to store (as CType.toField says)
            if (parsed.getType() instanceof CBuiltinType) {
                error = new ExprException(parsed, MessageFormat.format("Expression is of type \"{0}\" and must be cast to be used as a field", parsed.getType()));
                return;
            }

            CMethodDecl storeRes = genResultMethods(genned);
            genCalcImpl(genned, storeRes);
            genWrapper(genned, "calculate", calc);

            // Simple expressions get only calculate and getResult. They rely on Evaluable's empty
            // init, incr and release.
            if (!parsed.isSimpleExpr()) {
                // These overrides replace Evaluable's no-op init and release for stateful
                // expressions.
                genInit(genned);
                genRelease(genned);
                genIncrImpl(genned, ctxt);
                genWrapper(genned, "incr", incr);
            }
        }

        private GenerationContext getGenContext(CMethodDecl method, TopClassDecl clazz) {
            GenerationContext ctxt = newGenerationContext(method.getBody(), clazz);

            CValue[] values = method.getCArgs();
            if (values.length > 0) {
                List<Schema.Field> fields = new ArrayList<>(values.length);
                for (int i = 0; i < values.length; i++) {
                    // When a type yields no field, an INT field stands in, so the tuple schema
                    // keeps one field per argument and the indexes still line up.
                    Schema.Field f = values[i].getType().createField("var" + i);
                    if (f == null) {
                        f = new Schema.Field("var" + i, CType.INT.createCompleteDataType());
                    }
                    fields.add(f);
                }

                Schema schema = new Schema(null, fields);
                TupleHandle handle = new TupleHandle("EvaluatorContext");
                method.defineFields(ctxt, TupleItemFactory.create(handle, schema));
            }
            return ctxt;
        }
        
        private GenerationContext newGenerationContext(IStmtContainer block, TopClassDecl clazz) {
            // Every generation context uses this.state as its window. That field is declared only
            // for stateful expressions, in generateTopClassDecl.
            return new GenerationContext(block, clazz).pushWindow(new FieldRef(new This(), "state"));
        }

        private void genInit(TopClassDecl clazz) {
            MethodDecl init = new MethodDecl("init", 1, Type.VOID);
            init.addThrows(EvalException.class);
            clazz.add(init);

            parsed.init(newGenerationContext(init, clazz));
        }

        private void genRelease(TopClassDecl clazz) {
            MethodDecl release = new MethodDecl("release", 1, Type.VOID);
            release.addThrows(EvalException.class);
            clazz.add(release);

            parsed.release(newGenerationContext(release, clazz));
        }

        private CMethodDecl genIncrImpl(TopClassDecl clazz, ExprContext ctxt) {
            incr.addThrows(EvalException.class);
            clazz.add(incr);

            AggregateExpr parsed = this.parsed;
            // With refactoring enabled and a context supplied, incrImpl gets its own parse against
            // incr's arguments. If that parse is stateful, it is attached to the inner data class
            // already populated from the calc parse, so both methods share one state field.
            // Holders built from a CExpr pass a null context and always reuse the calc parse.
            if (ctxt != null && CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                parsed = parse(ctxt.createChidContext(false, true, true), incr);
                if (!parsed.isSimpleExpr())
                    parsed.setInnerDataClass(inner, "");
            }

            GenerationContext genCtxt = getGenContext(incr, clazz);
            genCtxt.setIsParkingSpot(true);
            parsed.incr(genCtxt);
            return incr;
        }

        private MethodDecl genWrapper(TopClassDecl clazz, String name,
                                      CMethodDecl wrapped) {
            VarDecl external = new VarDecl(Object[].class, "args");

            MethodDecl wrapper =
                new MethodDecl(name, 1, Type.VOID, external);
            wrapper.addThrows(StreamBaseException.class);
            clazz.add(wrapper);

            CValue[] cargs = wrapped.getCArgs();
            GenerationContext genCtxt = newGenerationContext(wrapper, clazz);
            // The generated calculate(Object[]) and incr(Object[]) require exactly one element per
            // declared argument. A null element marks that argument null instead of converting it;
            // any other element is converted with fromJavaObject.
            genCtxt.add(new Assert(Op.EQ(new Length(external),
                                         CG.literal(cargs.length)),
                                   new MsgCall.MsgFormat("Expected {0} arguments got {1}: {2}",
                                                         CG.literal(cargs.length),
                                                         new Length(external), external)));
            CVarDecl[] internal = new CVarDecl[cargs.length];
            for (int i = 0; i < internal.length; i++) {
                CType type = cargs[i].getType();
                internal[i] = new CVarDecl(type, genCtxt);
                Expr obj = new Op.ArrayRef(external, CG.literal(i));
                If nullCheck = new If().addTo(genCtxt);
                internal[i].setNull(nullCheck.addCondition(Op.EQ(obj, CG.Null)));
                GenerationContext elseCtxt = genCtxt.push(nullCheck.getElseBlock());
                internal[i].assignFrom(elseCtxt,
                                       type.fromJavaObject(elseCtxt, obj, null));
            }

            genCtxt.add(wrapped.callCopyArgs(genCtxt, new This(), internal));

            return wrapper;
        }

        private void genCalcImpl(TopClassDecl clazz, CMethodDecl resultMethod) {
            calc.addThrows(EvalException.class);
            clazz.add(calc);

            GenerationContext genCtxt = getGenContext(calc, clazz);

            CValue expr = parsed.calculate(genCtxt, false);
            // The generated value must already have the holder's type, since storeResult is
            // declared with that type.
            assert expr.getType().equals(getType()) :
                        MessageFormat.format("Type mismatch: Expected {0} got {1}",
                                             getType(), expr.getType());

            genCtxt.add(resultMethod.callCopyArgs(genCtxt, new This(),
                                                  new CValue[] { expr }));
        }

        /**
         * Generate methods that store the result of a computation and serve the result up to the external
         * world.
         * 
         * @param clazz top class decl
         * @return our internal methods, used to store the result
         */
        private CMethodDecl genResultMethods(TopClassDecl clazz) {
            CType resType = parsed.getType();

            // The fields to store the expr
            CFieldDecl res = new CFieldDecl(resType, 1);
            res.addTo(clazz);
            CLValue resVal = res.select(new This());

            // A public method to access the data extrnally
            MethodDecl getResult =
                new MethodDecl("getResult", 1, Object.class);
            clazz.add(getResult);

            // A null result field, for example when calculate threw before storing, yields null.
            // Otherwise the value is wrapped with EvalUtil.wrap for external callers.
            GenerationContext body = newGenerationContext(getResult, clazz);
            // resVal will be null if calculate() threw an exception
            body.add(new Return(new Op.Ternary(resVal.nullExpr(),
                                            CG.Null,
                                            new StaticMethodCall(EvalUtil.class,
                                                                 "wrap",
                                                                 resVal.toExternalExpression(body)))));

            CMethodDecl storeRes =
                MethodFactory.newDecl("storeResult",
                                      1,
                                      Util.asArray(new CType[]{resType}),
                                      clazz);
            clazz.add(storeRes);
            CValue[] args = storeRes.getCArgs();
            GenerationContext storeBody = newGenerationContext(storeRes.getBody(), clazz);
            // calcImpl's last step calls storeResult, so getResult sees the value only after a
            // completed calculate.
            resVal.assignFrom(storeBody, args[0]);

            return storeRes;
        }

        /**
         * Add this TopClassDecl to an AppGenResults object.
         *
         * @param appGen
         *            a appGen
         */
        public void addToGenResults(AppGenResults appGen) {
            // Failed holders contribute no class, so one bad expression does not stop the others
            // in compileHolders from compiling.
            if (error != null) {
                return;
            }

            appGen.addCompilableArtifact(genned);
        }

        /**
         * Get the instantiated class from a classLoader.
         * @param loader a ClassLoader
         */
        public void instantiate(ClassLoader loader) {
            if (error != null) {
                return;
            }
            try {
                // The class is loaded and initialized through the loader returned by the compile.
                // A missing class is recorded as this holder's error rather than thrown.
                compiled =
                        (Class<? extends Evaluable>)
                        Class.forName(genned.getType().getName(), true, loader);
                } catch (ClassNotFoundException e) {
                    error = e;
            }
        }

        private void addWarnings(List<Warning> warnings) {
            this.warnings.addAll(warnings);
        }

        /**
         * A Holder is the warning collector while its own expression is parsed. Warnings then
         * accumulate in this list.
         */
        @Override
        public void addWarning(Warning.WarningKind kind, LocatedItem locItem,  String message) {
            warnings.add(new Warning(kind, locItem, message));
        }

        /**
         * Holder-objects can return the sum of all warnings that were generated in the parser,
         * analyzer and the generator.
         *
         * @return
         *               a list with warnings. The list will be empty if
         * no warnings were found, and the list is
         * never null
         */
        @Override
        public List<Warning> getWarnings() {
            return warnings;
        }

        /**
         * Clear all warnings from this holder-objects's warnings buffer.
         *
         * @return
         *               true if the buffer has been cleared, and false if the buffer
         * was empty before this method was called.
         */
        @Override
        public boolean clearWarnings() {
            // This returns false whenever the list is already empty.
            if (warnings.isEmpty())
                return false;
            warnings.clear();
            return true;
        }

    }   // class Holder

    /**
     * Holder for an expression that is evaluated with reference to a module.
     */
    private static class HolderWithModule implements WarningCollector {

        public static final int MODULE_INDEX = 0;

        private Class<? extends Evaluable> compiled = null;

        private Throwable error = null;
        private List<Warning> warnings = null;

        private final int arity;
        private final String unparsed;
        private final MainClassDecl genned;
        private final CMethodDecl incr;
        private final CMethodDecl calc;

        private final AggregateExpr parsed;
        private final Schema schema;

        public HolderWithModule(String expr,
                                ExprContext ctxt,
                                Schema extraContext,
                                CType[] types) {
            unparsed = expr;
            // arity counts only the declared argument types, not the Module in slot 0.
            arity = types.length;
            schema = extraContext;

            genned =
                new MainClassDecl(Type.unique("test.Eval"), 1,
                                  Type.forClass(Evaluable.class));
            genned.addSuperConstructorCall();
            genned.addComment("Expression " + expr);

            calc =
                MethodFactory.newDecl(void.class, _CALC_METHOD_NAME, 1,
                                      new Type[] { Type.forClass(Module.class) }, types,
                                      genned, true, false);

            incr =
                MethodFactory.newDecl(void.class, _INCR_METHOD_NAME, 1,
                                      new Type[] { Type.forClass(Module.class) }, types,
                                      genned, true, false);

            try {
                // set up things to find problems during parsing
                ctxt.setWarningCollector(this);
                // Unlike Holder, parsing uses the given context directly, and incrImpl always
                // reuses this parse.
                parsed = parse(ctxt);
            } finally {
                ctxt.setWarningCollector(null);
            }

            generateTopClassDecl();
            genMethods();
        }

        /**
         * Get the exception generated when the expression was created.
         *
         * @return null if everything went according to plan; an exception
         *               otherwise
         */
        public Throwable getThrowable() {
            return error;
        }

        /**
         * Get the type of the expression. If this holder was
         * created with an error the result will be null.
         * 
         * @return the type of the expression or null if no such thing
         *    can be determined.
         */
        public CType getType() {
            return parsed == null ? null : parsed.getType();
        }

        /**
         * Creates an evaluable from a holder and a runtime environment.
         *
         * @param env
         *            the runtime environment
         * @return the evaluatable.
         */
        public Evaluable createEvaluable(RuntimeEnv env) {
            return Util.newInstanceForClassUnchecked(compiled, env);
        }

        @Override
        public String toString() {
            return MessageFormat.format("HolderWithModule({0}) - arity {1}", unparsed, arity);
        }

        private AggregateExpr parseImpl(ExprContext ctxt, boolean isAggregate) {
            try {
                if (isAggregate) {
                    return ((AggregateContext) ctxt).parseAggregate(
                        LocatedString.wrap(unparsed));
                } else {
                    AggregateExpr ret = ctxt.parse(unparsed);
                    assert ret.getStringRep() != null;
                    return ret;
                }
            } catch (ExprException e) {
                error = e;
                return null;
            }
        }

        private void generateTopClassDecl() {
            if (error != null) {
                return;
            }
            try {
                if (!parsed.isSimpleExpr()) {
                    // generate the field for stateful expressions
                    DataClassWrapperGen inner =
                        DataClassWrapperGen.createDataClassWrapper(genned, null);
                    parsed.setupInnerDataClass(inner, "");
                    inner.populate();

                    FieldDecl stateDecl =
                        new FieldDecl(inner.getType(), "state",
                                      16, inner.New());
                    genned.add(stateDecl);
                }
            } catch (Throwable e) {
                error = e;
            }
        }

        /**
         * Registers the arguments of the calculate method as variables and
         * parses the expression.
         * 
         * @param ctxt ExprContext
         * @return parse
         */
        private AggregateExpr parse(ExprContext ctxt) {
            CValue[] vals = calc.getCArgs();
            for (int i = 0; i < vals.length; i++) {
                if (schema == null)
                    ctxt.addVariable("var" + i, vals[i]);
                else
                    ctxt.addVariable(schema.getField(i).getName(), vals[i]);
            }
            return parseImpl(ctxt, ctxt instanceof AggregateContext);
        }

        private void genMethods() {
            if (error != null) {
                return;
            }

            CMethodDecl storeRes = genResultMethods(genned);
            genCalcImpl(genned, storeRes);
            genWrapper(genned, "calculate", calc);

            if (!parsed.isSimpleExpr()) {
                genInit(genned);
                genRelease(genned);
                genIncrImpl(genned);
                genWrapper(genned, "incr", incr);
            }
        }

        private GenerationContext getGenContext(CMethodDecl method, TopClassDecl clazz) {
            GenerationContext ctxt = newGenerationContext(method.getBody(), clazz);

            CValue[] values = method.getCArgs();
            if (values.length > 0) {
                List<Schema.Field> fields = new ArrayList<>(values.length);
                for (int i = 0; i < values.length; i++) {
                    Schema.Field f = values[i].getType().createField("var" + i);
                    if (f == null) {
                        f = new Schema.Field("var" + i, CType.INT.createCompleteDataType());
                    }
                    fields.add(f);
                }

                Schema schema = new Schema(null, fields);
                TupleHandle handle = new TupleHandle("EvaluatorContext");
                method.defineFields(ctxt, TupleItemFactory.create(handle, schema));
            }
            return ctxt;
        }

        private GenerationContext newGenerationContext(IStmtContainer block, TopClassDecl clazz) {
            return new GenerationContext(block, clazz).pushWindow(new FieldRef(new This(), "state"));
        }

        private void genInit(TopClassDecl clazz) {
            MethodDecl init =
                new MethodDecl("init", 1, Type.VOID);
            init.addThrows(EvalException.class);
            clazz.add(init);

            parsed.init(newGenerationContext(init, clazz));
        }

        private void genRelease(TopClassDecl clazz) {
            MethodDecl release =
                new MethodDecl("release", 1, Type.VOID);
            release.addThrows(EvalException.class);
            clazz.add(release);

            parsed.release(newGenerationContext(release, clazz));
        }

        private CMethodDecl genIncrImpl(TopClassDecl clazz) {
            incr.addThrows(EvalException.class);
            clazz.add(incr);

            GenerationContext genCtxt = getGenContext(incr, clazz);
            genCtxt.setIsParkingSpot(true);
            parsed.incr(genCtxt);
            return incr;
        }

        private MethodDecl genWrapper(TopClassDecl clazz, String name,
                                      CMethodDecl wrapped) {
            VarDecl external =
                new VarDecl(Object[].class, "args");

            MethodDecl wrapper =
                new MethodDecl(name, 1, Type.VOID, external);
            wrapper.addThrows(StreamBaseException.class);
            clazz.add(wrapper);

            CValue[] cargs = wrapped.getCArgs();
            GenerationContext genCtxt = newGenerationContext(wrapper, clazz);
            // The module variant expects one more element than its declared arguments, because
            // slot MODULE_INDEX (0) carries the Module. For example, evaluate(Module,
            // HolderWithModule) passes {mod} for a holder with no argument types.
            genCtxt.add(new Assert(Op.EQ(new Length(external),
                                         CG.literal(cargs.length + 1)),
                                   new MsgCall.MsgFormat("Expected {0} arguments got {1}: {2}",
                                                         CG.literal(cargs.length + 1),
                                                         new Length(external), external)));

            CVarDecl[] internal = new CVarDecl[cargs.length];
            // The first element of args is the module and thus not a "real" arg
            for (int i = 0; i < internal.length; i++) {
                CType type = cargs[i].getType();
                internal[i] = new CVarDecl(type, genCtxt);
                Expr obj = new Op.ArrayRef(external, CG.literal(i + 1));
                If nullCheck = new If().addTo(genCtxt);
                internal[i].setNull(nullCheck.addCondition(Op.EQ(obj, CG.Null)));
                GenerationContext elseCtxt = genCtxt.push(nullCheck.getElseBlock());
                internal[i].assignFrom(elseCtxt,
                                       type.fromJavaObject(elseCtxt, obj, null));
            }

            // The Module in slot MODULE_INDEX is cast and passed to calcImpl or incrImpl as their
            // leading Module parameter.
            genCtxt.add(wrapped.callCopyArgs(genCtxt, new This(), internal,
                                             external.arrayElement(CG.literal(MODULE_INDEX))
                                             .cast(Module.class)));

            return wrapper;
        }

        private void genCalcImpl(TopClassDecl clazz, CMethodDecl resultMethod) {
            calc.addThrows(EvalException.class);
            clazz.add(calc);

            GenerationContext genCtxt = getGenContext(calc, clazz);
            // Module-referencing code inside the expression reads the Module parameter at
            // MODULE_INDEX of calcImpl.
            genCtxt.setModule(calc.getSimpleDecl(MODULE_INDEX));

            CValue expr = parsed.calculate(genCtxt, false);
            assert expr.getType().equals(getType()) :
                        MessageFormat.format("Type mismatch: Expected {0} got {1}",
                                             getType(), expr.getType());

            genCtxt.add(resultMethod.callCopyArgs(genCtxt, new This(),
                                                  new CValue[] { expr }));
        }

        /**
         * Generate methods that store the result of a computation and
         * serve the result up to the external world.
         * 
         * @param clazz
         *            top class decl
         * @return our internal methods, used to store the result
         */
        private CMethodDecl genResultMethods(TopClassDecl clazz) {
            CType resType = parsed.getType();

            // The fields to store the expr
            CFieldDecl res = new CFieldDecl(resType, 1);
            res.addTo(clazz);
            CLValue resVal = res.select(new This());

            // A public method to access the data extrnally
            MethodDecl getResult =
                new MethodDecl("getResult", 1, Object.class);
            clazz.add(getResult);

            GenerationContext body = newGenerationContext(getResult, clazz);
            // resVal will be null if calculate() threw an exception
            body.add(new Return(new Op.Ternary(resVal.nullExpr(),
                                            CG.Null,
                                            new StaticMethodCall(EvalUtil.class,
                                                                 "wrap",
                                                                 resVal.toExternalExpression(body)))));

            CMethodDecl storeRes =
                MethodFactory.newDecl("storeResult",
                                      1,
                                      Util.asArray(new CType[] { resType }),
                                      clazz);
            clazz.add(storeRes);
            CValue[] args = storeRes.getCArgs();
            GenerationContext storeBody = newGenerationContext(storeRes.getBody(), clazz);
            resVal.assignFrom(storeBody, args[0]);

            return storeRes;
        }

        /**
         * Add this TopClassDecl to an AppGenResults object.
         *
         * @param appGen
         *            a appGen
         */
        public void addToGenResults(AppGenResults appGen) {
            if (error != null) {
                return;
            }

            appGen.addCompilableArtifact(genned);
        }

        /**
         * Get the instantiated class from a classLoader.
         * @param loader a ClassLoader
         */
        public void instantiate(ClassLoader loader) {
            if (error != null) {
                return;
            }
            try {
                compiled =
                        (Class<? extends Evaluable>)
                        Class.forName(genned.getType().getName(), true, loader);
                } catch (ClassNotFoundException e) {
                    error = e;
            }
        }

        @Override
        public void addWarning(Warning.WarningKind kind, LocatedItem locItem, String message) {
            // The list is created on the first warning. That is why clearWarnings can return false
            // even when called repeatedly.
            if (warnings == null) {
                warnings = new ArrayList<Warning>();
            }
            warnings.add(new Warning(kind, locItem, message));
        }

        /**
         * Holder-objects can return the sum of all warnings that were generated
         * in the parser, analyzer and the generator.
         *
         * @return a list with warnings. The list will be empty if no warnings were found.
         */
        @Override
        public List<Warning> getWarnings() {
            // With no warnings, this returns an immutable empty list, so callers must not add to
            // it.
            if (warnings == null) {
                return Collections.emptyList();
            } else
                return warnings;
        }

        /**
         * Clear all warnings from this holder-objects's warnings buffer.
         *
         * @return
         *               true if the buffer has been cleared, and false if the buffer
         * was never used before this method was called.
         */
        @Override
        public boolean clearWarnings() {
            // This returns true once any warning was ever added, even if the list is currently
            // empty. Holder.clearWarnings instead returns false whenever its list is empty.
            if (warnings == null)
                return false;
            warnings.clear();
            return true;
        }

    }   // class HolderWithModule

}   // public class Evaluator
