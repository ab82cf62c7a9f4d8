package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.containers.HAContainerManagerImpl;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups properties that are used during StreamBase application compilation.
 */
public class CompilerProperties {
    public static final String UNSET = "UNSET";

    /**
     * An absent property comes back as the text "UNSET", so it cannot be told apart from a
     * property actually set to "UNSET".
     */
    public static String snapShotProperty(String name) {
    	String ret = Util.getSystemProperty(name);
    	return ret == null ? UNSET : ret;
    }
    
    /**
     * This logger must stay declared above the static cached instance near the bottom. Static
     * initializers run in textual order, and building that instance runs the Codegen constructor.
     * When comment-statements is "auto" and the generation method is bytecode, that constructor
     * calls _LOGGER.isTraceEnabled(). Declared later, the logger would still be null at that
     * point.
     */
    private static final Logger _LOGGER = LoggerFactory.getLogger(CompilerProperties.class);

    /**
     * Returns properties used by the application compiler.
     */
    public static class Appgen {
        /**
         * Field initializers run before this body, so ERROR_SCHEMA_VERSION already holds the
         * property value, 2 by default. Any value other than 1 or 2 throws, which makes the whole
         * CompilerProperties construction fail. The supported array only feeds the message and has
         * to be kept in step with the case labels.
         */
        private Appgen() {
            int supported[] = {1, 2};
            switch (ERROR_SCHEMA_VERSION) {
            case 1:
            case 2:
                return;
            default:
                throw new RuntimeException(MessageFormat.format("Unsupported error schema version: {0} supported versions are: {1}, {2}",
                                                                ERROR_SCHEMA_VERSION, supported[0], supported[1]));
            }
        }

        @PropertyName("streambase.querytable.auto-incr-columns") public final String AUTO_INCR = Util.getSystemProperty("streambase.querytable.auto-incr-columns");

        public static final String APPDEBUG_PROP = "streambase.appgen.debug";

        @PropertyName("streambase.appgen.debug") public final boolean APPDEBUG = Util.getBooleanSystemProperty(APPDEBUG_PROP);

        public static final String DEBUG_PROP = "streambase.codegen.debug";
        @PropertyName("streambase.codegen.debug") public final boolean DEBUG = Util.getBooleanSystemProperty(DEBUG_PROP);

        /** streambase.querytable.default-memory-tables defaults to {@code HEAP}. */
        @PropertyName("streambase.querytable.default-memory-tables") public final StorageMethod DEFAULT_MEMORY_TABLES = Util.getEnumSystemProperty("streambase.querytable.default-memory-tables", StorageMethod.HEAP);

        public static final String MANGLE_LEGIBLY_PROP = "streambase.codegen.mangle-legibly";
        /**
         * On Windows this is always false, whatever the property says.
         */
        @PropertyName("streambase.codegen.mangle-legibly") public final boolean MANGLE_LEGIBLY = InternalProperties.System.IS_WINDOWS ? false : Util.getBooleanSystemProperty(MANGLE_LEGIBLY_PROP);

        @PropertyName("streambase.appgen.show-function-registration") public final boolean SHOW_FUNCTION_REGISTRATION = Util.getBooleanSystemProperty("streambase.appgen.show-function-registration");

        @PropertyName("streambase.codegen.check-locks") public final boolean CHECK_LOCKS = Util.getBooleanSystemProperty("streambase.codegen.check-locks");

        /** If enabled, emit code that logs input, output, (and nexttuple) tuples. */
        public static final String TRACE_TUPLES_PROP = "streambase.codegen.trace-tuples";
        /**
         * Upper-cased, so "true" and "TRUE" read the same; when unset the value is "FALSE".
         */
        @PropertyName(TRACE_TUPLES_PROP) public final String TRACE_TUPLES = Util.getSystemProperty(TRACE_TUPLES_PROP,"FALSE").toUpperCase();

        @PropertyName("streambase.trace-containers") public final String TRACE_CONTAINERS = Util.getSystemProperty("streambase.trace-containers", null);

        @PropertyName("streambase.codegen.stats-enabled") public final boolean STATS_ENABLED = Util.getBooleanSystemProperty("streambase.codegen.stats-enabled", true);

        @PropertyName("streambase.codegen.print-method-names") public final boolean PRINT_METHOD_NAMES = Util.getBooleanSystemProperty("streambase.codegen.print-method-names", false);

        public static final String FORCE_TABLE_DELTA_STREAM_PROP = "streambase.appgen.force-table-delta-stream";
        @PropertyName("streambase.appgen.force-table-delta-stream") public final boolean FORCE_TABLE_DELTA_STREAM = Util.getBooleanSystemProperty("streambase.appgen.force-table-delta-stream", false);

        @PropertyName("streambase.appgen.no-row-modify-count") public final boolean NO_ROW_MODIFY_COUNT = Util.getBooleanSystemProperty("streambase.appgen.no-row-modify-count", false);
        @PropertyName("streambase.appgen.no-table-modify-count") public final boolean NO_TABLE_MODIFY_COUNT = Util.getBooleanSystemProperty("streambase.appgen.no-table-modify-count", false);

        /** If enabled, event flow generated code uses common Java classes for duplicate or similar schemas within an application.
         */
        @PropertyName("streambase.appgen.share-generated-dataclasses") public final boolean SHARE_GENERATED_DATACLASSES = Util.getBooleanSystemProperty("streambase.appgen.share-generated-dataclasses",true);

        public static final String TABLE_SMALL_ITEM_THRESHOLD_PROP = "streambase.appgen.table-small-item-threshold";
        @PropertyName(TABLE_SMALL_ITEM_THRESHOLD_PROP)                        
        public final int TABLE_SMALL_ITEM_THRESHOLD = Util.getIntSystemProperty(TABLE_SMALL_ITEM_THRESHOLD_PROP, 8);
        
        @PropertyName("streambase.appgen.dataclass-tostring") public final boolean DATACLASS_TOSTRING = Util.getBooleanSystemProperty("streambase.appgen.dataclass-tostring");

        @PropertyName("streambase.appgen.unions-protect-all-loops") 
        public final boolean UNION_PROTECT_ALL_LOOPS = Util.getBooleanSystemProperty("streambase.appgen.unions-protect-all-loops", true);

        @PropertyName("streambase.appgen.allow-all-function-input") 
        public final boolean ALLOW_ALL_FUNCTION_INPUT = Util.getBooleanSystemProperty("streambase.appgen.allow-all-function-input", false);

        /** If true, the async operator emits a timeout tuple 
         */
        @PropertyName("streambase.appgen.async-timeout") public final boolean ASYNC_TIMEOUT = Util.getBooleanSystemProperty("streambase.appgen.async-timeout", true);

        @PropertyName("streambase.appgen.allow-recursion-as-pure") public final boolean ALLOW_RECURSION_AS_PURE = Util.getBooleanSystemProperty("streambase.appgen.allow-recursion-as-pure", false);

        /**
         * Version of schema used for internal error enqueuing and dequeuing
         */
        final public String ERROR_SCHEMA_VERSION_PROPERTY				    = "streambase.appgen.error-schema-version";
        /**
         * ERROR_SCHEMA_VERSION_PROPERTY is an instance field. Because it is a final String with a
         * literal initializer, it is still a constant variable, which the annotation requires. The
         * same holds for the non-static *_PROP and *_PROPERTY strings in Sbd. Dropping final or
         * computing the value would stop the annotations from compiling.
         */
        @PropertyName(ERROR_SCHEMA_VERSION_PROPERTY)	 public final int ERROR_SCHEMA_VERSION					= Util.getIntSystemProperty(ERROR_SCHEMA_VERSION_PROPERTY, 2);
        @PropertyName("streambase.appgen.stats-schema-version")        public final int STATS_SCHEMA_VERSION                         = Util.getIntSystemProperty("streambase.appgen.stats-schema-version", 2);

        /**
         * If true, report cache hits in the evaluator.
         */
        @PropertyName("streambase.appgen.report-evaluator-cache-hit") public final boolean REPORT_EVALUATOR_CACHE_HIT = Util.getBooleanSystemProperty("streambase.appgen.report-evaluator-cache-hit", false);
    }

    /**
     * Returns properties used by benchmarks.
     */
    public static class Benchmark {
        private Benchmark() {}

        /**
         * Boolean flag for controlling whether a benchmark runs a container launched in the
         * jvm of the benchmark or in a remote jvm. Default is {@code false}.
         */
        @PropertyName("streambase.benchmark.inprocess")
        public final boolean IN_PROCESS = Util.getBooleanSystemProperty("streambase.benchmark.inprocess");

        @PropertyName("streambase.benchmark.launch-with-debugger")
        public final boolean LAUNCH_WITH_DEBUGGER = Util.getBooleanSystemProperty("streambase.benchmark.launch-with-debugger");

        @PropertyName("streambase.benchmark.enable-assertions")
        public final boolean ENABLE_ASSERTIONS = Util.getBooleanSystemProperty("streambase.benchmark.enable-assertions");

        /**
         * When true, benchmark runs are profiled.
         */
        @PropertyName("streambase.benchmark.profile")
        public final boolean PROFILE = Util.getBooleanSystemProperty("streambase.benchmark.profile");

        /**
         * When true, benchmarks run with a reduced dataset intended for testing that the benchmark
         * works rather than intended for analysis.
         */
        @PropertyName("streambase.benchmark.smoke-test")
        public final boolean SMOKE_TEST = Util.getBooleanSystemProperty("streambase.benchmark.smoke-test");

        /**
         * The directory to contain the benchmark logs.
         */
        @PropertyName("streambase.benchmark.logdir")
        public final String LOGDIR = Util.getSystemProperty("streambase.benchmark.logdir");
    }

