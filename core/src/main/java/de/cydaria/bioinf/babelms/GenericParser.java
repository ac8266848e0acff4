package de.cydaria.bioinf.babelms;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads files with a {@link Parser}: all objects of a file as a list, or one after the other.
 */
public class GenericParser<T> implements Parser<T> {
    private final Parser<? extends T> parser;

    public GenericParser(Parser<? extends T> parser) {
        this.parser = parser;
    }

    @Override
    public T parse(BufferedReader reader, URL source) throws IOException {
        return parser.parse(reader, source);
    }

    /**
     * All objects of the file, in file order.
     */
    public List<T> parseFromFile(File file) throws IOException {
        final List<T> list = new ArrayList<>();
        try (final BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final URL source = file.toURI().toURL();
            T element;
            while ((element = parser.parse(reader, source)) != null) list.add(element);
        }
        return list;
    }

    /**
     * The objects of the file one by one; the file stays open until the iterator is closed. A read
     * error during iteration is thrown as {@link UncheckedIOException}.
     */
    public CloseableIterator<T> parseFromFileIterator(File file) throws IOException {
        final BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        final URL source = file.toURI().toURL();
        return new CloseableIterator<T>() {
            private T next = null;
            private boolean done = false;

            @Override
            public boolean hasNext() {
                if (next == null && !done) {
                    try {
                        next = parser.parse(reader, source);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    if (next == null) done = true;
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) throw new NoSuchElementException();
                final T element = next;
                next = null;
                return element;
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }
        };
    }
}
