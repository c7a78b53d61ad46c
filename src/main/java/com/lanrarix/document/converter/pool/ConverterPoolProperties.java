package com.lanrarix.document.converter.pool;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.PlatformUtilities;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;

/**
 * The settings of one converter instance, group or pool. A setting left null is taken from the parent (the group for
 * an instance, the pool for a group).
 */
public class ConverterPoolProperties
{
	private static final String LOCAL_OPENOFFICE_CLASS_NAME =
			"com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";
	private static final String REMOTE_GATEWAY_CLASS_NAME = "com.lanrarix.document.converter.RemoteConverterGateway";

	private final ConverterPoolProperties parent;

	/**
	 * For a local instance: the office executable's name, or a path to it or to the folder holding it
	 */
	private String executable;
	/**
	 * Never inherited: only the remote constructor sets it.
	 */
	private boolean remote;
	private String officeConverterClass;
	private String hostname;
	private Integer port;
	private SSLClientSocketSettings sslSettings;

	/**
	 * The office program folder, where an executable given by name is looked for
	 */
	private String path;

	public ConverterPoolProperties()
	{
		parent = null;
	}

	/**
	 * Settings that start from the given ones: what is not set here is read from them.
	 */
	public ConverterPoolProperties(final ConverterPoolProperties parent)
	{
		this.parent = parent;
	}

	/**
	 * A local instance.
	 * 
	 * @param executable the office executable's name (looked for in the group's path, else under
	 *        lanrarix.openoffice.location), or a path to it or to its folder
	 */
	public ConverterPoolProperties(final String executable, final String officeConverterClass,
			final ConverterPoolProperties parent)
	{
		this.parent = parent;
		this.executable = executable;
		this.officeConverterClass = officeConverterClass;
	}

	/**
	 * A remote instance.
	 */
	public ConverterPoolProperties(final String hostname, final Integer port, final SSLClientSocketSettings sslSettings,
			final String officeConverterClass, final ConverterPoolProperties parent)
	{
		this.parent = parent;
		this.remote = true;
		this.hostname = hostname;
		this.port = port;
		this.sslSettings = sslSettings;
		this.officeConverterClass = officeConverterClass;
	}

	public void setOfficeConverterClass(final String officeConverterClass)
	{
		this.officeConverterClass = officeConverterClass;
	}

	/**
	 * @return the converter class set here or inherited, else the local converter for a local instance and the gateway
	 *         for a remote one
	 */
	public String getOfficeConverterClass()
	{
		final String configured = getConfiguredConverterClass();
		if (configured != null)
		{
			return configured;
		}
		// The default follows this object's own remote flag, not the parent's.
		return remote ? REMOTE_GATEWAY_CLASS_NAME : LOCAL_OPENOFFICE_CLASS_NAME;
	}

	private String getConfiguredConverterClass()
	{
		// Walks up the parents until one sets a class; null when none does. The other getters
		// inherit the same way, so a value set on a group hides the pool's.
		return officeConverterClass != null || parent == null ? officeConverterClass : parent
				.getConfiguredConverterClass();
	}

	public boolean isRemote()
	{
		return remote;
	}

	public void setHostname(final String hostname)
	{
		this.hostname = hostname;
	}

	public String getHostname()
	{
		return hostname != null || parent == null ? hostname : parent.getHostname();
	}

	public void setPort(final Integer port)
	{
		this.port = port;
	}

	public Integer getPort()
	{
		return port != null || parent == null ? port : parent.getPort();
	}

	public void setSslSettings(final SSLClientSocketSettings sslSettings)
	{
		this.sslSettings = sslSettings;
	}

	public SSLClientSocketSettings getSslSettings()
	{
		return sslSettings != null || parent == null ? sslSettings : parent.getSslSettings();
	}

	public void setPath(final String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path != null || parent == null ? path : parent.getPath();
	}

	/**
	 * Finds the office executable of a local instance.
	 * 
	 * @throws IllegalArgumentException when it cannot be found
	 */
	public File getExecutable()
	{
		// Read from this object only, never inherited. Only the local constructor sets it, and new
		// File(null) throws NullPointerException.
		File exe = new File(executable);
		if (exe.isDirectory())
		{
			// A folder is taken to hold the platform's soffice executable.
			exe = new File(exe, PlatformUtilities.getExeName("soffice"));
		}
		else if (!exe.isAbsolute())
		{
			// A relative name resolves against the path when one is set, else under the office
			// location. E.g. path "/opt/office/program" and "soffice" give
			// "/opt/office/program/soffice".
			exe = getPath() != null ? new File(getPath(), executable) : findInOfficeLocation(executable);
		}
		// Checked on every branch, including a path that is absolute or a folder.
		if (!exe.canRead())
		{
			throw new IllegalArgumentException("Could not find the office executable \"" + exe.getPath() + "\"");
		}
		return exe;
	}

	/**
	 * Looks for the executable in the folders of lanrarix.openoffice.location.binary.searchpath under
	 * lanrarix.openoffice.location.
	 */
	private static File findInOfficeLocation(final String exeName)
	{
		final String location = DMProperties.getString("lanrarix.openoffice.location");
		if (location == null)
		{
			throw new IllegalArgumentException("Could not find property:\"lanrarix.openoffice.location\"");
		}
		// Entries are separated by semicolons and tried in order, each relative to the location.
		// E.g. location "/opt/office" and searchpath "program;bin" try
		// /opt/office/program/soffice, then /opt/office/bin/soffice.
		final String[] searchPath = DMProperties.getStringArray("lanrarix.openoffice.location.binary.searchpath", ";");
		for (int i = 0; i < searchPath.length; i++)
		{
			final File exe = new File(location + "/" + searchPath[i] + "/" + exeName);
			if (exe.canRead())
			{
				return exe;
			}
		}
		throw new IllegalArgumentException("Could not find the executable \"" + exeName + "\" in the searchpath \""
				+ DMProperties.getString("lanrarix.openoffice.location.binary.searchpath") + "\" under \"" + location
				+ "\"");
	}

	@Override
	public String toString()
	{
		if (remote)
		{
			final SSLClientSocketSettings ssl = getSslSettings();
			return getOfficeConverterClass() + " at " + getHostname() + ":" + getPort()
					+ (ssl == null || !ssl.isSecure() ? "" : " over " + ssl.getSslProtocol());
		}
		// Shows this object's own executable, as getExecutable uses it, with the path that may be
		// inherited.
		return getOfficeConverterClass() + " running " + executable + (getPath() == null ? "" : " in " + getPath());
	}
}