    /**
     * Returns properties used by the control flow code generator <br>
     * Properties to tune the codegen of the runtime
     */
    public static class Codegen {
        /**
         * This runs after every field initializer, so GENERATION_METHOD, SRC_DIR and
         * COMMENT_STATEMENTS_DEPTH are already set. COMMENT_STATEMENTS and KEEP_SOURCES are blank
         * finals and must be assigned on every path through this constructor. A depth of zero
         * passes the check; only negative values throw.
         */
        private Codegen() {
            if (COMMENT_STATEMENTS_DEPTH < 0) {
                throw new RuntimeException(MessageFormat.format("Property: {0} must be a positive number, found: {1}",
                        COMMENT_STATEMENTS_DEPTH_PROP, COMMENT_STATEMENTS_DEPTH));
            }
            // "auto" is matched exactly, case included. With it, comments are generated when the
            // generation method compiles from source (javac or ecj) or when trace logging is on
            // for this class's logger.
            String prop = Util.getSystemProperty(COMMENT_STATEMENTS_PROP);
            if ("auto".equals(prop))
                COMMENT_STATEMENTS = (GENERATION_METHOD.isSourceBased() || _LOGGER.isTraceEnabled());
            else
                COMMENT_STATEMENTS = Util.isTrue(prop);

            // For keepsources, "auto" follows the generation method. A value that Util.isEmpty
            // reports as empty keeps sources only when SRC_DIR is set. Anything else goes through
            // Util.isTrue.
            prop = Util.getSystemProperty(KEEP_SOURCES_PROP);
            if ("auto".equals(prop))
                KEEP_SOURCES = GENERATION_METHOD.isSourceBased();
            else if (Util.isEmpty(prop))
                KEEP_SOURCES = SRC_DIR != null;
            else
                KEEP_SOURCES = Util.isTrue(prop);
        }

        /**
         * The directory where prebuilt codegen artifacts may be used to avoid codegen/compile times. By
         * default (value = "*"), prebuilt code or jars will be used. If the value is {@code null}, then
         * prebuilt code or jars will not be used.
         */
        public static final String ARTIFACT_CACHE_PROP = "streambase.codegen.artifact-cache";
        @PropertyName(ARTIFACT_CACHE_PROP) public final String ARTIFACT_CACHE = Util.getSystemProperty(ARTIFACT_CACHE_PROP,"*");

        public static final String REPORT_CODEGENERATION_TIME_PROP = "streambase.codegen.report-time";
        @PropertyName(REPORT_CODEGENERATION_TIME_PROP) 
        public final boolean REPORT_CODEGENERATION_TIME   = Util.getBooleanSystemProperty(REPORT_CODEGENERATION_TIME_PROP, false);

        /**
         * com.melnodor.codegen.default-storage-method defaults to {@code HEAP}.
         */
        @PropertyName("com.melnodor.codegen.default-storage-method") public final StorageMethod DEFAULT_STORAGE_METHOD = Util.getEnumSystemProperty("com.melnodor.codegen.default-storage-method", StorageMethod.HEAP);

        /**
         * The maximum state capacity for ordered in-memory storage These structures include bsort,
         * aggregation, and join.
         */
        private static final int DEFAULT_STATE_SIZE = Math.min(30000,(int) (((double) Runtime.getRuntime().maxMemory()) * 0.10 / 25));

        /**
         * DEFAULT_STATE_SIZE is 10% of the maximum heap divided by 25, capped at 30000. A
         * 5,000,000-byte heap gives 500,000 / 25 = 20,000, and any heap of 7,500,000 bytes or more
         * gives 30000. With no heap limit, maxMemory is Long.MAX_VALUE; the int cast saturates at
         * Integer.MAX_VALUE and the cap still applies. The value is computed once, when Codegen is
         * loaded, and is passed here as both the default and the last argument.
         */
        @PropertyName("streambase.codegen.max_list_size") public final int MAX_STATE_SIZE = Util.getStrictIntSystemProperty("streambase.codegen.max_list_size", DEFAULT_STATE_SIZE, 0, DEFAULT_STATE_SIZE);

        public static final String IGNORE_UNBOUND_CAPTURE_NAME = "streambase.typecheck.ignore-unbound-captures";
        @PropertyName(IGNORE_UNBOUND_CAPTURE_NAME) public final boolean IGNORE_UNBOUND_CAPTURE_IN_RUNTIME = Util.getBooleanSystemProperty(IGNORE_UNBOUND_CAPTURE_NAME, true);


        @PropertyName("streambase.codegen.gen-noop-transformer") public final boolean GEN_NOOP_TRANSFORMER = Util.getBooleanSystemProperty("streambase.codegen.gen-noop-transformer", false);

        @PropertyName("streambase.codegen.validate-expr") public final boolean VALIDATE_EXPR = Util.getBooleanSystemProperty("streambase.codegen.validate-expr",true);

        /**
         * Whether to copy generated code to the save-code-on-error directory
         */
        public static final String SAVE_GENNED_CODE_ON_ERROR_PROP = "streambase.codegen.save-code-on-error";
        @PropertyName(SAVE_GENNED_CODE_ON_ERROR_PROP) public final boolean SAVE_GENNED_CODE_ON_ERROR = Util.getBooleanSystemProperty(SAVE_GENNED_CODE_ON_ERROR_PROP,true);

        /**
         * The directory in the streambase.data directory in which code is copied to.
         */
        public static final String GENNED_CODE_ON_ERROR_DIR_PROP = "streambase.codegen.save-code-on-error-dir";
        @PropertyName(GENNED_CODE_ON_ERROR_DIR_PROP) 
        public final String GENNED_CODE_ON_ERROR_DIR = Util.getSystemProperty(GENNED_CODE_ON_ERROR_DIR_PROP, "compilation-errors");

        /**
         * Property for allowing refactoring of the currently edited method. This mode is
         * applied when a single method is too large to be compiled (java method length is restricted to 64k).
         */
        public final static String ALLOW_REFACTORING_PROP = "streambase.codegen.allow-refactoring";
        @PropertyName(ALLOW_REFACTORING_PROP) 
        public final boolean ALLOW_REFACTORING = Util.getBooleanSystemProperty(ALLOW_REFACTORING_PROP, false);
        
        /**
         * If the property {@code streambase.codegen.allow-refactoring=true} is set, you can use this additional flag
         * to ensure that expressions to be evaluated during generation time are left in the methods.
         */
        public static final String ALLOW_DEBUG_WITH_REFACTORING_PROP = "streambase.codegen.allow-debug-with-refactoring";
        @PropertyName(ALLOW_DEBUG_WITH_REFACTORING_PROP) 
        public final boolean ALLOW_DEBUG_WITH_REFACTORING = Util.getBooleanSystemProperty(ALLOW_DEBUG_WITH_REFACTORING_PROP, false);
        
        /**
         * The highest number of statements in generated java methods before a method is refactored. Defaults to 300.
         */
        public final static String STATEMENTS_LIMIT_PROP = "streambase.codegen.n-stmts-limit";
        public static final int DEFAULT_REFACTOR_STATEMENT_LIMIT = 300;
        @PropertyName(STATEMENTS_LIMIT_PROP) 
        public final int STATEMENTS_LIMIT = Util.getIntSystemProperty(STATEMENTS_LIMIT_PROP, DEFAULT_REFACTOR_STATEMENT_LIMIT);
        
        /**
         * The limit of effective statements in generated java methods before a method is refactored. Defaults to 1000.
         */
        public final static String EFFECTIVE_STATEMENTS_LIMIT_PROP = "streambase.codegen.n-effective-stmts-limit";
        public static final int DEFAULT_REFACTOR_EFFECTIVE_STATEMENT_LIMIT = 1000;
        @PropertyName(EFFECTIVE_STATEMENTS_LIMIT_PROP) 
        public final int EFFECTIVE_STATEMENTS_LIMIT = Util.getIntSystemProperty(EFFECTIVE_STATEMENTS_LIMIT_PROP, DEFAULT_REFACTOR_EFFECTIVE_STATEMENT_LIMIT);
        
        public static final String BROKEN_METHOD_NAMES_PROP = "streambase.codegen.broken-method-names";
        public static final String BROKEN_METHOD_NAME_WILDCARD = "*";
        /**
         * The property is parsed twice. Here every entry is kept as given, with wildcard keys
         * still ending in "*". For the map declared next, only keys ending in "*" are kept, with
         * the "*" cut off. They are sorted by descending key length and collected into a
         * LinkedHashMap, so iteration yields the longest prefix first: "a.b.*" and "a.*" become
         * "a.b." then "a.". Cutting the same suffix off two distinct keys cannot make them equal,
         * so the throwing merge function is never reached.
         */
        @PropertyName(BROKEN_METHOD_NAMES_PROP)
        public final Map<String, Integer> BROKEN_METHOD_NAMES = Util.getMapOfStringIntProperty(BROKEN_METHOD_NAMES_PROP);

        /** Wildcard entries of BROKEN_METHOD_NAMES, keyed by prefix, longest prefix first. */
        public final Map<String, Integer> BROKEN_METHOD_WILDCARDS = 
                Util.getMapOfStringIntProperty(BROKEN_METHOD_NAMES_PROP)
                .entrySet()
                .stream()
                .filter(e -> e.getKey().endsWith(BROKEN_METHOD_NAME_WILDCARD))
                .sorted((e1,e2) -> Integer.compare(-e1.getKey().length(), -e2.getKey().length()))
                .collect(Collectors.toMap( 
            		c->c.getKey().substring(0,c.getKey().length() - BROKEN_METHOD_NAME_WILDCARD.length()), 
                	Map.Entry::getValue, 
                	(u,v) -> 
                		{ throw new IllegalStateException("No duplicate possible: " + u + ", " + v); },
                	LinkedHashMap::new ));
        
        public final static String UNIQUE_ID_FIELD_NAME_PROP = "streambase.codegen.unique-id-name";
        @PropertyName(UNIQUE_ID_FIELD_NAME_PROP) 
        public final String UNIQUE_ID_FIELD_NAME = Util.getSystemProperty(UNIQUE_ID_FIELD_NAME_PROP, "CQSSequenceNumber");
        
        public final static String DEBUG_ACCUMLATOR_PROP = "streambase.codegen.debug-accumulator";
        @PropertyName(DEBUG_ACCUMLATOR_PROP) 
        public final boolean DEBUG_ACCUMULATOR = Util.getBooleanSystemProperty(DEBUG_ACCUMLATOR_PROP, false);

        public static final String STATE_POOL_SIZE_PROP = "streambase.codegen.state-pool-size";
        @PropertyName(STATE_POOL_SIZE_PROP) public final int STATE_POOL_SIZE = Util.getIntSystemProperty(STATE_POOL_SIZE_PROP, 5);

