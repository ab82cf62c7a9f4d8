package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Entry in a map instance.
 */
@Managed
@KeyList(keys = {
    @Key(fields = {"map", "key"}, name = "ByKey", unique = true),
    @Key(fields = "map", name = "ByMap", unique = false)})
class MapEntry
{
  /** My logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(MapEntry.class);

  /** The map */
  private final Map<?> map;

  /** The map key (Only string keys are supported) */
  private final String key;

  /** Managed value to reference mapping */
  private String objectReference;

  /** References of the elements of a managed array value */
  private String objectReferences[];

  /** The serialized non managed object (if any). */
  private byte[] serializedValue;

  /**
   * @param map The map for the entry.
   * @param key The key within the map.
   * @param value The value stored in the map.
   */
  MapEntry(@KeyField(fieldName = "map") Map<?> map,
           @KeyField(fieldName = "key") String key,
           @KeyField(fieldName = "value") Object value)
  {
    // The value is stored in exactly one form: references for an array of managed objects, a
    // single reference for a managed object, or serialized bytes for anything else. The value must
    // be non-null.
    this.map = map;
    this.key = key;

    // A primitive array has a component type that is not managed, so it falls through to
    // serialization.
    if (value.getClass().isArray() &&
        ManagedObject.isManagedClass(value.getClass().getComponentType()))
    {
      Object[] array = (Object[]) value;
      objectReferences = new String[array.length];

      for (int i = 0; i < array.length; i++)
      {
        objectReferences[i] = ManagedObject.objectToReference(array[i]);
      }
    }
    else
    {
      if (ManagedObject.isManaged(value))
      {
        this.objectReference = ManagedObject.objectToReference(value);
      }
      else
      {
        // serialize returns null when it fails. That entry then reads back as null, the same as a
        // missing key.
        this.serializedValue = serialize(value);
      }
    }
  }

  /**
   * @param map The map.
   * @param key The key for the map.
   * @return The value or null if no value exists.
   */
  static Object get(Map<?> map,
                    String key)
  {
    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByKey");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyFieldValueList.add("key", key);
    keyQuery.defineQuery(keyFieldValueList);
    // ByKey is unique on map and key, so the query returns at most one entry.
    MapEntry entry = keyQuery.getSingleResult(LockMode.READLOCK);

    if (entry != null)
    {
      // These checks follow the constructor's order: array references, then a single reference,
      // then serialized bytes. A new array is built on every call.
      if (entry.objectReferences != null)
      {
        Object array[] = new Object[entry.objectReferences.length];
        for (int i = 0; i < entry.objectReferences.length; i++)
        {
          array[i] = ManagedObject.referenceToObject(entry.objectReferences[i]);
        }
        return array;
      }
      else if (entry.objectReference != null)
      {
        return ManagedObject.referenceToObject(entry.objectReference);
      }
      else
      {
        // deserialize returns null for null bytes, so this cannot be told apart from an absent
        // entry.
        return deserialize(entry.serializedValue);
      }
    }

    // No entry
    return null;
  }

  /**
   * Completely delete the entry from the map.
   *
   * @param map The map from which to delete the entry.
   * @param key The key to remove from the map.
   */
  static void delete(Map<?> map,
                     String key)
  {
    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByKey");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyFieldValueList.add("key", key);
    keyQuery.defineQuery(keyFieldValueList);
    // Deleting a key that does not exist does nothing.
    MapEntry entry = keyQuery.getSingleResult(LockMode.READLOCK);

    // No entry
    if (entry != null)
    {
      ManagedObject.delete(entry);
    }
  }

