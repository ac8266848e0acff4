/*
 * Computes a binary molecular fingerprint for each compound whose .fpt file the cache marks as
 * stale, then derives a mask of fingerprint bits to keep. When the configuration allows it, stale
 * compounds are first looked up in the chemical database by InChI; the rest are computed with CDK
 * from the 2D InChI. Each fingerprint is written as a line of '0' and '1' characters. If any
 * fingerprint was written or the mask file is stale, the mask is rebuilt from the fingerprints of
 * all compounds. The cache is finally saved as cache.json in the fingerprint directory.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.FormulaBits;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.cli.Cache;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.DBRestrictions;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.openscience.cdk.exception.CDKException;

public class ComputeFingerprints implements CliTool {

    /**
     * Pairs a stale compound with its target .fpt file. source is the spectra file named in skip
     * reports, and fingerprint stays null until a lookup or a CDK computation fills it.
     */
    private static class CompoundWithFingerprint {
        private final File file;
        private final File source;
        private final InChI inchi;
        private boolean[] fingerprint;

        public CompoundWithFingerprint(File source, File file, InChI inchi) {
            this.source = source;
            this.file = file;
            this.inchi = inchi;
        }
    }

    @Override
    public void run(ToolSet tools, final Configuration config, Reporter reporter) {
        try {
            final File targetDir = config.fingerprintDir();
            final Cache cache = Cache.readOrCreate(config, getName(), config.cache(targetDir));
            targetDir.mkdirs();
            final ArrayList<CompoundWithFingerprint> compounds = new ArrayList<>();
            for (Compound c : config.getCompounds()) {
                // The .fpt name is derived from the compound's tree file name.
                final File target = new File(targetDir, CliUtils.removeExtName(c.getTreeFile()) + ".fpt");
                if (cache.needRefresh(target)) {
                    compounds.add(new CompoundWithFingerprint(c.getSpectraFile(), target, c.getInchi()));
                    continue;
                }
                // Up-to-date files are reported as skipped and are not recomputed.
                reporter.reportSkip(this, target);
            }
            if (compounds.size() > 0) {
                reporter.report(this, "Start computing fingerprints for " + compounds.size() + " compounds");
                // The database is used only when the configuration confirms both fingerprint and
                // structure restrictions. Otherwise every stale compound goes straight to CDK.
                if (config.ensureDBRestrictions(DBRestrictions.FINGERPRINTS, DBRestrictions.STRUCTURES)) {
                    searchByDatabase(tools, config, reporter, cache, compounds);
                } else {
                    computeByCDK(tools, config, reporter, cache, compounds);
                }
                for (CompoundWithFingerprint f : compounds) {
                    // compounds skipped due to a CDK error have no fingerprint
                    if (f.fingerprint == null) continue;
                    System.out.println("WRITE " + f.file.getName() );
                    try (final BufferedWriter bw = Files.newBufferedWriter(f.file.toPath(), Charset.forName("UTF-8"))) {
                        for (int k = 0; k < f.fingerprint.length; ++k) {
                            bw.write(f.fingerprint[k] ? '1' : '0');
                        }
                    }
                    // Marking the file as refreshed right after writing lets the next run skip it.
                    cache.refresh(f.file);
                }
            }
            System.out.println("START COMPUTING MASK!");
            final File maskFile = config.maskFile();
            // The mask depends on all fingerprints, so any newly written fingerprint forces a
            // rebuild even when the mask file itself is current.
            if (compounds.size() > 0 || cache.needRefresh(maskFile)) {
                final List<Compound> cmpds = config.getCompounds();
                boolean[][] fingerprints = new boolean[cmpds.size()][];
                for (int k=0; k < cmpds.size(); ++k) {
                    // Fingerprints are read back for every compound, not only for the recomputed
                    // ones.
                    fingerprints[k] = config.getFingerprintArray(cmpds.get(k));
                }
                // The mask width comes from the first compound's fingerprint, so this step needs
                // at least one compound.
                final Mask mask = new Mask(fingerprints[0].length);
                new FormulaBits().removeFingerprintBitsFrom(config.getFingerprinter(),mask);
                mask.removeDuplicates(fingerprints, 10);
                final int kept = mask.usedIndizes().length;
                // The removed count is the mask's total fingerprint count minus the number of
                // indices still in use.
                reporter.report(this, "Remove " + (mask.numberOfFingerprints()-kept) + " fingerprints. Keep " + kept + " fingerprints.");
                try (BufferedWriter bw = Files.newBufferedWriter(maskFile.toPath(), Charset.defaultCharset())) {
                    bw.write(mask.toString());
                }
                cache.refresh(maskFile);
            }
            cache.writeToFile(new File(targetDir,"cache.json"));
        } catch (IOException e) {
            reporter.error(this, e);
        }
    }

    /**
     * Sets each compound's fingerprint from a molecule built from its 2D InChI. A CDKException is
     * reported as a skip for that compound's source and leaves its fingerprint null, so the writer
     * in run leaves it out.
     */
    private void computeByCDK(ToolSet tools, Configuration config, Reporter reporter, Cache cache, ArrayList<CompoundWithFingerprint> compounds) {
        final Fingerprinter fp = config.getFingerprinter();
        for (CompoundWithFingerprint c : compounds) {
            System.out.println("COMPUTE " + c.file.getName() +  " WITH CDK" );
            try {
                c.fingerprint = fp.fingerprintsToBooleans(
                        fp.computeFingerprints(
                                CliUtils.inchi2mol(c.inchi.in2D)
                        )
                );
            } catch (CDKException e) {
                reporter.reportSkipDueToError(this, c.source, e.getMessage());
            }
        }
    }

    /**
     * Looks up all stale compounds in one database call and merges each hit with CDK-derived bits.
     * Compounds without a hit are passed on to computeByCDK.
     */
    private void searchByDatabase(ToolSet tools, Configuration config, Reporter reporter, Cache cache, ArrayList<CompoundWithFingerprint> compounds) {
        System.out.println("START SEARCHING");
        try (final ChemicalDatabase db = config.getChemDB()) {
            final HashMap<String, boolean[]> fingerprints = new HashMap<>();
            try {
                final List<FingerprintCandidate> cs = db.lookupFingerprintsByInchi(Iterables.transform(compounds, new Function<CompoundWithFingerprint, CompoundCandidate>() {
                    @Override
                    public CompoundCandidate apply(CompoundWithFingerprint input) {
                        return new CompoundCandidate(input.inchi);
                    }
                }));
                for (FingerprintCandidate c : cs) {
                    // Hits are keyed by their 2D InChI key so they can be matched back to
                    // compounds through key2D below.
                    fingerprints.put(c.getInchiKey2D(), c.getFingerprint().toBooleanArray());
                }
            } catch (Exception e) {
                // A failed lookup is reported but leaves the map empty, so every compound falls
                // through to CDK.
                reporter.error(this, e);
            }
            final ArrayList<CompoundWithFingerprint> stillTodo = new ArrayList<>();
            final Fingerprinter fp = config.getFingerprinter();


            System.out.println("LOOP");
            for (int k=0; k < compounds.size(); ++k) {
                System.out.println("COMPUTE " + compounds.get(k).inchi.key2D());
                if (fingerprints.get(compounds.get(k).inchi.key2D())!=null) {
                    compounds.get(k).fingerprint = Configuration.mergeDatabaseAndCDKFingerprints(
                            fp,
                            compounds.get(k).inchi,
                            fingerprints.get(compounds.get(k).inchi.key2D())
                    );
                } else {
                    stillTodo.add(compounds.get(k));
                }
            }
            System.out.println("STILL TODO: " + stillTodo.size());
            computeByCDK(tools, config, reporter, cache, stillTodo);
        } catch (IOException e) {
            e.printStackTrace();
            // compute with CDK instead
            computeByCDK(tools, config, reporter, cache, compounds);
        }
    }



    @Override
    public String getName() {
        return "gen-fp";
    }

    @Override
    public String getDescription() {
        return "computes fingerprints";
    }
}
