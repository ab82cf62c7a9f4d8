/*
 * Implements the administration target "artifact", whose four commands execute runs inside a fresh
 * transaction. load reads a file and hands its bytes to the node that getTargetNode chooses.
 * remove first checks that the artifact is stored before asking that node to remove it. display
 * lists every stored artifact and marks the latest, and displayrequired records the command's
 * activity and then lists the registrations that are not ACTIVE. An exception thrown inside the
 * transaction is held and rethrown once the transaction's execute returns.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.management.Target;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Administration target "artifact": loads artifacts into the node that stores them, removes them,
 * and displays the stored artifacts and the registrations still waiting for one (which is how an
 * artifact server learns what to send).
 */
public class ArtifactTarget extends Target
{
    /** The notifications an operator's artifact notifier receives. */
    enum NotifierKind
    {
        VALIDATE_ACTIVATE, ACTIVATE, VALIDATE_DEACTIVATE, DEACTIVATE
    }

    /**
     * Read once when the class loads, and null if the property is unset.
     */
    private static final String NODE_NAME = System.getProperty("com.lanbeto.platform.node.name");

    public ArtifactTarget()
    {
        super("artifact");
    }

    /**
     * @return the text that names an artifact in messages: "[type=T,name=N,version=V]"
     */
    static String getArtifactId(String type, String name, String version)
    {
        // Example: ("t", "n", "1") gives "[type=t,name=n,version=1]".
        return "[type=" + type + ",name=" + name + ",version=" + version + "]";
    }

    /**
     * @return the node that stores the artifacts of a type: the active node of the type's
     * partition when artifacts are replicated, otherwise this node
     * @throws ResourceUnavailableException if that node does not run the artifact service
     */
    static Node getTargetNode(String type, String name, String version)
    {
        // Both conditions are needed: replication must be on and the record class partitioned;
        // otherwise this node is used.
        if (ArtifactService.getArtifactService().replicationEnabled() && ManagedObject.isPartitioned(ArtifactManaged.class))
        {
            return ArtifactReplication.getActiveNode(type);
        }
        // A null here means this node has no Node record for the artifact service, which becomes a
        // ResourceUnavailableException rather than a null return.
        Node node = Node.get(NODE_NAME);
        if (node == null)
        {
            throw new ResourceUnavailableException("Node " + NODE_NAME + " does not run the " + ArtifactService.SERVICE_NAME);
        }
        return node;
    }

    @Override
    public Map<String, String> getCommands()
    {
        // LinkedHashMap keeps the insertion order, so commands are listed in the order written
        // here.
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("load", "Load an artifact (parameters type, name, version, file)");
        ret.put("remove", "Remove an artifact (parameters type, name, version)");
        ret.put("display", "Display the stored artifacts");
        ret.put("displayrequired", "Display the registrations waiting for an artifact");
        return ret;
    }

    @Override
    public Object execute(String command, Map<String, String> parameters) throws Exception
    {
        // One-element arrays carry the result and the exception out of the anonymous Transaction,
        // since captured locals must be effectively final.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        new Transaction("artifact " + command)
        {
            @Override
            protected void run()
            {
                try
                {
                    result[0] = executeInTransaction(command, parameters);
                }
                catch (Exception e)
                {
                    // Catching here keeps the exception inside run; it is rethrown only after the
                    // transaction's execute has returned.
                    failure[0] = e;
                }
            }
        }.execute();
        if (failure[0] != null)
        {
            throw failure[0];
        }
        return result[0];
    }

    private static String required(Map<String, String> parameters, String name)
    {
        // A null map and a missing key both fail; an empty value is accepted.
        String v = parameters == null ? null : parameters.get(name);
        if (v == null)
        {
            throw new IllegalArgumentException("parameter " + name + " is required");
        }
        return v;
    }

    private Object executeInTransaction(String command, Map<String, String> parameters) throws Exception
    {
        switch (command)
        {
            case "load":
            {
                String type = required(parameters, "type");
                String name = required(parameters, "name");
                String version = required(parameters, "version");
                // The path is resolved on the node running the command and the whole file is read
                // into memory; a missing file raises an IOException.
                byte[] data = Files.readAllBytes(Paths.get(required(parameters, "file")));
                // loadArtifact reports success with an empty string, and any other text is the
                // error message.
                String error = getTargetNode(type, name, version).loadArtifact(type, name, version, data);
                if (!error.isEmpty())
                {
                    throw new IllegalStateException("Could not load artifact " + getArtifactId(type, name, version) + ": " + error);
                }
                return "Loaded artifact " + getArtifactId(type, name, version);
            }
            case "remove":
            {
                String type = required(parameters, "type");
                String name = required(parameters, "name");
                String version = required(parameters, "version");
                // find treats version "" as the latest, so removing with an empty version checks
                // that some version exists and passes "" on.
                if (ArtifactManaged.find(type, name, version) == null)
                {
                    throw new IllegalArgumentException("Artifact " + getArtifactId(type, name, version) + " does not exist");
                }
                getTargetNode(type, name, version).removeConfiguredArtifact(type, name, version);
                return "Removed artifact " + getArtifactId(type, name, version);
            }
            case "display":
            {
                StringBuilder sb = new StringBuilder();
                // isLatest runs a type-and-name query for every record, so the cost grows with the
                // number of versions per name.
                for (ArtifactManaged a : ManagedObject.extent(ArtifactManaged.class, LockMode.READLOCK))
                {
                    sb.append(a).append(a.isLatest() ? " latest" : "").append('\n');
                }
                return sb.toString();
            }
            case "displayrequired":
            {
                // Activity is recorded only when a CommandActivity exists, and before the listing
                // is built.
                CommandActivity activity = CommandActivity.get();
                if (activity != null)
                {
                    activity.activity(CommandActivity.Command.DISPLAY_REQUIRED);
                }
                StringBuilder sb = new StringBuilder();
                for (ArtifactRegistration reg : ManagedObject.extent(ArtifactRegistration.class, LockMode.READLOCK))
                {
                    // Lists both PENDING and FAILED registrations.
                    if (reg.getState() != ArtifactRegistration.State.ACTIVE)
                    {
                        sb.append(getArtifactId(reg.getArtifactType(), reg.getArtifactName(), reg.getArtifactVersion()))
                            .append(" engine=").append(reg.getEngineName())
                            .append(" operator=").append(reg.getOperatorName()).append('\n');
                    }
                }
                return sb.toString();
            }
            default:
                // An unknown command fails inside the transaction and reaches the caller through
                // the rethrow in execute.
                throw new IllegalArgumentException("artifact target has no command " + command);
        }
    }
}
