package com.lanrarix.template.analysis.list;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The continue-numbering relations between the lists of a document: each list (by its xml:id)
 * that continues another one is recorded with the id of the list it continues.
 */
public class ListTree implements Serializable {

    private final Map parents = new HashMap();

    /**
     * A list added twice keeps only the parent given last.
     */
    public void addChild(String xmlId, String parentXmlId) {
        parents.put(xmlId, parentXmlId);
    }
}
