package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended DTM directed target that delivers artifact notifications (validate/activate/deactivate)
 * to the notifier registered for an operator on this engine.
 */
class CallNotifierDirectedTargetEx extends DirectedTarget
{

    private final static Logger m_logger = LoggerFactory.getLogger(CallNotifierDirectedTargetEx.class);

    /**
     * Callers pass this name to DirectedTarget.invoke to reach this target. Changing it breaks
     * dispatch from any caller that still uses the old string.
     */
    final static String TARGET_NAME = "com.tibco.ep.sb.ads.CallNotifierDirectedTargetEx";

    // Node name and Engine name
    private static final String NODE_NAME =
            System.getProperty("com.lanbeto.platform.node.name");
    /**
     * This is read once at class load. It is the engine key for the notifier registration lookup,
     * so every notification is delivered to the notifier registered for this engine.
     */
    private static final String ENGINE_NAME =
            System.getProperty("com.lanbeto.platform.engine.name");

    // Error, file not found.  Include artifact type, name, version, node name and file path.
    private static final String FILE_NOT_FOUND_MESSAGE = "Data for aritfact type={0}, name={1} , " +
            "and version={2} was not found on node {3}: {4}";


    /**
     * One instance is constructed during component initialization (see ComponentNotifier).
     */
    CallNotifierDirectedTargetEx()
    {
        super(TARGET_NAME);
    }

