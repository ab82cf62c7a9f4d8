package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigIncludeContext;
import com.typesafe.config.ConfigIncluder;
import com.typesafe.config.ConfigIncluderClasspath;
import com.typesafe.config.ConfigIncluderFile;
import com.typesafe.config.ConfigIncluderURL;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOriginFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

/**
 * Some utility methods for tasks performed when working with Typesafe/HOCON Configs.
 *
 */
public class ConfigUtils {

	/**
	 * Gets a string from a {@link Config} at the given key value. If the value is missing, null will be returned.
	 * @param config the Config to get the string from
	 * @param path the key to find the value at
	 * @return the string value or null
	 */
	public static String getString(Config config, String path) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		// hasPath is false for a key set to null as well as for a missing key, so both return
		// null. A value of the wrong type still throws ConfigException.
		if (config.hasPath(path)) {
			return config.getString(path);
		}
		return null;
	}
	
	/**
	 * Gets a boolean from a {@link Config} at the given key value. If the value is missing, the default value given will be returned.
	 * @param config the Config to get the string from
	 * @param path the key to find the value at
	 * @param defaultValue the default value to return
	 * @return the boolean value or default value
	 */
	public static boolean getBoolean(Config config, String path, boolean defaultValue) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		if (config.hasPath(path)) {
			return config.getBoolean(path);
		}
		return defaultValue;
	}
	
	/**
	 * Gets a integer from a {@link Config} at the given key value. If the value is missing, the default value given will be returned.
	 * @param config the Config to get the string from
	 * @param path the key to find the value at
	 * @param defaultValue the default value to return
	 * @return the integer value or default value
	 */
	public static int getInt(Config config, String path, int defaultValue) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		if (config.hasPath(path)) {
			// A present value that is not a number, or does not fit in an int, throws rather than
			// falling back to defaultValue.
			return config.getInt(path);
		}
		return defaultValue;
	}
	
	/**
	 * Gets a {@link Config} from a {@link Config} at the given key value. If the value is missing, null will be returned.
	 * @param config the Config to get the value from
	 * @param path the key to find the value at
	 * @return the Config value or null
	 */
	public static Config getConfig(Config config, String path) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		if (config.hasPath(path)) {
			return config.getConfig(path);
		}
		return null;
	}

	/**
	 * Gets a {@link ConfigValue} from a {@link Config} at the given key value. If the value is missing, null will be returned.
	 * @param config the Config to get the value from
	 * @param path the key to find the value at
	 * @return the ConfigValue or null
	 */
	public static ConfigValue getConfigValue(Config config, String path) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		if (config.hasPath(path)) {
			return config.getValue(path);
		}
		return null;
	}
	
	/**
	 * Gets a list of strings from a {@link Config} at the given key value. If the value is missing, null will be returned.
	 * @param config the Config to get the list from
	 * @param path the key to find the list at
	 * @return the list of string values or null
	 */
	public static List<String> getStringList(Config config, String path) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		if (config.hasPath(path)) {
			return config.getStringList(path);
		}
		return null;
	}
	
	/**
	 * Get a list of {@link Config} from a {@link Config} at the given key value. If the value is missing, null will be returned.
	 * @param config the Config to get the list from
	 * @param path the key to find the list at
	 * @return the list of Config values or null
	 */
	public static List<? extends Config> getConfigList(Config config, String path) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("path",path);
		if (config.hasPath(path)) {
			return config.getConfigList(path);
		}
		return null;
	}
	
	/**
	 * Parse HOCON from a {@link Reader}, with improved error handling.
	 * 
	 * @param reader a Reader with the HOCON source
	 * @return the {@link Config} built from the parsed HOCON
	 * @throws ConfigException if the HOCON could not be parsed
	 */
	public static Config parseReader(Reader reader) throws ConfigException {
		BasicUtils.assertNotNull("reader", reader);
		
		// The default parse options keep the library's includer, so includes are honoured here,
		// unlike the three-argument overload.
		return parseReader(reader, ConfigParseOptions.defaults());
	}
	
	/**
	 * Parse HOCON from a {@link Reader}, with improved error handling.
	 * 
	 * @param reader a Reader with the HOCON source
	 * @param resourceType the kind of resource being parsed
	 * @param resourceDesc the description of the resource being parsed
	 * @return the {@link Config} built from the parsed HOCON
	 * @throws ConfigException if the HOCON could not be parsed
	 */
	public static Config parseReader(Reader reader, String resourceType, String resourceDesc) throws ConfigException {
		BasicUtils.assertNotNull("reader", reader);
		BasicUtils.assertNotNull("resourceType", resourceType);
		BasicUtils.assertNotNull("resourceDesc", resourceDesc);
		
		// The constructor order is (origin, resource), so resourceDesc becomes the origin
		// description and resourceType is named in the "not supported" messages. Every include in
		// the source fails with ConfigException.BadValue.
		ConfigParseOptions cpo = defaultConfigParseOptions(ConfigSyntax.CONF, new DisabledIncluder(resourceDesc, resourceType), resourceDesc);
		return parseReader(reader, cpo);
	}
	
	/**
	 * Parse HOCON from a {@link Reader}, with improved error handling.
	 * 
	 * @param reader a Reader with the HOCON source
	 * @param cpo the ConfigParseOptions for the parse
	 * @return the {@link Config} built from the parsed HOCON
	 * @throws ConfigException if the HOCON could not be parsed
	 */
	public static Config parseReader(Reader reader, ConfigParseOptions cpo) throws ConfigException {
		BasicUtils.assertNotNull("reader", reader);
		BasicUtils.assertNotNull("cpo", cpo);
		
		// Every character the parser reads is copied into sr, so that on a parse error the
		// offending source line can be recovered and added to the message.
		StringAccumulatingReader sr = new StringAccumulatingReader(reader);
		try {
			return ConfigFactory.parseReader(sr, cpo);
		}
		catch (ConfigException e)
		{
			// get line text where error occurred, for context exception
			String lineText = (e.origin() == null) ? null : sr.getTextAtLine(e.origin().lineNumber());
			
			// This only clears the accumulated text. The wrapped reader is not closed, so it stays
			// owned by the caller.
			sr.close();
			if (lineText != null && lineText.length() > 0) {
				// just modify message, and rethrow
				String msg;
				// A ConfigException built with an origin prefixes its message with "description:
				// ". The prefix is stripped here so it does not appear twice on the rethrown
				// exception. With description "app.conf: 3" and message "app.conf: 3: Expecting
				// end", msg becomes "Expecting end"; the 2 is the length of ": ".
				if (e.origin() != null && e.origin().description() != null && e.getMessage().startsWith(e.origin().description() + ": ")) {
					msg = e.getMessage().substring(e.origin().description().length() + 2);
				}
				else {
					msg = e.getMessage();
				}
				// Any ConfigException subtype is rethrown as ConfigException.Parse with the line
				// text appended. The original exception is kept as the cause.
				throw new ConfigException.Parse(e.origin(),
						msg + MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_CONTEXT_TEXT, lineText),
						e);
			}
			
			// no line text available for context, just rethrow
			throw e;
		}
	}
	
	/**
	 * Append to a config path with a series of keys, although no quoting will be applied. If
	 * the keys contain characters that must be quoted, use appendToPath() instead.
	 *  
	 * @param path the base path to append to (may be null or empty)
	 * @param keys the keys to append
	 * @return the modified path
	 */
	public static String appendToPathWithoutQuoting(String path, String... keys) {
		
		if (keys.length == 0) {
			throw new IllegalArgumentException(UtilMessageBundle.CONFIG_UTILS_NO_KEYS);
		}
		
		StringBuilder sb = new StringBuilder();
		if (!BasicUtils.isEmpty(path)) {
			sb.append(path);
			sb.append('.');
		}
		
		for (String key : keys) {
			// An empty key would produce an empty path element such as "a..b", so it is rejected.
			// A null key throws NullPointerException.
			if (key.length() == 0) {
				throw new IllegalArgumentException(UtilMessageBundle.CONFIG_UTILS_EMPTY_KEY);
			}
			else {
				sb.append(key);
			}
			sb.append('.');
		}
		// Removes the trailing '.' left by the loop. keys is non-empty, so there is always one to
		// remove: path "a" with keys "b","c" builds "a.b.c." and returns "a.b.c".
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * Append to a config path with a series of keys.
	 *  
	 * @param path the base path to append to (may be null or empty)
	 * @param keys the keys to append
	 * @return the modified path
	 */
	public static String appendToPath(String path, String... keys) {
		
		if (keys.length == 0) {
			throw new IllegalArgumentException(UtilMessageBundle.CONFIG_UTILS_NO_KEYS);
		}
		
		StringBuilder sb = new StringBuilder();
		if (!BasicUtils.isEmpty(path)) {
			sb.append(path);
			sb.append('.');
		}
		
		for (String key : keys) {
			if (key.isEmpty()) {
				throw new IllegalArgumentException(UtilMessageBundle.CONFIG_UTILS_EMPTY_KEY);
			}
			else if (key.indexOf('.') != -1) {
				sb.append(BasicUtils.quoteKey(key));
			}
			else {
				sb.append(key);
			}
			sb.append('.');
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * Render a {@link Config} to a {@link PrintStream}.
	 *  
	 * @param config the config to render
	 * @param ps the PrintStream to render to
	 */
	public static void renderConfig(Config config, PrintStream ps) {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("ps", ps);
		
		// The output is formatted HOCON without comments or origin comments, so it does not show
		// where values came from.
		ConfigRenderOptions cro = ConfigRenderOptions.defaults()
				.setComments(false)
				.setFormatted(true)
				.setOriginComments(false)
				.setJson(false);
		ps.print(config.root().render(cro));
	}
	
	/**
	 * Render a {@link Config} to a {@link Writer}.
	 *  
	 * @param config the config to render
	 * @param writer the Writer to render to
	 * @throws IOException if an I/O error occurred writing
	 */
	public static void renderConfig(Config config, Writer writer) throws IOException {
		BasicUtils.assertNotNull("config", config);
		BasicUtils.assertNotNull("writer", writer);
		
		ConfigRenderOptions cro = ConfigRenderOptions.defaults()
				.setComments(false)
				.setFormatted(true)
				.setOriginComments(false)
				.setJson(false);
		writer.write(config.root().render(cro));
	}
	
	/**
	 * Tests (recursively) two {@link ConfigObject} for equality, treating missing values
	 * in either object the same as null values in the other.
	 *   
	 * @param a object a
	 * @param b object b
	 * @return true if the objects are equal, false otherwise
	 */
	public static boolean equalsMissingIsNull(ConfigObject a, ConfigObject b) {
		
		BasicUtils.assertNotNull("a", a);
		BasicUtils.assertNotNull("b", b);
		
		// Identity short-cut; recursion also reaches it when nested values are shared.
		if (a == b) {
			return true;
		}
		
		// if a value in a is null but missing in b (or vice versa) its ok
		for (String aKey : a.keySet()) {
			ConfigValue aValue = a.get(aKey);
			ConfigValue bValue = b.get(aKey);
			// A key passes if it is null in a and absent in b, or if both sides are objects or
			// both are lists that match recursively, or if the values are plainly equal. An absent
			// b value against a non-null a value falls through to equals(null), which is false.
			if ((aValue.valueType().equals(ConfigValueType.NULL) && bValue == null)
					|| (aValue.valueType().equals(ConfigValueType.OBJECT) && bValue != null && bValue.valueType().equals(ConfigValueType.OBJECT) && equalsMissingIsNull((ConfigObject) aValue, (ConfigObject) bValue))
					|| (aValue.valueType().equals(ConfigValueType.LIST) && bValue != null && bValue.valueType().equals(ConfigValueType.LIST) && equalsMissingIsNull((ConfigList) aValue, (ConfigList) bValue))
					|| (aValue.equals(bValue))) {
				continue;
			}
			return false;
		}
		
		// Keys present in both objects were compared in the first loop. Only keys absent from a
		// remain, and each must hold null in b.
		for (String bKey : b.keySet()) {
			ConfigValue bValue = b.get(bKey);
			ConfigValue aValue = a.get(bKey);
			if (aValue == null && !bValue.valueType().equals(ConfigValueType.NULL)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Tests (recursively) two {@link ConfigList} for equality, treating missing values
	 * in either object the same as null values in the other.
	 *   
	 * @param a list a
	 * @param b list b
	 * @return true if the lists are equal, false otherwise
	 */
	public static boolean equalsMissingIsNull(ConfigList a, ConfigList b) {
		
		BasicUtils.assertNotNull("a", a);
		BasicUtils.assertNotNull("b", b);
		
		if (a == b) {
			return true;
		}
		
		// Missing-is-null does not apply to list elements. Lists must have the same length and are
		// compared position by position.
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); ++i) {
			ConfigValue aValue = a.get(i);
			ConfigValue bValue = b.get(i);
			
			// lists assumed to be in the same order (aka, index 4 in both lists is the same)
			if ((aValue.valueType().equals(ConfigValueType.OBJECT) && bValue.valueType().equals(ConfigValueType.OBJECT) && equalsMissingIsNull((ConfigObject) aValue, (ConfigObject) bValue))
					|| (aValue.valueType().equals(ConfigValueType.LIST) && bValue.valueType().equals(ConfigValueType.LIST) && equalsMissingIsNull((ConfigList) aValue, (ConfigList) bValue))
					|| (aValue.equals(bValue))) {
				continue;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Get {@link ConfigResolveOptions} with the recommended defaults as: <br>
	 * <br>
	 * allowUnresolved      = false <br>
	 * useSystemEnvironment = false
	 * 
	 * @return default resolve options
	 */
	public static ConfigResolveOptions defaultConfigResolveOptions() {
		// Substitutions are not looked up in environment variables, and any unresolved
		// substitution fails resolution.
		return ConfigResolveOptions.defaults()
				.setAllowUnresolved(false)
				.setUseSystemEnvironment(false);
	}

	/**
	 * Get {@link ConfigParseOptions} with the recommended defaults as: <br>
	 * <br>
	 * allowMissing   = false
	 * 
	 * @return default parse options
	 * @param wantSyntax the syntax to parse with
	 * @param includer the includer to use
	 * @param originDesc the origin description
	 */
	public static ConfigParseOptions defaultConfigParseOptions(ConfigSyntax wantSyntax, ConfigIncluder includer, String originDesc) {
		// allowMissing false makes a missing source raise an error instead of yielding an empty
		// Config.
		return ConfigParseOptions.defaults()
				.setAllowMissing(false)
				.setSyntax(wantSyntax)
				.setIncluder(includer)
				.setOriginDescription(originDesc);
	}
	
	/**
	 * The mark position is held as an index into the accumulated text. A reset then drops
	 * characters that will be read again, so they are not recorded twice.
	 */
	static final class StringAccumulatingReader extends FilterReader {
		private final StringBuilder accumulated = new StringBuilder();
		private int mark = 0;

		StringAccumulatingReader(Reader reader) {
			super(reader);
		}

		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c != -1) {
				// read() returns -1 at end of stream, and that value is never recorded as a
				// character.
				accumulated.append((char)c);
			}
			return c;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int n = super.read(cbuf, off, len);
			if (n != -1) {
				accumulated.append(cbuf, off, n);
			}
			return n;
		}

		@Override
		public void mark(int readAheadLimit) throws IOException {
			in.mark(readAheadLimit);
			mark = accumulated.length();
		}

		@Override
		public void reset() throws IOException {
			in.reset();
			accumulated.setLength(mark);
			mark = 0;
		}

		@Override
		public void close() {
			accumulated.setLength(0);
			mark = 0;
		}

		/**
		 * Get the text at the specific line number
		 * @param lineNumber count from 1
		 * @return the text of the specific line or null if
		 *   lineNumber <= 0 or if no accumulated text exists
		 *   at that line.
		 */
		String getTextAtLine(int lineNumber) {
			// ConfigOrigin.lineNumber() returns -1 when no line is known, and that lands here.
			if (lineNumber <= 0) {
				return null;
			}

			int lineCount = 1;
			int lineStartIdx = 0;
			for (int i = 0; i < accumulated.length(); i++) {
				if (accumulated.charAt(i) == '\n') {
					if (lineCount == lineNumber) {
						return accumulated.substring(lineStartIdx, i);
					}
					lineStartIdx = i + 1;
					lineCount++;
				}	
			}
			
			// handle last line, if no newline terminator
			if (lineCount == lineNumber) {				
				return accumulated.substring(lineStartIdx);
			}
			else {
				return null;
			}
		}
	}


	/**
	 * A ConfigIncluder that disables all includes: every include request fails with a
	 * {@link ConfigException.BadValue}. This is intended to avoid non-simple data from
	 * reaching clients that may not be able to handle the data.
	 *
	 */
	public static class DisabledIncluder implements ConfigIncluder, ConfigIncluderFile, ConfigIncluderClasspath, ConfigIncluderURL {

		private ConfigIncluder fallback;
		private final String includingOriginDesc;
		private final String includingResourceDesc;

		public DisabledIncluder(String includingOriginDesc, String includingResourceDesc) {
			this.includingOriginDesc = includingOriginDesc;
			this.includingResourceDesc = includingResourceDesc;
		}
		
		@Override
		public ConfigIncluder withFallback(ConfigIncluder fallback) {
			// The first call stores the fallback on this instance too and returns a copy holding
			// it. Later calls ignore their argument and return this.
			if (this.fallback == null) {
				this.fallback = fallback;
				DisabledIncluder returnedValue = new DisabledIncluder(includingOriginDesc, includingResourceDesc);
				returnedValue.fallback = this.fallback;
				return returnedValue;
			}
			return this;
		}

		@Override
		public ConfigObject includeResources(ConfigIncludeContext ctx, String what) throws ConfigException {
			throw new ConfigException.BadValue(
					ConfigOriginFactory.newSimple(includingOriginDesc),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_RESOURCE_INCLUDE_NOT_SUPPORTED, includingResourceDesc));
		}

		@Override
		public ConfigObject includeFile(ConfigIncludeContext ctx, File what) throws ConfigException {
			throw new ConfigException.BadValue(
					ConfigOriginFactory.newSimple(includingOriginDesc),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_FILE_INCLUDE_NOT_SUPPORTED, includingResourceDesc));
		}

		@Override
		public ConfigObject includeURL(ConfigIncludeContext ctx, URL what) throws ConfigException {
			throw new ConfigException.BadValue(
					ConfigOriginFactory.newSimple(includingOriginDesc),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_URL_INCLUDE_NOT_SUPPORTED, includingResourceDesc));
		}

		@Override
		public ConfigObject include(ConfigIncludeContext ctx, String what) throws ConfigException {
			throw new ConfigException.BadValue(
					ConfigOriginFactory.newSimple(includingOriginDesc),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what),
					MessageFormat.format(UtilMessageBundle.CONFIG_UTILS_INCLUDE_NOT_SUPPORTED, includingResourceDesc));
		}
	}
}
