/*
 * What a publisher needs from a table: its name for the resource path and its row schema.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;

/**
 * A LiveView table as a client sees it: its name and the schema of its rows.
 */
public interface Table {
	String getName();

	Schema getSchema();
}
