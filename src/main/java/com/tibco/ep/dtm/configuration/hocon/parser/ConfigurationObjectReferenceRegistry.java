package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Registry of named referenceable entities for one Configuration class, keyed on class name plus
 * object name. Each entity records the keys of the configs that refer to it.
 */
public abstract class ConfigurationObjectReferenceRegistry
{
    /**
     * The class name is part of every lookup key. Registries for different classes therefore keep
     * separate namespaces even for equal object names.
     */
    final protected String configObjectClassName;

    /**
     * Constructor
     *
     * @param configObjectClass
     *            the class of 'referenceable' objects that are tracked by this object, a {@link Configuration}
     *            descendant
     */
    protected ConfigurationObjectReferenceRegistry(final Class<? extends Configuration> configObjectClass)
    {
        this.configObjectClassName = configObjectClass.getName();
    }

    /**
     * <em>ONLY TO BE USED FOR TRANSITION CASES</em>. Create a referenceable for the named object registration with a null value for the
     * object contents, if there is none yet. Does not touch existing references.
     *
     * @param objectName
     *            the name of the object to create
     */
    public void createReferenceable(final String objectName)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        // This only ensures that the entity exists. NOLOCK is enough because nothing is written,
        // and the contents of an existing entry are left as they are.
        makeQuery(objectName).getOrCreateSingleResult(LockMode.NOLOCK, null);
    }


    /**
     * Create a referenceable for the named object registration, or get the existing one, and set its object
     * contents. Does not touch existing references.
     *
     * @param objectName
     *            the name of the object to create or update
     * @param objectContents
     *            the contents to place into the 'objectContents' field
     */
    public void createReferenceable(final String objectName, final Configuration objectContents)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        BasicUtils.assertNotNull("objectContents", objectContents);
        ConfigurationObjectReferences ref =
            makeQuery(objectName).getOrCreateSingleResult(LockMode.WRITELOCK, null);
        ref.objectContents = objectContents;
    }

    /**
     * Remove the named object registration from managed memory.
     *
     * @param objectName
     *            the name of the object to delete
     */
    public void deleteReferenceable(final String objectName)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        final ConfigurationObjectReferences refs =
            makeQuery(objectName).getSingleResult(LockMode.NOLOCK);
        if (refs != null) {
            ManagedObject.delete(refs);
        }
    }

    /**
     * Lookup a referenceable for a named object. The returned object is shared in a read lock and must not be modified
     * or fields queried without holding a lock as per
     * {@link com.lanbeto.platform.ManagedSupport#getReadLock() ManagedSupport.getReadLock()} or the
     * {@link com.lanbeto.platform.annotation.Managed &#064;Managed} fields must be marked as {@literal @ThreadSafe}.
     *
     * @param objectName
     *            the name of the object to lookup
     * @return the object, if found, otherwise null will be returned
     */
    public ConfigurationObjectReferences getReferenceable(final String objectName)
    {
        BasicUtils.assertNotNull("objectName", objectName);
        // The result is held under a read lock; see the method description for what callers may do
        // with it.
        return makeQuery(objectName).getSingleResult(LockMode.READLOCK);
    }


    /**
     * Check if the object identified by 'referencedObjectName' is publicly 'referenceable', throwing a standard
     * 'not referenceable' message formatted with the error message/arguments pattern if not.
     *
     * @param referencedObjectName the referenced object to check
     * @param errorMessage the pattern used to generate the not-referenceable exception message
     * @param args the arguments to the exception message (following {@link MessageFormat} rules)
     * @throws ConfigurationException if the object is not publicly referenceable
     */
    public void checkIsReferenceable(final String referencedObjectName, final String errorMessage,
                                     final Object...args)
        throws ConfigurationException
    {
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        BasicUtils.assertNotNull("errorMessage", errorMessage);
        // This checks existence only. An entry created with null contents still counts as
        // referenceable.
        if (getReferenceable(referencedObjectName) == null) {
            throw new ConfigurationException(MessageFormat.format(errorMessage, args));
        }
    }


    /**
     * Add a new 'registered reference' to a named {@link Configuration} object.
     * <p>
     * This overload is used when there is no qualifying Configuration/Config context for the reference.
     *
     * @param referencingConfigKey
     *            the key of the referencing object, as a string. Must not be null.
     * @param referencedObjectName
     *            the name of the referenced object. Must not be null.
     */
    public void addReferenceFrom(final String referencingConfigKey,
                                 final String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        addReferenceFrom(referencingConfigKey, null, referencedObjectName);
    }

    /**
     * Add a new 'registered reference' to a named {@link Configuration} object.
     *
     * @param referencingConfigKey
     *            the key of the referencing object, as a string. Must not be null.
     * @param referencingConfig
     *            the Configuration referencing the 'referenceable' object, or null if there is no qualifying
     *            Configuration/Config context.
     * @param referencedObjectName
     *            the name of the referenced object. Must not be null.
     */
    public void addReferenceFrom(final String referencingConfigKey,
                                 final Version referencingConfig,
                                 final String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        addReferenceFrom(referencingConfigKey,
                         referencingConfig == null ? null : referencingConfig.groupId,
                         referencingConfig == null ? null : referencingConfig.groupKindId,
                         referencedObjectName);
    }

    /**
     * Internal implementation for {@code addReferenceFrom} methods
     *
     * @param referencingConfigKey
     *            the key of the referencing object, as a string
     * @param referencingConfigName
     *            (optional - both name and type must be null to indicate no name/type) the configuration-object-group that is
     *            the context for the referent. This is used to filter out qualifying configurations for the
     *            {@link #getReferencesTo(String, String, String)} method results.
     * @param referencingConfigType
     *            (optional - both name and type must be null to indicate no name/type) the configuration-object-group type that is
     *            the context for the referent. This is used to filter out qualifying configurations for the
     *            {@link #getReferencesTo(String, String, String)} method results.
     * @param referencedObjectName
     *            the name of the referenced object
     */
    protected void addReferenceFrom(final String referencingConfigKey,
                                    final String referencingConfigName,
                                    final String referencingConfigType,
                                    final String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        // This compares nullness only, and it runs only when assertions are enabled.
        assert (referencingConfigName == null ? 1 : 0) ==
               (referencingConfigType == null ? 1 : 0) :
            "both referencing config name and type " +
            "must be null or non-null";
        // A write lock is taken before the read-modify-write of the reference array.
        final ConfigurationObjectReferences refs =
            makeQuery(referencedObjectName).getSingleResult(LockMode.WRITELOCK);
        // If the referenced name was never registered, the reference is silently not recorded.
        // Register it first with createReferenceable.
        if (refs != null) {
            if (refs.referencingObjects == null) {
                // No id list yet
                final ConfigurationObjectReferences.ConfigurationObjectReference newRef =
                    refs.new ConfigurationObjectReference(referencingConfigKey,
                                                          referencingConfigName,
                                                          referencingConfigType);
                refs.referencingObjects = new ConfigurationObjectReferences.ConfigurationObjectReference[]{newRef};
            } else {
                for (ConfigurationObjectReferences.ConfigurationObjectReference ref : refs.referencingObjects) {
                    // Duplicates are detected by key alone. An existing entry's name and type are
                    // not updated.
                    if (ref.referencingConfigKey.equals(referencingConfigKey)) {
                        return;  // Already tracking this reference
                    }
                }
                // Add a new reference
                refs.referencingObjects =
                    Arrays.copyOf(refs.referencingObjects, refs.referencingObjects.length + 1);
                final ConfigurationObjectReferences.ConfigurationObjectReference newRef =
                    refs.new ConfigurationObjectReference(referencingConfigKey,
                                                          referencingConfigName,
                                                          referencingConfigType);
                refs.referencingObjects[refs.referencingObjects.length - 1] = newRef;
            }
        }
    }

    /**
     * Remove a reference to a named {@link Configuration} object registered
     *
     * @param referencingConfigKey
     *            the key of the referencing object, as a string. Must not be null.
     * @param referencedObjectName
     *            the name of the referenced object. Must not be null.
     */
    public void removeReferenceFrom(final String referencingConfigKey,
                                    final String referencedObjectName)
    {
        BasicUtils.assertNotNull("referencingConfigKey", referencingConfigKey);
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        final ConfigurationObjectReferences refs = makeQuery(referencedObjectName).getSingleResult(LockMode.WRITELOCK);
        if (refs != null && refs.referencingObjects != null) {
            // An empty array is left unchanged.
            if (refs.referencingObjects.length > 0) {
                // See if we even are tracking this reference
                boolean found = false;
                // The first pass confirms the key is present, so nothing is rebuilt when it is
                // absent. The length-1 copy below relies on at most one entry per key, which
                // addReferenceFrom keeps.
                for (ConfigurationObjectReferences.ConfigurationObjectReference ref : refs.referencingObjects) {
                    if (ref.referencingConfigKey.equals(referencingConfigKey)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // Update the array
                    final ConfigurationObjectReferences.ConfigurationObjectReference[] newRefs =
                        new ConfigurationObjectReferences.ConfigurationObjectReference[refs.referencingObjects.length - 1];
                    // For example, with keys [a, b, c] and b removed, newRefs becomes [a, c].
                    int i = 0;
                    for (ConfigurationObjectReferences.ConfigurationObjectReference ref : refs.referencingObjects) {
                        if (!ref.referencingConfigKey.equals(referencingConfigKey)) {
                            newRefs[i++] = ref;
                        }
                    }
                    refs.referencingObjects = newRefs;
                }
            }
        }
    }

    /**
     * Returns a comma delimited list of keys for {@link Configuration} objects currently registered as referencing the
     * named {@link Configuration}.
     *
     * @param referencedObjectName
     *            the name of the referenced object. Must not be null.
     * @return a comma-delimited string of keys, or null if no references to the named {@link Configuration}
     *         object exist.
     */
    public String getReferencesTo(final String referencedObjectName)
    {
        // No ignore filter is applied, so every registered reference is listed.
        return getReferencesTo(referencedObjectName, null);
    }

    /**
     * Returns a comma delimited list of keys for {@link Configuration} objects currently registered as
     * referencing the named {@link Configuration}, ignoring references from the given configuration.
     *
     * @param referencedObjectName
     *            the name of the referenced object. Must not be null.
     * @param ignoreConfig
     *            <em>IGNORES</em> references from the named Configuration; may be null
     * @return a comma-delimited string of keys, or null if no qualifying references to the named {@link Configuration}
     *         object exist
     */
    public String getReferencesTo(final String referencedObjectName, final Version ignoreConfig)
    {
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        return getReferencesTo(referencedObjectName,
                               ignoreConfig == null ? null : ignoreConfig.groupId,
                               ignoreConfig == null ? null : ignoreConfig.groupKindId);
    }

    /**
     * Generate the list of references, filtering out those from the ignored configuration if there is an
     * ignoreConfigType/Name.
     *
     * @param referencedObjectName
     *            the name of the referenced object
     * @param ignoreConfigName
     *            (optional - both name and type must be null to indicate no filter applied) the name of the
     *            Configuration to ignore
     * @param ignoreConfigType
     *            (optional - both name and type must be null to indicate no filter applied) the type of the
     *            Configuration to ignore
     * @return a reference string or null if none exist
     */
    protected String getReferencesTo(final String referencedObjectName,
                                     final String ignoreConfigName,
                                     final String ignoreConfigType)
    {
        BasicUtils.assertNotNull("referencedObjectName", referencedObjectName);
        assert (ignoreConfigName == null ? 1 : 0) ==
               (ignoreConfigType == null ? 1 : 0) :
            "both ignored config name and type " +
            "must be null or non-null";

        final ConfigurationObjectReferences refs =
            makeQuery(referencedObjectName).getSingleResult(LockMode.NOLOCK);
        if (refs != null && refs.referencingObjects != null) {
            if (refs.referencingObjects.length > 0) {
                final StringBuilder sb = new StringBuilder();
                for (ConfigurationObjectReferences.ConfigurationObjectReference ref : refs.referencingObjects) {
                    // A reference is dropped only when a filter is given and the reference's
                    // context name and type both equal it. References with no context name are
                    // always listed.
                    if (ignoreConfigName == null || ref.referencingConfigName == null ||
                        !ref.referencingConfigName.
                            equals(ignoreConfigName) ||
                        !ref.referencingConfigType.
                            equals(ignoreConfigType)) {
                        // Each key is wrapped in parentheses, e.g. "(a), (b)".
                        sb.append(String.format("(%s)", ref.referencingConfigKey));
                        sb.append(", ");
                    }
                }
                // The trailing ", " is stripped. If every reference was filtered out, the builder
                // is empty and null is returned instead of an empty string.
                if (sb.length() >= 2) {
                    sb.setLength(sb.length() - 2);
                    return sb.toString();
                }
            }
        }
        return null;
    }

    /**
     * Create a key query object defined to lookup an object based on class name and reference id, used by references
     * methods.
     *
     * @param objectName
     *            the name of the object referenced
     * @return the query, defined on object-name and class
     */
    private KeyQuery<ConfigurationObjectReferences> makeQuery(final String objectName)
    {
        // A new query is built on each call. The key name "ByName" and its field names must match
        // the key declared on ConfigurationObjectReferences.
        final KeyManager<ConfigurationObjectReferences> keyManager = new KeyManager<>();
        final KeyQuery<ConfigurationObjectReferences> keyQuery =
            keyManager.createKeyQuery(ConfigurationObjectReferences.class,
                                      "ByName");

        final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("objectClassName", configObjectClassName);
        keyFieldValueList.add("objectName", objectName);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }
}