  /**
   * @param map The map containing the entry.
   * @param key The key.
   * @param value The new value for the key.
   * @return The created entry.
   */
  static MapEntry getOrCreate(Map<?> map,
                              String key,
                              Object value)
  {
    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByKey");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyFieldValueList.add("key", key);
    keyQuery.defineQuery(keyFieldValueList);

    KeyFieldValueList extras = new KeyFieldValueList();
    extras.add("value", value);

    // extras supply the constructor's value only when a new entry is created. An existing entry
    // keeps its stored value.
    return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, extras);
  }

  /**
   * @param map THe map to be iterated over.
   * @return an entry set that may be used to iterate over the map.
   */
  static Set<java.util.Map.Entry<String, Object>> getEntrySet(Map<?> map)
  {
    // The returned set is a detached snapshot. Changing it does not write back to the managed
    // entries.
    HashMap<String, Object> tempMap = new HashMap<String, Object>();

    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyQuery.defineQuery(keyFieldValueList);

    for (MapEntry entry : keyQuery.getResults(LockMode.READLOCK))
    {
      if (entry.objectReferences != null)
      {
        Object array[] = new Object[entry.objectReferences.length];
        for (int i = 0; i < entry.objectReferences.length; i++)
        {
          array[i] = ManagedObject.referenceToObject(entry.objectReferences[i]);
        }
        tempMap.put(entry.key, array);
      }
      else if (entry.objectReference != null)
      {
        tempMap.put(entry.key, ManagedObject.referenceToObject(entry.objectReference));
      }
      else
      {
        tempMap.put(entry.key, deserialize(entry.serializedValue));
      }
    }

    return tempMap.entrySet();
  }

  /**
   * @param map THe map to query for keys
   * @return a set of keys that may be iterated over.
   */
  static Set<String> getKeySet(Map<?> map)
  {
    // Every value is resolved or deserialized even though only the keys are returned.
    HashMap<String, Object> tempMap = new HashMap<String, Object>();

    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyQuery.defineQuery(keyFieldValueList);

    for (MapEntry entry : keyQuery.getResults(LockMode.READLOCK))
    {
      if (entry.objectReferences != null)
      {
        Object array[] = new Object[entry.objectReferences.length];
        for (int i = 0; i < entry.objectReferences.length; i++)
        {
          array[i] = ManagedObject.referenceToObject(entry.objectReferences[i]);
        }
        tempMap.put(entry.key, array);
      }
      else if (entry.objectReference != null)
      {
        tempMap.put(entry.key, ManagedObject.referenceToObject(entry.objectReference));
      }
      else
      {
        tempMap.put(entry.key, deserialize(entry.serializedValue));
      }
    }

    return tempMap.keySet();
  }
  /**
   * @param map The map to query for the size.
   * @return The number of elements in the specified map.
   */
  static int getSize(Map<?> map)
  {
    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyQuery.defineQuery(keyFieldValueList);
    // The count comes from the non-unique ByMap index, without reading any entries.
    return keyQuery.cardinality();
  }

  /**
   * @param map Delete all of the entries in the specified map.
   */
  static void deleteAll(Map<?> map)
  {
    KeyManager<MapEntry> keyManager = new KeyManager<>();
    KeyQuery<MapEntry> keyQuery = keyManager.createKeyQuery(MapEntry.class, "ByMap");
    KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("map", map);
    keyQuery.defineQuery(keyFieldValueList);

    // Only the entries are deleted. Managed objects they reference are left in place.
    for (MapEntry entry : keyQuery.getResults(LockMode.READLOCK))
    {
      ManagedObject.delete(entry);
    }
  }

  /**
   * @param value A non-managed object that must be serialized.
   * @return The byte array for the serialized object.
   */
  static byte[] serialize(Object value)
  {
    byte[] ser = null;
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
      ObjectOutputStream os = new ObjectOutputStream(bos);

      os.writeObject(value);

      ser = bos.toByteArray();
      os.close();
    }
    catch (NotSerializableException e)
    {
      // Only a type that cannot be serialized is logged. Other I/O failures return null silently.
      LOGGER.warn("Cannot serialize type " + value.getClass().getName());
    }
    catch (IOException e)
    {
      // Serialization failed; null is returned
    }

    return ser;
  }


  /**
   * @param bytes The byte array to deserialize.
   * @return The deserialized object.
   */
  static Object deserialize(byte[] bytes)
  {
    Object value = null;

    // Null input, for example a value that failed to serialize, returns null.
    if (bytes != null)
    {
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream oInputStream = new ObjectInputStream(bis);

        value = oInputStream.readObject();
      }
      catch (IOException e)
      {
        // Deserialization failed; null is returned
      }
      catch (ClassNotFoundException e)
      {
        // A missing class is logged and null is returned. Other I/O failures return null silently.
        LOGGER.warn("Cannot deserialize value");
      }
    }

    return value;
  }

}
