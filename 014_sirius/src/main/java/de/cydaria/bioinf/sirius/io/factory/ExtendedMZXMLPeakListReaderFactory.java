package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for mzXML files.
 * Only the members PeaklistExtractor calls are here so far: the format itself is not read yet
 * (the import wizards come with a later issue), so the reader reports it as unsupported.
 */
public class ExtendedMZXMLPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.mzxml";
    }

    public PeakListReader newInstance(InputStream inputStream) throws CheckedIOException {
        throw new CheckedIOException("Reading mzXML files is not supported yet");
    }
}
