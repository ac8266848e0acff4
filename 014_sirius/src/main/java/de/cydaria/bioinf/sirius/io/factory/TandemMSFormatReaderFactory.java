package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for the program's tandem MS text format (with collision energy and TIC).
 * Only the members PeaklistExtractor calls are here so far: the format itself is not read yet
 * (the import wizards come with a later issue), so the reader reports it as unsupported.
 */
public class TandemMSFormatReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.ms";
    }

    public PeakListReader newInstance(InputStream inputStream) throws CheckedIOException {
        throw new CheckedIOException("Reading the program's tandem MS text format (with collision energy and TIC) is not supported yet");
    }
}
