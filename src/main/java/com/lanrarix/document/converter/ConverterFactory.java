package com.lanrarix.document.converter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates converters by class name.
 */
public final class ConverterFactory {

    private ConverterFactory() {
    }

    /**
     * Creates the named converter through its public <code>(File, Boolean)</code> constructor. A
     * failure inside that constructor arrives as the cause of an InvocationTargetException.
     *
     * @param converterClassName the converter class
     * @param executable the office executable the converter starts
     * @param firstInPool whether this is the first converter started in a pool
     */
    public static DocumentFormatConverter create(String converterClassName, File executable,
            Boolean firstInPool) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The class is loaded through the class loader of ConverterFactory.
        Class converterClass = Class.forName(converterClassName);
        // The public constructor must take exactly (File, Boolean); a primitive boolean parameter
        // does not match and gives NoSuchMethodException.
        return (DocumentFormatConverter) converterClass.getConstructor(File.class, Boolean.class)
                .newInstance(executable, firstInPool);
    }
}
