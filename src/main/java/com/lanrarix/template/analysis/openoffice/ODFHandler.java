package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.TextBuffer;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

/**
 * Base of the handlers that analyse the XML parts of an ODF package. The accessors carry state from
 * the handler of one part to the handler of the next (content.xml to styles.xml).
 */
public abstract class ODFHandler {

    protected static final Logger log = LogManager.getLogger(ODFHandler.class);

    /**
     * Turn off the checks of the finished section tree.
     */
    public abstract void setSkipFinalAnalysisValidation(boolean skipFinalAnalysisValidation);

    /**
     * List style XML collected in this part to be written into styles.xml.
     */
    public abstract TextBuffer getStylesToPromoteToStylesXml();

    /**
     * Before styles.xml is read, ODFTemplateAnalyzer passes the content.xml handler's values here
     * and to setListStylesOfInterest. This carries list styles from one part to the next.
     */
    public abstract void setStylesToPromoteToStylesXml(TextBuffer stylesToPromoteToStylesXml);

    /**
     * The list styles whose XML is to be captured while this part is analysed.
     */
    public abstract ListStyles getListStylesOfInterest();

    public abstract void setListStylesOfInterest(ListStyles listStyles);
}
