package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

/**
 * Per-engine tracking record of whether configuration activate/deactivate processing is allowed.
 */
@Managed
@Key(name = EngineConfigProcessingStatus.KEY_NAME,
     fields = { EngineConfigProcessingStatus.NAME_FIELD_NAME },
     unique = true,
     ordered = false)
@SuppressWarnings({ "unused" })
final class EngineConfigProcessingStatus
{
    // These names are shared by the @Key annotation and the query in getOrCreate. Renaming one
    // without the other breaks the lookup.
    static final String NAME_FIELD_NAME = "engineName";
    static final String KEY_NAME = "ByEngine";

    /**
     * The name of the engine.
     */
    final String engineName;

    /**
     * Whether configuration activate/deactivate processing is allowed for this engine; true on creation.
     */
    boolean configActivateDeactivateAllowed;


    /**
     * Get-or-create the entity for the local engine, as named by the {@code com.lanbeto.platform.engine.name}
     * system property.
     *
     * @return the entity
     */
    static EngineConfigProcessingStatus getOrCreate()
    {
        // Keyed by the local engine's name from the system property.
        return getOrCreate(System.getProperty("com.lanbeto.platform.engine.name"));
    }


    /**
     * Get-or-create the entity for the named engine.
     *
     * @param engineName
     *            the name of the engine
     * @return the entity
     */
    static EngineConfigProcessingStatus getOrCreate(String engineName)
    {
        final KeyManager<EngineConfigProcessingStatus> keyManager = new KeyManager<>();
        final KeyQuery<EngineConfigProcessingStatus> keyQuery =
            keyManager.createKeyQuery(EngineConfigProcessingStatus.class,
                                      KEY_NAME);

        final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, engineName);
        keyQuery.defineQuery(keyFieldValueList);

        // The key is unique, so there is at most one record per engine. An existing record is
        // returned unchanged.
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }


    /**
     * Constructor
     *
     * @param engineName the name of the engine
     */
    EngineConfigProcessingStatus(
        @KeyField(fieldName = NAME_FIELD_NAME) String engineName)
    {
        this.engineName = engineName;
        // New records start with processing allowed. Existing records keep whatever value was last
        // set.
        this.configActivateDeactivateAllowed = true;
    }
}
