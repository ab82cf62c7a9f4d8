/*
 * Translates legacy query-operator output settings into calls on a target-list Proxy: qualifier
 * entries for the input, current, old and new rows, plus extra field/expression entries. The
 * constructor normalizes the operation, write type, fail mode and prefixes. buildTargetList then
 * picks one of three conversions: delta mode, explicit mode built from the output triples, or
 * plain field/expression pairs. Delta and expression modes call the proxy directly. Explicit mode
 * queues BuildAction objects in a priority-keyed map, checks that their build steps rise in
 * section order, and flushes them to the proxy. For each qualifier it searches candidate prefixes
 * and ALL/NONE selections for the fewest rows, and falls back to one extra expression per enabled
 * triple when the qualifiers cannot be placed in order.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.expr.PreLongwoodLegacyUtil.ExplicitlySelectedValue;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * T is the exception type the Proxy may throw; the build methods pass it through unchanged.
 */
public class PreLongwoodLegacyQueryTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {
    /* Auxiliary definitions */
    
    private static final TargetListParams.Selection NONE = TargetListParams.Selection.NONE;
    private static final TargetListParams.Selection ALL = TargetListParams.Selection.ALL;
    
    /* Fields for compatibility mapping section. */
    private boolean isRead = false;
    /**
     * These flags are set once in the constructor and never change afterwards; isInsert and
     * isUpdate can only become true when isWrite is true.
     */
    private boolean isWrite = false;
    private boolean isDelete = false;
    private boolean isInsert = false;
    private boolean isUpdate = false;
    /**
     * True only when the write-fail action is INSERT; in delta mode this stops a pre-Arlington
     * update from forcing its old fields on.
     */
    private final boolean onWriteFailInsert;
    /**
     * Read only by delta mode: a delete whose where mode is ALL_ROWS gets no old qualifier there.
     */
    private final Loc<QueryTypecheckInfo.WhereMode> whereExpr;

    /**
     * Raw delta-mode switches, possibly null; asBoolean treats a null or empty switch as its
     * default.
     */
    private final LocatedString deltaMode;
    private final LocatedString deltaFlexMode;
    private final LocatedString deltaEchoInput;
    private final LocatedString deltaOutputCurrent;
    private final LocatedString deltaOutputOld;
    private final LocatedString deltaOutputNew;
    /**
     * Delta-mode prefixes; the constructor turns null into an empty string and may give the old
     * prefix a default.
     */
    private final LocatedString deltaInputPrefix;
    private final LocatedString deltaTablePrefix;
    private final LocatedString deltaCurrentPrefix;
    private final LocatedString deltaOldPrefix;
    private final LocatedString deltaNewPrefix;
    /**
     * Explicit-mode prefixes. Each is the first candidate in getPossiblePrefixesForItem and the
     * default output-name prefix for fields that no triple matches.
     */
    private final LocatedString inputPrefix;
    private final LocatedString tablePrefix;
    private final LocatedString currentPrefix;
    private final LocatedString oldPrefix;
    private final LocatedString newPrefix;

    /**
     * Schemas whose fields explicit mode walks; a null schema yields no rows for that qualifier.
     */
    private final Schema inputSchema;
    private final Schema tableSchema;

    
    /**
     * A deferred proxy call. getBuildStep names the section the call belongs to, so
     * convertExplicitModeData can check the queued order before anything reaches the proxy.
     */
    private abstract class BuildAction {
        public abstract BuildStep getBuildStep();
        public abstract void build() throws T;
    }
    
    /**
     * NONE is only the starting point of the ordering check; qualifier actions map to INPUT
     * through NEW, and every extra expression maps to ADDITIONAL.
     */
    private enum BuildStep {
        // Sections of the target list; a section may only follow sections of lower or equal order.
        NONE        (0),
        INPUT       (1),
        TABLE       (2),
        CURRENT     (3),
        OLD         (4),
        NEW         (5),
        ADDITIONAL  (6);

        private final int order;

        BuildStep(final int order) {
            this.order = order;
        }

        /**
         * Equal orders pass, so ADDITIONAL actions may follow one another; INPUT after CURRENT
         * fails because 3 <= 1 is false.
         */
        public boolean canLegallyFollow(final BuildStep previous) {
            return previous.order <= this.order;
        }
    }

