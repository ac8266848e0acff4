/*
 * Runs three programs' main methods with standard output captured and compares the printed lines.
 * It checks both SMILES of the PubChem standardizer, the last three lines of LowMemSmiles, and the
 * whole output of the PubChem importer.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.PubChemDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.utils.PubChemStandardizer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The small programs of the module: what each prints.
 */
class OtherMainsTest {

    /**
     * Lets each main be passed as a lambda even though it throws checked exceptions.
     */
    interface Main {
        void run() throws Exception;
    }

    static List<String> output(Main main) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The substitute stream flushes on each println so all output reaches the buffer; finally
        // restores the real standard output even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString().lines().toList();
    }

    @Test
    void theSmallProgramsRun() throws Exception {
        // a SMILES and an InChI standardized by the local PubChem standardization service
        assertEquals(List.of("O=CNCC(=O)NC1OC(COP(=O)(O)O)C(O)C1O", "O=S(=O)(NCCC=1N=C2C=CC=CN2C1)C3=CC=C(C=C3C)C"),
                output(() -> PubChemStandardizer.main()));
        final List<String> lowMem = output(() -> LowMemSmiles.main());
        assertEquals(List.of("2", "true", "C1=CC=C(C=C1)C(=O)N=[N+]=[N-]"), lowMem.subList(lowMem.size() - 3, lowMem.size()));
        assertEquals(List.of("-1", "1", "-1", "-25", "-25", "-34", "0", "0", "0", ""), output(() -> PubChemDatabaseImporter.main()));
    }
}
