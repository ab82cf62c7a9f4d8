/*
 * Reads a deployment file from text, a file or an archive stream. Each constructor links a parent
 * conf, where settings missing here are looked up. An archive-read deployment also remembers its
 * owning archive.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.SBARGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A deployment file (.sbdeploy, root {@code <deploy>}): the containers and container connections
 * of its runtime section. Settings it lacks are looked up in the server's conf, its parent.
 */
public class DeployConf extends RuntimeConf {
    /**
     * Null for the text and file constructors; set only when the deployment comes from an archive.
     */
    private final SBARGenerator.SBAR ownerSBAR;

    public DeployConf(String deployText, RuntimeConf parentConf) throws StreamBaseException {
        super(deployText);
        this.ownerSBAR = null;
        // Linked after the parent constructor has parsed the text, so lookups can fall back to the
        // parent.
        setParentConf(parentConf);
    }

    public DeployConf(File deployFile, RuntimeConf parentConf) throws StreamBaseException {
        super(deployFile);
        this.ownerSBAR = null;
        setParentConf(parentConf);
    }

    /**
     * A deployment file held in an archive; its containers may come from that archive.
     */
    public DeployConf(InputStream deployText, SBARGenerator.SBAR ownerSBAR, RuntimeConf parentConf)
        throws StreamBaseException, IOException {
        // Reads the whole stream and decodes it as UTF-8; the stream is not closed here, so the
        // caller keeps ownership of it.
        super(new String(deployText.readAllBytes(), StandardCharsets.UTF_8));
        this.ownerSBAR = ownerSBAR;
        setParentConf(parentConf);
    }

    @Override
    public SBARGenerator.SBAR getOwnerSBAR() {
        return ownerSBAR;
    }
}