    /**
     * Holds a list of operations to be performed at build time. These serve as both
     * a list of actions to combine and defer as well as deterministic priorities for
     * those actions.
     */
    private final TreeMap<Double, BuildAction> buildActions = new TreeMap<Double, BuildAction>();
    
    /**
     * The expressions that were explicitly specified using triples
     */
    protected List<ExplicitlySelectedValue> explicitOutputs;
    /**
     * The expressions given as plain field/expression pairs
     * (as opposed to the triples)
     */
    protected List<Entry<LocatedString, LocatedString>> fOutputExpressions;
    
    
    /**
     * An output field and the expression that fills it, waiting to be queued. Priority is the
     * index of the matching triple, or the number of rows already collected when no triple
     * matched.
     */
    private static class ExtraExpression {
        public final int priority;
        public final LocatedString field;
        public final LocatedString expression;
        
        public ExtraExpression(final int priority, final LocatedString field, final LocatedString expression) {
            this.priority = priority;
            this.field = field;
            this.expression = expression;
        }
        @Override
        public String toString() {
            return priority + ": " + field + " <- " + expression;
        }
    }
    
    /**
     * Create a pre-Longwood TargetListBuilder.
     */
    public PreLongwoodLegacyQueryTargetListBuilder(
            Loc<QueryTypecheckInfo.QueryOperation> operation,
            Loc<QueryTypecheckInfo.WriteType> writeType, 
            Loc<QueryTypecheckInfo.WriteFailMode> writeFailAction,
            Loc<QueryTypecheckInfo.WhereMode> where,
            LocatedString deltaMode, LocatedString deltaFlexMode,
            LocatedString deltaEchoInput, LocatedString deltaOutputCurrent,
            LocatedString deltaOutputOld, LocatedString deltaOutputNew,
            LocatedString deltaInputPrefix, LocatedString deltaTablePrefix,
            LocatedString deltaCurrentPrefix, LocatedString deltaOldPrefix, LocatedString deltaNewPrefix,
            LocatedString inputPrefix, LocatedString tablePrefix,
            LocatedString currentPrefix, LocatedString oldPrefix,
            LocatedString newPrefix, Schema inputSchema, Schema tableSchema,
            List<ExplicitlySelectedValue> outputTriples,
            List<Entry<LocatedString, LocatedString>> outputExpressions) {
        // A null operation is treated as a WRITE.
        operation = Util.coalesce(operation, Loc.wrap(QueryOperation.WRITE, Location.NOWHERE));
        isRead = operation.getValue() == QueryOperation.READ;
        isWrite = operation.getValue() == QueryOperation.WRITE;
        isDelete = operation.getValue() == QueryOperation.DELETE;
        whereExpr = where;
        // The write type is consulted only for writes, and a null one means INSERT; for reads and
        // deletes isInsert and isUpdate stay false.
        if (isWrite) {
            writeType = Util.coalesce(writeType, Loc.wrap(WriteType.INSERT, Location.NOWHERE));
            isInsert = writeType.getValue() == WriteType.INSERT;
            isUpdate = writeType.getValue() == WriteType.UPDATE;
        }
        
        // A null fail mode means IGNORE, so onWriteFailInsert is true only when INSERT is given.
        writeFailAction = Util.coalesce(writeFailAction, Loc.wrap(WriteFailMode.IGNORE, Location.NOWHERE));
        onWriteFailInsert = writeFailAction.getValue() == WriteFailMode.INSERT;

        this.deltaMode = deltaMode;
        this.deltaFlexMode = deltaFlexMode;
        this.deltaEchoInput = deltaEchoInput;
        this.deltaOutputCurrent = deltaOutputCurrent;
        this.deltaOutputOld = deltaOutputOld;
        this.deltaOutputNew = deltaOutputNew;
        // Missing prefixes become empty strings, so later concatenation and matching never see
        // null.
        this.deltaInputPrefix = Util.coalesce(deltaInputPrefix, LocatedString.wrap(""));
        this.deltaTablePrefix = Util.coalesce(deltaTablePrefix, LocatedString.wrap(""));
        this.deltaCurrentPrefix = Util.coalesce(deltaCurrentPrefix, LocatedString.wrap(""));
        // For every operation except delete, an empty old prefix becomes old_; a delete keeps an
        // empty one, which the old-field rules in convertDeltaModeData depend on.
        if (Util.isEmpty(deltaOldPrefix) && !isDelete) {
            this.deltaOldPrefix = LocatedString.wrap("old_");
        } else {
            this.deltaOldPrefix = Util.coalesce(deltaOldPrefix, LocatedString.wrap(""));
        }
        this.deltaNewPrefix = Util.coalesce(deltaNewPrefix, LocatedString.wrap(""));
        this.inputPrefix = Util.coalesce(inputPrefix, LocatedString.wrap(""));
        this.tablePrefix = Util.coalesce(tablePrefix, LocatedString.wrap(""));
        this.currentPrefix = Util.coalesce(currentPrefix, LocatedString.wrap(""));
        this.oldPrefix = Util.coalesce(oldPrefix, LocatedString.wrap(""));
        this.newPrefix = Util.coalesce(newPrefix, LocatedString.wrap(""));

        this.inputSchema = inputSchema;
        this.tableSchema = tableSchema;
        // Null lists become empty ones, so the size and indexOf calls below need no null checks.
        this.explicitOutputs = (outputTriples != null) ? outputTriples : new ArrayList<ExplicitlySelectedValue>();
        this.fOutputExpressions = (outputExpressions != null) ? outputExpressions : new ArrayList<Entry<LocatedString, LocatedString>>();
    }

