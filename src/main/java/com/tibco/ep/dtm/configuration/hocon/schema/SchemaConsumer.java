/*
 * Gives subclasses one SchemaLoader, chosen at construction and never replaced. Documents parsed
 * through the loader are therefore cached for the consumer's whole life. To share that cache,
 * several consumers must be built with the same loader instance.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Base of the classes that read schemas through a shared {@link SchemaLoader}.
 */
public abstract class SchemaConsumer
{
    private final SchemaLoader schemaLoader;

    /** Uses a new loader on the thread's context class loader. */
    protected SchemaConsumer()
    {
        this(Validator.defaultClassLoader());
    }

    /** Uses a new loader on the given class loader. */
    protected SchemaConsumer(ClassLoader classLoader)
    {
        // Each consumer built this way gets its own loader and its own document cache.
        this(new SchemaLoader(classLoader));
    }

    protected SchemaConsumer(SchemaLoader schemaLoader)
    {
        // A null loader fails at construction, so getSchemaLoader never returns null.
        this.schemaLoader = BasicUtils.assertNotNull("schemaLoader", schemaLoader);
    }

    public SchemaLoader getSchemaLoader()
    {
        return schemaLoader;
    }
}
