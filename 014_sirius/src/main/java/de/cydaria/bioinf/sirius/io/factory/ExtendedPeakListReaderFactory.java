package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;

import org.proteomecommons.io.PeakListReader;

/**
 * Creates readers of one peak list format. {@link #getFileNamePattern()} is a regular expression
 * that the whole path of a file in this format matches.
 */
public interface ExtendedPeakListReaderFactory {

    /** Regular expression matched against the whole file path, e.g. "(?i).*\\.txt". */
    String getFileNamePattern();

    /** A reader of the peak list in the stream. */
    PeakListReader newInstance(InputStream inputStream) throws Exception;
}
