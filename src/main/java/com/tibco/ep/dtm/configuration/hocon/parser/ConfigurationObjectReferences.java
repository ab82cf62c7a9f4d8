/*
 * Records, for one configuration object identified by class name and name, the object itself once
 * it is known and every object that refers to it. The owning-config getters read through
 * objectContents and fall back to null or "(none)" while the object is only reserved.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.text.MessageFormat;

/**
 * A named configuration object that other configuration objects may refer to by name, with the
 * list of the objects that refer to it (see {@link ConfigurationObjectReferenceRegistry}).
 */
@Managed
@Key(name = "ByName", fields = { "objectClassName", "objectName" }, unique = true, ordered = false)
public class ConfigurationObjectReferences
{
    /** Class of the referenced object. */
    public final String objectClassName;

    /** Name of the referenced object. */
    public final String objectName;

    /** The referenced object, null while only reserved. */
    public Configuration objectContents;

    /** The objects that refer to it, null when none. */
    public ConfigurationObjectReference[] referencingObjects;

    /** One object that refers to the named object. */
    @Managed
    public class ConfigurationObjectReference
    {
        /** Key of the referring object. */
        public final String referencingConfigKey;

        /** Name of the configuration holding the referring object, may be null. */
        public final String referencingConfigName;

        /** Type of the configuration holding the referring object, may be null. */
        public final String referencingConfigType;

        /**
         * The inner class is not static, so each reference belongs to one enclosing
         * ConfigurationObjectReferences instance and must be created through it.
         */
        public ConfigurationObjectReference(String referencingConfigKey, String referencingConfigName,
                                            String referencingConfigType)
        {
            this.referencingConfigKey = referencingConfigKey;
            this.referencingConfigName = referencingConfigName;
            this.referencingConfigType = referencingConfigType;
        }
    }

    // Package-private, so it can only be called from this package; the KeyField annotations tie
    // the parameters to the ByName key fields, which the key declares unique as a pair.
    ConfigurationObjectReferences(@KeyField(fieldName = "objectClassName") String objectClassName,
                                  @KeyField(fieldName = "objectName") String objectName)
    {
        this.objectClassName = objectClassName;
        this.objectName = objectName;
    }

    /** @return the name of the configuration that holds the referenced object, or null */
    public String getOwningConfigName()
    {
        // A null objectContents means the name is reserved but the object is not yet known, so
        // both getters return null rather than fail.
        return objectContents == null ? null : objectContents.groupId;
    }

    /** @return the type of the configuration that holds the referenced object, or null */
    public String getOwningConfigType()
    {
        return objectContents == null ? null : objectContents.getConfigGroupKind();
    }

    /** @return the configuration that holds the referenced object, for messages */
    public String getOwningConfigDesc()
    {
        if (objectContents == null)
        {
            return "(none)";
        }
        // Example: groupId "a", versionId "1" and kind "X" give configuration "a" version "1" of
        // type "X".
        return MessageFormat.format("configuration \"{0}\" version \"{1}\" of type \"{2}\"",
            objectContents.groupId, objectContents.versionId, objectContents.getConfigGroupKind());
    }
}
