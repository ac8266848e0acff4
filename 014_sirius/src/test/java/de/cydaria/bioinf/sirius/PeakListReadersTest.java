package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cydaria.bioinf.sirius.domainobjects.ms2.ProtCommMS2Peak;
import de.cydaria.bioinf.sirius.io.PeaklistExtractor;
import de.cydaria.bioinf.sirius.io.PeaklistExtractorException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.proteomecommons.io.Peak;
import org.proteomecommons.io.PeakList;

/**
 * The peak list readers behind the import: each format of the hand-made files in
 * src/test/resources/peaklists gives the same five peaks of a PEG series, through the reader the
 * extractor picks by the file name.
 */
class PeakListReadersTest {

    static final double[][] PEG = {{393.20951, 1200}, {437.23573, 3400}, {481.26194, 5000}, {525.28816, 3100}, {569.31437, 900}};

    @BeforeAll
    static void basics() throws Exception {
        Gui.freshHome();
        AbstractComponentManager.initializeBasics("log4j_config.xml", "plums_config.xml");
    }

    static File resource(String name) {
        return new File("src/test/resources/peaklists", name);
    }

    static PeakList read(File file) throws Exception {
        return PeaklistExtractor.getInstance().getPeakList(file.getAbsolutePath());
    }

    static void assertPeg(PeakList list, String format) {
        Peak[] peaks = list.getPeaks();
        assertEquals(PEG.length, peaks.length, format);
        for (int i = 0; i < PEG.length; i++) {
            // 32 bit floats in mzXML
            assertEquals(PEG[i][0], peaks[i].getMassOverCharge(), 1e-4, format);
            assertEquals(PEG[i][1], peaks[i].getIntensity(), 1e-3, format);
        }
    }

    /** First spectrum of MGF and PKL, first (MS1, zlib) scan of mzXML; headers skipped. */
    @Test
    void everyFormatGivesThePeaksOfItsFirstSpectrum() throws Exception {
        for (String name : new String[]{"peg.mgf", "peg.mzXML", "peg.dta", "peg.txt", "peg.pkl", "peg.mzData", "peg.csv", "peg_bruker.xml"}) {
            assertPeg(read(resource(name)), name);
        }
    }

    /** The MS/MS spectrum of a .ms file, with its collision energy and the total ion current. */
    @Test
    void tandemMsFileGivesTheFragmentPeaks() throws Exception {
        PeakList list = read(resource("peg.ms"));
        assertPeg(list, "peg.ms");
        ProtCommMS2Peak peak = (ProtCommMS2Peak) list.getPeaks()[0];
        assertEquals(25, peak.getCollisionEnergy());
        assertEquals(13600, peak.getTotalIonCurrent(), 0);
    }

    /** A zip archive is read with the reader its entry's name asks for; other names as plain text. */
    @Test
    void zipEntriesAndUnknownNames() throws Exception {
        File dir = Files.createTempDirectory("peaklists").toFile();
        File zip = new File(dir, "peg.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("spectra/peg.dta"));
            out.write(Files.readAllBytes(resource("peg.dta").toPath()));
            out.closeEntry();
        }
        // the .dta reader drops the precursor line, which plain text would keep as a peak
        assertPeg(read(zip), "zip");
        File unknown = new File(dir, "peg.peaks");
        Files.copy(resource("peg.txt").toPath(), unknown.toPath());
        assertPeg(read(unknown), "unknown extension");
    }

    @Test
    void unreadableFileGivesNoPeakList() throws Exception {
        assertNull(read(resource("unreadable.mgf")));
        File dir = Files.createTempDirectory("peaklists").toFile();
        File broken = new File(dir, "broken.mzXML");
        Files.writeString(broken.toPath(), "<mzXML><scan><peaks>");
        assertThrows(PeaklistExtractorException.class, () -> read(broken));
    }
}
