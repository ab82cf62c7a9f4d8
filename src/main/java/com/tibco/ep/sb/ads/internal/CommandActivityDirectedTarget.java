/*
 * Runs on the engine named in a DirectedTarget.invoke call: looks up the CommandActivity by the
 * parameter's name, then either stamps the current time for the command (SET) or returns its
 * stored timestamp (GET).
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

class CommandActivityDirectedTarget extends DirectedTarget
{

    /**
     * Callers in CommandActivity pass this name to DirectedTarget.invoke, so it must match the
     * name registered by the constructor.
     */
    final static String TARGET_NAME = CommandActivityDirectedTarget.class.getName();

    CommandActivityDirectedTarget()
    {
        super(TARGET_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod( DirectedTargetParameter parameter)
            throws Exception
    {

        CommandActivityParameter p = (CommandActivityParameter)parameter;

        // Get the object
        CommandActivity commandActivity = CommandActivity.get(p.getName());

        CommandActivityReturn returnValue;

        // SET returns null; any other action is treated as GET.
        if ( p.getAction() == CommandActivityParameter.Action.SET )
        {
            commandActivity.setExecutionTime(
                p.getCommand());
            returnValue = null;
        }
        else
        {
            returnValue = new CommandActivityReturn( p.getCommand(),
                                                     commandActivity.getExecutionTime( p.getCommand() ) );
        }

        return returnValue;

    }
}
