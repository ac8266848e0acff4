/*
 * Reads a zip archive entry by entry, skipping directories. Each entry is read with the first
 * factory whose pattern matches its name, or as plain text when none matches. Each entry's reader
 * gets the archive stream behind a no-op close, and the first non-null peak list is returned, or
 * null when no entry yields one.
 */
package de.cydaria.bioinf.sirius.io.factory;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.PeakList;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for zip archives: reads the entries in turn, each with the reader that takes its
 * name (entries of unknown type as plain text), and gives the first peak list found.
 */
public class ExtendedZipPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.zip";
    }

    private static List<ExtendedPeakListReaderFactory> entryFactories() {
        // Order matters because the first match wins: "run.mzdata.xml" matches the Bruker pattern
        // first and is read as Bruker XML.
        return Arrays.asList(new BrukerXMLPeakListReaderFactory(), new ExtendedSequestDTAPeakListReaderFactory(),
                new ExtendedMicromassPKLPeakListReaderFactory(), new ExtendedMascotGenericFormatPeakListReaderFactory(),
                new ExtendedMzDataPeakListReaderFactory(), new ExtendedAnalystQSWIFFToCSVPeakListReaderFactory(),
                new ExtendedMZXMLPeakListReaderFactory(), new TandemMSFormatReaderFactory(), new PlainTextExportReaderFactory());
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            // Closing the ZipInputStream here also closes the caller's stream.
            try (ZipInputStream zip = new ZipInputStream(inputStream)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }
                    ExtendedPeakListReaderFactory factory = new PlainTextExportReaderFactory();
                    for (ExtendedPeakListReaderFactory candidate : entryFactories()) {
                        if (entry.getName().matches(candidate.getFileNamePattern())) {
                            factory = candidate;
                            break;
                        }
                    }
                    // the entry's reader must not close the archive
                    InputStream entryStream = new FilterInputStream(zip) {
                        // Reads through the wrapper stop at the end of the current entry, since
                        // ZipInputStream reports end of stream there.
                        @Override
                        public void close() {
                        }
                    };
                    PeakList list = factory.newInstance(entryStream).getPeakList();
                    if (list != null) {
                        return list;
                    }
                }
                return null;
            } catch (CheckedIOException e) {
                // Passed on unwrapped so that an entry reader's own message is kept.
                throw e;
            } catch (Exception e) {
                // Other failures, such as a ZipException or the IllegalArgumentException from bad
                // zlib data in an mzXML entry, are wrapped.
                throw new CheckedIOException("Couldn't read the zip archive", e);
            }
        };
    }
}
