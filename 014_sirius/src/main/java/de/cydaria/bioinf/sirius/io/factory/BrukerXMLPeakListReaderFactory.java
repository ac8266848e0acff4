/*
 * Parses a Bruker XML peak list with a SAX handler. Each pk start tag clears the pending mass and
 * intensity, the mass and absi end tags parse the element text into them, and the pk end tag adds
 * a peak only when both were seen, so a pk missing either value is skipped rather than reusing the
 * previous peak's value.
 */
package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;

import org.proteomecommons.io.PeakListReader;
import org.xml.sax.Attributes;

/**
 * Reader factory for Bruker XML peak lists: one &lt;pk&gt; element per peak, with its m/z in
 * &lt;mass&gt; and its intensity in &lt;absi&gt;.
 */
public class BrukerXMLPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.xml";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> XmlPeakListHandler.read(inputStream, "Bruker XML peak list", new XmlPeakListHandler() {
            private Double mass;
            private Double intensity;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if ("pk".equals(qName)) {
                    mass = null;
                    intensity = null;
                }
                // Restarted at every start tag, so an end tag parses only the text that came after
                // the last start tag.
                text = new StringBuilder();
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if ("mass".equals(qName)) {
                    mass = Double.valueOf(text.toString().trim());
                } else if ("absi".equals(qName)) {
                    intensity = Double.valueOf(text.toString().trim());
                } else if ("pk".equals(qName) && mass != null && intensity != null) {
                    peaks.add(TextPeakLists.peak(mass, intensity));
                }
                text = null;
            }
        });
    }
}