    /**
     * Builds the target list from the legacy parameters.
     * @param result
     * @throws T The exception type thrown by the proxy
     */
    @Override
    public List<TypecheckException> buildTargetList(final Proxy<T> result) throws T {
        // These counts decide the mode; only their being zero or non-zero matters.
        final int tripleCount = explicitOutputs.size();
        final int exprCount = fOutputExpressions.size();
        
        final boolean isDeltaMode;
        // A given deltaMode turns delta mode on unless Util.isFalseString accepts it. With none
        // given, delta mode is used only when there are no triples and no expression pairs.
        if (deltaMode != null) {
            isDeltaMode = !Util.isFalseString(deltaMode);
        } else {
            // Default value
            isDeltaMode = (tripleCount == 0 && exprCount == 0);
        }
        // Create a pair of radio buttons for mutual exclusion
        boolean deltaRadioButton = false;
        boolean explicitRadioButton = false;
        // The modes exclude each other. Delta mode comes first. Explicit mode needs triples and no
        // pairs. Everything else goes to expression mode, including deltaMode false with both
        // lists empty, and pairs win over triples when both are present.
        if (isDeltaMode) {
            deltaRadioButton = true;
        } else if (exprCount != 0 || tripleCount != 0) {
            if (exprCount <= 0) {
                explicitRadioButton = true;
            }
        }
        
        if (deltaRadioButton) {
            convertDeltaModeData(result);
        } else if (explicitRadioButton) {
            convertExplicitModeData(result);
        } else {
            convertExpressionsModeData(result);
        }
        
        // Only explicit mode queues actions, and it flushes them before returning.
        assert (buildActions.isEmpty());

        // Problems are not collected here: the list is always empty, and proxy failures surface as
        // T.
        return Collections.emptyList();
    }
    
