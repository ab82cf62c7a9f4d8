package lanbeto.platform.historyplugin;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.ModeledCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * History plug-in command factory.
 */
public abstract class CommandFactory extends
        ModeledCommandFactory {

    /**
     * Joins the package's last segment and the class name with "::", unlike Java's dotted names;
     * it is fixed.
     */
    private static final String _RuntimeType = "historyplugin::CommandFactory";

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
     * @param identifier The identifier of expected command.
     * @return The constructed command.
     * @throws OperationFailed The operation failed.
     */
    @Override
    protected native Command createCommand(String identifier)
            throws OperationFailed;
};
