/*
 * Puts an in-memory, size-bounded cache in front of another template store, holding each cached
 * template's body as a byte array. Reads check the cache first. getTemplate loads misses from the
 * delegate and evicts least recently looked-up ids until the new body fits. Analyses and stored
 * times of uncached templates are memoized in separate maps. Every store or delete drops the id's
 * cached body, memos and warning flag before calling the delegate, so later reads fetch fresh
 * data. getTemplate and storeTemplate share the instance lock, so a load cannot race a store of
 * the same id.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachingTemplateStore implements TemplateStore {

	private static final Logger logger = LogManager.getLogger(CachingTemplateStore.class);
	/**
	 * Both flags are read once, when the class loads, so changing the properties later has no
	 * effect on running stores.
	 */
	private static final boolean warnIfTooLarge = DMProperties.getBoolean("lanrarix.store.cache.warnIfTemplateTooLargeForCache", true);
	private static final boolean warnIfFlushing = DMProperties.getBoolean("lanrarix.store.cache.warnIfTemplatesAreFlushingFromCache", true);

	private final TemplateStoreCache cache;
	/**
	 * analyses and storedTimes memoize delegate answers only for templates that are not cached;
	 * they are cleared for an id once its body enters the cache, since the cached template then
	 * answers directly.
	 */
	private final Map analyses = Collections.synchronizedMap(new HashMap());
	private final Map storedTimes = Collections.synchronizedMap(new HashMap());
	/**
	 * Ids already warned about as too large, so each one is logged at most once until it is stored
	 * or deleted again.
	 */
	private final Set warnedIds = Collections.synchronizedSet(new HashSet());
	private TemplateStore delegate;
	private final int maxTemplateSize;
	/**
	 * A value of -1 for either limit turns that limit off.
	 */
	private final int maxCacheSize;

	public CachingTemplateStore(final TemplateStore ts, final int maxTemplateSize, final int maxCacheSize) {
		if (logger.isDebugEnabled()) {
			logger.debug("Template store cache enabled");
		}

		this.delegate = ts;
		this.maxTemplateSize = maxTemplateSize;
		this.maxCacheSize = maxCacheSize;
		cache = new TemplateStoreCache(maxTemplateSize);
	}

	public int getResidentSize() {
		return cache.getResidentSize();
	}

	public int getItemCount() {
		return cache.getItemCount();
	}

	List getCachedTemplateIds() {
		return cache.getTemplateIds();
	}

	public void deleteAll() throws TemplateStoreException {
		cache.clear();
		analyses.clear();
		storedTimes.clear();
		warnedIds.clear();
		delegate.deleteAll();
	}

	public void deleteTemplate(final TemplateIdentifier id) throws TemplateStoreException {
		cache.clear(id);
		analyses.remove(id);
		storedTimes.remove(id);
		warnedIds.remove(id);
		delegate.deleteTemplate(id);
	}

	/**
	 * Clears every cached id, not only those under ctx, so no entry for a template the delegate
	 * deletes can survive.
	 */
	public void deleteTemplates(final TemplateContext ctx, final boolean aboveOnly) throws TemplateStoreException {
		cache.clear();
		analyses.clear();
		storedTimes.clear();
		warnedIds.clear();
		delegate.deleteTemplates(ctx, aboveOnly);
	}

	public TemplateDetails[] findByContext(final TemplateContext ctx, final boolean aboveOnly)
			throws IOException, TemplateStoreException {
		return delegate.findByContext(ctx, aboveOnly);
	}

	public InputStream getOriginalTemplate(final TemplateIdentifier id) throws IOException, TemplateNotFoundException {
		return delegate.getOriginalTemplate(id);
	}

	/**
	 * A cache hit answers from the template's last-modified time; a miss asks the delegate once
	 * and memoizes the answer until the id is stored, deleted or cached.
	 */
	public long getTemplateStoredTime(final TemplateIdentifier id) throws TemplateStoreException {
		Template t = cache.getTemplate(id);

		if (t != null) {
			return t.getDetails().getLastModified();
		} else {
			Long storedTime = (Long) storedTimes.get(id);

			if (storedTime == null) {
				storedTime = new Long(delegate.getTemplateStoredTime(id));
				storedTimes.put(id, storedTime);
			}
			return storedTime.longValue();
		}
	}

	public Template getTemplate(final TemplateIdentifier id) throws IOException, TemplateNotFoundException,
	TemplateStoreException {
		synchronized (this) {
			Template t = cache.getTemplate(id);

			if (t == null) {
				Template loaded = delegate.getTemplate(id);

				try {
					if (loaded == null) {
						return null;
					}

					long size = loaded.getDetails().getSize();

					// Oversized templates go back to the caller uncached and are not cleaned up
					// here, because t equals loaded in the finally block.
					if (maxTemplateSize > -1 && size > maxTemplateSize) {
						if (warnIfTooLarge && !warnedIds.contains(id)) {
							warnedIds.add(id);
							logger.warn("template:" + id + " will not be cached since it " + "is larger "
									+ "than the configured max:" + maxTemplateSize + " bytes");
						}
						t = loaded;
						return t;
					}

					if (maxCacheSize != -1 && size > maxCacheSize) {
						if (warnIfTooLarge && !warnedIds.contains(id)) {
							warnedIds.add(id);
							logger.warn("template:" + id + " (" + size + " bytes) "
									+ "will not be cached since it is" + " larger than the cache itself:" + maxCacheSize
									+ " bytes");
						}
						t = loaded;
						return t;
					}

					int purged = 0;

					// Example: with maxCacheSize 100, a resident size of 70 and a new template of
					// size 40, 110 exceeds 100, so the least recent entry is purged and the sum is
					// checked again until it fits.
					while (maxCacheSize > -1 && ((size + cache.getResidentSize()) > maxCacheSize)) {
						// Earlier checks ensure that size alone fits in maxCacheSize, so an empty
						// cache that still overflows would break the size bookkeeping.
						if (cache.isEmpty()) {
							loaded.cleanup();
							throw new IllegalStateException("Cache is empty but is reporting that"
									+ "the current template can't fit in");
						}
						cache.purgeSingle();
						purged++;
					}

					if (purged > 0 && warnIfFlushing) {
						logger.warn("Template [" + id + "] caused " + purged + " template(s) to be purged from the cache");
					}

					// put copies the body into memory, so the delegate's resources can be released
					// at once; the second lookup returns the cached copy and marks the id most
					// recent.
					cache.put(id, loaded);
					loaded.cleanup();
					analyses.remove(id);
					storedTimes.remove(id);
					t = cache.getTemplate(id);
				} finally {
					// Cleanup also runs on exceptions, so it can happen twice on the normal path; a
					// template returned uncached is left for the caller to clean up.
					if (loaded != null && t != loaded) {
						loaded.cleanup();
					}
				}
			}

			return t;
		}
	}

	/**
	 * Uses the same order as getTemplateStoredTime: cached template first, then the memo, then the
	 * delegate; a null from the delegate is not memoized, so it is requested again next time.
	 */
	public TemplateAnalysis getTemplateAnalysis(final TemplateIdentifier id) throws IOException,
	TemplateNotFoundException, TemplateStoreException {

		Template t = null;
		t = cache.getTemplate(id);
		if (t != null) {
			return t.getAnalysis();
		}
		TemplateAnalysis ta = (TemplateAnalysis) analyses.get(id);

		if (ta == null) {
			ta = delegate.getTemplateAnalysis(id);

			if (ta != null) {
				analyses.put(id, ta);
			}
		}
		return ta;
	}

	public synchronized TemplateDetails storeTemplate(final TemplateIdentifier id, final InputStream origStream,
			final Long origLength, final InputStream proServeStream, final TemplateAnalysis analysis,
			final InputStream thumbStream, final boolean isTextBased, final boolean keepOriginal,
			final String group, final String name, final boolean overwriteOK,
			final PropertiesProvider properties) throws IOException, TemplateAlreadyExistsException,
			TemplateStoreException {
		// Drops every cached view of the id before the delegate writes, so later reads reload the
		// new version; holds the lock getTemplate loads under, so a load cannot cache the old one.
		cache.clear(id);
		analyses.remove(id);
		storedTimes.remove(id);
		warnedIds.remove(id);
		return delegate.storeTemplate(id, origStream, origLength, proServeStream, analysis, thumbStream, isTextBased,
				keepOriginal, group, name, overwriteOK, properties);
	}

	/**
	 * Pairs a map of cached bodies with a recency list of ids, most recent first; the list is the
	 * only source purgeSingle uses to choose what to evict.
	 */
	static class TemplateStoreCache {

		private final Map entries = Collections.synchronizedMap(new HashMap());

		private final LinkedList recentIds = new LinkedList();
		private final int maxTemplateSize;

		public TemplateStoreCache(final int maxTemplateSize) {
			this.maxTemplateSize = maxTemplateSize;
		}

		public List getTemplateIds() {
			ArrayList list = new ArrayList();
			// A synchronized map still needs its own lock held while iterating, or a concurrent
			// change can make the iterator throw.
			synchronized (entries) {
				for (Iterator iter = entries.keySet().iterator(); iter.hasNext();) {
					TemplateIdentifier id = (TemplateIdentifier) iter.next();
					list.add(id);
				}
			}
			return list;
		}

		public void clear(final TemplateIdentifier id) {
			entries.remove(id);
		}

		public void clear() {
			entries.clear();
		}

		public void put(final TemplateIdentifier id, final Template t) throws IOException {
			CachedTemplate ct = new CachedTemplate(t, maxTemplateSize);
			entries.put(id, ct);

			if (logger.isDebugEnabled()) {
				logger.debug("Cached Template:" + id.getName() + " bytes:" + ct.getTemplateSize() + " Cache size now: "
						+ getResidentSize());
			}
		}

		public boolean isEmpty() {
			return entries.size() == 0;
		}

		/**
		 * The resident size is the sum of cached byte-array lengths, recomputed on every call
		 * rather than kept as a counter.
		 */
		public int getResidentSize() {
			int size = 0;
			synchronized (entries) {
				for (Iterator iter = entries.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					size += ((CachedTemplate) entry.getValue()).getTemplateSize();
				}
			}
			return size;
		}

		public int getItemCount() {
			return entries.size();
		}

		/**
		 * Takes the tail of the recency list; because ids enter that list on every lookup,
		 * including misses, the removed id may have no entry, and then nothing is freed.
		 */
		public void purgeSingle() {
			Object leastRecent = null;

			synchronized (recentIds) {
				if (!recentIds.isEmpty()) {
					leastRecent = recentIds.removeLast();
				}
			}

			if (leastRecent != null) {
				entries.remove(leastRecent);
			}
		}

		/**
		 * Marks the id most recent even when it is not cached.
		 */
		public Template getTemplate(final TemplateIdentifier id) {
			CachedTemplate ct = (CachedTemplate) entries.get(id);

			setMostRecent(id);

			return ct;
		}

		private void setMostRecent(final TemplateIdentifier id) {
			if (id == null) {
				return;
			}

			synchronized (recentIds) {
				if (recentIds.size() == 0) {
					recentIds.add(id);
				} else {
					// Moving an id costs a linear scan of the list, so the common case of repeated
					// lookups of the head id skips it.
					if (!recentIds.get(0).equals(id)) {
						recentIds.remove(id);
						recentIds.addFirst(id);
					}
				}
			}
		}

		/**
		 * Serves the body from memory and passes every other query to the source template; cleanup
		 * still releases the source.
		 */
		static class CachedTemplate implements Template {

			private final Template source;

			private final byte[] data;

			public CachedTemplate(final Template t, final int maxSize) throws IOException {
				source = t;
				data = FileUtilities.readIntoMemory(t.getInputStream(), maxSize, 50 * 1024);
			}

			public int getTemplateSize() {
				return data.length;
			}

			public void cleanup() {
				source.cleanup();
			}

			public TemplateAnalysis getAnalysis() {
				return source.getAnalysis();
			}

			public TemplateDetails getDetails() {
				return source.getDetails();
			}

			public TemplateIdentifier getId() {
				return source.getId();
			}

			/**
			 * Each call returns a new stream over the shared array, so readers keep separate
			 * positions and never exhaust the cached body.
			 */
			public InputStream getInputStream() {
				return new ByteArrayInputStream(data);
			}

			/**
			 * Reported from the source, not from the array, so this may differ from
			 * getTemplateSize.
			 */
			public long getLength() {
				return source.getLength();
			}

			/**
			 * Both serialization methods refuse, so a cached wrapper cannot be written out in
			 * place of its source.
			 */
			public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
				throw new IllegalArgumentException("Cannot serialize " + getClass().getName());
			}

			public void writeExternal(final ObjectOutput out) throws IOException {
				throw new IllegalArgumentException("Cannot serialize " + getClass().getName());
			}
		}
	}
}
