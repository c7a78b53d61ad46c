package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.beans.Property;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XContentEnumerationAccess;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XIndexAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.document.XDocumentInsertable;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lang.XTypeProvider;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.sheet.XUsedAreaCursor;
import com.sun.star.style.XStyle;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.table.XCell;
import com.sun.star.table.XColumnRowRange;
import com.sun.star.task.ErrorCodeIOException;
import com.sun.star.text.XBookmarksSupplier;
import com.sun.star.text.XDocumentIndex;
import com.sun.star.text.XDocumentIndexesSupplier;
import com.sun.star.text.XParagraphCursor;
import com.sun.star.text.XText;
import com.sun.star.text.XTextContent;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextRangeCompare;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.Any;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XRefreshable;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Internal utility class providing methods for achieving converter processing
 * tasks.
 * <p>
 * <b>USAGE:</b><br/>
 * For internal lanrarix use only.
 * </p>
 */
public class OOUtilities {
	/** system logger */
	private final static Logger logger = LogManager.getLogger(OOUtilities.class);
	/** trailing marker stripping */
	private static final boolean stripTrailingPara = DMProperties.getBoolean(
			"lanrarix.populator.html.injection.stripTrailingPara", true);
	/** On load autorefresh */
	private static final boolean refreshOnLoad = DMProperties.getBoolean(
			"lanrarix.converter.file.load.autorefresh", true);
	/** On load autorefresh -- await event completion */
	private static final boolean awaitRefreshEvents = DMProperties.getBoolean(
			"lanrarix.converter.events.load.autorefresh.events.awaitEvents", true);
	/** On load autorefresh -- await event completion -- poll delay */
	private static final long refreshCheckDelayMs = DMProperties.getLong(
			"lanrarix.converter.events.load.autorefresh.events.checkDelayMs", 30);
	/** On load autorefresh -- await event completion -- max wait period */
	private static final long refreshMaxWaitMs = DMProperties.getLong(
			"lanrarix.converter.events.load.autorefresh.events.maxWaitMs", 2000);

	/** load -- await event completion */
	private static final boolean awaitLoadEvents = DMProperties.getBoolean(
			"lanrarix.converter.events.load.events.awaitEvents", true);
	/** load -- await event completion -- poll delay */
	private static final long loadCheckDelayMs = DMProperties.getLong(
			"lanrarix.converter.events.load.events.checkDelayMs", 30);
	/** load -- await event completion -- max wait period */
	private static final long loadMaxWaitMs = DMProperties.getLong(
			"lanrarix.converter.events.load.events.maxWaitMs", 2000);
	/** refresh text fields before updating the TOC */
	private static final boolean updateFields = DMProperties.getBoolean(
			"lanrarix.converter.updateFields", true);
	/** repair 2 pass sequence */
	private static final String repairSequenceChars = DMProperties.getString(
			"lanrarix.converter.file.insert.repairSequence.chars", "repair2\n");
	/** repair numbered -- enable/disable */
	private static final boolean repairNumberedEnabled = DMProperties.getBoolean(
			"lanrarix.converter.file.insert.repairNumbered.enabled", true);
	/** property key of the engine version required to enable await events */
	private static final String insertMinEngineVersionKey = "lanrarix.converter.file.insert.events.minEngineVersion";
	/** engine version required to enable await events */
	private static final String insertMinEngineVersion = DMProperties
			.getString("lanrarix.converter.file.insert.events.minEngineVersion");
	/** insert -- await event completion -- poll delay */
	private static final long insertCheckDelayMs = DMProperties.getLong(
			"lanrarix.converter.file.insert.events.checkDelayMs", 30);
	/** insert -- await event completion -- max wait period */
	private static final long insertMaxWaitMs = DMProperties.getLong(
			"lanrarix.converter.file.insert.events.maxWaitMs", 2000);
	/** encoded txt output */
	private static final String txtEncodedSettingsKey = "lanrarix.converter.format.txt.encoded.settings";
	/** encoded txt output */
	private static final String txtStripBomKey = "lanrarix.converter.format.txt.encoded.stripBOM";

	/**
	 * Loads a new document into OpenOffice and returns the handle to it.
	 * 
	 * @param loader
	 *            to use to load the URL
	 * @param url
	 *            the document location
	 * @return the Open Office document
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 * @exception BadDocumentException
	 *                if the Open Office Filter fails
	 * @exception BadDocumentLocationException
	 *                if the URL is invalid
	 */
	public static XComponent loadDoc(XComponentLoader loader, String url)
			throws ServiceUnavailableException, BadDocumentException,
			BadDocumentLocationException {
		return loadDoc(loader, url, null);
	}

