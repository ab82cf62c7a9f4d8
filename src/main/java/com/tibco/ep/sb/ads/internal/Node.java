/*
 * Represents one node's artifact service as a managed object keyed by node name, so other nodes
 * can find it and call its methods. Loading checksums a temporary file, installs it, stores the
 * ArtifactManaged record, then delivers it to matching registrations; removal and registration
 * replay reuse the same deliver and notify steps. deliver runs a validate notifier before an
 * activate notifier, and notify calls the engine's notifier target, marking the registration
 * PENDING with the reason on any refusal or failure. Registrations are write-locked wherever their
 * state or active version may change.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The artifact service of one node, as other nodes reach it: it stores artifacts (their records
 * and data files), and delivers them to the operators registered for them, through the
 * notifier targets of the operators' engines.
 */
@Managed
@Key(name = "ByName", fields = {"nodeName"}, unique = true)
class Node
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Node.class);

    /** Requests a node is pinged for. */
    enum Command
    {
        /** Apply a registration. */
        APPLY
    }

    /** The outcome of calling an operator's notifier. */
    static final class NotifierResult
    {
        /**
         * PASS is the only status that lets deliver and removeConfiguredArtifact continue; any
         * other status stops them at that step.
         */
        enum Status
        {
            PASS, FAIL
        }

        private NotifierResult()
        {
        }
    }

    // Key field, unique across nodes.
    final String nodeName;

    Node(@KeyField(fieldName = "nodeName") String nodeName)
    {
        this.nodeName = nodeName;
    }

    private static KeyQuery<Node> query(String nodeName)
    {
        KeyQuery<Node> kq = new KeyManager<Node>().createKeyQuery(Node.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        return kq;
    }

    /**
     * Creates this node's object.
     */
    static Node createSingleton()
    {
        // Uses this node's name from the system property; calling it again returns the existing
        // object.
        return query(System.getProperty("com.lanbeto.platform.node.name")).getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    /**
     * @return the object of a node, or null when the node does not run the artifact service
     */
    static Node get(String nodeName)
    {
        // Takes a read lock; null when no object with that node name exists.
        return query(nodeName).getSingleResult(LockMode.READLOCK);
    }

    /**
     * Checks the node answers before a request is routed to it.
     */
    void ping(Command command)
    {
        // Does nothing beyond a trace log, so a call that returns shows only that the node was
        // reached.
        LOGGER.trace("node {} pinged for {}", nodeName, command);
    }

    /**
     * Stores a configured artifact, whose data the caller copied to a temporary file on this node,
     * and delivers it to the registrations waiting for it.
     *
     * @return "" on success, otherwise the reason of the failure
     */
    String loadConfiguredArtifact(ArtifactData data)
    {
        // Reads the ArtifactData fields directly; the temporary file path must already exist on
        // this node.
        return loadArtifact(data.m_type, data.m_name, data.m_version, data.m_tempFilePath);
    }

    /**
     * Stores an artifact whose data is in a temporary file on this node (the file is moved into the
     * cache directory), then delivers it to every registration that asks for it.
     *
     * @return "" on success, otherwise the reason of the failure
     */
    String loadArtifact(String type, String name, String version, String tempFilePath)
    {
        try
        {
            Path temp = Paths.get(tempFilePath);
            String checksum;
            // The checksum is computed from the temporary file, and its stream is closed, before
            // installFrom takes the file into the cache.
            try (java.io.InputStream in = Files.newInputStream(temp))
            {
                checksum = ArtifactFile.calculateChecksum(tempFilePath, in);
            }
            new ArtifactFile(type, name, version).installFrom(temp);
            // Storing comes after the install, so a failed install throws before any record is
            // written.
            ArtifactManaged artifact = ArtifactManaged.store(type, name, version, checksum, null, null);
            LOGGER.info("Artifact {} stored on node {}", artifact, nodeName);
            // Every registration of the type is write-locked, since deliver may change its state
            // and active version.
            for (ArtifactRegistration reg : ArtifactRegistration.getForType(type, LockMode.WRITELOCK))
            {
                // A registration that matches is delivered unless it is already ACTIVE on this
                // exact version; for example, one ACTIVE on 1.0 gets a load of 1.1, while one
                // ACTIVE on 1.1 is skipped.
                if (reg.matches(type, name, version)
                    && (reg.getState() != ArtifactRegistration.State.ACTIVE || !version.equals(reg.getActiveVersion())))
                {
                    deliver(reg, artifact);
                }
            }
            // The empty string means success even when some operators refused the artifact, since
            // deliver records each refusal on its registration.
            return "";
        }
        catch (ArtifactException | IOException e)
        {
            // An exception without a message falls back to its toString text, so a failure never
            // yields the empty success value.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * Stores an artifact from its data.
     *
     * @return "" on success, otherwise the reason of the failure
     */
    String loadArtifact(String type, String name, String version, byte[] data)
    {
        try
        {
            // Writes the bytes to a temporary file first, so both overloads share the path-based
            // load.
            String temp = ArtifactFile.createTempFile(new ByteArrayInputStream(data)).getArtifactFile();
            return loadArtifact(type, name, version, temp);
        }
        catch (IOException e)
        {
            return e.getMessage();
        }
    }

    /**
     * Deactivates an artifact for the operators using it and removes it from this node.
     */
    void removeConfiguredArtifact(String type, String name, String version)
    {
        // Returns silently when this node holds no record of the artifact.
        ArtifactManaged artifact = ArtifactManaged.find(type, name, version);
        if (artifact == null)
        {
            return;
        }
        // Every operator using the artifact validates first; one refusal leaves all of them as they are.
        List<ArtifactRegistration> using = new ArrayList<>();
        // Only ACTIVE registrations whose active version is this artifact's version count as
        // users.
        for (ArtifactRegistration reg : ArtifactRegistration.getForType(type, LockMode.WRITELOCK))
        {
            if (reg.getState() == ArtifactRegistration.State.ACTIVE && name.equals(reg.getArtifactName())
                && artifact.getVersion().equals(reg.getActiveVersion()))
            {
                Node.NotifierResult.Status status = notify(reg, artifact, null, ArtifactTarget.NotifierKind.VALIDATE_DEACTIVATE);
                // notify has already set the refusing registration to PENDING with its reason; the
                // others are untouched because no DEACTIVATE call has been made yet.
                if (status != Node.NotifierResult.Status.PASS)
                {
                    return;
                }
                using.add(reg);
            }
        }
        // The outcome of DEACTIVATE is not checked: each user is reset to PENDING with an empty
        // active version, then the file and the record are deleted.
        for (ArtifactRegistration reg : using)
        {
            notify(reg, artifact, null, ArtifactTarget.NotifierKind.DEACTIVATE);
            reg.setActiveVersion("");
            reg.setState(ArtifactRegistration.State.PENDING, "");
        }
        new ArtifactFile(type, name, artifact.getVersion()).delete();
        ManagedObject.delete(artifact);
    }

    /**
     * Delivers the artifact a registration asks for, if this node has it; otherwise the
     * registration stays pending until the artifact is loaded.
     */
    void applyRegistration(String registrationNodeName, String engineName, String operatorName, String type,
        String name, String version)
    {
        // Finds the one registration through ArtifactRegistration's five-field ByArtifact key.
        KeyQuery<ArtifactRegistration> kq =
            new KeyManager<ArtifactRegistration>().createKeyQuery(ArtifactRegistration.class, "ByArtifact");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_engineName", engineName);
        fvl.add("m_operatorName", operatorName);
        fvl.add("m_artifactType", type);
        fvl.add("m_artifactName", name);
        fvl.add("m_artifactVersion", version);
        kq.defineQuery(fvl);
        ArtifactRegistration reg = kq.getSingleResult(LockMode.WRITELOCK);
        ArtifactManaged artifact = ArtifactManaged.find(type, name, version);
        // If either the registration or the artifact is missing, there is nothing to deliver yet;
        // registrationNodeName is used only in this log line.
        if (reg == null || artifact == null)
        {
            LOGGER.debug("registration {} of node {} waits for its artifact", reg, registrationNodeName);
            return;
        }
        // When the registration is already active on this version, only its wait sprite is
        // removed, so replaying a registration does not notify the operator again.
        if (reg.getState() == ArtifactRegistration.State.ACTIVE && artifact.getVersion().equals(reg.getActiveVersion()))
        {
            ArtifactWaitSprite.delete(reg);
            return;
        }
        deliver(reg, artifact);
    }

    /**
     * Validates and activates an artifact with the registration's operator; on success the
     * registration becomes ACTIVE and its wait ends.
     */
    private void deliver(ArtifactRegistration reg, ArtifactManaged artifact)
    {
        // An empty active version means nothing is being replaced; otherwise the active artifact
        // is looked up and passed along with the new one.
        ArtifactManaged replaced = reg.getActiveVersion().isEmpty() ? null
            : ArtifactManaged.find(reg.getArtifactType(), reg.getArtifactName(), reg.getActiveVersion());
        // Validation must pass before activation is tried; a failed step leaves the registration
        // PENDING, set by notify, and keeps its wait.
        if (notify(reg, artifact, replaced, ArtifactTarget.NotifierKind.VALIDATE_ACTIVATE) != Node.NotifierResult.Status.PASS)
        {
            return;
        }
        if (notify(reg, artifact, replaced, ArtifactTarget.NotifierKind.ACTIVATE) != Node.NotifierResult.Status.PASS)
        {
            return;
        }
        // The new version and the ACTIVE state are recorded only after both notifier steps pass.
        reg.setActiveVersion(artifact.getVersion());
        reg.setState(ArtifactRegistration.State.ACTIVE, "");
        ArtifactWaitSprite.delete(reg);
    }

    private Node.NotifierResult.Status notify(ArtifactRegistration reg, ArtifactManaged artifact,
        ArtifactManaged replaced, ArtifactTarget.NotifierKind kind)
    {
        // A managed parameter is created for each call; it and any result are deleted in the
        // finally block, whatever the outcome.
        CallNotifierParameterEx parameter = new CallNotifierParameterEx(reg.getOperatorName(), artifact.getType(),
            artifact.getName(), artifact.getVersion(), kind);
        parameter.setArtifact(artifact, artifact.isLatest());
        // The replaced artifact is attached only when it is a different object from the one being
        // delivered.
        if (replaced != null && replaced != artifact)
        {
            parameter.setReplacedArtifact(replaced);
        }
        CallNotifierReturn result = null;
        try
        {
            // Invokes the notifier target on the registration's engine, which the engine name
            // selects.
            result = (CallNotifierReturn) DirectedTarget.invoke(CallNotifierDirectedTargetEx.TARGET_NAME,
                reg.getEngineName(), parameter);
            if (result.getStatus() != Node.NotifierResult.Status.PASS)
            {
                reg.setState(ArtifactRegistration.State.PENDING, result.getMessage());
                LOGGER.warn(MessageFormat.format("Operator {0} refused artifact {1} ({2}): {3}", reg.getOperatorName(),
                    artifact, kind, result.getMessage()));
            }
            return result.getStatus();
        }
        catch (ReflectiveOperationException e)
        {
            // A reflective failure becomes FAIL plus a PENDING state carrying its message, so
            // callers deal only with statuses.
            reg.setState(ArtifactRegistration.State.PENDING, e.getMessage());
            LOGGER.warn(MessageFormat.format("Could not deliver artifact {0} to operator {1} on engine {2}: {3}",
                artifact, reg.getOperatorName(), reg.getEngineName(), e.getMessage()));
            return Node.NotifierResult.Status.FAIL;
        }
        finally
        {
            ManagedObject.delete(parameter);
            if (result != null)
            {
                ManagedObject.delete(result);
            }
        }
    }

    @Override
    public String toString()
    {
        return "Node [" + nodeName + "]";
    }
}
