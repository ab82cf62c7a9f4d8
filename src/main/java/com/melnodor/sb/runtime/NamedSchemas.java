/*
 * Tracks the schemas a document can see: local schemas held in a NamedSchemasIr list and imported
 * schemas, merged into one name map that the lookups use. When a name is both local and imported,
 * the local schema owns the map entry, and removing it by name puts an imported schema back. A
 * listener on the local list turns member changes into CHANGED events, and the add, remove and
 * import methods send ADDED or REMOVED events to registered listeners. validate checks local
 * schemas for typecheck errors and records imports whose names clash with local ones, which
 * isBadlyImportedSchema reports together with duplicate imports.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appwrapper.IAppItemWrapper;
import com.melnodor.sb.appwrapper.SchemaWrapper;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.event.NameMapUpdatingListListener;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.LookupVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Predicate;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * A class that keeps track of the named schemas. Contains a list of schemas defined in a document
 * and all the imported schemas.
 */

public class NamedSchemas extends SchemaResolver implements SchemaUtil.SchemaProvider, SchemaIrProvider {

	/**
	 * A listener interface for handling named schema events.
	 */
	public interface NamedSchemaListListener
	{
		public void handleSchemaEvent(NamedSchemaListEvent e);
	}

	public static class NamedSchemaListEvent
	{
		/**
		 * Type codes for events; the constructors store the given type without checking it.
		 */
		public static final byte ADDED = 1;
		public static final byte REMOVED = 2;
		public static final byte CHANGED = 3;
		final byte type;
		final SchemaIr schema;
		/**
		 * Set only by the constructor taking a LocatedString, which changedEvent uses; null for
		 * other events.
		 */
		final LocatedString oldSchemaName;
		/**
		 * Only the boolean constructor sets this; here notifyImportAdd and notifyRemove pass true,
		 * while addImportedSchema's event goes through addedEvent and so reports false.
		 */
		private final boolean isImported;
		
		public NamedSchemaListEvent(byte type, SchemaIr schema)
		{
			this.type = type;
			this.schema = schema;
			this.oldSchemaName = null;
			this.isImported = false;
		}

		public NamedSchemaListEvent(byte type, LocatedString oldSchema, SchemaIr schema) 
		{
			this.type = type;
			this.schema = schema;
			this.oldSchemaName = oldSchema;
			this.isImported = false;
		}

		public NamedSchemaListEvent(byte type, SchemaIr schemaIr, boolean isImported) 
		{
			this.type = type;
			this.schema = schemaIr;
			this.oldSchemaName = null;
			this.isImported = isImported;
		}

		public byte getType()				{ return this.type; }
		public SchemaIr getSchema()		{ return this.schema; }
		public boolean isImported()	{ return this.isImported; }
	}

	/**
	 * Pairs an import's wrapper with its IR so it can be matched by wrapper or by name; with no
	 * equals override, the sets below hold each instance once even when two imports share a name.
	 */
	private class ImportedSchema {
		private SchemaWrapper schemaWrapper;
		private SchemaIr schema;

		/*
		 * Creates an IR schema for the wrapped schema and binds it in the given scope.
		 */
		public ImportedSchema(final SchemaWrapper wrapper, final SchemaIrProvider scope){
			this.schema = new SchemaIr(wrapper.getItem(), wrapper.getSchema());
			this.schemaWrapper = wrapper;
			SchemaIrUtil.bind(this.schema, scope);
		}

		public String getName() {
			return this.schema.getName();
		}
	}

	private final NamedSchemasIr namedSchemas;
	/**
	 * Name-keyed table behind getSchemaIr, get and getSchemaNames; a local entry replaces an
	 * imported one of the same name.
	 */
	private Map<String, SchemaIr> allSchemas = Util.newSortedMap();

	private List<ImportedSchema> importedSchemas;
	private List<NamedSchemaListListener> listeners;
	/**
	 * Imports the caller marked as duplicates; cleared only by removeAllImportedSchemas.
	 */
	private Set<ImportedSchema> duplicateImports;
	/**
	 * Rebuilt on each validate call, so it stays empty until validate runs.
	 */
	private Set<ImportedSchema> localAndImported;
	private final IrListener schemaListener = new NameMapUpdatingListListener(this.allSchemas) {
		
		@Override
		public void listMemberChanged(ListIrObjs<?> list, IrObj member,
				IrObj offspringOfMember, LocatedItem offspringNewValue,
				LocatedItem offspringOldValue) {
			// The cast relies on the local list holding only SchemaIr members.
			SchemaIr schemaIr = (SchemaIr) member;
			// A rename passes the name the schema had; any other change passes its present name.
			notifyListeners(changedEvent(offspringOfMember == schemaIr.name() && offspringOldValue != null
					? LocatedString.wrap(offspringOldValue.toString(), offspringOldValue) : schemaIr.name().getLocated(), schemaIr));
		}
	};

