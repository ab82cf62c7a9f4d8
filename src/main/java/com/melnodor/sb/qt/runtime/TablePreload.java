/*
 * Fills a runtime table with its declared initial rows, in the given format and header handling,
 * from either inline text or a resource file. Inline text wins whenever it is non-null. Otherwise
 * the resource is looked up first through the typecheck environment's class loader and then
 * through the thread's context class loader. A file found by neither fails with the table's path
 * in the message.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the rows a query table is declared with (preload text, or a preload file found on the
 * class path as the typecheck finds it) when the module creates the table.
 */
public final class TablePreload {
    private TablePreload() {
    }

    /**
     * @param text the rows as text, or null to read file
     * @param file the resource (relative to the class path root) holding the rows
     */
    public static void load(RuntimeTable table, Module module, String text, String file,
                            QueryTypecheckInfo.PreloadFormat format,
                            QueryTypecheckInfo.PreloadHeaderHandling header) throws StreamBaseException {
        if (text != null) {
            table.loadInitialData(new StringReader(text), format, header);
            return;
        }
        // ClassLoader.getResourceAsStream takes names relative to the root without a leading
        // slash, so one is stripped: /data/rows.csv becomes data/rows.csv.
        String name = file.startsWith("/") ? file.substring(1) : file;
        InputStream in = module.getEnv().getTypecheckEnv().getClassLoader().getResourceAsStream(name);
        if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            throw new StreamBaseException("Could not find preload file " + file + " for table " + table.getPath());
        }
        // The file is decoded as UTF-8, and try-with-resources closes the stream even when loading
        // fails; I/O errors are rethrown as StreamBaseException.
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            table.loadInitialData(r, format, header);
        } catch (java.io.IOException e) {
            throw new StreamBaseException(e);
        }
    }
}