        @PropertyName("streambase.codegen.error-for-null-as-primitive") public final boolean ERROR_FOR_NULL_AS_PRIMITIVE = Util.getBooleanSystemProperty("streambase.codegen.error-for-null-as-primitive", false);

        /**
         * If not null, codegen will operate in this library dir.
        */
        public static final String BIN_DIR_PROP = "streambase.codegen.bindir";
        @PropertyName(BIN_DIR_PROP) public final String BIN_DIR = Util.getSystemProperty(BIN_DIR_PROP);

        /**
         * Directory where the transitive expansion of the code generation classpath is unpacked.
         */
        public static final String KEY_CODEGEN_CACHE_DIR = "streambase.codegen.cachedir";

        /** Patterns are resolved against a fully qualified java class name.
         */
        @PropertyName("streambase.codegen.comment-statements-ignore-pattern")
        public final String COMMENT_STATEMENTS_IGNORE_PATTERN = Util.getSystemProperty("streambase.codegen.comment-statements-ignore-pattern",
                "(.*\\.codegen\\.JaninoUtil.*|.*\\.codegen.CG(\\.|\\$)?.*|.*\\.codegen.cg(\\.|\\$)?.*|.*\\.concurrent\\..*|.*java\\.lang\\.Thread.*)");


        public static final String COMPILE_IN_PROCESS_PROP = "streambase.codegen.compileinprocess";
        @PropertyName(COMPILE_IN_PROCESS_PROP) public final boolean COMPILE_IN_PROCESS = Util.getBooleanSystemProperty(COMPILE_IN_PROCESS_PROP);

        public static final String JAR_IN_PROCESS_PROP = "streambase.codegen.jarinprocess";
        /**
         * Defaults to COMPILE_IN_PROCESS, which must stay declared above; reading it from a later
         * declaration would be an illegal forward reference.
         */
        @PropertyName(JAR_IN_PROCESS_PROP) public final boolean JAR_IN_PROCESS = Util.getBooleanSystemProperty(JAR_IN_PROCESS_PROP, COMPILE_IN_PROCESS);

        public static final String REFRESH_SRC_DIR_PROP = "streambase.codegen.freshsrcdir";
        @PropertyName(REFRESH_SRC_DIR_PROP) public final boolean FRESH_SRC_DIR = Util.getBooleanSystemProperty(REFRESH_SRC_DIR_PROP);

        /** 
         * Keep compiled class files (for debugging purposes).
         */
        public static final String KEEP_CLASSES_PROP = "streambase.codegen.keepclasses";
        @PropertyName(KEEP_CLASSES_PROP) public final boolean KEEP_CLASSES = Util.getBooleanSystemProperty(KEEP_CLASSES_PROP);

        /** determines if we copy the generated source code somewhere */
        public static final String SRC_DIR_PROP = "streambase.codegen.srcdir";
        @PropertyName(SRC_DIR_PROP) public final String SRC_DIR = Util.getSystemProperty(SRC_DIR_PROP);


        /** The property UNIQUE_DIR determines if we create new directory with unique (countered) name in the directory pointed to by this.SRC_DIR or overwrite its contents.
         * Default is true. */
        public static final String UNIQUE_DIR_PROP = "streambase.codegen.unique-dir";
        @PropertyName(UNIQUE_DIR_PROP) public final boolean UNIQUE_DIR = Util.getBooleanSystemProperty(UNIQUE_DIR_PROP, true);


        @PropertyName("streambase.codegen.javac-args") public final String JAVAC_ARGS = Util.getSystemProperty("streambase.codegen.javac-args");

        /**
         * Maximum heap size for the java compiler.
         */
        @PropertyName("streambase.codegen.javac-Xmx") public final String MAXIMUM_JAVAC_MX = Util.getSystemProperty("streambase.codegen.javac-Xmx");

        /**
         * Always enabled if the property is unspecified. Only disabled if the property is explicitly set to 
         * "false."
         */
        public static final String SIMPLIFY_PROP = "streambase.codegen.simplify-expressions";
        @PropertyName(SIMPLIFY_PROP) public final boolean SIMPLIFY_EXPRESSIONS = Util.getBooleanSystemProperty(SIMPLIFY_PROP, true);

        /** Whether or not common subexpression optimization is on. (On by default) */
        @PropertyName("streambase.codegen.common-subexpression-optimization") public final boolean COMMON_SUBEXPRESSION_ELIMINATION = Util.getBooleanSystemProperty("streambase.codegen.common-subexpression-optimization", true);

        public static final String GENERATION_METHOD_PROP = "streambase.codegen.generate-bytecodes";
        
        /**
         * isSourceBased drives the "auto" settings in the Codegen constructor: bytecode gives
         * false, javac and ecj give true.
         */
        public static enum GenerationMethod { bytecode(false),javac(true), ecj(true); 
        	
        	private final boolean compileFromSource;
        	
    		private GenerationMethod(boolean sourceBased) {
    			this.compileFromSource = sourceBased;
    		}
    		
    		public boolean isSourceBased() { return compileFromSource; }
        }

        /** Code generation method; defaults to bytecode. */
        @PropertyName(GENERATION_METHOD_PROP) public final GenerationMethod GENERATION_METHOD = Util.getEnumSystemProperty(GENERATION_METHOD_PROP, GenerationMethod.bytecode);

        /** Comment generated code */
        public final boolean COMMENT_STATEMENTS;
        
        /** Comment generated code up to this nesting depth */
        public static final String COMMENT_STATEMENTS_DEPTH_PROP = "streambase.codegen.comment-statements-depth";
        @PropertyName(COMMENT_STATEMENTS_DEPTH_PROP) 
        public final int COMMENT_STATEMENTS_DEPTH = Util.getIntSystemProperty(COMMENT_STATEMENTS_DEPTH_PROP,1);
        
        /** Keep Java sources */
        public final boolean KEEP_SOURCES;
        public static final String KEEP_SOURCES_PROP = "streambase.codegen.keepsources";
        public static final String COMMENT_STATEMENTS_PROP = "streambase.codegen.comment-statements";

        /**
         * Using COMPILE_DEBUG_FLAG_PROP before its declaration is legal. It is static and read
         * from an instance initializer, and it is the constant the annotation needs.
         */
        @PropertyName(COMPILE_DEBUG_FLAG_PROP) public final String COMPILE_DEBUG_FLAG = Util.getSystemProperty(COMPILE_DEBUG_FLAG_PROP, "-g");

        public static final String COMPILE_DEBUG_FLAG_PROP = "streambase.codegen.compile-debug";

        /**
         *  Flag to turn on/off dequeue assertions for IntermediateStreamInput <br>
         *  Default value is false <br>
         *  When enabled, IntermediateStreamInput will generate a ConsumeStreamInputWrapper for dequeue assertion data. <br>
         */
        public static final String INTERMEDIATE_STREAM_DEQUEUE_PROP = "streambase.codegen.intermediate-stream-dequeue";
        @PropertyName(INTERMEDIATE_STREAM_DEQUEUE_PROP) public final boolean INTERMEDIATE_STREAM_DEQUEUE = Util.getBooleanSystemProperty(INTERMEDIATE_STREAM_DEQUEUE_PROP, false);

        /**
         * Similar to {@link #INTERMEDIATE_STREAM_DEQUEUE} but codegen will consider this as a regex and build ConsumeStreamInput instances <br>
         * for all matching streams using this regex and only the matching streams will be registered for assertion handling
         */
        public static final String INTERMEDIATE_STREAM_DEQUEUE_REGEX_PROP = "streambase.codegen.intermediate-stream-dequeue-regex";
        /**
         * The pattern is compiled when Codegen is built, so a malformed regex throws
         * PatternSyntaxException and fails construction. The default ".*" matches every stream.
         */
        @PropertyName(INTERMEDIATE_STREAM_DEQUEUE_REGEX_PROP) public final Pattern INTERMEDIATE_STREAM_DEQUEUE_REGEX = Pattern.compile(Util.getSystemProperty(INTERMEDIATE_STREAM_DEQUEUE_REGEX_PROP,".*"));

        @PropertyName("streambase.codegen.memqt-pool-deleteallrows") public final boolean POOL_TRUNCATE = Util.getBooleanSystemProperty("streambase.codegen.memqt-pool-deleteallrows", true);

        public static final String DIGEST_TYPE_NAMES_PROP = "streambase.codegen.digest-type-names";
        @PropertyName(DIGEST_TYPE_NAMES_PROP) public final boolean DIGEST_TYPE_NAMES = Util.getBooleanSystemProperty(DIGEST_TYPE_NAMES_PROP, false);

        @PropertyName("streambase.codegen.max-class-nesting") public final int MAX_CLASS_NESTING =  Util.getIntSystemProperty("streambase.codegen.max-class-nesting", 4);

        /*
         * If true, DataClass.Method definition defines a fallback method for non-DataClasses as well.
         */
        @PropertyName("streambase.codegen.dataclass-method-allow-passthrough") public final boolean DATA_CLASS_METHOD_ALLOW_PASSTHROUGH = Util.getBooleanSystemProperty("streambase.codegen.dataclass-method-allow-passthrough", true);

        /*
         * If false, DataClasses do not share assign all methods among similar DataClasses.
         */
        @PropertyName("streambase.codegen.dataclass-method-share-assignall") public final boolean DATA_CLASS_METHOD_SHARE_ASSIGNALL = Util.getBooleanSystemProperty("streambase.codegen.dataclass-method-share-assignall", true);

        @PropertyName("streambase.codegen.constants-cache") public final boolean CREATE_CONSTANTS_CACHE = Util.getBooleanSystemProperty("streambase.codegen.constants-cache", true);

        public static final String USE_FIELD_ACCESSORS_PROP = "streambase.codegen.use-field-accessors";
        @PropertyName(USE_FIELD_ACCESSORS_PROP) public final boolean USE_FIELD_ACCESSORS = Util.getBooleanSystemProperty(USE_FIELD_ACCESSORS_PROP,false);
    }

    public static class Misc {
        private Misc() {}

        /**
         * If true, load initial data into memory query tables. Otherwise, leave them empty.
         */
        @PropertyName("streambase.querytable.load-initial-data") public final boolean LOAD_INITIAL_DATA = Util.getBooleanSystemProperty("streambase.querytable.load-initial-data", true);

