/*
 * Defines an "instance" element that ties a name to a module reference, stored in the "file" XML
 * attribute, and to a list of module parameters. Parameters are kept as ModuleParameterIr entries.
 * setParams rebuilds that list from a map, and getParams builds a fresh map from the list on each
 * call. The node reports the module attribute's location as its own.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ModuleParameterIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ElementDescriptor(name="instance")
public class ConcreteInstanceSpecIr extends NamedIrObj {
    private static final Desc<String> MODULE = new Desc<String>("file").xmlAttr();
    private static final ListDesc<ModuleParameterIr> PARAMETERS = ListDesc.create(ModuleParameterIr.class);
    
    private final AttrString module;
    private final NamedListIr<ModuleParameterIr> moduleParams;

    public ConcreteInstanceSpecIr(LocatedItem location) {
        super(location);
        module = new AttrString(MODULE, location);
        moduleParams = new NamedListIr<ModuleParameterIr>(PARAMETERS, location);
    }

    /**
     * Uses the module string as the node's location, then fills in name, module and parameters.
     * params must be non-null because setParams iterates over it.
     */
    public ConcreteInstanceSpecIr(LocatedString name, LocatedString module, Map<LocatedString, LocatedString> params) {
        this(module);
        name().set(name);
        this.module.set(module);
        setParams(params);
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptConcreteInstanceSpec(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        // Children inherited from the named-object superclass come first, followed by module and
        // then the parameters.
        return childrenWithSuper(super.getChildren(), module, moduleParams);
    }
    
    public LocatedString getModule() {
        return module().getLocated();
    }
    
    public Map<LocatedString, LocatedString> getParams() {
        // A LinkedHashMap keeps the parameter list order when the result is iterated.
        LinkedHashMap<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (ModuleParameterIr moduleParam : moduleParams) {
            ret.put(moduleParam.name().getLocated(), moduleParam.value().getLocated());
        }
        return ret;
    }

    @Override
    public Location getLocation() {
        return module().getLocation();
    }
    
    public void setName(String name) {
        name().set(name);
    }
    
    public void setModule(String module) {
        module().set(module);
    }
    
    public AttrString module() {
        return module;
    }    
    
    public void setParams(Map<LocatedString, LocatedString> params) {
        // Clears the list first, so it ends up holding only the new entries. Each new parameter is
        // located at its key's location.
        moduleParams.clear();
        for (Map.Entry<LocatedString, LocatedString> entry : params.entrySet()) {
            ModuleParameterIr parameter = new ModuleParameterIr(entry.getKey().getLocation());
            parameter.name().set(entry.getKey());
            parameter.value().set(entry.getValue());
            moduleParams.add(parameter);
        }
    }
}
