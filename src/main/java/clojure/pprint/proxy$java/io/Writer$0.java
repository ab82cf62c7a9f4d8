/*
 * Implements a java.io.Writer whose method bodies are functions in a volatile map keyed by method
 * name. Every overload of a name shares one entry, so the single write function receives two or
 * four arguments including this, as does append, and each must tell the forms apart by argument
 * count and type. Unmapped methods fall back to Writer, except flush, close and the char-array
 * range write, which are abstract there. __updateClojureFnMappings merges into the current map, so
 * __initClojureFnMappings must run first.
 */
package clojure.pprint.proxy$java.io;

import clojure.lang.IFn;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.Writer;

public class Writer$0 extends Writer implements IProxy {
  private  volatile IPersistentMap __clojureFnMap;


  /**
   * Writer's no-argument constructor makes this writer its own lock for synchronized sections.
   */
  public Writer$0() {}


  /**
   * Writer rejects a null lock with NullPointerException.
   */
  public Writer$0(Object lock) {
    super(lock);
  }




  
  public void __initClojureFnMappings(IPersistentMap m) {
    this.__clojureFnMap = m;
  }




  
  public void __updateClojureFnMappings(IPersistentMap m) {
    // cons with a map argument adds that map's entries to a new persistent map, later keys
    // replacing earlier ones; the old map is left as it was.
    this.__clojureFnMap = (IPersistentMap)((IPersistentCollection)this.__clojureFnMap).cons(m);
  }




  
  public IPersistentMap __getClojureFnMappings() {
    return this.__clojureFnMap;
  }




  
  
  public  Object clone() {
    try {
      Object object = RT.get(this.__clojureFnMap, "clone");
      
      // Without a clone function this throws CloneNotSupportedException, since Writer is not
      // Cloneable; rethrow lets that checked exception through undeclared.
      return ((object != null) ? ((IFn)object).invoke(this) : super.clone());
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }









  
  
  public  Writer append(char arg1) {
    try {
      Object object = RT.get(this.__clojureFnMap, "append");
      
      // The function's result is cast to Writer, so it has to return a Writer such as this, or a
      // ClassCastException follows.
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
      if (object != null) {
        ((IFn)object).invoke(this, Integer.valueOf(arg1));
      } else {
        // Writer's defaults for write and append all end in the abstract write(char[], int, int).
        // That call dispatches back into this class and throws when no write function exists, so
        // leaving write unmapped breaks every write and append.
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
      
      // Here the two ints are start and end indexes, as Appendable defines them, while
      // write(String, int, int) takes an offset and a length.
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
    
    // A non-Number result throws ClassCastException; a Number is narrowed, so a Long 4294967298
    // gives 2.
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










  
  // Rethrows any throwable without having to declare checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
    throw (T)t;
  }
}
