package com.lanrarix.template.analysis;

/**
 * The directive that turns off alternating row background colours.
 */
public class TemplateNoTableRowAlternateField extends SimpleTemplateSection {
}
