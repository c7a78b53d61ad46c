package com.lanrarix.template.analysis;

/**
 * Content repeated once for each item of the data it names, taking every step-th item
 * (":stepN"), across or down ("down").
 */
public class SimpleTemplateRepeatableSection extends SimpleTemplateContainer implements TemplateNameableSection {

    /**
     * The default of 1 takes every item.
     */
    private int stepSize = 1;
    /**
     * False by default, so items are taken across.
     */
    private boolean stepDown;
    private boolean derivedFromRepeatingTableRow;

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    public void setStepDown(boolean stepDown) {
        this.stepDown = stepDown;
    }

    public boolean isDerivedFromRepeatingTableRow() {
        return derivedFromRepeatingTableRow;
    }

    public void setDerivedFromRepeatingTableRow(boolean derivedFromRepeatingTableRow) {
        this.derivedFromRepeatingTableRow = derivedFromRepeatingTableRow;
    }

    public SimpleTemplateRepeatableSection newShallowCopy() {
        // The cast holds because clone keeps the runtime class.
        return (SimpleTemplateRepeatableSection) shallowCopy();
    }
}
