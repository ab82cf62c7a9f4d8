/*
 * Counts an application's items by kind for statistics. getLocalStats counts only one
 * application's own items, and accumulate adds such counts together, so totals over an application
 * and its modules are built by summing one local count per module. Each count is a plain int with
 * no overflow check.
 */
package com.melnodor.sb.runtime;

/**
 * Counts of the items of an application (and, accumulated, of its modules).
 */
public class AppStats {
    private int modules;
    private int streams;
    private int operators;
    private int moduleReferences;
    private int tables;
    private int otherData;
    private int schemas;
    private int constants;
    private int dynamicVariables;

    /** @return the counts of the items declared in app itself (not in its modules) */
    public static AppStats getLocalStats(App app) {
        AppStats s = new AppStats();
        // The application itself counts as one module, so accumulating the local stats of an
        // application and two modules gives modules = 3.
        s.modules = 1;
        // The first type test that matches decides the counter, so an item passing several tests
        // is counted once, under the earliest one. An item passing none is not counted at all.
        for (Item it : app.items()) {
            if (it instanceof Stream) {
                s.streams++;
            } else if (it instanceof Operator) {
                s.operators++;
            } else if (it instanceof ModuleReference) {
                s.moduleReferences++;
            } else if (it instanceof Relation) {
                s.tables++;
            } else if (it instanceof Data) {
                s.otherData++;
            } else if (it instanceof SchemaItem || it instanceof NamedSchemaItem || it instanceof TableSchemaItem) {
                s.schemas++;
            } else if (it instanceof ConstantItem) {
                s.constants++;
            } else if (it instanceof DynamicVariable) {
                s.dynamicVariables++;
            }
        }
        return s;
    }

    /** Adds other's counts to these. */
    public void accumulate(AppStats other) {
        // Every counter is added, including those without a getter here, so toString shows the
        // full totals. Calling this with the same object twice counts it twice.
        modules += other.modules;
        streams += other.streams;
        operators += other.operators;
        moduleReferences += other.moduleReferences;
        tables += other.tables;
        otherData += other.otherData;
        schemas += other.schemas;
        constants += other.constants;
        dynamicVariables += other.dynamicVariables;
    }

    public int getModules() {
        return modules;
    }

    public int getStreams() {
        return streams;
    }

    public int getOperators() {
        return operators;
    }

    public int getModuleReferences() {
        return moduleReferences;
    }

    public int getTables() {
        return tables;
    }

    @Override
    public String toString() {
        // All nine counters appear in declaration order, e.g. "modules=1 streams=2 ...".
        return "modules=" + modules + " streams=" + streams + " operators=" + operators + " moduleReferences="
            + moduleReferences + " tables=" + tables + " otherData=" + otherData + " schemas=" + schemas
            + " constants=" + constants + " dynamicVariables=" + dynamicVariables;
    }
}
