package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a marker configuration class that should be sub-classed by configuration that must be
 * processed only during engine startup when loading the switch configuration.  This base class is
 * used to control specific behavior associated with this type of configuration.
 *
 * @see Configuration
 */
public abstract class StartupOnlyProcessedConfiguration extends EngineAffinityConfiguration
{
  /**
   * Slf4J logging for debugging this class.
   */
  private static final Logger
      DEBUG_LOGGER =
      LoggerFactory.getLogger(StartupOnlyProcessedConfiguration.class);

  /**
   * Allows the activation or deactivation of configuration that derives from this class
   * and specifies affinity with the current engine. Applications would block startup
   * configuration processing while initializing their service (i.e., before using a
   * {@code memorymapped} object reference. Once service initialization has completed
   * the application would unblock startup configuration processing.  
   * <p>
   * It makes sense for applications to perform this blocking logic in a notifier.
   *
   * @param state if {@code true} allows the loading of configuration objects that
   * derive from this class and specify affinity with the local engine. If {@code false}
   * then configuration processing that derives from this class and specifies
   * affinity with the local engine is blocked.
   *
   * @see #isConfigurationProcessingAllowed(String)
   */
  public static void allowCurrentEngineStartupConfigurationProcessing(boolean state)
  {
    // The record is created on first use. The flag is overwritten unconditionally, and the log
    // shows the old and new values.
    EngineConfigProcessingStatus statusObject = EngineConfigProcessingStatus.getOrCreate();
    DEBUG_LOGGER.debug("engine startup configuration processing permission for {} switching from {} to {}",
              statusObject.engineName,
              statusObject.configActivateDeactivateAllowed,
              state);
    statusObject.configActivateDeactivateAllowed = state;
  }

  /**
   * Indicates whether the engine with the specified name permits
   * activation and deactivation of configuration objects that derive 
   * from this class and specify affinity with the engine.
   *
   * @param engineName the name of the engine for which the activation and/or
   * deactivation of configuration is queried
   *
   * @return a boolean value indicating whether or not the named engine is
   * currently permitting activation and deactivation of affined configuration derived from this class
   *
   * @see #allowCurrentEngineStartupConfigurationProcessing(boolean)
   */
  public static boolean isConfigurationProcessingAllowed(String engineName)
  {
    // Querying an engine with no record creates one, which the extent scan below then sees.
    EngineConfigProcessingStatus status = EngineConfigProcessingStatus.getOrCreate(engineName);
    return status.configActivateDeactivateAllowed;
  }

  /**
   * Checks that all configuration in the version that derive from this class allow processing.
   * 
   * @param version the version to be checked to see if processing is allowed
   * @throws ConfigurationException if a configuration object in the version is not allowed to be processed
   */
  static void checkConfigurationProcessingAllowed(Version version) throws ConfigurationException
  {
    BasicUtils.assertNotNull("version", version);
    for (Config config : version.getConfigs())
    {
      // Only configs that are StartupOnlyProcessedConfiguration are checked. The first one that
      // throws stops the checks for the rest of the version.
      if (StartupOnlyProcessedConfiguration.class.isInstance(config))
      {
        ((StartupOnlyProcessedConfiguration) config)
            .checkConfigurationProcessingAllowed(version.groupId, version.groupKindId, version.versionId);
      }
    }
  }

  /**
   * Checks whether this configuration object affinity with an engine that is not currently
   * permitting activation or deactivation, and thrown an exception if that is the case.
   * 
   * @param thisConfigName the name this configuration object is a part of
   * @param thisConfigType the type this configuration object is a part of
   * @param thisConfigVersion theoversion this configuration object is a part of
   * @throws ConfigurationException if configuration activation and deactivation processing is not permitted for this configuration
   */
  private void checkConfigurationProcessingAllowed(String thisConfigName,
                                                   String thisConfigType,
                                                   String thisConfigVersion)
      throws ConfigurationException
  {

    // Collects every engine that is associated with this configuration and blocks processing, so
    // one exception can name them all.
    StringBuilder lockedEngines = new StringBuilder();

    // check each engine in the configuration tables.
    for (EngineConfigProcessingStatus status : ManagedObject.extent(EngineConfigProcessingStatus.class))
    {
      DEBUG_LOGGER.debug("checking engine startup configuration processing permission for {}, permission is {}",
                status.engineName,
                status.configActivateDeactivateAllowed);

      // if this configuration specifies affinity with the
      // engine a the configuration status record describes
      // then we check if activate or deactivate processing is blocked
      if (isAssociatedWithEngine(status.engineName, thisConfigName, thisConfigType, thisConfigVersion) &&
          !status.configActivateDeactivateAllowed)
      {
        // An engine is listed only when it is associated with this configuration and processing is
        // disallowed. Associated engines that allow processing are skipped.
        DEBUG_LOGGER
            .debug("configuration ({}, {}, {}) associated with {} and processing is not allowed",
                      thisConfigName,
                      thisConfigType,
                      thisConfigVersion,
                      status.engineName);

        // Each name adds at least 4 characters, so a length over 2 means at least one engine was
        // found. Example: "A", "B",  followed by a space is trimmed to "A", "B".
        lockedEngines.append('\"');
        lockedEngines.append(status.engineName);
        lockedEngines.append("\", ");
      } // end if this configuration specifies affinity with an engine where activate/deactivate processing is not allowed
    } // end for_loop iterate over the engines in the engine name registry

    // if the lockedEngines buffer is populated then one or more engines were not permitting activation/deactivation processing so thrown an exception
    if (lockedEngines.length() > 2)
    {
      // remove trailing ", " separator
      lockedEngines.setLength(lockedEngines.length() - 2);

      // One exception lists every blocked engine, rather than failing on the first one found.
      throw new ConfigurationException(
          MessageFormat
              .format(
                  "configuration ({0}, {1}, {2}) specifies affinity with engines {3} that are running and do not permit configuration activation or deactivation",
                  thisConfigName,
                  thisConfigType,
                  thisConfigVersion,
                  lockedEngines));

    } // end if one or more processing blocked engines are interested in this configuration object
    
  }
}
