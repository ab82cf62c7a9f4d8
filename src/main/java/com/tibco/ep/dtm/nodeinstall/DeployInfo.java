/*
 * Holds the node deploy configuration that DeployManager.initAndLoadConfigs builds; when no deploy
 * file is named it carries an empty Config.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.typesafe.config.Config;

/**
 * The node deploy configuration a node is installed with (empty when none is given).
 */
class DeployInfo
{
    private final Config m_nodeDeploy;

    DeployInfo(Config nodeDeploy)
    {
        m_nodeDeploy = nodeDeploy;
    }

    Config getNodeDeployConfig()
    {
        return m_nodeDeploy;
    }
}
