package de.cydaria.bioinf.babelms;

import java.io.IOException;
import java.util.Iterator;

/**
 * An iterator over a file's content that holds the file open until it is closed.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close() throws IOException;
}
