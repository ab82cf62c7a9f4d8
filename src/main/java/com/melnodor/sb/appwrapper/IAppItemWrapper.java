/*
 * Common read-only view of one application item, letting tools list constants, schemas, table
 * schemas, streams and query tables the same way.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.Item;

/**
 * A read-only view of one item of an application (constant, named schema, table schema, stream,
 * query table) for tools that list what an application exports, imports or contains.
 */
public interface IAppItemWrapper {

    /** The name of the item in the application. */
    String getName();

    /** The name in the file it was imported from (its own name when not imported). */
    String getOriginalName();

    /** The file it was imported from, or null. */
    String getImportedFrom();

    /** The schema of the item, or null when it has none. */
    Schema getSchema();

    /** What kind of item this is, e.g. "stream". */
    String getKind();

    /**
     * The runtime item behind the view.
     */
    Item getItem();
}
