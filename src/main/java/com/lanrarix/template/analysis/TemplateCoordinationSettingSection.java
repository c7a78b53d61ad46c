package com.lanrarix.template.analysis;

/**
 * A coordinator directive for assembling documents: pad to an even or odd page, or start a new
 * file.
 */
public class TemplateCoordinationSettingSection extends SimpleTemplateSection {

    /**
     * All three flags default to false, and each is set independently of the others.
     */
    private boolean padToEvenPage;
    private boolean padToOddPage;
    private boolean newFile;

    public void setPadToEvenPage(boolean padToEvenPage) {
        this.padToEvenPage = padToEvenPage;
    }

    public void setPadToOddPage(boolean padToOddPage) {
        this.padToOddPage = padToOddPage;
    }

    public void setNewFile(boolean newFile) {
        this.newFile = newFile;
    }
}
