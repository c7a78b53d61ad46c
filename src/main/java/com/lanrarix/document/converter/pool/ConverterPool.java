package com.lanrarix.document.converter.pool;

import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.util.Configuration;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ConverterPool
{
	private static final Logger logger = LogManager.getLogger(ConverterPool.class);

	private static final String NAME_ATTR = "name";
	private static final String DESCRIPTION_ATTR = "description";
	private static final String ENABLE_IF_SYS_PROP_ATTR = "enableOnlyIfSysPropSet";

	private static final String OFFICE_CONVERTER_CLASS_ATTR = "officeConverterClass";

	private static final String PATH_ATTR = "path";
	private static final String HOSTNAME_ATTR = "hostname";
	private static final String PORT_ATTR = "port";

	private static final String SSL_PROTOCOL_ATTR = "sslProtocol";
	private static final String SSL_TRUST_STORE_ATTR = "sslTrustStore";
	private static final String SSL_TRUST_STORE_PW_ATTR = "sslTrustStorePw";

	private static final String COUNT_ATTR = "count";

	public static final String PROPERTY_POOL_CONFIG_RESOURCE = "lanrarix.document.converter.pool.config.resource";
	public static final String PROPERTY_POOL_CONFIG_OVERRIDE = Configuration.P_CONVERTER_POOL_CONFIG;

	private static final String EMBEDDED_TYPE = "embedded";
	private static final String REMOTE_TYPE = "remote";

	private static final String LOCAL_OPENOFFICE_CLASS_NAME =
			"com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";
	private static final String REMOTE_GATEWAY_CLASS_NAME = "com.lanrarix.document.converter.RemoteConverterGateway";

	private static final String REMOTE_GATEWAY_CLASS_FQN = "com.lanrarix.document.converter.RemoteConverterGateway";
	private static final String LOCAL_OPENOFFICE_CLASS_FQN =
			"com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";

	/**
	 * The single instance.
	 */
	private static ConverterPool instance = null;

	/**
	 * The name of the plain "manufactured" default group
	 */
	public static final String MANUFACTURED_DEFAULT_GROUP_NAME = "default";

	/**
	 * Control for enabling remote converter management
	 */
	private final boolean remoteManagementEnabled =
			DMProperties.getBoolean("lanrarix.converter.pool.remote.management.enabled", true);

	/**
	 * Each ConverterPool can return a default group of converters when no group is specified when calling
	 * {@link #getConverter()}.
	 */
	private String defaultGroupName = null;

	/**
	 * The configuration file location for the pool
	 */
	private String configSource = null;

	/**
	 * The thread responsible for repairing broken converters
	 */
	private ConverterPoolRepairer poolRepairer;

	/**
	 * The thread responsible for keeping remote converters alive
	 */
	private ConverterPoolKeepAlive keepAlive;

	/**
	 * Map of ConverterPoolGroups, keyed by name
	 */
	private Map groups;

	/**
	 * The number of converters launched, for use in getConverterCount()
	 */
	private int converterCount = 0;

	/**
	 * Static method to initialise an instance, using inputs from related config properties
	 * 
	 * @param maxConverters the maximum number of converters to start from an override configuration; negative for no
	 *        limit
	 */
	public static void initialise(final int maxConverters) throws ConverterPoolException
	{
		String resource = DMProperties.getString(PROPERTY_POOL_CONFIG_OVERRIDE);
		String configuredConfigResource = DMProperties.getString(PROPERTY_POOL_CONFIG_RESOURCE);

		try
		{
			ConverterPoolConfigOverride override = null;
			if (!StringUtilities.isEmpty(resource))
			{
				override = ConverterPoolConfigOverride.parse(resource);
			}
			// A resource-path override replaces the XML config resource and is then discarded, so
			// the pool loads from XML instead of building an override group.
			if (override != null && override.isResourcePath())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Override resource:" + resource);
				}
				configuredConfigResource = resource;
				resource = null;
				override = null;
			}
			instance = new ConverterPool(configuredConfigResource, override, maxConverters);
		}
		catch (ConverterPoolException t)
		{
			throw t;
		}
		catch (RuntimeException t)
		{
			throw new ConverterPoolException("An error occurred initializing the converter pool:" + t.getMessage(), t);
		}
	}

	/**
	 * Private constructor, enforcing the singleton pattern.
	 * 
	 * @param configResource
	 * @param override
	 * @param maxConverters the maximum number of converters to start from an override configuration; negative for no
	 *        limit
	 */
	private ConverterPool(final String configResource, final ConverterPoolConfigOverride override,
			final int maxConverters) throws ConverterPoolException
	{
		configSource = configResource;
		ConverterPoolConfig config = null;
		boolean initialised = false;
		// A bad override is logged and the XML file is used instead; only ConverterPoolException
		// falls back, other runtime errors go to initialise().
		if (override != null)
		{
			try
			{
				logger.debug("Using overriding values for converter pool from property " + PROPERTY_POOL_CONFIG_OVERRIDE
						+ "=[" + override.getOriginalSpec() + "]");
				config = loadOverrideConfig(override, maxConverters);
				initialised = true;
			}
			catch (ConverterPoolException bcex)
			{
				logger.error("An error occurred using override values (property \"" + PROPERTY_POOL_CONFIG_OVERRIDE
						+ "\" is not set properly).  Using XML file instead.", bcex);
			}
		}
		if (!initialised)
		{
			config = loadXMLConfig(configResource);
		}
		// A null config (XML parse failure) or one with no groups is rejected, so a pool with no
		// groups is never created.
		if (config != null && config.groups.size() != 0)
		{
			defaultGroupName = config.defaultGroupName;
			final ArrayList groupConfigs = config.groups;
			groups = new HashMap();

			/*
			 * The default group, if specified
			 */
			boolean ok = false;
			ConverterPoolGroup group;
			for (Iterator iter = groupConfigs.iterator(); iter.hasNext();)
			{
				group = (ConverterPoolGroup) iter.next();
				if (group.getGroupName().equals(defaultGroupName))
				{
					ok = true;
				}
				groups.put(group.getGroupName(), group);
			}

			// If the named default group is absent or disabled, the first configured group is also
			// registered under the default name, so the default lookup never misses.
			if (!ok)
			{
				// groupConfigs is non-empty here, so get(0) always exists.
				groups.put(defaultGroupName, groupConfigs.get(0));
				logger.warn("Your default group \"" + defaultGroupName
						+ "\" for the converter pool is not configured/enabled.  " + "Default group set to first active:"
						+ ((ConverterPoolGroup) groups.get(defaultGroupName)).getGroupName());
			}
			else
			{
				logger.debug("Default converter group:"
						+ ((ConverterPoolGroup) groups.get(defaultGroupName)).getGroupName());
			}

			/*
			 * Start the threads to poll and heartbeat the servers
			 */
			poolRepairer = new ConverterPoolRepairer(groups);
			// The keep-alive thread exists only when remote management is enabled; keepAlive stays
			// null otherwise and shutdownInstance() checks for that.
			if (remoteManagementEnabled)
			{
				keepAlive = new ConverterPoolKeepAlive(groups);
			}
		}
		else
		{
			throw new IllegalArgumentException("Converter pool configuration is empty");
		}
	}

	/**
	 * <p>
	 * Gets an OpenOffice.org converter from the pool.
	 * </p>
	 * <p>
	 * This method will block until a converter is available. The converter MUST be returned to the pool once no longer
	 * required.
	 * </p>
	 */
	public static DocumentFormatConverter getConverter() throws ConverterPoolException
	{

		try
		{
			return getConverter(true);
		}
		catch (NoConvertersRunningException e)
		{
			throw new ConverterPoolException(e);
		}
	}

	/**
	 * <p>
	 * Gets an OpenOffice.org converter from the default group of the pool.
	 * </p>
	 * <p>
	 * See {@link #getConverter(String, boolean)}. The converter MUST be returned to the pool once no longer required.
	 * </p>
	 * 
	 * @param allowWait
	 */
	public static DocumentFormatConverter getConverter(final boolean allowWait) throws ConverterPoolException,
			NoConvertersRunningException
	{
		return getConverter(null, allowWait);
	}

	/**
	 * Retrieves a ConverterPoolGroup based on a groupName, otherwise uses the default group (if no group is explicitly
	 * specified).
	 * 
	 * @param groupName
	 * @throws ConverterPoolException
	 */
	private static ConverterPoolGroup getGroup(final String groupName) throws ConverterPoolException
	{
		if (instance == null)
		{
			throw new ConverterPoolException("Pool failed to initialize");
		}
		else
		{
			final ConverterPoolGroup group =
					(ConverterPoolGroup) instance.groups.get(groupName == null ? instance.defaultGroupName : groupName);
			if (group == null)
			{
				String message;
				if (groupName == null)
				{
					message = "No default group has been specified";
				}
				else
				{
					message = "Specified group is not known:" + groupName;
				}
				throw new ConverterPoolException(message);
			}
			return group;
		}
	}

	/**
	 * See {@link #getConverter(String, boolean)}.
	 * 
	 * @param groupName
	 */
	public static DocumentFormatConverter getConverter(final String groupName) throws ConverterPoolException
	{

		try
		{
			return getConverter(groupName, true);
		}
		catch (NoConvertersRunningException e)
		{
			throw new ConverterPoolException(e);
		}
	}

	/**
	 * Gets a converter from the specified group, or the default group if the group name is null.
	 * 
	 * @param allowWait
	 * @param groupName
	 * 
	 * @return a converter
	 * @throws NoConvertersRunningException when allowWait is FALSE and no Converters are running, ie use
	 *         hasOnlineConverters(), for a pre-check on this
	 */
	public static DocumentFormatConverter getConverter(final String groupName, final boolean allowWait)
			throws ConverterPoolException, NoConvertersRunningException
	{
		if (instance == null)
		{
			throw new ConverterPoolException("Pool failed to initialize");
		}
		else
		{
			final ConverterPoolGroup group = getGroup(groupName);
			// With allowWait false the call fails fast when no converter is online; with true it
			// may block in the group until one is free.
			if (allowWait || group.hasOnlineConverters())
			{
				return group.getConverterFromPool();
			}
			else
			{
				throw new NoConvertersRunningException("No functioning converters present for group: "
						+ (groupName == null ? instance.defaultGroupName : groupName) + " and allowWait is false.");
			}
		}
	}

	/**
	 * Returns a converter to the pool for re-use. Converters not obtained from this pool are ignored.
	 */
	private void returnConverterToPool(final DocumentFormatConverter converter, final boolean waitForSlot)
	{
		if (converter == null)
		{
			return;
		}
		// Only ConverterInstance objects know their group; any other converter is logged and
		// dropped.
		if (!(converter instanceof ConverterInstance))
		{
			logger.warn("Unknown converter returned to pool.  Ignored");
		}
		else
		{
			// Module timing is cleared before the converter is handed back so the next borrower
			// starts without it.
			converter.setModuleTiming(null);
			((ConverterInstance) converter).getPoolGroup().returnConverterToPool(converter, waitForSlot);
		}
	}

	/**
	 * Return a converter
	 */
	public static void returnConverter(final DocumentFormatConverter converter, final boolean waitForSlot)
	{
		if (instance != null)
		{
			instance.returnConverterToPool(converter, waitForSlot);
		}
	}

	/**
	 * <p>
	 * Used to ascertain if any converters are running in the default group.
	 * </p>
	 * 
	 * @return false if the pool is not initialized
	 * @throws ConverterPoolException if there is no default group.
	 */
	public static boolean hasOnlineConverters() throws ConverterPoolException
	{
		// An uninitialised pool reports false instead of throwing.
		return instance == null ? false : hasOnlineConverters(instance.defaultGroupName);
	}

	/**
	 * <p>
	 * Used to ascertain if any converters are running in the specified group, or the default group if null.
	 * </p>
	 * 
	 * @throws ConverterPoolException if the pool is not initialized or there is no specified group.
	 * @return true if at least one converter is running in the specified group (or the default group, if specified
	 *         null).
	 */
	public static boolean hasOnlineConverters(final String groupName) throws ConverterPoolException
	{
		return getOnlineConverterCount(groupName) > 0;
	}

	/**
	 * <p>
	 * Gets the number of converters actually running in the default group, since pluggable converters and remote
	 * management can change the status at runtime
	 * </p>
	 * 
	 * @throws ConverterPoolException if the pool is not initialized or there is no default group.
	 */
	public static int getOnlineConverterCount() throws ConverterPoolException
	{
		return getOnlineConverterCount(null);
	}

	/**
	 * Gets the number of converters actually running in the given group, since pluggable converters and remote
	 * management can change the status at runtime
	 * 
	 * @param groupName the group for which the status is required
	 * @throws ConverterPoolException if the pool is not initialized or there is no specified group.
	 */
	public static int getOnlineConverterCount(final String groupName) throws ConverterPoolException
	{
		return getGroup(groupName).getOnlineConverterCount();
	}

	public static ConverterPoolGroupStatus getGroupStatus() throws ConverterPoolException
	{
		return getGroupStatus(null);
	}

	/**
	 * Get status summary for the specified group
	 */
	public static ConverterPoolGroupStatus getGroupStatus(final String groupName) throws ConverterPoolException
	{
		return getGroup(groupName).getGroupStatus();
	}

	/**
	 * <p>
	 * Release this Converter pool, shutting down any running converters.
	 * </p>
	 */
	public static void release()
	{
		if (instance != null)
		{
			instance.shutdownInstance();
			instance = null;
		}
	}

	/**
	 * Get the current number of converters
	 * 
	 * @return no of converters, or -1 if pool not configured
	 */
	public static int getConverterCount()
	{
		return instance == null ? -1 : instance.converterCount;
	}

	/**
	 * Shuts down all ConverterPoolGroups, terminating any running OOo instances.
	 */
	public void shutdownInstance()
	{
		if (groups == null)
		{
			return;
		}
		// The map is copied and the field cleared first, so concurrent lookups see no groups while
		// each group shuts down; the threads are stopped afterwards.
		final HashMap groupsHM = new HashMap(groups);
		groups.clear();
		groups = null;
		for (Iterator iter = groupsHM.values().iterator(); iter.hasNext();)
		{
			((ConverterPoolGroup) iter.next()).shutdown();
		}
		if (poolRepairer != null)
		{
			poolRepairer.stop();
			poolRepairer = null;
		}
		if (keepAlive != null)
		{
			keepAlive.stop();
			keepAlive = null;
		}
	}

	/**
	 * static method to return a String of the Converter Version Note: this uses a Converter from the pool, then it is
	 * immediately returned
	 * 
	 * @return converter version
	 */
	public static String getConverterVersion()
	{
		String version = null;
		if (instance != null)
		{
			DocumentFormatConverter conv = null;
			try
			{
				conv = getConverter();
				version = conv.getVersion();
			}
			catch (ConverterPoolException e)
			{
				logger.debug("Failed to obtain Converter Version", e);
			}
			finally
			{
				// Runs even when getConverter() failed; returnConverter ignores a null converter.
				returnConverter(conv, false);
			}
		}
		return version;
	}

	/**
	 * Loads the override values for the converter pool groups/instances - will be one group with specified no. of
	 * instances if local, otherwise one instance per remote spec
	 * 
	 * @param override - ConverterPoolConfigOverride contains the detail specified on property string
	 * @param maxConverters the maximum number of local converters to start; negative for no limit
	 */
	private ConverterPoolConfig loadOverrideConfig(final ConverterPoolConfigOverride override, final int maxConverters)
			throws ConverterPoolException
	{
		ConverterPoolGroup group = null;
		group = new ConverterPoolGroup("default", "Single overriding group.");
		if (override.isEmbeddedCount())
		{
			int maxLocal = override.getEmbeddedCount();
			// An embedded count of 0 is rejected; any other count below 1 means "use
			// maxConverters", capped at 99 (99 when maxConverters sets no limit).
			if (maxLocal == 0)
			{
				throw new ConverterPoolException("Override configuration is not valid: maxConverters ==0");
			}
			if (maxLocal < 1)
			{
				maxLocal = maxConverters < 0 ? 99 : Math.min(maxConverters, 99);
			}
			final String exeName = PlatformUtilities.isWindows() ? "soffice.exe" : "soffice";
			ConverterInstance converterInstance = null;
			for (int i = 0; i < maxLocal; i++)
			{
				// converterCount is pool-wide, so the limit counts every converter launched so
				// far, not just this loop's.
				if (maxConverters > -1 && converterCount >= maxConverters)
				{
					logger.info("Maximum converters launched:" + converterCount);
					break;
				}
				converterInstance =
						new ConverterInstance(new ConverterPoolProperties(exeName, LOCAL_OPENOFFICE_CLASS_FQN, null),
								i == 0);

				plugConverterInstance(converterInstance, group);
				converterCount++;
			}
		}
		else
		{
			final ConverterPoolConfigOverride.RemoteSpec[] specs = override.getRemoteSpec();
			ConverterInstance converterInstance = null;
			for (int i = 0; i < specs.length; i++)
			{
				converterInstance =
						new ConverterInstance(new ConverterPoolProperties(specs[i].getHost(), specs[i].getPort(), specs[i]
								.getSslSettings(), REMOTE_GATEWAY_CLASS_FQN, null), i == 0);

				plugConverterInstance(converterInstance, group);
				converterCount++;
			}
		}
		final ConverterPoolConfig config = new ConverterPoolConfig();
		config.defaultGroupName = "default";
		config.groups = new ArrayList(1);
		config.groups.add(group);

		logger.debug("Launched converter pool group with " + converterCount + " instances of a total allowed:"
				+ (maxConverters < 1 ? "unlimited" : String.valueOf(maxConverters)));
		return config;
	}

	/**
	 * Helper for loading the config from an XML file.
	 * 
	 * @param configResource the path of the XML file to load from the classpath.
	 */
	private ConverterPoolConfig loadXMLConfig(final String configResource)
	{
		InputStream inStream = null;
		ArrayList groups = null;
		String defaultGroupName = null;
		if (configResource == null)
		{
			throw new IllegalStateException(
					"There is no converter pool configuration specified.  Make sure your lanrarix.properties "
							+ "(or System properties) specifies \"" + PROPERTY_POOL_CONFIG_RESOURCE + "\"");
		}
		inStream = getClass().getClassLoader().getResourceAsStream(configResource);
		if (inStream == null)
		{
			throw new IllegalStateException("Unable to load resource config: " + configResource);
		}
		else
		{
			try
			{
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				// external entities are not needed in the pool configuration
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final DocumentBuilder builder = factory.newDocumentBuilder();
				final Document doc = builder.parse(inStream);
				final NodeList poolNodes = doc.getElementsByTagName("converter-pool");

				// Only the first converter-pool element is read; if there is none, poolNode is
				// null and getAttribute fails with a runtime error.
				final Node poolNode = poolNodes.item(0); // just the 1st pool
				defaultGroupName = getAttribute(poolNode, "defaultGroup");

				final ConverterPoolProperties props = new ConverterPoolProperties();

				props.setOfficeConverterClass(getConverterClassFor(getAttribute(poolNode, OFFICE_CONVERTER_CLASS_ATTR)));

				if (!StringUtilities.isEmpty(getAttribute(poolNode, SSL_PROTOCOL_ATTR)))
				{

					final File sslTrustStore =
							StringUtilities.isEmpty(getAttribute(poolNode, SSL_TRUST_STORE_ATTR)) ? null : new File(
									getAttribute(poolNode, SSL_TRUST_STORE_ATTR));
					final char[] sslTrustStorePw =
							StringUtilities.isEmpty(getAttribute(poolNode, SSL_TRUST_STORE_PW_ATTR)) ? null
									: getAttribute(poolNode, SSL_TRUST_STORE_PW_ATTR).toCharArray();
					props.setSslSettings(new SSLClientSocketSettings(getAttribute(poolNode, SSL_PROTOCOL_ATTR), null, 0,
							null, null, null, null, sslTrustStore, sslTrustStorePw, null, null));
				}

				final NodeList nodeList = doc.getElementsByTagName("group");
				final SSLClientSocketSettings defaultSSLSettings = SSLClientSocketSettings.nonSecure();

				for (int i = 0; i < nodeList.getLength(); i++)
				{
					final Node node = nodeList.item(i);

					final String groupName = getAttribute(node, NAME_ATTR);
					final String groupDesc = getAttribute(node, DESCRIPTION_ATTR);

					final String requiredEnablingSysProp = getAttribute(node, ENABLE_IF_SYS_PROP_ATTR);
					boolean enableGroup = true;
					boolean conditionalGroup = false;
					// A group with this attribute is disabled unless the system property named
					// before "=" is set to exactly the value after it.
					if (requiredEnablingSysProp != null && !"".equals(requiredEnablingSysProp.trim()))
					{
						// Specified, so in effect the group defaults to disabled
						enableGroup = false;
						conditionalGroup = true;
						final StringTokenizer st = new StringTokenizer(requiredEnablingSysProp.trim(), "=");
						final String key = st.nextToken();
						// Without an "=value" part the group stays disabled and an error is
						// logged.
						if (st.hasMoreTokens())
						{
							final String val = System.getProperty(key);
							if (val != null)
							{ // note that null would never match
								enableGroup = Equivalence.equivalentObjects(val, st.nextToken());
							}
						}
						else
						{
							logger
									.error("Group \""
											+ groupName
											+ "\" specifies an invalid value for "
											+ "\""
											+ ENABLE_IF_SYS_PROP_ATTR
											+ "\" "
											+ "(expected value of form key=value).  GROUP DISABLED");
						}
					}
					if (conditionalGroup)
					{
						logger.info("Converter Pool Group " + groupName + " is conditional ("
								+ requiredEnablingSysProp.trim() + "). Enabled ? " + enableGroup);
					}
					// conditionalGroup is true whenever enableGroup was set false, so this keeps
					// unconditional groups and conditional ones whose property matched.
					if (!conditionalGroup || enableGroup)
					{
						/*
						 * group properties start from the pool-level properties
						 */
						final ConverterPoolProperties groupProps = new ConverterPoolProperties(props);

						final String hostnameOverride = getAttribute(node, HOSTNAME_ATTR);
						groupProps.setOfficeConverterClass(getConverterClassFor(getAttribute(node,
								OFFICE_CONVERTER_CLASS_ATTR)));
						groupProps.setHostname(hostnameOverride);
						groupProps.setPort(getIntAttribute(node, PORT_ATTR));

						// An explicitly empty sslProtocol means non-secure; a missing one falls to
						// the derive branch with a null protocol.
						if ("".equals(getAttribute(node, SSL_PROTOCOL_ATTR)))
						{ // an empty protocol selects a non-secure connection
							groupProps.setSslSettings(defaultSSLSettings);
						}
						else
						{
							final File sslTrustStore =
									getAttribute(node, SSL_TRUST_STORE_ATTR) == null ? null : new File(
											getAttribute(node, SSL_TRUST_STORE_ATTR));

							final char[] sslTrustStorePw =
									StringUtilities.isEmpty(getAttribute(node, SSL_TRUST_STORE_PW_ATTR)) ? null
											: getAttribute(node, SSL_TRUST_STORE_PW_ATTR).toCharArray();

							groupProps.setSslSettings(SSLClientSocketSettings.derive(props.getSslSettings(),
									getAttribute(node, SSL_PROTOCOL_ATTR), null, null, null, null, null, null,
									sslTrustStore, sslTrustStorePw, null, null));
						}

						groupProps.setPath(getAttribute(node, PATH_ATTR));
						// With no defaultGroup attribute on the pool, the first enabled group
						// becomes the default.
						if (defaultGroupName == null)
						{
							logger.debug("Default converter group defaulted to:" + groupName);
							defaultGroupName = groupName;
						}

						final ConverterPoolGroup group = new ConverterPoolGroup(groupName, groupDesc);

						if (groups == null)
						{
							groups = new ArrayList();
						}

						groups.add(group);
						final NodeList children = node.getChildNodes();
						for (int j = 0; j < children.getLength(); j++)
						{
							Node child = children.item(j);
							if (child.getNodeType() == Node.ELEMENT_NODE)
							{

								final String countValue = getAttribute(child, COUNT_ATTR);
								if (countValue != null)
								{
									try
									{
										// Each converter is flagged true only when it is the first
										// launched in the whole pool, since converterCount carries
										// across groups.
										final int count = Integer.parseInt(countValue);
										final String exeName = PlatformUtilities.getExeName("soffice");
										for (int k = 0; k < count; k++)
										{
											final ConverterInstance converterInstance =
													new ConverterInstance(new ConverterPoolProperties(exeName,
															getConverterClassFor(getAttribute(child,
																	OFFICE_CONVERTER_CLASS_ATTR)), groupProps),
															(converterCount == 0));
											plugConverterInstance(converterInstance, group);

											converterCount++;
										}
									}
									catch (NumberFormatException nfex)
									{
										// A non-numeric count aborts loading with a runtime error,
										// which initialise() wraps; the failure is not confined to
										// this group.
										throw new IllegalStateException("Group \"" + groupName
												+ "\" specifies an invalid value for " + "\"" + COUNT_ATTR
												+ "\" which may be -1, 1, 2,...");
									}
								}
								else
								{
									// next check if single instance, local or remote
									final String pathOverride = getAttribute(child, PATH_ATTR);
									ConverterInstance converterInstance = null;
									// A path attribute makes a local instance; without it the
									// child is treated as remote by hostname and port.
									if (pathOverride != null)
									{
										converterInstance =
												new ConverterInstance(new ConverterPoolProperties(pathOverride,
														getConverterClassFor(getAttribute(child,
																OFFICE_CONVERTER_CLASS_ATTR)), groupProps),
														(converterCount == 0));
									}
									else
									{
										final String hostName = getAttribute(child, ConverterPool.HOSTNAME_ATTR);
										final Integer port = getIntAttribute(child, ConverterPool.PORT_ATTR);
										SSLClientSocketSettings instanceSSLSettings = defaultSSLSettings;
										if (!"".equals(getAttribute(child, SSL_PROTOCOL_ATTR)))
										{
											// there is a setting
											final String protocol =
													getAttribute(child, SSL_PROTOCOL_ATTR) == null ? null : getAttribute(child, SSL_PROTOCOL_ATTR);

											final File sslTrustStore =
													getAttribute(child, SSL_TRUST_STORE_ATTR) == null ? null : new File(
															getAttribute(child, SSL_TRUST_STORE_ATTR));
											final char[] sslTrustStorePw =
													StringUtilities.isEmpty(getAttribute(child,
															SSL_TRUST_STORE_PW_ATTR)) ? null : getAttribute(child,
															SSL_TRUST_STORE_PW_ATTR).toCharArray();
											instanceSSLSettings =
													SSLClientSocketSettings.derive(groupProps.getSslSettings(), protocol,
															hostName, port, null, null, null, null, sslTrustStore,
															sslTrustStorePw, null, null);
											// A named trust store that cannot be read aborts
											// loading with a FileNotFoundException, an IOException
											// that the catch below logs.
											validateInstanceSSLSettings(instanceSSLSettings);
										}
										converterInstance =
												new ConverterInstance(new ConverterPoolProperties(hostName, port,
														instanceSSLSettings, getConverterClassFor(getAttribute(child,
																OFFICE_CONVERTER_CLASS_ATTR)), groupProps),
														(converterCount == 0));
									}

									plugConverterInstance(converterInstance, group);
									converterCount++;
								}

							}
						}
					}
				}
			}
			catch (SAXException t)
			{
				// The parser's wrapped exception, when present, is logged instead of the wrapper.
				Exception cause = t;
				if (t.getException() != null)
				{
					cause = t.getException();
				}
				// Parse and I/O failures are only logged; the groups built so far are still
				// returned, or null if none were.
				logger.fatal("Unable to load config file:" + configResource, cause);
			}
			catch (ParserConfigurationException t)
			{
				logger.fatal("Unable to load config file:" + configResource, t);
			}
			catch (IOException t)
			{
				logger.fatal("Unable to load config file:" + configResource, t);
			}
			finally
			{
				try
				{
					if (inStream != null)
					{
						inStream.close();
					}
				}
				catch (IOException e)
				{
					logger.warn("Warning: unable to close the config file:" + configResource, e);
				}
			}
		}
		ConverterPoolConfig config = null;
		if (groups != null)
		{
			config = new ConverterPoolConfig();
			config.defaultGroupName = defaultGroupName;
			config.groups = groups;
		}
		return config;
	}

	/**
	 * Prior to instantiating and attempting to connect an instance, the Security details as set up from the properties
	 * are checked in terms of it's validity.
	 * 
	 * @throws FileNotFoundException if the trustStore can't be found. This provides a nicer file info that its SSL
	 *         socket counterpart.
	 */
	private static void validateInstanceSSLSettings(final SSLClientSocketSettings instanceSSLSettings)
			throws IOException
	{
		if (instanceSSLSettings.getTrustStoreFile() != null && !instanceSSLSettings.getTrustStoreFile().canRead())
		{
			throw new FileNotFoundException("Cannot find trust store at \""
					+ instanceSSLSettings.getTrustStoreFile().getCanonicalPath() + "\"");
		}
	}

	/**
	 * The initialize method is invoked from here, ONCE the instance has all the details necessary.
	 * 
	 * @param converterInstance The instance to initialize
	 * @param group The group to associate with the instance
	 */
	private static void plugConverterInstance(final ConverterInstance converterInstance, final ConverterPoolGroup group)
	{
		// The group is set before initialize() so the instance knows its group while connecting or
		// launching, and it joins the group only afterwards.
		converterInstance.setPoolGroup(group);
		converterInstance.dump();
		// initialize will establish connection &/or launch local.
		converterInstance.initialize();
		group.addInstance(converterInstance);
	}

	/**
	 * Allows you to specify the converter logic as embedded or remote.
	 * 
	 * @param className This may be embedded, remote, or a fully qualified class name (not necessarily the defaults)
	 * @return the default fully qualified class name for embedded or remote, otherwise the name passed in; null if
	 *         nothing specified
	 */
	private static String getConverterClassFor(final String className)
	{
		String converterClass = null;
		if (StringUtilities.isEmpty(className))
		{
			converterClass = null;
		}
		else
		{

			// "embedded" and "remote" match in any letter case; any other value is taken as a
			// class name as given.
			if (EMBEDDED_TYPE.equals(className.toLowerCase()))
			{
				converterClass = LOCAL_OPENOFFICE_CLASS_NAME;

			}
			else if (REMOTE_TYPE.equals(className.toLowerCase()))
			{
				converterClass = REMOTE_GATEWAY_CLASS_NAME;
			}
			else
			{
				converterClass = className;
			}
		}
		return converterClass;
	}

	/**
	 * Helper from getting an attribute value
	 */
	private String getAttribute(final Node node, final String attribute)
	{
		final Node attr = node.getAttributes().getNamedItem(attribute);
		if (attr != null)
		{
			return attr.getNodeValue();
		}
		return null;
	}

	/**
	 * Helper from getting an attribute value as an integer
	 */
	private Integer getIntAttribute(final Node node, final String attribute)
	{
		final Node attr = node.getAttributes().getNamedItem(attribute);
		if (attr != null)
		{
			try
			{
				// Integer.decode accepts hex and octal forms too, for example "0x1F90" gives 8080;
				// an invalid value is logged and treated as absent.
				return Integer.decode(attr.getNodeValue());
			}
			catch (NumberFormatException e)
			{
				logger.warn("Invalid configured value for port (" + attr.getNodeValue() + ") in config:" + configSource);
			}
		}
		return null;
	}

	/**
	 * Encapsulates the configuration of the pool.
	 */
	private static class ConverterPoolConfig
	{

		private String defaultGroupName;
		private ArrayList groups;
	}

	// Converter Pool Repairer thread

	/*
	 * The Converter Pool Repairer periodically asks each converter group to repair its broken instances. One thread
	 * only is used for all converter groups.
	 */
	private static class ConverterPoolRepairer implements Runnable
	{

		/**
		 * Read once when the class loads; values below 5000 ms are raised to 5000 at run time.
		 */
		private static final long SWEEP_INTERVAL = DMProperties.getInt("lanrarix.converter.pool.sweepInterval");

		private final Map groups;

		private final Thread thread;
		private boolean running = true;

		public ConverterPoolRepairer(final Map groups)
		{
			this.groups = groups;
			thread = new Thread(this, "LanrarixConverterPoolManager");
			thread.setDaemon(true);
			thread.start();
		}

		public void stop()
		{
			running = false;
			thread.interrupt();
		}

		/**
		 * Runs until stop() clears running; an interrupt only cuts the current sleep short, and
		 * the loop then re-checks the flag. The groups map is the one the pool built, so a sweep
		 * may see it cleared by shutdownInstance().
		 */
		@Override
		public void run()
		{
			// Make the sweep interval a max of one sweep every 5 seconds
			final long interval = ConverterPoolRepairer.SWEEP_INTERVAL > 5000 ? ConverterPoolRepairer.SWEEP_INTERVAL
					: 5000;
			while (running)
			{
				try
				{
					Thread.sleep(interval);
					String name;
					for (final Iterator iter = groups.keySet().iterator(); iter.hasNext();)
					{
						name = (String) iter.next();
						((ConverterPoolGroup) groups.get(name)).repairBrokenInstances();
					}
				}
				catch (RuntimeException e)
				{
					logger.warn("Unexpected error when repairing instances", e);
				}
				catch (InterruptedException e)
				{
					// continue
				}
			}
			logger.debug("Shutting down");
		}
	}

	// Remote converter keep-alive thread
	private static class ConverterPoolKeepAlive implements Runnable
	{

		private static final long SWEEP_INTERVAL =
				DMProperties.getInt("lanrarix.converter.pool.remote.management.sweepInterval");

		private final Map groups;

		private final Thread thread;
		private boolean running = true;

		public ConverterPoolKeepAlive(final Map groups)
		{
			this.groups = groups;
			thread = new Thread(this, "LanrarixConverterPoolKeepRemoteAlive");
			thread.setDaemon(true);
			thread.start();
			if (logger.isInfoEnabled())
			{
				logger.info("Remote converter pool management enabled");
			}
		}

		public void stop()
		{
			running = false;
			thread.interrupt();
		}

		@Override
		public void run()
		{
			// Make the sweep interval a max of one sweep every 5 seconds
			final long interval = ConverterPoolKeepAlive.SWEEP_INTERVAL > 5000 ? ConverterPoolKeepAlive.SWEEP_INTERVAL
					: 5000;
			// Unlike the repairer, a RuntimeException from kickTheTyres() is not caught here and
			// ends this thread for good.
			while (running)
			{
				try
				{
					Thread.sleep(interval);
					String name;
					for (final Iterator iter = groups.keySet().iterator(); iter.hasNext();)
					{
						name = (String) iter.next();
						((ConverterPoolGroup) groups.get(name)).kickTheTyres();
					}
				}
				catch (InterruptedException e)
				{
					// continue
				}
			}
			logger.debug("Shutting down");
		}
	}
}
