package com.lanrarix.document.converter.pool;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.RemoteConverterGateway;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.util.Map;

/**
 * One converter of the pool: a local converter that runs its own office, or a remote one that reaches a
 * RemoteConverter. It is online while the converter it wraps is running (local) or answers (remote); an instance
 * that fails is shut down and left offline until the pool's repairer starts it again.
 */
public class ConverterInstance implements DocumentFormatConverter
{
	private static final Logger logger = LogManager.getLogger(ConverterInstance.class);

	private final ConverterPoolProperties properties;
	private final boolean firstInPool;
	private ConverterPoolGroup poolGroup;
	/**
	 * Volatile so convert, getVersion and kickTheTyres can read it without the lock. Each copies
	 * it to a local first, because shutdown may null it at any time.
	 */
	private volatile DocumentFormatConverter converter;

	public ConverterInstance(final ConverterPoolProperties properties, final boolean firstInPool)
	{
		this.properties = properties;
		this.firstInPool = firstInPool;
	}

	public ConverterPoolGroup getPoolGroup()
	{
		return poolGroup;
	}

	public void setPoolGroup(final ConverterPoolGroup poolGroup)
	{
		this.poolGroup = poolGroup;
	}

	public void dump()
	{
		logger.info("Converter of group " + poolGroup.getGroupName() + (firstInPool ? " (first in pool)" : "")
				+ ": " + properties);
	}

	/**
	 * Starts the local converter, or connects to the remote one. A failure is logged and leaves the instance offline.
	 */
	public synchronized void initialize()
	{
		if (converter != null)
		{
			return;
		}
		try
		{
			final DocumentFormatConverter created = create();
			// The gateway's constructor does not connect; only a tyre kick shows that the server
			// is there.
			if (created instanceof RemoteConverterGateway && !((RemoteConverterGateway) created).kickTheTyres())
			{
				created.shutdown();
				logger.error("Converter " + properties + " does not answer");
				return;
			}
			// Set only once the converter works, so isOnline never reports one that is half
			// started.
			converter = created;
		}
		catch (final Exception e)
		{
			// A converter built through reflection arrives wrapped, and its cause holds the real
			// reason.
			logger.error("Unable to start converter " + properties, e.getCause() != null ? e.getCause() : e);
		}
		catch (final LinkageError e)
		{
			logger.error("Unable to start converter " + properties
					+ ".  Please check your setting for \"lanrarix.openoffice.location\"", e);
		}
	}

	/**
	 * A local converter through ConverterFactory; a remote one through its (host, port, SSL settings) constructor.
	 */
	private DocumentFormatConverter create() throws Exception
	{
		final String className = properties.getOfficeConverterClass();
		if (!properties.isRemote())
		{
			return ConverterFactory.create(className, properties.getExecutable(), Boolean.valueOf(firstInPool));
		}
		// Either value may come from the parent settings, but both must resolve.
		if (properties.getHostname() == null || properties.getPort() == null)
		{
			throw new IllegalArgumentException("A remote converter needs a hostname and a port");
		}
		// Any class named for a remote converter needs this (String, int, SSLClientSocketSettings)
		// constructor. Reflection unboxes the Integer port to int.
		return (DocumentFormatConverter) Class.forName(className)
				.getConstructor(String.class, int.class, SSLClientSocketSettings.class)
				.newInstance(properties.getHostname(), properties.getPort(), properties.getSslSettings());
	}

	public boolean isOnline()
	{
		return converter != null;
	}

	public boolean isRemote()
	{
		return properties.isRemote();
	}

	/**
	 * Shuts the converter down and starts it again.
	 */
	public synchronized void repair()
	{
		// Synchronized as a whole, so no other initialize or shutdown can run between the stop and
		// the restart.
		shutdown();
		initialize();
	}

	/**
	 * Asks a remote converter whether it is alive; one that is not goes offline.
	 */
	public void kickTheTyres()
	{
		// Not synchronized, because the kick blocks on the network. The group only kicks idle
		// instances it has taken out of its idle list.
		final DocumentFormatConverter current = converter;
		if (current instanceof RemoteConverterGateway && !((RemoteConverterGateway) current).kickTheTyres())
		{
			logger.warn("Converter " + properties + " is offline");
			shutdown();
		}
	}

	/**
	 * Converts through the wrapped converter. A failure of the conversion service takes this instance offline.
	 */
	public BasicDocument convert(final PopulatedFilesCollection documents, final ConversionInstruction instruction)
			throws ConversionException
	{
		final DocumentFormatConverter current = converter;
		if (current == null)
		{
			throw new ConversionServiceFailureException("Converter " + properties + " is offline");
		}
		try
		{
			return current.convert(documents, instruction);
		}
		catch (final ConversionServiceFailureException e)
		{
			// Only a failure marked as the service's takes the instance offline; other failures
			// leave it online for the next document.
			if (e.isDueToServiceFailure())
			{
				logger.warn("Converter " + properties + " failed; it is offline until repaired", e);
				shutdown();
			}
			throw e;
		}
	}

	public String getVersion()
	{
		final DocumentFormatConverter current = converter;
		return current == null ? null : current.getVersion();
	}

	public void setModuleTiming(final Map moduleTiming)
	{
		final DocumentFormatConverter current = converter;
		if (current != null)
		{
			current.setModuleTiming(moduleTiming);
		}
	}

	public synchronized void shutdown()
	{
		final DocumentFormatConverter current = converter;
		// Cleared before the shutdown, which may be slow, so other threads already see the
		// instance as offline.
		converter = null;
		if (current != null)
		{
			try
			{
				current.shutdown();
			}
			catch (final RuntimeException e)
			{
				logger.warn("Error shutting down converter " + properties, e);
			}
		}
	}
}
