/*
 * Gzips the processed body of each template on its way into a delegate store and inflates it again
 * on the way out. storeTemplate compresses the body into a temporary file and hands the delegate a
 * stream over that file. The original and thumbnail streams pass through unchanged. getTemplate
 * wraps the delegate's template so that reads of its body return inflated bytes. All other
 * operations forward to the delegate.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressingTemplateStore implements TemplateStore {

	private TemplateStore delegate;

	public CompressingTemplateStore(final TemplateStore ts) {
		delegate = ts;
	}

	public Template getTemplate(final TemplateIdentifier id) throws IOException, TemplateNotFoundException,
	TemplateStoreException {
		Template t = delegate.getTemplate(id);
		// Details, analysis and id come straight from the delegate, so any size recorded there
		// refers to the compressed body.
		return new GunzippingTemplate(t);
	}

	public TemplateDetails storeTemplate(final TemplateIdentifier id, final InputStream origStream,
			final Long origLength, final InputStream proServeStream, final TemplateAnalysis analysis,
			final InputStream thumbStream, final boolean isTextBased, final boolean keepOriginal,
			final String group, final String name, final boolean overwriteOK,
			final PropertiesProvider properties) throws IOException, TemplateAlreadyExistsException,
			TemplateStoreException {
		// The compressed body is staged on disk because the delegate takes an input stream, not an
		// output stream.
		File tmp = FileUtilities.createTempFile("dm_cts", "tmp");

		GZIPOutputStream out = null;
		FileInputStream zin = null;

		try {
			out = new GZIPOutputStream(new FileOutputStream(tmp));
			FileUtilities.streamOut(proServeStream, out, new byte[8192]);
			// Closing writes the gzip trailer; without it the file would hold a truncated stream.
			// The later close in the finally block runs again for the exception path.
			out.close();
			zin = new FileInputStream(tmp);
			return delegate.storeTemplate(id, origStream, origLength, zin, analysis, thumbStream, isTextBased,
					keepOriginal, group, name, overwriteOK, properties);
		} finally {
			FileUtilities.close(out);
			FileUtilities.close(zin);
			// The temporary file is deleted right after the delegate returns, so the delegate has
			// to consume zin within its storeTemplate call.
			tmp.delete();
		}
	}

	public void deleteAll() throws TemplateStoreException {
		delegate.deleteAll();
	}

	public void deleteTemplate(final TemplateIdentifier id) throws TemplateStoreException {
		delegate.deleteTemplate(id);
	}

	public void deleteTemplates(final TemplateContext ctx, final boolean aboveOnly) throws TemplateStoreException {
		delegate.deleteTemplates(ctx, aboveOnly);
	}

	public TemplateDetails[] findByContext(final TemplateContext ctx, final boolean aboveOnly)
			throws IOException, TemplateStoreException {
		return delegate.findByContext(ctx, aboveOnly);
	}

	public InputStream getOriginalTemplate(final TemplateIdentifier id) throws IOException, TemplateNotFoundException {
		return delegate.getOriginalTemplate(id);
	}

	public TemplateAnalysis getTemplateAnalysis(final TemplateIdentifier id) throws IOException,
	TemplateNotFoundException, TemplateStoreException {
		return delegate.getTemplateAnalysis(id);
	}

	public long getTemplateStoredTime(final TemplateIdentifier id) throws TemplateStoreException {
		return delegate.getTemplateStoredTime(id);
	}

	private static class GunzippingTemplate implements Template {

		private Template template;

		private InputStream inflatedStream = null;

		public GunzippingTemplate(final Template t) {
			this.template = t;
		}

		/**
		 * GZIPInputStream reads the gzip header in its constructor, so a corrupt body fails here
		 * and is rethrown unchecked, since the interface method declares no exception.
		 */
		public InputStream getInputStream() {
			InputStream in = template.getInputStream();
			if (in != null) {
				try {
					inflatedStream = new GZIPInputStream(in);
				} catch (final IOException ex) {
					throw new RuntimeException("Unable to inflate IO stream", ex);
				}
			}
			return inflatedStream;
		}

		/**
		 * Closes the inflating stream before the wrapped template, so the stream this wrapper
		 * opened is released along with the delegate's own resources.
		 */
		public void cleanup() {
			FileUtilities.close(inflatedStream);
			inflatedStream = null;
			template.cleanup();
		}

		public TemplateAnalysis getAnalysis() {
			return template.getAnalysis();
		}

		public TemplateDetails getDetails() {
			return template.getDetails();
		}

		public TemplateIdentifier getId() {
			return template.getId();
		}

		/**
		 * The length of the inflated body, counted by reading it through a stream of its own.
		 */
		public long getLength() {
			try (InputStream in = new GZIPInputStream(template.getInputStream())) {
				return in.transferTo(OutputStream.nullOutputStream());
			} catch (final IOException ex) {
				throw new RuntimeException("Unable to inflate IO stream", ex);
			}
		}

		/**
		 * Serialization goes to the wrapped template, so what is written or read is its compressed
		 * form.
		 */
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			template.readExternal(in);
		}

		public void writeExternal(final ObjectOutput out) throws IOException {
			template.writeExternal(out);
		}
	}
}