    public NamedSchemas(NamedSchemasIr namedSchemas) {
        this.importedSchemas = new ArrayList<ImportedSchema>();
        // Adding or removing listeners while notifyListeners runs doesn't disturb the loop in
        // progress.
        this.listeners = new CopyOnWriteArrayList<NamedSchemaListListener>();
        this.duplicateImports = new HashSet<ImportedSchema>();
        this.localAndImported = new HashSet<ImportedSchema>();
        this.namedSchemas = namedSchemas;
        setProviders(this, this);


        //Add all of the existing named schemas (if any) to the name map.
        for (SchemaIr schema : namedSchemas) {
            String name = schema.getName();

            // An unnamed schema stays in the local list but is left out of the map, so name
            // lookups can't find it.
            if (!Util.isEmpty(name)) {
                allSchemas.put(name, schema);
            } else {
                Msg.warn("attempted to load a schema with no name:\n{0}", XmlVisitorIr.toXml(schema));
            }
        }

        // Attached after the loop, so the schemas loaded above raise no events; dispose detaches
        // it.
        namedSchemas.addListener(this.schemaListener);
    }


    public void dispose() {
        this.namedSchemas.removeListener(schemaListener);
    }

    /**
	 * sorts the schemas in the list and appends to the end.
	 * @param parent node to append to.
	 */
	public void appendElement(Element parent)
	{	
	    namedSchemas.sort();
	    namedSchemas.appendXmlTo(parent);
	}


	/**
	 * returns true if there are no local or imported schemas.
	 * @return true if there are no local or imported schemas.
	 */
	public boolean isEmpty()
	{
		// Checks the merged map, so imports count too, while size counts only local schemas.
		return allSchemas.isEmpty();
	}

	/**
	 * adds a local schema.
	 * @param schemaIr
	 */
	public void add(SchemaIr schemaIr)
	{
		// An existing local schema of the same name is announced as REMOVED before the new one's
		// ADDED event.
		SchemaIr oldEntry = this.namedSchemas.getByName(schemaIr.getName());
		// This put also replaces any imported entry of that name.
		this.allSchemas.put(schemaIr.getName(), schemaIr);
		if (oldEntry != null) {
			notifyListeners(removedEvent(oldEntry));
		}
		this.namedSchemas.add(schemaIr);
		notifyListeners(addedEvent(schemaIr));
	}

	public void addImportedSchema(SchemaWrapper wrapper, boolean isNotDuplicateImport, SchemaIrProvider scope){
		// The event carries what addImportedSchemaNoNotify returns, which is the local schema when
		// one has the same name.
		SchemaIr imported = addImportedSchemaNoNotify(wrapper, isNotDuplicateImport, scope);
		notifyListeners(addedEvent(imported));
	}	

	public SchemaIr addImportedSchemaNoNotify(SchemaWrapper wrapper, boolean isNotDuplicateImport, SchemaIrProvider scope){
		// The import is always recorded. Example: importing "Trade" while a local "Trade" exists
		// adds to importedSchemas, leaves the map on the local IR and returns that local IR.
		ImportedSchema importedSchema = new ImportedSchema(wrapper, scope);
		this.importedSchemas.add(importedSchema);
		SchemaIr model = this.namedSchemas.getByName(importedSchema.getName());
		if (model == null)
		{
			this.allSchemas.put(importedSchema.getName(), importedSchema.schema);		
			model = importedSchema.schema;
		}

		// The flag is negated: a caller passes false to mark a duplicate.
		if (!isNotDuplicateImport) this.duplicateImports.add(importedSchema);

		return model;
	}

	/**
	 * Removes all the local schemas held in this map.
	 */
	public void removeAllLocalSchemas()
	{
		for (SchemaIr schema : this.namedSchemas)
		{
			// Entries go by name, so an import sharing a name loses its map entry as well and is
			// not put back; no events are sent.
			this.allSchemas.remove(schema.getName());
		}
		this.namedSchemas.clear();
	}

