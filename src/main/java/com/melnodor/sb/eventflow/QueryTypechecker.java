/*
 * Typechecks a query-table operator's parameters and builds the typecheck info that describes a
 * read, write or delete against one query table. doTypecheck first resolves the table and upgrades
 * legacy target-list parameters. It then dispatches on the operation: reads and deletes bind
 * output expressions (scalar or aggregate), choose a query plan and compute fallback values, while
 * writes bind key, insert, update and fallback expressions plus outputs. The table, the
 * parameters, the warning sink and the output schema live in fields that almost every helper
 * reads, so qt and params must be set before any helper runs. Errors are recorded through
 * errorIfTrue and getErrors(), and checking usually goes on after an error.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AmbiguousRefException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.PreLongwoodLegacyQueryTargetListBuilder;
import com.melnodor.sb.expr.PreLongwoodLegacyUtil;
import com.melnodor.sb.expr.PreMassAveLegacyQueryInsertUpdateBuilder;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListBindingQualifierTracker;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CStringType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.StringTypeConversion;
import com.google.common.collect.Sets;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.RangeBoundOp;
import com.melnodor.sb.qt.gen.RangeBoundSpec;
import com.melnodor.sb.qt.gen.SortPlan;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.OutputSchemaContainer;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.ReadDeleteQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TruncateQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.AmbiguousFieldRefWarningForQueryTable;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.license.LicenseHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks query operators that read, write or delete rows of a query table.
 */
@TypeChecker("query")
public class QueryTypechecker extends OpTypechecker {

  /**
   * Qualifier under which the input tuple's fields are visible in every expression context built
   * here, and the target-list name used when a caller passes none.
   */
  public static final String DEFAULT_QUALIFIER = "input";

  /** The query op's parameters, set during doTypecheck(). */
  private QueryOperatorParamsIr params;

  /** The query op's output schema, set during typecheck. */
  private final OutputSchemaContainer outputSchemas = new OutputSchemaContainer();

  /** Query table instance that the query is operating on. */
  private AppQueryTable qt;

  /** App model, used for reporting warnings. */
  private App app;

  /** Returns a prefix for typechecking error messages, or the empty string.  Useful for parameters. */
  private String getErrorPrefix() {
    // Empty when no table has been resolved, so messages produced before or without a table carry
    // no prefix; otherwise the prefix names the table for the error text that follows.
    if (qt != null)
      return MessageFormat.format("Query of table {0}:", qt.describeForError());
    else
      return "";
  }

  /**
   * Lower specs read each field's lower operation and lower bound, and only ops in LOWER_OPS pass
   * the permitted check.
   */
  private RangeBoundSpec[] createLowerRangeSpec(TableIndex index, QueryOperatorParamsIr.FieldSpec lowerBoundSpec) {
    return createRangeBoundSpec(index, lowerBoundSpec, "lowerbound", true, RangeBoundOp.LOWER_OPS);
  }

  /**
   * Upper specs read the upper operation and bound; an upper NONE borrows the lower bound inside
   * createRangeBoundSpec.
   */
  private RangeBoundSpec[] createUpperRangeSpec(TableIndex index, QueryOperatorParamsIr.FieldSpec upperBoundSpec) {
    return createRangeBoundSpec(index, upperBoundSpec, "upperbound", false, RangeBoundOp.UPPER_OPS);
  }

  /**
   * Builds one RangeBoundSpec per field, matched by loop position to the index's key fields, so
   * the field spec must list the key fields in index order. errorIfTrue returns true when its
   * condition is false, and several blocks here run only in that case.
   */
  private RangeBoundSpec[] createRangeBoundSpec(TableIndex index, QueryOperatorParamsIr.FieldSpec spec, String type, boolean lower, EnumSet<RangeBoundOp> permittedOps) {
    Schema keySchema = index.getKeySchema();
    // The count check records an error but does not stop; the array is still sized from the spec,
    // not from the key schema, and the loop runs over every given field.
    errorIfTrue(spec.size() != keySchema.getFieldCount(), spec, getErrorPrefix() + "Wrong number of key fields provided.");
    RangeBoundSpec[] specs = new RangeBoundSpec[spec.size()];
    int i = 0;
    for (QueryOperatorParamsIr.Field field : spec) {
      LocatedString opString = lower ? field.getRange().getLowerOperation() : field.getRange().getUpperOperation();
      RangeBoundOp op = RangeBoundOp.fromParamValue(opString);
      LocatedString fieldName = field.getFieldName();
      LocatedString fieldValue = lower ? field.getRange().getLowerBound() : field.getRange().getUpperBound();
      // A present op runs the empty block and the loop goes on; a missing op records an error and
      // returns the array filled so far, with later slots left null.
      if (errorIfTrue(op == null,
                      field.getRange().getUpperOperation(),
                      Msg.format("No {0} range operation specified", type)))
      { /* skip */ } else {
        return specs;
      }
      // An op outside permittedOps is reported but still used below, so a spec is built for it
      // anyway.
      errorIfTrue(!permittedOps.contains(op), opString.getLocation(), Msg.format("Invalid querytable {0} range operation: {1}", type, Util.quote(op)));
      Schema.Field keyField = null;
      try {
        // Positional lookup: key position i must hold fieldName. For query fields (b, a) against
        // index (a, b), position 0 fails and the message names b as field 1 in the query but a in
        // the index.
        keyField = index.findMatchingIndexField(fieldName, i);
        errorIfTrue(keyField == null,
                    fieldName,
                    getErrorPrefix() + MessageFormat.format("Fields are not in the right order. Field {0} is {1} in the query but {2} in the index",
                                           (i + 1),
                                           fieldName,
                                           index.getOriginalField(i)));
      } catch (ExprException e) {
        // A lookup exception leaves keyField null, which skips the type check below and gives this
        // spec an empty field name.
        getErrors().error(e);
        // continue
      }
      CExpr bound = null;
      // Begin/end ops have no bound and NONE takes its bound from the lower side, so any text in
      // this field's own value is an error for them.
      if (op.isBeginEnd() || op == RangeBoundOp.NONE) {
        errorIfTrue(fieldValue.length() > 0, fieldName, getErrorPrefix() + Msg.format("Cannot set expression with operation {0}", Util.quote(op)));
      }
      // For begin/end ops the spec's bound stays null.
      if (op.isBeginEnd()) {
        // There is no bound expression
      } else {
        LocatedString boundStr;
        // An upper NONE is only valid after a lower EQ or EQ_NOT_NULL, and its bound is parsed
        // from the lower bound text. For field a with lower EQ "5" and upper NONE, both the lower
        // and the upper spec bound a by an expression parsed from "5".
        if (op == RangeBoundOp.NONE) {
          RangeBoundOp lowerOp = RangeBoundOp.fromParamValue(field.getRange().getLowerOperation());
          errorIfTrue(lowerOp != RangeBoundOp.EQ && lowerOp != RangeBoundOp.EQ_NOT_NULL,
                      spec,
                      getErrorPrefix() + "Operation NONE must be paired with operation EQ");
          boundStr = field.getRange().getLowerBound();
        } else {
          boundStr = fieldValue;
        }

        try {
          // Each bound gets a fresh context with metadata count 0, so bounds can refer to input
          // fields under the "input" qualifier but not to table rows.
          ExprContext ctxt = basicExprContext(0);
          // Parse the bound and check that it can be converted to the key field's type
          bound = ctxt.parse(boundStr, new ParseDescriptor("value expression for fkey"));
          // The type comparison needs a resolved key field; when the lookup failed the bound is
          // stored with its parsed type.
          if (keyField != null) {
            CType boundType = bound.getType();
            CType keyType = CUtil.toCType(keyField);
            // The coercion block runs only when the bound can be coerced, so an incompatible bound
            // is reported and stored uncoerced.
            if (errorIfTrue(!Coercer.canCoerce(boundType, keyType),
                            field.getFieldName(),
                            getErrorPrefix() + Msg.format("Cannot use a value of type \"{0}\" as a range bound for field \"{1}\" of type \"{2}\"",
                                                   boundType.toStringExternal(),
                                                   keyField.getName(),
                                                   keyType.toStringExternal())))
            {
              // Coerce the bound to the key field's type
              bound = Coercer.coerce(bound, keyType);
            }
          }
        } catch (ExprException e) {
          getErrors().error(e);
        }
      }

      // specs[i] matches key field i of the index because i advances only here, once per field.
      specs[i] = new RangeBoundSpec(field, bound, op, keyField == null ? "" : keyField.getName());
      i++;
    }
    return specs;
  }

  /** Whether a parameter value is required. */
  private static final class Req {
    /** value is optional */
    private static final Req OPTIONAL = new Req();
    /** value is required */
    private static final Req REQUIRED = new Req();
  }

  /**
   * Each call builds a new context on input port 0 under DEFAULT_QUALIFIER; callers then add table
   * tuples, "old" or null fields to their own copy, so no two parses share added references.
   * Callers pass 0, 2 or 4, handed unchanged to QueryMetaData.addFieldReferences; a failure there
   * is recorded and the context is still returned.
   */
  private ExprContext basicExprContext(int metaDataOperations) {
    ExprContext newCtxt = ctxt.newExprContextForInput(INPUT(0), DEFAULT_QUALIFIER);
    try {
      QueryMetaData.addFieldReferences(qt, newCtxt, metaDataOperations);
    } catch (ExprException e) {
      getErrors().error(e);
    }
    return newCtxt;
  }

  /** Parse and type-check the given expressions in the given map. */
  private NamedSimpleExprBinding keyExprs(AppQueryTable item, NamedValueMapIr keyMap, ExprContext ctxt, Req req, TableIndex index) {
    // One slot per map entry. A failing entry is reported and does not advance i, so unfilled
    // slots stay null at the end of the array; consumers such as typecheckExprsAgainstSchema and
    // validateKey skip null entries.
    TargetedSimpleExpr[] ret = new TargetedSimpleExpr[keyMap.size()];
    int i = 0;
    for (Map.Entry<LocatedString, LocatedString> entry : keyMap.entrySet()) {
      try {
        // With an index the expression is typed to the indexed field; without one it keeps its
        // parsed type and is only checked later against a key schema.
        if (index != null) {
          // The index creates the expression so that the value is typed to match the indexed field.
          ret[i++] = index.createNamedExpr(entry.getKey(), entry.getValue(), ctxt);
        } else {
          CExpr expr = ctxt.parse(entry.getValue());
          ret[i++] = expr.createNamedSimpleExpr(entry.getKey());
        }
      } catch (TypecheckException e) {
        getErrors().error(e);
      }
    }

    // ret.length is the map size, not the number of parsed entries, so REQUIRED fails only for an
    // empty map. this.ctxt is the operator's typechecking context, whose name opens the message,
    // not the ctxt parameter.
    errorIfTrue(req == Req.REQUIRED && ret.length == 0, getLocation(), Msg.format("{0}: Missing parameter \"{1}\"", this.ctxt.getName(), keyMap.getName()));

    return new NamedSimpleExprBinding(item, ret);
  }

