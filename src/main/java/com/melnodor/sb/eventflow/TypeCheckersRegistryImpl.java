/*
 * Maps operator type names to typechecker classes and creates a new checker for each lookup. At
 * construction, each class's TypeChecker annotation value, lowercased, is mapped to its public
 * no-argument constructor. Lookups lowercase the requested name, so names match regardless of
 * case. Failures during registration or lookup are only logged at debug level, so a bad class is
 * skipped and an unknown name yields null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.util.Msg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TypeCheckersRegistryImpl implements TypeCheckersRegistry {
    
    /**
     * Keys are lowercased annotation values; each value is a public no-argument constructor.
     */
    private final Map<String, Constructor<? extends OpTypechecker>> typecheckers;
    
    public TypeCheckersRegistryImpl(Collection<Class<? extends OpTypechecker>> classes) {
        typecheckers = new HashMap<String, Constructor<? extends OpTypechecker>>();
        for (Class<? extends OpTypechecker> opClass : classes) {
            Constructor<? extends OpTypechecker> ctor;
            try {
                // getConstructor finds only public no-argument constructors; a class without one
                // is skipped by the NoSuchMethodException handler.
                ctor = opClass.getConstructor();
                // If two classes share a name, the later one replaces the earlier and the
                // duplicate is logged.
                if ( typecheckers.put(opClass.getAnnotation(TypeChecker.class).value().toLowerCase(),
                                 ctor) != null ) {
                    Msg.debug("Registering class {0} twice", opClass.getName());
                }
            } catch(NullPointerException e) {
                // A class without the annotation makes getAnnotation return null, and the
                // resulting NullPointerException skips that class.
                Msg.debug("Consider adding TypeChecker annotation to class: "+ opClass.getName());
            } catch (NoSuchMethodException e) {
                Msg.debug("Error getting constructor for: "  + opClass.getName());
            } catch (SecurityException e) {
                Msg.debug("Error getting constructor for: "  + opClass.getName());
            }
        }
    }
    
    /**
     * Gets the typechecker for the specified generator name. 
     * @param name the generator name, not null
     * @return the typechecker, or null if the generator name was unknown
     */
    public OpTypechecker getTypechecker(String name) {
        try {
            // An unknown name makes get return null, so the NullPointerException handler returns
            // null; a known name yields a new instance on every call.
            return typecheckers.get(name.toLowerCase()).newInstance();
        } catch(NullPointerException e) {
                Msg.debug(e.getMessage());
        }catch (InstantiationException e) {
            Msg.debug(e.getMessage());
        } catch (IllegalAccessException e) {
            Msg.debug(e.getMessage());
        }  catch (IllegalArgumentException e) {
            Msg.debug(e.getMessage());
        } catch (InvocationTargetException e) {
            Msg.debug(e.getMessage());
        }
        return null;
    }
}