    /**
     * Converts the delta mode parameters into qualifiers for input, current, new and old.
     * 
     * @param result The variable to accumulate the results in
     * @throws T The exception type thrown if the Proxy instances throws within any of its
     *  methods.
     */
    protected void convertDeltaModeData(final Proxy<T> result) throws T {
        // Unless flex mode is given as true, the input, new and current qualifiers select ALL
        // whatever their flags say.
        final boolean preArlington = !Util.isTrue(deltaFlexMode);
        // The table prefix goes in front of the new, current and old prefixes; table prefix t_ and
        // old prefix old_ give t_old_.
        final LocatedString nonNullTablePrefix = Util.coalesce(deltaTablePrefix, LocatedString.wrap(""));

        // The qualifier takes the echo-input flag's location when that flag is present, else
        // NOWHERE.
        final LocatedString inputQualifier = LocatedString.wrap("input", Util.coalesce(new LocatedItem[]{deltaEchoInput, Location.NOWHERE}));
        // Input is dropped only in flex mode when echo input holds a non-empty value that is not
        // true; deltaFlexMode true with deltaEchoInput false gives input NONE.
        if (!asBoolean(deltaEchoInput, true) && !preArlington) {
            addQualifier(result, inputQualifier, NONE);
        } else {
            addQualifier(result, inputQualifier, ALL, Util.coalesce(deltaInputPrefix, LocatedString.wrap("")));
        }

        // Output the table fields as `new', prefixed by the table prefix and the new prefix.
        if (isWrite) {
            final LocatedString newQualifier = LocatedString.wrap("new", Util.coalesce(new LocatedItem[]{deltaOutputNew, Location.NOWHERE}));
            if (!asBoolean(deltaOutputNew, true) && !preArlington) {
                addQualifier(result, newQualifier, NONE);
            } else {
                addQualifier(result, newQualifier, ALL, LocatedString.concat(nonNullTablePrefix, deltaNewPrefix));
            }
        }
        
        // Current rows exist only for reads and new rows only for writes.
        if (isRead) {
            final LocatedString currentQualifier = LocatedString.wrap("current", Util.coalesce(new LocatedItem[]{deltaOutputCurrent, Location.NOWHERE}));
            if (!asBoolean(deltaOutputCurrent, true) && !preArlington) {
                addQualifier(result, currentQualifier, NONE);
            } else {
                addQualifier(result, currentQualifier, ALL, LocatedString.concat(nonNullTablePrefix, deltaCurrentPrefix));
            }
        }

        // Old rows exist for writes and for deletes, except a delete with where mode ALL_ROWS,
        // which gets no old qualifier at all.
        if (isWrite || (isDelete && !Loc.equalsValue(whereExpr, WhereMode.ALL_ROWS))) {
            final boolean includeOldFields;

             // The first matching rule decides. Inserts never show old fields. A pre-Arlington
             // update without insert-on-fail always does. A table prefix with empty old and new
             // prefixes shows them only for a flex-mode delete. Otherwise the output-old flag
             // decides, defaulting to true.
             if (isWrite && isInsert) {
                 includeOldFields = false;
             } else if (isWrite && isUpdate && preArlington && !onWriteFailInsert) {
                 includeOldFields = true;
             } else if (!Util.isEmpty(deltaTablePrefix) && Util.isEmpty(deltaOldPrefix) && Util.isEmpty(deltaNewPrefix)) {
                 includeOldFields = !preArlington && isDelete;
             } else {
                 includeOldFields = asBoolean(deltaOutputOld, true);
             }
                 
            final LocatedString oldQualifier = LocatedString.wrap("old", Util.coalesce(new LocatedItem[]{deltaOutputOld, Location.NOWHERE}));
            if (includeOldFields) {
                addQualifier(result, oldQualifier, ALL, LocatedString.concat(nonNullTablePrefix, deltaOldPrefix));
            } else {
                addQualifier(result, oldQualifier, NONE);
            }
        }
    }
    
    
    /**
     * Converts the explicitly selected outputs (triples) into qualifiers and extra expressions.
     */
    protected void convertExplicitModeData(final Proxy<T> result) throws T {
        // expressionsRows gathers renamed or NONE-mode field rows from all qualifiers; usedTriples
        // gathers the triples that a placed qualifier already covers.
        final ArrayList<ExtraExpression> expressionsRows = new ArrayList<ExtraExpression>();
        final List<ExplicitlySelectedValue> usedTriples = new ArrayList<ExplicitlySelectedValue>();
        // Qualifiers are tried in the order input, current, old, new, the same order the BuildStep
        // check below requires.
        addMinimalQualifier(result, "input", inputSchema, expressionsRows, usedTriples);
        if (isRead) {
            addMinimalQualifier(result, "current", tableSchema, expressionsRows, usedTriples);
        }
        
        // Here a delete gets an old qualifier even when its where mode is ALL_ROWS.
        if (isWrite || isDelete) {
            addMinimalQualifier(result, "old", tableSchema, expressionsRows, usedTriples);
        }
        
        if (isWrite) {
            addMinimalQualifier(result, "new", tableSchema, expressionsRows, usedTriples);
        }
        
        // Triples that no placed qualifier covers become extra expressions at their own index; the
        // linked set keeps list order and drops duplicates.
        final LinkedHashSet<ExplicitlySelectedValue> unusedTriples = new LinkedHashSet<ExplicitlySelectedValue>();
        unusedTriples.addAll(explicitOutputs);
        unusedTriples.removeAll(usedTriples);
        
        createBuildersForExplicitlySpecifiedOutputs(result, unusedTriples);
        
        // Rows are keyed by their priority, so a renamed field lands at the index of the triple
        // that named it.
        for (final ExtraExpression row : expressionsRows) {
            buildActions.put((double)row.priority, new BuildAction() {
                @Override
                public BuildStep getBuildStep() {
                    return BuildStep.ADDITIONAL;
                }

                @Override
                public void build() throws T {
                    result.addExtraExpression(TargetListParams.Action.INCLUDE, row.field, row.expression);
                }
            });
        }

        /* Check that, in priority order, the build actions follow the order of the build steps. */
        boolean wellOrdered = true;
        // NONE has order 0, so any first step passes.
        BuildStep step = BuildStep.NONE;
        for (final BuildAction b : buildActions.values()) {
            final BuildStep next = b.getBuildStep();                
            // An extra expression keyed 0 followed by an input qualifier keyed 0.9 gives
            // ADDITIONAL then INPUT, and the check fails here.
            if (!next.canLegallyFollow(step)) {
                wellOrdered = false;
                break;
            }
            step = next;
        }

        /* Otherwise fall back to building only the explicitly specified outputs. */
        if (!wellOrdered) {
            // The fallback drops every qualifier and derived row and emits each enabled triple as
            // an extra expression in list order, so the proxy gets no qualifier call at all.
            buildActions.clear();
            createBuildersForExplicitlySpecifiedOutputs(result, explicitOutputs);
        }
        
        
        // Flushing in ascending key order sends each qualifier just before the triple it starts
        // at, and everything else in triple-index order.
        flushQueuedBuildActions();
    }
    
