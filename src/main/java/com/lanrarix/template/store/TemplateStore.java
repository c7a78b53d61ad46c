/*
 * Declares a template store keyed by TemplateIdentifier: storing a template's streams with its
 * analysis, reading those parts back, and finding or deleting templates by TemplateContext.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps templates: the original, the processed body that population reads, its analysis and a
 * thumbnail.
 */
public interface TemplateStore {

	/**
	 * The original's length is a boxed Long, so it can be null.
	 */
	TemplateDetails storeTemplate(TemplateIdentifier id, InputStream origStream, Long origLength,
			InputStream proServeStream, TemplateAnalysis analysis, InputStream thumbStream, boolean isTextBased,
			boolean keepOriginal, String group, String name, boolean overwriteOK, PropertiesProvider properties)
			throws IOException, TemplateAlreadyExistsException, TemplateStoreException;

	Template getTemplate(TemplateIdentifier id) throws IOException, TemplateNotFoundException, TemplateStoreException;

	TemplateAnalysis getTemplateAnalysis(TemplateIdentifier id) throws IOException, TemplateNotFoundException,
			TemplateStoreException;

	/**
	 * Declares no TemplateStoreException, so failures here surface only as IOException or
	 * TemplateNotFoundException.
	 */
	InputStream getOriginalTemplate(TemplateIdentifier id) throws IOException, TemplateNotFoundException;

	/**
	 * Returns a primitive long and declares only TemplateStoreException, so it cannot report an
	 * unknown id as TemplateNotFoundException.
	 */
	long getTemplateStoredTime(TemplateIdentifier id) throws TemplateStoreException;

	/**
	 * Takes the same context and aboveOnly pair as deleteTemplates.
	 */
	TemplateDetails[] findByContext(TemplateContext ctx, boolean aboveOnly) throws IOException, TemplateStoreException;

	void deleteTemplate(TemplateIdentifier id) throws TemplateStoreException;

	void deleteTemplates(TemplateContext ctx, boolean aboveOnly) throws TemplateStoreException;

	void deleteAll() throws TemplateStoreException;
}
