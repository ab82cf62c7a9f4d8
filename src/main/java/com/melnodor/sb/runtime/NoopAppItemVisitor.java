/*
 * Each visit method forwards one level. Import and concrete tables go to visitQueryTable, query
 * tables and materialized windows go to visitRelation, and everything else goes to visitDefault.
 * Overriding a middle method therefore catches every kind below it; overriding visitQueryTable,
 * for example, also handles import and concrete tables. An override stops the chain unless it
 * calls super. visitApp drives the walk through each item's own visit method.
 */
package com.melnodor.sb.runtime;

/**
 * An {@link AppItemVisitor} whose methods fall back on each other: import and concrete tables go
 * to {@link #visitQueryTable}, query tables and materialized windows to {@link #visitRelation},
 * and every other item to {@link #visitDefault}, which does nothing. Subclasses override only
 * what they care about. {@link #visitApp} visits every item of the app.
 */
public class NoopAppItemVisitor<E extends Exception, O> implements AppItemVisitor<E, O> {

    /** Called for every item kind not overridden; does nothing. */
    public void visitDefault(Item item, O visitContext) throws E {
    }

    /** Called for query tables and materialized windows; goes on to {@link #visitDefault}. */
    public void visitRelation(Relation item, O visitContext) throws E {
        // Overriding this intercepts every query table and materialized window before they reach
        // visitDefault.
        visitDefault(item, visitContext);
    }

    public void visitApp(App app, O visitContext) throws E {
        // Each item's visit picks the typed method; a NamedSchemaItem, for example, calls
        // visitNamedSchema. Only the app's own items are visited, and a subclass that needs deeper
        // items must descend in the methods it overrides.
        for (Item it : app.items()) {
            it.visit(this, visitContext);
        }
    }

    public void visitStream(Stream item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitOperator(Operator item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitModuleReference(ModuleReference item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitQueryTable(AppQueryTable item, O visitContext) throws E {
        // A query table passes through visitRelation, so an override of visitRelation also sees
        // query tables unless visitQueryTable is overridden too.
        visitRelation(item, visitContext);
    }

    public void visitImportTable(ImportQueryTable item, O visitContext) throws E {
        // Route: visitImportTable, then visitQueryTable, then visitRelation, then visitDefault.
        visitQueryTable(item, visitContext);
    }

    public void visitConcreteTable(AppQueryTable item, O visitContext) throws E {
        // Takes an AppQueryTable and follows the same route as import tables.
        visitQueryTable(item, visitContext);
    }

    public void visitMaterializedWindow(AppMaterializedWindow item, O visitContext) throws E {
        visitRelation(item, visitContext);
    }

    public void visitJDBC(AppJDBCTable item, O visitContext) throws E {
        // JDBC tables go straight to visitDefault, not through visitQueryTable or visitRelation.
        visitDefault(item, visitContext);
    }

    public void visitLockSet(LockSet item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitNamedSchema(NamedSchemaItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitUnnamedSchema(SchemaItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitTableSchema(TableSchemaItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitNamedIndex(NamedIndexItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitConstant(ConstantItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitImplements(ImplementsItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitModuleDynamicVariable(ModuleDynamicVariable item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    public void visitWindow(Window item, O visitContext) throws E {
        // Plain windows go straight to visitDefault, unlike materialized windows, which pass
        // through visitRelation.
        visitDefault(item, visitContext);
    }
}