    /**
     * Disabled triples are skipped. Each enabled one is keyed by its indexOf position in
     * explicitOutputs, so equal triples share the first index.
     */
    private void createBuildersForExplicitlySpecifiedOutputs(final Proxy<T> result,
            final Collection<ExplicitlySelectedValue> triples) {
        for (final ExplicitlySelectedValue t : triples) {
            if (!Util.isTrue(t.enabled)) {
                continue;
            }
            
            final int priority = explicitOutputs.indexOf(t);
            buildActions.put((double)priority, new BuildAction() {
                @Override
                public BuildStep getBuildStep() {
                    return BuildStep.ADDITIONAL;
                }

                @Override
                public void build() throws T {
                    result.addExtraExpression(TargetListParams.Action.INCLUDE, t.name, t.value);
                }
            });
        }
    }
    
    /**
     * The one-element arrays act as out parameters for the chosen selection and prefix. The second
     * conversion then records which triples the chosen layout consumes.
     */
    private void addMinimalQualifier(final Proxy<T> result,
            final String qualifier, final Schema schema,
            final ArrayList<ExtraExpression> expressionsRows,
            final List<ExplicitlySelectedValue> usedTriples)
    throws T {
        final Selection[] selection = new Selection[1];
        final String[] prefix = new String[1];
        choosePrefixAndAllNoneChoiceThatMinimizesTableRows(qualifier, schema, selection, prefix);
        
        final List<ExplicitlySelectedValue> possiblyUsedTriples = new ArrayList<ExplicitlySelectedValue>();
        
        final ArrayList<QualifierModifier> tableRows = new ArrayList<QualifierModifier>();
        convertOutputExpressionParamsToRows(qualifier, schema, selection[0], prefix[0], tableRows, expressionsRows, possiblyUsedTriples);
        /* Determine if the matched triples are contiguous in the explicit outputs; if they are not,
         * the priority is set to -1 and no qualifier is added. */
        int priority = buildActions.size();
        // With no matched triple the key is the number of actions already queued, and only
        // qualifiers are queued at this point; the second placed qualifier therefore gets 1 - 0.1
        // = 0.9.
        if (!possiblyUsedTriples.isEmpty()) {
            final Iterator<ExplicitlySelectedValue> iter = possiblyUsedTriples.iterator();
            priority = explicitOutputs.indexOf(iter.next());
            // Matched triples arrive in schema field order and must sit at consecutive rising
            // indexes. Indexes 2, 3, 4 give priority 2, while 2, 4 or 3, 2 give -1.
            for (int i = priority + 1; iter.hasNext(); ++i) {
                final int n = explicitOutputs.indexOf(iter.next());
                if (n != i) {
                    priority = -1;
                    break;
                }
            }
        }
        
        // A qualifier is queued only when it is placed in order and selects something: ALL, or
        // NONE with at least one modifier row. Its triples are marked used only then, so unplaced
        // ones are emitted one by one later. Its expression rows stay in expressionsRows either
        // way.
        if (priority != -1 && (selection[0] != Selection.NONE || !tableRows.isEmpty())) {
            final Location loc = Location.superSet(possiblyUsedTriples);
            // Subtracting QUALIFIER_EPSILON puts the qualifier just before the triple at its
            // priority; priority 2 is keyed 1.9.
            buildActions.put(priority - QUALIFIER_EPSILON, new BuildAction() {
                @Override
                public BuildStep getBuildStep() {
                    // The build step is named after the qualifier.
                    return Util.extractEnum(BuildStep.class, qualifier);
                }

                @Override
                public void build() throws T {
                    // prefix[0] and selection[0] are read when the action runs, after the choice
                    // has been made.
                    result.addQualifier(LocatedString.wrap(qualifier, loc), LocatedString.wrap(prefix[0], loc), LocatedString.wrap("", loc), selection[0], tableRows);
                }
            });
            usedTriples.addAll(possiblyUsedTriples);
        }
    }
    
