package de.cydaria.bioinf.sirius.io.factory;

import de.cydaria.bioinf.sirius.domainobjects.ms2.ProtCommMS2Peak;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakListReader;

/**
 * Reader factory for the .ms text format: "&gt;key value" header lines (e.g. &gt;compound,
 * &gt;parentmass, &gt;tic), "#" comments, and spectra each started by a header line: &gt;ms1,
 * or &gt;ms2 / &gt;collision &lt;energy&gt; [eV] for an MS/MS spectrum, followed by lines
 * "m/z intensity". The peaks of the MS/MS spectra are read, as peaks carrying their collision
 * energy and the total ion current (&gt;tic, 0 if not given); without MS/MS spectra, the MS1
 * peaks.
 */
public class TandemMSFormatReaderFactory implements ExtendedPeakListReaderFactory {

    public String getFileNamePattern() {
        return "(?i).*\\.ms";
    }

    public PeakListReader newInstance(final InputStream inputStream) {
        return () -> {
            List<Peak> ms1 = new ArrayList<Peak>();
            List<ProtCommMS2Peak> ms2 = new ArrayList<ProtCommMS2Peak>();
            double tic = 0;
            String section = null;
            int collisionEnergy = 0;
            for (String line : TextPeakLists.lines(inputStream)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith(">")) {
                    String[] kv = line.substring(1).trim().split("\\s+", 2);
                    String key = kv[0].toLowerCase();
                    String value = kv.length > 1 ? kv[1].trim() : "";
                    if (key.startsWith("ms1")) {
                        section = "ms1";
                    } else if (key.equals("ms2") || key.equals("collision")) {
                        section = "ms2";
                        double[] energy = TextPeakLists.numbers(value.replaceAll("(?i)ev", " ").trim());
                        collisionEnergy = energy == null ? 0 : (int) Math.round(energy[0]);
                    } else {
                        section = null;
                        if (key.equals("tic")) {
                            double[] t = TextPeakLists.numbers(value);
                            tic = t == null ? 0 : t[0];
                        }
                    }
                    continue;
                }
                double[] values = TextPeakLists.numbers(line);
                if (values == null || values.length < 2 || section == null) {
                    continue;
                }
                if (section.equals("ms1")) {
                    ms1.add(TextPeakLists.peak(values[0], values[1]));
                } else {
                    ms2.add(new ProtCommMS2Peak(values[0], values[1], collisionEnergy, 0));
                }
            }
            for (ProtCommMS2Peak peak : ms2) {
                peak.setTotalIonCurrent(tic);
            }
            return TextPeakLists.list(ms2.isEmpty() ? ms1 : new ArrayList<Peak>(ms2));
        };
    }
}
