/*
 * Lists the "constant" elements of an application and orders them so that each constant follows
 * the constants it refers to. References are found by scanning each expression for identifiers
 * that name other constants of this list.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constants of an application ("constant" elements).
 */
public class ConstantsIr extends NamedListIr<ConstantIr>
{
    private static final ListDesc<ConstantIr> CONSTANTS = ListDesc.create(ConstantIr.class);
    /**
     * Any identifier-shaped word; words that are not names of pending constants are ignored.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");

    public ConstantsIr()
    {
        this(Location.NOWHERE);
    }

    public ConstantsIr(com.melnodor.sb.util.LocatedItem location)
    {
        super(CONSTANTS, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E
    {
        visitor.acceptConstants(this);
    }

    /**
     * The constants ordered so that each comes after the constants of this list its expression
     * names (constants may be defined from one another). Constants in a cycle keep their order
     * and come last; the typechecker reports them.
     */
    public List<ConstantIr> getSortedLocalConstants()
    {
        // LinkedHashMap keeps declaration order. If a name appears twice, the later constant
        // replaces the earlier one but keeps the earlier position.
        Map<String, ConstantIr> pending = new LinkedHashMap<String, ConstantIr>();
        for (ConstantIr c : this)
            pending.put(c.getName(), c);
        List<ConstantIr> ret = new ArrayList<ConstantIr>(size());
        boolean progress = true;
        // Repeats passes until all are placed or a pass places nothing.
        while (!pending.isEmpty() && progress)
        {
            progress = false;
            // A copy is needed because entries are removed while iterating; a constant can still
            // be placed in the same pass as its dependency. Example: A = B + 1, B = 2: pass one
            // skips A and places B, pass two places A, giving B, A.
            for (ConstantIr c : new ArrayList<ConstantIr>(pending.values()))
            {
                if (!dependsOnAny(c, pending))
                {
                    ret.add(c);
                    pending.remove(c.getName());
                    progress = true;
                }
            }
        }
        // Whatever is left depends on itself through a cycle and is appended in declaration order.
        ret.addAll(pending.values());
        return ret;
    }

    private static boolean dependsOnAny(ConstantIr c, Map<String, ConstantIr> pending)
    {
        String expr = c.getExpr();
        // A constant with no expression has no dependencies and is placed in the first pass.
        if (expr == null)
            return false;
        // Quoted string literals are removed first, so words inside them do not count.
        Matcher m = IDENTIFIER.matcher(expr.replaceAll("\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'", ""));
        while (m.find())
        {
            String id = m.group();
            // Self-references are skipped, so a constant naming itself is not kept back by that
            // name alone.
            if (!id.equals(c.getName()) && pending.containsKey(id))
                return true;
        }
        return false;
    }
}