        @PropertyName("streambase.appgen.tupleid") public final String TUPLEID = Util.getSystemProperty("streambase.appgen.tupleid");

        @PropertyName("streambase.use-unhygienic-schema-matching") public final boolean USE_UNHYGIENIC_SCHEMA_MATCHING = Util.getBooleanSystemProperty("streambase.use-unhygienic-schema-matching", false);

        @PropertyName("streambase.graphical-results") public final boolean GRAPHICAL_RESULTS = Util.getBooleanSystemProperty("streambase.graphical-results");
    }

    /**
     * Returns non-typesafe system properties
     */
    public static class System {
    	
    	/**
    	 * Private, so the public-field scan below never maps this name. It is set in the
    	 * constructor from the global property and is the fallback for every per-path lookup.
    	 */
    	@PropertyName("streambase.runtime.fair-locking")
    	private final boolean DEFAULT_FAIR_LOCKING;
    	private final String STREAMBASE_RUNTIME_FAIR_LOCKING = "streambase.runtime.fair-locking";


    	/**
         * Returns the fair locking mode for the given fully qualified component.
         * {@code streambase.runtime.fair-locking=true} and
         * {@code streambase.runtime.fair-locking.a.b.c.d.MyJoin=true} will turn it on.
         * @param path The fully qualified path to the component.
         */
        public boolean useFairLockingForPath(Path path) {
            // For a path whose string form is a.b.MyJoin, this reads
            // streambase.runtime.fair-locking.a.b.MyJoin and falls back to the global setting when
            // that is absent. It is read on each call, not captured at construction.
            final String property = STREAMBASE_RUNTIME_FAIR_LOCKING + "." + path;
            return Util.getBooleanSystemProperty(property, DEFAULT_FAIR_LOCKING);
        }

        /**
         * The sampling profiler interval.
         */
        @PropertyName("streambase.profile.intervalMS") public final int PROFILE_INTERVAL_MSECS = Util.getIntSystemProperty("streambase.profile.intervalMS", 10);

        /**
         * On by default. When set to off, gc time is not calculated by the sampler.
         */
        @PropertyName("streambase.profile.enable-gc") public final boolean ENABLE_GC_TIME_MONITORING =	Util.getBooleanSystemProperty("streambase.profile.enable-gc", true);

        @PropertyName("streambase.max-stat-tuples-cache") public final int MAX_STAT_TUPLES_CACHE = Util.getIntSystemProperty("streambase.max-stat-tuples-cache", -1);

        /**
         * If set, the runtime will not print runtime app errors to System.err.
         */
        @PropertyName("streambase.runtime.suppress-runtime-error-printouts")
        public final boolean SUPPRESS_RUNTIME_ERROR_PRINTOUTS = Util.getBooleanSystemProperty("streambase.runtime.suppress-runtime-error-printouts");

        /**
         * The timeout when repeatedly trying to join a thread that the module owns.
         */
        @PropertyName("streambase.runtime.syncthread-join-timeout") public final long SYNCTHREAD_JOIN_TIMEOUT =Util.getLongSystemProperty("streambase.runtime.syncthread-join-timeout", 1000);

        @PropertyName("streambase.runtime.syncthread-debug") public final boolean SYNCTHREAD_DEBUG = Util.getBooleanSystemProperty("streambase.runtime.syncthread-debug", false);

        /**
         * SYNCTHREAD_MODULE_LOCK_PER_TASK defaults to be enabled when low latency mode is enabled.
         */
        @PropertyName("streambase.runtime.syncthread-module-lock-per-task") public final boolean SYNCTHREAD_MODULE_LOCK_PER_TASK = Util.getBooleanSystemProperty("streambase.runtime.syncthread-module-lock-per-task", InternalProperties.StreamBase.LOW_LATENCY_MODE);

        /** 
         * Milliseconds to wait for garbage collector to clean out Connection objects after a sender 
         * disconnects
         */ 
        public final long KILL_CONNECTION_WAIT = 1000;

        /**
         * Frequency (ms) of checks in thread sleep loop for system heap and native memory conditions
         */
        @PropertyName("streambase.runtime.memory-thread-interval") public final long MEMORY_THREAD_INTERVAL = Util.getLongSystemProperty("streambase.runtime.memory-thread-interval", 500);

        @PropertyName("streambase.runtime.send-zero-stats") public final boolean SEND_ZERO_STATS = Util.getBooleanSystemProperty("streambase.runtime.send-zero-stats", false);

        /**
         * Enable all jmx registrations.
         */
        @PropertyName("streambase.jmx.enabled") public final boolean JMX_ENABLED = Util.getBooleanSystemProperty("streambase.jmx.enabled", true);

        /**
         * Enable jmx registrations for management mbeans. Defaults to the JMX_ENABLED property.
         */
        @PropertyName("streambase.jmx.management-enabled") public final boolean JMX_MANAGEMENT_ENABLED = Util.getBooleanSystemProperty("streambase.jmx.management-enabled", JMX_ENABLED);

        /**
         * Enable jmx registrations of profiler MBeans. Defaults to the JMX_ENABLED property.
         */
        @PropertyName("streambase.jmx.profile-enabled")  public final boolean JMX_PROFILE_ENABLED = Util.getBooleanSystemProperty("streambase.jmx.profile-enabled", JMX_ENABLED);

        /**
         * Property that enables caching of schemas. By default this capability is on.
         */
        @PropertyName("streambase.runtime.static-schema-cache") public final boolean STATIC_SCHEMA_CACHE = Util.getBooleanSystemProperty("streambase.runtime.static-schema-cache", true);

        /**
         * If true, enable parallel container startup.
         */
        @PropertyName("streambase.runtime.parallel-container-startup") public final boolean PARALLEL_CONTAINER_STARTUP = Util.getBooleanSystemProperty("streambase.runtime.parallel-container-startup", false);

        /** Parallel Region queue check interval in milliseconds. */
        static final String PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS_PROP = "streambase.runtime.stream-queue-timeout";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS = 1000;

        /** Parallel Region queue check interval report threshold in milliseconds. */
        static final String PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS_PROP = "streambase.runtime.stream-queue-timeout-report-threshold";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS = 0;

        /** Parallel Region queue per-queue heap memory use threshold percent. */
        static final String PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT_PROP = "streambase.runtime.stream-queue-memory-percent";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT = 1;

        /** Whether queues should drain tasks before being shutdown. */
        static final String PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN_PROP = "streambase.runtime.stream-queue-drain-before-shutdown";
        static final boolean DEFAULT_PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN = true;
        /**
         * Parallel Region data distribution policy to use.
         */
        static final String PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY_PROP = "streambase.runtime.stream-queue-distribution-policy";

        static final String PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE_PROP = "streambase.runtime.stream-queue-initial-buffer";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE = 16;

        static final String PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE_PROP = "streambase.runtime.stream-queue-max-buffer";
        /**
         * 1073741824 is 2^30.
         */
        static final int DEFAULT_PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE = 1073741824; 

        static final String PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES_PROP = "streambase.runtime.stream-queue-max-tuples";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES = 0;

        static final String PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE_PROP = "streambase.runtime.stream-queue-max-batch";
        static final int DEFAULT_PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE = 0;    	

        public int getParallelRegionQueueExpansionDelayMilliseconds(ConfFile sbConf) {
            // queueName and propValue are null, so only the queue-independent property, the conf
            // file and the default apply.
            return getParallelRegionQueueValue(sbConf, "expansion-delay-ms", PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS_PROP, null, null, DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_MS, Integer.class);
        }

        public int getParallelRegionQueueExpansionDelayReportThresholdMilliseconds(ConfFile sbConf) {
            return getParallelRegionQueueValue(sbConf, "expansion-delay-report-threshold-ms", PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS_PROP, null, null, DEFAULT_PARALLEL_REGION_QUEUE_EXPANSION_DELAY_REPORT_THRESHOLD_MS, Integer.class);
        }

        public int getParallelRegionQueuePerQueueHeapMemoryThresholdPercent(ConfFile sbConf) {
            // The system property is read as a fraction, not a percent. 0.25 gives 25.0 % 100 =
            // 25, and 1.5 gives 150 % 100 = 50, because the modulo drops the whole part; any whole
            // number gives 0. Only exactly -1.0, the default, means unset, so setting -1 falls
            // through to the conf file. The conf-file value is taken unchanged as a whole percent.
            // There is no per-queue lookup for this setting.
            double propAsDouble = Util.getDoubleSystemProperty(PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT_PROP, -1.0);
            if (propAsDouble != -1.0) {
                return (int)((propAsDouble * 100) % 100);
            }
            if (sbConf != null) {
                Integer val = toType(sbConf.getParameterNoThrow((String) null, new String[] {"parallel-region-queues", "per-queue-heap-memory-threshold-percent"}), Integer.class);
                if (val != null) {
                    return val;
                }
            }
            return DEFAULT_PARALLEL_REGION_QUEUE_PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT;
        }

        public boolean getParallelRegionQueueDrainBeforeShutdown(ConfFile sbConf) {
            return getParallelRegionQueueValue(sbConf, "drain-before-shutdown", PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN_PROP, null, null, DEFAULT_PARALLEL_REGION_QUEUE_DRAIN_BEFORE_SHUTDOWN, Boolean.class);
        }

        public String getParallelRegionQueueDataDistributionPolicy(ConfFile sbConf, Path queueName, String propValue) {
            // No generic default is passed, so with nothing configured this returns null.
            return getParallelRegionQueueValue(sbConf, "default-data-distribution-policy", PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY_PROP, queueName, propValue, null, String.class);
        }

        public int getParallelRegionQueueInitialBufferSize(ConfFile sbConf, Path queueName, int propValue) {
            // -1 is the caller's "not given" marker. It becomes null, so the lookup falls through
            // to the queue-independent property, the conf file and then 16. A per-queue property
            // still wins over any explicit value.
            return getParallelRegionQueueValue(sbConf, "default-initial-buffer-size", PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE_PROP, queueName, (propValue == -1 ? null : propValue), DEFAULT_PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE, Integer.class);
        }

        public int getParallelRegionQueueMaxBufferSize(ConfFile sbConf, Path queueName, int propValue) {
            return getParallelRegionQueueValue(sbConf, "default-max-buffer-size", PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE_PROP, queueName, (propValue == -1 ? null : propValue), DEFAULT_PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE, Integer.class);
        }

