package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of the items that an App requires in order for it to actually be
 * a "runnable" application.  Used to verify that an Interface (and other
 * objects that "extend" an Interface) actually provide an implementation for
 * all the inputs and outputs and tables that the Interface says it needs.
 */
public class InterfaceRequirements {

    /**
     * Each constant's description is what its toString returns, so the error messages built from
     * these values read as text such as "input stream".
     */
    public enum RequirementType {
        IN_STREAM("input stream"),
        OUT_STREAM("output stream"),
        IN_TABLE("input table"),
        OUT_TABLE("output table");

        final String description;

        private RequirementType(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Inner, non-static class, so each Requirement is bound to the InterfaceRequirements instance
     * that created it.
     */
    public class Requirement implements LocatedItem {
        private String itemName;
        /** STREAM or TABLE schema */
        private Schema itemSchema;
        /** For TABLE, the indices */
        private TableSchema tableSchema;
        /** For error messages */
        private LocatedString fromApp;
        private RequirementType type;
        /** true once the requirement has been fulfilled */
        private boolean fulfilled;

        /**
         * Stream requirements keep a null tableSchema, so only table requirements can be checked
         * for matching indexes.
         */
        public Requirement(Stream it, RequirementType type, LocatedString fromApp) {
            this.type = type;
            this.fromApp = fromApp;
            this.itemName = it.getName();
            this.itemSchema = it.getSchema();
            this.tableSchema = null;
            fulfilled = false;
        }

        public Requirement(Relation it, RequirementType type, LocatedString fromApp) {
            this.type = type;
            this.fromApp = fromApp;
            this.itemName = it.getName();
            this.itemSchema = it.getSchema();
            this.tableSchema = it.getTableSchema();
            fulfilled = false;
        }

        /**
         * Format this requirement in a way suitable for use inside error
         * messages where it is pretty clear what application the requirements
         * came from.
         */
        public String toStringForError() {
            // Produces text like "output stream Foo", using the type's description.
            return MessageFormat.format("{0} {1}", type, itemName);
        }

        /**
         * Set this item satisfied
         */
        public void fulfill() {
            fulfilled = true;
        }

        public String getItemName() {
            return itemName;
        }

        public RequirementType getRequirementType() {
            return type;
        }

        public Schema getSchema() {
            return itemSchema;
        }

        public TableSchema getTableSchema() {
            return tableSchema;
        }

        @Override
        public Location getLocation() {
            return fromApp.getLocation();
        }
    };

    /**
     * Keyed by the bare item name, shared by streams and tables: a later requirement with the same
     * name replaces the earlier one.
     */
    private final Map<String, Requirement> requirements = new HashMap<String, Requirement>();

    /**
     * "Add" an interface to this requirements.  What really happens is that
     * the interface's requirements are added and will have to be fulfilled by this application
     * or some other element.
     * @param inter
     * @param interName
     */
    public void addAsInterface(App inter, final LocatedString interName)
        throws TypecheckException {
        // Before each put, the item is checked against any requirement already stored under that
        // name, so two interfaces that require the same name must agree on it. The put then
        // replaces the entry, so fromApp records the last interface that required it.
        AppItemVisitor<TypecheckException, Object> addRequirementsVisitor =
            new NoopAppItemVisitor<TypecheckException, Object>() {
                @Override
                public void visitStream(Stream s, Object visitContext) throws TypecheckException {
                    if (s.isExplicitInputStream()) {
                        assertMatchesIfExists(s.getName(), s.getSchema(), null, RequirementType.IN_STREAM, interName);
                        requirements.put(s.getName(), new Requirement(s, RequirementType.IN_STREAM, interName));
                    }
                    if (s.isExplicitOutputStream()) {
                        assertMatchesIfExists(s.getName(), s.getSchema(), null, RequirementType.OUT_STREAM, interName);
                        requirements.put(s.getName(), new Requirement(s, RequirementType.OUT_STREAM, interName));
                    }
                }

                @Override
                public void visitRelation(Relation r, Object visitContext) throws TypecheckException {
                    if (r.isInput()) {
                        assertMatchesIfExists(r.getName(), r.getSchema(), r.getTableSchema(), RequirementType.IN_TABLE, interName);
                        requirements.put(r.getName(), new Requirement(r, RequirementType.IN_TABLE, interName));
                    }
                    // A shared input table is required as an input table, as fulfill checks it.
                    else if (r.getVisibility().isSharedOutput()) {
                        assertMatchesIfExists(r.getName(), r.getSchema(), r.getTableSchema(), RequirementType.OUT_TABLE, interName);
                        requirements.put(r.getName(), new Requirement(r, RequirementType.OUT_TABLE, interName));
                    }
                }

                @Override
                public void visitImplements(ImplementsItem it, Object visitContext) throws TypecheckException {
                    // Items of an implemented interface are visited with this same visitor, so
                    // their requirements are added too, attributed to interName rather than to the
                    // inner interface.
                    for (Item inner : it.getInterfaceApp().items()) {
                        inner.visit(this, visitContext);
                    }
                }
            };
        try {
            for (Item it : inter.items()) {
                it.visit(addRequirementsVisitor, null);
            }
        } catch (TypecheckException ex) {
            // Rewraps any failure so that the message names the interface being extended and the
            // location is interName.
            throw new TypecheckException(interName, MessageFormat.format("Error extending interface {0}: {1}", interName, ex.getMessage()), ex);
        }
    }

    /**
     * Mark a requirement as fulfilled.  This method does
     * the work of verifying correctness as well as looking
     * up the correct name and schemas for an element and marking it
     * fulfilled if it is required.
     * @param name
     * @param schema
     * @param tableSchema
     * @param typ
     * @throws TypecheckException
     */
    private void checkOff(LocatedString name, Schema schema, TableSchema tableSchema,
                          RequirementType typ) throws TypecheckException {
        // The check runs before the lookup, so an item with a wrong schema throws instead of being
        // marked fulfilled. Names that nothing requires pass silently.
        String strName = Loc.unwrap(name);
        assertMatchesIfExists(strName, schema, tableSchema, typ, name);
        Requirement req = get(strName);
        if (req != null) {
            req.fulfill();
        }
    }

    private Requirement get(String name) {
        return this.requirements.get(name);
    }

    /**
     * Check that a given item matches the requirements if the requirements
     * indicate that it is required by the interface application.  Does
     * nothing if the name is not required at all.
     * @param name
     * @param schema
     * @throws TypecheckException
     */
    private void assertMatchesIfExists(String name, Schema schema,
                                      TableSchema tableSchema,
                                      RequirementType typ,
                                      LocatedItem errorLoc)
        throws TypecheckException {
        // Names that are not required need no check, which also guarantees errorIfDoesntMatch
        // always finds an entry.
        if (get(name) != null) {
            errorIfDoesntMatch(name, schema, tableSchema, typ, errorLoc);
        }
    }

    /**
     * Indicate that the given set of visible elements in this application
     * "fulfill" the interface.
     * @param app
     * @param doErrorIfUnfilled if <code>true</code>, raise an exception if
     * there are any properties of the interface that are left unfulfilled.
     */
    public void fulfill(App app, boolean doErrorIfUnfilled)
        throws TypecheckException {
        List<Stream> streams = app.streams();
        for (Stream s : streams) {
            // Order matters: an explicit input is checked as an input first. Otherwise an output
            // stream is checked as an output even if it also reports being an input.
            if (s.isExplicitInputStream()) {
                checkOff(s.getLocatedName(), s.getSchema(), null, RequirementType.IN_STREAM);
            } else if (s.isOutputStream()) {
                checkOff(s.getLocatedName(), s.getSchema(), null, RequirementType.OUT_STREAM);
            } else if (s.isInputStream()) {
                checkOff(s.getLocatedName(), s.getSchema(), null, RequirementType.IN_STREAM);
            }
        }
        for (Relation r : app.getInputTables()) {
            checkOff(r.getLocatedName(), r.getSchema(), r.getTableSchema(), RequirementType.IN_TABLE);
        }
        for (Relation r : app.getOutputTables()) {
            // A shared input table was checked above as an input table.
            if (!r.isInput()) {
                checkOff(r.getLocatedName(), r.getSchema(), r.getTableSchema(), RequirementType.OUT_TABLE);
            }
        }
        // With false, matching errors are still raised, but missing elements are not.
        if (doErrorIfUnfilled) {
            errorIfUnfulfilled();
        }
    }

    /**
     * Raise an exception if there were any properties of the interface that
     * have not been fulfilled.
     * @throws TypecheckException
     */
    private void errorIfUnfulfilled() throws TypecheckException {
        List<Requirement> notFulfilled = new ArrayList<Requirement>();
        List<String> notFulfilledStrings = new ArrayList<String>();
        // Collects every missing element so that one exception lists them all. The order follows
        // HashMap iteration, so it can differ from run to run.
        for (Requirement req : requirements.values()) {
            if (!req.fulfilled) {
                notFulfilled.add(req);
                notFulfilledStrings.add(req.toStringForError());
            }
        }
        if (!Util.isEmpty(notFulfilled)) {
            throw new TypecheckException(Location.superSet(notFulfilled),
                                         MessageFormat.format("Interface implementation is missing these elements: {0}",
                                                              Util.join(",", notFulfilledStrings)));
        }
    }

    /**
     * Raise an exception if there is an entry for the given name in the
     * requirements list and the entry does not match the given schemas.
     * @param name
     * @param schema
     * @param tableSchema only applicable for TABLE
     * @param typ
     * @throws TypecheckException
     */
    private void errorIfDoesntMatch(String name, Schema schema, TableSchema tableSchema, RequirementType typ, LocatedItem errorLoc)
        throws TypecheckException {
        // When both schemas are null, the kind check is skipped too.
        if (schema == null && tableSchema == null) {
            // Nothing to verify
            return;
        }
        Requirement req = requirements.get(name);
        // Falls back to where the requirement was declared when the caller gives no usable
        // location.
        if (errorLoc == null || errorLoc == Location.NOWHERE) {
            errorLoc = req.fromApp.getLocation();
        }
        // Every kind is compared, so a stream cannot fulfill a table, nor an input an output.
        if (req.type != typ) {
            throw new TypecheckException(errorLoc,
                                         MessageFormat.format("{0} is an {1}, but is required to be an {2}",
                                             name, typ, req.type));
        }
        // Schema check (field order is ignored except for input streams)
        if (!(typ == RequirementType.IN_STREAM ? schema.sameFieldsAs(req.itemSchema)
              : SchemaUtil.sameFieldsIgnoreOrder(schema, req.itemSchema))) {
            throw new SchemaMismatchException(errorLoc,
                                              MessageFormat.format("Schema of \"{0}\" does not match interface \"{1}\"",
                                                                   name, req.fromApp),
                                              req.itemSchema, schema);
        }
        // Check that the indexes match
        if (tableSchema != null && !req.tableSchema.sameAs(tableSchema)) {
            throw new TypecheckException(errorLoc,
                                         MessageFormat.format("Indexes of \"{0}\" do not match interface \"{1}\"",
                                                              name, req.fromApp));
        }
    }

    /**
     * Return a view of the requirements "grouped" by the interface application
     * that they came from.
     * @return
     */
    @SuppressWarnings("overloads")
    public Map<LocatedString, ? extends List<Requirement>> getRequirementsBySource() {
        // Because each name keeps only its last requirement, each name appears under exactly one
        // source in the result.
        Map<LocatedString, ArrayList<Requirement>> ret = new HashMap<LocatedString, ArrayList<Requirement>>();
        for (Requirement req : requirements.values()) {
            if (!ret.containsKey(req.fromApp)) {
                ret.put(req.fromApp, new ArrayList<Requirement>());
            }
            ret.get(req.fromApp).add(req);
        }
        return ret;
    }

}
