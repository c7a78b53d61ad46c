package com.lanrarix.template.population;

/**
 * Populates templates with data.
 */
public interface Populator {

    /**
     * Sets the data that the fields of populated templates are looked up in.
     */
    void setDataProvider(DataProvider dataProvider);
}
