/*
 * Builds a java.io.Writer that can also be dereferenced, taking every method body from a volatile
 * map of functions keyed by method name. Each override looks up its name and calls the function
 * with this followed by its own arguments; otherwise it falls back to Writer. flush, close,
 * write(char[], int, int) and deref have no fallback and throw UnsupportedOperationException. All
 * write overloads share one key and all append overloads another, so those functions receive two
 * or four arguments and must branch on them. __initClojureFnMappings must install the mappings
 * before any merge through __updateClojureFnMappings.
 */
package clojure.pprint.proxy$java.io;

import clojure.lang.IDeref;
import clojure.lang.IFn;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.Writer;

public class Writer$IDeref$db53459f extends Writer implements IProxy, IDeref {
  /**
   * Read on every call and replaced whole by the two setters; volatile makes a replacement visible
   * to other threads.
   */
  private  volatile IPersistentMap __clojureFnMap;


  public Writer$IDeref$db53459f() {}


  public Writer$IDeref$db53459f(Object lock) {
    super(lock);
  }




  
  public void __initClojureFnMappings(IPersistentMap m) {
    this.__clojureFnMap = m;
  }




  
  public void __updateClojureFnMappings(IPersistentMap m) {
    // Fails with NullPointerException when no map was installed first.
    this.__clojureFnMap = (IPersistentMap)((IPersistentCollection)this.__clojureFnMap).cons(m);
  }




  
  public IPersistentMap __getClojureFnMappings() {
    return this.__clojureFnMap;
  }




  
  
  public  Object clone() {
    try {
      Object object = RT.get(this.__clojureFnMap, "clone");
      
      // Writer is not Cloneable, so the fallback throws the checked CloneNotSupportedException,
      // which rethrow passes on unchanged.
      return ((object != null) ? ((IFn)object).invoke(this) : super.clone());
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }









  
  
  public  Writer append(char arg1) {
    try {
      Object object = RT.get(this.__clojureFnMap, "append");
      
      // A Character is boxed for the function, whose result must be a Writer or null to survive
      // the cast.
      return (Writer)((object != null) ? ((IFn)object)
        .invoke(this, Character.valueOf(arg1)) : super.
        append(arg1));
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }





  
  
  public  void write(int arg1) {
    try {
      Object object = RT.get(this.__clojureFnMap, "write");
      // The int arrives boxed as an Integer alongside this, the same two-argument shape as
      // write(String) and write(char[]), so the function must check the argument's type.
      if (object != null) {
        ((IFn)object).invoke(this, Integer.valueOf(arg1));
      } else {
        // Writer sends this to write(char[], int, int), so without a write function the call ends
        // in UnsupportedOperationException.
        super.write(arg1);
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }





  
  
  public  void flush() {
    try {
      Object object = RT.get(this.__clojureFnMap, "flush");
      if (object != null) {
        ((IFn)object).invoke(this);
      } else {
        // Writer.flush is abstract, so there is no default to fall back on.
        throw new UnsupportedOperationException("flush");
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }









  
  
  public  void write(char[] arg1, int arg2, int arg3) {
    try {
      Object object = RT.get(this.__clojureFnMap, "write");
      if (object != null) {
        ((IFn)object).invoke(this, arg1, Integer.valueOf(arg2), Integer.valueOf(arg3));
      } else {
        // Writer.write(char[], int, int) is abstract, so there is no default to fall back on.
        throw new UnsupportedOperationException("write");
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }





  
  
  public  void write(char[] arg1) {
    try {
      Object object = RT.get(this.__clojureFnMap, "write");
      if (object != null) {
        ((IFn)object).invoke(this, arg1);
      } else {
        super.write(arg1);
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }


  
  public  boolean equals(Object arg1) {
    Object object = RT.get(this.__clojureFnMap, "equals");
    
    // The function must return a Boolean: another type fails the cast with ClassCastException, and
    // null fails unboxing with NullPointerException.
    return (
      (object != null) ? 
      (
        (Boolean)
        ((IFn)object).invoke(this, arg1)).booleanValue() : super.equals(arg1));
  }









  
  
  public  Writer append(CharSequence arg1, int arg2, int arg3) {
    try {
      Object object = RT.get(this.__clojureFnMap, "append");
      
      // Forwards start and end indexes, not a length; Writer's fallback appends the subsequence
      // through append(CharSequence), which comes back through this class.
      return (Writer)((object != null) ? ((IFn)object)
        .invoke(this, arg1, Integer.valueOf(arg2), Integer.valueOf(arg3)) : super.append(arg1, 
          arg2, arg3));
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }





  
  
  public  Writer append(CharSequence arg1) {
    try {
      Object object = RT.get(this.__clojureFnMap, "append");
      
      // Writer's fallback writes String.valueOf(arg1), so a null sequence is written as the text
      // null.
      return (Writer)((object != null) ? ((IFn)object).invoke(this, arg1) : super.append(arg1));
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



  
  
  public  int hashCode() {
    Object object = RT.get(this.__clojureFnMap, "hashCode");
    
    // The function may return any Number, which intValue narrows to its low 32 bits.
    return ((Number)((object != null) ? ((IFn)object).invoke(this) : super.hashCode())).intValue();
  }









  
  
  public  void write(String arg1, int arg2, int arg3) {
    try {
      Object object = RT.get(this.__clojureFnMap, "write");
      if (object != null) {
        ((IFn)object).invoke(this, arg1, Integer.valueOf(arg2), Integer.valueOf(arg3));
      } else {
        super.write(arg1, arg2, arg3);
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }







  
  
  public  void close() {
    try {
      Object object = RT.get(this.__clojureFnMap, "close");
      if (object != null) {
        ((IFn)object).invoke(this);
      } else {
        // Writer.close is abstract, so there is no default to fall back on.
        throw new UnsupportedOperationException("close");
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }





  
  
  public  void write(String arg1) {
    try {
      Object object = RT.get(this.__clojureFnMap, "write");
      if (object != null) {
        ((IFn)object).invoke(this, arg1);
      } else {
        super.write(arg1);
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }






  
  
  public  Object deref() {
    Object object = RT.get(this.__clojureFnMap, "deref");
    if (object != null) {
      // Only a mapped deref function gives a value, since IDeref has no default to fall back on.
      return ((IFn)object).invoke(this);
    }
    
    throw new UnsupportedOperationException("deref");
  }






  
  // Rethrows any throwable without having to declare checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    // T is inferred as RuntimeException at each call, and the erased cast leaves the throwable
    // untouched, so checked exceptions escape without being wrapped. The return type only lets
    // callers write throw rethrow(t).
    throw (T)t;
  }
}
