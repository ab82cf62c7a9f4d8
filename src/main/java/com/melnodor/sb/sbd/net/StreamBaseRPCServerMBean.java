/*
 * Declares the operations a JMX client can invoke on sbd's RPC server; StreamBaseRPCServer
 * implements each one by calling the XML-RPC command handler. Every operation except getListenPort
 * declares Exception.
 */
package com.melnodor.sb.sbd.net;

/**
 * The management operations of sbd's RPC server, registered as StreamBase:type=Server,name=Management.
 * Each operation runs the XML-RPC command handler of the same name.
 */
public interface StreamBaseRPCServerMBean {
    int getListenPort();

    String listConnections() throws Exception;

    String[] killConnections(String connectionId) throws Exception;

    /**
     * flags is an int here but reaches the handler as its decimal text.
     */
    String[] listEntities(String containerName, String entityType, int flags) throws Exception;

    String getContainerType(String containerName) throws Exception;

    void removeContainer(String containerName) throws Exception;

    String[] modifyContainer(String[] args) throws Exception;

    void suspendOperators(String[] operatorNames) throws Exception;

    void resumeOperators(String[] operatorNames) throws Exception;

    void shutdownOperators(String[] operatorNames) throws Exception;

    void restartOperators(String[] operatorNames) throws Exception;

    void setDynamicVariable(String path, String value) throws Exception;
}
