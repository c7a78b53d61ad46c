package com.lanrarix.template.analysis;

/**
 * Content output only when its condition holds: a start, else or else-if block, or one made by
 * analysis (a conditional column, a paragraph stripped when blank, a checked checkbox).
 */
public class SimpleTemplateConditionalSection extends SimpleTemplateContainer implements TemplateNameableSection {

    @Override
    public boolean isConditional() {
        // Overrides the base class's false, so a conditional block can be told apart from other
        // containers.
        return true;
    }

    public SimpleTemplateConditionalSection newShallowCopy() {
        // The cast holds because clone keeps the runtime class.
        return (SimpleTemplateConditionalSection) shallowCopy();
    }
}
