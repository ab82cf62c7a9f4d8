/*
 * Declares one callback per kind of application item. Each item's visit method calls the callback
 * for its own kind, which gives double dispatch without type tests. The context value is passed
 * along unchanged, and E lets an implementation throw its own checked exception through the
 * traversal.
 */
package com.melnodor.sb.runtime;

/**
 * Visitor over the items of an {@link App}. Each item calls back the method for its own kind
 * from {@link Item#visit}.
 *
 * @param <E> the exception the visit methods may throw
 * @param <O> the type of the context passed along the visit
 */
public interface AppItemVisitor<E extends Exception, O> {
    void visitApp(App app, O visitContext) throws E;

    void visitStream(Stream item, O visitContext) throws E;

    void visitOperator(Operator item, O visitContext) throws E;

    void visitModuleReference(ModuleReference item, O visitContext) throws E;

    void visitQueryTable(AppQueryTable item, O visitContext) throws E;

    void visitImportTable(ImportQueryTable item, O visitContext) throws E;

    /**
     * Takes an AppQueryTable just as visitQueryTable does, so the item's own visit method, not the
     * argument type, decides which of the two is called.
     */
    void visitConcreteTable(AppQueryTable item, O visitContext) throws E;

    void visitMaterializedWindow(AppMaterializedWindow item, O visitContext) throws E;

    void visitJDBC(AppJDBCTable item, O visitContext) throws E;

    void visitLockSet(LockSet item, O visitContext) throws E;

    void visitNamedSchema(NamedSchemaItem item, O visitContext) throws E;

    void visitUnnamedSchema(SchemaItem item, O visitContext) throws E;

    void visitTableSchema(TableSchemaItem item, O visitContext) throws E;

    void visitNamedIndex(NamedIndexItem item, O visitContext) throws E;

    void visitConstant(ConstantItem item, O visitContext) throws E;

    void visitImplements(ImplementsItem item, O visitContext) throws E;

    void visitModuleDynamicVariable(ModuleDynamicVariable item, O visitContext) throws E;

    void visitOperatorDynamicVariable(OperatorDynamicVariable item, O visitContext) throws E;

    void visitWindow(Window item, O visitContext) throws E;
}