  /** Parse and type-check the given expressions in the given map. */
  private NamedSimpleExprBinding valueExprs(TupleItem item, NamedValueMapIr primaryKey, TargetListIr irTargetList, ExprContext ctxt, Loc<QueryTypecheckInfo.WriteType> writeType, Schema goalSchema, String targetListName) throws ExprException {
    // Convenience overload: one context serves both key and target-list expressions, the core
    // overload makes its own error collector, and warnings go straight to the app instead of being
    // returned.
    return valueExprs(item, primaryKey, ctxt, irTargetList, ctxt, writeType, goalSchema, null, false, null, targetListName);
  }

  /**
   * Builds one expression per visible table field: the user's target list and the primary key
   * expressions override a background of defaults (the old field values for updates, nulls otherwise).
   *
   * @param inputAndTableCtxt context for the target list expressions.
   * @param inputOnlyCtxt context for the primary key expressions.
   */
  private NamedSimpleExprBinding valueExprs(TupleItem item,
                                            TargetList targetList,
                                            NamedValueMapIr primaryKey,
                                            ExprContext inputAndTableCtxt,
                                            ExprContext inputOnlyCtxt,
                                            Req req,
                                            Loc<QueryTypecheckInfo.WriteType> writeType,
                                            TypecheckErrors error,
                                            String targetListname) throws ExprException {

    // A caller that passes null still gets a private collector, so the user's target list can be
    // checked and aborted on before anything else is built.
    if (error == null) {
      error = new TypecheckErrors();
    }

    try {
      Schema visibleSchema = qt.getVisibleSchema();
      TargetList.BindContext bindContext = new TargetList.BindContext();
      // The user's target list is bound first; throwFirstError stops here on its first error, so
      // no key or default expressions are built for a broken list.
      TargetListBindingQualifierTracker userExprState = targetList.buildStateTracker(inputAndTableCtxt, error);
      error.throwFirstError();

      TargetList primaryKeyTarget = new TargetList(getLocation());
      // The key map may match the primary index, a secondary one or none; RETURN_NULL keeps
      // findIndex silent on a miss, and the key values are then parsed with their own types.
      TableIndex index = findIndex(primaryKey.keySet(), FindIndexMiss.RETURN_NULL);
      for (Map.Entry<LocatedString, LocatedString> entry : primaryKey.entrySet()) {
        SBExpr expr;
        if (index != null) {
          // The index creates the expression so that the value is typed to match the indexed field.
          expr = index.createNamedExpr(entry.getKey(), entry.getValue(), inputOnlyCtxt);
        } else {
          expr = inputOnlyCtxt.parse(entry.getValue());
        }
        // Key expressions go into their own target list so they can be merged over the others
        // below.
        primaryKeyTarget.setField(ExprUtil.parseAsTarget(entry.getKey()), expr);
      }

      TargetListBindingQualifierTracker primaryKeyState = primaryKeyTarget.buildStateTracker(inputOnlyCtxt);

      // For updates the old row supplies the defaults, so "old" must resolve in the target-list
      // context; it is added only if a caller has not already added it.
      if (Loc.unwrap(writeType) == QueryTypecheckInfo.WriteType.UPDATE) {
        if (!inputAndTableCtxt.hasTuple("old")) {
          // Make the old tuple available for the default expressions
          inputAndTableCtxt.addFieldReferences("old", qt.getOldTupleItem());
        }
      }
      TargetList backgroundTarget = new TargetList(getLocation());
      inputAndTableCtxt.setIgnoreWarning(true);
      // One default per visible field: for an update the text "old.<field>", e.g. "old.qty" for
      // field qty, falling back to a typed null if it does not parse; otherwise a typed null.
      // Warnings are ignored while these generated references are parsed and switched back on
      // afterwards.
      for (Schema.Field f : visibleSchema) {
        CType type = CUtil.toCType(f);
        String fieldName = f.getName();
        CExpr defaultExpr;
        if (Loc.unwrap(writeType) == QueryTypecheckInfo.WriteType.UPDATE) {
          String val = "old" + "." + fieldName;
          // Fall back to a null value if the old field cannot be resolved
          try {
            defaultExpr = inputAndTableCtxt.parse(val, new ParseDescriptor(val));
          } catch (ExprException e) {
            // Default to something
            Msg.debug2("We should find all values, did not find " + val);
            defaultExpr = type.createNullValue();
          }
        } else {
          defaultExpr = type.createNullValue();
        }
        backgroundTarget.includeField(new NamedAsTarget(LocatedString.wrap(fieldName, getLocation())), defaultExpr);
      }
      inputAndTableCtxt.setIgnoreWarning(false);

      // Merge order sets precedence: background defaults first, then the user's list overwrites
      // them, then key expressions overwrite both. For table (id, name, qty) on an update where
      // the user sets name and the key sets id, the result is id from the key, name from the user
      // and qty from old.qty.
      TargetListBindingQualifierTracker state = backgroundTarget.buildStateTracker(inputAndTableCtxt);
      state.collectSubState(userExprState, TargetListBindingQualifierTracker.SubstateConflict.OVERWRITE);
      state.collectSubState(primaryKeyState, TargetListBindingQualifierTracker.SubstateConflict.OVERWRITE);
      // Output expressions follow the visible schema. A null target-list name becomes
      // DEFAULT_QUALIFIER, and an unnamed table is labelled "query-table".
      List<TargetedExpr> exprs = state.buildOutputExprs(getLocation(),
                                              visibleSchema,
                                              bindContext,
                                              targetListname == null ? DEFAULT_QUALIFIER : targetListname,
                                              qt.getName() == null ? "query-table" : qt.getName());
      state.throwFirstError();
      
      List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>();
      for (TargetedExpr agg : exprs) {
        // Written field values must be per-row, so the first aggregate in the merged list is
        // thrown as a semantic error.
        if (!agg.isSimpleExpr()) {
          throw new SemanticValidationException(agg.getLocation(),
              MessageFormat.format("Expected a simple expression; \"{0}\" is an aggregate expression", agg.getStringRep()));
        }
        ret.add((TargetedSimpleExpr)agg);
      }
      errorIfTrue(req == Req.REQUIRED && ret.size() == 0, getLocation(), Msg.format("{0}: Missing parameter \"{1}\"", ctxt.getName(), primaryKey.getName()));
      return new NamedSimpleExprBinding(item, ret, bindContext);
    } catch (ExprException e) {
      // ExprExceptions reach the caller, which reports them; other typecheck errors are recorded
      // here and an empty binding lets callers continue.
      throw e;
    } catch (TypecheckException e) {
      getErrors().error(e);
      return new NamedSimpleExprBinding(item, new TargetedSimpleExpr[0]);
    }

  }

  /**
   * Used only when the table schema has auto-increment fields; each field name and expression pair
   * goes through the table schema's rewrite, whose result replaces the expression text.
   */
  private class AutoIncrRewriter implements TargetList.TargetListFieldRewriter {

    @Override
    public LocatedString rewrite(LocatedString fieldName, LocatedString fieldExpr) {
      return qt.getTableSchema().rewrite(qt.getName(), fieldName, fieldExpr);
    }

  }

  /** Parse and type-check the given expressions in the given map. */
  private NamedSimpleExprBinding valueExprs(TupleItem item,
                                            NamedValueMapIr key,
                                            ExprContext inputOnlyCtxt,
                                            TargetListIr irTargetList,
                                            ExprContext inputAndTableCtxt,
                                            Loc<QueryTypecheckInfo.WriteType> writeType,
                                            Schema goalSchema,
                                            TypecheckErrors errors,
                                            boolean returnWarnings,
                                            Set<Warning> warnings,
                                            String targetListName) throws ExprException {
    TargetList.TargetListFieldRewriter rewriter = qt.getTableSchema().hasAutoIncrs() ? new AutoIncrRewriter() : null;
    // Parsing against goalSchema decides which fields the list may address; goalSchema is the
    // table schema minus key fields, or null for read fallbacks. Parse errors go to the operator's
    // errors, not to the supplied collector.
    TargetList targetList = TargetList.parse(irTargetList, goalSchema, getErrors(), rewriter);
    NamedSimpleExprBinding targetListBinding = valueExprs(item, targetList, key,  inputAndTableCtxt, inputOnlyCtxt,
                                                         Req.OPTIONAL, writeType, errors, targetListName);
    // Warnings compare the bound fields with goalSchema. With returnWarnings the caller collects
    // them in its own set, as handleInsertUpdate does across two attempts; otherwise each is added
    // to the app here.
    Set<Warning> collectedWarnings = checkForTargetlistWarnings(key, irTargetList, goalSchema, targetListBinding);
    if (returnWarnings) {
      warnings.addAll(collectedWarnings);
    } else {
      for (Warning w : collectedWarnings) {
        app.addWarning(w);
      }
    }
    // Re-wraps the same expressions as a one-row two-dimensional array and keeps the bind context,
    // so later checks can still see which fields were bound.
    return new NamedSimpleExprBinding(item, targetListBinding.getBindContext(), new TargetedSimpleExpr[][] { targetListBinding.getExprs() });
    
  }

  /*
   * Warns about fields set in the additional expressions that are not in the goal schema:
   * primary key fields (whose setting is ignored, except in the fallback list) and fields
   * missing from the table schema (which are dropped).
   */
  private Set<Warning> checkForTargetlistWarnings(NamedValueMapIr primaryKey, TargetListIr irTargetList, Schema goalSchema, NamedSimpleExprBinding targetListBinding) {
    // Without a goal schema or bind context nothing is checked, so read fallbacks parsed with a
    // null goal schema never produce warnings here.
    TargetList.BindContext bindContext = targetListBinding.getBindContext();
    Set<Warning> warnings = new HashSet<>();
    if (goalSchema != null && bindContext != null) {
      Map<String, LocatedItem> fieldMap = bindContext.getFieldMap();
      for (String fieldName : fieldMap.keySet()) {
        // Only bound fields outside the goal schema count: key fields, which the goal schema
        // excludes, or names the table lacks. For key id, setting id in the additional expressions
        // warns that it is ignored; setting color on a table without color warns that it is
        // dropped. Each matching additional expression gets its own warning.
        if (!goalSchema.hasField(fieldName)) {
          for (TargetFieldChangeIr change : irTargetList.getAdditionalExpressions()) {
            if (fieldName.equals(change.fieldName().get())) {
              String msg = null;
              if (primaryKey.containsKey(LocatedString.wrap(fieldName))) {
                // An identity comparison: the fallback target list may set key fields without a
                // warning.
                if (irTargetList != params.getFallbackTargetList()) {
                  msg = Msg.format("Field \"{0}\" is in the primary key, setting it in the additional expressions will be ignored", fieldName);
                }
              } else {
                msg = Msg.format("Field \"{0}\" set but does not exist in table schema, so it will be dropped", fieldName);
              }
              if (msg != null) {
                warnings.add(new Warning(Warning.WarningKind.TARGETLIST_FIELDMAP_LOSES_INFO, change.fieldName(), msg));
              }
            }
          }
        }
      }
    }
    return warnings;
  }

  /**
   * @param qtSchema the table schema
   * @param primaryKey the primary key fields
   * @return the table schema without the primary key fields.
   */
  private Schema getGoalSchema(Schema qtSchema, NamedValueMapIr primaryKey) {
    // Example: table (id, name, qty) with key map {id} yields (name, qty), the fields a target
    // list may set.
    return SchemaUtil.removeFields(qtSchema, primaryKey.unwrap().keySet().toArray(new String[0]));
  }

