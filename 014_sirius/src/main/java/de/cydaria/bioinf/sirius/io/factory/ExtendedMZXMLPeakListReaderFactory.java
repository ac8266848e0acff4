/*
 * Decodes the peaks of the first scan of an mzXML file with a SAX handler. The peaks start tag
 * records precision, compression and byte order; its end tag decodes the base64, inflates zlib
 * data and reads m/z-intensity pairs. Once a peaks element has given peaks, done stops later scans
 * from being read, while an empty one leaves the next scan to be tried.
 */
package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.zip.Inflater;

import org.proteomecommons.io.PeakListReader;
import org.xml.sax.Attributes;

/**
 * Reader factory for mzXML files: reads the first scan's &lt;peaks&gt; element, base64 encoded
 * m/z-intensity pairs in network byte order with 32 or 64 bit precision, optionally zlib
 * compressed.
 */
public class ExtendedMZXMLPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.mzxml";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> XmlPeakListHandler.read(inputStream, "mzXML file", new XmlPeakListHandler() {
            private int precision = 32;
            private boolean zlib;
            private boolean little;
            private boolean done;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (!done && "peaks".equals(qName)) {
                    text = new StringBuilder();
                    String p = attributes.getValue("precision");
                    // Any precision other than 64, including a missing attribute, is read as 32
                    // bit floats.
                    precision = p == null ? 32 : Integer.parseInt(p);
                    zlib = "zlib".equals(attributes.getValue("compressionType"));
                    // Big endian unless byteOrder is "little", in any letter case.
                    little = "little".equalsIgnoreCase(attributes.getValue("byteOrder"));
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if (text != null && "peaks".equals(qName)) {
                    // The MIME decoder skips line breaks and other characters outside the base64
                    // alphabet.
                    byte[] bytes = Base64.getMimeDecoder().decode(text.toString().trim());
                    if (zlib) {
                        bytes = inflate(bytes);
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    int size = precision == 64 ? 8 : 4;
                    // Only whole pairs are read: 20 bytes at 32 bit give two peaks, and the last 4
                    // bytes are dropped.
                    while (buffer.remaining() >= 2 * size) {
                        double mz = size == 8 ? buffer.getDouble() : buffer.getFloat();
                        double intensity = size == 8 ? buffer.getDouble() : buffer.getFloat();
                        peaks.add(TextPeakLists.peak(mz, intensity));
                    }
                    text = null;
                    done = !peaks.isEmpty();
                }
            }
        });
    }

    /**
     * Inflates in 8192 byte chunks; malformed data becomes an IllegalArgumentException, and the
     * inflater is ended in every case.
     */
    static byte[] inflate(byte[] bytes) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // With truncated input or a required dictionary, inflate keeps returning 0 while
                // not finished; this break ends the loop and returns what was inflated so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (java.util.zip.DataFormatException e) {
            throw new IllegalArgumentException("Bad zlib data", e);
        } finally {
            inflater.end();
        }
    }
}
