package com.lanrarix.template.analysis;

/**
 * The root of the section tree of one analysed XML part.
 */
public class SimpleTemplateRoot extends SimpleTemplateSection {
}
