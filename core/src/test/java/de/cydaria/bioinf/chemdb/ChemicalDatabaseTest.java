/*
 * Runs lookups against a live example database: candidates by formula with and without a bio
 * filter, formula candidates by ion mass and ion type, fingerprints by InChI key and by name, and
 * connection failures for a wrong port or user. Each test opens its own ChemicalDatabase in
 * try-with-resources, so the connection is closed even when an assertion fails.
 */
package de.cydaria.bioinf.chemdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Against the example database "pubchem" on the local PostgreSQL (bin/create-example-db, which
 * .ci/run calls before the tests).
 */
class ChemicalDatabaseTest {
    /**
     * Every formula lookup below uses this formula, which matches four compounds in the example
     * data.
     */
    private static final MolecularFormula CAFFEINE = MolecularFormula.parse("C8H10N4O2");

    /**
     * A TreeSet gives sorted names without duplicates, so comparisons ignore candidate order and
     * repeated names.
     */
    private static Set<String> names(List<? extends CompoundCandidate> candidates) {
        final Set<String> names = new TreeSet<>();
        for (CompoundCandidate c : candidates) names.add(c.getName());
        return names;
    }

    @Test
    void candidatesOfAFormulaWithAndWithoutTheBioFilter() throws Exception {
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            final List<FingerprintCandidate> all = db.lookupStructuresAndFingerprintsByFormula(CAFFEINE);
            assertEquals(Set.of("caffeine", "1-ethyl-3-methylxanthine", "enprofylline", "8-methyltheophylline"), names(all));
            for (FingerprintCandidate c : all) {
                // Every candidate's fingerprint is expected in the default CDK version, with more
                // than 100 bits set.
                assertEquals(CdkFingerprintVersion.getDefault(), c.getFingerprint().getFingerprintVersion());
                assertTrue(c.getFingerprint().cardinality() > 100);
            }
            // The bio filter changes the state of this db object for later lookups, and the clone
            // at the end still returns only caffeine, so the filter carries over to the copy.
            db.setBioFilter(BioFilter.ONLY_BIO);
            final List<FingerprintCandidate> bio = db.lookupStructuresAndFingerprintsByFormula(CAFFEINE);
            assertEquals(Set.of("caffeine"), names(bio));
            // annotateCompounds fills each candidate's links, and one of them is expected to carry
            // the given name.
            db.annotateCompounds(bio);
            assertTrue(bio.get(0).getLinks().stream().anyMatch(l -> l.name.equals("HMDB")));
            assertEquals(Set.of("caffeine"), names(db.clone().lookupStructuresByFormula(CAFFEINE)));
        }
    }

    @Test
    void formulasOfAnIonMass() throws Exception {
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            final PrecursorIonType protonated = PrecursorIonType.getPrecursorIonType("[M+H]+");
            // A 10 ppm window at 195.0877 is about 0.002 wide, so 195.0977, which is 0.01 or about
            // 51 ppm away, is expected to match nothing.
            final List<FormulaCandidate> formulas = db.lookupMolecularFormulas(195.0877, new Deviation(10), protonated);
            assertEquals(1, formulas.size());
            assertEquals(CAFFEINE, formulas.get(0).getFormula());
            assertTrue(db.lookupMolecularFormulas(195.0977, new Deviation(10), protonated).isEmpty());
            // The flags are a bit field, and the AND tests this source's bit alone.
            assertTrue((db.getFlagsByFormula(CAFFEINE) & DatasourceService.Sources.PUBCHEM.flag) != 0);
            // The executor answers one lookup per ion type, returning one result list per ion in
            // the order of the array.
            final AbstractChemicalDatabaseSynchronousExecutor executor = new AbstractChemicalDatabaseSynchronousExecutor(
                    new AbstractChemicalDatabase[]{db, db.clone()});
            final List<List<FormulaCandidate>> perIon = executor.lookupMolecularFormulas(217.0696, new Deviation(10),
                    new PrecursorIonType[]{protonated, PrecursorIonType.getPrecursorIonType("[M+Na]+")});
            assertTrue(perIon.get(0).isEmpty());
            assertEquals(CAFFEINE, perIon.get(1).get(0).getFormula());
        }
    }

    @Test
    void fingerprintsByInchiKeys() throws Exception {
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            // Of the two keys, only the matching one yields a candidate; the other is dropped
            // without an error.
            final List<FingerprintCandidate> found = db.lookupFingerprintsByInchis(Arrays.asList("RYYVLZVUVIJVGH-UHFFFAOYSA-N", "AAAAAAAAAAAAAA"));
            assertEquals(Set.of("caffeine"), names(found));
            // Comparing the counts of set bits checks that the lookup by the 2D key finds the same
            // fingerprint.
            assertEquals(found.get(0).getFingerprint().toIndizesArray().length,
                    db.lookupFingerprintByInChI(new InChI("RYYVLZVUVIJVGH", null)).toIndizesArray().length);
            // A key that is not in the database gives null.
            assertNull(db.lookupFingerprintByInChI(new InChI("AAAAAAAAAAAAAA", null)));
            assertEquals("RYYVLZVUVIJVGH", db.findInchiByNames(List.of("Caffeine")).get(0).key2D());
        }
    }

    @Test
    void wrongHostOrUserGivesADatabaseException() {
        // Port 1 refuses the connection, and the message is expected to name the host and port;
        // for a wrong user it is expected to name the user.
        final DatabaseException host = assertThrows(DatabaseException.class, () -> new ChemicalDatabase("127.0.0.1:1", "postgres", ""));
        assertTrue(host.getMessage().contains("127.0.0.1:1"), host.getMessage());
        final DatabaseException user = assertThrows(DatabaseException.class, () -> new ChemicalDatabase("127.0.0.1:5432", "no_such_user", "wrong"));
        assertTrue(user.getMessage().contains("no_such_user"), user.getMessage());
    }
}
