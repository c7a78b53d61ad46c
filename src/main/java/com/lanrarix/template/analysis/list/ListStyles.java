package com.lanrarix.template.analysis.list;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * List styles of interest, by style name. A captured style is held as the XML before its name
 * value (start) and the XML after it (remainder), so it can be written out again under another
 * name. A blank entry names a style that is wanted but not captured yet.
 */
public class ListStyles {

    /**
     * Insertion order is kept, and putting a name again keeps its first place. A null value marks
     * a blank entry.
     */
    private final Map styles = new LinkedHashMap();

    public boolean containsKey(String styleName) {
        return styles.containsKey(styleName);
    }

    public void add(String styleName, String startText, String remainderText) {
        styles.put(styleName, new String[] { startText, remainderText });
    }

    public void addBlank(String styleName) {
        // A blank never overwrites a style already captured, but add replaces a blank.
        if (!styles.containsKey(styleName)) {
            styles.put(styleName, null);
        }
    }

    /**
     * @return the names of the styles held, in the order they were added
     */
    public String[] getStyleNames() {
        return (String[]) styles.keySet().toArray(new String[styles.size()]);
    }
}