	public void removeAllImportedSchemas()
	{
		for (ImportedSchema schemaWrapper : this.importedSchemas)
		{
			String schemaName = schemaWrapper.getName();
			// A name also defined locally keeps its local map entry.
			if (! this.namedSchemas.contains(schemaName))
			{
				this.allSchemas.remove(schemaName);
			}
		}
		this.importedSchemas.clear();
		// localAndImported keeps its entries until the next validate.
		this.duplicateImports.clear();
    }

	public void notifyImportAdd(SchemaWrapper schemaWrapper) {
		// Unlike notifyRemove, the event is sent even when no IR matches the wrapper's schema.
		notifyListeners(new NamedSchemaListEvent(NamedSchemaListEvent.ADDED, getSchemaIr(schemaWrapper.getSchema()), true));
	}

    public void notifyRemove(SchemaWrapper schemaWrapper) {
        // getSchemaIr(Schema) tries the inherited lookup of resolved schemas first, then the name.
        SchemaIr schemaIr = getSchemaIr(schemaWrapper.getSchema());
        if (schemaIr != null) {
            notifyListeners(new NamedSchemaListEvent(NamedSchemaListEvent.REMOVED, schemaIr, true));
        }
    }

    public boolean isBadlyImportedSchema(SchemaWrapper wrapper){
		return containsWrapper(this.duplicateImports, wrapper) || containsWrapper(this.localAndImported, wrapper);
	}

	public boolean isDuplicateImport(SchemaWrapper wrapper){
		return containsWrapper(this.duplicateImports, wrapper);
	}
	
	public boolean isLocalAndImported(SchemaWrapper wrapper){
		return containsWrapper(this.localAndImported, wrapper);
	}

