package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.TempFileResourceResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This class is an implementation of {@link SBARGenerator.SBAR} that is backed by a jar file.
 */
public class FileSBAR implements SBARGenerator.SBAR {
	private final File appJar;
	private final JarClassLoader.IsTemp isTemp;

	public FileSBAR(File appJar, JarClassLoader.IsTemp isTemp) {
		this.appJar = appJar;
		this.isTemp = isTemp;
	}

	@Override
	public Container createContainer(ContainerManager containerManager, ContainerDescriptor app,
			OperatorResourceResolver resolver) throws ContainerException {
		return containerManager.newContainer(app.getContainerName(), appJar, isTemp, app.getContainerConnections(),
				app.getEnqueueStatus(), app.getDequeueStatus(), app.getContainerType(), app.getDatadir(),
				app.getTraceOptions(), resolver);
	}

	@Override
	public boolean inMemory() {
		// The container is created from the jar file on disk.
		return false;
	}

	/**
	 * @return A {@link JarFile} opened on the application jar
	 * @throws StreamBaseException Thrown when an {@link IOException} occurs when opening the {@link JarFile}
	 */
	private JarFile getJarFile() throws StreamBaseException {
		// Each call opens a new JarFile, and the caller must close it.
		try {
			return new JarFile(appJar);
		} catch (IOException ex) {
			throw new StreamBaseException(ex);
		}
	}

	/**
	 * @param fallbackConf The {@link RuntimeConf} passed on to the {@link DeployConf}
	 * @return The application's {@link DeployConf}, or null if there is no deployment path
	 * @throws StreamBaseException Thrown when an {@link IOException} occurs when generating the {@link DeployConf}
	 */
	@Override
	public DeployConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException {
		// getCompilationInfo opens and closes its own JarFile before this one is opened.
		String deployPath = getCompilationInfo().getDeploymentPath();
		JarFile j = getJarFile();
		try {
			if (deployPath == null) {
				return null;
			} else {
				ZipEntry entry = j.getEntry(deployPath);
				try (DataInputStream s = new DataInputStream(j.getInputStream(entry))) {
					return new DeployConf(s, this, fallbackConf);
				}
			}
		} catch (IOException e) {
			throw new StreamBaseException(e);
		} finally {
			// The entry stream is already closed by the inner try-with-resources. This closes the
			// jar on every path, including the early null return.
			Util.close(j);
		}
	}

	/**
	 * @return The {@link CompilationInfo} for the jar
	 * @throws StreamBaseException Thrown when an {@link IOException} occurs when generating the {@link CompilationInfo}
	 */
	@Override
	public CompilationInfo getCompilationInfo() throws StreamBaseException {
		try (JarFile jf = getJarFile()) {
			return new CompilationInfo(jf.getManifest(), appJar.getAbsolutePath());
		} catch (IOException e) {
			throw new StreamBaseException(e);
		}
	}

	/**
	 * @return A {@link FileSBAR}'s {@link ModuleAndOperatorResourceResolver}.
	 */
	@Override
	public ModuleAndOperatorResourceResolver getResolver() {
		return new TempFileResourceResolver() {
			@Override
			public InputStream getContents(File internalPath) throws StreamBaseException {
				// On success the jar stays open after return. The returned stream owns it, and the
				// jar is closed only when the caller closes that stream.
				JarFile jf = FileSBAR.this.getJarFile();
				try {
					// Look the entry up with the unix path first, then with the windows path
					ZipEntry entry = jf.getEntry(Util.unixPath(internalPath));
					if (entry == null) {
						entry = jf.getEntry(Util.windowsPath(internalPath));
					}
					if (entry == null) {
						// Nothing owns the jar on this path, so it is closed before throwing.
						Util.close(jf);
						throw new ResourceNotFoundException(Util.unixPath(internalPath));
					}
					InputStream in = jf.getInputStream(entry);
					// The jar is closed together with the returned stream
					return new FilterInputStream(in) {
						@Override
						public void close() throws IOException {
							// The entry stream reads from the jar, so it is closed first.
							super.close();
							jf.close();
						}
					};
				} catch (IOException e) {
					// An entry stream may not exist yet, so the jar is closed here.
					Util.close(jf);
					throw new StreamBaseException(e);
				}
			}
		};
	}

	/**
	 * Adds the jar to the AuxData map.
	 * 
	 * @param compUnit {@link CompilationUnit} to add {@link AuxData} to
	 */
	@Override
	public void addToCompilationUnit(CompilationUnit compUnit) {
		// Stored as "modules/" plus the jar's file name. For example, /x/app.jar becomes
		// modules/app.jar.
		compUnit.addAuxContent(new AuxData.FileAux(Util.pathJoin("modules", appJar.getName()), appJar));
	}

	/**
	 * @return The SBAR's name
	 */
	@Override
	public String getName() {
		return "FileSBar:" + appJar.getAbsolutePath();
	}
}
