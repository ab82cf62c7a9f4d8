/*
 * Static helpers that check configured type, key and field names against the platform type
 * metadata, turning lookup failures into ConfigurationException. validateKey and validateField
 * both start with validateType. cleanupOldMapper decides whether a partition mapper replaced by
 * setMapper should be deleted.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.DataError;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyUnknownKeyNameError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.TypeDescriptor;
import com.lanbeto.platform.highavailability.PartitionMapper;
import com.lanbeto.platform.switchconfig.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils
{

    private final static Logger _LOGGER = LoggerFactory.getLogger(Utils.class);

    private Utils()
    {
        // intentionally blank as this is a utility class
    }
    
    public static TypeDescriptor validateType(String typeName) throws ConfigurationException
    {
        // load the class first if it is on the class path
        try
        {
            // A missing class is ignored here; the descriptor lookup below decides whether the
            // type is valid.
            Class.forName(typeName);
        }
        catch (ClassNotFoundException e)
        {
            // do nothing
        }
        try
        {
            return TypeDescriptor.getDescriptor(typeName);
        }
        catch (DataError ex)
        {
            // DataError from the descriptor lookup means the type is unknown in shared memory, and
            // it is rethrown as a ConfigurationException.
            _LOGGER.warn("type {} not found in shared memory", typeName);
            throw new ConfigurationException("Cannot find type " + typeName + " in shared memory.", ex);
        }
    }

    public static void validateKey(String typeName, String keyName) throws ConfigurationException
    {
        // Throws if type is invalid
        validateType(typeName);
        try
        {
            // Validate the key indirectly through KeyQuery
            KeyManager<ManagedObject> km = new KeyManager<>();
            // The query is built only to check the key and is then discarded; an unknown key name
            // throws KeyUnknownKeyNameError.
            km.createKeyQuery(typeName, keyName);
        }
        catch (KeyUnknownKeyNameError ex)
        {
            throw new ConfigurationException("Illegal key " + keyName + " for type " + typeName, ex);
        }
    }
    
    public static void validateField(String typeName, String fieldName) throws ConfigurationException
    {
        // Throws if type is invalid
        TypeDescriptor td = validateType(typeName);
        try
        {
            // An unknown field name throws NoSuchFieldError, which becomes a
            // ConfigurationException below.
            int slotIndex = td.getSlotIndex(fieldName);
            Class<?> fieldType = td.getSlotClass(slotIndex);
            // Only field types that ByteBuffer supports are accepted, since field values are
            // written into a ByteBuffer to be hashed.
            if (!ByteBuffer.supportedType(fieldType))
            {
                throw new ConfigurationException("Unsupported field type " + fieldType.getName() + " in field " + fieldName + " for type " + typeName);
            }
        }
        catch (NoSuchFieldError ex)
        {
            throw new ConfigurationException("Illegal field " + fieldName + " for type " + typeName, ex);
        }
    }


    /**
     * Does nothing when there was no old mapper or it equals the new one. An old ClassMapper with
     * a different name is kept, while one with the same name, or a mapper that is not a
     * ClassMapper, is deleted; for example, old "A" and new "B" keeps A.
     */
    public static void cleanupOldMapper(PartitionMapper oldMapper, ClassMapper newMapper)
    {
        if (oldMapper != null && !oldMapper.equals(newMapper))
        {
            _LOGGER.debug("cleanup: oldMapper {}, newMapper {}", oldMapper.toString(), newMapper.toString());
            // there was an old mapper
            if (ClassMapper.class.isAssignableFrom(oldMapper.getClass()))
            {
                ClassMapper om = (ClassMapper)oldMapper;
                if (!om.getName().equals(newMapper.getName()))
                {
                    // an old mapper with another name is left in place
                    _LOGGER.debug("Skipping delete of old mapper {}", oldMapper.toString());
                    return;
                }
            }
            _LOGGER.info("Deleting old mapper {}", oldMapper.toString());
            ManagedObject.delete(oldMapper);
        }
     }
}
