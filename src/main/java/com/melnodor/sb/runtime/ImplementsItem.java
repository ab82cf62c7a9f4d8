/*
 * An application item that links the implementing application to the interface it declares,
 * keeping both the interface's module name as written and the parsed interface App; visitors reach
 * it through visitImplements.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * Records that an application implements an interface (another application holding only
 * boundary streams, tables, schemas and constants).
 */
public class ImplementsItem extends ItemImpl {
    private final LocatedString interfaceName;
    private final App interfaceApp;

    /**
     * @param name the (mangled) item name
     * @param interfaceName the interface's module name as written in the application
     * @param interfaceApp the parsed interface
     */
    public ImplementsItem(App owner, LocatedString name, LocatedString interfaceName, App interfaceApp) {
        // The kind passed to ItemImpl is "implements", the same string describeType returns.
        super(owner, name, "implements");
        this.interfaceName = interfaceName;
        this.interfaceApp = interfaceApp;
    }

    /** @return the interface's module name as written in the implementing application */
    public LocatedString getFileName() {
        return interfaceName;
    }

    /**
     * Same located value as getFileName.
     */
    public LocatedString getLocatedFileName() {
        return interfaceName;
    }

    public App getInterfaceApp() {
        return interfaceApp;
    }

    public String describeType() {
        return "implements";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitImplements(this, visitContext);
    }
}
