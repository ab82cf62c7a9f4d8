/*
 * Marks an engine by name through a managed object with a unique key on engineName. getOrCreate
 * makes or fetches the marker under a write lock. get returns the existing marker, or null if
 * there is none, under whatever lock mode the caller passes.
 */
package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

@Managed
@Key(name="ByEngineName", fields = {"engineName"},unique=true)
public class StartingEngine {

    private final String engineName;

    static StartingEngine getOrCreate (String engineName) {
         KeyManager<StartingEngine> km = new KeyManager<StartingEngine>();
         KeyQuery<StartingEngine> kq = km.createKeyQuery(StartingEngine.class, "ByEngineName");
         KeyFieldValueList fvl = new KeyFieldValueList();
         fvl.add("engineName",engineName);
         kq.defineQuery(fvl);

         // Either returns the existing marker for this name or creates one, so repeated calls with
         // the same name never create a duplicate.
         return kq.getOrCreateSingleResult(LockMode.WRITELOCK,null);
     }


     static StartingEngine get(String engineName,LockMode lockMode) {

         KeyManager<StartingEngine> km = new KeyManager<StartingEngine>();
         KeyQuery<StartingEngine> kq = km.createKeyQuery(StartingEngine.class,"ByEngineName");
         KeyFieldValueList fvl = new KeyFieldValueList();
         fvl.add("engineName",engineName);
         kq.defineQuery(fvl);

         // Returns null when no marker exists for the name; the caller chooses the lock mode.
         return kq.getSingleResult(lockMode);
     }

     // Private, so instances come only from the key query, which fills engineName through
     // @KeyField.
     private StartingEngine (@KeyField(fieldName="engineName") String engineName) {
         this.engineName =engineName;
     }

     String getEngineName () {
         return engineName;
     }
}
