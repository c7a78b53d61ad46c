package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the section tree of one XML part. It keeps the stack of open sections, the root at the
 * bottom: a section started becomes a child of the current section and then the current section
 * until it is ended; a section added is a finished child of the current section.
 */
class SectionManager {

    /**
     * The root is at index 0 and the innermost open section is last.
     */
    private final List openSections = new ArrayList();
    private SimpleTemplateSection root;
    private boolean errors;

    /**
     * @return the child of the section's parent just before it, or null
     */
    static SimpleTemplateSection getPreviousSiblingSection(SimpleTemplateSection section) {
        SimpleTemplateSection parent = section.getParentSection();
        TemplateSection[] siblings = parent == null ? null : parent.getSubSections();
        // The scan starts at 1 because the first child has no previous sibling. Matching is by
        // identity. A section without a parent, or not among its parent's children, gives null.
        for (int i = 1; siblings != null && i < siblings.length; i++) {
            if (siblings[i] == section) {
                return (SimpleTemplateSection) siblings[i - 1];
            }
        }
        return null;
    }

    void startSection(SimpleTemplateSection section) {
        // The first section started becomes the root. Every later one is a child of the current
        // section.
        if (root == null) {
            root = section;
        } else {
            attach(getCurrentSection(), section, false);
        }
        openSections.add(section);
    }

    /**
     * Start a section whose bounds are already set and may take in sections added before it.
     *
     * @param adoptEnclosedSections move the current section's children that lie within the new
     *                              section's bounds into it
     * @param positioned            place the new section among the current section's children by
     *                              its start, rather than last
     */
    void startSection(SimpleTemplateSection section, boolean adoptEnclosedSections, boolean positioned) {
        SimpleTemplateSection parent = getCurrentSection();
        if (adoptEnclosedSections) {
            TemplateSection[] children = parent.getSubSections();
            List kept = new ArrayList();
            for (int i = 0; children != null && i < children.length; i++) {
                TemplateSection child = children[i];
                // A child moves only when it lies wholly within the new bounds. A child whose end
                // is before its start stays with the parent.
                if (child.getStartIndex() >= section.getStartIndex() && child.getEndIndex() <= section.getEndIndex()
                        && child.getEndIndex() >= child.getStartIndex()) {
                    attach(section, (SimpleTemplateSection) child, true);
                } else {
                    kept.add(child);
                }
            }
            // The parent keeps only the children not adopted. This happens before the new section
            // is attached, so the new section is never among those checked.
            parent.setSubSections((TemplateSection[]) kept.toArray(new TemplateSection[kept.size()]));
        }
        attach(parent, section, positioned);
        openSections.add(section);
    }

    /**
     * End the current section, which must be of the class given (any class when null).
     *
     * @return the section ended
     */
    TemplateSection endSection(Class sectionClass, long endIdx, ODFContentAnalyzer.BufferedElementList history) throws TemplateParseException {
        return endSection(sectionClass, endIdx, false, history);
    }

    /**
     * End the current section, which must be of the class given (any class when null).
     *
     * @param closeEnclosed when the current section is not of that class but an enclosing open
     *                      section is, end the sections up to and including that one before
     *                      reporting the mismatch, so the structure around them stays usable
     * @return the section ended
     */
    TemplateSection endSection(Class sectionClass, long endIdx, boolean closeEnclosed, ODFContentAnalyzer.BufferedElementList history) throws TemplateParseException {
        SimpleTemplateSection current = getCurrentSection();
        if (current == null) {
            throw new TemplateParseException("Section end found when no section is open");
        }
        // The matching case: set the end and pop it from the stack.
        if (sectionClass == null || sectionClass.isInstance(current)) {
            current.setEndIndex(endIdx);
            openSections.remove(openSections.size() - 1);
            return current;
        }

        if (closeEnclosed) {
            int match = openSections.size() - 1;
            // The search stops above index 0, so the root is never closed here. A match of 0 means
            // nothing is closed.
            while (match > 0 && !sectionClass.isInstance(openSections.get(match))) {
                match--;
            }
            // Closes the innermost section down to the match, and the match itself. All of them
            // end at endIdx.
            for (int i = openSections.size() - 1; match > 0 && i >= match; i--) {
                ((SimpleTemplateSection) openSections.remove(i)).setEndIndex(endIdx);
            }
        }
        // The message names the section by the field text as written, else by its section name,
        // else by its class.
        String name;
        if (current.getParsedFieldDetails() != null) {
            name = current.getParsedFieldDetails().getOriginalFieldText();
        } else if (current instanceof TemplateNamedSection && ((TemplateNamedSection) current).getSectionName() != null) {
            name = ((TemplateNamedSection) current).getSectionName();
        } else {
            name = current.getClass().getSimpleName();
        }
        // This is thrown even when enclosed sections were just closed.
        throw new TemplateParseException("\"" + name + "\" is not ended where it should be", new String[]{
                "Make sure your section starts and finishes are in the same paragraph, table cell, list item or frame"
        }, current.getStartIndex(), false);
    }