    /**
     * Chooses the prefix and the ALL/NONE selection that give the fewest table and expression
     * rows in total; on a tie, the choice with more table rows wins.
     */
    private void choosePrefixAndAllNoneChoiceThatMinimizesTableRows(final String itemName,
            final Schema relevantSchema,
            final Selection[] out_selection, final String[] out_prefix) {
        // These scratch lists are cleared for each candidate and never leave this method.
        final ArrayList<QualifierModifier> tableRows = new ArrayList<QualifierModifier>();
        final ArrayList<ExtraExpression> expressionsRows = new ArrayList<ExtraExpression>();

        int minRowCount = Integer.MAX_VALUE;
        int minRowCountsNumberOfTableRows = -1;

        // Four prefixes times two selections give eight trial conversions.
        final String[] prefixes = getPossiblePrefixesForItem(itemName);
        final Selection[] selectionOptions = { ALL, NONE };
        for (final String prefix : prefixes) {
            for (final Selection selection : selectionOptions) {
                tableRows.clear();
                expressionsRows.clear();
                convertOutputExpressionParamsToRows(itemName, relevantSchema, selection, prefix,
                                                    tableRows, expressionsRows, null);
                final int rowCount = tableRows.size() + expressionsRows.size();
                // Starting from Integer.MAX_VALUE, the first candidate always wins, so both out
                // arrays are always filled. Example: fields a, b, c with enabled triples a <-
                // input.a and b <- input.b and an empty input prefix. ALL with "" costs one row
                // (REMOVE c), while NONE with "" costs two (INCLUDE a, INCLUDE b), so ALL wins.
                if (rowCount < minRowCount) {
                    out_selection[0] = selection;
                    out_prefix[0] = prefix;
                    minRowCount = rowCount;
                    minRowCountsNumberOfTableRows = tableRows.size();
                } else if (rowCount == minRowCount && tableRows.size() > minRowCountsNumberOfTableRows) {
                    out_selection[0] = selection;
                    out_prefix[0] = prefix;
                    minRowCount = rowCount;
                    minRowCountsNumberOfTableRows = tableRows.size();
                }
            }
        }
    }

