package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.list.ListStyles;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What populating one part of an ODF package produced besides its XML: the variables set, the
 * list styles wanted, the pictures to add to the package and those to leave out.
 */
public class ODFPopulationInformation {

    private boolean emptyDocumentCreated;
    private boolean errorsDetected;
    private final Map<String, Object> populationVariables;
    private final ListStyles listStyles;
    /**
     * A LinkedHashMap, so pictures come back in the order they were put in.
     */
    private final Map<String, InputStream> picturesToAdd = new LinkedHashMap<String, InputStream>();
    /**
     * A set, so marking the same picture twice has the same effect as marking it once.
     */
    private final Set<String> picturesToRemove = new HashSet<String>();

    public ODFPopulationInformation(Map<String, Object> populationVariables, ListStyles listStyles) {
        this.populationVariables = populationVariables;
        this.listStyles = listStyles;
    }

    public boolean isEmptyDocumentCreated() {
        return emptyDocumentCreated;
    }

    public void setEmptyDocumentCreated(boolean emptyDocumentCreated) {
        this.emptyDocumentCreated = emptyDocumentCreated;
    }

    public boolean isErrorsDetected() {
        return errorsDetected;
    }

    public void setErrorsDetected(boolean errorsDetected) {
        this.errorsDetected = errorsDetected;
    }

    public Map<String, Object> getPopulationVariables() {
        return populationVariables;
    }

    public ListStyles getListStyles() {
        return listStyles;
    }

    /**
     * @return the pictures to add, by their full path in the package ("Pictures/...")
     */
    public Map<String, InputStream> getPicturesToAdd() {
        // The live map, not a copy: callers register pictures by putting into it directly.
        return picturesToAdd;
    }

    /**
     * @param zipEntryName the full path in the package
     */
    public boolean isPictureToRemove(String zipEntryName) {
        return picturesToRemove.contains(zipEntryName);
    }

    /**
     * @param zipEntryName the full path in the package of a picture that nothing uses any more
     */
    public void removePicture(String zipEntryName) {
        // Asking again for a path already marked changes nothing.
        picturesToRemove.add(zipEntryName);
    }
}
