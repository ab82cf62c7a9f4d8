package com.melnodor.sb.streamsql;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLParserTokenTypes;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the token-type interface so the parser's token constants can be used directly. Static
 * helpers only; the private constructor blocks instances.
 */
public class SSQLUtil implements StreamSQLParserTokenTypes
{
    private SSQLUtil() { }

    /**
     * Each thread keeps its own map from source text to a parser that has already run expr_list,
     * so the map needs no locking. Entries are never removed, so a thread keeps one parser for
     * each distinct string it has parsed.
     */
    private static ThreadLocal<Map<String, StreamSQLParser>> parserCache = new ThreadLocal<Map<String, StreamSQLParser>>() {
        protected synchronized Map<String, StreamSQLParser> initialValue() {
            return new HashMap<String, StreamSQLParser>();
        }
    };

    /**
     * A set of all SSQL reserved words.
     */
    private static final Set<String> SSQL_RESERVED_WORDS;

    static {
        // Entries must be lower case, because isReservedWord lowercases its argument before the
        // lookup. "time" is added on top of the quoted token names.
        Set<String> reserved = new HashSet<String>(Arrays.asList(getReservedWords()));
        reserved.add("time"); // Add in TIME
        SSQL_RESERVED_WORDS = Collections.unmodifiableSet(reserved);
    }

