/*
 * Adds the high-availability application to an SBD node as a system-generated container. A module
 * resolver is chosen from compiler properties: a class-loader resolver over the configured jar
 * location when no file location is set, otherwise a file locator over that location. The HA
 * module is looked up through this resolver, wrapped in a byte-array descriptor, given
 * module-scope parameters from the node's configuration, and added to the node. Any
 * StreamBaseException along the way is rethrown as an HAException.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.ClassLoaderModuleResolver;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.sbd.HAException;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.util.EnumSet;

/** 
 * Sets up the HA model, adds the system container.
 */
public class HAContainerManagerImpl implements HAContainerManager {

    /**
     * Add the HA container to the SBD node.
     * 
     * @param node
     * @throws HAException
     */
    @Override
    public void addContainer(final StreamBaseNode node) throws HAException {
        Msg.debug("Adding HA Container: {0}", CompilerProperties.getInstance().HA.HA_CONTAINER);
        ModuleResolver modResolver;

        if (Util.isEmpty(CompilerProperties.getInstance().HA.HA_APP_FILE_LOCATION)) {
            modResolver = new ClassLoaderModuleResolver(getClass().getClassLoader(), CompilerProperties.getInstance().HA.HA_APP_JAR_LOCATION);
        } else {
            try {
                modResolver = new FileModuleLocator(new File(CompilerProperties.getInstance().HA.HA_APP_FILE_LOCATION));
            } catch (final StreamBaseException e) {
                throw new HAException("HA setup error", e);
            }
        }

        try {
            final RunnableText haMod = modResolver.findModule(CompilerProperties.getInstance().HA.HA_APP);
            final ByteArrayContainerDescriptor descriptor = new ByteArrayContainerDescriptor(CompilerProperties.getInstance().HA.HA_CONTAINER, haMod.getText().toString(), haMod.getFilename());
            
            // Each name/value pair read from the high-availability, ha-application section of the
            // node's conf file, which need not be present, becomes a module-scope parameter of the
            // HA container.
            for (Pair<String, String> param: node.getEnv().getConfFile().getAllParameters(Xml.NOT_REQUIRED, new String[] {"high-availability", "ha-application"})) {
                descriptor.getModuleScopeParams().addParam(LocatedString.wrap(param.first), LocatedString.wrap(param.second));
            }

            // mark this container as a system container
            descriptor.setContainerType(EnumSet.of(Container.ContainerType.SYSTEM_GENERATED));

            // The resolver that found the HA module is passed on, so the node resolves further
            // modules through the same location, and warnings and errors go to a null monitor.
            node.addContainer(descriptor, modResolver, null, ProgressMonitorWithWarnings.nullMonitor());
        } catch (final StreamBaseException e) {
            throw new HAException("HA setup error", e);
        }
    }
}
