/*
 * Builds a pattern-matching step from a parsed template. The constructor picks the window kind and
 * its interval type. It also turns the optional WHERE clause and the select list into forms keyed
 * by tuple handle and assembles a Pattern holding all of them. getOutputSchema answers from that
 * Pattern. modifyApp resolves the template's input stream references to runtime streams and has
 * the Pattern generate its operators into the application under a name derived from this
 * expression's location.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.InputStreamRef;
import com.melnodor.sb.pattern.ParsedPredicate;
import com.melnodor.sb.pattern.Pattern;
import com.melnodor.sb.pattern.PatternTargetList;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SSQLPatternExpression extends SSQLExpression
{
    private final Template template;
    private final Pattern pattern;

    public SSQLPatternExpression(ExprContext exprCtxt,
                                 Template template,
                                 AST size,
                                 AST type,
                                 AST field,
                                 TargetList targetList,
                                 CExpr where)
        throws SSQLException, TypecheckException
    {
        Msg.debug("Building SSQLPattern from template {0}", template);
        this.template = template;

        // The window kind defaults to time, and winIntervalType stays null until a branch sets it;
        // for value windows the first alias checked fixes it.
        WindowTypes winType = WindowTypes.TIME;
        String orderFieldName = null;
        CType winIntervalType = null;

        // The window keyword is compared case-insensitively: "time" gives timestamp intervals,
        // "on" orders by the named field, and anything else throws SSQLException.
        if (type.getText().equalsIgnoreCase("time"))  {
            winType = WindowTypes.TIME;
            winIntervalType = CType.TIMESTAMP;
        } else if (type.getText().equalsIgnoreCase("on")) {
            winType = WindowTypes.VALUE;
            orderFieldName = field.getText();
            //check for field name matches
            try {
                // Every alias must carry the order field with a single CType; for example, if one
                // alias has it as int and another as double, whichever is checked later fails with
                // "Order field types do not match".
                Map<String, TupleItem> aliasMap = template.getAliases();
                for (Map.Entry<String, TupleItem> entry : aliasMap.entrySet() ) {
                    Schema schema = entry.getValue().getSchema();

                    CType currentFieldType;
                    try {
                        currentFieldType = 
                            CUtil.toCType(schema.getField(orderFieldName));
                    } catch (TupleException e) {
                        // A missing order field is reported together with the full field listing
                        // of the schema that lacks it.
                        throw new ExprException(this,
                            Msg.format("Order field {0} not present in schema {1}",
                                       orderFieldName,
                                       schema.toStringWithFields()));
                    }
                    if (winIntervalType == null) {
                        winIntervalType = currentFieldType;
                    }
                    else {
                        if (!winIntervalType.equals(currentFieldType)) {
                            throw new ExprException(LocUtil.wrap(type),
                                "Order field types do not match");
                        }
                    }
                }
                // Addable type check
                if (!winIntervalType.isAddable()) {
                    // An order type without addition is rejected here, and the catch below rewraps
                    // this error as an ExprException.
                    throw new TypecheckException(LocUtil.wrap(field), Msg.format("Patterns do not support {0} as an order type", winIntervalType.toStringExternal()));
                }
            }
            catch (TypecheckException e) {
                // Failures from alias lookup and from the addable check both end up here and are
                // rethrown at their original location, with the cause kept.
                throw new ExprException(e.getLocation(),
                    "Error finding aliases", e);
            }
        } else {
            throw new SSQLException(Msg.format("Invalid or unsupported window type {0}", type.getText()), type);
        }

        // Create a map from tuple handles to alias names
        Map<TupleHandle, String> tupleItemMap = createTupleItemMap(template);
        
        // Create Predicate
        ParsedPredicate pp;
        // Without a WHERE clause the predicate stays null; otherwise the clause must be boolean
        // before it is parsed against the handle-to-alias map.
        if (where == null) {
            pp = null;
        } else {
            if (!CType.BOOL.equals(where.getType())) {
                throw new SSQLException("WHERE predicate must be of type boolean", where.getLocation());
            }

            pp = new ParsedPredicate(where, tupleItemMap);
        }

        // Select items are bound in the caller's expression context, and their derived schema
        // becomes the pattern's output columns.
        List<TargetedExpr> target = targetList.bindExprs(exprCtxt, null);
        Schema targetSchema = TargetListUtil.toSchemaForSSQL(target);
        
        PatternTargetList ptl =
        	new PatternTargetList(targetSchema,
                                  new CExprList(target),
                                  tupleItemMap);

        ParseDescriptor pd = new ParseDescriptor("size parameter", LocUtil.fromAST(size));
        Interval poll;
        // The poll interval is parsed from text in the window's interval type, "0.1" for time
        // windows and "0" for value windows, with parse errors attributed to the size parameter's
        // location.
        if (winType == WindowTypes.TIME) {
            poll = Interval.parse(winIntervalType, "0.1", pd);
        } else if (winType == WindowTypes.VALUE) { 
            poll = Interval.parse(winIntervalType, "0", pd);
        } else {
            throw new RuntimeException("Unknown window type");
        }
        // Window kind, size and order field are each wrapped with their AST locations; for time
        // windows orderFieldName is null.
        pattern = new Pattern(
        	template, pp, Loc.wrap(winType, LocUtil.wrap(type)),
        	LocUtil.wrap(size),
        	StorageMethod.HEAP,
        	poll,
        	ptl,
        	LocatedString.wrap(orderFieldName, LocUtil.wrap(field)));
    }

    /**
     * Inverts the template's alias-to-item map into a handle-to-alias map, and the assertion
     * expects each handle to belong to only one alias. Alias lookup failures become an
     * SSQLException at the template's location.
     */
    private static Map<TupleHandle, String> createTupleItemMap(Template template)
        throws SSQLException
    {
        Map<TupleHandle, String> tupleItemMap = new HashMap<TupleHandle, String>();

        Set<Map.Entry<String, TupleItem>> itemTupleMap;
        try {
            itemTupleMap = template.getAliases().entrySet();
        } catch (TypecheckException e) {
            throw new SSQLException(e, template.getLocation());
        }

        for (Map.Entry<String, TupleItem> kv : itemTupleMap) {
        	TupleHandle handle = kv.getValue().getTupleHandle();
        	String ret = tupleItemMap.put(handle, kv.getKey());
        	assert ret == null;
        }
        return tupleItemMap;
    }

    @Override
    public Schema getOutputSchema()
    {
        return pattern.getOutputSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream)
    throws StreamBaseException
    {
        List<InputStreamRef> streamRefs = template.getInputStreamItems();
        List<Stream> streams = new ArrayList<Stream>();

        for (InputStreamRef isr : streamRefs) {
            // Each input reference is cast to the SSQL template reference type, so a reference of
            // any other type throws ClassCastException; the streams keep the template's order.
            SSQLApplication.SSQLTemplateInputStreamRef temp =
                ((SSQLApplication.SSQLTemplateInputStreamRef)isr);
            streams.add(temp.getStream());
        }

        // Generated items are collected in an AppBuilder with a location-based name prefix, then
        // added to the application once the pattern has produced them.
        AppBuilder builder = new AppBuilder(app,
            "gen:" + SSQLApplication.genNameBase("", getLocation()));

        pattern.implementByStream(streams, outputStream, builder);
        app.addItems(builder.getItems());
    }
}
