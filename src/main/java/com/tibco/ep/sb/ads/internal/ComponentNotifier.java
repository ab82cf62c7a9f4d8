package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.component.ComponentException;
import com.lanbeto.platform.component.Notifier;
import com.lanbeto.platform.management.Target;
import com.tibco.ep.sb.ads.ArtifactException;

import java.text.MessageFormat;

class ComponentNotifier
        extends Notifier
{

    // Node and engine name
    private static final String NODE_NAME =
            System.getProperty("com.lanbeto.platform.node.name");
    private static final String ENGINE_NAME =
            System.getProperty("com.lanbeto.platform.engine.name");

    /**
     * Reverses initialization. The target is unregistered before engine cleanup. The
     * CommandActivity entry is removed only on the administration engine, which is where it was
     * created.
     */
    @Override
    protected void postConfigurationTerminate()
    {
        // Unregister the target
        Target.unregister("artifact");

        // Cleanup the engine
        ArtifactService.getArtifactService().engineCleanup();

        // If System::administration, clean up the CommandActivity entry
        if ( "System::administration".equals(ENGINE_NAME) )
        {
            CommandActivity.delete();
        }
    }

    @Override
    protected void preConfigurationTerminate()
    {
    }

    /**
     * Order matters here. The cache must list Node and NodeFileCopy before their singletons are
     * created. A service initialization failure raises ComponentException and skips every later
     * step, including creating the directed targets.
     */
    @Override
    protected void preConfigurationInitialize()
            throws ComponentException
    {
        // Register the target
        Target.register(ArtifactTarget.class);

        CacheManager.Cache cache = CacheManager.getOrCreateCache("ADS Remote Node References");
        // The cache may use 100 percent of its size allowance for these classes.
        cache.setSizePercent(100);
        cache.addClass(Node.class);
        cache.addClass(NodeFileCopy.class);
        cache.enable();

        // Create the Node instance
        Node.createSingleton();

        // Create the NodeFileCopy Singleton instance
        NodeFileCopy.createSingleton();

        // Initialize the service
        try
        {
            ArtifactService.getArtifactService().initialize();
        }
        catch (ArtifactException e)
        {
            throw new ComponentException(MessageFormat.format("Artifact Distribution Service initialization error: {0}",
                                                             e.getMessage()),
                                         e);
        }

        // Create the instance of the extended call notifier directed target
        new CallNotifierDirectedTargetEx();

        // Create the instance of the call message notifier directed target
        new CallMessageNotifierDirectedTarget();

        // Create the instance of the command activity directed target
        new CommandActivityDirectedTarget();

        // Create the notifier instance.
        NodeNotifier.getOrCreate();

        // Create the ActiveNode instance.
        ActiveNode.getOrCreate(NODE_NAME);

        // If System::administration, initialize the CommandActivity entry
        if ( "System::administration".equals(ENGINE_NAME) )
        {
            // Only the administration engine creates the entry, keyed by this node's name. Command
            // activity for the node is therefore recorded on that engine.
            CommandActivity.initialize();
        }
    }

    /**
     * Distributed node references are flushed asynchronously before the application configuration
     * terminates.
     */
    @Override
    protected void preApplicationConfigurationTerminate()
    {
        // Flush all distributed node references.
        NodeNotifier.get().asyncFlushAllDistributedNodeReferences();
    }

}
