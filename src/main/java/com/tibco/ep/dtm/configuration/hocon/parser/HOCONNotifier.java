/*
 * Keeps one HoconParser managed object per engine: before configuration initializes it creates the
 * object if absent, and after configuration terminates it deletes it. Both callbacks find it
 * through the same "ByEngineName" key query, built from the engine-name system property, so the
 * object created here is the one deleted later.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;

final class HOCONNotifier extends com.lanbeto.platform.component.Notifier
{
  @Override
  public void preConfigurationInitialize()
  {
    KeyQuery<HoconParser> kq = new KeyManager<HoconParser>().createKeyQuery(
        HoconParser.class,
        "ByEngineName");
    KeyFieldValueList kfvl = new KeyFieldValueList();
    kfvl.add("engineName", System.getProperty("com.lanbeto.platform.engine.name"));
    kq.defineQuery(kfvl);
    // Passing null extras means a new object gets only the key field engineName.
    kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
  }

  @Override
  public void postConfigurationTerminate()
  {
    KeyQuery<HoconParser> kq = new KeyManager<HoconParser>().createKeyQuery(
        HoconParser.class,
        "ByEngineName");
    KeyFieldValueList kfvl = new KeyFieldValueList();
    kfvl.add("engineName", System.getProperty("com.lanbeto.platform.engine.name"));
    kq.defineQuery(kfvl);
    HoconParser parser = kq.getSingleResult(LockMode.WRITELOCK);
    // The result is null when no parser exists for this engine.
    if (parser != null)
    {
      ManagedObject.delete(parser);
    }
  }
}
