/*
 * Merges the parameter layers of a module into one map. The constructor only stores the layers;
 * populate first rejects module-scope names the defaults don't declare and then applies the layers
 * in order, each later layer overwriting earlier ones. With defaults {a=1,b=2}, operator params
 * {c=9}, container params {b=3,d=4} and module-scope params {a=5}, the result is a=5, b=3, c=9,
 * and d is dropped because it is undeclared.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Map;

/**
 * Works out the value of each parameter of a module from four layers: the module's own defaults,
 * then parameters set for all operators (configuration file), then container-scope settings, then
 * module-scope settings; a later layer wins. Container-scope settings only set parameters the module
 * declares; a module-scope setting of a parameter the module doesn't declare is refused.
 */
public class ModuleParameterBindingsIr
{
    private final Map<LocatedString, LocatedString> operatorParams;
    private final Map<LocatedString, LocatedString> containerParams;
    /**
     * Defaults double as the list of declared parameters: when present, they gate both
     * container-scope settings and module-scope settings.
     */
    private final Map<LocatedString, LocatedString> defaults;
    private final Map<LocatedString, LocatedString> moduleScopeParams;

    /**
     * Any layer may be null.
     */
    public ModuleParameterBindingsIr(Map<LocatedString, LocatedString> operatorParams,
            Map<LocatedString, LocatedString> containerParams,
            Map<LocatedString, LocatedString> defaults,
            Map<LocatedString, LocatedString> moduleScopeParams)
    {
        this.operatorParams = operatorParams;
        this.containerParams = containerParams;
        this.defaults = defaults;
        this.moduleScopeParams = moduleScopeParams;
    }

    /**
     * Puts the value of each parameter into params.
     *
     * @throws TypecheckException a module-scope setting names a parameter the module doesn't declare
     */
    public void populate(Map<LocatedString, LocatedString> params) throws TypecheckException
    {
        // The check runs before params is touched, so a refused call leaves params unchanged. It
        // is skipped when either map is null, so without defaults any module-scope name is
        // accepted.
        if (defaults != null && moduleScopeParams != null)
            for (LocatedString name : moduleScopeParams.keySet())
                if (!defaults.containsKey(name))
                    throw new TypecheckException(name, Msg.format("Unrecognized module parameter: \"{0}\", valid parameters: {1}",
                            name, defaults.keySet()));
        if (defaults != null)
        {
            // Defaults go in first so that every later layer can overwrite them.
            params.putAll(defaults);
            overlay(params, operatorParams); // the conf file's operator parameters reach every module
            // Only container settings that the defaults declare are applied; operator parameters
            // above are applied whether declared or not.
            overlayDeclared(params, containerParams);
        }
        else
        {
            // Without defaults there is nothing to check declarations against, so container
            // settings are applied in full.
            overlay(params, operatorParams);
            overlay(params, containerParams);
        }
        // Module-scope settings come last and win over every other layer.
        overlay(params, moduleScopeParams);
    }

    private void overlayDeclared(Map<LocatedString, LocatedString> params, Map<LocatedString, LocatedString> layer)
    {
        if (layer == null)
            return;
        for (Map.Entry<LocatedString, LocatedString> e : layer.entrySet())
            if (defaults.containsKey(e.getKey()))
            {
                // A Map.put on an existing key keeps the old key object, so removing first makes
                // the stored key this layer's LocatedString. In an insertion-ordered map it also
                // moves the key to the end. This method is only called when defaults is not null.
                params.remove(e.getKey());
                params.put(e.getKey(), e.getValue());
            }
    }

    private static void overlay(Map<LocatedString, LocatedString> params, Map<LocatedString, LocatedString> layer)
    {
        if (layer == null)
            return;
        for (Map.Entry<LocatedString, LocatedString> e : layer.entrySet())
        {
            // The same remove-then-put as in overlayDeclared: the key object from the winning
            // layer, and its location, is the one that is kept.
            params.remove(e.getKey());
            params.put(e.getKey(), e.getValue());
        }
    }
}
