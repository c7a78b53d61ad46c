package com.lanrarix.template.analysis;

/**
 * The point where population inserts the styles it generates: before </office:styles> or
 * before </office:automatic-styles>.
 */
public class StyleInsertionSection extends SimpleTemplateSection {

    /**
     * False for </office:styles>, true for </office:automatic-styles>. It defaults to false.
     */
    private boolean automaticStylesSection;

    public void setAutomaticStylesSection(boolean automaticStylesSection) {
        this.automaticStylesSection = automaticStylesSection;
    }

    public boolean isAutomaticStylesSection() {
        return automaticStylesSection;
    }
}
