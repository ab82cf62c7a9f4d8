package com.tibco.ep.dtm.dispatch;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.invoke.Dispatcher;
import com.lanbeto.platform.invoke.Parameter;
import com.lanbeto.platform.invoke.Target;

import java.util.ArrayList;

/**
 * Class that provides a framework for defining a target that is dispatched on a specific node
 *
 */
@Managed
@SuppressWarnings("serial")
public abstract class DirectedTarget extends Target
{
	/**
	 * Read once at class load; it is both the engine new targets bind to and the engine doDispatch
	 * checks against.
	 */
	private static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");

    /**
     * Constructor.  This method should be called as a derived object is constructed
     * and used to create the target.
     */
    public DirectedTarget(String targetName)
    {
        super(targetName, ENGINE_NAME);
        // Every target built through this constructor is kept for shutdown. Entries are never
        // removed, so the list can hold targets that were deleted elsewhere.
        DirectedTargetList.addToList(this);
    }

    /**
     * Objects built this way are not added to DirectedTargetList, so shutdown never deletes them.
     */
    private DirectedTarget()
    {
        super("", "");
    }

    /**
     * Method that should process a request and return a result.  This method is needs to be
     * implemented in a derived class and provides the method that will process the data
     * in its target
     * @param parameter parameter containing the data to process.  This object will be extended
     *        with the user data in a derived class.
     * @return the parameter with response data
     * @throws Exception exception is thrown by the implementor of directedMethod
     */
    public abstract DirectedTargetParameter directedMethod(DirectedTargetParameter parameter)
        throws Exception;

    /**
     * Method to dispatch a parameter to a name target for a specified engine.  The parameter passed to
     * the method is subsequently passed to the directedMethod() method of the implementation of the
     * DirectedTarget.
     * @param targetName target name
     * @param engineName engine name
     * @param parameter data to be processed
     * @return The result of the method specified by directedMethod in the derived class
     * @throws ReflectiveOperationException if the dispatch fails
     */
    public static DirectedTargetParameter invoke(String targetName,
                                                 String engineName,
                                                 DirectedTargetParameter parameter)
        throws ReflectiveOperationException
    {
        try
        {
            return (DirectedTargetParameter) Dispatcher.dispatch(targetName,
                                                                 engineName,
                                                                 parameter);
        }
        catch (Exception ex)
        {
            // Every failure surfaces as ReflectiveOperationException with the original as cause,
            // including a ClassCastException from a result that is not a DirectedTargetParameter.
            throw new ReflectiveOperationException(ex);
        }
    }

    /**
     * This method forwards the dispatch request to the directedMethod.  This method is only
     * called by Dispatcher
     * @param parameter data to be processed
     * @return The parameter returned from the directed method call
     * @throws RuntimeException if directedMethod() throws an exception or the target is running on the wrong engine
     */
    @Override
    protected Parameter doDispatch(Parameter parameter)
        throws RuntimeException
    {
        // A target is bound to the engine that constructed it; if it is reached on any other
        // engine, it refuses to run directedMethod.
        if (!this.engineName.equals(ENGINE_NAME))
        {
        	throw new RuntimeException("target " + this.name + " for engine " + this.engineName + " running on wrong engine: " + ENGINE_NAME);
        }
        try
        {
            return directedMethod((DirectedTargetParameter)parameter);
        }
        catch (Exception ex)
        {
            // Checked exceptions from directedMethod are wrapped because doDispatch may only throw
            // unchecked ones.
            throw new RuntimeException(ex);
        }
    }

    // Deletes all targets created on this node.
    static void shutdown()
    {
        DirectedTargetList.deleteTargets();
    }

   // This Static inner class maintains list of targets associated with this node.
    // It is used during the shutdown of this node to delete targets created on
    // this node.
    private static class DirectedTargetList
    {
    	static final ArrayList<DirectedTarget> m_targets = new ArrayList<DirectedTarget>();

    	static void addToList(DirectedTarget target)
        {
    		m_targets.add(target);
        }

        static void deleteTargets()
        {
            for (DirectedTarget target : m_targets)
            {
                // Skips entries that are already empty, since the list still holds targets deleted
                // after they were added.
                if (!ManagedObject.isEmpty(target))
                {
                    ManagedObject.delete(target);
                }
            }
        }
    }
}