    /**
     * Runs the requested notifier kind and reports PASS or FAIL in a CallNotifierReturn. Only
     * ArtifactException and StreamBaseRuntimeException become FAIL. Any other exception propagates
     * out of this method instead.
     */
    @Override
    public DirectedTargetParameter directedMethod( DirectedTargetParameter parameter ) throws Exception
    {
        CallNotifierParameterEx p = (CallNotifierParameterEx)parameter;
        String operator = p.getOperatorName();
        String type = p.getArtifactType();
        ArtifactTarget.NotifierKind notifierKind = p.getNotifierKind();


        // Both POJOs are built before the try so the failure log can name the artifact. Each is
        // null for an empty parameter. The old artifact is also null when no latest data was set.
        Artifact artifact = getArtifactPOJO(p);
        Artifact oldArtifact = getLatestArtifactPOJO(p);

        // Assume failure
        Node.NotifierResult.Status status = Node.NotifierResult.Status.FAIL;
        // An empty message goes with PASS. Every successful branch below resets it to "".
        String errorMessage = "";

        // Opening a file-backed stream can throw ArtifactException, which is reported as FAIL. The
        // latest stream may be null; try-with-resources skips closing a null resource. Both
        // streams close when the notifier returns, so notifiers must read them during the call.
        try ( InputStream artifactInputStream = getArtifactInputStream(p);
              InputStream latestArtifactIntputStream = getLatestArtifactInputStream(p) )
        {

            // Set the input stream for each artifact.
            if ( artifact != null )
            {
                // The checksum decides whether the POJO also receives a file path. A non-empty
                // checksum means the data is read from the node file system.
                setInputStream(artifact, artifactInputStream, p.m_artifactChecksum);
            }
            if ( oldArtifact != null )
            {
                setInputStream(oldArtifact, latestArtifactIntputStream, p.m_latestArtifactChecksum);
            }

            // Lookup the ArtifactNotifierRegistration entry for this engine, operator and type
            ArtifactNotifierRegistration notifier =
                    ArtifactNotifierRegistration.get(ENGINE_NAME, operator, type, LockMode.READLOCK);
            // A registration is expected for every engine, operator and type that receives
            // notifications. This check runs only with assertions enabled.
            assert notifier != null;

            // The guard avoids building artifact id strings when debug logging is off.
            if ( m_logger.isDebugEnabled() )
            {
                logInvokeNotifierDebug(notifierKind, operator, artifact, oldArtifact);
            }

            // The validate kinds only ask the notifier to check. Only ACTIVATE and DEACTIVATE also
            // write an info log. For activation, oldArtifact is null when no latest version
            // exists.
            if ( notifierKind == ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE )
            {
                notifier.validateActivation(oldArtifact, artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
            }
            else if ( notifierKind == ArtifactTarget.NotifierKind.ACTIVATE )
            {
                notifier.activated(oldArtifact, artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";

                logArtifactActivatedForOperator(operator, artifact, oldArtifact);
            }
            else if ( notifierKind == ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE )
            {
                // Deactivation notifiers receive only the artifact, never the older version.
                notifier.validateDeactivation(artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";
            }
            else // DEACTIVATE
            {
                // Every kind not matched above is treated as DEACTIVATE.
                assert(notifierKind == ArtifactTarget.NotifierKind.DEACTIVATE);
                notifier.deactivated(artifact);
                status = Node.NotifierResult.Status.PASS;
                errorMessage = "";

                logArtifactDeactivatedForOperator(operator, artifact);
            }

            if ( m_logger.isDebugEnabled() )
            {
                logInvokeNotifierCompleteDebug(notifierKind, operator, artifact);
            }
        }
        catch ( ArtifactException | StreamBaseRuntimeException e )
        {
            status = Node.NotifierResult.Status.FAIL;
            errorMessage = e.getMessage();
            logInvokeNotifierFailure(notifierKind, operator, artifact, e);
        }

        return new CallNotifierReturn(status, errorMessage);
    }



    /**
     * Builds a log id. For example, type t, name n and version 2 give "[type=t,name=n,version=2]".
     * A null artifact gives "[]".
     */
    private String getArtifactId(final Artifact artifact)
    {
        StringBuilder sb = new StringBuilder("[");

        if ( artifact != null )
        {
            sb.append("type=");
            sb.append(artifact.getType());
            sb.append(",name=");
            sb.append(artifact.getName());
            sb.append(",version=");
            sb.append(artifact.getVersion());
        }

        sb.append("]");
        return sb.toString();
    }

    private void logInvokeNotifierDebug(final ArtifactTarget.NotifierKind notifierKind,
                                        final String operatorName,
                                        final Artifact newArtifact,
                                        final Artifact oldArtifact)
    {
        String newArtifactId = getArtifactId(newArtifact);

        if ( oldArtifact == null )
        {
            m_logger.debug("Delivering {} notification to operator {} for artifact {}.", notifierKind, operatorName, newArtifactId);
        }
        else
        {
            String oldArtifactId = getArtifactId(oldArtifact);

            m_logger.debug("Delivering {} notification to operator {} for artifact {} to replace artifact {}",
                           notifierKind,
                           operatorName,
                           newArtifactId,
                           oldArtifactId);
        }
    }

    private void logInvokeNotifierCompleteDebug(final ArtifactTarget.NotifierKind notifierKind,
                                                final String operatorName,
                                                final Artifact newArtifact)
    {
        String newArtifactId = getArtifactId(newArtifact);

        m_logger.debug("Done delivering {} notification to operator {} for artifact {}.", notifierKind, operatorName, newArtifactId);
    }

    /**
     * Logs an exception caught when delivering a notification to an operator.
     * @param notifierKind  The kind of notifier executed.
     * @param operatorName The name of the operator
     * @param newArtifact  The new or updated artifact
     * @param e The exception thrown by the operator notifier.
     */
    private void logInvokeNotifierFailure(final ArtifactTarget.NotifierKind notifierKind,
                                          final String operatorName,
                                          final Artifact newArtifact,
                                          final Exception e)
    {
        String newArtifactId = getArtifactId(newArtifact);
        m_logger.info("Failure occurred delivering {} notification to operator {} for artifact {}: {}.",
                      notifierKind,
                      operatorName,
                      newArtifactId,
                      e.getMessage());
    }

    /**
     * Logs that an artifact was delivered to an operator.
     * @param operatorName The name of the operator
     * @param newArtifact  The new or updated artifact
     * @param oldArtifact The old artifact or null if there is no old artifact.
     */
    private void logArtifactActivatedForOperator(String operatorName, Artifact newArtifact, Artifact oldArtifact)
    {

        String newArtifactId = getArtifactId(newArtifact);

        if ( oldArtifact == null )
        {
            m_logger.info("Artifact {} delivered to operator {}", newArtifactId, operatorName);
        }
        else
        {
            String oldArtifactId = getArtifactId(oldArtifact);

            m_logger.info("Artifact {} delivered to operator {} to replace artifact {}",
                          newArtifactId,
                          operatorName,
                          oldArtifactId);
        }
    }

    /**
     * Logs a deactivated message.
     */
    private void logArtifactDeactivatedForOperator(final String operatorName, final Artifact newArtifact)
    {
        String newArtifactId = getArtifactId(newArtifact);

        m_logger.info("Artifact {} has been deactivated for operator {}", newArtifactId, operatorName);

    }


    /**
     * A non-empty checksum means the data lives in a node file located by type, name and version.
     * Otherwise the data string carried in the parameter is used and must be non-null.
     */
    private InputStream getArtifactInputStream(CallNotifierParameterEx param)
            throws ArtifactException
    {
        // Begin with the artifact data
        InputStream artifactInputStream;

        if ( null != param.m_artifactChecksum && !param.m_artifactChecksum.isEmpty() )
        {
            artifactInputStream = getFileInputStream(param.getArtifactType(),
                                                     param.getArtifactName(),
                                                     param.getArtifactVersion());
        }
        else
        {
            assert( param.m_artifactData != null );
            artifactInputStream = getByteInputStream(param.m_artifactData);
        }
        return artifactInputStream;
    }

    private InputStream getLatestArtifactInputStream(CallNotifierParameterEx param)
            throws ArtifactException
    {
        // Null means there is no previous version. The caller's try-with-resources accepts a null
        // resource.
        if (! param.m_latestDataSet )
            return null;

        InputStream artifactInputStream;

        // This uses the latest-version fields, not the current artifact's fields, so the file path
        // matches the old artifact.
        if ( null != param.m_latestArtifactChecksum && !param.m_latestArtifactChecksum.isEmpty() )
        {
            artifactInputStream = getFileInputStream(param.m_latestArtifactType,
                                                     param.m_latestArtifactName,
                                                     param.m_latestArtifactVersion);
        }
        else
        {
            assert( param.m_latestArtifactData != null );
            artifactInputStream = getByteInputStream(param.m_latestArtifactData);
        }
        return artifactInputStream;

    }

    /**
     * Returns an InputStream from the node file system.
     * @param type The Artifact type.
     * @param name The Artifact name.
     * @param version The Artifact version.
     * @return An input stream reading the artifact file.
     * @throws ArtifactException Thrown if the file is not found.
     */
    static InputStream getFileInputStream(String type, String name, String version)
            throws ArtifactException
    {
        // The path is derived only from type, name and version, so getArtifactFilePath resolves
        // the same file.
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        String filePath = artifactFile.getFileSystemPath().toString();

        try
        {
            // This check runs only with assertions enabled. Otherwise a missing file surfaces as
            // FileNotFoundException below.
            assert artifactFile.exists() : filePath;
            return new FileInputStream(filePath);
        }
        catch (FileNotFoundException e)
        {
            // The message names the artifact, this node and the path that was tried, so the
            // failing node can be identified from a remote caller's error.
            String errorMessage = MessageFormat.format(FILE_NOT_FOUND_MESSAGE,
                                                       type,
                                                       name,
                                                       version,
                                                       NODE_NAME,
                                                       filePath);
            throw new ArtifactException(errorMessage);
        }
    }

    static InputStream getByteInputStream( final String artifactData )
    {
        // The text is encoded as UTF-8 bytes. A null artifactData throws NullPointerException
        // here.
        return new ByteArrayInputStream(artifactData.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Instantiates a Artifact POJO for the current operator version.
     *
     * @param parameter The DirectedTarget parameter
     * @return An instance of {@code com.tibco.ep.sb.ads.Artifact}, or null if the parameter is null or empty
     */
    private Artifact getArtifactPOJO( final CallNotifierParameterEx parameter )
    {
        Artifact artifact = null;

        // A null or empty parameter yields null, and the notifier is then called with a null
        // artifact.
        if ( parameter != null && !ManagedObject.isEmpty(parameter) )
        {
            artifact = new com.tibco.ep.sb.ads.Artifact(parameter.getArtifactType(),
                                                        parameter.getArtifactName(),
                                                        parameter.getArtifactVersion(),
                                                        parameter.m_artifactLatest,
                                                        parameter.m_artifactData,
                                                        parameter.m_artifactMetadata,
                                                        parameter.m_artifactEncoding);
        }

        return artifact;
    }

    /**
     * Instantiates a Artifact POJO for the latest version of the node reference.
     *
     * @param parameter The DirectedTarget parameter
     * @return An instance of {@code com.tibco.ep.sb.ads.Artifact}, or null if it was
     *         not set in the parameter
     */
    private Artifact getLatestArtifactPOJO( final CallNotifierParameterEx parameter )
    {
        Artifact artifact = null;

        // This also requires m_latestDataSet, matching the null return of
        // getLatestArtifactInputStream.
        if ( parameter != null && !ManagedObject.isEmpty(parameter) && parameter.m_latestDataSet )
        {
            artifact = new com.tibco.ep.sb.ads.Artifact(parameter.m_latestArtifactType,
                                                        parameter.m_latestArtifactName,
                                                        parameter.m_latestArtifactVersion,
                                                        parameter.m_latestArtifactLatest,
                                                        parameter.m_latestArtifactData,
                                                        parameter.m_latestArtifactMetadata,
                                                        parameter.m_latestArtifactEncoding);
        }

        return artifact;
    }

    /**
     * Initialize the input stream in the POJO.
     */
    private void setInputStream( final Artifact artifactPOJO, final InputStream artifactInputStream, final String checksum)
    {
        String artifactFilePath = null;

        // Only file-backed artifacts get a path. Inline data passes a null path with the stream.
        if ( checksum != null && !checksum.isEmpty() )
        {
            // The data is kept in the node file system, so pass the file path as well.
            artifactFilePath = getArtifactFilePath(artifactPOJO.getType(),
                                                   artifactPOJO.getName(),
                                                   artifactPOJO.getVersion());
        }

        artifactPOJO.setInputStream(artifactFilePath, artifactInputStream);
    }


    /**
     * Return the artifact file system path given the type, name, and version.
     * @param type  The type of the artifact
     * @param name The name of the artifact.
     * @param version The version of the artifact.
     * @return The file system path of the artifact.
     */
    private String getArtifactFilePath(final String type, final String name, final String version)
    {
        // This must compute the path the same way as getFileInputStream so the stream and the path
        // refer to the same file.
        ArtifactFile artifactFile = new ArtifactFile(type, name, version);
        return artifactFile.getFileSystemPath().toString();
    }

}
