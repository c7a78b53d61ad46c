package com.lanrarix.template.population;

/**
 * The data a template is populated with, implemented by the caller. Each level of the data
 * holds values by name; a name may have several values (repeating data), and a value may itself
 * be a DataProvider (nested data).
 */
public interface DataProvider {

    /**
     * @return the index-th value of the name: a String, Number, Boolean or other plain value, a
     *         DataProvider for nested data, or null when there is none
     */
    Object getValue(String name, int index);

    /**
     * @return how many values the name has, 0 when it has none
     */
    int getCount(String name);
}
