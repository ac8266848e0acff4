/*
 * Reads MS/MS experiments, merges each one's MS2 spectra into one cleaned spectrum, and compares
 * them by cosine similarity. As a tool, run loads every file in the database directory, sorts the
 * entries by ion mass and builds one preprocessed spectrum per entry in a parallel array. Each
 * query experiment is then matched against the database entries near its ion mass. Hits are
 * printed and written to databasesearch.csv. The static main instead compares every pair of
 * spectra from one fixed directory.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Normalization;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.babelms.CloseableIterator;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DBSearch implements CliTool {

    /**
     * Builds one spectrum per file in the directory, then prints a rounded cosine percentage for
     * each unordered pair, so n files give n(n-1)/2 lines.
     */
    public static void main(String[] args) {
        try {
            final Sirius sirius = new Sirius("qtof");
            final List<SimpleSpectrum> spectra = new ArrayList<>();
            final List<File> files = new ArrayList<>();
            final List<String> keys = new ArrayList<>();
            for (File f : new File("/home/someuser/Documents/temp/suspic").listFiles()) {
                final Ms2Experiment experiment;
                try (final CloseableIterator<Ms2Experiment> it = sirius.parseExperiment(f)) {
                    experiment = it.next();
                }
                final List<SimpleSpectrum> ms2specs = new ArrayList<>();
                for (Spectrum spectrum : experiment.getMs2Spectra()) {
                    // Scales each MS2 spectrum to a total intensity of 100 before merging, so
                    // every scan enters the merge on the same scale.
                    ms2specs.add(Spectrums.getNormalizedSpectrum(spectrum, Normalization.Sum(100)));
                }
                // Merges the scans with a 10 ppm / 0.01 Da window, cuts at ion mass minus 1 Da,
                // rescales so the tallest peak is 1, and then applies a baseline of 0.005 on that
                // scale.
                SimpleMutableSpectrum spec = new SimpleMutableSpectrum(Spectrums.mergeSpectra(new Deviation(10, 0.01), true, false, ms2specs));
                Spectrums.cutByMassThreshold(spec, experiment.getIonMass()-1);
                Spectrums.normalizeToMax(spec,1);
                Spectrums.applyBaseline(spec, 0.005);
                files.add(f);
                spectra.add(new SimpleSpectrum(spec));
                // Every input file must carry an InChI annotation, or getAnnotationOrThrow ends
                // the run.
                keys.add(experiment.getAnnotationOrThrow(InChI.class).key2D());
            }
            for (int i=0; i < spectra.size(); ++i) {
                for (int j=i+1; j < spectra.size(); ++j) {
                    System.out.println(Math.round(100 * Spectrums.cosineProduct(spectra.get(i), spectra.get(j), new Deviation(10)))+" %\t"+files.get(i).getName() + "( " + keys.get(i) + " )  vs. " + files.get(j).getName()+" ( "+keys.get(j)+" )");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final String query = config.getArg("--query");
        final String db = config.getArg("--db");
        final List<Ms2Experiment> experiments = new ArrayList<>();

        final Sirius sirius = config.getSirius();
        for (File f : new File(db).listFiles()) {
            try (final CloseableIterator<Ms2Experiment> it = sirius.parseExperiment(f)) {
                experiments.add(it.next());
            }
        }

        // The database must be sorted by ion mass, because the binary search below uses the same
        // comparator.
        experiments.sort((u,v)->Double.compare(u.getIonMass(), v.getIonMass()));
        final File[] queryFiles = new File(query).isDirectory() ?  new File(query).listFiles() : new File[]{ new File(query) };

        Ms2Experiment[] DB = experiments.toArray(new Ms2Experiment[experiments.size()]);
        SimpleSpectrum[] spectra = new SimpleSpectrum[DB.length];
        for (int i=0; i < DB.length; ++i) {
            // Index i in spectra always belongs to DB[i], and the search loop relies on this when
            // it reads spectra[index]. Unlike main, there is no sum normalisation before merging,
            // and the baseline is 0.00025.
            SimpleMutableSpectrum spec = new SimpleMutableSpectrum(Spectrums.mergeSpectra(new Deviation(10, 0.01), true, false, DB[i].getMs2Spectra()));
            Spectrums.cutByMassThreshold(spec, DB[i].getIonMass()-1);
            Spectrums.normalizeToMax(spec,1);
            Spectrums.applyBaseline(spec, 0.00025);
            spectra[i] = new SimpleSpectrum(spec);
        }

        // One tab-separated line is written per hit, and the stream is closed in the finally block
        // even if parsing fails.
        final PrintStream outWriter = new PrintStream("databasesearch.csv");
        try {

        for (File f : queryFiles) {
            try (final CloseableIterator<Ms2Experiment> iter = sirius.parseExperiment(f)) {
                while (iter.hasNext()) {
                    final Ms2Experiment exp = iter.next();

                    SimpleMutableSpectrum mutSpec = new SimpleMutableSpectrum(Spectrums.mergeSpectra(new Deviation(10, 0.01), true, false, exp.getMs2Spectra()));
                    Spectrums.cutByMassThreshold(mutSpec, exp.getIonMass()-1);
                    Spectrums.normalizeToMax(mutSpec,1);
                    Spectrums.applyBaseline(mutSpec, 0.00025);
                    final SimpleSpectrum spec = new SimpleSpectrum(mutSpec);
                    final double ionMass = exp.getIonMass();
                    final double left = ionMass-0.1;
                    final double right = ionMass+0.1;
                    int index = Arrays.binarySearch(DB, exp, (u,v)->Double.compare(u.getIonMass(), v.getIonMass()));
                    // A negative result encodes the insertion point as -(point)-1, so -4 becomes
                    // 3. The index is then pulled back to the last entry if it lies past the end,
                    // and moved down while entries are heavier than ionMass-0.1. For masses
                    // [100.0, 200.00, 200.05] and a query of 200.02, it stops at 0. The forward
                    // scan then checks entries until one reaches ionMass+0.1, and the tolerance
                    // test discards the extra lighter entry.
                    if (index < 0) index = -index-1;
                    // skip backwards
                    while (index > 0 && index >= DB.length) --index;
                    while (index > 0 && DB[index].getIonMass() > left)  --index;
                    // search forwards
                    while (index < DB.length && DB[index].getIonMass() < right) {
                        final Deviation dev = Deviation.fromMeasurementAndReference(ionMass, DB[index].getIonMass());
                        // Both limits must hold. 20 ppm equals 0.0025 Da at 125 Da, so the ppm
                        // limit is the stricter one below that mass and the absolute limit above
                        // it.
                        if (Math.abs(dev.getPpm()) < 20 && Math.abs(dev.getAbsolute()) < 0.0025) {
                            double cosine = cosineOf(spec, spectra[index]);
                            // Only candidates with a cosine of at least 0.5 count as hits and are
                            // counted for shared peaks.
                            if (cosine >= 0.5d) {
                                int[] peakCount = sharedPeaks(spec, spectra[index]);
                                String inchikey;
                                // Database entries without an InChI annotation are reported with
                                // "?" in place of the key.
                                if (DB[index].getAnnotation(InChI.class, null)!= null) {
                                    inchikey = DB[index].getAnnotation(InChI.class).key2D();
                                } else inchikey = "?";
                                String dbName = new File(DB[index].getSource().getFile()).getName();
                                // For ions under 200 Da the console line gives the absolute
                                // difference in Da, otherwise the ppm. The file line always holds
                                // both.
                                System.out.println("Find hit with " + (exp.getIonMass() < 200 ? (dev.getAbsolute() +" Da difference ") : (dev.getPpm() + " ppm")) + " for " + exp.getName() + " ( " + exp.getIonMass() + " Da ): " + dbName + " with cosine = "+cosine+" and "+peakCount[0]+" shared peaks and "+peakCount[1]+" shared intensive peaks. InChI-key is " + inchikey +" and formula is " + DB[index].getMolecularFormula());
                                outWriter.printf(Locale.US, "%s\t%s\t%s\t%f\t%f\t%d\t%d\t%s\t%s\t%f\t%f\n", exp.getSource().getFile(), exp.getName(), dbName, exp.getIonMass(), cosine, peakCount[0],peakCount[1], inchikey, DB[index].getMolecularFormula(), dev.getPpm(), dev.getAbsolute());
                            }
                        }
                        ++index;
                    }
                    // The output is flushed after each query experiment, so results already
                    // written survive a later failure.
                    outWriter.flush();
                }
            }
        }
        } finally {
            outWriter.close();
        }
    }

    /**
     * Walks both spectra in index order and pairs a peak in A with a peak in B when they are less
     * than 0.1 apart and inside a 10 ppm / 0.005 Da window. A pair advances both sides, and a miss
     * advances the side with the lower m/z. For example, 100.000 against 100.003 is a pair. The
     * second count only includes pairs where both intensities are at least 0.05, which is 5% of
     * the base peak after normalizeToMax.
     */
    private int[] sharedPeaks(SimpleSpectrum spectrumA, SimpleSpectrum spectrumB) {
        int i = 0, j = 0;
        int count = 0;
        int intCount = 0;
        Deviation dev = new Deviation(10, 0.005);
        while (i < spectrumA.size() && j < spectrumB.size()) {
            final double mza = spectrumA.getMzAt(i);
            final double mzb = spectrumB.getMzAt(j);
            if (mza > mzb) {
                if (mza - mzb < 0.1 && dev.inErrorWindow(mza, mzb) ) {
                    ++count; if (spectrumA.getIntensityAt(i) >= 0.05 && spectrumB.getIntensityAt(j) >= 0.05) ++intCount;
                    ++i; ++j;
                } else ++j;
            } else {
                if (mzb - mza < 0.1 && dev.inErrorWindow(mza, mzb)) {
                    ++count; if (spectrumA.getIntensityAt(i) >= 0.05 && spectrumB.getIntensityAt(j) >= 0.05) ++intCount;
                    ++i; ++j;
                } else ++i;
            }
        }
        return new int[]{count, intCount};
    }

    /**
     * The cosine uses a 10 ppm / 0.0025 Da peak window, which is tighter than the 0.005 Da used by
     * sharedPeaks.
     */
    private double cosineOf(SimpleSpectrum spectrumA, SimpleSpectrum spectrumB) {
        return Spectrums.cosineProduct(spectrumA, spectrumB, new Deviation(10, 0.0025));
    }

    @Override
    public String getName() {
        return "db-search";
    }

    @Override
    public String getDescription() {
        // QUERY may be a single file or a directory, and every experiment in each query file is
        // searched.
        return "db-search --query QUERYFILE|QUERYDIR --db DBDIR";
    }
}