    /**
     * Keeps only names wrapped in double quotes and strips the quotes, e.g. "\"select\"" becomes
     * "select". Unquoted token names are dropped.
     */
    private static final String[] onlyQuotedStrings(String[] words) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            assert words[i] != null;
            if (words[i].startsWith("\"") && words[i].endsWith("\"")) {
                result.add(words[i].substring(1, words[i].length() - 1));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Get a list of StreamSQL reserved words.
     * @return All of the SSQL reserved words
     */
    public static final String[] getReservedWords() {
        // Builds a new array on each call; the cached set is SSQL_RESERVED_WORDS.
        return onlyQuotedStrings(StreamSQLParser._tokenNames);
    }

    /**
     * Test if a string {@link #isReservedWord(java.lang.String) is a reserved word} or not.
     * @param word word (no quotes)
     * @return true if it is a reserved word
     */
    public static boolean isReservedWord(String word) {
        // The match ignores case: "SELECT" and "select" give the same answer. A null word throws.
        word = word.toLowerCase();
        return SSQL_RESERVED_WORDS.contains(word);
    }

    /**
     * We want to exclude a couple of words as future lead-in bits (for module
     * nesting and module builtins).  But for that to be a prayer, we need to
     * exclude all of the SQL reserved words.  We'll tuck in a couple of other
     * exclusions for good measure.  This also saves us from having to figure
     * out what to do if/when a future version of the language adds keywords
     * which now conflict.  <ul>
     * <li><tt>java</tt> - module java(java.lang.String "Hello") JAVA_cool_stuff(1,filename)</li>
     * <li><tt>module</tt> - module module("Inception") BuriedDeep</li>
     * <li><tt>instances</tt> - do I really need to explain this one?</li></ul>
     * @param identifier
     * @return true if this is ok as an "infix" expression
     */
    public static List<String> EXCLUDE_INFIX = Arrays.asList("module", "java", "instances", "jdbc");
    /**
     * Reserved words are rejected first. The extra exclusions also ignore case, so "Java" is
     * rejected.
     */
    static public boolean fairGameForInfix(String identifier) {
        if (isReservedWord(identifier)) {
            return false;
        }
        if (EXCLUDE_INFIX.contains(identifier.toLowerCase())) {
            return false;
        }
        return true;
    }

    /**
     * Convert an AST of {@link StreamSQLParserTokenTypes#INTEGER type INTEGER}
     * into an int.
     * @return
     * @throws SSQLException parse failure
     */
    public static final int parseInt(AST stringValue)
            throws SSQLException {
        try {
            // Decimal int only: "2147483648" overflows and becomes an SSQLException at the node's
            // location.
            return Integer.parseInt(stringValue.getText());
        } catch (NumberFormatException e) {
            throw new SSQLException(Msg.format("an invalid integer value was encountered \"{0}\"", stringValue.getText()),
                    stringValue);
        }
    }

    /**
     * Convert an AST of {@link StreamSQLParserTokenTypes#FLOATING_POINT type
     * FLOATING_POINT} into a double.
     * @return
     * @throws SSQLException parse failure
     */
    public static final double parseDouble(AST stringValue)
            throws SSQLException {
        try {
            // Out-of-range text does not fail: "1e400" parses to Infinity.
            return Double.parseDouble(stringValue.getText());
        } catch (NumberFormatException e) {
            throw new SSQLException(Msg.format("an invalid floating-point value was encountered \"{0}\"",
                    stringValue.getText()), stringValue);
        }
    }

    /**
     * Convert a list of fields into a new schema.  Any parent schemas are collapsed into the schema.
     * @param fields
     * @param parentSchemas potentially null
     * @return
     * @throws SSQLException parse failure
     */
    public static final Schema newSchema(AST locationAST, String name,
                                         List<Schema.Field> fields,
                                         List<Schema> parentSchemas)
            throws SSQLException {
        try {
            // The base schema is built first, so field errors surface with the AST location even
            // when there are no parents.
            Schema ret = new Schema(name, fields);
            if (Util.isEmpty(parentSchemas)) {
                return ret;
            }
            /* convert */
            return SchemaUtil.createSchema(name, ret, parentSchemas, LocUtil.fromAST(locationAST));
        } catch (IllegalArgumentException e) {
            throw new SSQLException(e.getMessage(), locationAST);
        } catch (StreamBaseException ex) {
            throw new SSQLException(ex);
        }
    }

    /**
     * Convert an AST to a particular scope.
     * @param scopePublic scope / "public" parse node (possibly null); takes
     * precedence over <code>scopePrivate</code>.
     * @param scopePrivate The other potential scope (possibly null).
     * @return output scope or null if neither is specified
     * @throws SSQLException conversion failure
     */
    public static com.melnodor.sb.runtime.Module.Scope parseScope(AST scopePublic, AST scopePrivate)
            throws SSQLException {
        // The public node wins when both are given. If neither is given, the result is null.
        AST scope = scopePublic;
        if (scope == null) {
            scope = scopePrivate;
        }
        if (scope == null) {
            return null;
        }
        try {
            // Text is upper-cased to match the enum constants, e.g. "private" becomes PRIVATE.
            // Unknown text is reported at the scope node's location.
            return com.melnodor.sb.runtime.Module.Scope.valueOf(scope.getText().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new SSQLException(e, LocUtil.fromAST(scope));
        }
    }

    public static void applyFromPairHelper(SSQLApplication app,
                                            ModuleDispatchDescriptor mdd,
                                            LocatedString dispatchString,
                                            LocatedString outerName,
                                            LocatedString innerName,
                                            SBExpr onExpr,
                                            boolean allowTables) throws SSQLException {

        Loc<ModuleDispatchDescriptor.DispatchType> dispatchType = null;
        // Text that fits no dispatch type is rejected before any port is added.
        if (!Util.fitsEnum(ModuleDispatchDescriptor.DispatchType.class, dispatchString)) {
            throw new SSQLException(MessageFormat.format("Unknown dispatch type: {0}", dispatchString), dispatchString);
        }
        if (!Util.isEmpty(dispatchString)) {
            dispatchType = Util.extractEnumLoc(ModuleDispatchDescriptor.DispatchType.class, dispatchString, null);
        }
        // With no dispatch text given, the descriptor's default type applies.
        if (dispatchType == null) {
            dispatchType = mdd.getDefaultDispatchType();
        }

        /* We have three cases 
         *    1) it is a stream and they specify a type
         *    2) it is a stream and they do not specify a type
         *    3) it is a table
         */
        Item outer = app.getItem(outerName);
        if (outer instanceof Stream) {
            /* Case 1 or 2 */
            Stream outerStream = (Stream) outer;

            // Checks the ON expression against the dispatch type before anything is built. SIMPLE,
            // BROADCAST and ROUND_ROBIN forbid it. NAME and NUMERICAL require it unless the
            // descriptor has a data-parallel key.
            switch (Loc.unwrap(dispatchType)) {
                case SIMPLE : 
                case BROADCAST : 
                case ROUND_ROBIN : 
                    if (onExpr != null) {
                        throw new SSQLException("Unexpected ON expression for this dispatch type", onExpr);
                    }
                    break;
                case NAME : 
                case NUMERICAL : 
                    if (onExpr == null && Util.isEmpty(mdd.getDataParallelKey())) {
                        throw new SSQLException(
                                MessageFormat
                                        .format("Missing ON expression for {0} dispatch",
                                                dispatchType.toString().toLowerCase()),
                                dispatchType);
                    }
                    break;
                default: throw new RuntimeException("Unknown dispatch type");
            }

            ExprContext ctxt = app.newExprContext();
            // The outer stream must have a schema, because its fields are added to the context
            // that the ON expression uses.
            if (outerStream.getSchema() == null) {
                throw new SSQLException(MessageFormat.format("Stream {0} has no schema defined",
                                                             outerStream.getName()),
                                        outerStream);
            }
            ctxt.addFieldReferences(outerStream);
            try {
                // Adds exactly one port for the outer stream, of the kind the dispatch type
                // selects.
                switch (Loc.unwrap(dispatchType)) {
                    case SIMPLE : mdd.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(outerName, innerName));
                        break;
                    case BROADCAST : mdd.addPort(new ModuleDispatchDescriptor.BroadcastStreamDispatch(outerName, innerName));
                        break;
                    case ROUND_ROBIN : mdd.addPort(new ModuleDispatchDescriptor.RoundRobinStreamDispatch(outerName, innerName));
                        break;
                    case NAME : if (onExpr == null) {  // get the default if unspecified
                                    // The first switch guarantees the data-parallel key is
                                    // non-empty when this fallback runs.
                                    onExpr = ExprUtil.parseUnbound(mdd.getDataParallelKey());
                                }
                                mdd.addPort(new ModuleDispatchDescriptor.NameStreamDispatch(outerName, innerName, onExpr, ctxt, Loc.unwrap(outerName)));
                        break;
                    case NUMERICAL : if (onExpr == null) {  // get the default if unspecified
                                         onExpr = ExprUtil.parseUnbound(mdd.getDataParallelKey());
                                     }
                                     mdd.addPort(new ModuleDispatchDescriptor.NumericalStreamDispatch(outerName, innerName, onExpr, ctxt, Loc.unwrap(outerName)));
                        break;
                    default: throw new RuntimeException("Unknown dispatch type");
                }
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }
        } else if (outer instanceof Relation && allowTables) {
            /* Case 3 */
            try {
                mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(outerName, innerName));
            } catch (TypecheckException ex) {
                throw new SSQLException(ex);
            }
        } else {
            // Reads as "Unknown stream or table" when tables are allowed, otherwise "Unknown
            // stream", followed by the quoted name.
            throw new SSQLException(MessageFormat.format("Unknown stream {0}\"{1}\"", (allowTables ? "or table " : ""),
                                                         outerName),
                                    outerName);
        }
    }

