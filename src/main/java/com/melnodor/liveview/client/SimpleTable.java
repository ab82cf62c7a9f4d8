/*
 * A fixed name and row schema: the least a publisher needs. The name builds the publish path and
 * the schema builds the publish schema.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;

/**
 * A table given by its name and the schema of its rows.
 */
public class SimpleTable implements Table {
	private final String name;
	private final Schema schema;

	public SimpleTable(String name, Schema schema) {
		this.name = name;
		this.schema = schema;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}
}
