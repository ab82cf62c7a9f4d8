package com.melnodor.sb.feedsim.model.FeedSim.util;

import org.apache.tools.bzip2.CBZip2InputStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.feedsim.FeedSimCSVInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.util.SBBinaryInputStream;
import com.melnodor.sb.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help with loading data from data sources.
 */
public class FeedSimDataSourceManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FeedSimDataSourceManager.class);
	
	/**
	 * Resolves the path against the on-disk location of the workspace file and never falls back to
	 * the current directory.
	 */
	public static File resolveDataFile(IFile feedsimIFile, String dataFileRelOrAbsPath) {
		File feedsimFile = feedsimIFile.getLocation().toFile();
		return getFileForDataSource(feedsimFile, dataFileRelOrAbsPath, false);
	}

	public static File resolveDataFile(IFile feedsimIFile, String dataFileRelOrAbsPath, boolean lookInTheCurrentDirectory) {
		File feedsimFile = feedsimIFile.getLocation().toFile();
		return getFileForDataSource(feedsimFile, dataFileRelOrAbsPath, lookInTheCurrentDirectory);
	}

	/**
	 * Returns a File for the path to a data source file. If dataSourcePath is an
	 * absolute path then it tries to find a file at that path. Otherwise it tries
	 * to find a file relative to the given feedsimFile and, if allowed, relative
	 * to the current directory.
	 * 
	 * @param feedsimFile
	 *            a File object for the .feedsim XML file that is requesting the
	 *            data source file.
	 * @param dataSourcePath
	 *            The data source file path to resolve
	 * @param lookInTheCurrentDirectory
	 *            whether to also look in the current directory
	 * @return a File object or null if the file cannot be found.
	 */
	public static File getFileForDataSource(File feedsimFile, String dataSourcePath, boolean lookInTheCurrentDirectory) {
		// A null or empty path yields null rather than a File that names the current directory.
		if (dataSourcePath == null || dataSourcePath.equals("")) { //$NON-NLS-1$
			return null;
		}
		File dataSourceFile = new File(dataSourcePath);

		// An absolute path that does not exist is not returned here; it still goes through the
		// lookups below.
		if (dataSourceFile.isAbsolute() && dataSourceFile.exists()) {
			return dataSourceFile;
		} else if (feedsimFile != null) {
			// Try relative to the location of the feedsim file.
			dataSourceFile = new File(feedsimFile.getParentFile(), dataSourcePath);
			if (dataSourceFile.exists()) {
				return dataSourceFile;
			}
		}
		// Lookup order is the path as given relative to the working directory, then only its base
		// name; for example, "data/ticks.csv" is tried as "ticks.csv".
		if (lookInTheCurrentDirectory) {
			// try relative to the current directory
			dataSourceFile = new File(dataSourcePath);
			if (dataSourceFile.exists()) {
				return dataSourceFile;
			}
			// strip path and just try the base file name
			dataSourceFile = new File(dataSourceFile.getName());
			if (dataSourceFile.exists()) {
				return dataSourceFile;
			}
		}
		return null;
	}

	public static File getFileForDataSource(SimStream stream, boolean lookInTheCurrentDirectory) {
		DataSource streamDS = stream.getProcessingOptions().getDataSource();
		if (streamDS == null) {
			return null;
		}
		String dataSourcePath = streamDS.getDataSourceURI();
		// Relative lookup against the feedsim file is skipped when the stream has no resource or
		// its URI cannot be mapped to a file.
		File feedsimFile = stream.eResource() != null ? URItoFile(stream.eResource().getURI()) : null;
		return getFileForDataSource(feedsimFile, dataSourcePath, lookInTheCurrentDirectory);
	}
	
	/**
	 * As a nicety for the user we read the header row field names, if any, in order
	 * to populate the field names for the data mapping.
	 */
	public static void prepareDataSourceInputStream(SimStream stream) {
		// May be null when there is no data source, the file is missing or the stream cannot be
		// opened; the finally below closes it.
		FeedSimDataSource fsDataSource = getFeedSimDataSource(stream);
		if (fsDataSource == null) {
			return;
		}
		try {
			DataSource streamDS = stream.getProcessingOptions().getDataSource();

			List<String> headerNames = fsDataSource.readHeaderNames();
			// always clear this fields.
			streamDS.getDataFields().clear();  
			if ((headerNames == null) || (headerNames.size() == 0)) {
				// ...and if we have nothing to give the list we're done
				return;
			}

			for (int i = 0; i < headerNames.size(); i++) {
				DataField newDF = FeedSimFactory.eINSTANCE.createDataField();
				// File positions are 1-based: the first header name gets position 1.
				newDF.setFilePosition(i + 1);
				newDF.setFieldName(headerNames.get(i));
				streamDS.getDataFields().add(newDF);
			}
		} finally {
			Util.close(fsDataSource);
		}
		
	}

	/**
	 * Returns an open data source chosen by plugin class or by file extension, or null on any
	 * failure. The caller owns it and must close it.
	 */
	public static FeedSimDataSource getFeedSimDataSource(SimStream stream) {
		
		DataSource streamDS = stream.getProcessingOptions().getDataSource();
		if (streamDS == null) {
			return null;
		}
		
		try {
			File dataSourceFile = getFileForDataSource(stream, true);
			if (dataSourceFile == null) {
				throw new FileNotFoundException("Unable to find data source file: " + streamDS.getDataSourceURI()); //$NON-NLS-1$
			}

			String dsPath;
			try {
				// The canonical path is preferred; if it cannot be computed, the absolute path is
				// used instead.
				dsPath = dataSourceFile.getCanonicalPath();
			} catch (IOException e1) {
				dsPath = dataSourceFile.getAbsolutePath();
			}
			
			ZipInputStream zipIS = null;
			GZIPInputStream gzipIS = null;
			CBZip2InputStream bz2IS = null;
			SBBinaryInputStream sbBinIS = null;
			String dataSourceFileURI = streamDS.getDataSourceURI();
			
			// A configured plugin reader class takes precedence over the extension handling. A
			// ClassNotFoundException from building it yields null without a log entry here.
			if (! Util.isEmpty(streamDS.getPluginReaderClass())) {
				try {
					return getFeedSimPlugin(stream, dsPath);
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
			
			InputStream retVal = null;
			// Every failure branch below closes this stream before returning null.
			BufferedInputStream bufIS = new BufferedInputStream(new FileInputStream(dataSourceFile));
			// If the URI is of the format file.txt.zip or file.txt.gz or
			// file.txt.bz2, we need to interpret the data as such, and
			// retrieve the input stream.
			if (dataSourceFileURI.endsWith(".zip")) { //$NON-NLS-1$
				zipIS = new ZipInputStream(bufIS);
				try {
					// Only the first entry's data is read. A failure to position on it is only
					// logged, and the stream is still returned.
					zipIS.getNextEntry();
				} catch (IOException e) {
					LOGGER.warn(e.getLocalizedMessage(), e);
				}
				retVal = zipIS;
			} else if (dataSourceFileURI.endsWith(".gz")) { //$NON-NLS-1$
				try {
					gzipIS = new GZIPInputStream(bufIS);
					retVal = gzipIS;
				} catch (IOException e) {
					LOGGER.warn(e.getLocalizedMessage(), e);
					Util.close(bufIS);
					return null;
				}
			} else if (dataSourceFileURI.endsWith(".bz2")) {
				// Check the "BZ" magic bytes; they are consumed before the
				// stream is handed to CBZip2InputStream.
				try {
					int myB = bufIS.read();
					int myZ = bufIS.read();
					// An empty or one-byte file reads -1 here and is rejected.
					boolean isBZ2 = (myB == 'B' && myZ == 'Z');
					if (!isBZ2) {
						LOGGER.warn("Could not open {}, it does not appear to be a bzip2 formatted file", dataSourceFileURI); 
						Util.close(bufIS);
						return null;
					}
					bz2IS = new CBZip2InputStream(bufIS);
					retVal = bz2IS;
				} catch (IOException e) {
					Util.close(bufIS);
					LOGGER.warn("Problem opening data source \"{}\"", dataSourceFileURI, e); 
					return null;
				}
			} else if (dataSourceFileURI.endsWith(".bin")) {
				try {
					sbBinIS = new SBBinaryInputStream(bufIS, dataSourceFileURI);
					retVal = sbBinIS;
				} catch (StreamBaseException e) {
					Util.close(bufIS);
					LOGGER.warn(e.getLocalizedMessage(), e);
					return null;
				}
			} else {
				// Any other extension is read uncompressed.
				retVal = bufIS;
			}
			return new FeedSimInputStream(dsPath, retVal, stream);
		} catch (FileNotFoundException e) {
			LOGGER.warn(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Return the number of columns in the data for a stream, or 0 if the data
	 * source cannot be opened. The data source is closed afterwards.
	 */
	public static int getColumnCount(SimStream stream) {
		int result = 0;
		// try-with-resources skips close for a null resource, so the null path needs no special
		// handling; a read failure is logged and 0 is returned.
		try (FeedSimDataSource ds = getFeedSimDataSource(stream)) {
			if (ds == null) {
				return 0;
			}
			try {
				result = ds.readColumnCount();
			} catch (IOException e) {
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Convert a URI to a file.
	 *
	 * @param uri
	 *            The URI.
	 * @return The file.
	 */
	public static File URItoFile(URI uri) {
		File res = null;
		// File URIs map directly to a local file.
		if (uri.isFile()) {
			return new File(uri.toFileString());
		}

		/*
		 * Without a workspace, platform resource URIs cannot be resolved.
		 */
		IWorkspaceRoot root = EcorePlugin.getWorkspaceRoot();
		if (root == null) {
			return null;
		}
		String scheme = uri.scheme();
		// Only platform:/resource/... URIs are mapped: the segments after "resource" are decoded
		// and joined, so platform:/resource/proj/sims/a.feedsim becomes /proj/sims/a.feedsim in
		// the workspace. Other schemes give null.
		if ("platform".equals(scheme) && uri.segmentCount() > 1 && "resource".equals(uri.segment(0))) {
			StringBuffer platformResourcePath = new StringBuffer();
			int size = uri.segmentCount();
			for (int i = 1; i < size; i++) {
				platformResourcePath.append('/');
				platformResourcePath.append(URI.decode(uri.segment(i)));
			}
			return root.getFile(new Path(platformResourcePath.toString())).getRawLocation().toFile();
		}
		return res;
	}
	
	/**
	 * Loads a plugin class that must extend FeedSimCSVInputStream and have a public single-String
	 * constructor. Returns null for an empty name; any loading error is wrapped in
	 * StreamBaseException.
	 */
	public static Class<? extends FeedSimCSVInputStream> getFeedSimPluginClass(String qualifiedClassName) throws StreamBaseException {
		if (Util.isEmpty(qualifiedClassName)) {
			return null;
		}
		
		Class<?> c = null;
		
		/*
		 * Load the class with this class's loader, extended by the entries of the
		 * plugin classpath property when it is set.
		 */
		try {
			ClassLoader cl = FeedSimDataSourceManager.class.getClassLoader();
			if (cl == null) {
				LOGGER.warn("Could not get FeedSimDataSourceManager Class loader, using forName() lookup.");
				c = Class.forName(qualifiedClassName);
				if (c == null) {
					String err = MessageFormat.format("Could not load Class {0} with the default loader.", qualifiedClassName); 
					throw new StreamBaseException(err);
				}
			} else {
				// Entries are split on the platform path separator and turned into file URLs. The
				// new loader has this class's loader as its parent, so by normal delegation
				// classes visible there win over plugin jars.
				String fsPluginCPString = Util.getSystemProperty("streambase.feedsim.plugin-classpath");
				if (fsPluginCPString != null) {
					List<String> cpEntries = Util.split(File.pathSeparator, fsPluginCPString);
					List<URL> cpEntriesAsUrl = new ArrayList<URL>();
					for (String cpEntryString : cpEntries) {
						try {
							URL myURL = new File(cpEntryString).toURI().toURL();
							cpEntriesAsUrl.add(myURL);
						} catch (MalformedURLException e) {
							LOGGER.warn("streambase.feedsim.plugin-classpath is set with invalid url string "+cpEntryString);
						}
					}
					// A fresh loader is built on every call while the property is set.
					URLClassLoader pluginClassLoader = new URLClassLoader(cpEntriesAsUrl.toArray(new URL[cpEntriesAsUrl.size()]), cl);
					cl = pluginClassLoader;
				}
				c = cl.loadClass(qualifiedClassName);
			}
		} catch (Throwable e) {
			throw new StreamBaseException(e);
		}

		if (!FeedSimCSVInputStream.class.isAssignableFrom(c)) {
			String err = MessageFormat.format("FeedSim Plugin Class \"{0}\" does not extend \"{1}\"", qualifiedClassName, FeedSimCSVInputStream.class.getName());
			throw new StreamBaseException(err);
		}
		
		Class<? extends FeedSimCSVInputStream> result = null;
		
		if (FeedSimCSVInputStream.class.isAssignableFrom(c)) {
			result = (Class<? extends FeedSimCSVInputStream>) c;
			try {
				// Only checks that the constructor exists; it is looked up again by the caller.
				c.getConstructor(String.class);
				return result;
			} catch (NoSuchMethodException e) {
				String err = MessageFormat.format("FeedSim Plugin Class \"{0}\" does not have a public constructor that has exactly one String path parameter", qualifiedClassName, // 0
							FeedSimCSVInputStream.class.getName(), // 1
							FeedSimCSVInputStream.class.getName()); // 2
				throw new StreamBaseException(err);
			} catch (Throwable e) {
				throw new StreamBaseException(e);
			} 
		} else {
			String err = MessageFormat.format("FeedSim Plugin Class \"{0}\" is not a subclass of \"{1}\" or \"{2}\"", qualifiedClassName, // 0
					FeedSimCSVInputStream.class.getName(), // 1
					FeedSimCSVInputStream.class.getName()); // 2
			throw new StreamBaseException(err);
		}
	}
	
	/**
	 * Instantiates the plugin with the data file path. Most failures are logged and give null. A
	 * missing class inside the constructor is rethrown as ClassNotFoundException, which the caller
	 * turns into a silent null.
	 */
	public static FeedSimDataSource getFeedSimPlugin(SimStream stream, String absPath) throws ClassNotFoundException {
		
		String pluginClass = stream.getProcessingOptions().getDataSource().getPluginReaderClass();

		Class<? extends FeedSimCSVInputStream> c = null;
		Constructor<? extends FeedSimCSVInputStream> constructor;
		try {
			c = getFeedSimPluginClass(pluginClass);
			constructor = null;
		} catch (StreamBaseException e) {
			LOGGER.warn("Error for stream {}: {}", stream.getName(), e.getMessage());
			// warn so we continue after returning null
			return null;
		}

		try {
			constructor = c.getConstructor(String.class);
		} catch (Throwable e) {
			LOGGER.warn("Error for stream {}: {}", stream.getName(), e.getMessage());
			// warn so we continue after returning null
			return null;
		} 

		try {
			Object pluginObject = constructor.newInstance(absPath);
			return FeedSimDataSource.wrap(pluginObject, stream);
			
		} catch (InvocationTargetException e) {
			Throwable targetException = e.getTargetException();
			// The constructor's own exception is unwrapped from the reflective wrapper.
			if (targetException instanceof ClassNotFoundException) {
				throw (ClassNotFoundException) e.getTargetException();
			} 
			if (targetException instanceof NoClassDefFoundError) {
				throw new ClassNotFoundException(MessageFormat.format("Constructor calls missing class : {1}", pluginClass, targetException.getMessage()));
			}
			LOGGER.warn("Error for stream {}: {}", stream.getName(), e.getMessage());
			return null;
		} catch (Throwable e) {
			// warn so we continue after returning null
			LOGGER.warn("Error for stream {}: {}", stream.getName(), e.getMessage());
			return null;
		}		
	}
}
