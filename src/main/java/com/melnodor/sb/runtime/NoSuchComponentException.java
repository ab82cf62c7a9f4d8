package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Serializable;

/**
 * <p>An exception indicating an unknown component name has been used to
 * reference a component in the runtime.</p>
 */
public class NoSuchComponentException extends StreamBaseException {
    
    /**
     * Basis for component type enumeration. 
     */
    public static class ComponentType implements Serializable {
        /**
         * The constructor is package-private, so these constants are the only types available
         * outside the package. The name comes from the message bundle, so toString gives localized
         * text.
         */
        final String name;
        ComponentType(String name){ 
            this.name = name;
        }
        public String toString(){
            return name;
        }
    }
    
    /** A component of type "stream". */
    public static final ComponentType STREAM = 
        new ComponentType( Messages.getString("NoSuchComponentException.Stream")); //$NON-NLS-1$
    
    /** A component of type "logical stream". */
    public static final ComponentType LOGICAL_STREAM = 
        new ComponentType( Messages.getString("NoSuchComponentException.LogicalStream")); //$NON-NLS-1$
    
    /** A component of type "schema". */
    public static final ComponentType SCHEMA = 
        new ComponentType( Messages.getString("NoSuchComponentException.Schema")); //$NON-NLS-1$
    
    /** A component of type "operator". */
    public static final ComponentType OPERATOR = 
        new ComponentType( Messages.getString("NoSuchComponentException.Operator")); //$NON-NLS-1$
    
    /** A component of type "module". */
    public static final ComponentType MODULE = 
        new ComponentType( Messages.getString("NoSuchComponentException.Module")); //$NON-NLS-1$


    /**
     * Creates an exception around the given unknown component name. 
     */
    public NoSuchComponentException(String componentName) {
        // This form leaves out the component type and uses a different message than the other
        // constructors.
        super( Msg.format( Messages.getString("NoSuchComponentException.Text"), //$NON-NLS-1$ 
                componentName));
    }

    /**
     * Creates an exception for the given unknown component name.
     * @param componentType type of the component
     * @param componentName the name of the component
     */
    public NoSuchComponentException(ComponentType componentType, String componentName){            
        // The type is formatted through ComponentType.toString, which gives its localized name.
        super( Msg.format( Messages.getString("NoSuchComponentException.UnknownComponentText"), //$NON-NLS-1$ 
                componentType, componentName));
    }

    /**
     * Creates an exception for the given unknown component path.
     * 
     * @param componentType type of the component
     * @param componentPath the path of the component
     */
    public NoSuchComponentException(ComponentType componentType, Path componentPath) {
        // Uses the same message as the name form, with the path written out by toString.
        super( Msg.format( Messages.getString("NoSuchComponentException.UnknownComponentText"), //$NON-NLS-1$ 
                componentType, componentPath.toString()));
    }
}
