/*
 * Keeps an application's import declarations in two views that must stay in step: the IR list that
 * is written out as XML, and a map from each source file name to an ImportedFile holding that
 * file's imports. The constructor builds the map from an existing IR list, and the add, remove,
 * change and clear methods update both views together. changeImports and clear always notify
 * ImportsChangedListener registrations, removeImports does so only when asked, and addImport never
 * does. A second listener list carries ImportsResolvedListener notifications, which go out only
 * when a caller invokes fireImportsResolvedEvent, and toSSQLString renders one import back into
 * statement text.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.ImportsIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.ListenerList;
import org.w3c.dom.Element;

public class Imports {
    private final ImportsIr imports;
    /**
     * A TreeMap, so getFiles and getAllImports return files in sorted file-name order.
     */
    private final Map<String, ImportedFile> fileNamesToImportedFiles = new TreeMap<String, ImportedFile>();

    private final ListenerList listeners = new ListenerList();
    /**
     * Despite its name, this list holds the ImportsResolvedListener registrations and is kept
     * apart from listeners.
     */
    private final ListenerList importChangedListeners = new ListenerList();


    public Imports(ImportsIr imports) {
        this.imports = imports;
        for (ImportIr anImport : imports) {
            // Uses addImportImpl, not addImport, because the imports already sit in the IR list
            // and must not be appended again; a duplicate within one file is left out of the map
            // only.
            addImportImpl(anImport);
        }
    }

    public void addImport(ImportIr newImport) {
        // The IR list is appended only when the import was new for its file, so adding an equal
        // import twice leaves a single entry in both views.
        if (addImportImpl(newImport)) {
            getIrObj().add(newImport);
        }
    }

    private boolean addImportImpl(ImportIr newImport) {
        String from = newImport.getFrom();
        List<ImportIr> fromImports = getExistingImports(from);
        // Duplicates are found with ImportIr equality, and only among imports from the same file.
        if (!fromImports.contains(newImport)) {
            fromImports.add(newImport);
            return true;
        } else {
            return false;
        }
    }

    public void toElement(Element add) {
        XmlVisitorIr.Out.visit(add, null, getIrObj());
    }

    public Collection<ImportedFile> getFiles() {
        return fileNamesToImportedFiles.values();
    }


    public boolean anyImportsForFile(File file) {
        // Only the file's bare name is used, so two files with the same name in different
        // directories map to the same entry.
        String fileName = file.getName();
        List<ImportIr> importsForFile = getImportsFor(fileName);
        return importsForFile != null;
    }


    public List<ImportIr> getImportsFor(String fileName) {
        ImportedFile importedFile = fileNamesToImportedFiles.get(fileName);
        if (importedFile == null) {
            // Null, not an empty list, signals that no entry exists; anyImportsForFile relies on
            // this.
            return null;
        }
        return importedFile.getImports();
    }


    public ImportedFile getImportedFile(String fileName) {
        return fileNamesToImportedFiles.get(fileName);
    }

    public List<ImportIr> getAllImports() {
        List<ImportIr> allImports = new ArrayList<ImportIr>();
        for (ImportedFile importedFile : fileNamesToImportedFiles.values()) {
            allImports.addAll(importedFile.getImports());
        }
        return allImports;
    }

    public void removeImports(String from, List<ImportIr> importsToRemove, boolean notifyListeners) {
        ImportedFile importedFile = fileNamesToImportedFiles.get(from);
        if (importedFile != null) {
            List<ImportIr> importsForFile = importedFile.getImports();
            if (importsForFile != null) {
                // Items are removed from the whole IR list by value, so an equal import recorded
                // under another file name is removed from the IR list as well.
                imports.removeAllItems(importsToRemove);
                importsForFile.removeAll(importsToRemove);
                // The entry is dropped once empty so anyImportsForFile reports false for the file
                // again.
                if (importsForFile.isEmpty()) {
                    fileNamesToImportedFiles.remove(from);
                }

                if (notifyListeners) {
                    fireImportsChangedEvent();
                }
            }
        }
    }

    public void changeImports(String from, List<ImportIr> newImports) {
        // The old entry is removed first so its imports can be taken out of the IR list before the
        // replacements go in; getExistingImports then creates a fresh, empty entry even when
        // newImports is empty.
        ImportedFile removedFile = fileNamesToImportedFiles.remove(from);
        if (removedFile != null) {
            imports.removeAllItems(removedFile.getImports());
        }
        List<ImportIr> existingImports = getExistingImports(from);
        existingImports.addAll(newImports);
        imports.addAll(newImports);
        fireImportsChangedEvent();
    }

    private List<ImportIr> getExistingImports(String from) {
        ImportedFile importedFile = fileNamesToImportedFiles.get(from);
        if (importedFile == null) {
            importedFile = new ImportedFile(from);
            fileNamesToImportedFiles.put(from, importedFile);
        }
        return importedFile.getImports();
    }


    public void addImportsChangedListener(ImportsChangedListener listener) {
        // ListenerList ignores a listener that is already registered, so adding one twice still
        // notifies it once.
        listeners.add(listener);
    }

    public void removeImportsChangedListener(ImportsChangedListener listener) {
        listeners.remove(listener);
    }

    public void fireImportsChangedEvent() {
        Object[] targets = listeners.getListeners();
        // Iterates over an array taken before the loop, so a listener that deregisters during the
        // callback does not disturb it.
        for (Object target : targets) {
            ((ImportsChangedListener)target).importsChanged();
        }
    }

    /**
     * Registers a listener that is notified when imports are resolved.
     */
    public void addImportsResolvedListener(ImportsResolvedListener listener) {
        importChangedListeners.add(listener);
    }

    public void removeImportsResolvedListener(ImportsResolvedListener listener) {
        importChangedListeners.remove(listener);
    }

    public void fireImportsResolvedEvent() {
        Object[] listeners = importChangedListeners.getListeners();
        for (Object object : listeners) {
            ((ImportsResolvedListener)object).importsResolved();
        }
    }

    public void clear() {
        // Both views are emptied together, then listeners are told.
        imports.clear();
        fileNamesToImportedFiles.clear();
        fireImportsChangedEvent();
    }


    public ListIrObjs<ImportIr> getIrObj() {
        return imports;
    }



    public static String toSSQLString(ImportIr anImport) {
        // Example: what null, from lib, alias null, prefix p_ and suffix null give IMPORT * FROM
        // "lib" AS p_*; while what T and alias X give IMPORT T FROM "lib" AS X; .
        StringBuilder builder = new StringBuilder("import".toUpperCase() + " ");
        if (anImport.getWhat() == null) {
            builder.append("* ");
        } else {
            builder.append(anImport.getWhat()).append(" ");
        }
        builder.append("FROM \"").append(anImport.getFrom()).append("\" AS ");
        if (anImport.getAlias() != null) {
            builder.append(anImport.getAlias());
        } else {
            // Without an alias the target is a wildcard pattern, with a missing prefix or suffix
            // written as nothing.
            builder.append(anImport.getPrefix() != null ? anImport.getPrefix() : "").append("*")
            .append(anImport.getSuffix() != null ? anImport.getSuffix() : "");
        }
        builder.append(";");
        return builder.toString();
    }


    public interface ImportsChangedListener {
        void importsChanged();
    }

    public interface ImportsResolvedListener {
        void importsResolved();
    }


}
