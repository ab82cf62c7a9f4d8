/*
 * Groups the import declarations an application makes from one file under that file's name;
 * callers add to the list returned by getImports, which is the instance's own list.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.ImportIr;

import java.util.ArrayList;
import java.util.List;

/**
 * The import declarations an application makes from one file.
 */
public class ImportedFile {
    private final String fileName;
    private final List<ImportIr> imports = new ArrayList<ImportIr>();

    public ImportedFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** @return the (modifiable) list of the declarations */
    public List<ImportIr> getImports() {
        return imports;
    }

    @Override
    public String toString() {
        // Shows only the number of declarations, not the declarations themselves.
        return "ImportedFile[" + fileName + ", " + imports.size() + " imports]";
    }
}
