package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base notifier class that validates the engine associations of {@link EngineAffinityConfiguration} objects
 * against the currently installed engines when a configuration is activated or replaces another.
 */
@SuppressWarnings("JavaDoc")
public class EngineAffinityConfigurationNotifier extends Notifier
{
    /**
     * Created per instance from the runtime class, so descendants log under their own class name.
     */
    @ByReference
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Constructor
     *
     * @param configurationTypeName
     *            the type (name of the top level {@link Config} extended class)
     */
    public EngineAffinityConfigurationNotifier(String configurationTypeName)
    {
        // configurationTypeName names the top-level Config class this notifier handles.
        super(configurationTypeName);
    }

    /**
     * This implementation calls {@link EngineAffinityConfiguration#checkValidAssociatedWithEngines(Version)} to
     * validate engine association constraints when activating.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void auditActivate(Version version) throws ConfigurationException
    {
        // Only engine association is validated here, not cardinality. Descendants that need limits
        // add the checkCardinality calls themselves.
        EngineAffinityConfiguration.checkValidAssociatedWithEngines(version);
    }

    /**
     * This implementation calls {@link EngineAffinityConfiguration#checkValidAssociatedWithEngines(Version)} against
     * the <strong>ACTIVATING</strong> {@link Version} to validate engine
     * association constraints when replacing.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        // validate only the activating version
        EngineAffinityConfiguration.checkValidAssociatedWithEngines(activating);
    }

    /**
     * @return the logger
     */
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * Utility method used by descendants to retrieve the configuration instance of a particular type from within a
     * {@link Version}. If more than one configuration of the same type is present, the <strong>FIRST</strong>
     * configuration is returned.
     *
     * @param version
     *            the {@link Version} to query
     * @param wantClass
     *            the class of the configuration to retrieve
     * @return a {@link Configuration} descendant instance of type/class {@code T}, otherwise null if a qualifying entry
     *         is not found
     * @param <T>
     *            the generic type of the {@link Configuration} descendant returned
     */
    @SuppressWarnings("unchecked")
    protected <T extends Configuration> T getInstanceFromVersion(final Version version,
                                                                 final Class<? extends T> wantClass)
    {
        // Returns the first match in getConfigs order. isInstance also accepts subclasses. The
        // result is null when there is no match or the version holds no configs.
        for (Config config : version.getConfigs()) {
            if (wantClass.isInstance(config)) {
                // The cast holds because wantClass is a subtype of T and isInstance has just
                // confirmed it.
                return (T) config;
            }
        }
        return null;
    }
}
