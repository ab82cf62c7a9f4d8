/*
 * Extends the interface hash by feeding more of each item into the inherited md5 field. Each visit
 * first writes a short tag such as "__Op" or "__QT", so items of different kinds with the same
 * name add different sequences. Operators and module references also hash their port wiring
 * through ports. Module references add the full semantic hash of every sub-application, so a
 * change inside a sub-module changes the parent's hash. Because updates accumulate, the order in
 * which items are visited shapes the result.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * The semantic hash of a whole application: besides its interface (see
 * {@link SemanticHashInterfaceVisitor}) it covers the operators, module references, tables,
 * windows and dynamic variables, so two applications that would run the same hash the same.
 */
public class SemanticHashAppVisitor extends SemanticHashInterfaceVisitor {
    public SemanticHashAppVisitor() {
        super();
    }

    /**
     * Hashes the inputs and then the outputs, in port order, by the name of the connected stream,
     * and then the parallel flag. A port with no connection or no stream still adds its tag and an
     * empty name, so the number of ports counts. For example, two inputs, one fed by A and one
     * unconnected, add "__In","A","__In","".
     */
    private void ports(Box box) {
        for (int i = 0; i < box.getInputCount(); i++) {
            Stream s = box.getInput(i) == null ? null : box.getInput(i).getStream();
            md5.update("__In");
            md5.update(s == null ? "" : s.getName());
        }
        for (int i = 0; i < box.getOutputCount(); i++) {
            Stream s = box.getOutput(i) == null ? null : box.getOutput(i).getStream();
            md5.update("__Out");
            md5.update(s == null ? "" : s.getName());
        }
        // Marking a box parallel changes the hash even when its wiring stays the same.
        md5.update(box.isParallel());
    }

    @Override
    public void visitOperator(Operator item, Object o) {
        md5.update("__Op");
        md5.update(item.getName());
        md5.update(item.getType());
        ports(item);
        // Dynamic variables are hashed inline, right after their operator, by the same method that
        // handles them when visited on their own.
        for (OperatorDynamicVariable dv : item.getDynamicVariables()) {
            visitOperatorDynamicVariable(dv, o);
        }
    }

    @Override
    public void visitModuleReference(ModuleReference item, Object o) {
        md5.update("__MR");
        md5.update(item.getName());
        ports(item);
        // A sub-app's hash is nested whole, so any difference anywhere inside it reaches this
        // application's hash.
        for (App sub : item.getAllSubApps()) {
            md5.update(sub.getFullSemanticHash());
        }
    }

    @Override
    public void visitQueryTable(AppQueryTable item, Object o) {
        md5.update("__QT");
        md5.update(item.getName());
        // String.valueOf turns a null storage method or visibility into the text "null" instead of
        // throwing.
        md5.update(String.valueOf(item.getStorageMethod()));
        md5.update(String.valueOf(item.getVisibility()));
        visitPrivateTableSchema(item.getTableSchema());
    }

    @Override
    public void visitMaterializedWindow(AppMaterializedWindow item, Object o) {
        md5.update("__MW");
        md5.update(item.getName());
        md5.update(String.valueOf(item.getType()));
        visitPrivateTableSchema(item.getTableSchema());
    }

    @Override
    public void visitJDBC(AppJDBCTable item, Object o) {
        md5.update("__JDBC");
        md5.update(item.getName());
        md5.update(String.valueOf(item.getJDBCConnectionName()));
    }

    @Override
    public void visitLockSet(LockSet item, Object o) {
        md5.update("__LS");
        md5.update(item.getName());
        // A lock set with no key schema adds only its tag and its name.
        if (item.getKeySchema() != null) {
            visitSchema(item.getKeySchema());
        }
    }

    @Override
    public void visitModuleDynamicVariable(ModuleDynamicVariable item, Object o) {
        md5.update("__MDV");
        md5.update(item.getName());
        // The initial expression is hashed through its string form, so editing its text changes
        // the hash.
        md5.update(item.getInitialExpr().getStringRep());
    }

    @Override
    public void visitOperatorDynamicVariable(OperatorDynamicVariable item, Object o) {
        md5.update("__ODV");
        md5.update(item.getName());
        md5.update(item.getInitialExpr().getStringRep());
    }

    @Override
    public void visitWindow(Window item, Object o) {
        md5.update("__W");
        md5.update(item.getName());
        md5.update(String.valueOf(item.getType()));
    }

    @Override
    public void visitImplements(ImplementsItem item, Object o) {
        md5.update("__Impl");
        // Only the file name's text is hashed; unwrap leaves out its location.
        md5.update(LocatedString.unwrap(item.getFileName()));
    }

    @Override
    public void visitUnnamedSchema(SchemaItem item, Object o) {
        // An unnamed schema adds no tag of its own, only the schema content that visitSchema feeds
        // in.
        visitSchema(item.getSchema());
    }
}
