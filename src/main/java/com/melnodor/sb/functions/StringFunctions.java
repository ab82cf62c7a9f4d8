/*
 * Supplies string functions for an expression language whose nodes generate Java code: each node's
 * calculateImpl evaluates its children into a GenerationContext, emits a null check, and computes
 * the result. contains, startswith, endswith and in share one base that calls a String method on
 * the two operands. regexmatch, regexmatch_ignorecase, regexreplace and regextuple all reach a
 * compiled pattern through SBPattern, which caches compiled patterns by regex text and flags.
 * CompileTimeRegex checks a constant regex while the expression is being built and moves pattern
 * creation into cached state. format() converts each argument through a per-type formatter
 * registry, which the static initializer fills before any lookup; repeat is a plain runtime
 * helper.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CBoolValue;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LRUCache;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringFunctions {
    /**
     * Shared pattern compiler, used both by SBPattern at run time and by CompileTimeRegex to check
     * constant regexes while the expression is built.
     */
    private static final StringManipulator smso = StringManipulator.getManipulator();
    
    /**
     * Expression node for the <code>in</code> operator.
     * 
     */
    public static class InFunction extends ContainsFunction {
        
        /**
         * Children are stored as (haystack, needle), the reverse of the source order, so the
         * inherited contains code runs unchanged; for example "ab" in "xabx" is evaluated as
         * contains("xabx", "ab").
         */
        public InFunction(Location loc, AggregateExpr needle, AggregateExpr haystack) {
            super(loc, haystack, needle);
        }
        
        public double getPrecedence() {
            return 45.0;
        }

        public double getPrecedenceRequiredForChild(int childNum){
            return 45.0;
        }

        /**
         * Child 1 is the needle and child 0 the haystack, so this prints the operands back in
         * source order, "needle in haystack".
         */
        public String getStringRepImpl() {
            return printChild(1) + " in " + printChild(0);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The list arrives in stored order (haystack, needle), so it is swapped back to match
            // this constructor's (needle, haystack) parameters; passing the items straight through
            // would reverse the operands of any copy.
            return new InFunction(getLocation(), children.get(1), children.get(0));
        }
    }

    /**
     * Base class for <code>contains()</code>, <code>startswith()</code>, and 
     * <code>endswith</code> functions.
     * 
     */
    private abstract static class BaseStringContainsFunction extends CFunction {
        /**
         * Name used in the expression language, while stringMethodName is the java.lang.String
         * method called by the generated code; the two differ in case for startswith/startsWith
         * and endswith/endsWith.
         */
        private final String funcName;
        private final String stringMethodName;

        public BaseStringContainsFunction(Location loc,
                                          AggregateExpr haystack,
                                          AggregateExpr needle,
                                          String sbFuncName,
                                          String methodName) {
            super(loc, CType.BOOL, haystack, needle);
            this.funcName = sbFuncName;
            this.stringMethodName = methodName;
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        public String getFunctionName() {
            return funcName;
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // Both operands are evaluated before the result variable is declared; the result is
            // null when either one is null and otherwise holds haystack.method(needle). For
            // example, with haystack "hello" and needle "ell", contains gives true and startsWith
            // gives false.
            CValue haystack = getChild(0).calculate(block);
            CValue needle = getChild(1).calculate(block);
            CVarDecl res = new CVarDecl(getType());
            res.add(block);
            CType.BOOL.assignNullOrValue(block, res,
                                   Op.OR(haystack.nullExpr(), needle.nullExpr()),
                                   StrGen.toCG(haystack).call(stringMethodName, StrGen.toCG(needle)));
            return res;
        }
    }

    /**
     * Expression node for <code>contains()</code> function.
     * 
     */
    public static class ContainsFunction extends BaseStringContainsFunction {
        /**
         * Create a new <code>contains()</code> function with given arguments.
         * @param haystack Expression for string to search
         * @param needle Expression for string to search for
         */
        public ContainsFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
            super(loc, haystack, needle, "contains", "contains");
        }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ContainsFunction(getLocation(), children.get(0), children.get(1));
        }
    }

    
    /**
     * Expression node for <code>startswith()</code> function.
     * 
     */
    public static class StartsWithFunction extends BaseStringContainsFunction {
        public StartsWithFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
            // The second name is the exact String method name that calculateImpl inserts into the
            // generated call.
            super(loc, haystack, needle, "startswith", "startsWith");
        }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new StartsWithFunction(getLocation(), children.get(0), children.get(1));
        }
    }
    
    
    /**
     * Expression node for <code>endswith()</code> function.
     * 
     */
    public static class EndsWithFunction extends BaseStringContainsFunction {
        public EndsWithFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
            super(loc, haystack, needle, "endswith", "endsWith");
        }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new EndsWithFunction(getLocation(), children.get(0), children.get(1));
        }
    }
    
    /**
     * Generate code that throws if the given length is less than 0.
     */
    static void checkLength(GenerationContext genCtxt,
            CValue lengthValue,
            String functionName) {
        // The check runs when the generated code runs, not now. Only a negative length throws, so
        // 0 passes, and the message text is fixed here with the function name already filled in.
        new If().addTo(genCtxt)
                .addCondition(Op.LT_0(lengthValue.toExternalExpression(genCtxt)))
                .add(new Throw(EvalException.class, 
                       CG.literal(MessageFormat.format("In function {0}: length argument cannot be less than 0", 
                                                    functionName))));
    }

    /**
     * Function to initialize a tuple based on capture groups in a regular expression.
     * 
     * Synopsis: regextuple(tupleToSet, regularExpression, stringToParse).
     * 
     * If the string matches the regex, then the tuple is set based on named
     * capture groups (?&lt;name&gt;) of the expression. The capture groups may
     * have the same name as any field of the tuple; the datatype of the value
     * is derived from the tuple schema.
     */
    public static class RegexTuple extends COp {

        /**
         * Needs a full match (matches, not find). On a match it builds a JSON object from each
         * schema field whose named group took part, then loosely sets the tuple from it, so
         * captured strings are converted to the field types. For example, regex
         * "(?<a>\d+)-(?<b>\w+)" on input "12-xy", with fields a and b, gives {"a":"12", "b":"xy"}.
         * If there is no match, the tuple is only logged about and left unchanged. An invalid
         * regex is logged and its EvalException is rethrown.
         */
        public static void setTupleByRegex(
                                    Tuple tuple,
                                    String regex,
                                    String input)
             throws StreamBaseException {
             try {
                // Compile the regex, which may have been cached.
                SBPattern pattern = new SBPattern(regex, 0);
    
                // Extract the schema from the tuple.
                com.melnodor.sb.Schema schema = tuple.getSchema();
    
                // Match the regex against the input
                Matcher matcher = pattern.matcher(input);
                if (matcher.matches()) {
                    // Build a JSON representation of the tuple.
                    // Fill in the values from the named groups and
                    // then set the tuple according to the JSON representation.
                    StringBuilder json = new StringBuilder();
                    json.append("{");
                    String sep = "";
                    for (com.melnodor.sb.Schema.Field field: schema.getFields()) {
                        try {
                            // Get the value for the named group that
                            // has the same name as the field.
                            String captured = matcher.group(field.getName());                
                            // A group that exists but did not take part in the match yields null
                            // and is left out of the JSON, so that field keeps whatever value
                            // setTupleFromJSONLoose gives an absent key.
                            if (captured != null) {
                                json.append(sep);
                                sep = ", ";
                                json.append(Util.quote(field.getName()));
                                json.append(":");
                                json.append(Util.quote(captured));
                            }
                        } catch (IllegalArgumentException e) {
                            // matcher.group(name) throws IllegalArgumentException if the
                            // name isn't found. Just log and go on.
                            Msg.notice("No captured group for {0} in reg {1}", 
                                        Util.quote(field.getName()), 
                                        Util.quote(regex));
                        }
                    }
                    json.append("}");
                    
                    // A failure to convert a captured string to its field type is logged here
                    // rather than rethrown.
                    try {
                        TupleJSONUtil.setTupleFromJSONLoose(tuple, json.toString());
                    } catch (StreamBaseException e) {
                        Msg.notice(e.getMessage());
                    }
                } else {
                    Msg.notice("Input {0} does not match {1}", 
                                Util.quote(input), 
                                Util.quote(regex));
                }
            } catch (EvalException e) {
                Msg.notice("Invalid regex: {0}", regex);
                throw e;
            }
        }

        @Override
        public String getFunctionName() {
            return "regextuple";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) 
                throws ExprException {
            // The first argument only supplies the result's tuple type; calculateImpl evaluates
            // children 1 and 2 but never child 0, and fills a new tuple created from the schema.
            return new CopBasedCExpr(loc, ctxt, args[0].getType(), args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue regexStr = Coercer.coerce(getChild(1), CType.STRING).calculate(genCtxt);
                    CValue inputStr = Coercer.coerce(getChild(2), CType.STRING).calculate(genCtxt);

                    CTupleType tupleType = (CTupleType)getType();
                    CVarDecl retVal = new CVarDecl(tupleType);
                    retVal.addTo(genCtxt);

                    Expr condition = Op.OR(regexStr.nullExpr(), inputStr.nullExpr());
                    // When the regex or the input is null, retVal is set to null, and the context
                    // this returns is where the remaining matching code is added.
                    genCtxt = ExprUtil.genHandleNullCase(genCtxt, condition, retVal);

                    Schema schema = tupleType.getSchema();
                    Expr tupleExpr = new VarDecl(Tuple.class, null, 
                                                 CG.literal(schema).call("createTuple"));
                    genCtxt.add(tupleExpr);

                    Expr inputStrExpr = StrGen.toCG(inputStr);
                    // The assignment sits inside the try after the static call, so when
                    // setTupleByRegex throws a StreamBaseException the assignment is skipped and
                    // the catch sets the result to null.
                    genCtxt = genCtxt.startTry();
                    genCtxt.add(new StaticMethodCall(RegexTuple.class, "setTupleByRegex",
                                                     tupleExpr, 
                                                     StrGen.toCG(regexStr), 
                                                     inputStrExpr));
                    retVal.assignFrom(genCtxt, (tupleType.fromExternalExpression(genCtxt, tupleExpr)));
                    genCtxt = genCtxt.addCatch(new VarDecl(StreamBaseException.class));                        
                    retVal.setNull(genCtxt);
                    genCtxt = genCtxt.endTry();
                    
                    return retVal;
                }
                
                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }
            };
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Accepts only exactly three arguments, a tuple-typed first argument, and a second and
            // third argument whose type is exactly STRING; coercion is never considered, so for
            // example regextuple(t, "x", 5) is rejected with Long.MAX_VALUE.
            if (args.length != 3) {
                return Long.MAX_VALUE;
            }

            if (!(args[0].getType() instanceof CTupleType)) {
                return Long.MAX_VALUE;
            }

            if (args[1].getType() == CType.STRING && args[2].getType()
                    == CType.STRING) {
                return 0;
            } else {
                return Long.MAX_VALUE;
            }
        }
    }
    
    /**
     * Expression node for <code>regexmatch()</code> function.
     * <p>
     * Return type is Boolean.
     */
    public static class RegexMatch extends RegexMatchWithFlags {
    	public RegexMatch(Location loc, AggregateExpr regex, AggregateExpr input) throws ExprException {
            // Flags 0 means a case-sensitive match, while RegexMatchIgnoreCase passes
            // Pattern.CASE_INSENSITIVE.
            super(loc, regex, input, 0);
        }
    	
        public String getFunctionName() {
            return "regexmatch";
        }
        
        @Override
        public RegexMatchWithFlags copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
        	return new RegexMatch(getLocation(), children.get(0), children.get(1));
        }
    }
    
    /**
     * Expression node for <code>regexmatch_ignorecase()</code> function.
     * <p>
     * Return type is Boolean.
     */
    public static class RegexMatchIgnoreCase extends RegexMatchWithFlags {
    	public RegexMatchIgnoreCase(Location loc, AggregateExpr regex, AggregateExpr input) throws ExprException {
            super(loc, regex, input, Pattern.CASE_INSENSITIVE);
        }
    	
        public String getFunctionName() {
            return "regexmatch_ignorecase";
        }
        
        @Override
        public RegexMatchWithFlags copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
        	return new RegexMatchIgnoreCase(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * Base class for regexmatch functions.
     */
    private abstract static class RegexMatchWithFlags<T extends RegexMatchWithFlags> extends CFunction {
        /**
         * Non-null only when the regex child is a string constant. Its construction throws
         * ExprException for an invalid constant, so a bad literal regex fails while the expression
         * is built instead of at run time.
         */
        private final CompileTimeRegex compileTimeRegex;
        private final int flags;
        public RegexMatchWithFlags(Location loc, AggregateExpr regex, AggregateExpr input, int flags) throws ExprException {
            super(loc, CType.BOOL, regex, input);
            this.flags = flags;
            compileTimeRegex = CompileTimeRegex.createIfConstant(loc, regex, flags);
                
        }
        
        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
        
        @Override
        protected CValue calculateImpl(GenerationContext block) {
            // The generated code yields null when either the input or the regex is null. Otherwise
            // it yields pattern.matches(input), which tests the whole input; for example regex "b"
            // against "abc" gives false.
            CValue regexValue = getChild(0).calculate(block);
            CValue inputValue = getChild(1).calculate(block);
            
            CVarDecl returnVal = new CVarDecl(getLocation(), CType.BOOL, (String)null);
            returnVal.addTo(block);
            If ifStmt = new If();
            ifStmt.addTo(block);
            
            Block ifBlock = ifStmt.addCondition(Op.OR(inputValue.nullExpr(), regexValue.nullExpr()));
            returnVal.setNull(ifBlock);
            GenerationContext elseBlock = block.push(ifStmt.getElseBlock());
            
            Expr pattern;
            // A constant regex refers to pattern state created once. For any other regex, a new
            // SBPattern is built on each evaluation, and its constructor looks in the shared cache
            // before compiling.
            if (compileTimeRegex != null) {
                pattern = compileTimeRegex.getPattern(elseBlock);
            } else {
                Expr flagsExpr = CG.literal(flags);
                pattern = new VarDecl(SBPattern.class, null,
                		new New(SBPattern.class,
                		new Expr[] {StrGen.toCG(regexValue), flagsExpr}));
                elseBlock.add(pattern);
            }
                                     
            returnVal.assignFrom(elseBlock, 
                new CBoolValue(getLocation(), pattern.call("matches", inputValue.componentRefs())));
                
            return returnVal;
        }
    }

    public static class SBPattern {
        /**
         * Compiled pattern, possibly the same instance that is stored in the cache and held by
         * other SBPattern objects built from the same text and flags.
         */
        Pattern pattern;
        
        /**
         * Patterns are keyed by both regex text and flags, so "a" with 0 and "a" with
         * CASE_INSENSITIVE are separate entries. This map is private and synchronized, and holds
         * at most 1000 patterns, dropping the least recently used.
         */
        private static Map<Pair<String,Integer>,Pattern> cache =
            Collections.synchronizedMap(new LRUCache<Pair<String,Integer>,Pattern>(1000)); 

        /**
         * compileSafeSBPattern creates an SBPattern for regular expression
         * <code>pattern</code> or throws a RuntimeException if
         * <code>pattern</code> is not a valid regular expression.
         */
        public static SBPattern compileSafeSBPattern(String pattern, int flags) {
        	// Used by CompileTimeRegex.getPattern, where the creation must be a single expression;
        	// wrapping the checked EvalException lets the call appear there without a surrounding
        	// try.
        	try {
                return new SBPattern(pattern, flags);
			} catch (EvalException e) {
				throw new RuntimeException(e);
			}
        }
        
        /**
         * Looks up the (regex, flags) pair first and compiles only on a miss, storing the result.
         * An invalid regex is never stored, so every later attempt with it compiles again and
         * throws EvalException again.
         */
        public SBPattern(String pattern, int flags) throws EvalException {
            Pair<String,Integer> pair = new Pair<String,Integer>(pattern, flags);
            
            this.pattern = cache.get(pair);
            if (this.pattern == null) {
            	try {
                    this.pattern = smso.compilePattern(pattern, flags);
                    cache.put(pair, this.pattern);
                }
                catch(PatternSyntaxException e) {
                    throw new EvalException(
                        Msg.format("Invalid regular expression: {0}", pattern));
                }
            } else {
            	Msg.debug("found pattern in cache for regex {0} with flags {1}",
            			Util.quote(pattern),
            			flags);
            }

        }
                
        /**
         * Tests the whole string. The generated callers check for null input before calling,
         * because Pattern.matcher rejects null.
         */
        public boolean matches(String str) {
        	Matcher m = pattern.matcher(str);
            return m.matches();
        }
        
        public Matcher matcher(String str) {
            return pattern.matcher(str);
        }
        
        /**
         * The parameter order (limit, str) is the reverse of Pattern.split. For example, pattern
         * "," with limit 2 on "a,b,c" gives ["a", "b,c"].
         */
        public String[] split(int limit, String str) {
            return pattern.split(str, limit);
        }
        
        /**
         * A negative limit replaces every match, 0 returns the input unchanged, and a positive
         * limit replaces only the first limit matches and then appends the rest of the input. For
         * example, pattern "o" with target "0" and limit 2 turns "foo boo" into "f00 boo". The
         * target follows Matcher replacement syntax, so $1 refers to group 1.
         */
        public String regexReplace(String value, String target, int limit, boolean limitNull) 
            throws EvalException {
            Matcher m = pattern.matcher(value);
            if (limit < 0) {
                return m.replaceAll(target);
            } else if (limit == 0) {
                return value;
            } else {
                StringBuffer sb = new StringBuffer(value.length());
                for (; limit > 0 && m.find(); limit--) {
                    m.appendReplacement(sb, target);
                }
                m.appendTail(sb);
                return sb.toString();
            }
        }
    }
    
    /**
     * Class to abstract the logic of converting a regular expression to a 
     * reference to a SBPattern.  If the regex is a constant, this 
     * class creates a cached constant using 
     * {@link GenerationContext#addCachedState}.  If the regex is
     * not a constant, no CompileTimeRegex is created and the SBPattern
     * is created in place where needed.
     */
    static class CompileTimeRegex {
    	
    	/**
    	 * Text of the constant regex, read once in the constructor; regexExpr is the constant node
    	 * that getPattern converts back into a string expression.
    	 */
    	private final String regexPattern;
        private final CValue regexExpr;
        private final Expr flagsExpr;
        
    	/**
         * Create a CompileTimeRegex if the regex is a constant. 
         */
        public static CompileTimeRegex createIfConstant(Location loc, AggregateExpr regex, int flags) throws ExprException  {
            // Only a child that is directly a CStringValue counts as constant; any other
            // expression returns null, and callers then build the SBPattern in the generated code.
            if (regex instanceof CStringValue) {
                return new CompileTimeRegex(loc, (CStringValue)regex, flags);
            }
            
            return null;
        }

        /**
         * Compiles the regex once only to check it and discards the result, so an invalid constant
         * becomes an ExprException at the source location. The SBPattern cache is not filled here.
         */
        public CompileTimeRegex(Location loc, CStringValue regex, int flags) throws ExprException {
            flagsExpr = CG.literal(flags);
            
			try {
				regexPattern = (String)regex.getStaticValue();
			} catch (EvalException e) {
				throw new RuntimeException(e);
			}
        	regexExpr = regex;
        	try {
        		smso.compilePattern(regexPattern, flags);
        	} catch(PatternSyntaxException e) {
        		throw new ExprException(loc, MessageFormat.format("Invalid regular expression: {0}", regexPattern));
        	}
        }

		/**
		 * Registers cached state whose initializer calls compileSafeSBPattern with the regex
		 * string and flags, and returns an expression that refers to that state. The constructor
		 * already compiled the same text with the same flags, so the wrapped failure is not
		 * expected here.
		 */
		public Expr getPattern(GenerationContext genCtxt) {
			Expr pattern = genCtxt.addCachedState(SBPattern.class, 
					CG.staticCall(SBPattern.class, "compileSafeSBPattern", 
							CType.STRING.toExternalExpression(regexExpr, genCtxt),
							flagsExpr));
			
			return pattern;    
		}
    }
    
    
    
    /**
     * Specialized version of format() that ensures that the first argument
     * is a format string, and the other arguments, if any, will be formatted
     * according to the normal StreamBase string conversion rules.
     */
    public static class MsgFormatOp extends COp {
    
        @Override
        protected String getFunctionName() {
            return "format";
        }
        
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // At least one argument is required, and the rating depends only on how well the first
            // argument coerces to STRING; the remaining arguments may be of any type.
            if (args.length < 1) {
                return Long.MAX_VALUE;
            } else {
                return Coercer.rateCoercion(args[0].getType(), CType.STRING);
            }
        }
    
        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) 
                throws ExprException {
            return new CFunction(loc, CType.STRING, args) {
                @Override
                public String getFunctionName() {
                    return MsgFormatOp.this.getFunctionName();
                }
            
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    Expr[] exprs = new Expr[getChildCount()];
                    for (int i = 0; i < getChildCount(); ++i) {
                        CValue v = getChild(i).calculate(genCtxt);
                        // A primitive-typed argument goes into a boxed variable that starts as
                        // null and is assigned only when the value is not null, so a null INT is
                        // passed to the formatter as a null object rather than a default number.
                        if (v.getType() instanceof CPrimitiveType) {
                            VarDecl expr = new VarDecl(v.getType().getJavaObjectClass(), null, CG.Null);
                            genCtxt.add(expr);
                            genCtxt = genCtxt.startIf(new Op.Not(v.nullExpr()));
                            genCtxt.add(expr.assign(formatterRegistry.get(v.getType())
                                                                     .toExpr(v, genCtxt)));
                            genCtxt = genCtxt.endIf();
                            exprs[i] = expr;
                        } else if (v.getType().getDataType() == null) {
                            // Null literal.  Special case:  format() uses
                            // the string "null" for it.
                            exprs[i] = CG.literal("null");
                        } else {
                            // Any other type is passed as whatever expression its registered
                            // formatter produces.
                            exprs[i] = formatterRegistry.get(v.getType())
                                                        .toExpr(v, genCtxt);
                        }
                    }
                    
                    VarDecl str = new VarDecl(String.class, null);
                    genCtxt.add(str);
                    
                    // Wrap the format call in a Try so that an
                    // IllegalArgumentException from the formatting
                    // is promoted to an EvalException.
                    Try tryBlock = new Try();
                    genCtxt.add(tryBlock);
                    tryBlock.promoteException(IllegalArgumentException.class, EvalException.class);
                    tryBlock.getBlock().add(str.assign(new MsgCall.MsgFormat(exprs)));

                    return CType.STRING.fromStringExpression(genCtxt, str);
                }
                
                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                        throws ExprException {
                    // Copies go back through instantiate with the captured context, so the new
                    // children get a freshly built node.
                    return MsgFormatOp.this.instantiate(getLocation(), ctxt, 
                                children.toArray(new AggregateExpr[0]));
                }
            };
        }
    }
    
    @PureFunction
    public static String repeat(String base, int times){
        // Widens the count and delegates, so both overloads behave the same.
        return repeat(base, (long) times);
    }

    @PureFunction
    public static String repeat(String base, long times){
        if (times < 0){
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++){
            sb.append(base);
        }
        return sb.toString();
    }
    
    /**
     * Function to perform a regular expression replace
     */
    public static class RegexReplaceOp extends COp {
        @Override
        protected String getFunctionName() {
            return "regexreplace";
        }
        
        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
                throws ExprException {
             // A constant regex is checked here with flags 0, the same flags the non-constant path
             // below passes to SBPattern.
             CompileTimeRegex compileTimeRegex = CompileTimeRegex.createIfConstant(loc, args[1], 0);
             
             return new CopBasedCExpr(loc, ctxt, CType.STRING, args) {
                 @Override
                public boolean isPurelyFunctional() {
                    return true;
                }
                
                @Override
                public CValue calculateImpl(GenerationContext genCtxt) {
                    AggregateExpr[] args = getChildrenArray();
                    // Coerces the children to the signature for their count, so a fourth argument
                    // is converted to INT before it is evaluated.
                    args = CTypedOp.coerce(args, RegexReplaceOp.this.getTypeSignature(args));
                    CValue str = args[0].calculate(genCtxt);
                    CValue regex = args[1].calculate(genCtxt);
                    CValue replacement = args[2].calculate(genCtxt);
                    // The result is null if any argument is null, including the count when one is
                    // given.
                    Expr nullExpr = Op.OR(str.nullExpr(), regex.nullExpr());
                    nullExpr = Op.OR(nullExpr, replacement.nullExpr());
                    CValue count;
                    if (args.length == 4) {
                        count = args[3].calculate(genCtxt);
                        nullExpr = Op.OR(nullExpr, count.nullExpr());
                    } else {
                        // With no count argument, the literal -1 selects regexReplace's
                        // replace-every-match branch.
                        count = CValue.literal(-1);
                    }
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    genCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);

                    Expr pattern;
                    if (compileTimeRegex != null) {
                        pattern = compileTimeRegex.getPattern(genCtxt);
                    } else {
                        pattern = new VarDecl(SBPattern.class, null,
                                new New(SBPattern.class,
                                        new Expr[]{StrGen.toCG(regex),
                                        CG.literal(0)}));
                        genCtxt.add(pattern);
                    }

                    // The component references are concatenated in the order that regexReplace
                    // takes its arguments: value, replacement, then count.
                    Expr[] replaceArgs = Util.concat(str.componentRefs(),
                        replacement.componentRefs());
                    replaceArgs = Util.concat(replaceArgs,
                        count.componentRefs());
                    Expr replaceCall = pattern.call("regexReplace",
                        replaceArgs);

                    VarDecl string = new VarDecl(String.class, null, 
                            replaceCall);
                    genCtxt.add(string);
                    // The Java String returned by regexReplace is converted back into the result
                    // type, with EvalException as the exception type for conversion errors.
                    CValue v = res.getType().fromJavaObject(genCtxt, string.ref(), EvalException.class);
                    res.assignFrom(genCtxt, v);
                    return res;
                }
             };
        }
    
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Counts other than three or four are rejected here, before getTypeSignature, which
            // would throw for them.
            if (args.length != 3 && args.length != 4) {
                return Long.MAX_VALUE;
            } else {
                return CTypedOp.score(args, getTypeSignature(args), canCoerceAll);
            }
        }
        
        private CType[] getTypeSignature(TypedExpr[] args){
            if (args.length == 3){
                return new CType[]{ CType.STRING, CType.STRING, CType.STRING };  
            } else if (args.length == 4){
                return new CType[]{ CType.STRING,  CType.STRING, CType.STRING, CType.INT };  
            } else {
                throw new IllegalArgumentException();
            }
        }        
    }
       
    /**
     * The default formatter, which passes a value through its stringExpr.
     */
    private static class FormatterRegistry implements DataType.Registry.Functor {
        public Expr toExpr(CValue v, GenerationContext genCtxt) {
            return v.stringExpr(genCtxt);
        }
    }
    
    /**
     * Formatter per data type, looked up in MsgFormatOp.calculateImpl; the static initializer
     * below fills it and closes registration.
     */
    private static final CType.Registry<FormatterRegistry> formatterRegistry =
        new CType.Registry<FormatterRegistry>("FormatterRegistry");
    
    static {
        // Most StreamBase types use the default formatter, 
        // stringExpr().  LONG, INT, and DOUBLE use
        // CValue.toExternalListElement() instead.
        EnumSet<DataType> nonDefault = EnumSet.of(DataType.INT, 
                                                  DataType.LONG, 
                                                  DataType.DOUBLE);
        
        // The complement of INT, LONG and DOUBLE gets the default formatter, so together with the
        // next registration every DataType has exactly one formatter.
        formatterRegistry.register(EnumSet.complementOf(nonDefault), 
                                   new FormatterRegistry());
        // INT, LONG and DOUBLE are passed through toExternalListElement, with EvalException as the
        // failure type, instead of stringExpr.
        formatterRegistry.register(nonDefault, new FormatterRegistry() {
                public Expr toExpr(CValue v, GenerationContext genCtxt) {
                    return v.toExternalListElement(genCtxt, EvalException.class);
                }
            });
        
        formatterRegistry.finishedRegistering();
    }
    
    /**
     * Never instantiated: the class only holds static helpers and nested function classes.
     */
    private StringFunctions() {
    }
}
