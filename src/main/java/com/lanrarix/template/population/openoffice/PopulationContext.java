package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.population.DataProvider;

/**
 * Where in the data a population starts: the data of the enclosing repeats at the point where a
 * sub-template is inserted, innermost first.
 */
public class PopulationContext {

    private final DataProvider[] dataPath;

    /**
     * @param dataPath the data of each enclosing level, innermost first
     */
    public PopulationContext(DataProvider[] dataPath) {
        // The array is kept as given, so later changes to it by the caller show through.
        this.dataPath = dataPath;
    }

    public DataProvider[] getDataPath() {
        return dataPath;
    }
}