    /**
     * Convert an instruction of the form "put all of the columns in item ITEM with prefix PREFIX."
     */
    protected void convertOutputExpressionParamsToRows(final String itemName,
            final Schema relevantSchema, final Selection selection,
            final String outputFieldPrefix,
            final ArrayList<QualifierModifier> out_tableRows,
            final ArrayList<ExtraExpression> out_expressionsRows,
            final List<ExplicitlySelectedValue> usedTriples) {
        // With a null schema every trial yields zero rows. The first candidate, the configured
        // prefix with ALL, therefore wins, and addMinimalQualifier still queues the qualifier as
        // ALL.
        if (relevantSchema == null) {
            return;
        }

        // Fields that no triple mentions are kept only when there are no triples at all. Explicit
        // mode is entered only with triples, so from there such fields are left out.
        final boolean includeFieldIfUnknown = explicitOutputs.size() == 0;
        
        for (final Field field : relevantSchema.fields()) {
            final String sourceFieldName = field.getName();

            ExplicitlySelectedValue matchedTriple = null;
            // An unmatched field is ranked by the number of expression rows so far; a matched one
            // takes its triple's index.
            int priority = out_expressionsRows.size();
            
            LOOK_FOR_TRIPLE:
            for (int i = 0; i < explicitOutputs.size(); ++i) {
                final ExplicitlySelectedValue triple = explicitOutputs.get(i);
                if (matchPrefixAndFieldWithValue(itemName, sourceFieldName, LocatedString.unwrap(triple.value))) {
                    matchedTriple = triple;
                    priority = i;
                    if (usedTriples != null) {
                        usedTriples.add(triple);
                    }
                    break LOOK_FOR_TRIPLE;
                }
            }
            
            // Default values, if no matching triple was found
            final boolean includeFieldInOutput;
            final LocatedString outputFieldName;
            if (matchedTriple != null) {
                // A matched triple's enabled flag decides; an empty flag falls back to
                // includeFieldIfUnknown.
                includeFieldInOutput = asBoolean(matchedTriple.enabled, includeFieldIfUnknown);
                outputFieldName = matchedTriple.name;
            } else {
                includeFieldInOutput = includeFieldIfUnknown;
                // An unmatched field keeps its configured prefix in its output name.
                outputFieldName = LocatedString.wrap(this.prefixForItem(itemName) + sourceFieldName);
            }
            
            // The first name is the expression that reads the field, e.g. old.x; the second is the
            // name the qualifier itself would give it, e.g. old_x with prefix old_.
            final String prefixedSourceFieldName = itemName + "." + sourceFieldName;
            final String impliedOutputFieldName = outputFieldPrefix + sourceFieldName;
            
            // Under ALL, a field costs a REMOVE when excluded, or a REMOVE plus an expression when
            // renamed. Under NONE, it costs an INCLUDE when kept under the implied name, or an
            // expression when renamed. For ALL, prefix old_ and triple prev_x <- old.x, the result
            // is REMOVE x plus prev_x <- old.x.
            if (selection.equals(Selection.ALL)) {
                if (includeFieldInOutput) {
                    // Included when ALL, but explicit triple indicates different name
                    if (!Util.equalsWithCase(outputFieldName,  impliedOutputFieldName)) {
                        out_tableRows.add(new QualifierModifier(TargetListParams.Action.REMOVE,
                                                                LocatedString.wrap(sourceFieldName)));
                        out_expressionsRows.add(new ExtraExpression(priority, outputFieldName, LocatedString.wrap(prefixedSourceFieldName)));
                    }
                } else {
                    // Not included when ALL, so remove it
                    out_tableRows.add(new QualifierModifier(TargetListParams.Action.REMOVE,
                            LocatedString.wrap(sourceFieldName)));
                }
            } else {
                // selection is NONE
                if (includeFieldInOutput) {
                    if (Util.equalsWithCase(outputFieldName, impliedOutputFieldName)) {
                        // Simple include
                        out_tableRows.add(new QualifierModifier(TargetListParams.Action.INCLUDE,
                                                                LocatedString.wrap(sourceFieldName)));
                    } else {
                        // Output under a different name than the implied one
                        out_expressionsRows.add(new ExtraExpression(priority, outputFieldName, LocatedString.wrap(prefixedSourceFieldName)));
                    }
                }
            }
        }
    }
    
