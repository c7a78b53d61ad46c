package com.lanrarix.template.population;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the pictures that the data names, implemented by the caller: when the data gives an
 * image field a name rather than the picture's bytes, the picture is asked for here.
 */
public interface ImageSupplier {

    /**
     * @return the picture's bytes, or null when there is no picture of that name
     */
    InputStream getImage(String name) throws IOException;
}