  private QueryTypecheckInfo typecheckDelete(Direction direction) {
    // special case a delete of all rows
    if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.ALL_ROWS)) {
      // Deleting all rows becomes a truncate, where a limit is not supported and is reported.
      // Output expressions are still bound with metadata count 2; outputExprs stays null if
      // binding fails or yields nothing.
      errorIfTrue(!Util.isEmpty(params.getLimit()), params.getWhere(), "Limit not supported for delete all rows");
      ExprContext outputCtxt = basicExprContext(2);
      CExprList outputExprs = null;
      try {
        List<? extends TargetedExpr> outputExpressions = outputExpressions(outputCtxt);
        if (outputExpressions != null) {
          outputExprs = new CExprList(outputExpressions);
        }
      } catch (ExprException e) {
        getErrors().error(e);
      }
      return new TruncateQueryTypecheckInfo(outputSchemas.getOutputSchemas(), qt, outputExprs);
    }
    // Other deletes share the read path with the matched row visible as "old", then are marked as
    // deletes.
    ReadDeleteQueryTypecheckInfo ti = typecheckReadOrDelete("old", direction);
    ti.setDelete();
    return ti;
  }

  /**
   * Checks key names against the primary key: their count must equal its field count, and for a
   * BTREE key each name must sit at its own position, while other key types match by name only.
   * For BTREE key (a, b) the names (b, a) fail; for a hash key they pass.
   */
  private void checkAgainstPrimaryKeySchema(Collection<LocatedString> keyNames) {
    boolean match = keyNames.size() == qt.getKeySchema().getFieldCount();

    if (match) {
      int j = 0;
      TableIndex index = qt.getPrimaryIndex();
      for (LocatedString locKey : keyNames) {
        Schema.Field findField = null;
        try {
          if (qt.getKeyType() == IndexType.BTREE) {
            findField = index.findMatchingIndexField(locKey, j);
          } else {
            findField = index.findMatchingIndexField(locKey);
          }
        } catch (TypecheckException e) {
          getErrors().error(e);
        }
        // The first unmatched name ends the scan; a lookup exception leaves findField null and
        // counts as a mismatch.
        match = findField != null;

        if (!match)
          break;

        j++;
      }
    }

    // A single error whose location spans all the given names, listing them comma-separated.
    errorIfTrue(!match, Location.superSet(keyNames), getErrorPrefix() + Msg.format("No index matching key fields ({0})", Util.join(", ", keyNames)));
  }

  private TargetList getFilledInTargetList() {
    // The output list's goal schema is resolved through the context's schema provider, and each
    // call parses a fresh TargetList.
    Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
    return TargetList.parse(params.getTargetList(), goalSchema, getErrors());
  }

  /** Binds and typechecks the output target list, setting the output schema if it is not set yet. */
  private List<? extends TargetedExpr> outputExpressions(ExprContext exprCtxt) throws ExprException  {

    // Null until some call stores a schema. Later calls must produce the same field names in the
    // same order, and each expression is coerced to its field's type.
    Schema outputSchema = getOutputSchema();

    ArrayList<TargetedSimpleExpr> outputExprs = new ArrayList<TargetedSimpleExpr>();

    TargetList targetList = getFilledInTargetList();
    try {
      // ExprExceptions, including ones wrapped as a TypecheckException's cause, reach the caller;
      // typecheckReadOrDelete relies on that to switch to aggregate binding. Other errors are
      // recorded and the output list stays empty.
      outputExprs.addAll(targetList.bindSimpleExprs(exprCtxt, null));
    } catch (ExprException e) {
      throw e;
    } catch (TypecheckException e) {
      if (e.getCause() != null && e.getCause() instanceof ExprException) {
        throw (ExprException) e.getCause();
      }
      getErrors().error(e);
    }

    int outExprCount = outputExprs.size();
    CExpr[] outputExpr = new CExpr[outExprCount];
    Schema.Field[] fields = new Schema.Field[outExprCount];

    for (int i = 0; i < outExprCount; i++) {
      // Fields are built only for valid identifiers; otherwise fields[i] stays null while the
      // expression is still kept.
      TargetedSimpleExpr ne = outputExprs.get(i);
      // Only build a field for a valid field name
      if (errorIfTrue(
              !Util.isValidIdentifier(ne.getName()),
              ne.getName(),
              MessageFormat.format("Invalid field name: {0}", ne.getName())))
      {
        try {
          fields[i] = ne.getType().toField(ne.getNameString());
        } catch (ApplicationValidationException e) {
          getErrors().error(e);
          // continue, fields[i] == null
        }
      }
      outputExpr[i] = ne;

      // Matching against an existing schema is positional: expression i must carry field i's name.
      // A mismatch is thrown as IllegalStateException instead of being recorded.
      if (outputSchema != null) {
        Schema.Field existingField = outputSchema.getField(i);
        if (!existingField.getName().equals(ne.getNameString()))
          throw new IllegalStateException("Existing field name doesn't match new output name. Probably a problem with delta expressions");

        outputExpr[i] = Coercer.coerce(outputExpr[i], CUtil.toCType(existingField));
      }
    }

    // The first call that gets here fixes the output schema for every later call. If the Schema
    // constructor rejects the fields, the error spans all output expressions and the schema stored
    // is null.
    if (outputSchema == null) {
      try {
        outputSchema = new Schema(null, Arrays.asList(fields));
      } catch (IllegalArgumentException e) {
        getErrors().error(Location.superSet(outputExprs), Msg.format("Operator {0}", getContext().getName()), e);
      }
      outputSchemas.setOutputSchema(outputSchema);
    }
    return outputExprs;
  }

  private Schema getOutputSchema() {
    // Schema of output port 0, or null before any output schema was set.
    return outputSchemas.getOutputCount() == 0 ? null : outputSchemas.getOutputSchema(OUTPUT(0));
  }

  /** Typechecks the no-match expressions, which should have already been parsed. */
  public void typecheckNoMatchExprs(NamedSimpleExprBindings noMatchBindings) {
    // Fallback values are checked against the full table schema, key fields included.
    Schema schema = qt.getSchema();

    // The count mismatch is reported, but each expression is still checked below.
    errorIfTrue(noMatchBindings.exprCount() != schema.getFieldCount(),
                Location.superSet(noMatchBindings.getExprs()),
                getErrorPrefix() + Msg.format(
                    "The fallback list does not match the table schema. This can "
                    + "happen when the overriding and placeholder tables use "
                    + "incompatible schemas."));

    for (NamedSimpleExprBinding b : noMatchBindings) {
      TargetedSimpleExpr[] noMatch = b.getExprs();
      for (int i = 0; i < noMatch.length; i++) {
        
        TargetedSimpleExpr ne = noMatch[i];
        // Fallbacks are matched to table fields by name, not by position in the binding.
        int findex = schema.getFieldIndex(ne.getNameString());
        if (errorIfTrue(findex < 0,
                         ne,
                         getErrorPrefix() + Msg.format("No match field {0} is not present in table schema", ne.getName()))) {
          Schema.Field f = schema.getField(findex);
          CType fieldType = CUtil.toCType(f);
          CType exprType = ne.getType();
  
          // A non-string value for a string field is wrapped in a string conversion, replacing
          // noMatch[i] in place, and a deprecation warning is raised; null values need no
          // wrapping. A fallback of 42 for a string field becomes a converted string expression.
          if (fieldType instanceof CStringType && !(exprType instanceof CStringType) && !(exprType instanceof CNullType)) {
            // A fresh basic context is built only to carry this warning.
            ExprContext ctxt = basicExprContext(0);
            assert ctxt != null;
            ctxt.addWarning(Warning.WarningKind.DEPRECATED, ne.getName().getLocation(),
                            Msg.format("Implicit conversion from {0} to string in queries has been deprecated", exprType.getDataType()));
            noMatch[i] = new StringTypeConversion(Location.NOWHERE, ne).createNamedSimpleExpr(ne.getName());
            exprType = noMatch[i].getType();
          }
          // Assignability is checked with the type after any conversion, so a wrapped value passes
          // for a string field.
          errorIfTrue(!fieldType.canAssignFrom(exprType),
                      ne,
                      getErrorPrefix() + Msg.format("Fallback for field {0} is of type {1}, expected type {2}",
                                         ne.getName(),
                                         ne.getType().getDataType(),
                                         f.getDataType()));
        }
      }
    }
  }

  /**
   * Builds the values a read emits when no row matches, according to the fallback mode.
   */
  private NamedSimpleExprBindings getReadNoMatchValues() {
    NamedSimpleExprBindings noMatchList = new NamedSimpleExprBindings();
    ExprContext inputCtxt = basicExprContext(2);
    NamedSimpleExprBinding noMatch = null;
    // The fallback mode decides which fallback values are used
    QueryTypecheckInfo.NoMatchMode noMatchMode = Loc.unwrap(params.getFallbackMode());
    // NULL mode gives one null per table field; NOTHING gives an empty binding, which is then
    // neither kept nor checked.
    if (QueryTypecheckInfo.NoMatchMode.NULL == noMatchMode) {
      noMatch = QueryTypecheckInfo.createNoMatchNulls(qt);
    } else if (QueryTypecheckInfo.NoMatchMode.NOTHING == noMatchMode) {
      noMatch = new NamedSimpleExprBinding(qt, new TargetedSimpleExpr[0]);
    } else {
      // With key values the fallback list goes through the convenience overload with no write type
      // and no goal schema, so checkForTargetlistWarnings finds nothing. Without key values it is
      // parsed against the full table schema and its warnings are added here.
      if (params.hasKeyValues()) {
        try {
          noMatch = valueExprs(qt, params.getPrimaryKey(), params.getFallbackTargetList(), inputCtxt, null, null, "Fallback field-grids");
        } catch (ExprException e) {
          getErrors().error(e);
        }
      } else {
        TargetList fallbackTargetList = TargetList.parse(params.getFallbackTargetList(), qt.getSchema(), getErrors());
        try {
          noMatch = valueExprs(qt, fallbackTargetList, params.getPrimaryKey(), inputCtxt, inputCtxt,
              Req.OPTIONAL, null, null, "Fallback field-grids");
          for (Warning w : checkForTargetlistWarnings(params.getPrimaryKey(), params.getFallbackTargetList(), qt.getSchema(), noMatch)) {
            app.addWarning(w);
          }
        } catch (ExprException e) {
          getErrors().error(e);
        }
      }
    }
    // Only a non-empty binding is kept and type-checked, so NOTHING mode, or a failed parse,
    // returns an empty list.
    if (noMatch != null && noMatch.getExprs().length > 0) {
      noMatchList.add(noMatch);
      typecheckNoMatchExprs(noMatchList);
    }
    return noMatchList;
  }

  private ReadDeleteQueryTypecheckInfo typecheckRead(Direction direction) {
      return typecheckReadOrDelete("current", direction);
  }

  /**
   * Whether findIndex reports an error through errorIfTrue when no index matches, or quietly
   * returns null.
   */
  private static enum FindIndexMiss {
    THROW_EXCEPTION,
    RETURN_NULL;
  }

  /**
   * Reports an error when no index matches the names.
   */
  public TableIndex findIndex(Collection<LocatedString> locKeys) {
    return findIndex(locKeys, FindIndexMiss.THROW_EXCEPTION);
  }

  /**
   * Picks an index for a set of key names. A HASH index is returned at once when every one of its
   * key fields is named; a BTREE index qualifies when the names match its leading fields in order,
   * and the one with the fewest unmatched trailing fields wins, ties keeping the earlier index.
   * Names (a, b) against BTREE (a, b, c) scoring 1 and BTREE (a, b) scoring 0 pick the second.
   */
  public TableIndex findIndex(Collection<LocatedString> locKeys, FindIndexMiss findIndexMiss) {
    TableIndex candidate = null;
    int score = 0;

    for (TableIndex index : qt.getIndexes()) {
      Schema schema = index.getKeySchema();
      // An index with fewer key fields than names cannot hold all of them.
      if (locKeys.size() > schema.getFieldCount())
        continue;

      switch (index.getType()) {
        case HASH: {
          // count the key fields found in this index
          int numMatchingFields = 0;
          for (LocatedString locKey : locKeys) {
            try {
              if (index.findMatchingIndexField(locKey) != null) {
                numMatchingFields++;
              }
            } catch (ExprException e) {
              getErrors().error(e);
            }
          }
          // Only a hash index with as many matches as key fields is used; partial hash matches
          // never become candidates.
          if (numMatchingFields == schema.getFieldCount()) {
            // a fully matched hash index is used right away
            return index;
          }
          break;
        }
        case BTREE: {
          // the primary index is only used when all of its fields are given
          if (index == qt.getPrimaryIndex() && locKeys.size() != schema.getFieldCount())
            continue;

          // Name j must sit at position j, so the names are matched as an ordered prefix; any
          // lookup exception counts as a miss.
          boolean match = true;
          int j = 0;
          for (LocatedString locKey : locKeys) {
            try {
              match = index.findMatchingIndexField(locKey, j++) != null;
            } catch (ExprException e) {
              getErrors().error(e);
              match = false;
            }
            if (!match)
              break;
          }
          if (match) {
            // Prefer the index with the fewest unmatched key fields
            int candidateScore = schema.getFieldCount() - locKeys.size();
            // Score is key fields minus names, so a lower score means fewer unmatched fields and
            // an exact match scores 0.
            if (candidate == null || candidateScore < score) {
              candidate = index;
              score = candidateScore;
            }
          }
        }
      }
    }

    // With RETURN_NULL a miss stays silent and null is returned.
    errorIfTrue(candidate == null && findIndexMiss == FindIndexMiss.THROW_EXCEPTION, getLocation(),
        getErrorPrefix() +Msg.format("No index matching key fields ({0})", Util.join(", ", locKeys)));

    return candidate;
  }

  /**
   * qualifier names the table row in outputs: "current" for reads, "old" for deletes. Builds the
   * outputs (scalar or aggregate), the plan and the fallback values; each part records its own
   * errors and the rest is still built.
   */
  private ReadDeleteQueryTypecheckInfo typecheckReadOrDelete(String qualifier, Direction direction) {
    CExprList scalarExprs = null;
    Schema outputSchema = null;
    CExprList groupByExprs = null;
    ArrayList<TargetedExpr> aggEntries = null;
    boolean doAggregate = false;

    // Without group-by, scalar binding is tried first and any ExprException from it switches to
    // aggregate binding, which then reports errors itself.
    if (Util.isEmpty(params.getGroupBy())) {
      try {
        ExprContext ctxt = basicExprContext(2);
        ctxt.addFieldReferences(qt, qt.getSchema(), qualifier);
        scalarExprs = new CExprList(outputExpressions(ctxt));
        // Reads back the schema that outputExpressions stored, or one stored earlier.
        outputSchema = (outputSchemas.getOutputCount() == 0 ? null : outputSchemas.getOutputSchema(0));
      } catch (ExprException e) {
        doAggregate = true;
      }
    } else {
      doAggregate = true;
    }

    if (doAggregate) {
      try {
        // ctxt here is the inherited operator context; the aggregate context sees the input under
        // "input" and the table row under the qualifier.
        AggregateContext aggCtxt = ctxt.newAggrExprContextForInput(INPUT(0), DEFAULT_QUALIFIER);
        aggCtxt.addFieldReferences(qt, qt.getSchema(), qualifier);

        aggEntries = new ArrayList<TargetedExpr>();

        if (!Util.isEmpty(params.getGroupBy())) {
          ExprContext ctxt = basicExprContext(2);
          ctxt.addFieldReferences(qt, qt.getSchema(), qualifier);
          // Group-by expressions come back positionally and names come from the same map in the
          // same order; i advances even for a null, failed entry, so names and expressions stay
          // aligned.
          CExprList unnamedGroupByExprs = makeExpressions(ctxt, new ParseDescriptor("group-by"), params.getGroupBy().toParamMap());
          Collection<LocatedString> names = params.getGroupBy().keySet();
          groupByExprs = new CExprList(names.size());
          int i = 0;
          for (LocatedString name : names) {
            CExpr expr = unnamedGroupByExprs.get(i);
            if (expr != null) {
              // Each named group-by entry is both a grouping key and an output column, placed
              // ahead of the aggregate outputs.
              TargetedExpr entry = expr.createNamedExpr(name);
              groupByExprs.add(entry);
              aggEntries.add(entry);
            }
            i++;
          }
          aggCtxt.addGroupByEntries(groupByExprs);
        }
        // ctxt is again the inherited context, since the group-by block's local context is out of
        // scope here.
        aggCtxt.markFieldReferencesConstant(ctxt.getInputTupleItem(INPUT(0)));
        aggCtxt.markDynamicVariablesConstant();

        QueryMetaData.addFieldReferences(qt, aggCtxt, 2);

        TargetList targetList = getFilledInTargetList();

        try {
          // Every bound output must be an aggregate, and each one that is not is reported. The
          // validated schema then covers the group-by entries followed by the aggregate outputs.
          List<TargetedExpr> aggList = targetList.bindExprs(aggCtxt, null);
          verifyAllAggregate(aggCtxt, aggList);
          Util.addAll(aggEntries, aggList);

          outputSchema = TypecheckInfo.createValidatedSchema(targetList.getLocation(), aggEntries, true);
          outputSchemas.setOutputSchema(outputSchema);
        } catch (ExprException e) {
          throw e;
        } catch (TypecheckException e) {
          getErrors().error(e);
        }

      } catch (ExprException e) {
        getErrors().error(e);
      }

    }

    QueryPlan plan = null;

    // A where expression is planned from the predicate; key values lead to a primary or secondary
    // equality lookup or a scan of all rows; otherwise the field spec describes either plain
    // equalities or ranges.
    if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.EXPRESSION)) {
      plan = planReadWhere(direction);
    } else if (params.hasKeyValues()) {
      String[] orderFields = params.getOrderByFields();
      OrderDefinition order = new OrderDefinition(orderFields, direction);

      if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.PRIMARY_KEY)) {
        plan = planPrimaryKeyReadDelete(params.getPrimaryKey(), order);
      } else if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.SECONDARY_KEY)) {
        plan = planSecondaryKeyReadDelete(params.getPrimaryKey(), order);
      } else if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.ALL_ROWS)) {
        plan = planReadAllRows(direction);
      } else {
        getErrors().error(params.getWhere(), getErrorPrefix() + Msg.format("Illegal where clause {0} specified for operator {1}", Util.quote(params.getWhere()), getContext().getName()));
      }
    } else {
      String[] orderFields = params.getOrderByFields();
      OrderDefinition order = new OrderDefinition(orderFields, direction);

      // When every field is a plain equality only the lower bounds matter; they are copied into a
      // key map and planned as equality lookups. Fields a EQ "x" and b EQ "y" become the map {a:
      // x, b: y}.
      if (plainEqualsRangeQuery()) {
        NamedValueMapIr lowerBounds = new NamedValueMapIr(params, "key-lowerbound-value");
        for (QueryOperatorParamsIr.Field field : params.getFieldSpec()) {
          lowerBounds.put(field.getFieldName(), field.getRange().getLowerBound());
        }

        if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.PRIMARY_KEY)) {
          // A primary-key lookup must name the whole key, in order for BTREE keys; a secondary
          // lookup gets its index from findIndex.
          checkAgainstPrimaryKeySchema(params.getFieldNames());
          plan = planPrimaryKeyReadDelete(lowerBounds, order);
        } else if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.SECONDARY_KEY)) {
          plan = planSecondaryKeyReadDelete(lowerBounds, order);
        } else {
          getErrors().error(params.getWhere(), getErrorPrefix() + Msg.format("Range queries not supported with where value of {0}", params.getWhere()));
        }
      } else {
        // Range path: ops are checked first, then an index is chosen and lower and upper spec
        // arrays are built against it, both aligned to its key fields.
        checkRangeParams();

        TableIndex index = null;
        if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.PRIMARY_KEY)) {
          index = qt.getPrimaryIndex();
        } else if (Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.SECONDARY_KEY)) {
          index = findIndex(params.getFieldNames());
        } else {
          getErrors().error(params.getWhere(), getErrorPrefix() + Msg.format("Invalid value for where parameter {0}", Util.quote(params.getWhere())));
        }

        if (index != null) {
          Msg.debug2(Msg.format("Looking for index for key {0} found index with schema {1}", params.getPrimaryKey().keySet(), Arrays.asList(index.getKeySchema().getFields())));

          RangeBoundSpec[] lower = createLowerRangeSpec(index, params.getFieldSpec());
          RangeBoundSpec[] upper = createUpperRangeSpec(index, params.getFieldSpec());

          // Ranges need an ordered index, so a hash index is reported.
          errorIfTrue(index.getType() != IndexType.BTREE,
                      params.getWhere(),
                      getErrorPrefix() + Msg.format("Range queries not supported with index of type hash"));

          try {
            // The range plan may not deliver rows in the requested order, so
            // ensureCompatiblePlanForOrder may add a sort. A planning failure is reported at the
            // where parameter.
            plan = new QueryPlanner.RangeBoundPlan(qt, index, direction, new PredicateInspector.BoundSplit(lower, upper, null), getQueryScope());
            plan = ensureCompatiblePlanForOrder(index, plan, order);
          } catch (QueryPlanner.PlanFailedException e) {
            getErrors().error(new TypecheckException(params.getWhere(), e));
          }
        }
      }
    }

    // Any part may be null after errors. Fallback values are computed on every path, deletes
    // included.
    ReadDeleteQueryTypecheckInfo ti = new ReadDeleteQueryTypecheckInfo(qt, plan, aggEntries, groupByExprs, scalarExprs, outputSchema);

    NamedSimpleExprBindings noMatch = getReadNoMatchValues();
    ti.addNoMatch(noMatch);

    return ti;
  }

  /**
   * Each non-aggregate output gets its own error, with the expression named in the message.
   */
  private void verifyAllAggregate(AggregateContext aggCtxt, List<TargetedExpr> aggList) {
    for (TargetedExpr aggElem : aggList) {
      errorIfTrue(!aggCtxt.isAggregateExpr(aggElem),
                  aggElem,
                  MessageFormat.format("Mixing aggregate and simple expressions in query outputs is not supported.  {0} is a simple expression.",
                                       aggElem));
    }
  }

  /** Verify the upper/lower operations are consistent. */
  private void checkRangeParams() {
    // An equality lower op (EQ or EQ_NOT_NULL) must have upper NONE and no upper text; any other
    // lower op needs a real upper op. For example, lower EQ with upper NONE passes, while lower EQ
    // with upper text fails.
    for (QueryOperatorParamsIr.Field field : params.getFieldSpec()) {
      RangeBoundOp lowerOp = RangeBoundOp.fromParamValue(field.getRange().getLowerOperation());
      RangeBoundOp upperOp = RangeBoundOp.fromParamValue(field.getRange().getUpperOperation());
      LocatedString upperVal = field.getRange().getUpperBound();
      boolean isEq = lowerOp == RangeBoundOp.EQ || lowerOp == RangeBoundOp.EQ_NOT_NULL;
      errorIfTrue(!isEq && upperOp == RangeBoundOp.NONE,
                  field.getRange().getUpperOperation(),
                  "Invalid querytable range specification: an upperbound expression is required when lowerbound operation is not: \"eq\"");
      errorIfTrue(isEq && (upperOp != RangeBoundOp.NONE || upperVal.length() > 0),
                  field.getRange().getUpperOperation(),
                  "Invalid querytable range specification: cannot set upperbound operation/expression when lowerbound operation is: \"eq\"");
    }
  }

  /**
   * Index is null when none was found, and the plan is then returned unchanged. Otherwise the
   * requested order is first translated into the index's terms, and a plan whose own order is not
   * compatible is wrapped in a SortPlan.
   */
  private QueryPlan ensureCompatiblePlanForOrder(TableIndex index, QueryPlan plan, OrderDefinition order) {
    try {
      if (index != null) {
        order = index.transformOrder(order);
        if (!order.isCompatible(plan.getOrder())) {
          plan = new SortPlan(plan, order, getQueryScope());
        }
      }
    } catch (ExprException e) {
      getErrors().error(e);
    }
    return plan;
  }

  /**
   * Parses the predicate with the table row as "current" and metadata count 4, requires a type
   * coercible to boolean, then plans it with the order-by fields. Returns null when the predicate
   * failed or no plan exists.
   */
  private QueryPlan planReadWhere(Direction direction) {
    CExpr whereExpr = null;

    try {
      ExprContext ctxt = basicExprContext(4);
      ctxt.addFieldReferences(qt, qt.getSchema(), "current");
      whereExpr = ctxt.parse(params.getWhereExpression());
      if (!Coercer.canCoerce(whereExpr.getType(), CType.BOOL)) {
        getErrors().error(whereExpr, getErrorPrefix() + Msg.format("invalid predicate {0} of type {1}, must be of type boolean", Util.quote(whereExpr.getStringRep()), whereExpr.getType()));
        whereExpr = null;
      }
    } catch (ExprException e) {
      getErrors().error(e);
    }

    if (whereExpr == null)
      return null;

    try {
      String[] outArray = params.getOrderByFields();
      OrderDefinition order = new OrderDefinition(outArray);
      // The order is built without a direction, so descending reads reverse the whole definition.
      if (direction.equals(Direction.DESCENDING)) {
        order = order.reverse();
      }
      // A plan scoring at or below zero raises a planning warning unless the predicate is
      // statically true.
      QueryPlan plannedQuery = QueryPlanner.plan(qt, whereExpr, order, QueryPlanner.Flag.NONE, getQueryScope());

      // Warn about a poorly scored plan unless the predicate is statically true
      if (plannedQuery.score() <= 0 && !Evaluator.isStaticallyEqual(whereExpr, Boolean.TRUE)) {
        String file = whereExpr.getLocation().getFile();
        StringBuilder msg = new StringBuilder();
        if (!Util.isEmpty(file))
          msg.append("In file ").append(file).append(" query '");
        else
          msg.append("Query '");
        // ctxt is the inherited operator context, since the local parse context ended with its try
        // block; its name identifies the query in the warning.
        msg.append(ctxt.getName());
        msg.append("' is planned using ").append(plannedQuery);
        addWarning(Warning.WarningKind.TABLE_PLANNING, params.getWhereExpression().getLocation(), msg.toString());
      }
      return plannedQuery;
    } catch (QueryPlanner.NoQueryPlanException e) {
      getErrors().error(whereExpr, getErrorPrefix() + "No plan available for where clause.", e);
      return null;
    }
  }

  /**
   * app is set only by the App overload of doTypecheck; while it is null, warnings passed here are
   * dropped.
   */
  private void addWarning(Warning.WarningKind kind, Location location, String msg) {
    if (app != null) {
      app.addWarning(kind, location, msg.toString());
    }
  }

  /**
   * True when every field has a lower EQ or EQ_NOT_NULL and no upper operation text; an empty
   * field spec also counts as plain equality.
   */
  private boolean plainEqualsRangeQuery() {
    QueryOperatorParamsIr.FieldSpec spec = params.getFieldSpec();
    for (QueryOperatorParamsIr.Field field : spec) {
      RangeBoundOp op = RangeBoundOp.fromParamValue(field.getRange().getLowerOperation());
      if (op != RangeBoundOp.EQ && op != RangeBoundOp.EQ_NOT_NULL) {
        return false;
      }
      if (field.getRange().getUpperOperation() != null && !field.getRange().getUpperOperation().getValue().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Key expressions are typed through the primary index, checked against it, and planned as a
   * primary-key equality lookup, with a sort added when the order needs one.
   */
  private QueryPlan planPrimaryKeyReadDelete(NamedValueMapIr keyValue, OrderDefinition order) {

    ExprContext ctxt = basicExprContext(0);

    NamedSimpleExprBinding keyValues = keyExprs(qt, keyValue, ctxt, Req.REQUIRED, qt.getPrimaryIndex());
    typecheckExprsAgainstSchema(keyValues, qt.getPrimaryIndex());

    QueryPlan plan = new QueryPlanner.PrimaryEqualityPlan(qt, new NamedSimpleExprBindings(keyValues), getQueryScope());

    return ensureCompatiblePlanForOrder(qt.getPrimaryIndex(), plan, order);
  }

  /** type-check key exprs against a specific schema. */
  private void typecheckExprsAgainstSchema(NamedSimpleExprBinding keyValues, TableIndex tableIndex) {
    // Without an index there is no key schema to check against.
    if (tableIndex == null)
      return;
    for (TargetedSimpleExpr expr : keyValues.getExprs()) {
      if (expr != null) {
        Schema.Field keyField = null;
        try {
          keyField = tableIndex.findMatchingIndexField(expr.getName());
        } catch (ExprException e) {
          getErrors().error(e);
        }
        // errorIfTrue returns true only when the field was found, so the assert below holds inside
        // this block.
        if (errorIfTrue(keyField == null, expr, getErrorPrefix() + Msg.format("No field in key named: {0}", expr.getNameString()))) {
          CType keyType = CUtil.toCType(keyField);
          CType providedType = expr.getType();
          assert keyField != null;
          errorIfTrue(!Coercer.canCoerce(providedType, keyType),
              expr,
              getErrorPrefix() + Msg.format("Cannot use a value of type \"{0}\" as field \"{1}\" of type \"{2}\"", providedType.toStringExternal(), keyField.getName(), keyType.toStringExternal()));
        }
      }
    }
  }

  /**
   * The index is chosen from the parameter field names with findIndex, which reports a miss; a
   * null index leaves the expressions with their parsed types and skips the type check.
   */
  private QueryPlan planSecondaryKeyReadDelete(NamedValueMapIr keyValue, OrderDefinition order) {
    ExprContext ctxt = basicExprContext(0);

    TableIndex index = findIndex(params.getFieldNames());

    NamedSimpleExprBinding keyExprs = keyExprs(qt, keyValue, ctxt, Req.REQUIRED, index);
    typecheckExprsAgainstSchema(keyExprs, index);

    QueryPlan plan = new QueryPlanner.SecondaryEqualityPlan(qt, new NamedSimpleExprBindings(keyExprs), index, getQueryScope());
    return ensureCompatiblePlanForOrder(index, plan, order);
  }

  private QueryPlan planReadAllRows(Direction direction) {
    String[] keyFields = params.getOrderByFields();

    OrderDefinition order;
    // Direction NONE plans an unordered scan.
    if (direction == Direction.NONE) {
      order = OrderDefinition.NONE;
    } else {
      // Without order-by fields rows follow the primary key schema, qualified as "metadata" when
      // the primary index is a metadata index.
      if (keyFields.length == 0) {
        order =
            new OrderDefinition(qt.getKeySchema(), direction, qt.getPrimaryIndex().isMetaDataIndex() ? "metadata" : "");
      } else {
        order = new OrderDefinition(keyFields, direction);
      }
    }

    try {
      OrderDefinition.OrderElement[] elements = order.getElements();

      Collection<LocatedString> keys = new ArrayList<LocatedString>(elements.length);
      for (OrderDefinition.OrderElement element : elements) {
        keys.add(LocatedString.wrap(element.getField()));
      }
      // A matching index only translates the order; the planner still picks the scan, with no
      // predicate.
      TableIndex index = findIndex(keys, FindIndexMiss.RETURN_NULL);
      if (index != null) {
        order = index.transformOrder(order);
      }
      return QueryPlanner.plan(qt, null, order, QueryPlanner.Flag.NONE, getQueryScope());
    } catch (QueryPlanner.NoQueryPlanException e) {
      getErrors().error("No query plan available for that order specification", e);
    } catch (ExprException e) {
      getErrors().error(e);
    }

    return null;
  }

  /**
   * Null bindings and null slots are skipped; every present expression must name a key field and
   * be assignable to its type.
   */
  private void validateKey(Schema keySchema, NamedSimpleExprBindings keyExprs) {
    if (keyExprs == null)
      return;
    for (NamedSimpleExprBinding b : keyExprs) {
      for (TargetedSimpleExpr ne : b.getExprs()) {
        if (ne != null) {
          String name = ne.getNameString();

          int fieldIndex = keySchema.getFieldIndex(name);
          if (fieldIndex < 0) {
            getErrors().error(new TypecheckException(ne, Msg.format("No field named {0}", name)));
          } else {
            Schema.Field field = keySchema.getField(fieldIndex);
            CType fieldType = CUtil.toCType(field);
            CType type = ne.getType();
            errorIfTrue(!fieldType.canAssignFrom(ne.getType()),
                        ne,
                        Msg.format("Cannot populate field {0} (type {1}) with a value of type {2}",
                                   ne.getName(),
                                   fieldType.toStringExternal(),
                                   type.toStringExternal()));
          }
        }
      }
    }
  }

  /**
   * A target list with additional expressions, or none at all, is named "field-grids"; otherwise
   * "input". This name becomes the qualifier passed to buildOutputExprs.
   */
  private static String getTargetListName(TargetListIr tl) {
    if (tl == null || !tl.getAdditionalExpressions().isEmpty())
      return "field-grids";
    else
      return "input";
  }
  
  /**
   * Writes always match on the primary key. Checks the where and fail-action settings, binds the
   * key, chooses the write operation with its insert, update and fallback bindings, and binds the
   * outputs.
   */
  private WriteQueryTypecheckInfo typecheckWrite() {
    // allow dynamic variables to be used in writes
    qt.getTableSchema().defineDynVars(app, qt.getName(), getErrors());

    // Both checks only record errors; checking goes on with whatever where value was given.
    errorIfTrue(Loc.unwrap(params.getWhere()) == null, params.getWhere().getLocation(), "No write type selected");
    errorIfTrue(!Loc.equalsValue(params.getWhere(), QueryTypecheckInfo.WhereMode.PRIMARY_KEY), params.getWhere(), getErrorPrefix() + Msg.format("Unsupported write type {0}", params.getWhere()));
    // The only accepted cross-combinations are fail action INSERT with write type UPDATE and fail
    // action UPDATE with write type INSERT; other fail actions are not constrained here.
    errorIfTrue((Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.INSERT) && !Loc.equalsValue(params.getWriteType(), QueryTypecheckInfo.WriteType.UPDATE)) ||
                (Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.UPDATE) && !Loc.equalsValue(params.getWriteType(), QueryTypecheckInfo.WriteType.INSERT)),
                Location.superSet(params.getWriteFailAction(), params.getWriteType()),

                Msg.format("Unsupported combination of if-write-fails {0} and write-type {1}", params.getWriteFailAction(), params.getWriteType()));

    ExprContext inputCtxt = basicExprContext(0);
    // The key map comes from the parameters' field map and is handed to handleAutoIncr before any
    // key expression is parsed.
    NamedValueMapIr primaryKey = params.getFieldMap(true);
    qt.getTableSchema().handleAutoIncr(primaryKey);
    for (java.util.Map.Entry<LocatedString, LocatedString> entry : primaryKey.entrySet()) {
      // Each key field needs an expression; an empty one is reported for that field.
      errorIfTrue(Util.isEmpty(entry.getValue()), entry.getValue(), Msg.format("Enter an expression for field {0} in the Matches table", entry.getKey()));
    }
    NamedSimpleExprBindings key = new NamedSimpleExprBindings(keyExprs(qt, primaryKey, inputCtxt, Req.REQUIRED, qt.getPrimaryIndex()));
    // Check the key expressions against the key schema
    validateKey(qt.getKeySchema(), key);

    NamedSimpleExprBindings insert = null;
    NamedSimpleExprBindings update = null;
    NamedSimpleExprBindings fallback = null;

    // Key expressions inside the value bindings get their own context, separate from inputCtxt and
    // from the contexts that gain an "old" tuple.
    ExprContext keyCtxt = basicExprContext(0);

    // Target lists may set only non-key fields; key fields come from the key map.
    Schema goalSchema = getGoalSchema(qt.getSchema(), primaryKey);

    WriteQueryTypecheckInfo.WriteOperation op;
    // FORCE builds one binding through handleInsertUpdate, from the insert list for INSERT and the
    // update list for UPDATE; an unknown write type is reported and op stays INSERT_FORCE.
    if (Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.FORCE)) {

      op = WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE;
      boolean isInsert = false;
      switch (Loc.unwrap(params.getWriteType())) {
      case INSERT:
        isInsert = true;
        insert = handleInsertUpdate(keyCtxt, isInsert);
        break;
      case UPDATE:
        insert = handleInsertUpdate(keyCtxt, isInsert);
        break;
      default:
        getErrors().error(params.getWriteFailAction(), Msg.format("Unsupported value for writeType parameter {0}", params.getWriteType()));
        break;
      }
    } else if ((Loc.equalsValue(params.getWriteType(), QueryTypecheckInfo.WriteType.INSERT) && Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.UPDATE)) ||
               (Loc.equalsValue(params.getWriteType(), QueryTypecheckInfo.WriteType.UPDATE) && Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.INSERT))) {
      // Try update and then insert
      op = WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT;

      // Only the insert binding is built here; any update binding is built below from
      // op.getUpdateCase().
      try {
        insert = new NamedSimpleExprBindings(valueExprs(qt, primaryKey, params.getInsertTargetList(), inputCtxt, Loc.wrap(QueryTypecheckInfo.WriteType.INSERT, getLocation()), goalSchema, getTargetListName(params.getInsertTargetList())));
      } catch (ExprException e) {
        getErrors().error(e);
      }

    } else {
      // For other combinations the fail action decides the fallback values, and the write type
      // alone picks the operation; UPDATE_NO_MATCH builds no insert binding.
      if (Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.OUTPUT_NO_MATCH)) {
        fallback = getWriteFallbackValues(inputCtxt);
      } else if (Loc.equalsValue(params.getWriteFailAction(), QueryTypecheckInfo.WriteFailMode.IGNORE)) {
        // nothing to check
      } else {
        getErrors().error(Util.coalesce(params.getWriteFailAction().getLocation(), getLocation()), "Write fail mode must be specified");
      }

      switch (Loc.unwrap(params.getWriteType())) {
      case INSERT:
        op = WriteQueryTypecheckInfo.WriteOperation.INSERT;
        try {
          insert = new NamedSimpleExprBindings(valueExprs(qt, primaryKey, params.getInsertTargetList(), inputCtxt, params.getWriteType(), goalSchema, getTargetListName(params.getInsertTargetList())));
        } catch (ExprException e) {
          getErrors().error(e);
        }
        break;
      case UPDATE:
        op = WriteQueryTypecheckInfo.WriteOperation.UPDATE_NO_MATCH;
        break;
      default:
        op = null;
        getErrors().error(params.getWriteType(), Msg.format("Invalid write type {0} for operator {1} ", Util.quote(params.getWriteType()), getContext().getName()));
        break;
      }

    }

    // Outputs see the input, metadata count 2 and the written row as "new". "old" is visible when
    // the operation includes it; otherwise a present, non-none "old" section gets null fields so
    // its references still typecheck.
    ExprContext outputCtxt = basicExprContext(2);
    outputCtxt.addFieldReferences(qt, qt.getSchema(), "new");

    List<? extends TargetedExpr> outputExprs = null;
    if (op != null) {
      if (op.outputIncludesOld()) {
        outputCtxt.addFieldReferences(qt.getOldTupleItem(), qt.getSchema(), "old");
      } else {
        // Without an old row, old fields used in the output are null
        TargetListSectionIr oldSection;
        if ((oldSection = params.getTargetList().getSection("old")) != null && !oldSection.isNone()) {
          outputCtxt.addNullFields("old", qt.getSchema());
        }
      }
      try {
        outputExprs = outputExpressions(outputCtxt);
      } catch (ExprException e) {
        getErrors().error(e);
      }

      // Update bindings use the update target list with UPDATE semantics, so fields it leaves
      // unset default to the old row's values.
      if (op.getUpdateCase() == PrimaryKeyUpdater.Case.FOUND) {
        ExprContext updateCtxt = basicExprContext(0);
        updateCtxt.addFieldReferences(qt.getOldTupleItem(), qt.getSchema(), "old");
        try {
          Loc<QueryTypecheckInfo.WriteType> loc = Loc.wrap(QueryTypecheckInfo.WriteType.UPDATE, params.getWriteType());
          update = new NamedSimpleExprBindings(
                  valueExprs(qt,
                             params.getPrimaryKey(),
                             keyCtxt,
                             params.getUpdateTargetList(),
                             updateCtxt,
                             loc,
                             getGoalSchema(qt.getSchema(), params.getPrimaryKey()),
                             null,
                             false,
                             null,
                             "Field-grids"));
        } catch (ExprException e) {
          getErrors().error(e);
        }
      }
    }

    // op is null after an invalid write type, and bindings that were never built stay null.
    return new WriteQueryTypecheckInfo(op, qt, key, outputExprs, insert, update, fallback);
  }


  /**
   * For a forced write, typechecks the target list both with and without the old tuple in scope
   * and returns the variant that typechecks without errors, preferring the one without old.
   */
  private NamedSimpleExprBindings handleInsertUpdate(ExprContext keyCtxt, boolean isInsert) {
    // Two attempts share one warning set. Only the first has "old" in scope; its ambiguous
    // references are kept apart as potential warnings, and any other ExprException counts as a
    // failure.
    NamedSimpleExprBindings withoutOldInsert = null;
    NamedSimpleExprBindings withOldInsert = null;
    Set<Warning> warnings = new HashSet<Warning>();

    Set<ExprException> withOldExcSet = new HashSet<ExprException>();
    Set<AmbiguousRefException> potentialWarnings = new HashSet<AmbiguousRefException>();
    TypecheckErrors withOldErrors = new TypecheckErrors();

    ExprContext inputAndTableCtxt = basicExprContext(0);
    inputAndTableCtxt.addFieldReferences(qt.getOldTupleItem(), qt.getSchema(), "old");
    try {
      withOldInsert = createForcedInsert(keyCtxt, isInsert, inputAndTableCtxt, withOldErrors, warnings);
    } catch (ExprException e) {
      // skip
    }
    // Only AmbiguousRefException and ExprException errors are kept from the old-in-scope attempt;
    // other errors are not carried into the choice below.
    for (TypecheckException exc : withOldErrors.errors()) {
      if (exc instanceof AmbiguousRefException) {
        potentialWarnings.add((AmbiguousRefException) exc);
      } else if (exc instanceof ExprException) {
        withOldExcSet.add((ExprException) exc);
      }
    }

    Set<ExprException> withoutOldExcSet = new HashSet<ExprException>();
    TypecheckErrors withoutOldErrors = new TypecheckErrors();
    ExprContext withoutOldCtxt = basicExprContext(0);

    try {
      withoutOldInsert = createForcedInsert(keyCtxt, isInsert, withoutOldCtxt, withoutOldErrors, warnings);
    } catch (ExprException e) {
      // skip
    }

    // Missing-variable errors for the name "old" do not count against the old-free attempt; every
    // other ExprException does.
    for (TypecheckException exc : withoutOldErrors.errors()) {
      if (exc instanceof ExprException) {
        //Add error if not to do with missing 'old' field
        if (exc instanceof ExprContext.MissingVariableException) {
          LocatedString lstr = ((ExprContext.MissingVariableException) exc).getName();
          if (!"old".equals(lstr.getString())) {
            withoutOldExcSet.add((ExprException) exc);
          }
        } else {
          withoutOldExcSet.add((ExprException) exc);
        }
      }
    }

    // Warnings from both attempts are added once each, from the shared set.
    for (Warning w : warnings) {
      app.addWarning(w);
    }

    NamedSimpleExprBindings ret = null;

    // Ambiguous references from the first attempt that did not also appear as errors of the
    // old-free attempt.
    Set<AmbiguousRefException> realWarnings = Sets.difference(potentialWarnings, withoutOldExcSet);
    // The old-free binding wins when it exists with no counted errors, otherwise the old-in-scope
    // one. If that also failed, the ambiguities become errors when neither attempt had other
    // errors, else the old-in-scope errors are reported. The result may be null.
    ret = withoutOldInsert;
    if (withoutOldInsert == null || !withoutOldExcSet.isEmpty()) {
      ret = withOldInsert;
      if (withOldInsert == null || !withOldExcSet.isEmpty()) {
        // Both failed
        if (withoutOldExcSet.isEmpty() && withOldExcSet.isEmpty()) {
          // Report the ambiguous references as errors
          getErrors().addAll(realWarnings);
        } else {
          // Report the errors found with old in scope
          getErrors().addAll(withOldExcSet);
        }
      }
    }

    // Each remaining ambiguity also becomes a warning naming the target list, section, field,
    // position and possible prefixes.
    for (AmbiguousRefException exc : realWarnings) {
      app.addWarning(new AmbiguousFieldRefWarningForQueryTable(ctxt.getName().getString(), WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE,
                                             isInsert ? params.getInsertTargetList() : params.getUpdateTargetList(),
                                             exc.getSection(),
                                             exc.getFieldName(),
                                             exc.getIndex(),
                                             DEFAULT_QUALIFIER,
                                             exc.getPossiblePrefixes(),
                                             exc));
    }

    return ret;
  }

  /**
   * Always typechecks with write type UPDATE, so unset fields default to the old row, and returns
   * warnings into the caller's set rather than adding them to the app.
   */
  private NamedSimpleExprBindings createForcedInsert(ExprContext keyCtxt,
                                                     boolean isInsert,
                                                     ExprContext inputAndTableCtxt,
                                                     TypecheckErrors errors,
                                                     Set<Warning> warnings) throws ExprException {
    return new NamedSimpleExprBindings(
            valueExprs(qt,
                       params.getPrimaryKey(),
                       keyCtxt,
                       isInsert ?
                               params.getInsertTargetList() : 
                               params.getUpdateTargetList(),
                       inputAndTableCtxt,
                       Loc.wrap(QueryTypecheckInfo.WriteType.UPDATE, params.getWriteType()),
                       getGoalSchema(qt.getSchema(), params.getPrimaryKey()),
                       errors,
                       true,
                       warnings,
                       "Field-grids"));
  }

  /**
   * Builds write fallback values from the fallback list against the non-key fields, then fills any
   * table field still missing with a typed null.
   */
  private NamedSimpleExprBindings getWriteFallbackValues(ExprContext inputCtxt) {
    NamedSimpleExprBindings fallback = new NamedSimpleExprBindings();
    Schema fallbackSchema = getGoalSchema(qt.getSchema(), params.getPrimaryKey());

    try {
      fallback.add(valueExprs(qt, params.getPrimaryKey(), params.getFallbackTargetList(), inputCtxt, null, fallbackSchema, "Fallback field-grids"));
    } catch (ExprException e) {
      getErrors().error(e);
    }

    // Add null expressions for fields without a fallback value
    Schema s = qt.getSchema();
    // The fill-in runs only when the binding has fewer expressions than table fields. For table
    // (id, name, qty) with a binding for name and qty, id gets a null of its type.
    if (fallback.exprCount() < s.getFieldCount()) {

      Map<String, TargetedSimpleExpr> fallbackMap = new HashMap<String, TargetedSimpleExpr>(s.getFieldCount());
      for (TargetedSimpleExpr e : fallback.getExprs()) {
        fallbackMap.put(e.getNameString(), e);
      }

      for (Schema.Field f : s.getFields()) {
        if (!fallbackMap.containsKey(f.getName())) {

          CType t = CUtil.toCType(f);
          CValue v = t.createNullValue();
          TargetedSimpleExpr named = v.createNamedSimpleExpr(f.getName());
          fallbackMap.put(f.getName(), named);
        }
      }

      assert fallbackMap.size() == s.getFieldCount() : Msg.format("No match map size {0}, schema size {1}: {2}",
                                             fallbackMap.size(),
                                             s.getFieldCount(),
                                             s.toHumanString());

      // The old binding is replaced by one built from the map, which holds exactly one expression
      // per table field.
      fallback = new NamedSimpleExprBindings();
      fallback.add(new NamedSimpleExprBinding(qt, fallbackMap.values().toArray(new TargetedSimpleExpr[fallbackMap.size()])));
    }

    return fallback;
  }

  /**
   * Reads the parameters, validates the required ones, resolves the table and upgrades legacy
   * target lists before any check that reads params or qt. It then checks direction, scope and
   * limit, builds the operation-specific info and attaches them together with the parsed output
   * target list.
   */
  @Override
  public QueryTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
    QueryOperatorParamsIr parameters = (QueryOperatorParamsIr) ctxt.getOperatorIr().getOpParams();
    //Standard query table validation
    ValidateRequiredVisitorIr.validate(getErrors(), parameters);
    qt = getQtFromCtxt(ctxt);
    params = parameters;

    try {
      if (qt != null) {
        // The upgrade needs the table schema, so it is skipped when no table was resolved; its
        // error is recorded and checking continues.
        checkUpgradeTargetLists(parameters, ctxt.getInputSchema(INPUT(0)), qt.getSchema());
      }
    } catch (TypecheckException e) {
      getErrors().error(e);
    }
    // Exactly one input is expected; INPUT(0) is the port every expression context here is built
    // on.
    requireInputs(1);

    Direction direction = getDirection();
    QueryTypecheckInfo.QueryScope queryScope = getQueryScope();
    CExpr limit = getLimit();
    QueryTypecheckInfo ti = getQueryTypeCheckInfo(direction);
    ti.setLimit(limit);
    // The output target list is parsed again for the info, independent of the copies bound
    // earlier.
    ti.setTargetList(getFilledInTargetList());
    ti.setQueryScope(queryScope);
    return ti;
  }

  @Override
  protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
    // Sets app so warnings reach the application model, then runs the context overload with the
    // inherited ctxt.
    qt = getQtFromCtxt(ctxt);
    this.app = app;
    return doTypecheck(ctxt, monitor);
  }

  /**
   * A read-only table accepts only READ. Dispatches on the operation when a table with a schema
   * exists; unknown operations get an empty read/delete info and an error.
   */
  private QueryTypecheckInfo getQueryTypeCheckInfo(Direction direction) {
    // Check that only READ is used with read-only QT
    errorIfTrue(!Loc.equalsValue(params.getOperation(), QueryTypecheckInfo.QueryOperation.READ) && qt != null && qt.isReadOnly(),
                params.getOperation(),
                getErrorPrefix() + "Read-only query table can only be used with a read operation");

    QueryTypecheckInfo ti = null;
    if (qt != null) {
      Schema qtSchema = qt.getSchema();
      if (qtSchema != null) {
        QueryTypecheckInfo.QueryOperation operation = Loc.unwrap(params.getOperation());
        if (errorIfTrue(operation == null,
                        params.getOperation(),
                        Msg.format("No operation specified for operator {0}", getContext().getName()))) {
          switch (operation) {
          case READ:
            ti = typecheckRead(direction);
            break;
          case WRITE:
            ti = typecheckWrite();
            break;
          case DELETE:
            ti = typecheckDelete(direction);
            break;
          default:
            ti = new ReadDeleteQueryTypecheckInfo(qt, null, null, null, null, null);
            getErrors().error(params.getOperation(), Msg.format("Unknown operation {0} specified for operator {1}", Util.quote(params.getOperation()), getContext().getName()));
            break;
          }
        }
      }
    }
    // Every path returns a non-null info, an empty read/delete one when nothing could be checked.
    if (ti == null) {
      ti = new ReadDeleteQueryTypecheckInfo(qt, null, null, null, null, null);
    }
    return ti;
  }

  private QueryTypecheckInfo.QueryScope getQueryScope() {
    QueryTypecheckInfo.QueryScope queryScope = params.getQueryScope().getValue();
    // CLUSTER_WIDE needs transactional-memory storage; the scope is returned either way, and each
    // call reports the error again.
    if (queryScope == QueryTypecheckInfo.QueryScope.CLUSTER_WIDE && !isTransactionalMemory()) {
      getErrors().error(params.getQueryScope(), getQueryScopeErrorMessage());
    }
    return queryScope;
  }

  private String getQueryScopeErrorMessage() {
    String message;
    if (qt == null) {
      message = MessageFormat.format("{0} Cluster wide query scope can only be used on query tables using transactional memory storage.  No query table currently associated with operator.", getErrorPrefix());
    } else {
      message = MessageFormat.format("{0} Cluster wide query scope can only be used on query tables using transactional memory storage.  Query table {1} is using {2} storage.", getErrorPrefix(), qt.getName(), Util.quote(qt.getStorageMethod()));
    }
    return message;
  }

  /**
   * A missing table counts as not transactional memory, so CLUSTER_WIDE is reported for it.
   */
  private boolean isTransactionalMemory() {
    if (qt == null) {
      // We will take an error elsewhere if qt is null (getQtFromCtxt)
      return false;
    }

    return qt.getStorageMethod().isTransactionalMemory();
  }

  /**
   * No limit gives null. A literal must be a positive integer: "0" or "-3" is reported, "10"
   * passes, and "n + 1" is not a literal and is checked only as an expression.
   */
  private CExpr getLimit() {
    if (params.getLimit() == null)
      return null;
    CExpr limit = null;
    try {
      // try literal value
      int i = Integer.parseInt(params.getLimit().toString());
      errorIfTrue(i <= 0, params.getLimit(), Msg.format("Invalid limit value {0}: must be a positive integer", Util.quote(params.getLimit())));
    } catch (NumberFormatException e) {
      // not a literal; checked as an expression below
    }
    // Literals are parsed as expressions as well, so any returned limit is a CExpr.
    ExprContext limitCtxt = basicExprContext(0);
    try {
      limit = limitCtxt.parse(params.getLimit());
      // The type must equal CType.INT exactly; a coercible type is still rejected.
      errorIfTrue(!limit.getType().equals(CType.INT),
                  params.getLimit(),
                  Msg.format("Invalid limit value {0}: must be an expression that evaluates to an integer", Util.quote(params.getLimit())));
    } catch (ExprException e) {
      getErrors().error(e);
    }
    return limit;
  }

  private Direction getDirection() {
    Direction direction = Direction.NONE;
    // Any value outside the three cases is reported and the direction stays NONE.
    switch (Loc.unwrap(params.getOrderByDirection())) {
    case ASCENDING:
      direction = Direction.ASCENDING;
      break;
    case DESCENDING:
      direction = Direction.DESCENDING;
      break;
    case NONE:
      direction = Direction.NONE;
      break;
    default:
      getErrors().error(params.getOrderByDirection(), Msg.format("{0} Invalid order by direction parameters {1}", getErrorPrefix(), Util.quote(params.getOrderByDirection())));
    }
    return direction;
  }

  /**
   * Reads the table from context data, preferring a materialized window's table over a plain query
   * table; a missing entry is recorded and null returned.
   */
  private AppQueryTable getQtFromCtxt(TypecheckingContext ctxt) {
    AppQueryTable qt = null;
    try {
      if (ctxt.hasData("materializedwindow")) {
        qt = (AppQueryTable) ctxt.getRequiredData("materializedwindow");
        assert qt != null : "materialized window's query table should have been generated already";
      } else {
        qt = (AppQueryTable) ctxt.getRequiredData("querytable");
      }
    } catch (TypecheckException ex) {
      getErrors().error(ex);
    }

    // Disk-storage tables need a license feature; without it an error is recorded but the table is
    // still returned.
    if (qt != null && qt.getStorageMethod() == StorageMethod.DISK)
      errorIfTrue(!LicenseHolder.allowFeature("disk query tables"),
                  getLocation(),
                  "Can't use Disk Query Tables with this license");

    return qt;
  }

  /**
   * Upgrades the target lists from legacy parameters where needed, then clears the legacy parameters.
   */
  public static void checkUpgradeTargetLists(QueryOperatorParamsIr params, Schema inputSchema, Schema qtSchema)
          throws TypecheckException {

    // Order matters: the output list reads the legacy params before the named upgrades remove
    // their own. All legacy params are cleared at the end, whether or not each was converted.
    if (needsUpgrade(params, params.getTargetList())) {
      upgradeOutputTargetList(params, inputSchema, qtSchema);
    }
    if (needsUpgrade(params, params.getInsertTargetList())) {
      upgradeInsertTargetList(params, inputSchema);
    }
    if (needsUpgrade(params, params.getUpdateTargetList())) {
      upgradeUpdateTargetList(params, inputSchema);
    }
    if (needsUpgrade(params, params.getFallbackTargetList())) {
      upgradeFallbackTargetList(params, inputSchema);
    }
    params.getLegacyParams().clear();
  }

  private static boolean needsUpgrade(QueryOperatorParamsIr params, TargetListIr targetList) {
    // Beyond the parameters' own flag, a named list with any INCLUDE action also needs upgrading;
    // upgradeNamedTargetList turns those into SET.
    if (params.doesTargetListNeedUpgrade(targetList))
      return true;

    if (!Util.isEmpty(targetList.getName())) {
      for (TargetFieldChangeIr change : targetList.getAdditionalExpressions()) {
        if (change.action().get() == EventFlowXmlConstants.TargetListParams.Action.INCLUDE)
          return true;
      }
    }
    return false;
  }

  private static void upgradeOutputTargetList(QueryOperatorParamsIr params, Schema inputSchema, Schema qtSchema)
          throws TypecheckException {
    // Legacy attributes are copied into a Params object so the extract helpers can read them, each
    // with count 1.
    Map<String, LocatedString> attrs = params.getLegacyParams();
    Params p = legacyToParams(params, attrs);

    Loc<QueryTypecheckInfo.QueryOperation> operation = params.getOperation();
    Loc<QueryTypecheckInfo.WriteType> writeType = params.getWriteType();

    Loc<Boolean> deltaEchoInput = p.extractBoolean("delta-echo-input", 1);
    Loc<Boolean> deltaFlexMode = p.extractBoolean("delta-flex-mode", 1);
    LocatedString deltaInputPrefix = p.extractString("delta-input-prefix", 1);
    Loc<Boolean> deltaMode = p.extractBoolean("delta-mode", 1);

    LocatedString deltaNewPrefix = p.extractString(EventFlowXmlConstants.QtParams.asDeltaPrefix("new"), 1);
    LocatedString deltaOldPrefix = p.extractString(EventFlowXmlConstants.QtParams.asDeltaPrefix("old"), 1);
    Loc<Boolean> deltaIncludeNew = p.extractBoolean(EventFlowXmlConstants.QtParams.prefixWithDeltaOutput("new"), 1);
    Loc<Boolean> deltaIncludeOld = p.extractBoolean(EventFlowXmlConstants.QtParams.prefixWithDeltaOutput("old"), 1);

    LocatedString deltaTablePrefix = p.extractString(EventFlowXmlConstants.QtParams.asDeltaPrefix("table"), 1);
    Loc<Boolean> deltaIncludeCurrent = p.extractBoolean(EventFlowXmlConstants.QtParams.prefixWithDeltaOutput("current"), 1);
    Loc<QueryTypecheckInfo.WriteFailMode> writeFailAction = params.getWriteFailAction();


    // Legacy output-expression entries and field/value/selected triples become lists that the
    // builder turns into the output target list.
    ParamMap outputExpressions = p.extractExprMapArray("output-expression", 1, null);
    Loc<QueryTypecheckInfo.WhereMode> where = params.getWhere();
    LocatedString inputPrefix = p.extractString(EventFlowXmlConstants.QtParams.suffixWithPrefix("input"), 1);
    LocatedString currentPrefix = p.extractString(EventFlowXmlConstants.QtParams.suffixWithPrefix("current"), 1);
    LocatedString tablePrefix = p.extractString(EventFlowXmlConstants.QtParams.suffixWithPrefix("table"), 1);
    LocatedString newPrefix = p.extractString(EventFlowXmlConstants.QtParams.suffixWithPrefix("new"), 1);
    LocatedString oldPrefix = p.extractString(EventFlowXmlConstants.QtParams.suffixWithPrefix("old"), 1);

    LocatedString deltaCurrentPrefix = p.extractString(EventFlowXmlConstants.QtParams.asDeltaPrefix("current"), 1);

    ParamMap output = p.extractTriMap("output-field", "output-value", "output-selected", 1);
    List<PreLongwoodLegacyUtil.ExplicitlySelectedValue> outputTriples = PreLongwoodLegacyUtil.paramMapToOutputTripleList(output);
    List<Map.Entry<LocatedString, LocatedString>> outputExpression = PreLongwoodLegacyUtil.paramMapToEntryList(outputExpressions);

    PreLongwoodLegacyQueryTargetListBuilder<RuntimeException> builder = new PreLongwoodLegacyQueryTargetListBuilder<RuntimeException>(
                                                                                   operation,
                                                                                   writeType,
                                                                                   writeFailAction,
                                                                                   where,
                                                                                   PreLongwoodLegacyUtil.locToLocString(deltaMode),
                                                                                   PreLongwoodLegacyUtil.locToLocString(deltaFlexMode),
                                                                                   PreLongwoodLegacyUtil.locToLocString(deltaEchoInput),
                                                                                   PreLongwoodLegacyUtil.locToLocString(deltaIncludeCurrent),
                                                                                   PreLongwoodLegacyUtil.locToLocString(deltaIncludeOld),
                                                                                   PreLongwoodLegacyUtil.locToLocString(deltaIncludeNew),
                                                                                   deltaInputPrefix,
                                                                                   deltaTablePrefix,
                                                                                   deltaCurrentPrefix,
                                                                                   deltaOldPrefix,
                                                                                   deltaNewPrefix,
                                                                                   inputPrefix,
                                                                                   tablePrefix,
                                                                                   currentPrefix,
                                                                                   oldPrefix,
                                                                                   newPrefix,
                                                                                   inputSchema,
                                                                                   qtSchema,
                                                                                   outputTriples,
                                                                                   outputExpression);
    // The builder fills the output target list from the legacy values, and the expected sections
    // are then created on it.
    params.getTargetList().buildTargetList(builder);
    params.getTargetList().createExpectedSections();
  }

  private static void upgradeInsertTargetList(QueryOperatorParamsIr params, Schema inputSchema)
          throws TypecheckException {
    upgradeNamedTargetList(params, inputSchema, "insert", params.getInsertTargetList(), false);
    // Empty lists still get their expected sections after the upgrade.
    if (params.getInsertTargetList().isEmpty()) {
      // Create the expected (empty) sections
      params.getInsertTargetList().createExpectedSections();
    }
  }

  private static void upgradeUpdateTargetList(QueryOperatorParamsIr params, Schema inputSchema)
          throws TypecheckException {
    upgradeNamedTargetList(params, inputSchema, "update", params.getUpdateTargetList(), false);
    if (params.getUpdateTargetList().isEmpty()) {
      // Create the expected (empty) sections
      params.getUpdateTargetList().createExpectedSections();
    }
  }

  private static void upgradeFallbackTargetList(QueryOperatorParamsIr params, Schema inputSchema)
          throws TypecheckException {
    ParamMap map = upgradeNamedTargetList(params, inputSchema, "no-match", params.getFallbackTargetList(), true);
    // Fix up defaults
    if (!params.fallbackMode().valueExplicitlySet() && !map.isEmpty()) {
      // A legacy no-match map with entries switches the fallback mode to EXPLICIT, unless the mode
      // was set explicitly.
      params.fallbackMode().set(QueryTypecheckInfo.NoMatchMode.EXPLICIT);
    }
    if (params.getFallbackTargetList().isEmpty()) {
      // Create the expected (empty) sections
      params.getFallbackTargetList().createExpectedSections();
    }
  }

  /**
   * Converts a legacy "<mapName>" field/value map, together with the key field map, into the given
   * target list when that list needs upgrading; canSpecifyKeyFields is true only for the fallback
   * list. Returns the legacy value map so callers can tell whether any values existed.
   */
  private static ParamMap upgradeNamedTargetList(QueryOperatorParamsIr params, Schema inputSchema, String mapName, TargetListIr targetList, boolean canSpecifyKeyFields) throws TypecheckException {
    Map<String, LocatedString> attrs = params.getLegacyParams();
    Params p = legacyToParams(params, attrs);

    ParamMap valueMap = p.extractMap(EventFlowXmlConstants.QtParams.suffixWithField(mapName), EventFlowXmlConstants.QtParams.suffixWithValue(mapName), 1, null);
    ParamMap keyMap = params.getFieldSpec().getFieldMap().toParamMap();

    // Only a list that needs upgrading is rebuilt, and then only its two legacy params are
    // removed.
    if (params.doesTargetListNeedUpgrade(targetList)) {
      PreMassAveLegacyQueryInsertUpdateBuilder<RuntimeException> builder = new PreMassAveLegacyQueryInsertUpdateBuilder<RuntimeException>(targetList.getLocation(), valueMap, keyMap, inputSchema, canSpecifyKeyFields);
      targetList.buildTargetList(builder);

      // Only remove the legacy parameters that were converted
      params.removeLegacyParams(EventFlowXmlConstants.QtParams.suffixWithField(mapName));
      params.removeLegacyParams(EventFlowXmlConstants.QtParams.suffixWithValue(mapName));
    }
    // INCLUDE actions become SET on every call, which also stops needsUpgrade from flagging the
    // list again for that reason.
    for (TargetFieldChangeIr change : targetList.getAdditionalExpressions()) {
      if (change.action().get() == EventFlowXmlConstants.TargetListParams.Action.INCLUDE) {
        change.action().set(EventFlowXmlConstants.TargetListParams.Action.SET);
      }
    }
    return valueMap;
  }

  /**
   * A fresh Params on each call, so removals made by earlier upgrades are reflected.
   */
  private static Params legacyToParams(QueryOperatorParamsIr params,
                                       Map<String, LocatedString> attrs) {
    Params p = new Params(params.getLocation());
    for (Map.Entry<String, LocatedString> entry : attrs.entrySet()) {
      p.addParam(entry.getKey(), entry.getValue());
    }
    return p;
  }

  /**
   * Includes the parameters, output schemas, table and app, followed by the superclass's text.
   */
  @Override
  public String toString() {
    return "QueryTypechecker [params=" //$NON-NLS-1$
            + params + ", outputSchemas=" //$NON-NLS-1$
            + outputSchemas + ", qt=" //$NON-NLS-1$
            + qt + ", app=" //$NON-NLS-1$
            + app + "]" //$NON-NLS-1$
            + "->" + super.toString(); //$NON-NLS-1$
  }

}
