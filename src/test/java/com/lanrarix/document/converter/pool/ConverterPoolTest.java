/*
 * Exercises the static ConverterPool. It is initialised from the default XML, from a host:port
 * override, from a named XML resource and from a bare count. Converters are then lent, returned
 * and counted per group. The pool and its configuration system properties are process-wide, so the
 * @After method undoes each test's state: it releases the pool, clears the three properties and
 * stops any server a test started. The remote test also depends on the pool's own background
 * checks, which it waits for by polling the online count.
 */
package com.lanrarix.document.converter.pool;

import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.files;
import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.odt;
import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.soffice;
import static com.lanrarix.converter.openoffice.LocalOpenOfficeConverterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.RemoteConverter;
import com.lanrarix.template.BasicDocument;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class ConverterPoolTest
{
	private static final String OFFICE_CLASS = "com.lanrarix.converter.openoffice.LocalOpenOfficeConverter";

	/**
	 * Set only by tests that start a remote server; release stops it after each test.
	 */
	private RemoteConverter server;

	@After
	public void release()
	{
		// Releasing the pool and clearing the properties lets the next test initialise from
		// scratch.
		ConverterPool.release();
		System.clearProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE);
		System.clearProperty(ConverterPool.PROPERTY_POOL_CONFIG_RESOURCE);
		System.clearProperty("lanrarix.test.pool.off");
		if (server != null)
		{
			server.shutdown();
		}
	}

	/**
	 * Converts a one-paragraph document to text, so "Pooled" comes back as "Pooled\n". The
	 * document is cleaned up in finally, even when reading its text throws.
	 */
	private static String convert(final DocumentFormatConverter converter, final String text) throws Exception
	{
		final BasicDocument document =
				converter.convert(files(odt("<text:p>" + text + "</text:p>")), new ConversionInstruction(
						ConversionFormat.FORMAT_TEXT));
		try
		{
			return text(document);
		}
		finally
		{
			BasicDocument.cleanup(document, false);
		}
	}

	/**
	 * Polls every 250 ms for up to 100 tries, about 25 seconds, because the pool notices a server
	 * leaving or returning only on its own schedule. The final assertEquals reports the actual
	 * count if the expected one never arrived.
	 */
	private static void awaitOnlineCount(final int count) throws Exception
	{
		for (int i = 0; i < 100 && ConverterPool.getOnlineConverterCount() != count; i++)
		{
			Thread.sleep(250);
		}
		assertEquals(count, ConverterPool.getOnlineConverterCount());
	}

	private RemoteConverter startServer(final int port) throws Exception
	{
		// Uses the same OFFICE_CLASS and soffice() as the other converter tests. Starting again on
		// a port used before is how remoteGroupFollowsItsServer brings its converter back.
		final RemoteConverter started = new RemoteConverter(OFFICE_CLASS, soffice(), port, null);
		final Thread thread = new Thread(started, "RemoteConverter");
		thread.setDaemon(true);
		thread.start();
		return started;
	}

	@Test
	public void lendsTheEmbeddedConverterOfTheDefaultXml() throws Exception
	{
		// With -1, the default XML's single embedded converter starts, in a group named "local".
		ConverterPool.initialise(-1);
		assertEquals(1, ConverterPool.getConverterCount());
		assertTrue(ConverterPool.hasOnlineConverters());
		final DocumentFormatConverter converter = ConverterPool.getConverter();
		// The status shows 1 in use because the converter just lent has not been returned yet.
		assertEquals("Group local: 1 converters, 1 online, 1 in use", ConverterPool.getGroupStatus().toString());
		assertEquals("Pooled\n", convert(converter, "Pooled"));
		ConverterPool.returnConverter(converter, false);
		assertEquals(0, ConverterPool.getGroupStatus("local").getInUseCount());
		assertTrue(ConverterPool.getConverterVersion(), ConverterPool.getConverterVersion().startsWith("LibreOffice "));
		ConverterPool.release();
		// After release the count reads -1, unlike the 0 of an initialised but empty pool in
		// overrideForms.
		assertEquals(-1, ConverterPool.getConverterCount());
		assertFalse(ConverterPool.hasOnlineConverters());
	}

	/**
	 * The keep-alive takes a remote converter whose server stopped offline; the repairer brings it back once a server
	 * listens again.
	 */
	@Test
	public void remoteGroupFollowsItsServer() throws Exception
	{
		final int port;
		// The same free-port probe as in RemoteConverterTest. The port is kept so the server can
		// be restarted on it.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		server = startServer(port);
		// A host:port override makes a single remote converter in the group "default".
		System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "127.0.0.1:" + port);
		ConverterPool.initialise(0);
		assertEquals(1, ConverterPool.getOnlineConverterCount("default"));
		DocumentFormatConverter converter = ConverterPool.getConverter("default", false);
		assertEquals("Remote\n", convert(converter, "Remote"));
		ConverterPool.returnConverter(converter, true);

		server.shutdown();
		awaitOnlineCount(0);
		try
		{
			// Lending with no converter online throws instead of handing one out.
			ConverterPool.getConverter(false);
			fail("lent a converter with none online");
		}
		catch (final NoConvertersRunningException expected)
		{
		}

		server = startServer(port);
		awaitOnlineCount(1);
		converter = ConverterPool.getConverter();
		assertEquals("Back\n", convert(converter, "Back"));
		ConverterPool.returnConverter(converter, false);
	}

	/**
	 * A resource override naming an XML whose default group is disabled, and whose remote converters do not answer.
	 */
	@Test
	public void disabledGroupAndNothingOnline() throws Exception
	{
		System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "converter-pool-test.xml");
		ConverterPool.initialise(-1);
		assertEquals(1, ConverterPool.getConverterCount());
		assertEquals("Group down: 1 converters, 0 online, 0 in use", ConverterPool.getGroupStatus().toString());
		assertFalse(ConverterPool.hasOnlineConverters());
		try
		{
			// Group "off" is known but has nothing online, so lending throws
			// NoConvertersRunningException.
			ConverterPool.getConverter("off", false);
			fail("lent a converter with none online");
		}
		catch (final NoConvertersRunningException expected)
		{
		}
		try
		{
			// An unknown group name gives a ConverterPoolException whose message ends with the
			// name.
			ConverterPool.getConverter("elsewhere");
			fail("lent from an unknown group");
		}
		catch (final ConverterPoolException expected)
		{
			assertEquals("Specified group is not known:elsewhere", expected.getMessage());
		}
		ConverterPool.release();

		// With this property set, the same XML yields a second converter and makes "off" the
		// default group.
		System.setProperty("lanrarix.test.pool.off", "on");
		ConverterPool.initialise(-1);
		assertEquals(2, ConverterPool.getConverterCount());
		assertEquals("off", ConverterPool.getGroupStatus().getGroupName());
	}

	@Test
	public void overrideForms() throws Exception
	{
		// Specs are separated by commas, with optional spaces. Each is host:port with an optional
		// third part taken as the SSL protocol.
		final ConverterPoolConfigOverride.RemoteSpec[] specs =
				ConverterPoolConfigOverride.parse("conv1:2100, conv2:2101:TLSv1.3").getRemoteSpec();
		assertEquals(2, specs.length);
		assertEquals("conv1", specs[0].getHost());
		assertEquals(Integer.valueOf(2100), specs[0].getPort());
		assertFalse(specs[0].getSslSettings().isSecure());
		assertEquals("TLSv1.3", specs[1].getSslSettings().getSslProtocol());
		// A port that is not all digits makes the whole value a resource path instead of a remote
		// spec.
		assertTrue(ConverterPoolConfigOverride.parse("conv1:2100x").isResourcePath());
		try
		{
			// 70000 is above 65535, the largest TCP port, so parse throws.
			ConverterPoolConfigOverride.parse("conv1:70000");
			fail("took port 70000");
		}
		catch (final ConverterPoolException expected)
		{
		}

		// a count of embedded converters, none of which the limit of 0 lets start
		System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "3");
		ConverterPool.initialise(0);
		assertEquals(0, ConverterPool.getConverterCount());
		try
		{
			// An empty group wraps NoConvertersRunningException inside a ConverterPoolException,
			// unlike the lending in the tests above, which throws it directly.
			ConverterPool.getConverter();
			fail("lent from an empty group");
		}
		catch (final ConverterPoolException expected)
		{
			assertTrue(expected.getCause() instanceof NoConvertersRunningException);
		}
		ConverterPool.release();

		// a count of 0 is refused, and the XML resource is used instead
		System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_OVERRIDE, "0");
		// With the count refused, the resource property is used, and its XML's default group is
		// "down".
		System.setProperty(ConverterPool.PROPERTY_POOL_CONFIG_RESOURCE, "converter-pool-test.xml");
		ConverterPool.initialise(-1);
		assertEquals("down", ConverterPool.getGroupStatus().getGroupName());
	}
}
