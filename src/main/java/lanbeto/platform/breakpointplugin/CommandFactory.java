package lanbeto.platform.breakpointplugin;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.ModeledCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * Breakpoint plug-in command factory.
 */
public abstract class CommandFactory extends
        ModeledCommandFactory {

    /**
     * Joins the package's last segment and the class name with "::", unlike Java's dotted names,
     * and is never changed at runtime.
     */
    private static final String _RuntimeType = "breakpointplugin::CommandFactory";

    /**
     * Constructor.
     *
     * @param identifier The identifier of this command factory.
     */
    public CommandFactory(String identifier)
    {
        // No check is made here, so a null or empty identifier goes to the base class as given.
        super(identifier);
    }

    /**
     * Constructs a <code>Command</code> object with given identifier.
     *
     * @param identifier The identifier of command.
     * @return The constructed command.
     * @throws OperationFailed The operation failed.
     */
    @Override
    protected native Command createCommand(String identifier)
            throws OperationFailed;
};
