package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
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
        LocatedString key = legacy.remove(LEGACY_KEY);
        if (key != null && params.keyField().isEmpty())
            params.keyField().setFromString(key);
        LocatedString emit = legacy.remove(LEGACY_EMIT);
        if (emit != null && !params.emitOnCompletion().valueExplicitlySet())
            params.emitOnCompletion().setFromString(emit);
    }

    /**
     * Without a target list, older gathers output all fields of every input: each input port
     * (the count is the legacy "input-count" param, 2 by default) gets a section "inputN" that
     * selects all of its fields.
     */
    public static void upgradeTargetList(XmlVisitorIr.In in, GatherParamsIr params) throws StreamBaseException
    {
        TargetListIr targetList = params.getTargetList();
        if (!targetList.isEmpty())
            return;
        int inputs = 2;
        LocatedString count = params.getLegacyParams().remove(INPUT_COUNT);
        if (count != null)
        {
            try
            {
                inputs = Integer.parseInt(count.getString().trim());
            }
            catch (NumberFormatException e)
            {
                throw new StreamBaseException(count, "input-count must be a number: " + count);
            }
        }
        for (int i = 1; i <= inputs; i++)
            targetList.createFieldSection("input" + i, Loc.wrap(Selection.ALL, params));
        targetList.setVisited(true);
    }
}
