package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TempFileResourceResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an implementation of {@link SBARGenerator.SBAR} that represents a memory jar.
 */
public class InMemorySBAR implements SBARGenerator.SBAR {

	/**
	 * The compiled classes and auxiliary content live only in memory. A file exists only after
	 * addToCompilationUnit writes one.
	 */
	private final CGCompiler.InMemoryClassDefs classDefs;
	private final String name;

	public InMemorySBAR(CGCompiler.InMemoryClassDefs classDefs, String name) {
		this.classDefs = classDefs;
		this.name = name;
	}

	/**
	 * Creates an in-memory Container.
	 * 
	 * @param containerManager {@link ContainerManager} to create {@link Container} on
	 * @param app a {@link ContainerDescriptor} that holds properties that will be used to create the {@link Container}
	 * @param resolver {@link OperatorResourceResolver} to be given to the created {@link Container}
	 * @return The created {@link Container}
	 * @throws ContainerException Thrown if the container cannot be created
	 */
	@Override
	public Container createContainer(ContainerManager containerManager, ContainerDescriptor app,
			OperatorResourceResolver resolver) throws ContainerException {
		return containerManager.newContainer(app.getContainerName(), classDefs, app.getContainerConnections(),
				app.getEnqueueStatus(), app.getDequeueStatus(), app.getContainerType(), app.getDatadir(),
				app.getTraceOptions(), resolver);
	}

	@Override
	public boolean inMemory() {
		// The container is created directly from classDefs, with no jar on disk.
		return true;
	}

	/**
	 * @return The InMemorySBAR's {@link CompilationInfo}
	 */
	@Override
	public CompilationInfo getCompilationInfo() throws StreamBaseException {
		return classDefs.getCompilationInfo();
	}

	/**
	 * @param fallbackConf The {@link RuntimeConf} passed on to the {@link DeployConf}
	 * @return The {@link DeployConf} made from extracting the InMemorySBAR's deploymentPath, otherwise returns null if not specified
	 * @throws StreamBaseException Thrown if an {@link IOException} occurs when generating the {@link DeployConf}
	 */
	@Override
	public RuntimeConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {
		if (getCompilationInfo().getDeploymentPath() != null) {
			try {
				// The deployment descriptor is read from the in-memory aux content under the
				// deployment path.
				return new DeployConf(classDefs.getAuxContent(getCompilationInfo().getDeploymentPath()), this,
						fallbackConf);
			} catch (IOException ex) {
				throw new StreamBaseException(ex);
			}
		} else {
			return null;
		}
	}

	/**
	 * @return A {@link InMemorySBAR}'s {@link ModuleAndOperatorResourceResolver} to resolve resources/dependencies for the
	 *     running SBAR.
	 */
	@Override
	public ModuleAndOperatorResourceResolver getResolver() {
		return new TempFileResourceResolver() {
			@Override
			public InputStream getContents(File name) throws ResourceNotFoundException, StreamBaseException {
				// Only the unix form of the path is tried, unlike the file-backed resolver, which
				// also tries the windows form.
				InputStream content = classDefs.getAuxContent(Util.unixPath(name));
				if (content != null) {
					return content;
				} else {
					// A null from getAuxContent means there is no such entry. The error reports
					// the name exactly as passed in.
					throw new ResourceNotFoundException(name.toString());
				}
			}
		};
	}

	/**
	 * Generates another jar to hold the contents of the inMemory class defs.
	 * 
	 * @param compUnit {@link CompilationUnit} to add the generated jar to, as {@link AuxData}
	 */
	@Override
	public void addToCompilationUnit(CompilationUnit compUnit) {
		try {
			// Every call writes a new temp jar holding the class definitions.
			File tempJar = RuntimeUtil.createTempFile("inmemoryjar", ".jar");
			classDefs.createJar(tempJar);
			// The entry path is "modules/" plus the name as given. For example, "app.jar" becomes
			// "modules/app.jar".
			compUnit.addAuxContent(new AuxData.FileAux(Util.pathJoin("modules", name), tempJar));
		} catch (IOException e) {
			// This method declares no checked exceptions, so both failure types are rethrown
			// unchecked.
			throw new RuntimeException(e);
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName() {
		return "MemSBAR:" + name;
	}
}
