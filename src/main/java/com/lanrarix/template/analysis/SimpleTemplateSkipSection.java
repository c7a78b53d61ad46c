package com.lanrarix.template.analysis;

/**
 * XML that is not output: field markers, paragraphs that held only a directive, comments. Its
 * sub-sections are the directives it hides.
 */
public class SimpleTemplateSkipSection extends SimpleTemplateSection {
}
