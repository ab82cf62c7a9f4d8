/*
 * Tracks whether an item that can cross application boundaries is local or imported: it counts as
 * exported exactly when it carries no import record. Import information is set after construction,
 * so isImported and isExported change when setImportInformation is called.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * An item that may be exported from one application and imported into another: named schemas,
 * table schemas and constants. A locally declared item is exported; an imported one records the
 * import it came from and whether anything looked it up (for the unused-import warning).
 */
public abstract class PortableItem extends ItemImpl {
    /**
     * Null while the item is local; the only state deciding isImported and isExported.
     */
    private Import importedFrom;
    private String originalName;
    private boolean used;

    protected PortableItem(App owner, LocatedString name, String description) {
        super(owner, name, description);
    }

    /**
     * Records that this item was imported.
     * @param source the import declaration the item comes from
     * @param originalName the name of the item in the application it was imported from
     */
    public void setImportInformation(Import source, String originalName) {
        // A null source makes the item local and exported again, while originalName is still
        // stored.
        this.importedFrom = source;
        this.originalName = originalName;
    }

    public Import getImport() {
        return importedFrom;
    }

    /** @return a description of where this item was imported from, or null when it is local */
    public String getImportedFrom() {
        return importedFrom == null ? null : importedFrom.getSourceName();
    }

    /** @return the item's name in the application it was imported from, or null when it is local */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * One-way flag; nothing here clears it.
     */
    public void markUsed() {
        used = true;
    }

    public boolean isUsed() {
        return used;
    }

    @Override
    public boolean isImported() {
        return importedFrom != null;
    }

    @Override
    public boolean isExported() {
        // Always the negation of isImported.
        return importedFrom == null;
    }
}
