package lanbeto.platform.statisticsplugin;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.ModeledCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * Statistics plug-in command factory.
 */
public abstract class CommandFactory extends
        ModeledCommandFactory {

    /**
     * Joins the package's last segment and the class name with "::", unlike Java's dotted names;
     * it is fixed.
     */
    private static final String _RuntimeType = "statisticsplugin::CommandFactory";

    /**
     * Constructor.
     *
     * @param identifier The identifier of command factory.
     */
    public CommandFactory(String identifier) {
        // The identifier goes to the base class unchecked, so null or empty input is not handled
        // here.
        super(identifier);
    }

    /**
     * Constructs a command with given identifier.
     *
     * @param identifier The identifier of command.
     * @return A command.
     * @throws OperationFailed The operation failed.
     */
    @Override
    protected native Command createCommand(String identifier)
            throws OperationFailed;
};
