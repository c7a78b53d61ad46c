package com.lanrarix.converter.openoffice;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.document.DocumentEvent;
import com.sun.star.document.XDocumentEventBroadcaster;
import com.sun.star.document.XDocumentEventListener;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XRefreshListener;
import com.sun.star.util.XRefreshable;

/**
 * Listens to a document's events so that a caller can wait for the office to finish the layout
 * or a refresh it started. Waits poll every checkDelayMs and give up after maxWaitMs.
 * <p>
 * The static helpers accept a null listener and then do nothing.
 */
public class LanrarixDocumentEventListener implements XDocumentEventListener,
		XRefreshListener {
	/** system logger */
	private final static Logger logger = LogManager
			.getLogger(LanrarixDocumentEventListener.class);

	private final String name;
	private final long checkDelayMs;
	private final long maxWaitMs;
	private final XDocumentEventBroadcaster broadcaster;
	private final XRefreshable refreshable;

	/**
	 * These are volatile because office callback threads set them while the waiting thread polls
	 * them.
	 */
	private volatile boolean layoutFinished;
	private volatile boolean refreshed;

	/**
	 * Registers the listener on the document.
	 * 
	 * @param name
	 *            names the listener in the log
	 * @param checkDelayMs
	 *            poll delay while waiting
	 * @param maxWaitMs
	 *            longest wait
	 * @param doc
	 *            the document to listen to
	 */
	public LanrarixDocumentEventListener(String name, long checkDelayMs,
			long maxWaitMs, XComponent doc) {
		this.name = name;
		this.checkDelayMs = checkDelayMs;
		this.maxWaitMs = maxWaitMs;
		// queryInterface gives null when the document lacks the interface; nothing is then
		// registered for that kind of event.
		broadcaster = (XDocumentEventBroadcaster) UnoRuntime.queryInterface(
				XDocumentEventBroadcaster.class, doc);
		if (broadcaster != null) {
			broadcaster.addDocumentEventListener(this);
		}
		refreshable = (XRefreshable) UnoRuntime.queryInterface(
				XRefreshable.class, doc);
		if (refreshable != null) {
			refreshable.addRefreshListener(this);
		}
	}

	public void documentEventOccured(DocumentEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug(name + " EVENTS:" + event.EventName);
		}
		// Other events are only logged. OnFieldsUpdated counts as a refresh, just as a call to
		// refreshed does.
		if ("OnLayoutFinished".equals(event.EventName)) {
			layoutFinished = true;
		} else if ("OnFieldsUpdated".equals(event.EventName)) {
			refreshed = true;
		}
	}

	public void refreshed(EventObject event) {
		if (logger.isDebugEnabled()) {
			logger.debug(name + " REFRESH_LISTENER:refreshed");
		}
		refreshed = true;
	}

	public void disposing(EventObject event) {
		// nothing more will arrive: stop any wait
		layoutFinished = true;
		refreshed = true;
	}

	/**
	 * Waits for the layout to finish since the listener was created or last reset.
	 */
	public static void awaitLayout(LanrarixDocumentEventListener listener)
			throws ServiceUnavailableException {
		if (listener != null) {
			listener.await(true);
		}
	}

	/**
	 * Waits for a refresh to finish since the listener was created or last reset.
	 */
	public static void awaitRefresh(LanrarixDocumentEventListener listener)
			throws ServiceUnavailableException {
		if (listener != null) {
			listener.await(false);
		}
	}

	/**
	 * Forgets the events seen so far, before the caller starts a new change.
	 */
	public static void reset(LanrarixDocumentEventListener listener) {
		if (listener != null) {
			// Reset before starting a change; otherwise an event from an earlier change would end
			// the next wait at once.
			listener.layoutFinished = false;
			listener.refreshed = false;
		}
	}

	/**
	 * Removes the listener from its document.
	 */
	public static void cleanup(LanrarixDocumentEventListener listener) {
		if (listener == null) {
			return;
		}
		// Removal can fail once the document has gone; this is logged only at debug level.
		try {
			if (listener.broadcaster != null) {
				listener.broadcaster.removeDocumentEventListener(listener);
			}
			if (listener.refreshable != null) {
				listener.refreshable.removeRefreshListener(listener);
			}
		} catch (com.sun.star.uno.RuntimeException e) {
			logger.debug("Unable to remove listener " + listener.name, e);
		}
	}

	private void await(boolean layout) throws ServiceUnavailableException {
		if (broadcaster == null && refreshable == null) {
			// not a document: no event will come
			return;
		}
		long start = System.currentTimeMillis();
		try {
			// A flag that was set before the wait started ends it at once.
			while (!(layout ? layoutFinished : refreshed)) {
				// Giving up returns normally, so the caller carries on as if the event had come.
				// With checkDelayMs 100 and maxWaitMs 2000, that is about 20 polls.
				if (System.currentTimeMillis() - start >= maxWaitMs) {
					if (logger.isDebugEnabled()) {
						logger.debug(name + " gave up waiting for "
								+ (layout ? "layout" : "refresh") + " after "
								+ maxWaitMs + " ms");
					}
					return;
				}
				Thread.sleep(checkDelayMs);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that the caller still sees the interrupt.
			Thread.currentThread().interrupt();
			throw new ServiceUnavailableException("Interrupted waiting for "
					+ name, e);
		}
	}
}
