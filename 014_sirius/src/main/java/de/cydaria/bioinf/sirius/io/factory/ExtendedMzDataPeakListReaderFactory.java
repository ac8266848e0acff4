/*
 * Reads the first non-empty spectrum of an mzData file with a SAX handler. The array field records
 * whether the parser is inside an m/z array or an intensity array, so the data element there is
 * decoded into masses or intensities. Both are held until the spectrum end tag, which pairs them
 * into peaks if none were added yet and then clears them for the next spectrum.
 */
package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import org.proteomecommons.io.PeakListReader;
import org.xml.sax.Attributes;

/**
 * Reader factory for mzData files: reads the first non-empty spectrum's &lt;mzArrayBinary&gt; and
 * &lt;intenArrayBinary&gt; data, base64 encoded floats of 32 or 64 bit precision in the given
 * byte order.
 */
public class ExtendedMzDataPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.mzdata(\\.xml)?";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> XmlPeakListHandler.read(inputStream, "mzData file", new XmlPeakListHandler() {
            private String array;
            private int precision;
            private boolean little;
            private double[] masses;
            private double[] intensities;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if ("mzArrayBinary".equals(qName) || "intenArrayBinary".equals(qName)) {
                    array = qName;
                } else if ("data".equals(qName) && array != null) {
                    text = new StringBuilder();
                    String p = attributes.getValue("precision");
                    precision = p == null ? 32 : Integer.parseInt(p);
                    // Little endian unless endian is "big", the opposite default to the mzXML
                    // reader.
                    little = !"big".equalsIgnoreCase(attributes.getValue("endian"));
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if ("data".equals(qName) && text != null) {
                    ByteBuffer buffer = ByteBuffer.wrap(Base64.getMimeDecoder().decode(text.toString().trim()))
                            .order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    int size = precision == 64 ? 8 : 4;
                    // Whole values only: 10 bytes at 32 bit give two values, and the last 2 bytes
                    // are dropped.
                    double[] values = new double[buffer.remaining() / size];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = size == 8 ? buffer.getDouble() : buffer.getFloat();
                    }
                    // Only the first array of each kind within a spectrum is kept.
                    if ("mzArrayBinary".equals(array) && masses == null) {
                        masses = values;
                    } else if ("intenArrayBinary".equals(array) && intensities == null) {
                        intensities = values;
                    }
                    text = null;
                } else if (qName.equals(array)) {
                    array = null;
                } else if ("spectrum".equals(qName)) {
                    // The peaks check keeps the first spectrum's peaks; later spectra are decoded
                    // but discarded.
                    if (masses != null && intensities != null && peaks.isEmpty()) {
                        // Pairs up to the shorter array: 5 masses and 4 intensities give 4 peaks.
                        for (int i = 0; i < Math.min(masses.length, intensities.length); i++) {
                            peaks.add(TextPeakLists.peak(masses[i], intensities[i]));
                        }
                    }
                    // an empty spectrum leaves the next one to be read
                    masses = null;
                    intensities = null;
                }
            }
        });
    }
}
