/*
 * Recognises the deployment targets it handles and keeps their parsed name=value application
 * parameters in instance fields. Those fields are later used to build the engine's JVM arguments
 * and external class path from the configuration files. Handled targets are names ending in .sbapp
 * or .ssql, the exact names liveview and tcs, or a dotted module name found on the class path.
 * processApplicationParameters parses and validates the parameters, and mergeVMProperties and
 * getEngineExternalClassPath then read them. Both methods read each configuration file through the
 * substitution values built by getSvars. The fields keep their values across calls until reset
 * clears them, so parameters must be parsed before the merge methods can draw anything from
 * configuration.
 */
package com.tibco.ep.dtm.deploy;

import com.lanbeto.platform.management.ProductDeploy;
import com.lanbeto.platform.management.Utils;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Holds the parameters of one target at a time; call reset before reusing an instance for another
 * target, or the earlier values trigger the "only once" checks.
 */
public class Deploy extends ProductDeploy
{

	@Override
	public String detatchedArchiveTargetUsageMessage()
	{
		return("Must set copytarget=true when detach=true for specified target.");
	}

	/**
	 * Only a handled target that is not liveview, not tcs and not a scoped module name counts as
	 * an archive target. isScopedModuleName runs its class path lookups, and setEffectiveTarget on
	 * a hit, again here.
	 */
	@Override
	public boolean isArchiveTarget(String targetName)
	{
		// Start with whether this class handles the target
		boolean archive = ourTarget(targetName);
		if (targetName.equals(_LIVEVIEW_TARGET))
		    archive = false;
		if (targetName.equals(_TCS_TARGET))
		    archive = false;
		if (isScopedModuleName(targetName))
		    archive = false;
		return(archive);
	}

	/**
	 * Every target this class handles skips main.
	 */
	@Override
	public boolean skipMain(String targetName)
	{
		return(ourTarget(targetName));
	}

