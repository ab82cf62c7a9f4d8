/*
 * Holds the params of an operator that names a server connection, an artifact path and version, a
 * startup flag, a downstream-status flag and a log level. The connection attributes live in a
 * DecisionTableParamsIr.AmsServerParams instance, which this class owns but never lists as a unit.
 * getOperatorParams flattens that instance's attributes into the operator's own param list, and
 * the getters hand the same attributes out directly. visit goes to the generic acceptOpParams, so
 * visitors have no method specific to this operator.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the artifact management server operator: the server, the artifact to fetch and
 * whether it is loaded at start and its status reported downstream.
 */
public class TibcoAMSParamsIr extends BaseOpParamsIr
{
    /**
     * Each of these descriptors is built with a default value instead of required(); both flags
     * default to false.
     */
    private static final Desc<Boolean> LOAD_AT_STARTUP = new Desc<Boolean>("load-at-startup", false);
    private static final Desc<String> ARTIFACT_PATH = new Desc<String>("ams-artifact-path", "");
    private static final Desc<String> ARTIFACT_VERSION = new Desc<String>("ams-artifact-version", "");
    private static final Desc<Boolean> REPORT_DOWNSTREAM = new Desc<Boolean>("report-downstream-status", false);

    private final AttrBool loadAtStartup;
    /**
     * The shared connection group; its attributes are reached through its public fields rather
     * than through a getter on the group.
     */
    private final DecisionTableParamsIr.AmsServerParams server;
    private final AttrString artifactPath;
    private final AttrString artifactVersion;
    private final AttrBool reportDownstreamStatus;
    private final AttrEnum<Operator.LogLevel> logLevel;

    public TibcoAMSParamsIr(LocatedItem location)
    {
        super(location);
        loadAtStartup = new AttrBool(LOAD_AT_STARTUP, location);
        server = new DecisionTableParamsIr.AmsServerParams(location);
        artifactPath = new AttrString(ARTIFACT_PATH, location);
        artifactVersion = new AttrString(ARTIFACT_VERSION, location);
        reportDownstreamStatus = new AttrBool(REPORT_DOWNSTREAM, location);
        // The log level reuses the descriptor defined on AmsServerParams but is held in this class
        // rather than in the server group, so it is listed on its own at the end of the params.
        logLevel = new AttrEnum<Operator.LogLevel>(DecisionTableParamsIr.AmsServerParams.LOG_LEVEL, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        // Server attributes are spliced in one by one between the startup flag and the artifact
        // path. A new attribute added to AmsServerParams does not appear here until it is listed
        // by hand.
        return Arrays.asList(loadAtStartup, server.hostName, server.portNumber, server.secure, server.username,
                server.password, server.projectName, artifactPath, artifactVersion, reportDownstreamStatus, logLevel);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    public AttrBool isLoadAtStartup() { return loadAtStartup; }
    /**
     * These getters return the server group's own attribute objects, so a change made through a
     * getter is also seen through server.
     */
    public AttrString getAMSServerHostName() { return server.hostName; }
    public AttrString getAMSServerPortNumber() { return server.portNumber; }
    public AttrBool isAMSServerSecure() { return server.secure; }
    public AttrString getAMSServerUsername() { return server.username; }
    public AttrString getAMSServerPassword() { return server.password; }
    public AttrString getAMSProjectName() { return server.projectName; }
    public AttrString getAMSArtifactPath() { return artifactPath; }
    public AttrString getAMSArtifactVersion() { return artifactVersion; }
    public AttrBool isReportDownstreamStatus() { return reportDownstreamStatus; }
    public AttrEnum<Operator.LogLevel> logLevel() { return logLevel; }
}
