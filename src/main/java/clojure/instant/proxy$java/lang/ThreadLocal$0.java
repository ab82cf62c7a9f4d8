/*
 * Routes a ThreadLocal's overridable methods through a table of functions keyed by method name.
 * Each override looks its name up in the volatile map and, when it finds a function, calls it with
 * this and the method's arguments; otherwise it defers to ThreadLocal. __initClojureFnMappings
 * installs the map whole, and __updateClojureFnMappings merges into it. The merge needs an earlier
 * init, because calling cons on a null field throws NullPointerException.
 */
package clojure.instant.proxy$java.lang;

import clojure.lang.IFn;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

public class ThreadLocal$0 extends ThreadLocal implements IProxy {
  /**
   * Volatile, so that a map swapped in by either setter is seen by other threads on their next
   * lookup.
   */
  private  volatile IPersistentMap __clojureFnMap;
  
  
  public void __initClojureFnMappings(IPersistentMap m) {
    this.__clojureFnMap = m;
  }


  public void __updateClojureFnMappings(IPersistentMap m) {
    this.__clojureFnMap = (IPersistentMap)((IPersistentCollection)this.__clojureFnMap).cons(m);
  }


  public IPersistentMap __getClojureFnMappings() {
    return this.__clojureFnMap;
  }


  public  Object clone() {
    try {
      Object object = RT.get(this.__clojureFnMap, "clone");
      
      // The try is needed because Object.clone declares the checked CloneNotSupportedException,
      // and it throws that here since neither this class nor ThreadLocal is Cloneable.
      return ((object != null) ? ((IFn)object).invoke(this) : super.clone());
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }

  
  
  public  String toString() {
    Object object = RT.get(this.__clojureFnMap, "toString");
    
    return (String)(
      (object != null) ? 
      ((IFn)object).invoke(this) : super.toString());
  }



  
  
  public  boolean equals(Object arg1) {
    Object object = RT.get(this.__clojureFnMap, "equals");
    
    // The function must return a Boolean: any other type fails the cast with ClassCastException.
    return (
      (object != null) ? 
      (
        (Boolean)
        ((IFn)object).invoke(this, arg1)).booleanValue() : super.equals(arg1));
  }



  
  
  public  int hashCode() {
    Object object = RT.get(this.__clojureFnMap, "hashCode");
    
    // Any Number result is accepted and narrowed with intValue, so a Long 4294967297 becomes 1.
    return ((Number)((object != null) ? ((IFn)object).invoke(this) : super.hashCode())).intValue();
  }



  
  
  public  Object initialValue() {
    Object object = RT.get(this.__clojureFnMap, "initialValue");
    
    // This is also reached when no get function is mapped, because ThreadLocal.get calls
    // initialValue on a thread's first read.
    return ((object != null) ? ((IFn)object).invoke(this) : super.initialValue());
  }



  
  
  public  void set(Object arg1) {
    Object object = RT.get(this.__clojureFnMap, "set");
    if (object != null) {
      ((IFn)object).invoke(this, arg1);
    } else {
      super.set(arg1);
    } 
  }


  
  
  public  void remove() {
    Object object = RT.get(this.__clojureFnMap, "remove");
    if (object != null) {
      ((IFn)object).invoke(this);
    } else {
      super.remove();
    } 
  }


  
  
  public  Object get() {
    Object object = RT.get(this.__clojureFnMap, "get");
    
    return ((object != null) ? ((IFn)object).invoke(this) : super.get());
  }





  
  // Rethrows any throwable without having to declare checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    throw (T)t;
  }
}