	/**
	 * Runs for parameters seen before the target; each of the eight application parameter names is
	 * rejected with an ordering message, and any other name passes without comment.
	 */
	@Override
	public void misplacedApplicationParameterAudit(String parameter, String value)
	{
		// Provide more helpful error message when configuration (and friends) are specified too soon
		if (parameter.equals(_CONFIGURATION) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_PROJECT) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_PORT) )
		   dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_LIVEVIEW_PORT) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_CONTAINERNAME) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_SUBSTITUTION) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_SUBSTITUTIONFILE) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
		if (parameter.equals(_SUSPEND) )
		    dieUsage(parameter + _USAGE_INVALID_PARAMETER_ORDER);
	}

	@Override
	public ArrayList<String> getFullPathTargetFileList()
	{
		return(new ArrayList<String>());
	}

	/**
	 * The project directory is set only for liveview, so every other target resolves relative
	 * paths from the current directory.
	 */
	@Override
	public Path getRootPath()
	{
		if (m_project != null)
			return(Paths.get(m_project));
		return(Paths.get("."));
	}

	/**
	 * Configuration files come first, in the order given, then the substitution file if any; the
	 * full-path list is always empty.
	 */
	@Override
	public ArrayList<String> getStripPathTargetFileList()
	{
		ArrayList<String> fileList = new ArrayList<>();
		for (String c : m_configuration) {
			fileList.add(c);
		}
		if (m_substitutionfile != null)
			fileList.add(m_substitutionfile);
		return(fileList);
	}

	@Override
	public boolean getCopyTargetDefault()
	{
		return(false);
	}

	@Override
	public void processApplicationParameters(String targetName, ArrayList<String> applicationParameters) {
		// Parameters for targets this class does not handle leave every field untouched.
		if (!ourTarget(targetName)) return;

		parseParameters(targetName, applicationParameters);
	}

	/**
	 * The two lists are final, so they are cleared in place rather than replaced.
	 */
	public void reset() {
		m_configuration.clear();
		m_project = null;
		m_port = null;
		m_liveviewport = null;
		m_suspend = false;
		m_substitutionfile = null;
		m_substitutions.clear();
		m_containername = null;
	}

	@Override
	public String toString() {
		return "Deploy [m_configuration=" + m_configuration + ", m_project=" + m_project + ", m_port=" + m_port
				+ ", m_liveviewport=" + m_liveviewport + ", m_containername=" + m_containername + ", m_suspend=" + m_suspend
				+ ", m_substitutions=" + m_substitutions + ", m_substitutionfile=" + m_substitutionfile + "]";
	}

	/**
	 * For each configuration file that exists, substitution values are applied, the file is
	 * parsed, and externalClassPath is taken from the first root object that defines it, checked
	 * in the order JavaEngine, StreamBaseEngine, LDMEngine, TCSEngine. Each file's list is
	 * inserted at the front, so later files come first: a.conf giving [x] and b.conf giving [y]
	 * yield [y, x]. A parse or read failure is swallowed and that file adds nothing.
	 */
	@Override
	public List<String> getEngineExternalClassPath(String targetName)
	{
		String[] rootObjects = getSupportedEngineConfigRootObjectsForTarget(targetName);
		List<String> externalClassPath = new ArrayList<>();
		Properties svars = getSvars();

		if (m_configuration.size() > 0) {
			for (String configFileStr : m_configuration) {
				File configFile = new File(configFileStr);
				if (configFile.exists()) {
					try(Reader reader = new FileReader(configFile);
							SubstitutingReader sr = new SubstitutingReader(reader, svars, configFile.toString())) {
						Config config = ConfigUtils.parseReader(sr);

						// Use the first engine root object that defines externalClassPath
						String externalClassPathPath = null;
						for (String rootObject : rootObjects) {
							String p = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject, HOCON_EXTERNAL_CLASS_PATH_KEY);
							if (config.hasPath(p))
							{
							    externalClassPathPath = p;
								break;
							}
						}
						// Extract the externalClassPath for the engine
						if (externalClassPathPath != null) {
							externalClassPath.addAll(0, config.getStringList(externalClassPathPath));
						}
					}
					catch (Exception ignore) {}
				}
			}
		}
		return(externalClassPath);
	}

	/**
	 * The merged list starts with jvmArgs from each file and then the command line arguments.
	 * Every -Djava.library.path= argument is then pulled out, configuration system properties are
	 * put in front as -D arguments, and a single combined library path is appended. The fragment
	 * type property is added last in every case, including when no configuration is given.
	 */
	@Override
	public List<String> mergeVMProperties(String targetName, List<String> commandLineVMProperties)
	{
		String[] rootObjects = getSupportedEngineConfigRootObjectsForTarget(targetName);
		List<String> mergedList = new ArrayList<>();
		if (m_configuration.size() > 0) {
			// Merge jvmArgs and systemProperties from configuration files with jvmArgs specified on command line
			Properties svars = getSvars();
			TreeMap<String, String> configSystemProperties = new TreeMap<>();
			List<String> externalNativeLibs = new ArrayList<>();
			for (String configFileStr : m_configuration) {
				mergedList.addAll(getVMPropertiesFromConfiguration(configFileStr, svars, rootObjects,
						configSystemProperties, externalNativeLibs));
			}
			mergedList.addAll(commandLineVMProperties);
			String vmArgLibraryPath = null;
			Iterator<String> i = mergedList.iterator();
			// Each library path argument is removed; if several appear, only the value of the last
			// one survives, and a command line value beats one from jvmArgs because it comes
			// later.
			while (i.hasNext()) {
				String vmArg = i.next();
				if (vmArg.startsWith(JAVA_LIBRARY_PATH_ARG)) {
					i.remove();
					vmArgLibraryPath = vmArg.substring(JAVA_LIBRARY_PATH_ARG.length());
				}
			}
			String systemPropertyLibraryPath = null;
			// Each entry goes in at index 0, so the TreeMap's ascending keys end up in descending
			// order at the head: keys a and b give -Db=... then -Da=.... java.library.path is held
			// back to be joined below.
			for (Map.Entry<String, String> ent : configSystemProperties.entrySet()) {
				if (ent.getKey().equals(JAVA_LIBRARY_PATH)) {
					systemPropertyLibraryPath = ent.getValue();
				} else {
					mergedList.add(0, String.format("-D%s=%s", ent.getKey(), ent.getValue()));
				}
			}
			// Set java library path for external native libraries
			StringBuilder nativeLibPath = new StringBuilder();
			// The order is the argument path, then the system property path, then native
			// libraries. Every piece adds a trailing separator, so /a from an argument and native
			// library /b give /a:/b on Unix once the last character is dropped.
			if (vmArgLibraryPath != null) {
				nativeLibPath.append(vmArgLibraryPath);
				nativeLibPath.append(File.pathSeparator);
			}
			if (systemPropertyLibraryPath != null) {
				nativeLibPath.append(systemPropertyLibraryPath);
				nativeLibPath.append(File.pathSeparator);
			}
			for (String externalNativeLib : externalNativeLibs) {
				nativeLibPath.append(externalNativeLib);
				nativeLibPath.append(File.pathSeparator);
			}
			// An empty builder adds no property.
			if ( nativeLibPath.length() > 1 ) {
				nativeLibPath.setLength(nativeLibPath.length() - 1);
				mergedList.add(String.format("-D%s=%s", JAVA_LIBRARY_PATH, nativeLibPath.toString()));
			}

		}
		else {
			// No configuration
			mergedList.addAll(commandLineVMProperties);
		}
		// Add fragment type property for the target
		mergedList.add(String.format("-D%s=%s", "com.tibco.ep.dtm.fragment.type", getFragmentTypeForTarget(targetName)));
		// Without configuration files the command line arguments pass through unchanged, library
		// path included, followed by the fragment type.
		return(mergedList);
	}

	/**
	 * The list is the same for every target; its order sets precedence for externalClassPath and
	 * the order in which jvmArgs are gathered.
	 */
	private String[] getSupportedEngineConfigRootObjectsForTarget(String targetName)
	{
	   return(new String[]{HOCON_JAVA_ENGINE_CONFIG_CLASS, HOCON_SB_ENGINE_CONFIG_CLASS,
	                               HOCON_LDM_ENGINE_CONFIG_CLASS, HOCON_TCS_ENGINE_CONFIG_CLASS});
	}

	/**
	 * ourTarget may call isScopedModuleName again here, with its class path lookups.
	 */
	private String getFragmentTypeForTarget(String targetName) {
		if (!ourTarget(targetName))
			return("ep-java-fragment");
		if (targetName.equals(_LIVEVIEW_TARGET))
		    return("ep-liveview-fragment");
		if (targetName.equals(_TCS_TARGET))
		    return("ep-tcs-fragment");
		return("ep-eventflow-fragment");
	}
	/**
	 * Loads the substitution file first, then each substitution parameter. If the file cannot be
	 * read, the method returns at once with whatever was loaded, skipping the inline pairs.
	 */
	private Properties getSvars(){

		// Parse the substitution values
		Properties svars = new Properties();
		if (m_substitutionfile != null) {
			try(FileInputStream fis = new FileInputStream(m_substitutionfile)){
				svars.load(fis);
			} catch (IOException ignore) {
				return(svars);
			}
		}
		for (String nvPairStr : m_substitutions) {
			// One leading and one trailing double quote are stripped, then the text is split at
			// the first '=' only: "a=b=c" gives key a and value b=c. A pair without '=' is
			// dropped.
			String[] nvPair = nvPairStr.replaceAll("^\"|\"$", "").split("=", 2);
			if (nvPair.length > 1)
			    svars.setProperty(nvPair[0], nvPair[1]);
		}
		return(svars);
	}
	/**
	 * Returns this file's trimmed jvmArgs and fills two caller-owned collections as it goes. In
	 * configSystemProperties a later file or root object overwrites the same key. A missing file
	 * returns an empty list and changes nothing.
	 */
	private List<String> getVMPropertiesFromConfiguration(String configFileStr, Properties svars,
			String[] rootObjects,
			Map<String, String> configSystemProperties, List<String> externalNativeLibs) {

		// Parse the JVM arguments
		List<String> configVMProperties = new ArrayList<>();
		File configFile = new File(configFileStr);
		if (!configFile.exists())
			return(configVMProperties);

		try (Reader reader = new FileReader(configFile);
				SubstitutingReader sr = new SubstitutingReader(reader, svars, configFile.toString())) {
			Config config = ConfigUtils.parseReader(sr);

			// Check all possible engine root objects for jvmArgs,
			// system properties and native library paths
			for (String rootObject : rootObjects) {
				String vmArgsPath = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject, HOCON_JVM_ARGS_KEY);
				if (config.hasPath(vmArgsPath)) {
					for (String vmArg : config.getStringList(vmArgsPath)) {
						configVMProperties.add(vmArg.trim());
					}
				}

				String systemPropertiesPath = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject,
						HOCON_SYSTEM_PROPERTIES_KEY);
				if (config.hasPath(systemPropertiesPath)) {
					// A system property whose value is not a string makes the cast throw; the
					// catch below absorbs it, ending this file's scan, and anything already
					// gathered stays in the collections.
					for (Map.Entry<String, ConfigValue> propEnt : config.getObject(systemPropertiesPath).entrySet()) {
						configSystemProperties.put(propEnt.getKey(), (String) propEnt.getValue().unwrapped());
					}
				}
				for (String osCode : BasicUtils.getDTMOSCodes()) {
					String externalLibPath = ConfigUtils.appendToPath(HOCON_CONFIGURATION_KEY, rootObject,
							HOCON_NATIVE_LIB_PATH_KEY, osCode);
					if (config.hasPath(externalLibPath)) {
						// Each OS code's list is inserted at the front, so lists found later
						// precede earlier ones.
						externalNativeLibs.addAll(0, config.getStringList(externalLibPath));
					}
				}
			}
		}
		catch (Exception ignore) {}
		return(configVMProperties);
	}

	/**
	 * Records each known parameter in its field, applying per-target permission, repeat and value
	 * checks. Names not listed here are accepted without effect.
	 */
	private void parseParameters(String targetName, ArrayList<String> applicationParameters) {
		// Iterate over all parameters and check for errors
		boolean seenSuspend = false;
		String otherThanQuote = " [^\"] ";
		String quotedString = String.format(" \" %s* \" ", otherThanQuote);
		// The lookahead accepts an '=' only if an even number of double quotes follows it, so the
		// split happens at '=' signs outside quotes. For name="a=b", the first '=' splits, while
		// the inner one is followed by one quote and does not.
		String regex = String.format("(?x) "
				+ "    =                         " // match '=' not inside quotes
				+ "                              "
				+ "     (?=                      "
				+ "          (                   "
				+ "            %s*               "
				+ "            %s                "
				+ "          )*                  "
				+ "            %s*               "
				+ "            $                 "
				+ "     )                        ", otherThanQuote, quotedString, otherThanQuote);
		for (String parameter : applicationParameters) {
			// A limit of -1 keeps a trailing empty token, so "port=" yields two tokens and reaches
			// port validation, while "a=b=c" yields three and fails the syntax check.
			String[] tokens = parameter.split(regex, -1);
			if (tokens.length != 2) {
				dieUsage(USAGE_INVALID_PARAMETER_SYNTAX + parameter);
			}

			// configuration may repeat; after each addition the whole list is rechecked.
			if (tokens[0].equals(_CONFIGURATION)) {
				if (!supportsConfiguration(targetName))
				    dieUsage(USAGE_CFG_NOT_ALLOWED);
				m_configuration.add(tokens[1]);
				validateConfiguration();
			}
			if (tokens[0].equals(_PROJECT)) {
				if (!supportsProjectParameter(targetName))
				    dieUsage(USAGE_PROJECT_NOT_ALLOWED);
				if (m_project != null)
				    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
				m_project = tokens[1];
				 // Validation is done later
			}
			if (tokens[0].equals(_CONTAINERNAME)) {
				if (!supportsContainerNameParameter(targetName))
				    dieUsage(USAGE_CONTAINER_NAME_NOT_ALLOWED);
				if (m_containername != null)
				    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
				m_containername = tokens[1];
			}
			// port is accepted for any handled target, unlike liveviewport.
			if (tokens[0].equals(_PORT)) {
				if (m_port != null)
				    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
				m_port = tokens[1];
				validatePort(_PORT, m_port);
			}
			if (tokens[0].equals(_LIVEVIEW_PORT)) {
				if (!supportsLiveViewPortParameter(targetName))
				    dieUsage(USAGE_LIVEVIEW_PORT_NOT_ALLOWED);
				if (m_liveviewport != null)
				    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
				m_liveviewport = tokens[1];
				validatePort(_LIVEVIEW_PORT, m_liveviewport);
			}
			if (tokens[0].equals(_SUSPEND)) {
				if (seenSuspend)
				    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
				seenSuspend = true;
				String value = tokens[1];
				assert(value != null) : tokens;
				// Only true or false in any letter case is accepted.
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				    dieUsage(USAGE_INVALID_SUSPEND_SYNTAX + value);
				else
				    m_suspend = Boolean.parseBoolean(value);
			}
			// substitution may repeat, but not once a substitution file is set.
			if (tokens[0].equals(_SUBSTITUTION)) {
				if (!supportsSubstitutions(targetName))
				    dieUsage(USAGE_SUBSTITUTIONS_NOT_ALLOWED);
				if (m_substitutionfile != null)
				    dieUsage(tokens[0] + " " + USAGE_ONLY_ONE_SUBSTITUTION);
				m_substitutions.add(tokens[1]);
			}
			// A substitution file may be given once and not after any substitution pair.
			if (tokens[0].equals(_SUBSTITUTIONFILE)) {
				if (!supportsSubstitutions(targetName))
				    dieUsage(USAGE_SUBSTITUTIONS_NOT_ALLOWED);
				if (m_substitutionfile != null)
				    dieUsage(tokens[0] + " " + USAGE_TOO_MANY_PARAMETERS);
				if (!m_substitutions.isEmpty())
				    dieUsage(USAGE_ONLY_ONE_SUBSTITUTION);
				m_substitutionfile = tokens[1];
			}
		}
		// Only for liveview does this return non-null, and only when the project path is relative.
		// The first project entry in the caller's list is then removed, and project=<absolute
		// path> is appended at the end, so the caller's list is changed.
		String absoluteProject = validateLiveViewTarget(targetName);
		if (absoluteProject != null) {
            // Replace the relative project parameter with its absolute path
            Iterator<String> i = applicationParameters.iterator();
            while (i.hasNext()) {
               String parameter = i.next();
               String[] tokens = parameter.split(regex, -1);
               if (tokens[0].equals(_PROJECT)) {
                  i.remove();
                  break;
               }
            }
            applicationParameters.add("project=" + absoluteProject);
       }
	}

	/**
	 * Each call rechecks every file. x.sbconf does not end with .conf, so each file counts as
	 * exactly one type. The rules are at most one .sbconf, and no .sbconf together with any .conf;
	 * any number of .conf files alone is allowed.
	 */
	private void validateConfiguration() {

	    // Check all configurations added so far
		assert(!m_configuration.isEmpty()) : this;
		for (String c : m_configuration) {
			if (!c.endsWith(_SB_CONFIGURATION_SUFFIX) && !c.endsWith(_HOCON_CONFIGURATION_SUFFIX)) {
				String message = USAGE_UNSUPPORTED_CONFIGURATION_FILE_SUFFIX + " (" + c + ")";
				dieUsage(message);
				break;
			}
		}
		// A single file of either suffix needs no count checks.
		if (m_configuration.size() == 1)
			return;
		int count = 0;
		// Only a single SB config allowed
		for (String c : m_configuration) {
			if (c.endsWith(_SB_CONFIGURATION_SUFFIX))
				count++;
		}
		if (count > 1) {
			dieUsage(USAGE_MULTIPLE_SBCONF_FILES);
			return;
		}

		// At this point, count = 1 or 0.  So mixing is a count of 1 of the
		// other type.
		int sbconfCount = 0;
		int hoconCount = 0;
		for (String c : m_configuration) {
			if (c.endsWith(_SB_CONFIGURATION_SUFFIX))
				sbconfCount++;
			if (c.endsWith(_HOCON_CONFIGURATION_SUFFIX))
				hoconCount++;
		}
		// One .sbconf plus any .conf file is rejected here.
		if (((sbconfCount > 0) & (hoconCount > 0)) != false) {
			// An sbconf file may not be combined with HOCON files
			dieUsage(USAGE_MIXED_CONFIGURATION_FILES);
			return;
		}
	}
	/**
	 * Binding a ServerSocket tests the range. NumberFormatException is a subclass of
	 * IllegalArgumentException, so it must be caught first to get the syntax message rather than
	 * the range message. An IOException, such as a port already in use, is ignored, so a busy port
	 * is accepted, and 0 passes because it binds any free port.
	 */
	private void validatePort(String paramName, String portStr) {
		assert(portStr != null) : this;
		try {
			Integer port = Integer.parseInt(portStr);
			ServerSocket serverSocket = new ServerSocket(port);
			serverSocket.close();
		} catch (NumberFormatException e) {
			dieUsage(MessageFormat.format(USAGE_INVALID_PORT_SYNTAX, paramName, e.getLocalizedMessage()));
		} catch (IllegalArgumentException e) {
			dieUsage(MessageFormat.format(USAGE_INVALID_PORT_RANGE, paramName, e.getLocalizedMessage()));
		} catch (IOException ignore) {
		}
	}

	/**
	 * Returns the absolute project path when the given one is relative, and null for other targets
	 * or an absolute path. A project that is missing or not a directory gives a usage error.
	 */
	private String validateLiveViewTarget(String targetName) {
		if (!targetName.equals(_LIVEVIEW_TARGET))
			return(null);

		// Check project for liveview targets
		if (targetName.equals(_LIVEVIEW_TARGET) && m_project == null)
			dieUsage(USAGE_PROJECT_REQUIRED);
		File project = new File(m_project);
		if (!project.isDirectory()) {
			dieUsage(MessageFormat.format(USAGE_INVALID_PROJECT, project));
		}
		if (!project.isAbsolute())
			return(project.getAbsolutePath());
		return(null);
	}

	private boolean supportsConfiguration(String targetName) {
		return(true);
	}

	private boolean supportsSubstitutions(String targetName) {
		return(true);
	}

	private boolean supportsProjectParameter(String targetName) {
		boolean supported = true;
		if (!targetName.equals(_LIVEVIEW_TARGET))
			supported = false;
		return(supported);

	}

	private boolean supportsLiveViewPortParameter(String targetName) {
		boolean supported = true;
		if (!targetName.equals(_LIVEVIEW_TARGET))
			supported = false;
		return(supported);

	}
	/**
	 * containername is allowed for every handled target except liveview, so tcs accepts it.
	 */
	private boolean supportsContainerNameParameter(String targetName) {
		boolean supported = true;
		if (!ourTarget(targetName) || targetName.equals(_LIVEVIEW_TARGET))
			supported = false;
		return(supported);

	}

	/**
	 * The suffix and exact-name checks come first, so the class path lookup only runs for other
	 * names.
	 */
	private boolean ourTarget(String targetName) {
		boolean handle = targetName.endsWith(_SB_APP_SUFFIX)
				|| targetName.endsWith(_SB_STREAM_SQL_SUFFIX)
				|| targetName.equals(_LIVEVIEW_TARGET)
				|| targetName.equals(_TCS_TARGET)
				   ;
		if (handle)
			return(handle);
		return(isScopedModuleName(targetName));
	}

	/**
	 * A dotted name such as com.x.Mod becomes com/x/Mod.sbapp, then com/x/Mod.ssql if that is
	 * absent. If both exist, a usage error names both paths. On a hit, the resource name is set as
	 * the effective target.
	 */
	private boolean isScopedModuleName(String targetName) {
		boolean scopedModuleName = false;
		String resourcePath = targetName.replace(".", "/");
		String resourceName = resourcePath.concat(_SB_APP_SUFFIX);
		boolean found = Utils.resourceInClassPath(resourceName);
		if (found)
		{
			// Scoped module name with .sbapp and .ssql with same name are not allowed so
			// if it is an sbapp, see if there is also an ssql
			String otherResourceName = resourcePath.concat(_SB_STREAM_SQL_SUFFIX);
			if (Utils.resourceInClassPath(otherResourceName))
			{
				dieUsage(MessageFormat.format(USAGE_AMBIGUOUS_MODULE_NAME, targetName)
						 + resourceName + " and " + otherResourceName);
				return(false);
			}
		}

		if (!found)
		{
			resourceName = resourcePath.concat(_SB_STREAM_SQL_SUFFIX);
			found = Utils.resourceInClassPath(resourceName);
		}

		if (found)
		{
			scopedModuleName = true;

			// Make sure machinery will work on modules for scoped module names and archive names
			setEffectiveTarget(resourceName);

		}
		return(scopedModuleName);
	}

	/**
	 * Configuration file paths as given, in order; duplicates are not rejected.
	 */
	private final ArrayList<String> m_configuration = new ArrayList<String>();
	private String m_project = null;
	private String m_port = null;
	private String m_liveviewport = null;
	private String m_containername = null;
	private boolean m_suspend = false;
	private String m_substitutionfile = null;
	/**
	 * Raw substitution strings, possibly quoted, parsed only when getSvars runs.
	 */
	private final ArrayList<String> m_substitutions = new ArrayList<String>();

	private static final String HOCON_CONFIGURATION_KEY = "configuration";
	private static final String HOCON_JAVA_ENGINE_CONFIG_CLASS = "JavaEngine";
	private static final String HOCON_LDM_ENGINE_CONFIG_CLASS = "LDMEngine";
	private static final String HOCON_SB_ENGINE_CONFIG_CLASS = "StreamBaseEngine";
	private static final String HOCON_TCS_ENGINE_CONFIG_CLASS = "TCSEngine";
	private static final String HOCON_JVM_ARGS_KEY = "jvmArgs";
	private static final String HOCON_NATIVE_LIB_PATH_KEY = "externalNativeLibraryPath";
	private static final String HOCON_EXTERNAL_CLASS_PATH_KEY = "externalClassPath";
	private static final String HOCON_SYSTEM_PROPERTIES_KEY = "systemProperties";

	private static final String _SB_APP_SUFFIX = ".sbapp";
	private static final String _SB_STREAM_SQL_SUFFIX = ".ssql";
	private static final String _LIVEVIEW_TARGET = "liveview";
	private static final String _TCS_TARGET = "tcs";
	private static final String _SB_CONFIGURATION_SUFFIX = ".sbconf";
	private static final String _HOCON_CONFIGURATION_SUFFIX = ".conf";

	private static final String _CONFIGURATION = "configuration";
	private static final String _CONTAINERNAME = "containername";
	private static final String _LIVEVIEW_PORT = "liveviewport";
	private static final String _PROJECT = "project";
	private static final String _PORT = "port";
	private static final String _SUSPEND = "suspend";
	private static final String _SUBSTITUTION = "substitution";
	private static final String _SUBSTITUTIONFILE = "substitutionfile";

    public static final String USAGE_INVALID_PARAMETER_SYNTAX = "Parameters must be specified using <name>=<value> syntax: ";
	public static final String USAGE_TOO_MANY_PARAMETERS =  "may only be specified once.";
	public static final String USAGE_ONLY_ONE_SUBSTITUTION = "Only one of substitution or substitutionfile allowed.";
	public static final String USAGE_CFG_NOT_ALLOWED= "The configuration parameter is not supported for specified target type.";
    public static final String USAGE_SUBSTITUTIONS_NOT_ALLOWED= "The substitution and substitutionfile parameters are not supported for specified target type.";
	public static final String USAGE_PROJECT_NOT_ALLOWED = "The project parameter can only be used with the liveview target.";
	public static final String USAGE_LIVEVIEW_PORT_NOT_ALLOWED = "The liveviewport parameter can only be used with the liveview target.";
	public static final String USAGE_CONTAINER_NAME_NOT_ALLOWED = "The containername parameter can only be used with EventFlow targets.";
	public static final String USAGE_PROJECT_REQUIRED = "The project parameter is required with the liveview target.";
	public static final String USAGE_INVALID_PROJECT = "The project parameter value {0} is not a valid directory.";
	public static final String USAGE_UNSUPPORTED_CONFIGURATION_FILE_SUFFIX = "The configuration parameter value has an unsupported file name suffix.  Configuration files must have a suffix of .conf or .sbconf.";
	public static final String USAGE_MULTIPLE_SBCONF_FILES = "Only a single sbconf configuration file can be specified.";
    public static final String USAGE_MIXED_CONFIGURATION_FILES = "Mixed configuration file types not allowed.";
	public static final String USAGE_INVALID_PORT_SYNTAX = "The {0} parameter is not an integer value - {1}";
	public static final String USAGE_INVALID_SUSPEND_SYNTAX = "The suspend parameter does not have a value of true or false - ";
	public static final String USAGE_INVALID_PORT_RANGE = "The {0} parameter is out of range for a valid port number - {1}";
	public static final String USAGE_AMBIGUOUS_MODULE_NAME= "The module scope name {0} is ambiguous.  Resolved to ";

	private static final String _USAGE_INVALID_PARAMETER_ORDER = " parameter must appear after the deployment target.";
	private static final String JAVA_LIBRARY_PATH = "java.library.path";
	/**
	 * Prefix used to spot library path arguments and cut their value.
	 */
	private static final String JAVA_LIBRARY_PATH_ARG = "-D" + JAVA_LIBRARY_PATH + "=";


}