        public int getParallelRegionQueueMaxOutstandingTuples(ConfFile sbConf, Path queueName, int propValue) {
            return getParallelRegionQueueValue(sbConf, "default-max-outstanding-tuples", PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES_PROP, queueName, (propValue == -1 ? null : propValue), DEFAULT_PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES, Integer.class);
        }

        public int getParallelRegionQueueMaxProcessingBatchSize(ConfFile sbConf, Path queueName, int propValue) {
            return getParallelRegionQueueValue(sbConf, "default-max-processing-batch-size", PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE_PROP, queueName, (propValue == -1 ? null : propValue), DEFAULT_PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE, Integer.class);
        }

        static final StorageMethod DEFAULT_PARALLEL_REGION_QUEUE_STORAGE_METHOD = StorageMethod.HEAP;

        public StorageMethod getParallelRegionQueueStorageMethod(ConfFile sbConf, StorageMethod propValue) {
            // NONE counts as no explicit value, so the conf file or HEAP decides.
            if (propValue != null && propValue.equals(StorageMethod.NONE)) {
                propValue = null;
            }

            // propName is null, so neither system properties nor per-queue properties are
            // consulted. Only an explicit value, the conf file's default-storage-method and HEAP
            // remain. The resulting string goes through Util.extractEnum with HEAP as its
            // fallback.
            String sm = getParallelRegionQueueValue(sbConf, "default-storage-method", null, null, (propValue == null ? null : propValue.toString()), DEFAULT_PARALLEL_REGION_QUEUE_STORAGE_METHOD.toString(), String.class);
            return Util.extractEnum(StorageMethod.class, sm, DEFAULT_PARALLEL_REGION_QUEUE_STORAGE_METHOD);
        }

        /**
         * Select the wait strategy used in PR execution.
         * <br>If BLOCKING or SLEEPING is used, thread context switches happen when there is contention on the ring buffer.
         * <br>If BUSY_SPIN or YIELDING is used, the thread will loop so as to avoid blocking, trading CPU utilization for latency.
         * <br>
         */
        public static enum QueueWaitStrategy {
            /** Uses a lock and a condition variable to control wake up when no more data is available */
            BLOCKING, 
            /** spin loop */
            BUSY_SPIN, 
            /** thread yields control to the OS's scheduler */
            SLEEPING, 
            /** thread yields control to the OS's scheduler */
            YIELDING    
        };

        static final String PARALLEL_REGION_QUEUE_WAIT_STRATEGY_PROP = "streambase.runtime.stream-queue-wait-strategy";
        static final QueueWaitStrategy DEFAULT_PARALLEL_REGION_QUEUE_WAIT_STRATEGY = QueueWaitStrategy.BLOCKING;

        public QueueWaitStrategy getParallelRegionQueueWaitStrategy(ConfFile sbConf, Path queueName, String propValue) {
            String ws = getParallelRegionQueueValue(sbConf, "default-wait-strategy", PARALLEL_REGION_QUEUE_WAIT_STRATEGY_PROP, queueName, propValue, DEFAULT_PARALLEL_REGION_QUEUE_WAIT_STRATEGY.toString(), String.class);
            return Util.extractEnum(QueueWaitStrategy.class, ws, DEFAULT_PARALLEL_REGION_QUEUE_WAIT_STRATEGY);
        }

        /**
         * Returns the parallel region queue value as type valueType. We look up in order
         * of decreasing priority 
         * <br>-- a queue-specific JVM property for propName and queueName (see getCustomForParallelRegion)
         * <br>-- Explicitly passed in queue-specific propValue
         * <br>-- Queue-independent propName
         * <br>-- the parallel-region-queues section of a non-null runtime ConfFile
         * <br>-- genericDefault
         */
        private static <T> T getParallelRegionQueueValue(ConfFile sbConf, String confName, String propName, Path queueName, T propValue, T genericDefault, Class<T> valueType) {
            T val = null;
            // Per-queue properties are only consulted when both a queue name and a property name
            // are given.
            if (queueName != null && propName != null) {
                val = toType(getCustomForParallelRegion(queueName, propName), valueType);
            }

            // An explicit value beats the queue-independent property and the conf file, but not a
            // per-queue property.
            if (val == null && propValue != null) {
                val = propValue;
            }

            // toType yields null for text it cannot parse, so a malformed number falls through to
            // the next source instead of failing.
            if (val == null && propName != null) {
                val =toType(Util.getSystemProperty(propName), valueType);	
            }

            if (val == null && sbConf != null ) {
                val = toType(sbConf.getParameterNoThrow((String) null, new String[] {"parallel-region-queues", confName}), valueType);
            } 

            // genericDefault may itself be null, as for the distribution policy, and then so is
            // the result.
            if (val == null) {
                val = genericDefault;
            }

            return val;
        }

        /**
         * Tries to retrieve PR-specific options:
         * <br>1. a JVM property whose name, used as a regexp, matches "propName + '-' + queueName"
         * <br>2. otherwise the property "propName + '-' + URL-encoded queueName"
         */
        private static String getCustomForParallelRegion(Path queueName, String propName) {
            String prop = null;
        	
        	prop = findParallelRegionRegex(queueName, propName);
            // Used when no property name matches as a regex: propName, a dash and the URL-encoded
            // queue name, read as an exact property name.
            if(prop==null) {
            	prop = propName + "-" + Util.encodeURL(queueName.toString());
            }

            _LOGGER.debug("parallel region: looking up property {}", prop);
            return Util.getSystemProperty(prop);
        }
        
        /**
         * Every system property name is tried as a whole-string regex against propName, a dash and
         * the raw queue name, and the first match wins. stringPropertyNames gives a set with no
         * defined order, so when two names match, which one is used is not fixed. A name made only
         * of letters, digits, dots and dashes matches itself, since a dot also matches a dot. A
         * name such as streambase.runtime.stream-queue-max-tuples-.* covers every queue. Each call
         * scans all system properties.
         */
        private static String findParallelRegionRegex(Path queueName, String propName) {
        	String prop = propName + "-" + queueName.toString();
    		for(String x : java.lang.System.getProperties().stringPropertyNames()) {
    			if (Pattern.matches(x,prop)) { 
    				return x;
    			}
    		}
        	return null;
        }
        
        @SuppressWarnings("unchecked")
        private static <T> T toType(String strVal, Class<T> valueType) {
        	try {
                if (strVal == null) {
                    return null;
                }

                // isAssignableFrom(String.class) holds for String and for its supertypes such as
                // Object, so those types get the raw text. Integer.valueOf throws on non-numeric
                // text, and the catch turns that into null.
                if (valueType.isAssignableFrom(String.class)) {
                    return (T)strVal;
                }

                if (valueType.isAssignableFrom(Integer.class)) {
                    return (T)Integer.valueOf(strVal);
                }

                // Boolean.valueOf never throws. Any text other than "true", ignoring case, becomes
                // false, so a malformed boolean does not fall through to the next source.
                if (valueType.isAssignableFrom(Boolean.class)) {
                    return (T)Boolean.valueOf(strVal);
                }

                // With assertions enabled this throws AssertionError, an Error that the catch of
                // Exception below does not catch. With assertions disabled the method returns
                // null.
                assert false : "unsupported value type " + valueType.getName();
                return null;
        	} catch (Exception e) {
        		return null;
        	}
        }

        private System() {
    		this.DEFAULT_FAIR_LOCKING = Util.getBooleanSystemProperty(STREAMBASE_RUNTIME_FAIR_LOCKING);
    	   }

    }

    public static class Sbd {
        private Sbd() {}

        @PropertyName("streambase.sbd.allow-overwrite-constants") public final boolean ALLOW_OVERWRITE_CONSTANTS = Util.getBooleanSystemProperty("streambase.sbd.allow-overwrite-constants", true);

        @PropertyName("streambase.sbd.ha-test-archive") public final boolean HA_TEST_ARCHIVE = Util.getBooleanSystemProperty("streambase.sbd.ha-test-archive");

        @PropertyName("streambase.sbd.delete-temp-dir") public final boolean DELETE_TEMP_DIR = Util.getBooleanSystemProperty("streambase.sbd.delete-temp-dir", true);

        @PropertyName("streambase.sbd.delete-working-bundle-dir") public final boolean DELETE_BUNDLE_WORKING_DIR = Util.getBooleanSystemProperty("streambase.sbd.delete-working-bundle-dir", true);

        public enum ConfFileValidation { off, warning, error };

        /** Maximum size of allowed input packet to the container: default max is 64M. */
        public final String MAX_INPUT_PACKET_SIZE_PROPERTY = "streambase.sbd.max-input-packet-size";
        @PropertyName(MAX_INPUT_PACKET_SIZE_PROPERTY) public final long MAX_INPUT_PACKET_SIZE = Util.getLongSystemProperty(MAX_INPUT_PACKET_SIZE_PROPERTY, 64 * 1024 * 1024);

        /**  Maximum number of tuples in packet */
        @PropertyName("streambase.sbd.max-tuples-in-dequeue-packet") public final int MAX_TUPLES_IN_DEQUEUE_PACKET = Util.getIntSystemProperty("streambase.sbd.max-tuples-in-dequeue-packet", 10000);

        public final String STREAMBASE_DATADIR_TEMP_INDICATOR = "+TEMP+";

        /**
         * The data directory is the StreamBase process write/read directory.
         */
        @PropertyName("streambase.data") public final String STREAMBASE_DATADIR = Util.getSystemProperty("streambase.data", null);

        /**
         * The default heartbeat interval, specified in milliseconds.
         */
        @PropertyName("streambase.client-heartbeat-interval") public final int CLIENT_HEARTBEAT_INTERVAL = Util.getIntSystemProperty("streambase.client-heartbeat-interval", 10000);

        public final String STREAMBASE_QUEUE_FLUSH_INTERVAL_PROP = "streambase.queue-flush-interval";
        public final long STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT = 20;
        /**
         * The frequency at which containerside enqueues are written to client threads, specified in 
         * milliseconds.
         */
        @PropertyName(STREAMBASE_QUEUE_FLUSH_INTERVAL_PROP)
        public final long OUTPUT_QUEUE_FLUSH_INTERVAL =  Util.getLongSystemProperty(STREAMBASE_QUEUE_FLUSH_INTERVAL_PROP, 
        		InternalProperties.StreamBase.LOW_LATENCY_MODE? 0: STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT);

