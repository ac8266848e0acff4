package de.cydaria.bioinf.babelms;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;

/**
 * Reads one object of a file format from a reader; several calls read several objects.
 */
public interface Parser<T> {

    /**
     * The next object, or null at the end of the input.
     *
     * @param source where the input comes from (may be null)
     */
    T parse(BufferedReader reader, URL source) throws IOException;
}
