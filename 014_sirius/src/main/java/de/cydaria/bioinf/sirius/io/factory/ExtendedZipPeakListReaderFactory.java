package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for zip archives holding one peak list.
 * Only the members PeaklistExtractor calls are here so far: the format itself is not read yet
 * (the import wizards come with a later issue), so the reader reports it as unsupported.
 */
public class ExtendedZipPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.zip";
    }

    public PeakListReader newInstance(InputStream inputStream) throws CheckedIOException {
        throw new CheckedIOException("Reading zip archives holding one peak list is not supported yet");
    }
}