        /**
         * Comma separated pairs of stream name:flushInterval, overriding {@link #OUTPUT_QUEUE_FLUSH_INTERVAL} per stream.
         */
        public final String OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP = "streambase.queue-flush-interval-map";
        /**
         * The default map fixes the stats stream and system.control at 20 ms, even in low-latency
         * mode, where the global interval defaults to 0. The stats stream is system.statv3 when
         * streambase.appgen.stats-schema-version is 3 and system.statv2 otherwise. That property
         * is read here on its own, with the same default of 2 as Appgen.STATS_SCHEMA_VERSION,
         * giving "system.statv2:20,system.control:20" when nothing is set.
         */
        @PropertyName(OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP) 
        public final String OUTPUT_QUEUE_FLUSH_INTERVAL_MAP = Util.getSystemProperty(OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP, 
        		Util.join(",", new String[] {(Util.getIntSystemProperty(
        				"streambase.appgen.stats-schema-version", 2)==3?"system.statv3":"system.statv2") 
        				+ ":" + STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT, "system.control:" + STREAMBASE_QUEUE_FLUSH_INTERVAL_DEFAULT}));

        /**
         * Each entry is split at its last colon, so a stream name may itself contain colons: in
         * "system.control:20,a:b:5" the name "a:b" maps to 5. Names must match exactly, case
         * included. With no match, the global OUTPUT_QUEUE_FLUSH_INTERVAL is returned.
         */
        public long calcQueueFlushInterval(String queuePath) {
          for (String propQueueName : Util.split(",", OUTPUT_QUEUE_FLUSH_INTERVAL_MAP)) {
            int colon = propQueueName.lastIndexOf(":");
            if (colon == -1) {
              _LOGGER.error("{}: property has an invalid format {}, no colon found", OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP, OUTPUT_QUEUE_FLUSH_INTERVAL_MAP);
              // An entry without a colon stops the scan, so later entries are never looked at and
              // the global interval is returned, even if a later entry names this queue.
              break;
            }
            String queueName = propQueueName.substring(0, colon);
            if (queuePath.equals(queueName)) {
              try {
                return Long.parseLong(propQueueName.substring(colon + 1));
              } catch (NumberFormatException e) {
                // After logging, the loop goes on, so a later entry for the same name can still
                // supply the interval.
                _LOGGER.error("{}: property has an invalid format {}, cannot parse queue-flush-interval: {}", OUTPUT_QUEUE_FLUSH_INTERVAL_MAP_PROP, OUTPUT_QUEUE_FLUSH_INTERVAL_MAP, e);
              }
            }
          }
          return OUTPUT_QUEUE_FLUSH_INTERVAL;
        }

        /** For tuple input queue tracing */
        @PropertyName("streambase.tuple-queue-event-debug")
        public final boolean DEBUG_TUPLE_QUEUE_EVENT = Util.getBooleanSystemProperty("streambase.tuple-queue-event-debug", false);

        /**
         * The maximum output queue size. Default is 50MB.
         */
        @PropertyName("streambase.sbd.max-output-queue-size") public final int MAX_OUTPUT_QUEUE_SIZE = Util.getIntSystemProperty("streambase.sbd.max-output-queue-size", 50 * 1024 * 1024);

        /**
         * System property for specifying how/whether app or other configuration files are to be validated.
         * See {@link ConfFileValidation} for possible values. The default is {@code warning}.
         */
        @PropertyName("streambase.validate-config") 
        public final String VALIDATE_CONFIG_FILES = Util.getSystemProperty("streambase.validate-config", ConfFileValidation.warning.toString());

        /**
         * When true, use a prebuilt .sbapp file inside the system.app.jar file if possible.
         */
        @PropertyName("streambase.use-prebuilt-system-app-file") 
        public final boolean USE_PREBUILT_SYSTEM_APP_FILE = Util.getBooleanSystemProperty("streambase.use-prebuilt-system-app-file", true);

        /**
         * When true, containers check for changing environment variables.
         */
        @PropertyName("streambase.check-app-environment-variables-changed") public final boolean CHECK_ENVIRONMENT_VARIABLES_CHANGED = Util.getBooleanSystemProperty("streambase.check-app-environment-variables-changed", true);

        /** 
         * Signals on which sbd will attempt to shutdown gracefully. 
         * Set property to a list of signals, such as TERM,USR1
         * instead of using defaults
         */
        @PropertyName("streambase.sbd.shutdown-signals") public final String SHUTDOWN_SIGNALS = Util.getSystemProperty("streambase.sbd.shutdown-signals", "TERM,INT");

        /**
         * If true, flush query table logs immediately rather than keeping a cumulative write
         * buffer.
         */
        @PropertyName("streambase.querytable.force-log-remove") public final boolean FORCE_FLUSH_LOGS = Util.getBooleanSystemProperty("streambase.querytable.force-log-remove", true);

        /** 
         * Enqueue deadman timeout in milliseconds, used when ENABLE_ENQUEUE_DEADMAN is set.
         */ 
        @PropertyName("streambase.sbd.enqueue-deadman-timeoutms") public final int ENQUEUE_DEADMAN_TIMEOUTMS = Util.getIntSystemProperty("streambase.sbd.enqueue-deadman-timeoutms", 1000);

        /**
         * socket polling interval for reads that access ENQUEUE_DEADMAN_TIMEOUTMS after each empty read
         */
        @PropertyName("streambase.sbd.enqueue-deadman-pollms") public final int ENQUEUE_DEADMAN_POLLMS = Util.getIntSystemProperty("streambase.sbd.enqueue-deadman-pollms", 100);

        /**
         * ENABLE_ENQUEUE_DEADMAN Enable the code that uses ENQUEUE_DEADMAN_TIMEOUTMS.
         */
        @PropertyName("streambase.sbd.enqueue-deadman") public final boolean ENABLE_ENQUEUE_DEADMAN = Util.getBooleanSystemProperty("streambase.sbd.enqueue-deadman", false);

        /**
         * Log the enqueue packet headers and checksums.
         */
        @PropertyName("streambase.sbd.enqueue-packet-log") public final boolean ENABLE_ENQUEUE_PACKET_LOG = Util.getBooleanSystemProperty("streambase.sbd.enqueue-packet-log", false);

        @PropertyName("streambase.sbd.disable-remote-table-access") public final boolean DISABLE_REMOTE_TABLE_ACCESS = Util.getBooleanSystemProperty("streambase.sbd.disable-remote-table-access");

        @PropertyName("streambase.queryplans.verbose") public final boolean INFO_QUERY_PLANS = Util.getBooleanSystemProperty("streambase.queryplans.verbose", false);

        @PropertyName("streambase.query.max.plans") public final int PLAN_LIMIT = Util.getIntSystemProperty("streambase.query.max.plans", Integer.MAX_VALUE);

    }

    /**
     * Returns properties for the StreamSQL parser
     */
    public static class Ssql {
        private Ssql() {}

        @PropertyName("streambase.ssql.multi-line-ast")
        public final boolean MULTI_LINE_AST = Util.getBooleanSystemProperty("streambase.ssql.multi-line-ast");

    }

    /**
     * Returns properties for SSQL conversion of SB Adapters
     */
    public static class SSQLConversion {
        private SSQLConversion() {}

        @PropertyName("streambase.ssql-conversion.convert-expanded-app") public final boolean CONVERT_EXPANDED_APP = Util.getBooleanSystemProperty("streambase.ssql-conversion.convert-expanded-app");
    }

    /**
     * Returns properties that control the JDBC implementation
     */
    public static class Jdbc {
        private Jdbc() {}

        /**
         * When true, SQL statements sent via JDBC have CR/LF characters preparsed. Default: true.
         */
        @PropertyName("streambase.jdbc.sql-crlf-preparsing") public final boolean DO_SQL_CRLF_PREPARSING = Util.getBooleanSystemProperty("streambase.jdbc.sql-crlf-preparsing", true);

        /**
         * The maximum number of exceptions to print out per StreamBase JDBC connection wrapper instance.
         */
        @PropertyName("streambase.jdbc.max-repeat-exceptions") public final int MAX_REPEATED_EXCEPTIONS = Util.getIntSystemProperty("streambase.jdbc.max-repeat-exceptions", 1);

        @PropertyName("streambase.jdbc.conn-isclosed-ms") public final int TIMEOUT_CONN_IS_CLOSED_MS = Util.getIntSystemProperty("streambase.jdbc.conn-isclosed-ms", 5000);

    }

    /**
     * Returns properties used by the StreamBase Studio plugins
     */
    public static class Studio {
        private Studio() {}

        /**
         * Boolean that is set to true when running inside the Studio.
         */
        @PropertyName("streambase.ide.is-running") public final boolean IS_RUNNING = Util.getBooleanSystemProperty("streambase.ide.is-running");

        /**
         * Boolean property to control showing help IDs.
         */
        @PropertyName("streambase.ide.show-help-ids") public final boolean SHOW_HELP_IDS = Util.getBooleanSystemProperty("streambase.ide.show-help-ids");

        @PropertyName("streambase.ide.debug-sbproject-javasearch") public final boolean DEBUG_SBPROJECT_JAVA_SEARCH = Util.getBooleanSystemProperty("streambase.ide.debug-sbproject-javasearch");

        @PropertyName("streambase.ide.debug-topology") public final boolean DEBUG_TOPOLOGY_GETORDEREDBOXES = Util.getBooleanSystemProperty("streambase.ide.debug-topology");

        @PropertyName("streambase.ide.debug-hover-manager") public final boolean DEBUG_DIAGRAM_HOVER_MANAGER = Util.getBooleanSystemProperty("streambase.ide.debug-hover-manager");

        @PropertyName("streambase.ide.sbtest-debug-jvm") public final boolean SBTEST_DEBUG_JVM = Util.getBooleanSystemProperty("streambase.ide.sbtest-debug-jvm");

        /** Timeout for a latch that waits for a result to be returned to the UI thread. */
        @PropertyName("streambase.ide.dequeue-wait-timeout") public final long DEQUEUE_LATCH_TIMOUT_SECS = Util.getLongSystemProperty("streambase.ide.dequeue-wait-timeout", 60);