    /**
     * Add a finished section, ending at endIdx, as the last child of the current section.
     */
    void addSection(SimpleTemplateSection section, long endIdx, ODFContentAnalyzer.BufferedElementList history) {
        addSection(section, endIdx, false, history);
    }

    /**
     * Add a finished section, ending at endIdx, to the current section.
     *
     * @param positioned place it among the children by its start, rather than last
     */
    void addSection(SimpleTemplateSection section, long endIdx, boolean positioned, ODFContentAnalyzer.BufferedElementList history) {
        section.setEndIndex(endIdx);
        attach(getCurrentSection(), section, positioned);
    }

    /**
     * Add a skip section to the current section. Skip sections of the current section that lie
     * within the new one are dropped.
     *
     * @return the section added, or null when a skip section there already covers the range
     */
    SimpleTemplateSkipSection addSkipSection(long startIdx, long endIdx) {
        SimpleTemplateSection parent = getCurrentSection();
        TemplateSection[] children = parent.getSubSections();
        List kept = new ArrayList();
        for (int i = 0; children != null && i < children.length; i++) {
            TemplateSection child = children[i];
            if (child instanceof SimpleTemplateSkipSection) {
                // An existing skip section covering the range, equal bounds included, means
                // nothing is added.
                if (child.getStartIndex() <= startIdx && child.getEndIndex() >= endIdx) {
                    return null;
                }
                // Only skip sections inside the new range are dropped. Other children inside it
                // stay.
                if (child.getStartIndex() >= startIdx && child.getEndIndex() <= endIdx) {
                    continue;
                }
            }
            kept.add(child);
        }
        // The children array is replaced only when something was dropped.
        if (children != null && kept.size() != children.length) {
            parent.setSubSections((TemplateSection[]) kept.toArray(new TemplateSection[kept.size()]));
        }
        SimpleTemplateSkipSection skipSection = new SimpleTemplateSkipSection();
        skipSection.setStartIndex(startIdx);
        skipSection.setEndIndex(endIdx);
        attach(parent, skipSection, true);
        return skipSection;
    }

    /**
     * @return the innermost open section, or null once the root has been ended
     */
    SimpleTemplateSection getCurrentSection() {
        // Also null before any section has been started.
        return openSections.isEmpty() ? null : (SimpleTemplateSection) openSections.get(openSections.size() - 1);
    }

    SimpleTemplateSection getRootSection() {
        return root;
    }

    boolean hasErrors() {
        return errors;
    }

    /**
     * Add an error section to the root, also after the root has been ended.
     */
    void addErrorSection(TemplateErrorSection section) {
        errors = true;
        // It goes to the root, not the current section, so it stays reachable after the root is
        // ended. A root must have been started first.
        attach(root, section, true);
    }

    private static void attach(SimpleTemplateSection parent, SimpleTemplateSection child, boolean positioned) {
        if (positioned) {
            parent.addSectionPositioned(child);
        } else {
            parent.addSection(child);
        }
    }
}
