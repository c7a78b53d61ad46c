package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulatedFilesCollection.PopulatedFile;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A converter that starts its own office (soffice, headless, with its own profile folder, on a
 * free port of 127.0.0.1), drives it over a UNO socket and ends it on {@link #shutdown()}.
 * <p>
 * A conversion loads the first populated file, inserts the others at their bookmarks, refreshes
 * the fields and tables of contents, counts the pages and stores the document in each requested
 * format.
 */
public class LocalOpenOfficeConverter implements DocumentFormatConverter {
	/** system logger */
	private final static Logger logger = LogManager.getLogger(LocalOpenOfficeConverter.class);
	/** how long to wait for a started office to accept the connection */
	private static final long connectMaxWaitMs = DMProperties.getLong(
			"lanrarix.openoffice.connect.maxWaitMs", 60000);
	/** how often to try again to load a document the office did not return */
	private static final int loadAttempts = 10;

	private final File executable;
	/** whether this is the first converter of a pool; carried for the pool */
	private final boolean firstInPool;
	private File profileFolder;
	private Process process;
	private XDesktop desktop;
	private XComponentLoader loader;
	private BootstrapUtilities.EngineVersion engineVersion;
	private Map moduleTiming;

	/**
	 * Starts the office and connects to it.
	 * 
	 * @param executable
	 *            soffice
	 * @param firstInPool
	 *            whether this is the first converter of a pool
	 * @exception ConversionException
	 *                if the office cannot be started or reached
	 */
	public LocalOpenOfficeConverter(File executable, Boolean firstInPool)
			throws ConversionException {
		this.executable = executable;
		// A null firstInPool counts as false.
		this.firstInPool = Boolean.TRUE.equals(firstInPool);
		try {
			start();
		} catch (ConversionException e) {
			// Removes whatever start had created, the process or profile folder; shutdown copes
			// with fields that are still null.
			shutdown();
			throw e;
		}
	}

	private void start() throws ServiceUnavailableException {
		int port;
		try {
			// Each office gets its own profile folder, so offices in a pool do not share one.
			profileFolder = FileUtilities.createTempDir("lanrarix_office", "");
			// Port 0 picks a free port. The probe is closed before the office starts so the office
			// can bind that port.
			try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				port = probe.getLocalPort();
			}
			// Output is merged and discarded, so no unread pipe can fill and stall the office.
			process = new ProcessBuilder(executable.getPath(), "--headless", "--invisible",
					"--nologo", "--norestore", "--nodefault",
					"--accept=socket,host=127.0.0.1,port=" + port
							+ ";urp;StarOffice.ComponentContext",
					"-env:UserInstallation=" + toUrl(profileFolder))
					.redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new ServiceUnavailableException("Unable to start " + executable, e);
		}

		XComponentContext context = connect(port);
		try {
			Object desktopService = context.getServiceManager().createInstanceWithContext(
					"com.sun.star.frame.Desktop", context);
			desktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, desktopService);
			loader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class,
					desktopService);
			// The settings come back in request order: the product name, then its version.
			List settings = OOUtilities.getConfigurationSettings(context, new String[] {
					"/org.openoffice.Setup/Product/ooName",
					"/org.openoffice.Setup/Product/ooSetupVersionAboutBox" });
			engineVersion = new BootstrapUtilities.EngineVersion((String) settings.get(0),
					(String) settings.get(1));
		} catch (com.sun.star.uno.Exception e) {
			throw new ServiceUnavailableException("Unable to reach the office desktop", e);
		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException("Unable to reach the office desktop", e);
		}
		logger.info("Office " + engineVersion + " started on port " + port);
	}

	/**
	 * The office accepts connections about a second after it starts: try until then.
	 */
	private XComponentContext connect(int port) throws ServiceUnavailableException {
		String unoUrl = "uno:socket,host=127.0.0.1,port=" + port
				+ ";urp;StarOffice.ComponentContext";
		long start = System.currentTimeMillis();
		try {
			XUnoUrlResolver resolver = UnoUrlResolver.create(Bootstrap
					.createInitialComponentContext(null));
			while (true) {
				try {
					return (XComponentContext) UnoRuntime.queryInterface(
							XComponentContext.class, resolver.resolve(unoUrl));
				} catch (NoConnectException e) {
					// An office that has ended will never accept a connection, so its exit code is
					// reported at once.
					if (!process.isAlive()) {
						throw new ServiceUnavailableException("Office " + executable
								+ " ended with exit code " + process.exitValue(), e);
					}
					// With the default 60000 ms and 250 ms between tries, that is about 240
					// attempts.
					if (System.currentTimeMillis() - start > connectMaxWaitMs) {
						throw new ServiceUnavailableException("Office " + executable
								+ " did not accept connections on port " + port, e);
					}
					Thread.sleep(250);
				}
			}
		} catch (ServiceUnavailableException e) {
			// Rethrown as is, so the general catch below does not wrap it a second time.
			throw e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceUnavailableException("Interrupted connecting to the office", e);
		} catch (Exception e) {
			throw new ServiceUnavailableException("Unable to connect to the office", e);
		}
	}

	public BasicDocument convert(PopulatedFilesCollection documents,
			ConversionInstruction instruction) throws ConversionException {
		if (documents == null || documents.size() == 0) {
			throw new BadDocumentLocationException("No document to convert");
		}
		// Every file is checked before any is loaded, so a missing insert fails before the office
		// does any work.
		for (int i = 0; i < documents.size(); i++) {
			File file = documents.get(i).getFile();
			if (file == null || !file.canRead()) {
				throw new BadDocumentLocationException("Missing or unreadable document: " + file);
			}
		}
		// The loader is null after shutdown.
		if (loader == null) {
			throw new ServiceUnavailableException("The office has been shut down");
		}

		XComponent doc = load(toUrl(documents.get(0).getFile()));
		BasicDocument result = null;
		try {
			// Files are inserted in collection order, each at its own bookmark in the main
			// document.
			for (int i = 1; i < documents.size(); i++) {
				PopulatedFile insert = documents.get(i);
				OOUtilities.insertDocumentAtBookmark(doc, insert.getBookmarkName(),
						toUrl(insert.getFile()), false, true, insert.getAfterRetThis(), false,
						false, true, false, engineVersion);
			}
			// Tables of contents are updated after all inserts so they cover the inserted text;
			// pages are counted after that.
			OOUtilities.updateTOC(doc);
			result = new BasicDocument(OOUtilities.getPageCount(doc));

			ConversionFormat[] formats = instruction.getFormats();
			for (int i = 0; i < formats.length; i++) {
				File output = FileUtilities.createTempFile("dm_", "."
						+ formats[i].getFileExtension());
				// The file is added before it is written, so a failed store leaves its temporary
				// file to the cleanup below.
				result.addFile(formats[i], output);
				OOUtilities.storeDocComponent(doc, toUrl(output), formats[i]);
			}
			BasicDocument converted = result;
			// Clearing result stops the finally block from deleting the outputs of a successful
			// conversion.
			result = null;
			return converted;
		} catch (IOException e) {
			throw new ConversionException("Unable to create an output file", e);
		} catch (com.sun.star.uno.RuntimeException e) {
			// An office runtime error counts as a service failure, not a document fault.
			throw new ServiceUnavailableException("Unexpected error from Open Office", e);
		} finally {
			// a failed conversion leaves no output behind
			BasicDocument.cleanup(result, true);
			// The document is closed on success and on failure.
			OOUtilities.closeDoc(doc);
		}
	}

	/**
	 * Loads a document. Just after connecting the office may return no document; a moment later
	 * it does.
	 */
	private XComponent load(String url) throws ConversionException {
		try {
			// Up to 10 attempts with 9 pauses of 200 ms, about 1.8 s in all, before
			// BadDocumentException.
			for (int attempt = 1;; attempt++) {
				XComponent doc = OOUtilities.loadDoc(loader, url);
				if (doc != null) {
					return doc;
				}
				if (attempt == loadAttempts) {
					throw new BadDocumentException("The office returned no document for " + url,
							null);
				}
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceUnavailableException("Interrupted loading " + url, e);
		}
	}

	private static String toUrl(File file) {
		return "file://" + file.getAbsoluteFile().toURI().getRawPath();
	}

	public String getVersion() {
		// This is "null" until the office has reported its version.
		return String.valueOf(engineVersion);
	}

	public void setModuleTiming(Map moduleTiming) {
		this.moduleTiming = moduleTiming;
	}

	/**
	 * Ends the office and removes its profile folder.
	 */
	public synchronized void shutdown() {
		if (desktop != null) {
			try {
				desktop.terminate();
			} catch (com.sun.star.uno.RuntimeException e) {
				// the office goes away while answering
				logger.debug("Office terminated", e);
			}
			desktop = null;
			loader = null;
		}
		if (process != null) {
			try {
				// The office gets 10 s to end after terminate, then is killed and given 10 s more.
				if (!process.waitFor(10, TimeUnit.SECONDS)) {
					logger.warn("Office did not end: killing it");
					process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// When interrupted, the office is killed without waiting.
				process.destroyForcibly();
			}
			process = null;
		}
		if (profileFolder != null) {
			FileUtilities.deleteRecursively(profileFolder);
			profileFolder = null;
		}
	}
}