	// The sets hold ImportedSchema entries, so match them by their wrapper.
	private static boolean containsWrapper(Set<ImportedSchema> imports, SchemaWrapper wrapper){
		// Linear scan comparing each entry's wrapper with equals.
		for (ImportedSchema importedSchema : imports) {
			if (importedSchema.schemaWrapper.equals(wrapper)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Gets all the imported schemas.
	 * @return the wrappers of all imported schemas.
	 */
	public SchemaWrapper[] getImportedSchemas(){
		// Order follows import order, duplicates included.
		SchemaWrapper[] array = new SchemaWrapper[this.importedSchemas.size()];
		for(int i = 0; i < this.importedSchemas.size(); i++){
			array[i] = this.importedSchemas.get(i).schemaWrapper;
		}
		return array;
	}
	
	public boolean isImportedSchema(SchemaIr s)
	{
		return s != null && isImportedSchema(s.getName());
	}
	

	
	public boolean contains(String name)
	{
		return (name != null && this.namedSchemas.contains(name));
	}

	public boolean allSchemasContains(String name) {
	    return name != null && allSchemas.containsKey(name);
	}

	public boolean isLocalSchema(SchemaIr schema){

		// A schema with an empty name is never reported as local.
		return !schema.name().isEmpty() && contains(schema.getName());
	}

	public List<SchemaIr> getSchemaIrs()
	{
		// Returns the live list; changes made through it bypass the name map and events.
		return this.namedSchemas;
	}


	public String[] getSchemaNames()
	{
		// Names come in the map's order and include imports.
		return this.allSchemas.keySet().toArray(new String[0]);
	}

	public int size()
	{
		return this.namedSchemas.size();
	}

	public void remove(String name)
	{
		SchemaIr s = this.namedSchemas.remove(name);
		this.allSchemas.remove(name);
		
		// An import of the same name takes the map entry back; with several, the last in import
		// order wins.
		for (ImportedSchema importedSchema : this.importedSchemas)
		{
			if (importedSchema.getName().equals(name))
			{
				this.allSchemas.put(name, importedSchema.schema);
			}
		}
		
		// Clearing and events happen only when a local schema was removed; a name that is only
		// imported is dropped and re-added by the loop, so nothing changes and nothing is sent.
		if (s != null)
		{
			// The inherited cache is cleared before listeners are told.
			clearCache();
			notifyListeners(removedEvent(s));
		}
	}

	private NamedSchemaListEvent addedEvent(SchemaIr s)
	{
		return new NamedSchemaListEvent(NamedSchemaListEvent.ADDED, s);
	}

	private NamedSchemaListEvent changedEvent(LocatedString oldSchemaName, SchemaIr schemaIr)
	{
		return new NamedSchemaListEvent(NamedSchemaListEvent.CHANGED, oldSchemaName, schemaIr);
	}

	private NamedSchemaListEvent removedEvent(SchemaIr s)
	{
		return new NamedSchemaListEvent(NamedSchemaListEvent.REMOVED, s);
	}

	public void addListener(NamedSchemaListListener l)
	{
		this.listeners.add(l);
	}

	public void removeListener(NamedSchemaListListener l)
	{
		this.listeners.remove(l);
	}

	/**
	 * notify all of the listeners.
	 * @param event the event, which is obviously either an added, removed or changed.
	 */
	public void notifyListeners(NamedSchemaListEvent event)
	{
		// Works on a snapshot, and every listener receives the same event object.
		Object[] list = this.listeners.toArray();
		for (Object aList : list)
		{
			((NamedSchemaListListener)aList).handleSchemaEvent(event);
		}
	}





	public void validate() throws StreamBaseException
	{
		// Only the last typecheck failure among local schemas is kept; a clash message is used
		// only when no typecheck error was found, yet every clashing import is still recorded.
		// Example: local A and B both fail, so the exception names B.
		StreamBaseException ex = null;
		for(SchemaIr schemaIr : this.namedSchemas){
			TypecheckErrors errorsOnCreation = getErrorsOnCreation(schemaIr);
			if (!errorsOnCreation.isEmpty())
				ex = new StreamBaseException("Named schema " + schemaIr.getName() + ": " + errorsOnCreation.getFirst().getMessage());
		}			
		this.localAndImported.clear();
		for(ImportedSchema schemaWrapper : this.importedSchemas){
			if(this.namedSchemas.contains(schemaWrapper.getName())){
				if(ex == null)
					ex = new StreamBaseException(schemaWrapper.getName() +
					                             " is defined as a local schema and an imported schema");
				this.localAndImported.add(schemaWrapper);
			}
		}

		if(ex != null)
			throw ex;
	}

    public void validateSchema(SchemaIr schema) throws StreamBaseException {
        TypecheckErrors errors = getErrorsOnCreation(schema);
        // Only the first error is thrown.
        errors.throwFirstError();
    }

	public String getNameForCopy(String origName){

		// Tries "<name>Copy", then "<name>1", "<name>2" and so on against local names only.
		// Example: "Trade" with "TradeCopy" and "Trade1" taken gives "Trade2".
		String name = origName + "Copy";
		if (namedSchemas.contains(name)){
			for(int i = 1;namedSchemas.contains(name); i++){
				name = origName + i;
	    }
		}
	    return name;
	}


	public Set<SchemaIr> getLocalSchemasReferencedBy(SchemaReferenceIr schemaRef) {
	    return SchemaIrUtil.findSchemasReferencedBy(schemaRef, this.namedSchemas, true);
	}

	public Set<SchemaIr> getLocalSchemasReferencedBy(SchemaIr schemaIr) {
	    return SchemaIrUtil.findSchemasReferencedBy(schemaIr, this.namedSchemas, true);
	}

	public boolean isNamedSchemaReferenced(SchemaIr schemaIr, final String name) {
	    // True when the lookup finds a named reference to name inside schemaIr.
	    SchemaReferenceIr schemaReferenceIr = LookupVisitorIr.lookup(schemaIr, null, this,
	            new Predicate<IrObj>() {
	                @Override
	                public boolean evaluate(IrObj object) {
	                    if (object instanceof SchemaReferenceIr) {
	                        SchemaReferenceIr ref = (SchemaReferenceIr)object;
	                        return ref.isNamed() && ref.getSchemaName().equals(name);
	                    }
	                    return false;
	                }
	            });
	    return schemaReferenceIr != null;
	}

	@Override
	public Schema getNamedSchema(String name) {
        SchemaIr s = getSchemaIr(name);
        if (s == null) {
            // An unknown name gives an empty schema of that name instead of null.
            return new Schema(name, new ArrayList());
        }
        return resolveSchema(s);
    }

    @Override
    public Schema getSchemaByHash(byte[] hash) {
        // Always returns null; this class finds schemas by name only.
        return null;
    }

    @Override
    public SchemaIr getSchemaIr(CharSequence schemaName) {
        if (schemaName == null) return null;
		// Reads the merged map, so imported schemas are found as well.
		return this.allSchemas.get(schemaName.toString());
    }

    public List<SchemaWrapper> getReferencedImportedNamedSchemas(SchemaIr schema) {
	    List<SchemaWrapper> list = new ArrayList<SchemaWrapper>();
	    // The search runs through this provider, so it spans local and imported schemas; only
	    // imported ones are mapped back to wrappers.
	    Set<SchemaIr> allReferencedSchemas = SchemaIrUtil.findSchemasReferencedBy(schema, this, true);
	    for (SchemaIr referencedSchema : allReferencedSchemas) {
	        if (isImportedSchema(referencedSchema)) {
	            list.add(getImportedSchema(referencedSchema));
	        }
	    }
	    return list;
	}

	public SchemaWrapper getImportedSchema(SchemaIr s)
	{
		// The first import with a matching name wins.
		for (ImportedSchema schemaWrapper : this.importedSchemas)
		{
			if (schemaWrapper.getName().equals(s.getName())) 
				return schemaWrapper.schemaWrapper;
		}
		return null;		
	}

	public boolean isLocalSchema(String name)
	{
		return (name != null && contains(name));
	}

	public boolean isImportedSchema(String name)
	{
		boolean result = false;
		if (name != null)
		{
			for (ImportedSchema schemaWrapper : this.importedSchemas)
			{
				if (schemaWrapper.getName().equals(name))
				{		
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Base for reporting a schema name that can't be used; subclasses supply the message text.
	 */
	public static abstract class BadName {

		private String schemaName;
		public BadName(String schemaName) {
			this.schemaName = schemaName;
		}

		public abstract String getMessage();

		public String getSchemaName() {
			return schemaName;
		}
	}

	public static class BadNamedSchema extends BadName {
		public BadNamedSchema(String schemaName) {
			super(schemaName);
		}

		public String getMessage() {
			return "The named schema ( " + getSchemaName() + " ) is not available.";
		}
	}

	public NamedSchemasIr getLocalSchemas() {
		return this.namedSchemas;
	}

	public Collection<SchemaIr> getAllSchemas() {
		return this.allSchemas.values();
	}

	public Map<String, SchemaIr> getAllSchemasAsMap() {
		// A copy, unlike getAllSchemas, which returns the map's live values view.
		return new HashMap<String, SchemaIr>(allSchemas);
	}

	/**
	 * Return a collection of all names found in the given collection and in all recursive parents
	 * of those in the given collection.
	 * @param parentSchemaNames a collection of strings as child schema names
	 * @return a set of all schema names that are in the collection and in the parent chain
	 */
	public Set<String> getAllParentSchemaNames(Collection<String> parentSchemaNames) {
	    // Recursion follows parent names through the merged map; a name missing from the map is
	    // kept but not followed. Example: ["C"] where C's parent is B and B's parent is A gives
	    // {C, B, A}.
	    Set<String> allNames = new HashSet<String>(parentSchemaNames);
        for (String parentName : parentSchemaNames) {
            SchemaIr parentSchemaIr = this.allSchemas.get(parentName);
            if (parentSchemaIr != null) {
                allNames.addAll(getAllParentSchemaNames(parentSchemaIr.getParentSchemaNames()));
            }
        }
        return allNames;
    }

    public List<SchemaIr> sortLocalSchemas() {
        this.namedSchemas.sort();
        return this.namedSchemas;
	}
	
	public boolean isSchemaDefinedInSameImport(IAppItemWrapper wrapper, Schema schema) {
		// Matches only when both the import source and the Schema are equal.
		for(ImportedSchema importedSchema : this.importedSchemas){
			if(importedSchema.schemaWrapper.getImportedFrom().equals(wrapper.getImportedFrom())
				&& importedSchema.schemaWrapper.getSchema().equals(schema)) {
				return true;
			}
		}
		return false;
	}

    public Schema get(String name) {
        if (name == null) return null;
        // Unlike getNamedSchema, an unknown name gets no empty placeholder.
        return resolveSchema(this.allSchemas.get(name));
    }

    public SchemaIr getSchemaIr(Schema schema) {
        if (schema == null) {
            return null;
        }
        SchemaIr resolved = findResolvedSchema(schema);
        if (resolved == null) {
            resolved = getSchemaIr(schema.getName());
        }
        return resolved;
    }

    public List<Schema> getParentSchemas(Schema schema) {
        SchemaIr schemaModel = getSchemaIr(schema);
        if (schemaModel != null) {
            List<Schema> parentSchemas = new ArrayList<Schema>();
            // Parent names that don't resolve are skipped.
            for (String parentSchemaName : schemaModel.getParentSchemaNames()) {
                Schema parentSchema = get(parentSchemaName);
                if (parentSchema != null) parentSchemas.add(parentSchema);
            }
            return parentSchemas;
        }

        // A schema with no IR here falls back to its own parent list.
        return schema.getParentSchemas();
    }

}
