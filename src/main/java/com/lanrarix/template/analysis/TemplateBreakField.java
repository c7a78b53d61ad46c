package com.lanrarix.template.analysis;

/**
 * A page or column break (as its field says), left out after the last item of a repeat when
 * notLast is set.
 */
public class TemplateBreakField extends SimpleTemplateSection {

    /**
     * Fixed at construction, so a break cannot change after analysis.
     */
    private final boolean notLast;

    public TemplateBreakField(boolean notLast) {
        this.notLast = notLast;
    }
}
