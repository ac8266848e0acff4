package de.cydaria.bioinf.structureDatabaseUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StructureDatabaseImporterMain with one file: its SMILES standardized by the local PubChem
 * standardization service, failures written beside them, a second run resuming.
 */
class StandardizeSmilesFileTest {

    @TempDir
    Path tmp;

    @Test
    void standardizesTheFileAndASecondRunResumes() throws Exception {
        final Path input = tmp.resolve("structures.tsv");
        Files.copy(Paths.get("src/test/resources/standardize/structures.tsv"), input);
        StructureDatabaseImporterMain.main(input.toString());
        final Path standardized = tmp.resolve("structures.tsv_standardized"), failed = tmp.resolve("structures.tsv_failed");
        // benzoic acid; a zwitterion of quaternary nitrogen keeps its charges; the salt's largest
        // component, neutralized; a charged amine, neutralized
        assertEquals(List.of("1\tO=C(O)C=1C=CC=CC1", "2\tO=C([O-])C[N+](C)(C)C", "3\tO=C(O)C", "5\tO=C(O)CN"), Files.readAllLines(standardized));
        assertEquals(List.of("4\tC1CC(\tFAILED_STANDARDIZATION"), Files.readAllLines(failed));

        Files.writeString(input, "6\tOCC\n", StandardOpenOption.APPEND);
        StructureDatabaseImporterMain.main(input.toString());
        assertEquals(List.of("1\tO=C(O)C=1C=CC=CC1", "2\tO=C([O-])C[N+](C)(C)C", "3\tO=C(O)C", "5\tO=C(O)CN", "6\tOCC"), Files.readAllLines(standardized));
        assertEquals(List.of("4\tC1CC(\tFAILED_STANDARDIZATION"), Files.readAllLines(failed));
    }
}
