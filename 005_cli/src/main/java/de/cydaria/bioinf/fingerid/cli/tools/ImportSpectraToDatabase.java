/*
 * Imports spectrum files from the configured MS directory into the spectra table of the chemical
 * database over one pooled connection. Identifiers already in the table are read first so their
 * files are skipped. Each remaining file that has a parser is parsed, given an InChI key from the
 * database when it lacks one, and given a SPLASH hash when it has none. It is then inserted with
 * its spectrum text, source name and flags. SQL failures while loading known identifiers are only
 * printed, while failures during insert abort the run.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Splash;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import edu.ucdavis.fiehnlab.spectra.hash.core.SplashFactory;
import edu.ucdavis.fiehnlab.spectra.hash.core.types.Ion;
import edu.ucdavis.fiehnlab.spectra.hash.core.types.SpectraType;
import edu.ucdavis.fiehnlab.spectra.hash.core.types.SpectrumImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ImportSpectraToDatabase implements CliTool {
    @Override
    public void run(final ToolSet tools, final Configuration config, Reporter reporter) {
        try {
            final ChemicalDatabase db = config.getChemDB();
            try (final PooledConnection<Connection> pooled = db.getConnection()) {
                final Connection c = pooled.connection;
                // Spectrum identifiers are file names without extension, matching what is inserted
                // as spectra_id below.
                final HashSet<String> knownSpectra = new HashSet<>();
                try (final PreparedStatement st = c.prepareStatement("SELECT spectra_id FROM spectra")) {
                    try (final ResultSet resultSet = st.executeQuery()) {
                        while (resultSet.next()) knownSpectra.add(resultSet.getString(1));
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                final MsExperimentParser parser = new MsExperimentParser();
                try (final PreparedStatement st = c.prepareStatement("INSERT INTO spectra (spectra_id, spectra_name, inchi_key_1, parentmass, ionization, charge, instrument, database, msdata, usedfortraining, splash, ms1, ms2 ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    // The known-identifier set is not updated after an insert, so skipping relies
                    // on file names in one directory being distinct.
                    for (File spec : config.getMsDir().listFiles()) {
                        if (knownSpectra.contains(CliUtils.removeExtName(spec)))
                            continue;
                        if (parser.getParser(spec) == null) continue;
                        // Only the first experiment of a file is imported.
                        Ms2Experiment experiment = parser.getParser(spec).parseFromFile(spec).get(0);
                        InChI inchi = experiment.getAnnotation(InChI.class);
                        // An experiment that already has an InChI key is used as it stands, and
                        // this branch falls through to the insert.
                        if (inchi != null && inchi.key != null) {

                        } else {
                            // no InChI key in the file: try to annotate it from the database
                            MutableMs2Experiment mexp = new MutableMs2Experiment(experiment);
                            // Annotation builds a new experiment from the database, SIRIUS and ion
                            // settings; if it still has no InChI key, the file is skipped.
                            mexp = new AnnotateData(db, config.getSirius(), config.getIonMode(), config.getAllowedIonizations()).annotateData(mexp);
                            experiment = mexp;
                            inchi = experiment.getAnnotation(InChI.class);
                            if (inchi != null && inchi.key != null) {

                            } else continue;
                        }
                        PrecursorIonType ionType = experiment.getPrecursorIonType();
                        // inchi is non-null here by the branches above, so this only drops
                        // experiments without a precursor ion type.
                        if (inchi != null && ionType != null) {
                            Splash splash = experiment.getAnnotation(Splash.class);
                            if (splash == null) {
                                List<Ion> ions = new ArrayList<>();
                                // The hash is computed over the peaks of all MS2 spectra pooled
                                // into one list, in the order they appear.
                                for (Ms2Spectrum<Peak> ms : experiment.getMs2Spectra()) {
                                    for (int k = 0; k < ms.size(); ++k) {
                                        ions.add(new Ion(ms.getMzAt(k), ms.getIntensityAt(k)));
                                    }
                                }

                                splash = new Splash(SplashFactory.create().splashIt(new SpectrumImpl(ions, SpectraType.MS)));
                                // The computed hash is stored on the experiment, so the spectrum
                                // text written below contains it.
                                experiment.setAnnotation(Splash.class, splash);
                            }
                            st.setString(1, CliUtils.removeExtName(spec));
                            st.setString(2, experiment.getName());
                            // inchi_key_1 receives the 2D form of the key.
                            st.setString(3, inchi.key2D());
                            st.setDouble(4, experiment.getIonMass());
                            st.setString(5, ionType.toString());
                            st.setInt(6, ionType.getCharge());
                            st.setString(7, "unknown");
                            String dbname;
                            // The source name comes only from the file-name prefix: CCMS gives
                            // gnps, casmi gives casmi, and anything else is filed as massbank.
                            if (spec.getName().startsWith("CCMS")) {
                                dbname ="gnps";
                            } else if (spec.getName().startsWith("casmi")) {
                                dbname = "casmi";
                            } else dbname="massbank";
                            st.setString(8, dbname);
                            final StringWriter sw = new StringWriter();
                            final BufferedWriter bw = new BufferedWriter(sw);
                            final JenaMsWriter w = new JenaMsWriter();
                            w.write(bw, experiment);
                            // Closing the buffered writer flushes it into the StringWriter;
                            // without this, toString could return truncated text.
                            bw.close();
                            st.setString(9, sw.toString());
                            // A spectrum counts as used for training when a file of the same name
                            // exists in the configured spectra directory.
                            if (new File(config.getSpectraDir(), spec.getName()).exists()) {
                                st.setBoolean(10, true);
                            } else st.setBoolean(10, false);
                            st.setString(11, splash.getSplash());
                            // ms1 is true only if the experiment has at least one MS1 spectrum,
                            // while ms2 is always set to true.
                            st.setBoolean(12, experiment.getMs1Spectra().size() > 0);
                            st.setBoolean(13, true);
                            // Rows are executed one at a time with no explicit transaction
                            // handling in this method.
                            st.execute();
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return "import-spectra-to-database";
    }

    @Override
    public String getDescription() {
        return null;
    }
}
