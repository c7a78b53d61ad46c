package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;

import java.io.Externalizable;
import java.io.InputStream;

/**
 * A stored template: its processed body, details and analysis.
 */
public interface Template extends Externalizable {

    /**
     * A fresh stream over the body on each call.
     */
    InputStream getInputStream();

    /**
     * The byte length of the body.
     */
    long getLength();

    TemplateAnalysis getAnalysis();

    TemplateDetails getDetails();

    TemplateIdentifier getId();

    /**
     * Releases what the template holds open. It may be called more than once, and leaves the
     * details, analysis, id and length readable.
     */
    void cleanup();
}
