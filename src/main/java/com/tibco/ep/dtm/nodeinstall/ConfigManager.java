/*
 * Reduces the archive information and the deployment configuration to what one node needs.
 * loadConfigsFromAppArchiveAndNodeDeploy takes the archive's application definition as it is and
 * finds the node's section under the nodes path by the name in the parameters. It reads the
 * section's node type if one is present, then packs both halves with the state path into a
 * LoadResult. The nested classes are plain holders.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;

import java.nio.file.Path;

/**
 * Combines the application archive and the node deploy configuration for one node: the
 * application definition, and the node's own section of the node deploy configuration with the
 * node type it names.
 */
class ConfigManager
{
    static final String NODES_PATH = "configuration.NodeDeploy.nodes";

    /**
     * Only the node name is read from these parameters here.
     */
    private final AppFileSystemParams m_params;

    ConfigManager(AppFileSystemParams params)
    {
        m_params = params;
    }

    /** The application definition of the archive. */
    static final class AppDefinitionInfo
    {
        private final Config m_appDefinition;

        AppDefinitionInfo(Config appDefinition)
        {
            m_appDefinition = appDefinition;
        }

        Config getAppDefinition()
        {
            return m_appDefinition;
        }
    }

    /** The node deploy configuration as it applies to this node. */
    static final class NodeDeployConfigInfo
    {
        private final Config m_nodeDeployConfig;
        private final String m_nodeName;
        /**
         * Null when the node has no section or its section has no nodeType.
         */
        private final String m_nodeType;

        NodeDeployConfigInfo(Config nodeDeployConfig, String nodeName, String nodeType)
        {
            m_nodeDeployConfig = nodeDeployConfig;
            m_nodeName = nodeName;
            m_nodeType = nodeType;
        }

        Config getNodeDeployConfig()
        {
            return m_nodeDeployConfig;
        }

        String getNodeName()
        {
            return m_nodeName;
        }

        /**
         * @return the node type the node's section names, or null
         */
        String getNodeType()
        {
            return m_nodeType;
        }
    }

    /** Both halves. */
    static final class LoadResult
    {
        private final AppDefinitionInfo m_appDefinitionInfo;
        private final NodeDeployConfigInfo m_nodeDeployConfigInfo;
        private final Path m_statePath;

        LoadResult(AppDefinitionInfo appDefinitionInfo, NodeDeployConfigInfo nodeDeployConfigInfo, Path statePath)
        {
            m_appDefinitionInfo = appDefinitionInfo;
            m_nodeDeployConfigInfo = nodeDeployConfigInfo;
            m_statePath = statePath;
        }

        AppDefinitionInfo getAppDefinitionInfo()
        {
            return m_appDefinitionInfo;
        }

        NodeDeployConfigInfo getNodeDeployConfigInfo()
        {
            return m_nodeDeployConfigInfo;
        }

        Path getStatePath()
        {
            return m_statePath;
        }
    }

    /**
     * @param statePath the node's state directory, may be null
     */
    LoadResult loadConfigsFromAppArchiveAndNodeDeploy(AppArchiveInfo appArchiveInfo, DeployInfo deployInfo, Path statePath)
    {
        Config nodeDeploy = deployInfo.getNodeDeployConfig();
        String nodeName = m_params.getNodeName();
        // An unquoted dot in a HOCON path separates keys, so a node named "A.X" would be read as
        // key "A" then key "X". Names containing a dot therefore go through BasicUtils.quoteKey,
        // while other names are used as they are: "A" gives
        // "configuration.NodeDeploy.nodes.A.nodeType".
        String nodeTypePath = NODES_PATH + "." + (nodeName.indexOf('.') > -1 ? BasicUtils.quoteKey(nodeName) : nodeName)
            + ".nodeType";
        // hasPath guards getString, which throws ConfigException for a missing path, so a missing
        // node type becomes null rather than an error.
        String nodeType = nodeDeploy.hasPath(nodeTypePath) ? nodeDeploy.getString(nodeTypePath) : null;
        return new LoadResult(new AppDefinitionInfo(appArchiveInfo.getAppDefinition()),
            new NodeDeployConfigInfo(nodeDeploy, nodeName, nodeType), statePath);
    }
}
