/*
 * Brings gather params saved by older versions into the current model. upgrade moves two renamed
 * legacy params into their current attributes. upgradeTargetList builds a target list from the
 * legacy delta-mode, prefix and expression params, but only when none was read. Both take what
 * they use out of the params' legacy map, so consumed entries are gone from it afterwards.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueExprArrayIr;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.Map;

/**
 * Upgrades the params of a gather operator written by older versions.
 */
public class GatherParamsXml
{
    private static final String LEGACY_KEY = "key";
    private static final String LEGACY_EMIT = "emit-on-complete";
    private static final String INPUT_COUNT = "input-count";

    /**
     * The key field was "key" and the emit flag "emit-on-complete": their values move to the
     * current attributes unless those were given too.
     */
    public static void upgrade(XmlVisitorIr.In in, GatherParamsIr params) throws StreamBaseException
    {
        Map<String, LocatedString> legacy = params.getLegacyParams();
        // The legacy key is removed whether or not it is used, so it never stays in the legacy
        // map. When keyField was already set, the current value wins.
        LocatedString key = legacy.remove(LEGACY_KEY);
        if (key != null && params.keyField().isEmpty())
            params.keyField().setFromString(key);
        LocatedString emit = legacy.remove(LEGACY_EMIT);
        // This tests valueExplicitlySet rather than the value, so an explicit false in the current
        // attribute still beats a legacy true.
        if (emit != null && !params.emitOnCompletion().valueExplicitlySet())
            params.emitOnCompletion().setFromString(emit);
    }

    /**
     * Older gathers had no target list. In delta mode ("delta-mode") every input is output whole,
     * its fields prefixed by "delta-input-prefix.i": each input gets a section "inputN" selecting
     * all of its fields. Otherwise the output is the explicit expressions ("expression.i", named by
     * "expression-name.i"). The params used are consumed.
     */
    public static void upgradeTargetList(XmlVisitorIr.In in, GatherParamsIr params) throws StreamBaseException
    {
        TargetListIr targetList = params.getTargetList();
        // A non-empty target list means the params are already in the current format, so the
        // legacy params are left untouched.
        if (!targetList.isEmpty())
            return;
        // With the params on the stack, the reads below take (and remove) the legacy params.
        in.pushItem(params);
        try
        {
            // These attributes are created here only to read the legacy values through the
            // visitor.
            AttrBool deltaMode = new AttrBool(new Desc<Boolean>("delta-mode", false), params);
            deltaMode.visit(in);
            ListStringParamIr prefixes = new ListStringParamIr(
                    ListDesc.createParam("delta-input-prefix", LocatedString.class), params);
            prefixes.visit(in);
            NamedValueExprArrayIr exprs = new NamedValueExprArrayIr("expression", params);
            exprs.visit(in);

            // Comparing with Boolean.TRUE.equals also handles a null value, which counts as not
            // delta mode.
            if (Boolean.TRUE.equals(deltaMode.get()))
            {
                // The section count is the larger of the prefix count and input-count. For
                // example, two prefixes with input-count 3 give input1 to input3, and the third
                // section has no prefix. With no prefixes and no input-count, there are 2
                // sections.
                int inputs = Math.max(prefixes.size(), inputCount(params));
                for (int i = 0; i < inputs; i++)
                {
                    TargetListSectionIr section =
                        targetList.createFieldSection("input" + (i + 1), Loc.wrap(Selection.ALL, deltaMode));
                    if (i < prefixes.size())
                        section.fieldPrefix().set(prefixes.get(i));
                }
            }
            else
            {
                // In non-delta mode, each named expression becomes an included additional
                // expression, with its name taken from the key and its expression from the value.
                // Any prefixes read above are ignored, and input-count is not consumed.
                for (Map.Entry<LocatedString, LocatedString> e : exprs.entrySet())
                    targetList.additionalExpressions().add(
                            new TargetFieldChangeIr(Action.INCLUDE, e.getKey(), e.getValue()));
            }
            targetList.setVisited(true);
        }
        finally
        {
            // The pop is in finally, so a failing read never leaves params on the visitor's stack
            // for the items that follow.
            in.popItem();
        }
    }

    /**
     * The legacy "input-count" param, 2 when absent.
     */
    private static int inputCount(GatherParamsIr params) throws StreamBaseException
    {
        // The param is removed from the legacy map. Only the delta-mode path calls this method, so
        // input-count is consumed only there.
        LocatedString count = params.getLegacyParams().remove(INPUT_COUNT);
        if (count == null)
            return 2;
        try
        {
            // The value is trimmed first, so " 3 " gives 3. Zero or a negative count loses to the
            // prefix count in Math.max.
            return Integer.parseInt(count.getString().trim());
        }
        catch (NumberFormatException e)
        {
            // The legacy value itself is passed to the exception along with the message.
            throw new StreamBaseException(count, "input-count must be a number: " + count);
        }
    }
}
