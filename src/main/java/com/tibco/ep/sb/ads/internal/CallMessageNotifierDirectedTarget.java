package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.LockMode;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.ArtifactMessage;
import com.tibco.ep.sb.ads.ArtifactMessage.Severity;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directed target which extracts artifact information from the directed method
 * parameters and finds the appropriate registration/notifier to deliver
 * messages to
 */
class CallMessageNotifierDirectedTarget
extends DirectedTarget
{
    /** Name used to register the target with */
    static final String TARGET_NAME = "com.tibco.ep.sb.ads.CallMessageNotifierDirectedTarget";

    /** Name of this engine */
    private static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");

    /** Version string used when none is specified */
    static final String LATEST_VERSION = "Latest";

    /**
     * Constructor
     */
    CallMessageNotifierDirectedTarget()
    {
        super(TARGET_NAME);
    }

    /**
     * @inheritDoc
     */
    @Override
    public DirectedTargetParameter directedMethod(DirectedTargetParameter parameter)
            throws Exception
            {

        // Any other parameter type fails here with ClassCastException.
        CallMessageNotifierParameter p = (CallMessageNotifierParameter)parameter;

        // Extract the parameters
        String operator = p.getOperatorName();
        String type = p.getArtifactType();
        String name = p.getArtifactName();
        // Only an empty version maps to "Latest"; a null version passes through unchanged.
        String version = "".equals(p.getArtifactVersion()) ? LATEST_VERSION : p.getArtifactVersion();
        String messageCode = p.getMessageCode();
        Severity severity = p.getSeverity();
        String message = p.getMessage();
        String source = p.getSource();

        // Create an in-memory message for delivery
        ArtifactMessage artifactMessage = new ArtifactMessage(type, name, version, messageCode, severity, message, source);

        // Log the message
        logMessage(operator, artifactMessage);

        // Get the artifact registration and deliver it to the notifier
        // for the desired registration
        ArtifactNotifierRegistration notifierReg =
                ArtifactNotifierRegistration.get(ENGINE_NAME, operator, type,
                        LockMode.READLOCK);
        // With no notifier registered for this engine, operator and type, the message has still
        // been logged but is not delivered.
        if (notifierReg != null) {
            notifierReg.message(artifactMessage);
        }

        // The caller receives an empty parameter; there is no result payload.
        return new DirectedTargetParameter();
    }

    /**
     * Logs an ADS message via the SLF4J to the configured logger for the
     * ArtifactService.
     * 
     * @param operator
     *            Operator name
     * @param message
     *            Artifact metadata and message to be sent to the service
     *            callback.
     */
    void logMessage(String operator, ArtifactMessage message)
    {
        // Worked example: source "S", operator "op", type "t", name "n", version "Latest", code
        // "C", text "m" gives "S: operator op artifact (type=t,name=n,version=Latest): C: m".
        String text = "{0}: operator {1} artifact (type={2},name={3},version={4}): {5}: {6}";
        String formatted = MessageFormat.format(text,
                message.getSource(),
                operator,
                message.getType(),
                message.getName(),
                message.getVersion(),
                message.getMessageCode(),
                message.getMessage());

        Severity severity = message.getSeverity();
        // Log at the level matching the message severity
        Logger logger = LoggerFactory.getLogger(ArtifactService.class);
        // A severity outside these five, including null, is not logged. Messages go to the
        // ArtifactService logger category, not this class's.
        if (severity == Severity.DEBUG)
        {
            logger.debug(formatted);
        }
        else if (severity == Severity.ERROR)
        {
            logger.error(formatted);
        }
        else if (severity == Severity.INFO)
        {
            logger.info(formatted);
        }
        else if (severity == Severity.TRACE)
        {
            logger.trace(formatted);
        }
        else if (severity == Severity.WARN)
        {
            logger.warn(formatted);
        }
    }
}