    /**
     * Matching is exact, case-sensitive String equality. For the input item, input1.<field> also
     * matches, so input1.price matches field price of input.
     */
    public static boolean matchPrefixAndFieldWithValue(final String prefix, final String field, final String value) {
        if (value.equals(prefix + "." + field)) {
            return true;
        } else {
            // The input may also be referred to as `input1'.
            if (prefix.equals("input")) {
                return value.equals("input1" + "." + field);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Selects no fields of the qualifiers and outputs the plain field/expression pairs instead.
     * @throws T 
     */
    protected void convertExpressionsModeData(final Proxy<T> result) throws T {
        // Each qualifier the operation has is added with NONE and no modifiers: read gets current,
        // write gets old and new, delete gets old.
        addQualifier(result, LocatedString.wrap("input"), Selection.NONE);
        if (isRead) {
            addQualifier(result, LocatedString.wrap("current"), Selection.NONE);
        } else if (isWrite) {
            addQualifier(result, LocatedString.wrap("old"), Selection.NONE);
            addQualifier(result, LocatedString.wrap("new"), Selection.NONE);
        } else if (isDelete) {
            addQualifier(result, LocatedString.wrap("old"), Selection.NONE);
        }

        // Pairs go straight to the proxy in list order, bypassing the build-action queue.
        for (final Map.Entry<LocatedString, LocatedString> pair : fOutputExpressions) {
            result.addExtraExpression(TargetListParams.Action.INCLUDE, pair.getKey(), pair.getValue());
        }
    }

    /**
     * Each call passes an empty third string and a fresh, empty modifier list.
     */
    protected void addQualifier(final Proxy<T> result,
                                      final LocatedString name,
                                      final Selection selection,
                                      final LocatedString prefix) throws T {
        result.addQualifier(name, prefix, LocatedString.wrap(""), selection,
                            new ArrayList<QualifierModifier>());
    }

    /**
     * An empty-prefix shorthand; every use in this class selects NONE.
     */
    protected void addQualifier(final Proxy<T> result,
            final LocatedString name,
            final Selection selection) throws T {
        addQualifier(result, name, selection, LocatedString.wrap(""));
    }

    /**
     * @return an array of strings holding the candidate output prefixes for the
     * given item (input, current, old or new), the configured prefix first.
     */
    private String[] getPossiblePrefixesForItem(final String item) {
        // Candidates are tried in this order, so the configured prefix wins a full tie; the final
        // empty string tries unprefixed names.
        if (item.equals("input")) {
            return new String[] { Loc.unwrap(this.inputPrefix), "input_", "input1_", "" };
        } else if (item.equals("current")) {
            return new String[] { Loc.unwrap(this.tablePrefix) + this.currentPrefix, "current_", "table_current_", "" };
        } else if (item.equals("old")) {
            return new String[] { Loc.unwrap(this.tablePrefix) + this.oldPrefix, "old_", "table_old_", "" };
        } else if (item.equals("new")) {
            return new String[] { Loc.unwrap(this.tablePrefix) + this.newPrefix, "new_", "table_new_", "" };
        } else {
           throw new IllegalArgumentException("Parameter must be one of QtParams.{INPUT,CURRENT,OLD,NEW}");
        } 
    }
    
    /**
     * Returns the configured output prefix for the given item.
     */
    protected LocatedString prefixForItem(final String inputCurrentOldOrNew) {
        // Joins the located table and item prefixes; table prefix t_ and old prefix o_ give t_o_
        // for old.
        final LocatedString prefix;
        if (inputCurrentOldOrNew.equals("input")) {
            prefix = this.inputPrefix;
        } else if (inputCurrentOldOrNew.equals("current")) {
            prefix = LocatedString.concat(this.tablePrefix, this.currentPrefix);
        } else if (inputCurrentOldOrNew.equals("old")) {
            prefix = LocatedString.concat(this.tablePrefix, this.oldPrefix);
        } else if (inputCurrentOldOrNew.equals("new")) {
            prefix = LocatedString.concat(this.tablePrefix, this.newPrefix);
        } else {
           throw new IllegalArgumentException("Parameter must be one of QtParams.{INPUT,CURRENT,OLD,NEW}");
        }
        
        return prefix;
    }

    /**
     * Converts a string to a boolean value but provides an alternative for empty strings.
     * @param s The string to convert
     * @param defaultValue The value to use if s is null or an empty string
     * @return The boolean value represented by s, or defaultValue if s isn't specified.
     */
    private static boolean asBoolean(final CharSequence s, final boolean defaultValue) {
        // A non-empty string counts as true only if Util.isTrueString accepts it; any other
        // non-empty value counts as false.
        if (Util.isEmpty(s)) {
            return defaultValue;
        } else {
            return Util.isTrueString(s);
        }
    }
    
    /**
     * Flushes, in sequential order, any pending actions on the target queue,
     * which is the builder API.
     * @throws T The exception type thrown if the Proxy instances throws within any of its
     *  methods.
     */
    private void flushQueuedBuildActions() throws T {
        // Actions run in ascending key order; if one throws, clear is not reached and the actions
        // stay queued.
        for (final BuildAction b : buildActions.values()) {
            b.build();
        }
        buildActions.clear();
    }
    
    /**
     * Being less than 1, this puts key i - 0.1 strictly between the integer keys i - 1 and i.
     */
    private static final double QUALIFIER_EPSILON = 0.1;
    
}