    public static List<SBExpr> parseExprList(String projectionStr)
            throws SSQLException, RecognitionException, TokenStreamException, TypecheckException {
        // Cache lookup uses the exact string. Parsing happens once per thread per string, but the
        // AST is walked again on every call.
        StreamSQLParser parser = parserCache.get().get(projectionStr);
        if (parser == null) {
            parser = new StreamSQLParser(new StreamSQLLexer(new StringReader(projectionStr)));
            // Parsing runs before the put, so a string that fails to parse is never cached and
            // fails again on each call.
            parser.expr_list();
            parserCache.get().put(projectionStr, parser);
        }
        return new StreamSQLWalker().expr_list(parser.getAST());
    }

    public static AggregateExpr[] parseAndBindProjection(String str, AggregateContext ctxt, boolean isAgg) throws EvalException {
        int exprSize = 0;
        try {
            List<SBExpr> parsedProj = parseExprList(str);

            exprSize = parsedProj.size();
            AggregateExpr[] ret = new AggregateExpr[exprSize];
            int i = 0;
            for (SBExpr expr : parsedProj) {
                ret[i] = expr.bindSingle(ctxt);
                // With isAgg set, every bound expression must be an aggregate. The index in the
                // message is zero-based.
                if (isAgg && !ctxt.isAggregateExpr(ret[i])) {
                    throw new EvalException(Msg.format("Expression \"{0}\" at index {1} in the projection is not a proper aggregate expression", expr, i));
                }
                i++;
            }
            return ret;
        } catch (Exception e) {
            throw new EvalException(Msg.format("Error parsing projection string \"{0}\", caused by {1}", str, e.toString()), e);
        }
    }