	/**
	 * Loads a new document into OpenOffice and returns the handle to it.
	 * 
	 * @param loader
	 *            to use to load the URL
	 * @param url
	 *            the document location
	 * @param loadSettings
	 *            optional load settings
	 * @return the Open Office document
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 * @exception BadDocumentException
	 *                if the Open Office Filter fails
	 * @exception BadDocumentLocationException
	 *                if the URL is invalid
	 */
	public static XComponent loadDoc(XComponentLoader loader, String url,
			Map loadSettings) throws ServiceUnavailableException,
			BadDocumentException, BadDocumentLocationException {
		final boolean autoRepair = DMProperties.getBoolean("lanrarix.converter.file.load.autorepair");
		final boolean readOnly = DMProperties.getBoolean("lanrarix.converter.file.load.readOnly");
		final boolean disableMacros = DMProperties.getBoolean("lanrarix.converter.file.load.disableMacros");
		final boolean workVisibly = DMProperties.getBoolean(
				"lanrarix.converter.file.load.workVisibly", false);

		try {
			// load properties
			List pc = new ArrayList();

			PropertyValue visible = new PropertyValue();
			visible.Name = "Hidden";
			// Documents load hidden unless workVisibly is set.
			visible.Value = workVisibly ? Boolean.FALSE : Boolean.TRUE;
			pc.add(visible);

			if (readOnly) {
				PropertyValue ro = new PropertyValue();
				ro.Name = "ReadOnly";
				ro.Value = Boolean.TRUE;
				pc.add(ro);
			}
			if (autoRepair) {
				PropertyValue autoRepairParam = new PropertyValue();
				autoRepairParam.Name = "RepairPackage";
				autoRepairParam.Value = Boolean.TRUE;
				pc.add(autoRepairParam);
			}

			if (disableMacros) {
				PropertyValue disableMacrosParam = new PropertyValue();
				disableMacrosParam.Name = "MacroExecutionMode";
				// never execute macros
				disableMacrosParam.Value = new Short((short) 0);
				pc.add(disableMacrosParam);
			}

			// Add additional format specific properties.
			if (loadSettings != null) {
				// Caller settings are added last. A name already set above is repeated, not
				// replaced.
				addProperties(pc, loadSettings);
			}

			PropertyValue[] property = new PropertyValue[pc.size()];
			pc.toArray(property);
		
			// May reformat/layout the document during this call [readOnly=false]
			XComponent xdesktopComponent = loader.loadComponentFromURL(url,
					"_blank", 0, property);

			// optionally wait for events
			if (awaitLoadEvents) {
				LanrarixDocumentEventListener listener = null;
				try {
					listener = new LanrarixDocumentEventListener("loadDoc1",
							loadCheckDelayMs, loadMaxWaitMs, xdesktopComponent);
					// Waits for the load layout events, bounded by loadMaxWaitMs and polled every
					// loadCheckDelayMs. The listener is always cleaned up.
					LanrarixDocumentEventListener.awaitLayout(listener);
				} finally {
					LanrarixDocumentEventListener.cleanup(listener);
				}
			}

			if (refreshOnLoad) {
				XRefreshable xRefresh = (XRefreshable) UnoRuntime
						.queryInterface(XRefreshable.class, xdesktopComponent);
				if (xRefresh != null) {
					LanrarixDocumentEventListener listener = null;
					try {
						// With awaitRefreshEvents off, the listener stays null and the await and
						// cleanup calls are given null.
						if (awaitRefreshEvents) {
							listener = new LanrarixDocumentEventListener(
									"refresh1", refreshCheckDelayMs,
									refreshMaxWaitMs, xdesktopComponent);
						}
						xRefresh.refresh();

						// refresh is asynchronous
						LanrarixDocumentEventListener.awaitRefresh(listener);
					} finally {
						LanrarixDocumentEventListener.cleanup(listener);
					}
				}
			}
			return xdesktopComponent;

		} catch (IOException ioe) {
			// missing or locked document
			throw new BadDocumentLocationException(
					"Unexpected error from Open Office", ioe);
		} catch (com.sun.star.lang.IllegalArgumentException iae) {
			throw new BadDocumentException("Unexpected error from Open Office",
					iae);
		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Saves a XComponent as a new document.
	 * 
	 * @param doc
	 *            the component to save
	 * @param outURL
	 *            where to save it
	 * @param format
	 *            the target format
	 * @exception ServiceUnavailableException
	 *                if OpenOffice is unavailable
	 * @exception BadFormatException
	 *                if Open Office does not support the format
	 */
	public static void storeDocComponent(XComponent doc, String outURL,
			ConversionFormat format) throws ServiceUnavailableException,
			BadFormatException {
		storeDocComponent(doc, outURL, format, null);
	}

	/**
	 * Saves a XComponent as a new document.
	 * 
	 * @param doc
	 *            the component to save
	 * @param outURL
	 *            where to save it
	 * @param format
	 *            the target format
	 * @param settings
	 *            optional format specific settings
	 * @exception ServiceUnavailableException
	 *                if OpenOffice is unavailable
	 * @exception BadFormatException
	 *                if Open Office does not support the format
	 */
	public static void storeDocComponent(XComponent doc, String outURL,
			ConversionFormat format, Map settings)
			throws ServiceUnavailableException, BadFormatException {

		XStorable store = (XStorable) UnoRuntime.queryInterface(
				XStorable.class, doc);

		// used for cross platform/encoding
		boolean stripByteOrderMark = false;

		List pc = new ArrayList();

		// overwrite any existing output
		PropertyValue overwrite = new PropertyValue();
		overwrite.Name = "Overwrite";
		overwrite.Value = Boolean.TRUE;
		pc.add(overwrite);

		// the output filter
		PropertyValue filterName = new PropertyValue();
		filterName.Name = "FilterName";
		filterName.Value = FormatStrings.getFormatString(format);
		pc.add(filterName);

		// add FilterOptions for TXT - if configured and required
		if (format.equals(ConversionFormat.FORMAT_TEXT) && FormatStrings.outputEncodedText()) {

			// Add FilterOptions - StarBasic constant values
			String encodingName = DMProperties.getString(txtEncodedSettingsKey);
			if (!StringUtilities.isEmpty(encodingName)) {
				PropertyValue encodingValue = new PropertyValue();
				encodingValue.Name = "FilterOptions";
				encodingValue.Value = encodingName;

				// Unless configured otherwise, the byte order mark is stripped only when the
				// encoding setting starts with "UTF8".
				stripByteOrderMark = DMProperties.getBoolean(txtStripBomKey,
						encodingName.startsWith("UTF8"));
				pc.add(encodingValue);
			}

		}

		// Add additional format specific properties (PDF and Word only).
		if (settings != null) {
			// PDF settings go into a nested FilterData array. Word settings are added as top-level
			// properties. Settings for any other format are ignored.
			if (format.equals(ConversionFormat.FORMAT_PDF)) {

				// PDF export hash is nested within a PropertyValue instance
				PropertyValue pdfExportSettingsNode = new PropertyValue();
				pdfExportSettingsNode.Name = "FilterData";
				pdfExportSettingsNode.Value = getFilterDataProperties(format,
						settings);
				pc.add(pdfExportSettingsNode);

			} else if (format.equals(ConversionFormat.FORMAT_WORD)) {
				addProperties(pc, settings);
			}
		}

		PropertyValue[] output = new PropertyValue[pc.size()];
		pc.toArray(output);

		// A component without XStorable cannot be saved, so this is reported as the service being
		// unavailable.
		if (store != null) {
			try {

				store.storeToURL(outURL, output);
				// Strip manually if required [used with encoding option]
				if (stripByteOrderMark) {
					// The output URL is turned back into a file path so the byte order mark can be
					// removed after the engine has written the file.
					FileUtilities.stripByteOrderMark(new File(URI.create(outURL)));
				}
			} catch (ErrorCodeIOException e) {
				// 2074: format not supported
				if (2074 == e.ErrCode) {
					throw new BadFormatException(
							"Error saving: format not supported:"
									+ format.getFormatName(), e);
				} else {
					throw new ServiceUnavailableException("Error saving "
							+ format.getFormatName() + " [" + e.ErrCode + "]", e);
				}
			} catch (IOException e) {
				// LibreOffice gives 2074 (0x81a) only in the message of a plain IOException
				if (String.valueOf(e.getMessage()).contains("0x81a(")) {
					throw new BadFormatException(
							"Error saving: format not supported:"
									+ format.getFormatName(), e);
				}
				throw new ServiceUnavailableException(
						"Error storing document", e);
			} catch (java.io.IOException ioe) {
				// thrown by stripByteOrderMark
				throw new ServiceUnavailableException(
						"Error storing document", ioe);
			}

		} else {
			throw new ServiceUnavailableException("Error storing document: "
					+ outURL);
		}
	}

	/**
	 * Flatten properties into a list.
	 * 
	 * @param pc
	 *            the list to update
	 * @param props
	 *            the mismatched hash to flatten
	 */
	private static void addProperties(final List pc, final Map props) {
		if (props != null) {
			// Map keys are cast to String, so a key of any other type causes a ClassCastException.
			for (Iterator ii = props.keySet().iterator(); ii.hasNext();) {
				PropertyValue nestedFilterDataNode = new PropertyValue();

				String propName = (String) ii.next();
				nestedFilterDataNode.Name = propName;
				nestedFilterDataNode.Value = props.get(propName);
				pc.add(nestedFilterDataNode);
			}
		}
	}

	/**
	 * Flatten mismatched properties into an array of PropertyValue objects
	 * 
	 * @param format
	 * @param props
	 *            the name/value map of arbitrary openoffice properties.
	 * @return the FilterDataProperties object
	 */
	private static PropertyValue[] getFilterDataProperties(
			final ConversionFormat format, final Map props) {
		PropertyValue[] filterDataProperties = null;
		// Returns null for a null map. Otherwise the array has one entry per map key.
		if (props != null) {
			filterDataProperties = new PropertyValue[props.size()];
			int ii = 0;
			for (Iterator iProps = props.keySet().iterator(); iProps.hasNext();) {
				filterDataProperties[ii] = new PropertyValue();

				String propName = (String) iProps.next();
				filterDataProperties[ii].Name = propName;
				filterDataProperties[ii].Value = props.get(propName);
				ii++;
			}
		}
		return filterDataProperties;
	}

	/**
	 * On some formats the contents must be refreshed <BR>
	 * To have the TOC correctly update the page count <BR>
	 * To have all text fields updated<BR>
	 * 
	 * TOCs are usually dynamic but it appears they must be explicitly updated.<BR>
	 * If each TOC is not updated there is no gurantee that the high level page
	 * count is correct.<BR>
	 * 
	 * @param componentLoaded
	 *            the component to be updated
	 * @exception ServiceUnavailableException
	 *                if Open Office TOC or text field can't be updated.
	 */
	public static void updateTOC(XComponent componentLoaded)
			throws ServiceUnavailableException {

		// if lanrarix fields should be updated
		if (updateFields) {
			// test to see if any text fields have changed
			XTextFieldsSupplier tf = (XTextFieldsSupplier) UnoRuntime
					.queryInterface(XTextFieldsSupplier.class, componentLoaded);

			if (tf != null) {
				XEnumerationAccess fEnum = tf.getTextFields();

				if (fEnum != null) {
					XRefreshable fRefresh = (XRefreshable) UnoRuntime
							.queryInterface(XRefreshable.class, fEnum);
					if (fRefresh != null) {
						// Text fields are refreshed before the indexes are updated, so the index
						// entries see current field values.
						fRefresh.refresh();
					}
				}
			}
		}

		Object nextIndex = null;

		try {
			// Load the details of the TOCs
			XDocumentIndexesSupplier supplier = (XDocumentIndexesSupplier) UnoRuntime
					.queryInterface(XDocumentIndexesSupplier.class,
							componentLoaded);

			// Documents without indexes skip the index update, though fields may already have been
			// refreshed above.
			if (supplier == null) {
				return;
			}

			XIndexAccess i = supplier.getDocumentIndexes();

			// update everything twice
			for (int repeat = 0; repeat < 2; repeat++) {
				int count = i.getCount();

				if (count > 0) {
					// capture the page count for each TOC
					for (int tocPos = 0; tocPos < count; tocPos++) {
						nextIndex = i.getByIndex(tocPos);

						if (nextIndex != null) {
							XDocumentIndex index = (XDocumentIndex) UnoRuntime
									.queryInterface(XDocumentIndex.class,
											nextIndex);
							// After each index update the whole document is refreshed, so later
							// indexes see the new page layout.
							index.update();

							XRefreshable refresh = (XRefreshable) UnoRuntime
									.queryInterface(XRefreshable.class,
											componentLoaded);
							refresh.refresh();
						}
					}
				}
			}
		} catch (WrappedTargetException e) {
			// Extremely bad.
			throw new ServiceUnavailableException("Error updating TOC", e);
		} catch (com.sun.star.lang.IndexOutOfBoundsException e) {
			// Extremely bad.
			throw new ServiceUnavailableException("Error updating TOC", e);
		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}

	}

	/**
	 * Closes the document.
	 * 
	 * @param doc
	 *            to close
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 */
	public static void closeDoc(XComponent doc)
			throws ServiceUnavailableException {

		XModel model = (XModel) UnoRuntime.queryInterface(XModel.class, doc);

		try {
			if (model != null) {

				XCloseable closer = (XCloseable) UnoRuntime.queryInterface(XCloseable.class, model);
				if (closer != null) {

					try {
						// close(false) does not take ownership of the close. A veto is logged and
						// the document is left open without an error.
						closer.close(false);
					} catch (CloseVetoException e) {
						logger.warn("Document close was vetoed", e);
					}
				} else {
					// Documents that cannot be closed are disposed directly instead.
					XComponent dispose = (XComponent) UnoRuntime.queryInterface(XComponent.class, model);
					dispose.dispose();
				}
			}
		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Retrieves the given document as plain text (i.e. all formatting is lost).
	 * 
	 * @param doc
	 *            to retrieve text from
	 * @return the text
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 */
	public static String getPlainText(XComponent doc)
			throws ServiceUnavailableException {
		try {
			XTextDocument document = (XTextDocument) UnoRuntime
					.queryInterface(XTextDocument.class, doc);
			// Assumes a text document. For any other document type the query result is null and
			// this call fails.
			XText text = document.getText();
			XTextCursor cursor = text.createTextCursor();
			cursor.gotoStart(false);
			cursor.gotoEnd(true);
			return cursor.getString();
		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * optionally provide debug functions
	 * 
	 * @param obj
	 */
	// TODO DOC
	static void dumpOOTypeInterfaces(final Object obj) {
		// debug
		Object xPro = UnoRuntime.queryInterface(XTypeProvider.class, obj);
		if (xPro != null) {
			Type[] types = ((XTypeProvider) xPro).getTypes();
			for (int ii = 0; ii < types.length; ii++) {
				System.out
						.println("SUPPORTS:" + types[ii].getTypeName());

			}
		}
	}

	/**
	 * optionally provide debug functions
	 * 
	 * @param obj
	 */
	// TODO DOC
	static void dumpOOProperties(final Object obj) {
		// debug
		Object xProps = UnoRuntime.queryInterface(XPropertySet.class, obj);
		if (xProps != null) {
			Property[] props = ((XPropertySet) xProps).getPropertySetInfo()
					.getProperties();
			if (props != null) {
				for (int ii = 0; ii < props.length; ii++) {
					System.out
							.println("Property:" + props[ii].Name);
				}
			}
		}
	}

	/**
	 * optionally provide debug functions
	 * 
	 * @param obj
	 */
	// TODO DOC and check usage
	public static void dumpSupportedServices(final Object obj) {
		// debug
		Object info = UnoRuntime.queryInterface(XServiceInfo.class, obj);
		if (info == null) {

			System.out.println("NO SERVICES");
		} else {
			String[] services = ((XServiceInfo) info)
					.getSupportedServiceNames();
			System.out
					.println(((XServiceInfo) info).getImplementationName()
							+ "supports:");
			for (int ii = 0; ii < services.length; ii++) {
				System.out.println("  " + services[ii]);
			}
		}
	}

	/**
	 * optionally provide debug functions
	 * 
	 * @param context
	 *            to get service manager from
	 * @param path
	 *            to dump from
	 * @param nameFilter
	 *            optional values to incluce
	 * @param valueFilter
	 *            optional values to incluce
	 * @throws Exception
	 */
	// TODO DOC and check usage
	// TODO could be refactored to avoid XMultiServiceFactory dependency
	public static void dumpConfigurationSettings(
			final XComponentContext context, final String path,
			final String[] nameFilter, final String[] valueFilter)
			throws Exception {
		String PROVIDER_SERVICE = "com.sun.star.configuration.ConfigurationProvider";

		XMultiServiceFactory xProviderFactory = (XMultiServiceFactory) UnoRuntime
				.queryInterface(XMultiServiceFactory.class, context
						.getServiceManager().createInstanceWithContext(
								PROVIDER_SERVICE, context));

		// get
		if (xProviderFactory != null) {
			String ACCESS_SERVICE = "com.sun.star.configuration.ConfigurationAccess";

			PropertyValue[] aPathArgument = new PropertyValue[1];
			aPathArgument[0] = new PropertyValue();
			aPathArgument[0].Name = "nodepath";
			// A null path means the configuration root.
			aPathArgument[0].Value = (path == null ? "/" : path);

			try {
				// Get the value.
				Object access = xProviderFactory.createInstanceWithArguments(
						ACCESS_SERVICE, aPathArgument);
				XNameAccess xNode = (XNameAccess) UnoRuntime.queryInterface(
						XNameAccess.class, access);

				String[] sNames = xNode.getElementNames();

				for (int ii = 0; ii < sNames.length; ii++) {
					Object value = xNode.getByName(sNames[ii]);

					boolean validName = true;
					if (nameFilter != null) {
						validName = false;
						String lowerName = sNames[ii].toLowerCase();
						for (int ii2 = 0; ii2 < nameFilter.length; ii2++) {
							// Filters match case-insensitively on a substring, and any one entry
							// is enough. A null filter accepts everything.
							if (lowerName.indexOf(nameFilter[ii2].toLowerCase()) != -1) {
								validName = true;
								break;
							}
						}
					}
					// OO types
					if ((value instanceof String) || (value instanceof Boolean)
							|| (value instanceof Number)
							|| (value instanceof Character) || (value instanceof CharSequence)) {

						if (validName) {
							String valueText = String.valueOf(value);
							boolean validValue = true;
							if (valueFilter != null) {
								validValue = false;
								valueText = valueText.toLowerCase();
								for (int ii2 = 0; ii2 < valueFilter.length; ii2++) {
									if (valueText.indexOf(valueFilter[ii2]
											.toLowerCase()) != -1) {
										validValue = true;
										break;
									}
								}
							}
							if (validValue) {
								System.out
										.println(path + "/" + sNames[ii] + ": " + value);
							}
						}
					} else if (value instanceof String[]) {
						if (validName) {
							String valueText = Arrays
									.asList((String[]) value).toString();
							boolean validValue = true;
							// String arrays are matched against their bracketed list form, for
							// example "[a, b]".
							if (valueFilter != null) {
								validValue = false;
								String lowerValue = valueText.toLowerCase();
								for (int ii2 = 0; ii2 < valueFilter.length; ii2++) {

									if (lowerValue.indexOf(valueFilter[ii2]
											.toLowerCase()) != -1) {
										validValue = true;
										break;
									}
								}
							}

							if (validValue) {
								System.out.println(path + "/" + sNames[ii] + ": "
										+ valueText);
							}
						}
					} else if (value instanceof Any) {
						// not printable
					} else {
						// else recurse
						dumpConfigurationSettings(context, (path == null ? ""
								: path + "/")
								+ sNames[ii], nameFilter, valueFilter);

					}
				}

			} catch (com.sun.star.uno.Exception e) {
				// A leaf-value or "cannot find" error ends the recursion for that node quietly.
				// Any other error is rethrown.
				if ((e.getMessage() != null)
						&& (e.getMessage()
								.indexOf("there is a leaf value at nodepath") != -1)) {
					// else normal termination
				} else {
					throw e;
				}
			} catch (com.sun.star.uno.RuntimeException e) {
				if ((e.getMessage() != null)
						&& (e.getMessage().indexOf("cannot find") != -1)) {
					// else normal termination
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * optionally provide debug functions
	 * 
	 * @param context
	 *            to get service manager from
	 * @param paths
	 *            to dump from
	 * @return list of Strings corresponding to values of the selected paths
	 * @throws com.sun.star.uno.Exception
	 *             if the engine does not support the configuration query
	 */
	// TODO complete DOC
	public static List getConfigurationSettings(
			final XComponentContext context, final String[] paths)
			throws com.sun.star.uno.Exception {

		// may be empty but not null
		List configValues = new ArrayList();

		// The result is never null. A null or empty paths array gives an empty list.
		if ((paths == null) || (paths.length == 0)) {
			return configValues;
		} else {

			String PROVIDER_SERVICE = "com.sun.star.configuration.ConfigurationProvider";

			XMultiServiceFactory xProviderFactory = (XMultiServiceFactory) UnoRuntime
					.queryInterface(XMultiServiceFactory.class, context
							.getServiceManager().createInstanceWithContext(
									PROVIDER_SERVICE, context));

			if (xProviderFactory == null) {
				throw new com.sun.star.uno.Exception("Engine does not support the configuration query");
			}

			String ACCESS_SERVICE = "com.sun.star.configuration.ConfigurationAccess";

			PropertyValue[] aPathArgument = new PropertyValue[1];
			aPathArgument[0] = new PropertyValue();
			aPathArgument[0].Name = "nodepath";

			for (int ii = 0; ii < paths.length; ii++) {
				String localPath = null;
				String localLeaf = null;
				// Splits each path at its last "/" into node path and leaf, for example "a/b/c"
				// becomes node "a/b" and leaf "c". A path with no "/" looks up an empty leaf.
				int slash = paths[ii].lastIndexOf("/");
				if (slash == -1) {
					localPath = paths[ii];
					localLeaf = "";
				} else {
					localPath = paths[ii].substring(0, slash);
					localLeaf = paths[ii].substring(slash + 1);
				}

				aPathArgument[0].Value = localPath;

				try {
					// Get the value.
					Object access = xProviderFactory
							.createInstanceWithArguments(ACCESS_SERVICE,
									aPathArgument);
					XNameAccess xNode = (XNameAccess) UnoRuntime
							.queryInterface(XNameAccess.class, access);

					Object leafObj = xNode.getByName(localLeaf);

					// null value
					if (leafObj == null) {
						// Every path adds one entry, which may be null, so results line up with
						// paths by position. Any values are the one exception: they add nothing
						// and shift later entries.
						configValues.add(null);

						// OO types
					} else if ((leafObj instanceof String)
							|| (leafObj instanceof Boolean)
							|| (leafObj instanceof Number)
							|| (leafObj instanceof Character)
							|| (leafObj instanceof CharSequence)) {

						configValues.add(String.valueOf(leafObj));

					} else if (leafObj instanceof String[]) {
						configValues.add(Arrays
								.asList((String[]) leafObj).toString());

					} else if (leafObj instanceof Any) {
						// nothing is added for Any values
					} else {
						// leave a warning that this property could not be
						// handled
						logger
								.warn("Unknown result type for config param ["
										+ localPath
										+ "] :"
										+ leafObj.getClass().getName());
						configValues.add(null);
					}
				} catch (Exception e) {

					// Read failures are logged only when debug is on, and the message is logged at
					// warn level.
					if (logger.isDebugEnabled()) {
						logger
								.warn("can't read office engine configuration setting:"
										+ localPath + "/" + localLeaf);
					}
					configValues.add(null);
				}
			}
			return configValues;
		}
	}

	/**
	 * Get the page count of the supplied component document.
	 * 
	 * @param componentLoaded
	 *            the document to count the pages of.
	 * @return the page count of the supplied document.
	 * @exception ServiceUnavailableException
	 *                if OpenOffice is unavailable
	 */
	public static int getPageCount(XComponent componentLoaded)
			throws ServiceUnavailableException {
		int pages = 0;

			XTextDocument tdoc = (XTextDocument) UnoRuntime.queryInterface(
					XTextDocument.class, componentLoaded);

			if (tdoc != null) {
				pages = getPageCountDocument(tdoc);
			} else {

				XSpreadsheetDocument sdoc = (XSpreadsheetDocument) UnoRuntime
						.queryInterface(XSpreadsheetDocument.class,
								componentLoaded);
				if (sdoc != null) {
					// if this happens to have thrown an exception the
					// cleanup code in the caller should handle the problem.
					pages = getPageCountSpreadsheet(sdoc);
				} else {

					// drawing/presentation documents

					XDrawPagesSupplier dp = (XDrawPagesSupplier) UnoRuntime
							.queryInterface(XDrawPagesSupplier.class,
									componentLoaded);
					if (dp != null) {
						// A supplier without draw pages counts as one page.
						pages = (dp.getDrawPages() == null ? 1 : dp
								.getDrawPages().getCount());
					}
				}
			}

		// Negative counts are clamped to 0. Documents that are not text, spreadsheet or drawing
		// also return 0.
		if (pages < 0) {
			pages = 0;
		}
		return pages;
	}

	/**
	 * Return the page count of the loaded text document.
	 * 
	 * @param loadedDocument
	 *            the text document
	 * @return the document's page count, or zero if it can't be read
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 */
	public static int getPageCountDocument(XTextDocument loadedDocument)
			throws ServiceUnavailableException {

		int pageCount = 0;

		try {

			/** get the page count out of the controller properties */
			XController document_controller = loadedDocument
					.getCurrentController();

			XPropertySet props = (XPropertySet) UnoRuntime.queryInterface(
					XPropertySet.class, document_controller);
			long start = System.currentTimeMillis();

			// PageCount is read from the current controller as text and then parsed. If it cannot
			// be parsed, the error is logged and 0 is returned.
			String pc = String.valueOf(props.getPropertyValue("PageCount"));

			if (logger.isDebugEnabled()) {
				logger.debug("Get page count took:"
						+ (System.currentTimeMillis() - start));
			}
			pageCount = Integer.parseInt(pc);

		} catch (NumberFormatException e) {
			logger.error("Unable to get page count", e);

		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (UnknownPropertyException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
		return pageCount;
	}

	/**
	 * Return the number of non-empty sheets of the loaded spreadsheet, at
	 * least 1. A blank cell may be injected into a blank first sheet.
	 * 
	 * @param loadedDocument
	 * @return the sheet page count
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 */
	public static int getPageCountSpreadsheet(XSpreadsheetDocument loadedDocument)
			throws ServiceUnavailableException {

		int pages = 0;

		try {
			if (loadedDocument != null) {
				XSpreadsheet possibleBlankSheet = null;
				XSpreadsheets sheets = loadedDocument.getSheets();
				// A null sheet collection or null name list leaves pages at 0, and the method then
				// returns 1.
				String[] sheetNames = (sheets == null ? null : sheets.getElementNames());
				if (sheetNames != null) {
					for (int ii = 0; ii < sheetNames.length; ii++) {
						XSpreadsheet sheet = (XSpreadsheet) UnoRuntime
								.queryInterface(XSpreadsheet.class, sheets
										.getByName(sheetNames[ii]));

						if (sheet != null) {
							// remember for later if needed
							if (ii == 0) {
								possibleBlankSheet = sheet;
							}
							XUsedAreaCursor cursor = (XUsedAreaCursor) UnoRuntime
									.queryInterface(XUsedAreaCursor.class, sheet
											.createCursor());

							cursor.gotoEndOfUsedArea(true);
							XColumnRowRange cellsWideHigh = (XColumnRowRange) UnoRuntime
									.queryInterface(XColumnRowRange.class, cursor);
							// cols
							int x = cellsWideHigh.getColumns().getCount();
							// rows
							int y = cellsWideHigh.getRows().getCount();

							// A used area wider or taller than one cell counts as content. A
							// single cell counts only when its formula is not empty.
							if ((x > 1) || (y > 1)) {
								pages++;

							} else {
								// there is one cell or exception.
								try {
									XCell cell = sheet.getCellByPosition(0, 0);
									if ((cell != null)
											&& (!StringUtilities.isEmpty(cell.getFormula()))) {
										pages++;
									}
								} catch (com.sun.star.lang.IndexOutOfBoundsException e1) {
								}
							}
						}
					}
				}

				// check if blank and add default content if required
				if ((pages == 0) && (possibleBlankSheet != null)
						&& DMProperties.getBoolean("lanrarix.converter.sheets.repair.injectBlankCellInBlankDocument", true)) {
					try {
						XCell cellZeroZero = possibleBlankSheet.getCellByPosition(0, 0);

						if (cellZeroZero != null) {
							cellZeroZero.setFormula(" ");
						}
					} catch (com.sun.star.lang.IndexOutOfBoundsException e1) {
					}
				}
			}
		} catch (NoSuchElementException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}

		// an empty sheet still counts as one page
		return (pages == 0 ? 1 : pages);
	}

	/**
	 * Retrieves the given document as structured text.
	 * 
	 * @param doc
	 *            to retrieve text from
	 * @param prefix
	 *            prefix to row of text
	 * @param incHeadFooters
	 *            whether to include headers and footers of used page styles
	 * @return the text
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 */
	public static String getStructuredText(XComponent doc, String prefix,
			boolean incHeadFooters) throws ServiceUnavailableException {

		try {
			StringBuffer result = new StringBuffer();
			if (incHeadFooters) {

				XStyleFamiliesSupplier xsupplier = (XStyleFamiliesSupplier) UnoRuntime
						.queryInterface(XStyleFamiliesSupplier.class, doc);
				// Assumes the document supplies style families, with a "PageStyles" family.
				XNameAccess xFamilies = xsupplier.getStyleFamilies();
				XNameContainer xCont = (XNameContainer) UnoRuntime
						.queryInterface(XNameContainer.class, xFamilies
								.getByName("PageStyles"));
	
				if (xCont != null) {
					String[] sNames = xCont.getElementNames();
					for (int i = 0; i < sNames.length; i++) {
						XStyle xStyle = (XStyle) UnoRuntime.queryInterface(
								XStyle.class, xCont.getByName(sNames[i]));
	
						XPropertySet xPropSet = (XPropertySet) UnoRuntime
								.queryInterface(XPropertySet.class, xStyle);
	
						// Only page styles that are in use contribute a header and footer line.
						if (xStyle.isInUse()) {
							// Header text
							XText xHeaderText = (XText) UnoRuntime
									.queryInterface(XText.class, xPropSet
											.getPropertyValue("HeaderText"));
							// A page style without a header or footer is written as the literal
							// text "null".
							String headerText = (xHeaderText == null ? "null"
									: xHeaderText.getString());
							result.append("header=" + headerText)
									.append('\n');
	
							// Footer text
							XText xFooterText = (XText) UnoRuntime
									.queryInterface(XText.class, xPropSet
											.getPropertyValue("FooterText"));
							String footerText = (xFooterText == null ? "null"
									: xFooterText.getString());
							result.append("footer=" + footerText)
									.append('\n');
						}
					}
				}
			}
			XTextDocument document = (XTextDocument) UnoRuntime
					.queryInterface(XTextDocument.class, doc);

			XText text = document.getText();

			// The body is walked after the header and footer lines.
			getStructuredTextBody(text, prefix, result);
			return result.toString();

		} catch (com.sun.star.uno.RuntimeException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (NoSuchElementException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (UnknownPropertyException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Appends the structured text of the given text object's paragraphs and
	 * tables to the result.
	 * 
	 * @param oNext
	 * @param prefix
	 * @param result
	 * @throws NoSuchElementException
	 * @throws WrappedTargetException
	 */
	public static void getStructuredTextBody(Object oNext, String prefix,
			StringBuffer result) throws NoSuchElementException,
			WrappedTargetException {
		XEnumerationAccess enumA = (XEnumerationAccess) UnoRuntime
				.queryInterface(XEnumerationAccess.class, oNext);

		// An object with no enumeration adds nothing.
		if (enumA == null) {
			return;
		}
		XEnumeration paraEnum = enumA.createEnumeration();

		while (paraEnum.hasMoreElements()) {

			XTextContent xpara = (XTextContent) UnoRuntime.queryInterface(
					XTextContent.class, paraEnum.nextElement());
			XServiceInfo si = (XServiceInfo) UnoRuntime.queryInterface(
					XServiceInfo.class, xpara);

			// TODO -- add text which is anchored to each paragraph
			// TODO -- add enclosable content

			if (si.supportsService("com.sun.star.text.TextTable")) {
				XTextTable table = (XTextTable) UnoRuntime.queryInterface(
						XTextTable.class, xpara);

				// iterate over table cells -- give the a unique
				// identifier XTextTable.getCellName();
				String[] cellNames = table.getCellNames();
				String currentRow = null;
				for (int ii = 0; ii < cellNames.length; ii++) {

					String nName = cellNames[ii];
					XCell xCell = table.getCellByName(nName);
					// Only the row part of the name is used to detect row changes.
					CellName xName = splitCellName(nName);
					// Cell names list cells row by row. For example, "A1","B1","A2" ends the row
					// after "B1", and each row line ends with "|\n".
					if (!xName.row.equals(currentRow)) {
						if (currentRow != null) {
							result.append("|\n");
						}
						currentRow = xName.row;
					}

					XText xCellText = (XText) UnoRuntime.queryInterface(
							XText.class, xCell);
					XEnumerationAccess enumTable = (XEnumerationAccess) UnoRuntime
							.queryInterface(XEnumerationAccess.class,
									xCellText);
					XEnumeration paraEnumeration = enumTable
							.createEnumeration();

					boolean markerPrinted = false;
					boolean firstEntry = true;
					while (paraEnumeration.hasMoreElements()) {

						XTextRange xRange = (XTextRange) UnoRuntime
								.queryInterface(XTextRange.class, paraEnumeration
										.nextElement());
						if (!markerPrinted) {
							markerPrinted = true;
							// The prefix is written once per cell that has at least one paragraph.
							// Later paragraphs in the same cell are joined with "[CR]".
							result.append(prefix);
						}
						// separate paragraphs within a cell
						if (!firstEntry) {
							result.append("[CR]");
						}
						if (xRange != null) {
							result.append(xRange.getString());
						}
						firstEntry = false;
					}
				}
				result.append("|\n");
			} else if (si.supportsService("com.sun.star.text.Paragraph")) {

				XEnumeration wordEnum = ((XEnumerationAccess) UnoRuntime
						.queryInterface(XEnumerationAccess.class, xpara))
						.createEnumeration();
				while (wordEnum.hasMoreElements()) {
					XTextRange xWordRange = (XTextRange) UnoRuntime
							.queryInterface(XTextRange.class, wordEnum
									.nextElement());
					// Portions are joined with no separator, and each paragraph ends with a
					// newline.
					result.append(xWordRange.getString());
				}
				result.append('\n');
				// TODO -- this is probably an enclosed table -- duplicate
				// identifier method with TRange column iteration

				// handle inner ranges
				XContentEnumerationAccess contentParagraph = (XContentEnumerationAccess) UnoRuntime
						.queryInterface(XContentEnumerationAccess.class,
								xpara);

				if (contentParagraph != null) {
					String[] names = contentParagraph
							.getAvailableServiceNames();

					for (int ii = 0; ii < names.length; ii++) {
						String aServiceName = names[ii];

						// Only anchored TextContent, such as frames, is walked, using the same
						// routine recursively.
						if ("com.sun.star.text.TextContent"
								.equals(aServiceName)) {
							XEnumeration xframes = contentParagraph
									.createContentEnumeration(aServiceName);

							while (xframes.hasMoreElements()) {
								getStructuredTextBody(
										xframes.nextElement(), prefix,
										result);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Positions a cursor on a bookmark in the given document.
	 * <p>
	 * The bookmark can be removed after navigating (so subsequent bookmarks
	 * don't resolve incorrectly). Note no locks are put on the returned cursor
	 * so <code>XTextCursor.isSynchronizedACS()</code> may be implemented to do
	 * nothing. The caller must be responsible for correct processing in a
	 * multi-threaded environment.
	 * 
	 * @param doc
	 *            the document to move on
	 * @param bookmarkName
	 *            the bookmark to navigate to
	 * @param removeBookmark
	 *            whether to remove the bookmark
	 * @throws ServiceUnavailableException
	 *             if the cursor cannot be moved
	 * @throws BadDocumentException
	 *             if the bookmark does not exist
	 * @return a cursor at the given bookmark
	 */
	public static XTextCursor navigateToBookmark(XComponent doc,
			String bookmarkName, boolean removeBookmark)
			throws ServiceUnavailableException, BadDocumentException {
		try {
			XTextCursor result = null;

			XBookmarksSupplier supplier = (XBookmarksSupplier) UnoRuntime
					.queryInterface(XBookmarksSupplier.class, doc);

			XNameAccess bookmarks = supplier.getBookmarks();
			// Throws NoSuchElementException when the bookmark does not exist.
			Object bm = bookmarks.getByName(bookmarkName);
			XTextContent bookmark = (XTextContent) UnoRuntime.queryInterface(
					XTextContent.class, bm);

			XTextRange range = bookmark.getAnchor();

			XText xtext = range.getText();
			// The cursor is created before the bookmark is removed, because the anchor range is
			// needed to place it.
			result = xtext.createTextCursorByRange(range);

			if (removeBookmark) {
				xtext.removeTextContent(bookmark);
			}

			return result;

		} catch (NoSuchElementException e) {
			// A missing bookmark name is reported as a document problem, not as a service failure.
			throw new BadDocumentException("Unable to navigate to bookmark \""
					+ bookmarkName + "\".", e);
		} catch (WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * Whether the cursor lies within a "dmSubT" bookmark of the document.
	 * 
	 * @param loadedDocument
	 * @param startTemplate
	 * @return true if the cursor is inside such a bookmark
	 * @exception ServiceUnavailableException
	 *                if internal failure
	 */
	private static boolean containsDmBookmark(final XComponent loadedDocument,
			final XTextCursor startTemplate) throws ServiceUnavailableException {

		boolean foundBookmark = false;
		try {

			XBookmarksSupplier supplier = (XBookmarksSupplier) UnoRuntime
					.queryInterface(XBookmarksSupplier.class, loadedDocument);

			XNameAccess bookmarks = supplier.getBookmarks();
			String[] bmNames = bookmarks.getElementNames();
			for (String nextBmark : bmNames) {
				// Only bookmarks whose names start with "dmSubT" are considered.
				if (nextBmark.startsWith("dmSubT")) {
					Object bm = bookmarks.getByName(nextBmark);
					XTextContent bookmark = (XTextContent) UnoRuntime
							.queryInterface(XTextContent.class, bm);

					XTextRange range = bookmark.getAnchor();

					// check whether the cursor lies within the bookmark
					// region; only comparable within the same text element

					XText bookmarkText = range.getText();
					XTextRangeCompare compare = (XTextRangeCompare) UnoRuntime
							.queryInterface(XTextRangeCompare.class, bookmarkText);
					if (compare != null) {
						try {
							short startStart = compare.compareRegionStarts(
									startTemplate, range);

							short startEnd = compare.compareRegionEnds(
									startTemplate, range);
							// The cursor is inside when its start is at or after the bookmark
							// start and its end is at or before the bookmark end. compareRegion*
							// returns 1 when the cursor comes first, 0 when equal, -1 when after.
							if ((startStart <= 0) && (startEnd >= 0)) {
								return true;
							}
						} catch (com.sun.star.lang.IllegalArgumentException e) {
							// different text framgment.. ignore
						}
					}

				}
			}
		} catch (NoSuchElementException e) {
			throw new ServiceUnavailableException(
					"Unable to navigate to bookmark \"XXX\".", e);
		} catch (WrappedTargetException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
		// This point is reached only when no matching bookmark contains the cursor, so the result
		// is always false here.
		return foundBookmark;
	}

	/**
	 * check whether the supplied XTextCursor has identified other types of
	 * object
	 * 
	 * @param textObject
	 * @return whether this cursor as references to other objects
	 */
	private static boolean hasOtherContent(Object textObject) {
		// True when some service outside the plain-text set is found, meaning the object carries
		// other content.
		boolean otherContent = false;

		XServiceInfo si = (XServiceInfo) UnoRuntime.queryInterface(
				XServiceInfo.class, textObject);

		if (si != null) {
			String[] services = si.getSupportedServiceNames();

			// ignore any character layout
			for (int ii = 0; ii < services.length; ii++) {
				// Style services and the basic text, paragraph, cursor, sortable and portion
				// services count as plain text. Any other service ends the search with true.
				if (!(services[ii].startsWith("com.sun.star.style")
						|| services[ii].equals("com.sun.star.text.TextContent")
						|| services[ii].equals("com.sun.star.text.Paragraph")
						|| services[ii].equals("com.sun.star.text.TextCursor")
						|| services[ii]
								.equals("com.sun.star.text.TextSortable") || services[ii]
						.equals("com.sun.star.text.TextPortion"))) {
					otherContent = true;
					break;
				}
			}
		}
		if (!otherContent) {
			// check the enclosed content recursively
			XContentEnumerationAccess contentParagraph = (XContentEnumerationAccess) UnoRuntime
					.queryInterface(XContentEnumerationAccess.class,
							textObject);

			if (contentParagraph != null) {
				String[] names = contentParagraph.getAvailableServiceNames();

				for (String aServiceName : names) {
					XEnumeration xframes = contentParagraph
							.createContentEnumeration(aServiceName);
					while (xframes.hasMoreElements()) {
						try {
							// Recurses into anchored content and then into enumerated paragraphs
							// or portions, stopping at the first non-text item found. Elements
							// that cannot be read are skipped.
							otherContent = hasOtherContent(xframes
									.nextElement());
							if (otherContent) {
								break;
							}
						} catch (NoSuchElementException e) {
						} catch (WrappedTargetException e) {
						}
					}
				}
			}
		}

		if (!otherContent) {

			XEnumerationAccess enumAccess = (XEnumerationAccess) UnoRuntime
					.queryInterface(XEnumerationAccess.class, textObject);

			if (enumAccess != null) {

				XEnumeration paraEnum = enumAccess.createEnumeration();
				while (paraEnum.hasMoreElements()) {
					try {
						otherContent = hasOtherContent(paraEnum.nextElement());
						if (otherContent) {
							break;
						}
					} catch (NoSuchElementException e) {
					} catch (WrappedTargetException e) {
					}
				}
			}
		}

		return otherContent;
	}

	/**
	 * Inserts the given document at the given cursor.
	 * <p>
	 * The document is inserted before the start of the cursor.
	 * 
	 * @param loadedDocument
	 *            the document being modified
	 * @param beforeRetThis
	 *            the range to insert before
	 * @param url
	 *            the document to insert
	 * @param removeLeadingSpace
	 *            whether to remove a preceeding space
	 * @param afterRetThis
	 *            if not null, this string is removed where it immediately
	 *            follows the range
	 * @param runRepair2
	 *            whether to run the repair2 sequence on the inserted content
	 * @param trimBreakAfter
	 *            removes the paragraph break after the object
	 * @param trimTrailingBreak
	 *            removes a paragraph break at the end of the inserted content
	 * @param trimSecondBreak
	 *            also remove a second paragraph break
	 * @param engineDetails
	 *            the office engine version
	 * @exception ServiceUnavailableException
	 *                if Open Office is unavailable
	 */
	public static void insertDocument(final XComponent loadedDocument,
			final XTextCursor beforeRetThis, final String url,
			final boolean removeLeadingSpace, final String afterRetThis,
			final boolean runRepair2, final boolean trimBreakAfter,
			final boolean trimTrailingBreak, final boolean trimSecondBreak,
			final BootstrapUtilities.EngineVersion engineDetails)
			throws ServiceUnavailableException {

		LanrarixDocumentEventListener listener = null;
		try {

			// open office has a stream of events when a FIELD
			// has been defined (order of events)
			// REFRESH_LISTENER:refresh
			// DOC IS REFORMATTING?
			// REFRESH_LISTENER:disposing
			// EVENTS:OnLayoutFinished
			// REFRESH_LISTENER:REGISTERED
			// REFRESH_LISTENER:REFRESHED
			// EVENTS:OnFieldsUpdated

			// open office has a stream of events when
			// a FIELD has not been defined (order of events)
			// EVENTS:OnLayoutFinished

			if (awaitInsertEvents(engineDetails)) {
				listener = new LanrarixDocumentEventListener("insertDoc1",
						insertCheckDelayMs, insertMaxWaitMs, loadedDocument);
			}
			// Initially.. add a temporary repair region

			boolean repair = repairNumberedEnabled && isAtNumberedParagraph(beforeRetThis);
			// an Open Office initialisation issue downgrading outline styles.
			XTextCursor repairCursor = null;
			if (repair) {
				repairCursor = beforeRetThis.getText()
						.createTextCursorByRange(beforeRetThis.getStart());

				String text4Repair = "repair";
				// Builds "repair\r\rrepair": two paragraph breaks between two marker words. That
				// gives a temporary paragraph on each side of the insert point, and the search
				// below looks for this exact text.
				text4Repair += "\r" + "\r" + text4Repair;
				boolean pn = repairCursor.isCollapsed();

				repairCursor.setString(text4Repair);

				// failsafe if exception is thrown.
				try {
					XTextCursor xpl = beforeRetThis.getText()
							.createTextCursorByRange(repairCursor.getEnd());
					// Takes the numbering style off the paragraph after the marker only. A failure
					// here is logged and otherwise ignored, because the marker is still removed
					// later.
					xpl.collapseToEnd();
					((XPropertySet) UnoRuntime.queryInterface(
							XPropertySet.class, xpl)).setPropertyValue(
							"NumberingStyleName", "");

				} catch (Exception e) {
					logger
							.warn(
									"Unable to check remove numbering property from paragraph",
									e);
				}

				// reset --> repair needs a refresh
				LanrarixDocumentEventListener.reset(listener);
				// Collapsing to the start leaves the cursor in front of the marker. The later
				// goRight calls reselect it from there.
				repairCursor.collapseToStart();
				LanrarixDocumentEventListener.awaitLayout(listener);
			}

			// Insert new document
			XDocumentInsertable insertable = (XDocumentInsertable) UnoRuntime
					.queryInterface(XDocumentInsertable.class, beforeRetThis);

			PropertyValue[] property = {};

			// Read on each call, so this setting can change without reloading the class.
			final boolean runAutoRefresh = DMProperties.getBoolean("lanrarix.converter.file.insert.runAutoRefresh", true); 

			try {

				// May reformat/layout the document during this call
				LanrarixDocumentEventListener.reset(listener);

				// Inserts at the start of the cursor. A read failure of the URL surfaces as
				// IOException, which is reported as the service being unavailable.
				insertable.insertDocumentFromURL(url, property);

				// refresh is asynchronous
				LanrarixDocumentEventListener.awaitLayout(listener);

				// ensure there is not a paragraph break at the end of this
				// segment
				if (trimTrailingBreak) {

					XTextCursor xpl = beforeRetThis.getText()
							.createTextCursor();
					xpl.gotoRange(beforeRetThis.getStart(), false);
					xpl.gotoRange(beforeRetThis.getEnd(), true);
					xpl.collapseToEnd();
					// Selects the last character of the inserted range, so a trailing paragraph
					// break can be tested and deleted.
					xpl.goLeft((short) 1, true);
					String pn = xpl.getString();

					if ("\r\n".equals(pn) || "\n".equals(pn)) {
						// A trailing break is deleted only when it is not inside a "dmSubT"
						// bookmark and carries no frames, tables or other non-text content.
						// Otherwise the break just after the range is tried with the same rules.
						if (!containsDmBookmark(loadedDocument, xpl)
								&& !hasOtherContent(xpl)) {
							// reset --> repair needs a refresh
							LanrarixDocumentEventListener.reset(listener);
							xpl.setString("");
							LanrarixDocumentEventListener.awaitLayout(listener);
						} else {
							// otherwise try the break after the range

							xpl.collapseToEnd();
							xpl.goRight((short) 1, true);
							pn = xpl.getString();

							if (("\r\n".equals(pn) || "\n".equals(pn))
									&& !containsDmBookmark(loadedDocument, xpl)
									&& !hasOtherContent(xpl)) {
								// reset --> repair needs a refresh
								LanrarixDocumentEventListener.reset(listener);
								xpl.setString("");
								LanrarixDocumentEventListener.awaitLayout(listener);
							}
						}
					}
				}

				// Now repair numbering
				if (repairCursor != null) {
					// reselect and remove
					boolean found = false;
					// Select the two "repair" words first (12 characters), so the loop below only
					// has to add the paragraph breaks between them one character at a time.
					repairCursor.goRight(
							(short) ("repair".length() * 2), true);

					// increment until "repair\r\rrepair" or fail
					for (int step = 0; step < 100; step++) {
						repairCursor.goRight((short) 1, true);
						if (repairCursor.getString().equals(
								"repair\r\rrepair")
								|| repairCursor.getString().equals(
										"repair\n\nrepair")
								|| repairCursor.getString().equals(
										"repair\r\n\r\nrepair")) {
							found = true;
							break;
						}
					}
					// If the marker cannot be found again, it would stay in the output document,
					// so this is treated as a hard failure rather than skipped.
					if (!found) {
						logger
								.error("Unable to recover from repairing numbered paragraph");
						throw new RuntimeException(
								"Unable to recover from repairing numbered paragraph");
					}

					repairCursor.setString("");
				}

				// The refresh is asynchronous. The listener waits for it when awaiting is enabled.
				if (runAutoRefresh) {
					XRefreshable xRefresh = (XRefreshable) UnoRuntime
							.queryInterface(XRefreshable.class,
									loadedDocument);

					if (xRefresh != null) {
						LanrarixDocumentEventListener.reset(listener);
						xRefresh.refresh();
						// refresh is asynchronous
						LanrarixDocumentEventListener.awaitRefresh(listener);

					}
				}

				if (runRepair2) {
					logger
							.trace("running repair2 sequence on inserted content");

					XTextCursor xpl = beforeRetThis.getText()
							.createTextCursor();
					xpl.gotoRange(beforeRetThis.getStart(), false);
					xpl.gotoRange(beforeRetThis.getEnd(), true);
					// The repair sequence goes at the start of the inserted range.
					xpl.collapseToStart();

					// add characters then remove them
					LanrarixDocumentEventListener.reset(listener);

					// Types the repair sequence at the start of the inserted content and then
					// deletes it, waiting for layout after each step so the engine reformats that
					// region twice.
					xpl.setString(repairSequenceChars);
					LanrarixDocumentEventListener.awaitLayout(listener);

					LanrarixDocumentEventListener.reset(listener);
					xpl.setString("");

					LanrarixDocumentEventListener.awaitLayout(listener);
				}

				// Strips one trailing paragraph break inside the inserted range, but only when a
				// marker to remove was given and stripTrailingPara is enabled.
				if ((afterRetThis != null) && stripTrailingPara) {
					XTextCursor xpl = beforeRetThis.getText()
							.createTextCursor();
					xpl.gotoRange(beforeRetThis.getStart(), false);
					xpl.gotoRange(beforeRetThis.getEnd(), true);
					xpl.collapseToEnd();
					xpl.goLeft((short) 1, true);
					String pn = xpl.getString();

					if ("\r\n".equals(pn) || "\n".equals(pn)) {
						// reset --> repair needs a refresh
						LanrarixDocumentEventListener.reset(listener);
						xpl.setString("");
						LanrarixDocumentEventListener.awaitLayout(listener);
					}
				}
				if (removeLeadingSpace) {
					// if there is a space before the position where the content
					// is inserted then remove it. BUT DONT remove the RETURN
					beforeRetThis.collapseToStart();
					// Only a single space just before the insert point is removed. Any other
					// character, including a paragraph break, is left, and the cursor is stepped
					// back over it.
					beforeRetThis.goLeft((short) 1, true);

					String part1 = beforeRetThis.getString();

					if (" ".equals(part1)) {
						// reset --> repair needs a refresh
						LanrarixDocumentEventListener.reset(listener);
						beforeRetThis.setString("");
						LanrarixDocumentEventListener.awaitLayout(listener);
					} else {
						// move back over the character
						beforeRetThis.goRight((short) 1, false);
					}
				}
				

				if (trimBreakAfter) {
					boolean multipleMode = false;
					// if there is a paragraph break directly after this section
					// then check and remove if need
					XParagraphCursor paragraphCursor = (XParagraphCursor) UnoRuntime
							.queryInterface(XParagraphCursor.class,
									beforeRetThis);
					// multipleMode is set when the insert point is not at a paragraph start. With
					// trimSecondBreak also set, the break after the content is then kept.
					if ((paragraphCursor != null) && !paragraphCursor.isStartOfParagraph()) {
						multipleMode = true;
					}

					// validate return at cursor exists
					beforeRetThis.goRight((short) 1, true);
					String part2 = beforeRetThis.getString();

					if (!(trimSecondBreak && multipleMode)
							&& ("\r\n".equals(part2) || "\n".equals(part2))) {
						LanrarixDocumentEventListener.reset(listener);

						beforeRetThis.setString("");

						// optionally remove a second paragraph break
						if (trimSecondBreak) { 

							
							// goRight returns false at the end of the text. In that case there is
							// no second break to check.
							if(beforeRetThis.goRight((short) 1, true)){

								String part3 = beforeRetThis.getString();
								if (part3.equals("\r\n")  || part3.equals("\n")) {
									if (!containsDmBookmark(loadedDocument, beforeRetThis)
									
									&& !hasOtherContent(beforeRetThis)) {
								beforeRetThis.setString("");
									}
								} 
							}
						}
						LanrarixDocumentEventListener.awaitLayout(listener);
					}
				}

				if (afterRetThis != null) {

					// revalidate the insert
					// dont automatically remove this paragraph if it was
					// content
					if (beforeRetThis.goRight((short) (afterRetThis
							.length() + 1), true)) {
						String part2 = beforeRetThis.getString();

						// the marker may be followed by a return character
						if (((afterRetThis + "\r\n").equals(part2)) || ((afterRetThis + "\n").equals(part2))) {
							// reset --> repair needs a refresh
							LanrarixDocumentEventListener.reset(listener);
							beforeRetThis.setString("");
							LanrarixDocumentEventListener.awaitLayout(listener);
						} else {
							beforeRetThis.goLeft((short) 1, true);
							part2 = beforeRetThis.getString();
							// exact match
							if (afterRetThis.equals(part2)) {
								// reset --> repair needs a refresh
								LanrarixDocumentEventListener.reset(listener);
								beforeRetThis.setString("");
								LanrarixDocumentEventListener.awaitLayout(listener);
							} else {
								// restore the second selection
								beforeRetThis.goLeft((short) afterRetThis
										.length(), false);
							}
						}

					} else if (beforeRetThis.goRight((short) (afterRetThis
							.length()), true)) {
						String part2 = beforeRetThis.getString();

						// exact match
						if (afterRetThis.equals(part2)) {
							// reset --> repair needs a refresh
							LanrarixDocumentEventListener.reset(listener);
							beforeRetThis.setString("");
							LanrarixDocumentEventListener.awaitLayout(listener);
						} else {
							// restore the second selection
							beforeRetThis.goLeft((short) afterRetThis.length(),
									false);
						}

					} else {
						// goRight failed, so the selection holds whatever it reached before the
						// end of the text.
						String part2 = beforeRetThis.getString();

						if (afterRetThis.equals(part2)) {
							// reset --> repair needs a refresh
							LanrarixDocumentEventListener.reset(listener);
							beforeRetThis.setString("");
							LanrarixDocumentEventListener.awaitLayout(listener);
						}
					}
				}
			} finally {
				// Always releases the listener, even when insertion or repair throws.
				LanrarixDocumentEventListener.cleanup(listener);
			}
		} catch (IOException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		} catch (com.sun.star.lang.IllegalArgumentException e) {
			throw new ServiceUnavailableException(
					"Unexpected error from Open Office", e);
		}
	}

	/**
	 * @param cursor
	 * @return whether this cursor as references to list styles
	 */
	private static boolean isAtNumberedParagraph(final XTextCursor cursor) {
		boolean numbered = false;

		try {
			XPropertySet xProps = (XPropertySet) UnoRuntime.queryInterface(
					XPropertySet.class, cursor);
			if (xProps != null) {
				Object numbers = xProps
						.getPropertyValue("NumberingStyleName");
				// Any non-empty NumberingStyleName counts as a numbered paragraph. An error while
				// reading the property is logged and treated as not numbered.
				numbered = (numbers != null)
						&& !StringUtilities.isEmpty((String) numbers);
			}
		} catch (Exception e) {
			logger.warn("Unable to check cursor paragraph properties", e);
		}
		return numbered;
	}

	/**
	 * calculate whether insert events should be awaited
	 * 
	 * @param engineDetails
	 * @return whether to await events
	 */
	private static boolean awaitInsertEvents(
			final BootstrapUtilities.EngineVersion engineDetails) {
		// Awaiting is on by default. It is turned off only by the property, or when a minimum
		// engine version is configured and this engine is older than it. The value "-1." turns the
		// version check off. A value that cannot be parsed is logged and awaiting stays on.
		if (!DMProperties.getBoolean("lanrarix.converter.file.insert.events.awaitEvents", true)) {
			return false;
		} else if (insertMinEngineVersion != null
				&& !("-1.".equals(insertMinEngineVersion.trim()))) {
			try {
				// The configured version is parsed as a float, for example "4.1" becomes 4.1.
				return engineDetails
						.isVersionAtLeast(null, Float.valueOf(insertMinEngineVersion));
			} catch (NumberFormatException e) {
				logger
						.error("Bad value for property \""
								+ insertMinEngineVersionKey + "\" value="
								+ insertMinEngineVersion);
				return true;
			}
		}
		// default action
		return true;

	}

	/**
	 * Utility method for merging the given file with a bookmark.
	 * <p>
	 * This method comprises both the navigateToBookmark() and insertDocument()
	 * methods.
	 * 
	 * @param loadedDocument
	 *            the document to move on
	 * @param bookmarkName
	 *            the bookmark to navigate to
	 * @param url
	 *            the file to insert
	 * @param removeLeadingSpace
	 *            whether to remove a preceeding space
	 * @param removeBookmark
	 *            whether to remove bookmark
	 * @param afterRetThis
	 *            if not null, this string is removed where it immediately
	 *            follows the range
	 * @param runRepair2
	 *            whether to run the repair2 sequence on the inserted content
	 * @param trimBreakAfter
	 *            removes the paragraph break after the inserted content
	 * @param trimTrailingBreak
	 *            removes a paragraph break at the end of the inserted content
	 * @param trimSecondBreak
	 *            also remove a second paragraph break
	 * @param engineDetails
	 *            the office engine version
	 * @throws ServiceUnavailableException
	 * @throws BadDocumentException
	 */
	public static void insertDocumentAtBookmark(
			final XComponent loadedDocument, final String bookmarkName,
			final String url, final boolean removeLeadingSpace,
			final boolean removeBookmark, final String afterRetThis,
			final boolean runRepair2, final boolean trimBreakAfter,
			final boolean trimTrailingBreak, final boolean trimSecondBreak,
			BootstrapUtilities.EngineVersion engineDetails)
			throws ServiceUnavailableException, BadDocumentException {

		// The bookmark is resolved, and optionally removed, before insertion. A missing bookmark
		// throws before anything changes.
		XTextCursor cursor = navigateToBookmark(loadedDocument,
				bookmarkName, removeBookmark);

		insertDocument(loadedDocument, cursor, url, removeLeadingSpace,
				afterRetThis, runRepair2, trimBreakAfter, trimTrailingBreak,
				trimSecondBreak, engineDetails);
	}

	/**
	 * Closure class to represent a local table range.<br>
	 * Cell names are a single alphabetical value concantentated with an
	 * integer.<br>
	 * Only interal code should utilise these values.
	 */
	private static class CellName {
		String row;

		public CellName(final String col, final String row) {
			this.row = row;
		}
	}

	/**
	 * Extract the row/column details from a combined cell name
	 * 
	 * @param cellName
	 *            to parse
	 * @return split parts
	 */
	private static CellName splitCellName(final String cellName) {
		// A name with no digits gives row "?", so all such cells fall into the same row.
		CellName xCell = new CellName("?", "?");
		for (int i = 0; i < cellName.length(); i++) {
			if (Character.isDigit(cellName.charAt(i))) {

				// Splits at the first digit, so "B12" gives row "12".
				xCell = new CellName(cellName.substring(0, i),
						cellName.substring(i));
				break;
			}
		}
		return xCell;
	}

}
