/*
 * Holds the decision table operator's settings as one attribute object per parameter, all created
 * with the object and sharing its location. The connection settings live in a nested
 * AmsServerParams holder, but getOperatorParams lists its six attributes one by one alongside the
 * others, so the holder never appears as a child. The getters return the attribute objects, not
 * their values, so callers read or set through them. A visitor is sent to the generic
 * acceptOpParams.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the decision table operator: where the rules come from (a file, or an artifact
 * management server), the schema of the actions and how matches are emitted.
 */
public class DecisionTableParamsIr extends BaseOpParamsIr
{
    /**
     * Booleans default to false and text settings to ""; ACTION_SCHEMA is built with no default.
     */
    private static final Desc<Boolean> LOAD_FROM_AMS = new Desc<Boolean>("load-from-ams", false);
    private static final Desc<Boolean> USE_ADS = new Desc<Boolean>("use-ads", false);
    private static final Desc<String> ADS_REQUIRED_ON_STARTUP = new Desc<String>("ads-required-on-startup", "");
    private static final Desc<String> DECISION_TABLE_FILE = new Desc<String>("decision-table-file", "");
    private static final Desc<String> DOMAIN_MODEL_FILE = new Desc<String>("domain-model-file", "");
    private static final Desc<String> AMS_DECISION_TABLE_PATH = new Desc<String>("ams-decision-table-path", "");
    private static final Desc<String> AMS_DECISION_TABLE_VERSION = new Desc<String>("ams-decision-table-version", "");
    private static final Desc<Boolean> EMIT_NON_MATCHING = new Desc<Boolean>("emit-non-matching-tuples", false);
    private static final Desc<Boolean> EXCLUDE_RULE = new Desc<Boolean>("exclude-rule-from-output-tuple", false);
    private static final Desc<String> ACTION_SCHEMA = new Desc<String>("action-schema");

    private final AttrBool loadFromAMS;
    private final AttrBool useADS;
    private final AttrString adsRequiredOnStartup;
    private final AttrString decisionTableFile;
    private final AttrString domainModelFile;
    private final AmsServerParams server;
    private final AttrString amsDecisionTablePath;
    private final AttrString amsDecisionTableVersion;
    private final AttrBool emitNonMatchingTuples;
    private final AttrBool excludeRuleFromOutputTuple;
    private final AttrEnum<Operator.LogLevel> logLevel;
    private final SchemaReferenceIr actionSchema;

    public DecisionTableParamsIr(LocatedItem location)
    {
        super(location);
        loadFromAMS = new AttrBool(LOAD_FROM_AMS, location);
        useADS = new AttrBool(USE_ADS, location);
        adsRequiredOnStartup = new AttrString(ADS_REQUIRED_ON_STARTUP, location);
        decisionTableFile = new AttrString(DECISION_TABLE_FILE, location);
        domainModelFile = new AttrString(DOMAIN_MODEL_FILE, location);
        server = new AmsServerParams(location);
        amsDecisionTablePath = new AttrString(AMS_DECISION_TABLE_PATH, location);
        amsDecisionTableVersion = new AttrString(AMS_DECISION_TABLE_VERSION, location);
        emitNonMatchingTuples = new AttrBool(EMIT_NON_MATCHING, location);
        excludeRuleFromOutputTuple = new AttrBool(EXCLUDE_RULE, location);
        // The descriptor comes from AmsServerParams, but the attribute belongs to this object, not
        // to server.
        logLevel = new AttrEnum<Operator.LogLevel>(AmsServerParams.LOG_LEVEL, location);
        actionSchema = new SchemaReferenceIr(ACTION_SCHEMA, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        // The server attributes sit between domainModelFile and amsDecisionTablePath. A field
        // added to AmsServerParams also needs an entry here, or it is left out of the returned
        // list.
        return Arrays.asList(loadFromAMS, useADS, adsRequiredOnStartup, decisionTableFile, domainModelFile,
                server.hostName, server.portNumber, server.secure, server.username, server.password,
                server.projectName, amsDecisionTablePath, amsDecisionTableVersion, emitNonMatchingTuples,
                excludeRuleFromOutputTuple, logLevel, actionSchema);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    /**
     * Named like boolean getters but they return the AttrBool itself; call isTrue() on it for the
     * value.
     */
    public AttrBool isLoadFromAMS() { return loadFromAMS; }
    public AttrBool isUseADS() { return useADS; }
    public AttrString getAdsRequiredOnStartup() { return adsRequiredOnStartup; }
    public AttrString getDecisionTableFile() { return decisionTableFile; }
    public AttrString getDomainModelFile() { return domainModelFile; }
    public AttrString getAMSServerHostName() { return server.hostName; }
    public AttrString getAMSServerPortNumber() { return server.portNumber; }
    public AttrBool isAMSServerSecure() { return server.secure; }
    public AttrString getAMSServerUsername() { return server.username; }
    public AttrString getAMSServerPassword() { return server.password; }
    public AttrString getAMSProjectName() { return server.projectName; }
    public AttrString getAMSDecisionTablePath() { return amsDecisionTablePath; }
    public AttrString getAMSDecisionTableVersion() { return amsDecisionTableVersion; }
    public AttrBool isEmitNonMatchingTuples() { return emitNonMatchingTuples; }
    public AttrBool isExcludeRuleFromOutputTuple() { return excludeRuleFromOutputTuple; }
    public AttrEnum<Operator.LogLevel> logLevel() { return logLevel; }
    public SchemaReferenceIr actionSchema() { return actionSchema; }

    /**
     * The connection settings of an artifact management server, shared with the TIBCO AMS
     * operator.
     */
    static class AmsServerParams
    {
        /**
         * Package-visible so other classes in this package can share the log-level descriptor; its
         * default is INFO.
         */
        static final EnumDesc<Operator.LogLevel> LOG_LEVEL = EnumDesc.create("log-level", Operator.LogLevel.INFO);
        private static final Desc<String> HOST = new Desc<String>("ams-server-host-name", "");
        /**
         * The port is kept as text, not as an AttrInt, so it is not checked as a number here.
         */
        private static final Desc<String> PORT = new Desc<String>("ams-server-port-number", "");
        private static final Desc<Boolean> SECURE = new Desc<Boolean>("ams-server-secure", false);
        private static final Desc<String> USER = new Desc<String>("ams-server-username", "");
        private static final Desc<String> PASSWORD = new Desc<String>("ams-server-password", "");
        private static final Desc<String> PROJECT = new Desc<String>("ams-project-name", "");

        /**
         * Package-private fields with no getters on the holder; DecisionTableParamsIr reads them
         * directly.
         */
        final AttrString hostName;
        final AttrString portNumber;
        final AttrBool secure;
        final AttrString username;
        final AttrString password;
        final AttrString projectName;

        /**
         * The holder is a plain class, not an IR object, so only its attributes are ever seen as
         * children.
         */
        AmsServerParams(LocatedItem location)
        {
            hostName = new AttrString(HOST, location);
            portNumber = new AttrString(PORT, location);
            secure = new AttrBool(SECURE, location);
            username = new AttrString(USER, location);
            password = new AttrString(PASSWORD, location);
            projectName = new AttrString(PROJECT, location);
        }
    }
}
