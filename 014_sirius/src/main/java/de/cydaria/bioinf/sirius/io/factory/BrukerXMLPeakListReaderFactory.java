package de.cydaria.bioinf.sirius.io.factory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.proteomecommons.io.CheckedIOException;
import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakListReader;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader factory for Bruker XML peak lists: one &lt;pk&gt; element per peak, with its m/z in
 * &lt;mass&gt; and its intensity in &lt;absi&gt;.
 */
public class BrukerXMLPeakListReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.xml";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            final List<Peak> peaks = new ArrayList<Peak>();
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(inputStream, new DefaultHandler() {
                    private StringBuilder text;
                    private Double mass;
                    private Double intensity;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) {
                        if ("pk".equals(qName)) {
                            mass = null;
                            intensity = null;
                        }
                        text = new StringBuilder();
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        if (text != null) {
                            text.append(ch, start, length);
                        }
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
            } catch (Exception e) {
                throw new CheckedIOException("Couldn't read the Bruker XML peak list", e);
            }
            return TextPeakLists.list(peaks);
        };
    }
}
