/*
 * Tests a caching store that sits between a compressing store and a counting in-memory base store.
 * Each test writes bodies through the compressing layer and reads them back. It then compares the
 * base's load count with the cache's item count, resident size and held ids to tell cache hits
 * from base loads. Reads go through read(), which drains the stream before cleanup, because the
 * base's templates refuse reads once cleaned up.
 */
package com.lanrarix.template.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class CachingTemplateStoreTest {

	/** The shortest base store: bodies and analyses in memory, counting the loads. */
	public static class MemoryStore implements TemplateStore {
		/**
		 * Keyed by identifier; a second store under an equal id replaces the earlier body and
		 * analysis.
		 */
		final Map bodies = new HashMap();
		final Map analyses = new HashMap();
		/**
		 * Counts only getTemplate calls that find a body, so the tests can tell which reads
		 * reached the base.
		 */
		int loads;

		public TemplateDetails storeTemplate(TemplateIdentifier id, InputStream origStream, Long origLength,
				InputStream proServeStream, TemplateAnalysis analysis, InputStream thumbStream, boolean isTextBased,
				boolean keepOriginal, String group, String name, boolean overwriteOK, PropertiesProvider properties)
				throws IOException {
			// Keeps whatever arrives as the serve stream, which here is the compressing layer's
			// output, so the byte lengths seen below are stored, not original, sizes.
			byte[] body = proServeStream.readAllBytes();
			bodies.put(id, body);
			analyses.put(id, analysis);
			return new TemplateDetails(body.length, 1L);
		}

		public Template getTemplate(final TemplateIdentifier id) throws TemplateNotFoundException {
			final byte[] body = (byte[]) bodies.get(id);
			if (body == null) {
				throw new TemplateNotFoundException(id.getName());
			}
			// Incremented after the missing-id check, so a TemplateNotFoundException leaves the
			// count unchanged.
			loads++;
			return new Template() {
				boolean released;
				public InputStream getInputStream() {
					// Any use of a template's stream after its cleanup throws, which would surface
					// a cache that hands out a copy it has already released.
					if (released) {
						throw new IllegalStateException("cleaned up");
					}
					return new ByteArrayInputStream(body);
				}
				public long getLength() {
					return body.length;
				}
				public TemplateAnalysis getAnalysis() {
					return (TemplateAnalysis) analyses.get(id);
				}
				public TemplateDetails getDetails() {
					return new TemplateDetails(body.length, 1L);
				}
				public TemplateIdentifier getId() {
					return id;
				}
				public void cleanup() {
					released = true;
				}
				public void readExternal(ObjectInput in) {
				}
				public void writeExternal(ObjectOutput out) {
				}
			};
		}

		public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id) {
			return null;
		}

		public InputStream getOriginalTemplate(TemplateIdentifier id) {
			return null;
		}

		public long getTemplateStoredTime(TemplateIdentifier id) {
			return 1L;
		}

		public TemplateDetails[] findByContext(TemplateContext ctx, boolean aboveOnly) {
			return new TemplateDetails[0];
		}

		public void deleteTemplate(TemplateIdentifier id) {
			bodies.remove(id);
		}

		public void deleteTemplates(TemplateContext ctx, boolean aboveOnly) {
			bodies.clear();
		}

		public void deleteAll() {
			bodies.clear();
		}
	}

	private final MemoryStore base = new MemoryStore();

	private static byte[] randomBytes(int length, int seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	/**
	 * Passes nulls for the original, analysis and thumbnail and true for overwriteOK, so storing
	 * again under the same name replaces the old body.
	 */
	private static TemplateIdentifier store(TemplateStore store, String name, byte[] body) throws Exception {
		TemplateIdentifier id = new TemplateIdentifier(name);
		store.storeTemplate(id, null, null, new ByteArrayInputStream(body), null, null, false, false, null, name,
				true, null);
		return id;
	}

	/**
	 * The whole stream is read before cleanup runs in the finally block, matching the
	 * released-flag rule above.
	 */
	private static byte[] read(TemplateStore store, TemplateIdentifier id) throws Exception {
		Template t = store.getTemplate(id);
		try {
			return t.getInputStream().readAllBytes();
		} finally {
			t.cleanup();
		}
	}

	@Test
	public void storesCompressedAndReadsBackFromTheCache() throws Exception {
		CachingTemplateStore cache = new CachingTemplateStore(base, 10000, 10000);
		TemplateStore store = new CompressingTemplateStore(cache);
		byte[] body = "<office:document-content>repeat repeat repeat repeat</office:document-content>".getBytes();
		TemplateIdentifier id = store(store, "t1", body);

		assertArrayEquals(body, read(store, id));
		assertArrayEquals(body, read(store, id));
		assertEquals(body.length, store.getTemplate(id).getLength());
		// Two reads plus a getTemplate call left only one base load, so the first read filled the
		// cache and the later calls were served from it.
		assertEquals("second read served from the cache", 1, base.loads);
		assertEquals(1, cache.getItemCount());
		// The resident size equals the byte length held in the base, so the cache accounts for
		// stored bytes rather than the decompressed body length.
		assertEquals(((byte[]) base.bodies.get(id)).length, cache.getResidentSize());
	}

	@Test
	public void evictsTheLeastRecentlyUsedWhenTheTotalBoundIsPassed() throws Exception {
		// Random bytes barely compress, so each template holds roughly 1000 bytes. Reading a and b
		// brings the total to about 2000. Reading a again leaves b least recently used. Adding c
		// would pass 2500, so b goes, leaving a and c.
		CachingTemplateStore cache = new CachingTemplateStore(base, 1500, 2500);
		TemplateStore store = new CompressingTemplateStore(cache);
		TemplateIdentifier a = store(store, "a", randomBytes(1000, 1));
		TemplateIdentifier b = store(store, "b", randomBytes(1000, 2));
		TemplateIdentifier c = store(store, "c", randomBytes(1000, 3));

		read(store, a);
		read(store, b);
		read(store, a);
		assertArrayEquals(randomBytes(1000, 3), read(store, c));
		// Sorting by string form makes the check independent of the order in which
		// getCachedTemplateIds returns its ids.
		assertEquals(Arrays.asList(a, c).toString(), cache.getCachedTemplateIds().stream().sorted(
				(x, y) -> x.toString().compareTo(y.toString())).toList().toString());
		assertEquals(2, cache.getItemCount());
	}

	@Test
	public void passesTemplatesTooLargeForTheCacheThrough() throws Exception {
		// A 500-byte first bound is below the roughly 1000 stored bytes of random data, so this
		// template is never kept.
		CachingTemplateStore cache = new CachingTemplateStore(base, 500, 10000);
		TemplateStore store = new CompressingTemplateStore(cache);
		TemplateIdentifier big = store(store, "big", randomBytes(1000, 4));

		assertArrayEquals(randomBytes(1000, 4), read(store, big));
		read(store, big);
		// Both reads reached the base, since nothing was cached.
		assertEquals(2, base.loads);
		assertEquals(0, cache.getItemCount());
	}

	@Test
	public void restoreAndDeleteDropTheCachedCopy() throws Exception {
		CachingTemplateStore cache = new CachingTemplateStore(base, 10000, 10000);
		TemplateStore store = new CompressingTemplateStore(cache);
		TemplateIdentifier id = store(store, "t", "first".getBytes());
		read(store, id);

		// Storing under the same name must drop the cached "first", or the next read would return
		// stale bytes.
		store(store, "t", "second".getBytes());
		assertEquals(0, cache.getItemCount());
		assertEquals("second", new String(read(store, id)));

		// After a delete, the cache must hold nothing and the base lookup must throw.
		store.deleteTemplate(id);
		assertEquals(0, cache.getItemCount());
		try {
			store.getTemplate(id);
			org.junit.Assert.fail();
		} catch (TemplateNotFoundException expected) {
		}
	}
}
