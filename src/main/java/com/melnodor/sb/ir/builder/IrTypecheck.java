/*
 * Typechecks application text that holds a single operator and extracts that operator's typecheck
 * info, along with helpers built on top of it. typecheckOp copies the container parameters into a
 * fresh module context, expands parameter references, and creates the application. It then
 * re-parses the expanded XML to read the first box as an OperatorIr and typechecks it. The public
 * entry points cast the result to the TypecheckInfo subtype they expect and return null when
 * nothing is produced. The field-map helpers pick a binding set and reduce it through
 * exprBindingsToMap, while getTypesForExprs separately types expression strings against a schema.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParameterSubstitution;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common typecheck entry point code
 */
public class IrTypecheck {

    /**
     * Typecheck JDBC query
     *
     * @return The {@link JDBCTypecheckInfo} that was generated
     */
    public static JDBCTypecheckInfo typecheckJdbc(CharSequence sbapp, AppParseContext ctxt,
            IProgressMonitor monitor) throws StreamBaseException {
        // A null monitor is replaced so beginTask can be called; typecheckOp repeats this check
        // for callers that reach it without going through here.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // The 100 units are split by typecheckOp: 20 for creating the application and 80 for
        // typechecking the operator.
        monitor.beginTask("Typechecking JDBC query", 100);
        // The cast fails with ClassCastException if the operator's info is not JDBC info, while a
        // null result passes through as null.
        return (JDBCTypecheckInfo)typecheckOp(sbapp, ctxt, monitor);
    }

    /**
     * Extract a field map from a TargetList.
     *
     * @return The Map associated with TargetList
     */
    public static Map<String,LocatedItem> getTargetListWriteFieldMap(CharSequence sbapp, AppParseContext ctxt,
            IProgressMonitor monitor, QueryOperatorParamsIr params) throws StreamBaseException {
        // Unlike typecheckJdbc, no task is begun here; a null monitor is still accepted because
        // typecheckOp substitutes one.
        final WriteQueryTypecheckInfo info = (WriteQueryTypecheckInfo)typecheckOp(sbapp, ctxt, monitor);
        if (info == null) {
            return null;
        }

        final QueryTypecheckInfo.WriteType writeType = Loc.unwrap(params.getWriteType());
        final QueryTypecheckInfo.WriteFailMode writeFailAction = Loc.unwrap(params.getWriteFailAction());
        final NamedSimpleExprBindings exprBindings;
        // INSERT uses the insert bindings, UPDATE with FORCE fail mode also uses the insert
        // bindings, other UPDATE modes use the update bindings, and any other write type is
        // rejected.
        switch (writeType) {
            case INSERT:
                exprBindings = info.getInsertValues();
                break;
            case UPDATE:
                if (writeFailAction == QueryTypecheckInfo.WriteFailMode.FORCE) {
                    exprBindings = info.getInsertValues();
                } else {
                    exprBindings = info.getUpdateValues();
                }
                break;
            default:
                throw new TypecheckException("Unrecognized type " + writeType);
        }

        return exprBindingsToMap(exprBindings);
    }

    /**
     * Extract a field map from a TargetList fallback/exception clause.
     *
     * @return The Map associated with TargetList
     */
    public static Map<String,LocatedItem> getTargetListFallbackFieldMap(CharSequence sbapp, AppParseContext ctxt,
            IProgressMonitor monitor, QueryOperatorParamsIr params) throws StreamBaseException {
        final QueryTypecheckInfo info = (QueryTypecheckInfo)typecheckOp(sbapp, ctxt, monitor);
        if (info == null) {
            return null;
        }

        // When the query has no bindings for this exception clause, the method returns null, the
        // same as when there is no typecheck info.
        final NamedSimpleExprBindings exprBindings = info.getOperationExceptionValues(params);
        if (exprBindings == null) {
            return null;
        }

        return exprBindingsToMap(exprBindings);
    }

    /**
     * Returns null when the bindings are null or empty, or when the chosen binding has no bind
     * context.
     */
    private static Map<String, LocatedItem> exprBindingsToMap(final NamedSimpleExprBindings exprBindings)
            throws ApplicationValidationException {
        Map<String,LocatedItem> fieldMap = null;
        if (exprBindings != null && exprBindings.exprCount() > 0) {
            // Only the first binding's field map is used
            final NamedSimpleExprBinding namedSimpleExprBinding =
                    exprBindings.getBindings().get(0);
            final TargetList.BindContext bindContext = namedSimpleExprBinding.getBindContext();
            if (bindContext != null) {
                fieldMap = bindContext.getFieldMap();
            }
        }
        return fieldMap;
    }

    public static Map<LocatedString, CType> getTypesForExprs(TypecheckEnv env, Schema schema,
            String qualifier, Collection<LocatedString> exprs, List<TypecheckException> errors) {
        // Expressions that fail to parse are left out of the map and recorded in errors instead,
        // so the caller must check errors; that list must be non-null and mutable.
        final Map<LocatedString,CType> ret = new HashMap<>(exprs.size());
        final ExprContext ctxt = new ExprContext(env);
        final TupleItem tupleItem = TupleItemFactory.create(schema, "IrTypecheck");
        // Schema fields are registered under the given qualifier, so each expression must refer to
        // them in that form.
        ctxt.addFieldReferences(qualifier, tupleItem);
        for (final LocatedString exprString : exprs) {
            try {
                final CExpr expr = ctxt.parse(exprString);
                ret.put(exprString, expr.getType());
            } catch (ExprException e) {
                errors.add(new TypecheckException(e));
            }
        }
        return ret;
    }

    private static TypecheckInfo typecheckOp(CharSequence sbapp, AppParseContext ctxt,
            IProgressMonitor monitor) throws StreamBaseException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        // A fresh context on each call keeps parameter values from one typecheck out of the next.
        final ModuleParseContext moduleCtxt = new ModuleParseContext(6);
        // Copy the container parameters into the container scope
        for (Map.Entry<LocatedString,LocatedString> ent : ctxt.getTypecheckEnv().getContainerParameters().entrySet()) {
            moduleCtxt.getContainerScopeParameterValues().addParam(ent.getKey(), ent.getValue());
        }

        // Substitution happens before both creation and the later XML re-parse, so both work on
        // the expanded text.
        sbapp = new ModuleParameterSubstitution(
                new RunnableText(sbapp, null),
                moduleCtxt.getContainerScopeParameterValues(),
                moduleCtxt.getModuleScopeParameterValues(), ctxt).expandModuleParameterReferences(monitor).getText();

        final App app = EventFlowApplication.create(sbapp, null, ctxt, moduleCtxt,
                new SubProgressMonitor(monitor, 20));
        // Any other kind of App produces no typecheck info and returns null.
        if (app instanceof EventFlowApplication) {
            // The expanded text is parsed again to reach the box element directly, rather than
            // read from the created app.
            final Document document = Xml.parseString(sbapp);
            final Iterator<Element> boxes = Xml.elements(Xml.onlyTag(document.getDocumentElement()), "box");

            // Cancellation is checked only here, after creation and before the operator typecheck,
            // and a cancelled run returns null like a missing result.
            if (monitor.isCanceled()) {
                return null;
            }

            // Only the first box is typechecked, and the text is assumed to contain at least one.
            final Element elt = boxes.next();
            final OperatorIr opIr = XmlVisitorIr.In.readFromElement(elt, OperatorIr.class);
            final Operator op = EventFlowApplication.createAndTypecheckOperator((EventFlowApplication) app,
                    opIr, new SubProgressMonitor(monitor, 80));
            return op.getTypecheckInfo();
        }
        return null;
    }
}
