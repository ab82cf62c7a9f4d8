package lanbeto.platform.nodeplugin;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.ModeledCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * Node plug-in command factory.
 */
public abstract class CommandFactory extends
        ModeledCommandFactory {

    /**
     * Joins the package's last segment and the class name with "::", unlike Java's dotted names;
     * it is fixed.
     */
    private static final String _RuntimeType = "nodeplugin::CommandFactory";

    /**
     * Constructor.
     *
     * @param identifier The identifier of the command factory.
     */
    public CommandFactory(String identifier)
    {
        // The identifier goes to the base class unchecked, so null or empty input is not handled
        // here.
        super(identifier);
    }

    /**
     * Constructs a command with given identifier.
     *
     * @param identifier The identifier of command.
     * @return The constructed command.
     * @throws OperationFailed The operation failed.
     */
    @Override
    protected native Command createCommand(String identifier)
            throws OperationFailed;
};
