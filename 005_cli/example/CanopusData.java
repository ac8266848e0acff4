import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyFireFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.canopus.Canopus;
import de.cydaria.bioinf.fingerid.cli.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Makes canopus.data.gz, the model canopus-predict reads, in a project folder: Canopus.train on
 * every training compound's cross-validated Platt probabilities and true bits (both from
 * predictions/crossvalidation.csv, over the bits of fingerprints/fingerprints.mask) and its classes
 * (compound_classes/labels/NAME.fpt, which train-compound-classes writes for the classes of
 * compound_classes/chemont.csv.gz). No command of the command line trains it. Run in the project
 * folder with the command line's class path: {@code java -cp CLASSPATH CanopusData.java}
 */
public class CanopusData {
    public static void main(String[] args) throws Exception {
        final MaskedFingerprintVersion version = new Configuration(new File(".")).getMaskedFingerprintVersion();
        final ClassyFireFingerprintVersion classes = ClassyFireFingerprintVersion.loadClassyfire(new File("compound_classes/chemont.csv.gz"));
        final List<String> rows = Files.readAllLines(Paths.get("predictions/crossvalidation.csv"));
        final int n = rows.size();
        final MolecularFormula[] formulas = new MolecularFormula[n];
        final ProbabilityFingerprint[] predicted = new ProbabilityFingerprint[n];
        final Fingerprint[] truth = new Fingerprint[n];
        final boolean[][] labels = new boolean[n][];
        for (int i = 0; i < n; ++i) {
            // name, InChIKey, InChI, the true bits as 0/1, one Platt probability per bit
            final String[] cols = rows.get(i).split("\t");
            formulas[i] = new InChI(cols[1], cols[2]).extractFormula();
            final double[] platts = new double[cols.length - 4];
            final boolean[] bits = new boolean[platts.length];
            for (int k = 0; k < platts.length; ++k) {
                platts[k] = Double.parseDouble(cols[4 + k]);
                bits[k] = cols[3].charAt(k) == '1';
            }
            predicted[i] = new ProbabilityFingerprint(version, platts);
            truth[i] = new BooleanFingerprint(version, bits);
            final String classLine = Files.readAllLines(Paths.get("compound_classes", "labels", cols[0] + ".fpt")).get(0);
            labels[i] = new boolean[classLine.length()];
            for (int c = 0; c < labels[i].length; ++c) labels[i][c] = classLine.charAt(c) == '1';
        }
        Canopus.train(classes, formulas, predicted, truth, labels).writeToFile(new File("canopus.data.gz"));
        System.out.println("canopus.data.gz: " + classes.size() + " classes, " + n + " compounds");
    }
}