        /** If true, do not clean up temp directories for use in debugging */
        @PropertyName("streambase.ide.leave-launch-tempdir") public final boolean LEAVE_TEMPDIR_AFTER_LAUNCH = Util.getBooleanSystemProperty("streambase.ide.leave-launch-tempdir");

        /**
         * When running testing launches, don't set the LD_LIBRARY_PATH, DYLD_LIBRARY_PATH,
         * etc. environment variables from the launch configuration.
         */
        @PropertyName("streambase.ide.unittest-launches-dont-set-library-path") public final boolean DONT_SET_LIBRARY_PATH_ON_SBUNIT_LAUNCHES = Util.getBooleanSystemProperty("streambase.ide.unittest-launches-dont-set-library-path");

        /**  Force the wizard to require new credentials to log in */
        @PropertyName("streambase.ide.component-exchange-force-auth") public final boolean FORCE_CREDENTIALS_PROMPT_FOR_COMPONENT_EXCHANGE_WIZARD = Util.getBooleanSystemProperty("streambase.ide.component-exchange-force-auth");

        @PropertyName("com.melnodor.sb.studio.debugDeveloperInternal") public final boolean DEBUGGER_JDWP_LOGGING =Util.getBooleanSystemProperty("com.melnodor.sb.studio.debugDeveloperInternal");

        /**
         * Number of milliseconds to wait for a remote call to the debugged VM before it times out.
         */
        @PropertyName("streambase.ide.debugger.remote-call-timeout-ms") public final int DEBUGGER_REMOTE_CALL_TIMEOUT_MS = Util.getIntSystemProperty("streambase.ide.debugger.remote-call-timeout-ms", 10000);

        /** display a comparison of two eventflow components in the same editor window (default false) */
        @PropertyName("streambase.ide.compare-two-components-in-editor") public final boolean COMPARE_EVENTFLOW_COMPONENTS_IN_EDITOR =Util.getBooleanSystemProperty("streambase.ide.compare-two-components-in-editor");

        /** make the streams browser check the schemas of the streams (default false) */
        @PropertyName("streambase.ide.streamsbrowser-large-schema-checks") public final boolean STREAMSBROWSER_LARGE_SCHEMA_CHECKS = Util.getBooleanSystemProperty("streambase.ide.streamsbrowser-large-schema-checks");

    }

    /**
     * Properties controlling or tuning behavior of the StreamBase HTTP server.
     */
    public static class HTTPServer {
        private HTTPServer() {}

        /** Selector Cache size 
         */
        @PropertyName("streambase.sbd.selector-cache-size") public final int SELECTOR_CACHE_SIZE = Util.getIntSystemProperty("streambase.sbd.selector-cache-size", 20);

        /**
         * The timeout ThreadedSelector waits when reading data (10 seconds default)
         */
        @PropertyName("streambase.sbd.threaded-selector-read-timeout") public final long THREADED_SELECTOR_READ_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.threaded-selector-read-timeout", 10000);

        /**
         * The dequeue mailbox timeout (10 seconds default)
         */
        @PropertyName("streambase.sbd.dequeue-mailbox-timeout") public final long DEQUEUE_MAILBOX_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.dequeue-mailbox-timeout", 10000);

        /**
         * The timeout for the Main selector 
         */
        @PropertyName("streambase.sbd.main-selector-timeout") public final long MAIN_SELECTOR_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.main-selector-timeout", 100);

        /**
         * If true, buffers are shrunk back to their original size on reregister.
         */
        @PropertyName("streambase.sbd.shrink-on-reregister") public final boolean SHRINK_ON_REREGISTER = Util.getBooleanSystemProperty("streambase.sbd.shrink-on-reregister", true);

        /**
         * If true, buffers will be shrunk after every call to process.
         */
        @PropertyName("streambase.sbd.shrink-after-process") public final boolean SHRINK_AFTER_PROCESS = Util.getBooleanSystemProperty("streambase.sbd.shrink-after-process", false);

        /** The number of pending client connection requests for the server socket */
        @PropertyName("streambase.sbd.server-socket-backlog") public final int SERVER_SOCKET_BACKLOG = Util.getIntSystemProperty("streambase.sbd.server-socket-backlog", 32);

        /** 
         * Timeout in milliseconds for write selects to determine if a socket is available to write to. 
         */
        @PropertyName("streambase.sbd.write-select-timeout") public final long WRITE_SELECT_TIMEOUT = Util.getLongSystemProperty("streambase.sbd.write-select-timeout", 1000);


    }

    /**
     * Properties controlling or tuning behavior of the channel buffers.
     */

    public static class ChannelBuffer {
        private ChannelBuffer() {}

        /**
         * The size of the initial read buffer used to read from the channel.
         */
        @PropertyName("streambase.channel-buffer.initial-read-buffer-size") public final int INITIAL_READ_BUFFER_SIZE = Util.getIntSystemProperty("streambase.channel-buffer.initial-read-buffer-size", 768);

        /**
         * The starting size of a large buffer.
         */
        @PropertyName("streambase.channel-buffer.large-size") public final int LARGE_BUFFER = Util.getIntSystemProperty("streambase.channel-buffer.large-size", 100 * 1024);

        /**
         * Factor used to grow large buffers.
         */
        @PropertyName("streambase.channel-buffer.large-growth-factor") public final double LARGE_BUFFER_GROWTH_FACTOR = Util.getDoubleSystemProperty("streambase.channel-buffer.large-growth-factor", 1.4);

        /**
         * The reclaimation percentage that causes the buffer to be trimmed.
         */
        @PropertyName("streambase.channel-buffer.reclaimed-percentage-minimum") public final double RECLAIMED_PERCENTAGE_MINIMUM = Util.getIntSystemProperty("streambase.channel-buffer.reclaimed-percentage-minimum", 50);

    }

    /**
     * Properties controlling or tuning behavior of table replication feature.
     */
    public static class TableReplication {
        private TableReplication() {}

        @PropertyName("streambase.table-repl.table-name") public final String TABLE_NAME = Util.getSystemProperty("streambase.table-repl.table-name", "ReplTable");

        @PropertyName("streambase.table-repl.table-schema") public final String TABLE_SCHEMA = Util.getSystemProperty("streambase.table-repl.table-schema", "ReplTableSchema");

        @PropertyName("streambase.table-repl.table-interface") public final String TABLE_INTERFACE = Util.getSystemProperty("streambase.table-repl.table-interface", "ReplTableInterface");

        @PropertyName("streambase.table-repl.delta-stream") public final String DELTA_STREAM = Util.getSystemProperty("streambase.table-repl.delta-stream", "ReplTableDeltaIn");

        @PropertyName("streambase.table-repl.app-dir") public final String APP_DIR = Util.getSystemProperty("streambase.table-repl.app-dir");

        @PropertyName("streambase.table-repl.app") public final String APP = Util.getSystemProperty("streambase.table-repl.app", "_SB_repl.sbapp");

        @PropertyName("streambase.table-repl.app-jar-dir") public final String APP_JAR_DIR = Util.getSystemProperty("streambase.table-repl.app-jar-dir", "apps/table-repl");

        @PropertyName("streambase.table-repl.check-interval") public final int CHECK_INTERVAL = Util.getIntSystemProperty("streambase.table-repl.check-interval", 1);

        @PropertyName("streambase.table-repl.batch-size") public final int BATCH_SIZE = Util.getIntSystemProperty("streambase.table-repl.batch-size", 100);

        public static class Params {
    		private Params() {}
    		       	
            public final String CHECK_INTERVAL = "REPL_CHECK_INTERVAL";
            public final String BATCH_SIZE = "REPL_BATCH_SIZE";
            public final String IMPORT_FILE = "REPL_IMPORT_FILE";
            public final String PRIMARY_KEY_NEW_EXPRESSION = "REPL_PRIMARY_KEY_NEW_EXPRESSION";
            public final String PRIMARY_KEY_OLD_EXPRESSION = "REPL_PRIMARY_KEY_OLD_EXPRESSION";
        }

        public final Params PARAMS = new Params();
    }

	/**
	 * Property to control High Availability (aka failover mode) default values
	 */
	public static class Ha {
		private Ha() {}
		
		@PropertyName("streambase.ha.container-manager-class") 
		public final String HA_CONTAINER_MANAGER_CLASS = Util.getSystemProperty("streambase.ha.container-manager-class", HAContainerManagerImpl.class.getName());

		@PropertyName("streambase.ha.container") 
		public final String HA_CONTAINER = Util.getSystemProperty("streambase.ha.container", "_SB_ha");

		@PropertyName("streambase.ha.app") 
		public final String HA_APP = Util.getSystemProperty("streambase.ha.app", "haleadershipcontrol.sbapp");

		@PropertyName("streambase.ha.app-jar-location") 
		public final String HA_APP_JAR_LOCATION = Util.getSystemProperty("streambase.ha.app-jar-location", "apps/ha");
			
		@PropertyName("streambase.ha.app-file-location") 
		public final String HA_APP_FILE_LOCATION = Util.getSystemProperty("streambase.ha.app-file-location", null);
	}
	
    /**
     * Cache and performance-related properties.
     */
    public static class Cache {
        /**
         * GLOBAL_ON is set before the per-component pooling flags that default to it, and before
         * CACHE_NODES_PERCENT. That default is 50 with pooling on and 0 with it off. An explicit
         * property overrides either.
         */
        private Cache() {}
        
        /**
         * Controls use of pooling for row objects. If true, rows are reused as soon as nothing references them anymore;
         * otherwise, they are created new and left to GC.
         */
        @PropertyName("streambase.global-pooling-on") 
        public final boolean GLOBAL_ON = Util.getBooleanSystemProperty("streambase.global-pooling-on", true);

        /**
         * Percentage of tree nodes that are cached per object type. Default is 50.
         * If global pooling is turned off, the default of CACHE_NODES_PERCENT is 0.
         */
        @PropertyName("streambase.collection-cache-nodes-percent") 
        public final int CACHE_NODES_PERCENT = Util.getIntSystemProperty("streambase.collection-cache-nodes-percent", GLOBAL_ON ? 50 : 0);
        
        /* Per-component params for object pooling. They default to GLOBAL_ON. */

