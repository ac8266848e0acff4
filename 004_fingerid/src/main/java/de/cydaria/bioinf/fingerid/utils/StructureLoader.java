/*
 * Reads a tab-separated file of name, SMILES and source names, and writes each structure into the
 * structure database. For every structure it computes InChI, 2D key, formula and fingerprint from
 * the parsed molecule, and inserts one structures row and one fingerprints row right away. Formula
 * rows are held back until the whole file is read, so that each formula is inserted once, with the
 * flags of all its structures OR-ed together.
 */
package de.cydaria.bioinf.fingerid.utils;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads structures into the structure database (its tables must exist, see core's
 * chemdb/schema.sql): a tab-separated file of name, SMILES and the databases that contain the
 * structure (names of {@link DatasourceService.Sources}, comma-separated). Computes InChI, key,
 * formula and the fingerprint of the default version, and fills the structures, fingerprints and
 * formulas tables. The database is the one of the settings (see {@link ChemicalDatabase}).
 * <p>
 * Usage: StructureLoader FILE
 */
public class StructureLoader {

    public static void main(String[] args) throws Exception {
        final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getDefault());
        final SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        // Formula to the union of the source flags of all its structures; a LinkedHashMap keeps
        // the formulas in the order they first appeared. For example, two structures of one
        // formula with flags 1 and 4 give a formula row with flags 5.
        final Map<MolecularFormula, Long> formulaFlags = new LinkedHashMap<>();
        int n = 0;
        // Both the database and the reader are closed when loading ends, also when a bad line
        // aborts it with an exception.
        try (ChemicalDatabase db = new ChemicalDatabase();
             BufferedReader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            final Connection c = db.getConnection().connection;
            // The three statements are prepared once and reused for every line; each line
            // overwrites all of their open parameters before executing.
            try (PreparedStatement structures = c.prepareStatement("INSERT INTO structures (inchi_key_1, inchi, formula, name, smiles, flags, p_layer, q_layer) VALUES (?,?,?,?,?,?,0,0)");
                 PreparedStatement fingerprints = c.prepareStatement("INSERT INTO fingerprints (fp_id, inchi_key_1, fingerprint, formula) VALUES (1,?,?,?)");
                 PreparedStatement formulas = c.prepareStatement("INSERT INTO formulas (formula, exactmass, flags) VALUES (?,?,?)")) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    // A line needs at least three tab-separated columns (name, SMILES, sources);
                    // fewer make the column access throw and stop the run.
                    final String[] cols = line.split("\t");
                    final IAtomContainer molecule = parser.parseSmiles(cols[1]);
                    final InChIGenerator generator = InChIGeneratorFactory.getInstance().getInChIGenerator(molecule);
                    final InChI inchi = new InChI(generator.getInchiKey(), generator.getInchi());
                    // The formula is taken from the InChI, so it matches the InChI stored beside
                    // it.
                    final MolecularFormula formula = inchi.extractFormula();
                    long flags = 0L;
                    // The comma-separated names are trimmed and must name constants of
                    // DatasourceService.Sources exactly, or valueOf throws; their flags are OR-ed
                    // together.
                    for (String source : cols[2].split(",")) flags |= DatasourceService.Sources.valueOf(source.trim()).flag;
                    formulaFlags.merge(formula, flags, (a, b) -> a | b);
                    // The fingerprint comes as the indices of its set bits; they are boxed because
                    // createArrayOf takes an Object array.
                    final short[] bits = fingerprinter.computeFingerprint(molecule).toIndizesArray();
                    final Short[] boxed = new Short[bits.length];
                    for (int i = 0; i < bits.length; ++i) boxed[i] = bits[i];
                    structures.setString(1, inchi.key2D());
                    structures.setString(2, inchi.in2D);
                    structures.setString(3, formula.formatByHill());
                    structures.setString(4, cols[0]);
                    structures.setString(5, cols[1]);
                    structures.setLong(6, flags);
                    structures.execute();
                    fingerprints.setString(1, inchi.key2D());
                    fingerprints.setArray(2, c.createArrayOf("int2", boxed));
                    fingerprints.setString(3, formula.formatByHill());
                    fingerprints.execute();
                    ++n;
                }
                // Runs only after every line has been read, so each formula row carries the flags
                // of all its structures.
                for (Map.Entry<MolecularFormula, Long> e : formulaFlags.entrySet()) {
                    formulas.setString(1, e.getKey().formatByHill());
                    formulas.setDouble(2, e.getKey().getMass());
                    formulas.setLong(3, e.getValue());
                    formulas.execute();
                }
            }
        }
        System.out.println("loaded " + n + " structures of " + formulaFlags.size() + " formulas");
    }
}
