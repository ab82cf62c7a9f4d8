package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.ir.ModuleParameterDefsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Container of parameter definitions, encapsulates functionality for working with
 * parameter definitions.
 * <p>
 * Modifications to the underlying ModuleParameterDefsIr, which is accessible via
 * the getParameters method, are not recommended as the modifications will not be 
 * accompanied by any associated checking functionality.
 *
 */
public class ModuleParameters
{

    /**
     * Every operation delegates to this object. getParameters returns the same instance, so edits
     * made through it skip validate.
     */
    private ModuleParameterDefsIr moduleParameters;

    /**
     * New ModuleParameters backed by an empty ModuleParameterDefsIr object.
     */
    public ModuleParameters()
    {
        this(new ModuleParameterDefsIr(Location.NOWHERE));
    }

    public ModuleParameters(ModuleParameterDefsIr moduleParameterDefs)
    {
        this.moduleParameters = moduleParameterDefs;
    }

    /**
     * Sets the underlying ModuleParameterDefsIr from the new NON-NULL parameter definitions.
     * Assumes the components of the new parameter definitions do not provide illegal parameter definitions.
     */
    public void set(ModuleParameterDefsIr parameterDefsIr)
    {
        // The existing backing object is kept and set is called on it, so instances already handed
        // out by getParameters stay attached.
        moduleParameters.set(parameterDefsIr);
    }

    public void clear()
    {
        moduleParameters.clear();
    }

    public void addParam(ModuleParameterDefIr p)
    {
        // Appends after the last definition.
        addParam(moduleParameters.size(), p);
    }

    public void addParam(int index, ModuleParameterDefIr p)
    {
        moduleParameters.add(index, p);
    }

    public void removeParam(int index)
    {
        removeParam(moduleParameters.get(index));
    }

    public void removeParam(ModuleParameterDefIr p)
    {
        moduleParameters.removeItem(p);
    }

    public ModuleParameterDefsIr getParameters()
    {
        return moduleParameters;
    }

    public List<LocatedString> getParameterNames()
    {
        List<LocatedString> names =
            new ArrayList<LocatedString>(moduleParameters.size());

        for (ModuleParameterDefIr mp : moduleParameters)
        {
            names.add(mp.name().getLocated());
        }

        return names;
    }

    public ModuleParameterDefIr getParameter(String name)
    {
        // Linear scan in declaration order; the first match wins if names repeat, and null means
        // no match.
        for (ModuleParameterDefIr p : moduleParameters)
        {
            if (Util.equalsWithCase(p.getName(), name))
            {
                return p;
            }
        }
        return null;
    }

    public LocatedStringMap getDefaultParameterValues()
    {
        LocatedStringMap result = new LocatedStringMap();
        for(ModuleParameterDefIr p : moduleParameters)
        {
            // Every declared parameter gets an entry, including ones whose default is empty.
            result.put(p.name().getLocated(), p.defaultVal().getLocated());
        }
        return result;
    }

    /**
     * Ensure that the bindings provided contain no duplicate names and that
     * the module's parameter definitions contain no duplicates.
     */
    public void validateWithBindings(List<Map.Entry<String, String>> bindings)
        throws StreamBaseException
    {
        // Copy of the parameter definitions
        List<ModuleParameterDefIr> localParamList = new Vector<ModuleParameterDefIr>(moduleParameters);

        // Build up a map from parameter name to value.
        Map<String, String> bindingsMap = new HashMap<String, String>();
        // The map serves only to detect repeated names; bound names and values are not checked
        // against the definitions.
        for (Map.Entry<String, String> entry : bindings) {
            String pname = entry.getKey();
            String pvalue = entry.getValue();
            // put returns the earlier value, so the second binding with the same name throws.
            if (bindingsMap.put(pname, pvalue) != null) {
                // Don't ever expect to see module parameter names collide
                // within a given namespace.
                throw new StreamBaseException(
                    Msg.format("Duplicate parameter binding value {0} found during binding",
                              pname)
                );
            }
        }

        Set<LocatedString> namesSeen = new HashSet<LocatedString>();

        for (ModuleParameterDefIr p : localParamList)
        {
            if (!namesSeen.add(p.name().getLocated()))
            {
                // Duplicate parameter definition.
                throw new StreamBaseException(
                        Msg.format("Duplicate parameter {0} found during binding",
                                    p.getName()));
            }
        }
    }

    public boolean hasElements()
    {
        return !moduleParameters.isEmpty();
    }

    public void appendTo(Element parent)
    {
        // Writes the definitions as XML children of parent, with no context object.
        XmlVisitorIr.Out.visit(parent, null, moduleParameters);
    }

    public String toString()
    {
        return Util.join(",", moduleParameters);
    }

    public String toFormattedString()
    {
        StringBuilder res = new StringBuilder();
        for (ModuleParameterDefIr p : moduleParameters)
        {
            res.append(" - ");
            res.append(p.getName());
            // A parameter with an empty default prints as just " - name"; otherwise " (default "
            // and the quoted value are appended.
            if (!p.defaultVal().isEmpty())
            {
                res.append(
                        Msg.format(" (default {0})",
                                   Util.quote(p.defaultVal().get())));
            }
            res.append("\n");
        }
        return res.toString();
    }

    public int size()
    {
        return moduleParameters.size();
    }

    /**
     * Checks to make sure there are no duplicate names and checks name validity.
     * @throws StreamBaseException
     */
    public void validate() throws StreamBaseException
    {
        Set<LocatedString> namesSeen = new HashSet<LocatedString>();
        for(ModuleParameterDefIr parameter : moduleParameters)
        {
            LocatedString pname = parameter.name().getLocated();
            // The identifier check precedes the duplicate check, so a bad name is reported even
            // when it also repeats.
            if(!Util.isValidIdentifier(pname))
            {
                throw new StreamBaseException(parameter,
                    Msg.format("{0} is not a valid parameter name", Util.quote(pname)));
            }
            if (!namesSeen.add(pname))
            {
                throw new StreamBaseException(pname,
                                 Msg.format("Duplicate parameter name {0}", Util.quote(pname)));
            }
        }
    }
}