        /**
         * Each component can independently disable pooling of MemQT Row.
         */
        @PropertyName("streambase.codegen.memqt-pool-rows") 
        public final boolean MEM_QT_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.memqt-pool-rows", GLOBAL_ON);

        /**
         * If turned on, a Union reuses the Row coming from an up-stream operator.
         */
        @PropertyName("streambase.codegen.union-pool-rows") 
        public final boolean UNION_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.union-pool-rows", GLOBAL_ON);

        /**
         * Pooling for in-memory aggregate state.
         */
        @PropertyName("streambase.codegen.aggregate-pool-rows") 
        public final boolean AGGREGATE_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.aggregate-pool-rows", GLOBAL_ON);
        
        /**
         * Controls row pooling in the Gather operator.
         */
        @PropertyName("streambase.codegen.gather-pool-rows")  
        public final boolean GATHER_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.gather-pool-rows", GLOBAL_ON);
        
        /** If true, the join operator keeps a cache of Rows */
        @PropertyName("streambase.codegen.join-pool-rows") 
        public final boolean JOIN_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.join-pool-rows",GLOBAL_ON);

        /**
         * If true, the bsort component pools Rows.
         */
        @PropertyName("streambase.codegen.bsort-pool-rows") 
        public final boolean BSORT_POOL_ROWS = Util.getBooleanSystemProperty("streambase.codegen.bsort-pool-rows", GLOBAL_ON);

        /**
         * Enable pooling of tuples in stream queues.
         */
        @PropertyName("streambase.codegen.stream-queue-pool-tuples") 
        public final boolean STREAM_QUEUE_POOL_TUPLES = Util.getBooleanSystemProperty("streambase.codegen.stream-queue-pool-tuples", false);

        /**
         * The evaluator cache size.
         */
        @PropertyName("streambase.codegen.eval-cache-size") 
        public final int EVAL_CACHE_SIZE = Util.getIntSystemProperty("streambase.codegen.eval-cache-size", 100);

        /**
         * When set to {@code true}, allow a container-wide evaluator cache.
         */
        @PropertyName("streambase.codegen.allow-container-wide-eval-cache") 
        public final boolean ALLOW_CONTAINER_WIDE_CACHE = Util.getBooleanSystemProperty("streambase.codegen.allow-container-wide-eval-cache", false);

        /**
         * When set to {@code true}, print cache statistics at each cache miss.
         */
        @PropertyName("streambase.codegen.dump-eval-cache-stats-on-miss") 
        public final boolean DUMP_EVAL_CACHE_STATS_ON_MISS = Util.getBooleanSystemProperty("streambase.codegen.dump-eval-cache-stats-on-miss", false);
    }

    /**
     * Operator code-gen related properties.
     */
    public static class Operator {
        private Operator() {}

        /**
         * Controlling the use of a generated tuple.
         */
        @PropertyName("streambase.use-generated-tuple") 
        public final boolean USE_GENERATED_TUPLES = Util.getBooleanSystemProperty("streambase.use-generated-tuple", true);

        @PropertyName("streambase.operator.iterate-op-targetlist-upgrade-strict") 
        public final boolean ITERATE_OP_TARGETLIST_UPGRADE_STRICT = Util.getBooleanSystemProperty("streambase.operator.iterate-op-targetlist-upgrade-strict", false);

        /**
         * Controls whether inefficient output tuples are noted.
         */
        @PropertyName("streambase.note.inefficient.ouput.tuples") 
        public final boolean NOTE_INEFFICIENT_TUPLES = Util.getBooleanSystemProperty("streambase.note.inefficient.ouput.tuples", true);
    		
    }

    /**
     * Decision Table-related properties.
     */
    public static class DecisionTable {
        private DecisionTable() {}

        @PropertyName("streambase.decision-table.app-file-location")
        public final String DECISION_TABLE_APP_FILE_LOCATION = Util.getSystemProperty("streambase.decision-table.app-file-location", null);

        @PropertyName("streambase.decision-table.app-jar-location")
        public final String DECISION_TABLE_APP_JAR_LOCATION = Util.getSystemProperty("streambase.decision-table.app-jar-location", "apps/decision-table");

        @PropertyName("streambase.decision-table.app")
        public final String DECISION_TABLE_APP = Util.getSystemProperty("streambase.decision-table.app", "DTImplementation.sbapp");
    }

    /**
     * TibcoAMS-related properties
     */
    public static class TibcoAMS {
        private TibcoAMS() {}

        @PropertyName("streambase.tibco-ams.app-file-location")
        public final String TIBCO_AMS_APP_FILE_LOCATION = Util.getSystemProperty("streambase.tibco-ams.app-file-location", null);

        @PropertyName("streambase.tibco-ams.app-jar-location")
        public final String TIBCO_AMS_APP_JAR_LOCATION = Util.getSystemProperty("streambase.tibco-ams.app-jar-location", "apps/tibco-ams");

        @PropertyName("streambase.tibco-ams.app")
        public final String TIBCO_AMS_APP = Util.getSystemProperty("streambase.tibco-ams.app", "TibcoAMSImplementation.sbapp");
    }

    private CompilerProperties() {}

    /**
     * The groups are built in this order on every construction. If the Appgen or Codegen
     * constructor throws, the whole CompilerProperties fails. During class initialization that
     * surfaces as ExceptionInInitializerError.
     */
    public final Appgen APPGEN = new Appgen();
    public final Benchmark BENCHMARK = new Benchmark();
    public final Codegen CODEGEN = new Codegen();
    public final Misc MISC = new Misc();
    public final System SYSTEM = new System();
    public final Sbd SBD = new Sbd();
    public final Ssql SSQL = new Ssql();
    public final SSQLConversion SSQLCONVERSION = new SSQLConversion();
    public final Jdbc JDBC = new Jdbc();
    public final Studio STUDIO = new Studio();
    public final HTTPServer HTTP_SERVER = new HTTPServer();
    public final ChannelBuffer CHANNELBUFFER = new ChannelBuffer();
    public final TableReplication TABLEREPLICATION = new TableReplication();
    public final Ha HA = new Ha();
    public final Cache CACHE = new Cache();
    public final Operator OPERATOR = new Operator();
    public final DecisionTable DECISION_TABLE = new DecisionTable();
    public final TibcoAMS TIBCO_AMS = new TibcoAMS();

    /* Cached instance, rebuilt when the environment has changed */
    private static volatile CompilerProperties cached = new CompilerProperties();
    
    /**
     * Check to see if environment has changed and return update compiler props.
     * <br>NOTE: do not cache the reference for future use, it might be more recent than you might expect.
     * <br>NOTE: prefer things like
     * <br>CompilerProperties.getInstance().CODEGEN.ARTIFACT_CACHE
     * <br>
     */
    public static CompilerProperties getInstance() {
        // The changed flag is checked, the instance rebuilt and the flag cleared under one lock.
        // Two callers racing on the same change therefore build only one new instance. cached is
        // volatile, so a thread reading it sees the fully built object. A rebuild re-reads every
        // property. If a group constructor throws, cached keeps the old instance and the flag is
        // not cleared.
        synchronized(Util.getEnvironemnt()) {
            if (Util.envHasChanged()) {
                cached = new CompilerProperties();
                Util.clearChangedFlag();
            }
            return cached;
        }
    }     
    /** references mapped to property names */
    private static class Prop {
        /**
         * group holds the name of the CompilerProperties field that holds the group, and field
         * the Java field name inside it.
         * Both are resolved by reflection on every getPropertyValue call.
         */
        final String group;
        final String field;
        Prop(String g, String f) {
            group = g;
            field = f;
        }
    }
    
    /**
     * Keyed by property name, not field name. Written only during class initialization and only
     * read afterwards.
     */
    private static final Map<String,Prop> mappings = new HashMap<>();

    /** Name of the public CompilerProperties field whose type is clz. */
    private static String groupFieldName(Class<?> clz) {
        for (Field g : CompilerProperties.class.getFields()) {
            if (g.getType() == clz) {
                return g.getName();
            }
        }
        return clz.getSimpleName().toUpperCase();
    }
    
    static {
    	int numNotAnnotated = 0;
        // getClasses returns only public member classes, and getFields only public fields. So the
        // private Prop class, private fields such as DEFAULT_FAIR_LOCKING and the package-private
        // constants in System are never mapped, whatever their annotations. Public static
        // constants such as the *_PROP names are visited and counted as not annotated.
        for (Class<?> clz : CompilerProperties.class.getClasses()) {
            for (Field f : clz.getFields()) {
            	PropertyName prop = f.getAnnotation(PropertyName.class);
            	if (prop == null) {
            		_LOGGER.trace("Field {} is not annotated",f.getName());
            		numNotAnnotated++;
            	} else {
            		// The group is the name of the public CompilerProperties field of the nested
            		// class's type, such as HTTP_SERVER for HTTPServer. getPropertyValue looks that
            		// name up as a field of CompilerProperties. If two fields carry the same
            		// property name, the one visited last wins, and getClasses gives no defined
            		// order.
            		mappings.put(prop.value(), new Prop(groupFieldName(clz),f.getName()));
            	}
            }
            if (numNotAnnotated > 0) {
            	_LOGGER.trace("Found {} fields not annotated; see trace log for field names.",numNotAnnotated);
            }
        }
    }
    
    /**
     * The value is read through getInstance, so it reflects any rebuild after an environment
     * change. This method never throws: a reflection failure returns the exception's message,
     * which may be null.
     */
    public static String getPropertyValue(String key) {
    	try {
    		Prop prop = mappings.get(key);
    		// An unregistered key returns this literal text, not null, so it cannot be told apart
    		// from a property whose value is that text.
    		if (prop == null) { return "UNKWOWN property"; }
    		CompilerProperties ins = getInstance();
    		Class<?> clz = ins.getClass();
			// getDeclaredField sees only fields declared on the class itself. A group or field
			// that does not exist throws NoSuchFieldException, whose message, the missing name, is
			// what the caller gets back.
			Field groupField = clz.getDeclaredField(prop.group);
			Object group = groupField.get(ins);
			Field field = group.getClass().getDeclaredField(prop.field);
			Object value = field.get(group);
			// A null field value comes back as the string "null".
			return Objects.toString(value);
    	} catch (Exception e) {
    		return e.getMessage();
    	}
    }
}
