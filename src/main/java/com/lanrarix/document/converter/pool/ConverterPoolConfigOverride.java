package com.lanrarix.document.converter.pool;

import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The value of the pool override property, in one of three forms:
 * <ul>
 * <li>a count of embedded converters, e.g. "2" (a negative count means as many as the pool allows);</li>
 * <li>a comma separated list of remote converters, each "host:port" or "host:port:sslProtocol", e.g.
 * "127.0.0.1:2100, convhost:2101:TLSv1.2";</li>
 * <li>anything else: the class path resource of a pool XML configuration.</li>
 * </ul>
 */
public class ConverterPoolConfigOverride
{
	private final String originalSpec;
	private final boolean embeddedCount;
	private final int count;
	private final RemoteSpec[] remoteSpec;

	private ConverterPoolConfigOverride(final String originalSpec, final boolean embeddedCount, final int count,
			final RemoteSpec[] remoteSpec)
	{
		this.originalSpec = originalSpec;
		this.embeddedCount = embeddedCount;
		this.count = count;
		this.remoteSpec = remoteSpec;
	}

	/**
	 * @throws ConverterPoolException when a remote converter's port is not a port number
	 */
	public static ConverterPoolConfigOverride parse(final String spec) throws ConverterPoolException
	{
		final String value = spec.trim();
		// A bare integer, optionally negative, is an embedded count.
		if (value.matches("-?\\d+"))
		{
			// The untrimmed spec is kept for getOriginalSpec.
			return new ConverterPoolConfigOverride(spec, true, Integer.parseInt(value), null);
		}
		// Each entry is host:port with an optional third field, and no part may hold a colon,
		// comma or space. "a:1, b:2:TLSv1.2" matches; "a:1:b:c" does not and becomes a resource
		// path.
		if (!value.matches("[^:,\\s]+:\\d+(:[^:,\\s]+)?(\\s*,\\s*[^:,\\s]+:\\d+(:[^:,\\s]+)?)*"))
		{
			return new ConverterPoolConfigOverride(spec, false, 0, null);
		}
		final ArrayList specs = new ArrayList();
		for (final StringTokenizer st = new StringTokenizer(value, ","); st.hasMoreTokens();)
		{
			// The pattern above guarantees two or three parts, with digits in the second.
			final String[] parts = st.nextToken().trim().split(":");
			final int port = Integer.parseInt(parts[1]);
			if (port < 1 || port > 65535)
			{
				throw new ConverterPoolException("Invalid port in converter pool override \"" + spec + "\": " + port);
			}
			// A third part names the SSL protocol; without one the connection is plain.
			final SSLClientSocketSettings ssl =
					parts.length == 2 ? SSLClientSocketSettings.nonSecure() : SSLClientSocketSettings.derive(
							SSLClientSocketSettings.nonSecure(), parts[2], parts[0], Integer.valueOf(port), null, null,
							null, null, null, null, null, null);
			specs.add(new RemoteSpec(parts[0], Integer.valueOf(port), ssl));
		}
		return new ConverterPoolConfigOverride(spec, false, 0, (RemoteSpec[]) specs.toArray(new RemoteSpec[specs
				.size()]));
	}

	public String getOriginalSpec()
	{
		return originalSpec;
	}

	public boolean isResourcePath()
	{
		// The override is a resource path when it is neither a count nor a host list.
		return !embeddedCount && remoteSpec == null;
	}

	public boolean isEmbeddedCount()
	{
		return embeddedCount;
	}

	public int getEmbeddedCount()
	{
		return count;
	}

	public RemoteSpec[] getRemoteSpec()
	{
		return remoteSpec;
	}

	/**
	 * One remote converter of the override.
	 */
	public static class RemoteSpec
	{
		private final String host;
		private final Integer port;
		private final SSLClientSocketSettings sslSettings;

		public RemoteSpec(final String host, final Integer port, final SSLClientSocketSettings sslSettings)
		{
			this.host = host;
			this.port = port;
			this.sslSettings = sslSettings;
		}

		public String getHost()
		{
			return host;
		}

		public Integer getPort()
		{
			return port;
		}

		public SSLClientSocketSettings getSslSettings()
		{
			return sslSettings;
		}
	}
}