    /**
     * Generate a {@link SSQLAbstractInsertStatement}
     * @param replace The statement will be the REPLACE INTO statement if true, otherwise it is INSERT INTO
     * @param table
     * @param columns
     * @param input
     * @param returningCtxt
     * @param updateCtxt context populated with references to the table's old tuple and the input
     * @param location
     * @return
     * @throws com.melnodor.sb.streamsql.SSQLException
     * @throws com.melnodor.sb.expr.ExprException
     */
    public static SSQLAbstractInsertStatement
            replaceOrInsert(boolean replace, SSQLTable table, List<String> columns,
                              SSQLAbstractSelect input, ExprContext returningCtxt,
                              ExprContext updateCtxt, AST location) throws SSQLException, ExprException {

        // The returning context sees the table's current tuple, and the update context sees its
        // old tuple, both under the table's name.
        returningCtxt.addFieldReferences(table.getTable(), table.getTable().getSchema(), table.getName());
        updateCtxt.addFieldReferences(table.getTable().getOldTupleItem(), table.getTable().getSchema(), table.getName());

        // Both contexts receive the same table and input references.
        finishPreparingContext(table, input, returningCtxt);
        finishPreparingContext(table, input, updateCtxt);

        List<TargetedExpr> target = input.getTargets();
        try {
            SSQLAbstractInsertStatement ret =
                replace ? new SSQLReplaceStatement(location, table, columns, input, target, returningCtxt) :
                          new SSQLInsertStatement(location, table, columns, input, target, returningCtxt);
            return ret;
        } catch (SSQLException e) {
            // Rethrows with the statement's location attached.
            ExprUtil.throwWithLocation(e, location);
            return null; /* not reached */
        }
    }

    private static void finishPreparingContext(SSQLTable table, SSQLAbstractSelect input, ExprContext returningCtxt) throws ExprException {
        QueryMetaData.addFieldReferences(table.getTable(), returningCtxt, 2);
        input.populateWithInputReferences(returningCtxt);
        // The select's output is exposed under the name "_SB_intermediate".
        returningCtxt.addFieldReferences(input.getInputHandle(), input.getOutputSchema(), "_SB_intermediate");
    }

    public static void addTupleFields(List<TargetedSimpleExpr> entries, Schema s, TupleHandle handle, Location loc) {
        // Adds one named reference per field, in schema order, each named after its field.
        for (int i = 0; i < s.getFieldCount(); i++) {
            Schema.Field sf = s.getField(i);
            entries.add((TargetedSimpleExpr) new TupleFieldRef(loc, handle, sf).createNamedExpr(sf.getName()));
        }
    }

    /**
     * If the identifier is a reserved word or is not valid as an unquoted
     * identifier, then put a "#" prefix and quotes around it.
     * @param identifierName
     * @return
     */
    public static String maybeQuoteIdentifier(String identifierName) {
        // Anything reserved or not a valid bare identifier gets "#" plus a quoted form, e.g.
        // select becomes # followed by the quoted word.
        if (!isReservedWord(identifierName) && Util.isValidIdentifier(identifierName)) return identifierName;
        return "#" + ExprUtil.quote(identifierName);
    }

}
